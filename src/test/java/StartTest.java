/*
 * Checks the ways into and out of the game: the title after launch, a new game, continuing a saved
 * slot, the more-games entry, quitting from the system menu, the end of the credits and exiting.
 * Title entries are picked by setting titleScreen.cursorPos, from 0 for a new game to 3 for exit,
 * and pressing Enter after screenManager.switchTo has put the title on screen. Saves are made
 * through the ring menu and Play.cutSave, so continue meets a good slot, an empty one and one that
 * does not parse.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The start: the MIDlet shows the title; new game, continue, more games and exit; the ways back
 * to the title.
 */
public class StartTest {
    @Test
    public void titleThenNewGame() throws Exception {
        // On launch the title is current in state 1. A new game then puts the hero on the start
        // tile from GameData.start, with one member, the starting gold and a loaded map view.
        GameMain game = Play.start();
        assertSame(game.titleScreen, game.screenManager.current);
        assertEquals(1, Play.state());
        MissionScreen field = Play.newGame();
        assertSame(field, game.screenManager.current);
        assertEquals(0, field.state);
        assertEquals(GameData.start[1], GameScreen.units[0].tileX);
        assertEquals(1, GameScreen.partySize);
        assertEquals(GameData.start[4], PartyMember.gold);
        assertNotNull(MissionScreen.worldState.mapView);
        // the opening has played, and the Elder's mission is active and bound to him
        assertEquals(0, field.triggers[4].active);
        assertEquals(0, MissionScreen.objectSlots[2].getTrigger());
    }

    @Test
    public void continueLoadsASavedSlotAndRefusesAnEmptyOne() throws Exception {
        MissionScreen field = Play.newGame();
        GameScreen.units[0].spawnAt((short) 5, (short) 12, (byte) 1);
        PartyMember.gold = 777;
        // Going left twice from entry 0 lands on entry 5, so the ring has seven entries, 0 to 6.
        Play.press(-7); // ring menu, back twice to entry 5: save and load
        Play.press(-3);
        Play.frames(6);
        Play.press(-3);
        Play.frames(6);
        // Enter opens save and load in state 7, Enter picks save in state 8, and Enter saves slot
        // 0. The screen stays in state 8, and the slot's level is recorded.
        Play.press(-5);
        assertEquals(7, field.state);
        Play.press(-5);
        assertEquals(8, field.state);
        Play.press(-5);
        Play.frames(50);
        assertEquals(8, field.state);
        assertEquals(GameScreen.units[0].level, GameScreen.slotLevels[0]);
        // Gold is changed after saving, so 777 can only come back from the save.
        PartyMember.gold = 1;
        Play.cutSave();
        GameMain game = Play.game;
        // Returns to the title with transition 13, the title state a quit also leaves, and picks
        // continue, which shows the slot list in state 2.
        game.screenManager.switchTo(field, game.titleScreen, (byte) 13);
        game.titleScreen.cursorPos = 1;
        Play.press(-5);
        assertEquals(2, Play.state());
        // Slots 1 and 2 both fail to load and leave the title current. A third down is expected to
        // wrap to slot 0, since the loaded 777 gold and tile (5, 12) are what slot 0 holds.
        Play.press(-2); // slot 1 is empty
        Play.press(-5);
        assertSame(game.titleScreen, game.screenManager.current);
        Play.press(-2); // slot 2 does not parse
        Play.press(-5);
        assertSame(game.titleScreen, game.screenManager.current);
        Play.press(-2);
        Play.press(-5);
        assertSame(field, game.screenManager.current);
        // Continue enters the field in state 64, which becomes 0 within 8 frames.
        assertEquals(64, field.state);
        Play.frames(8);
        assertEquals(0, field.state);
        assertEquals(777, PartyMember.gold);
        assertEquals(5, GameScreen.units[0].tileX);
        assertEquals(12, GameScreen.units[0].tileY);
    }

    @Test
    public void moreGamesStaysOnTheTitle() throws Exception {
        final StringBuffer messages = new StringBuffer();
        // The listener is added before the title entry is chosen, so the message that reports the
        // link cannot be missed.
        Message.addListener(new MessageListener() { // the emulator reports the link it is asked to open
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.append(text);
            }
        });
        GameMain game = Play.start();
        game.screenManager.switchTo(game.screenManager.current, game.titleScreen, (byte) 1);
        game.titleScreen.cursorPos = 2;
        Play.press(-5);
        // The request is handled away from the test thread, so this polls every 50 ms for up to 2
        // seconds.
        for (int i = 0; i < 40 && messages.indexOf("http://games.example/more") < 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(messages.indexOf("http://games.example/more") >= 0);
        // More games must neither leave the title nor change its state.
        assertSame(game.titleScreen, game.screenManager.current);
        assertEquals(1, Play.state());
    }

    @Test
    public void quitFromTheSystemMenu() throws Exception {
        MissionScreen field = Play.newGame();
        // The hero is placed on (9, 20) facing down, and one frame passes before F1 opens the
        // system menu in state 52.
        GameScreen.units[0].spawnAt((short) 9, (short) 20, (byte) 2);
        Play.frames(1);
        Play.press(-6);
        assertEquals(52, field.state);
        Play.press(-1); // entry 3, quit
        // Up from entry 0 wraps to entry 3, so the system menu has four entries. Enter asks for
        // confirmation in state 75, and confirming returns to the title in state 13 with the party
        // emptied.
        Play.press(-5);
        assertEquals(75, field.state);
        Play.press(-5);
        Play.frames(8);
        assertSame(Play.game.titleScreen, Play.game.screenManager.current);
        assertEquals(13, Play.state());
        assertEquals(0, GameScreen.partySize);
    }

    @Test
    public void creditsEndAtTheTitle() throws Exception {
        MissionScreen field = Play.newGame();
        // Script 17 runs the credits; Enter is pressed until state 55 shows, at most 20 times.
        field.startScript((short) 17, (byte) 0);
        for (int i = 0; i < 20 && field.state != 55; i++) {
            Play.press(-5);
        }
        assertEquals(55, field.state);
        Play.press(-5); // not yet skippable
        assertEquals(55, field.state);
        // The wait before Enter can skip grows with the number of frames in spriteFrames[17]: 12
        // frames each, plus 102 more.
        Play.frames(GameScreen.spriteFrames[17].length * 12 + 102);
        Play.press(-2); // down never skips
        assertEquals(55, field.state);
        // Once the credits can be skipped, Enter goes to the title in state 1.
        Play.press(-5);
        assertSame(Play.game.titleScreen, Play.game.screenManager.current);
        assertEquals(1, Play.state());
    }

    @Test
    public void exitEndsTheApplication() throws Exception {
        GameMain game = Play.start();
        game.screenManager.switchTo(game.screenManager.current, game.titleScreen, (byte) 1);
        // The MIDlet has a context while it runs. Choosing exit at cursor 3 with a single key
        // press, and no frame, must remove that context.
        assertNotNull(MIDletBridge.getMIDletContext(game.midlet));
        game.titleScreen.cursorPos = 3;
        game.keyPressed(-5);
        assertNull(MIDletBridge.getMIDletContext(game.midlet));
    }
}
