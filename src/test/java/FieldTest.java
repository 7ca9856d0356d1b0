/*
 * Drives the field through Play and checks walking, NPC contact, mission triggers, the mission log
 * and map, doors, map effects, the system menu and the options shop. Each test starts from a fresh
 * Play.newGame and then reads the static and instance state the field leaves behind. Play sends
 * key codes into GameMain and advances frames by hand, so every assertion depends on how many
 * frames each step was given. Units, bag, story flags and map state are static and shared, so no
 * test relies on what an earlier one left.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The field: walking, talking, missions, the mission log and map, doors and map effects, on the
 * shipped maps and scripts.
 */
public class FieldTest {
    /**
     * Returns the unit under the player's control, the one the arrows move; after a party switch
     * this need not be units[0].
     */
    private static PartyMember hero() {
        return GameScreen.units[GameScreen.activeUnitId];
    }

    @Test
    public void walkToAnNpcFromANewGame() throws Exception {
        MissionScreen field = Play.newGame();
        // The hero is expected to start on tile row 20: three tiles up ends on row 17, and the
        // eight frames walk adds after the release let the last step settle.
        Play.walk(-1, 24); // three tiles up
        assertEquals(9, hero().tileX);
        assertEquals(17, hero().tileY);
        // Right is held without a release, so the hero keeps walking until the Sage blocks the way
        // and the contact starts his one-page text in state 5.
        Play.game.keyPressed(-4);
        Play.frames(45); // five tiles right, into the Sage
        assertEquals(14, hero().tileX);
        assertEquals(5, field.state);
        assertEquals(1, field.mapState.pages.length);
    }

    @Test
    public void releasingOrTurningFinishesTheTileAndWallsBlock() throws Exception {
        MissionScreen field = Play.newGame();
        // Up is held for only three frames, which leaves the hero between tiles; the release must
        // still carry him on, so from row 20 he ends on row 19, whose pixel row is 19 * 16 = 304.
        Play.game.keyPressed(-1);
        Play.frames(3);
        Play.game.keyReleased(-1);
        Play.frames(10);
        assertEquals(19, hero().tileY);
        assertEquals(304, hero().pixelY);
        // Respawns beside a wall facing up, so the left turn below happens in the middle of an
        // upward step.
        hero().spawnAt((short) 1, (short) 10, (byte) 0);
        Play.game.keyPressed(-1);
        Play.frames(3);
        // The turn must finish the upward step first, landing on row 9 at pixel 9 * 16 = 144; the
        // wall keeps pixelX at 16, tile column 1, while the hero still turns to face left,
        // direction 3, and no event starts.
        Play.walk(-3, 16); // left, into the wall, while up is still held
        assertEquals(9, hero().tileY);
        assertEquals(144, hero().pixelY);
        assertEquals(16, hero().pixelX);
        assertEquals(3, hero().direction);
        assertEquals(0, field.state);
    }

    @Test
    public void walkingIntoAnNpcStopsAndRunsItsScript() throws Exception {
        MissionScreen field = Play.newGame();
        // The hero starts below the Shopkeeper and walks up; he must stop on row 4 rather than
        // enter the Shopkeeper's tile, and the contact alone opens the shop without the talk key.
        hero().spawnAt((short) 3, (short) 6, (byte) 0);
        Play.game.keyPressed(-1);
        Play.frames(20);
        assertEquals(4, hero().tileY);
        assertEquals(23, field.state); // the Shopkeeper's shop
    }

    @Test
    public void theEldersMissionWithAChoice() throws Exception {
        MissionScreen field = Play.newGame();
        Play.talkTo(2);
        assertEquals(5, field.state);
        assertEquals(302, field.mapState.portrait);
        assertEquals(1, field.mapState.speakers[0][1]);
        Play.press(-5);
        assertEquals(303, field.mapState.portrait); // the Hero answers on the right
        // The second Enter ends the talk, and the two extra frames let the script reach its choice
        // list, shown in state 2 with one frame per choice.
        Play.press(-5);
        Play.frames(2);
        assertEquals(2, field.state);
        assertEquals(2, GameScreen.listFrames.length); // two choices
        Play.press(-5); // the forest clearing
        // Finish drives the rest of the script. Afterwards trigger 1 is live, trigger 0 is spent
        // and one map region is watching. The Elder's object slot no longer waits on a trigger and
        // points at event 12.
        Play.finish();
        assertEquals(0, field.state);
        assertEquals(1, field.triggers[1].active);
        assertEquals(0, field.triggers[0].active);
        assertEquals(1, field.activeRegions.size());
        assertEquals(-1, MissionScreen.objectSlots[2].getTrigger());
        assertEquals(12, MissionScreen.objectSlots[2].getEventId());
    }

    /**
     * Enters a map where no random battle interrupts the test.
     */
    private static void enterMap(MissionScreen field, int map, int x, int y) {
        Play.enterMap(map, x, y);
        // Emptying the current map's monster list keeps encounters from starting; it has to come
        // after Play.enterMap has made this map current.
        MissionScreen.worldState.currentMap.monsters = new short[0];
    }

    @Test
    public void theMissionsLeadFromTheElderToTheCredits() throws Exception {
        MissionScreen field = Play.newGame();
        Play.talkTo(2);
        Play.finish();
        enterMap(field, 1, 9, 4);
        // Map 1 is entered at (9, 4) facing down; walking down reaches row 7, the clearing region
        // set up by the Elder's choice. Finish plays the event it raises, which clears trigger 1
        // and the region and makes the Elder wait on trigger 2.
        Play.game.keyPressed(-2); // down into the clearing
        Play.frames(50);
        assertEquals(7, hero().tileY);
        Play.finish();
        assertEquals(0, field.triggers[1].active);
        assertEquals(0, field.activeRegions.size());
        assertEquals(2, MissionScreen.objectSlots[2].getTrigger()); // the Elder waits for the report
        enterMap(field, 0, 9, 20);
        Play.talkTo(2);
        Play.finish();
        assertEquals(2, Play.bagItem(24).count); // the shard given at the report
        // The report leaves trigger 3 live with NPC 9's slot bound to it, so the next talk on map
        // 1 is the one that leads on.
        assertEquals(1, field.triggers[3].active);
        assertEquals(3, MissionScreen.objectSlots[9].getTrigger());
        assertEquals(15, MissionScreen.objectSlots[2].getEventId());
        enterMap(field, 1, 9, 4);
        Play.talkTo(9);
        // Up to 100 Enters push through every text until state 55, the credits, is reached; the
        // cap turns a stuck script into a failed assertion instead of an endless loop.
        for (int i = 0; i < 100 && field.state != 55; i++) {
            Play.press(-5);
        }
        assertEquals(55, field.state);
    }

    @Test
    public void missionLogListsTheActiveMissions() throws Exception {
        MissionScreen field = Play.newGame();
        // Key code 51 opens the mission log in state 50. A new game has exactly mission 0 as
        // primary and no secondary missions, and right moves to tab 1.
        Play.press(51);
        assertEquals(50, field.state);
        assertEquals(1, field.primaryMissions.length);
        assertEquals(0, field.primaryMissions[0]);
        assertEquals(0, field.secondaryMissions.length);
        Play.press(-4);
        assertEquals(1, MissionScreen.missionTab);
        Play.press(-7);
        assertEquals(0, field.state);
    }

    @Test
    public void missionMapShowsMarkersAndPans() throws Exception {
        MissionScreen field = Play.newGame();
        // Key code 49 opens the mission map in state 51 with its image and two primary markers.
        // Forty left presses are enough to pin the view at its limit maxX, and closing empties the
        // marker list.
        Play.press(49);
        assertEquals(51, field.state);
        assertNotNull(field.missionImage);
        assertEquals(2, field.primaryMarkers.size());
        for (int i = 0; i < 40; i++) {
            Play.press(-3);
        }
        assertEquals(field.maxX, field.viewX);
        Play.press(-7);
        assertEquals(0, field.state);
        assertEquals(0, field.primaryMarkers.size());
    }

    @Test
    public void doorsChangeTheMapWithAndWithoutFade() throws Exception {
        MissionScreen field = Play.newGame();
        // Two frames let the village's sparkle effect be set up before the door checks start.
        Play.frames(2);
        assertNotNull(field.sparklePositions); // the village's map effect
        // From (9, 22) facing down, one step down takes the fading door: state 62 appears on the
        // first frame, and eight more frames land on map 1 at (9, 1).
        hero().spawnAt((short) 9, (short) 22, (byte) 2);
        Play.press(-2);
        Play.frames(1);
        assertEquals(62, field.state);
        Play.frames(8);
        assertEquals(1, MissionScreen.worldState.mapId);
        assertEquals(9, hero().tileX);
        assertEquals(1, hero().tileY);
        Play.frames(3);
        assertNotNull(field.cloudPositions); // the forest's map effect
        // The way back up from (9, 1) changes to map 0 at once and shows state 61 instead; finish
        // completes it with the hero on row 22.
        hero().spawnAt((short) 9, (short) 1, (byte) 0);
        Play.press(-1);
        Play.frames(1);
        assertEquals(0, MissionScreen.worldState.mapId);
        assertEquals(61, field.state);
        Play.finish();
        assertEquals(22, hero().tileY);
        // From (18, 10) on map 1, three frames of walking east cross onto map 2. Its wave
        // animation steps once per frame through four frames, so the next frame must give (frame +
        // 1) % 4.
        enterMap(field, 1, 18, 10);
        Play.game.keyPressed(-4); // east, to the lake
        Play.frames(3);
        assertEquals(2, MissionScreen.worldState.mapId);
        int frame = field.wavesFrame;
        Play.frames(1);
        assertEquals((frame + 1) % 4, field.wavesFrame); // the lake's waves
    }

    @Test
    public void systemMenuHelpAndSound() throws Exception {
        MissionScreen field = Play.newGame();
        // F1 opens the system menu in state 52. Its cursor survives a back press, so the second
        // down and Enter reach the entry after help, the sound page in state 53.
        Play.press(-6);
        assertEquals(52, field.state);
        Play.press(-2);
        Play.press(-5);
        assertEquals(54, field.state);
        Play.press(-4);
        assertEquals(1, MissionScreen.optionCursor);
        Play.press(-4);
        assertEquals(0, MissionScreen.optionCursor); // the pages wrap
        Play.press(-7);
        Play.press(-2);
        Play.press(-5);
        assertEquals(53, field.state);
        // Enter turns music on with the variant stored for map 0, and down then Enter turns it
        // off; two back presses return through the menu to the field.
        Play.press(-5);
        assertTrue(GameScreen.musicEnabled);
        assertEquals(GameData.mapInfo[0][2], GameScreen.musicVariant);
        Play.press(-2);
        Play.press(-5);
        assertFalse(GameScreen.musicEnabled);
        Play.press(-7);
        Play.press(-7);
        assertEquals(0, field.state);
    }

    @Test
    public void optionsOpenShopZeroAnywhere() throws Exception {
        MissionScreen field = Play.newGame();
        // Ring entry 6 is the options screen, state 74, and Enter there opens shop 0 in state 23.
        // Backing out of the shop returns to options rather than to the field.
        Play.menu(6);
        assertEquals(74, field.state);
        Play.press(-5);
        assertEquals(23, field.state);
        Play.press(-5);
        assertEquals(13, GameScreen.selectedItem.id); // shop 0 sells materials first
        Play.press(-7);
        Play.press(-7);
        assertEquals(74, field.state);
    }
}
