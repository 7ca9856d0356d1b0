/*
 * Launches the game once per JVM in MicroEmulator's headless runner, then pauses the MIDlet so its
 * own loop stops and the tests drive GameMain directly. Every other helper works on the shared
 * static game: press sends a key and runs one frame, and frames runs frames with no input. The
 * higher helpers build on these two to walk, open ring menu entries, pick list items, change maps,
 * talk to NPCs and play scripts out. Nothing moves unless a helper calls game.frame, so results
 * depend on the frame counts given.
 */
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator without a display, pauses its loop, and then
 * plays frames and keys through GameMain itself.
 */
class Play {
    /**
     * The single running game, null until start has launched the emulator; all later tests reuse
     * it.
     */
    static GameMain game;

    static GameMain start() throws Exception {
        if (game == null) {
            // Headless AWT lets the emulator start without a display.
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
            // The MIDlet comes up on another thread, so this polls every 50 ms, up to 200 times or
            // about ten seconds, until GameScreen.game and its screen manager exist.
            for (int i = 0; i < 200 && (GameScreen.game == null || GameScreen.game.screenManager == null); i++) {
                Thread.sleep(50);
            }
            game = GameScreen.game;
            // Pausing stops the MIDlet's own frame loop, and the 100 ms sleep gives it time to
            // stop before the tests start calling frame themselves.
            game.midlet.pauseApp();
            Thread.sleep(100);
        }
        return game;
    }

    /**
     * A new game chosen in the title menu, after leaving the field as a quit does.
     */
    static MissionScreen newGame() throws Exception {
        start();
        // A field left open by an earlier test has its script and state reset first.
        if (game.screenManager.current != game.titleScreen) {
            game.mission.resetScript();
            game.mission.resetState();
        }
        game.screenManager.switchTo(game.screenManager.current, game.titleScreen, (byte) 1);
        // Cursor 0 is the new-game entry; the Enter press starts it, and finish plays the opening
        // until the field is idle.
        game.titleScreen.cursorPos = 0;
        press(-5);
        finish(); // the opening
        return game.mission;
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            game.frame();
        }
    }

    static void press(int key) {
        game.keyPressed(key);
        game.frame();
    }

    /**
     * Holds an arrow for n frames, then lets it go.
     */
    static void walk(int key, int n) {
        game.keyPressed(key);
        frames(n);
        game.keyReleased(key);
        // Eight frames after the release let the unit finish the tile it is on.
        frames(8);
    }

    /**
     * Opens entry k of the ring menu from the field.
     */
    static void menu(int entry) {
        press(-7);
        for (int i = 0; i < entry; i++) {
            // Each right press turns the ring by one entry, and the six frames let the turn finish
            // before the next key.
            press(-4);
            frames(6);
        }
        press(-5);
    }

    /**
     * Moves down the list shown until item id is selected.
     */
    static void select(int id) {
        // Presses down at most 30 times; if the id never comes up, the error names it.
        for (int i = 0; i < 30 && (GameScreen.selectedItem == null || GameScreen.selectedItem.id != id); i++) {
            press(-2);
        }
        if (GameScreen.selectedItem.id != id) {
            throw new AssertionError("item " + id + " is not in the list");
        }
    }

    static Item bagItem(int id) {
        for (int i = 0; i < GameScreen.bagItems.size(); i++) {
            Item item = (Item) GameScreen.bagItems.elementAt(i);
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * Moves the party to map at tile (x, y) facing down, as a door does, and enters the field.
     */
    static void enterMap(int map, int x, int y) {
        // The door value 0, then spawnAt facing down (2), then switchTo from the field to itself
        // enters the field on the new map.
        game.mission.gotoMap((short) map, (short) 0);
        GameScreen.units[GameScreen.activeUnitId].spawnAt((short) x, (short) y, (byte) 2);
        game.screenManager.switchTo(game.mission, game.mission, (byte) 0);
    }

    /**
     * Stores the first half of save slot 0 in slot 2: a record that does not parse to its end.
     */
    static void cutSave() throws Exception {
        // Record ids here are slot + 1, so record 1 is slot 0 and record 3 is slot 2; the copy
        // keeps only saved.length / 2 bytes.
        RecordStore store = RecordStore.openRecordStore("SRMSN73", false);
        byte[] saved = store.getRecord(1);
        store.setRecord(3, saved, 0, saved.length / 2);
        store.closeRecordStore();
    }

    static byte state() {
        return game.screenManager.current.state;
    }

    /**
     * Puts the controlled unit below the NPC, facing it, presses F1 and lets the script start.
     */
    static void talkTo(int npcId) {
        // Every NPC with that id sets the position, so with duplicates the last one wins, and with
        // none the unit stays where it was. Direction 0 faces up, toward the NPC one row above.
        Progress[] npcs = MissionScreen.worldState.currentMap.npcs;
        for (int i = 0; i < npcs.length; i++) {
            if (npcs[i].npcId == npcId) {
                GameScreen.units[GameScreen.activeUnitId].spawnAt(npcs[i].tileX, (short) (npcs[i].tileY + 1), (byte) 0);
            }
        }
        // One frame settles the new position before F1, and two more let the script begin.
        frames(1);
        press(-6);
        frames(2);
    }

    /**
     * Plays frames until the field is back in state 0, pressing Enter on every text and closing
     * shops. Stops early when another screen takes over.
     */
    static void finish() {
        // Loops at most 3000 times, and only while the field is the current screen and not in
        // state 0.
        for (int i = 0; i < 3000 && game.screenManager.current == game.mission && state() != 0; i++) {
            byte state = state();
            // States 23 and 24 are closed with back, and states 2, 5, 55, 56 and 57 are answered
            // with Enter; any other state just gets one frame.
            if (state == 23 || state == 24) {
                press(-7);
            } else if (state == 2 || state == 5 || state == 55 || state == 56 || state == 57) {
                press(-5);
            } else {
                frames(1);
            }
        }
    }
}
