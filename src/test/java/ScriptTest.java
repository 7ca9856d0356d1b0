/*
 * Plays the shipped NPC scripts from a new game and checks their effects on the field, the party,
 * the bag, NPC records and story flags. Each test talks to one NPC through Play.talkTo. It then
 * finishes the script, or steps it frame by frame where the states it passes through are what is
 * checked. Waiting loops are capped, so a stalled script fails its assertion instead of hanging.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The event scripts of the shipped NPCs, which between them use every event type.
 */
public class ScriptTest {
    /**
     * Finds the NPC record with that id on the current map, or null if none has it.
     */
    private static Progress npc(int id) {
        Progress[] npcs = MissionScreen.worldState.currentMap.npcs;
        for (int i = 0; i < npcs.length; i++) {
            if (npcs[i].npcId == id) {
                return npcs[i];
            }
        }
        return null;
    }

    @Test
    public void storytellerCutsceneCameraAndAnimation() throws Exception {
        MissionScreen field = Play.newGame();
        Play.talkTo(3);
        assertEquals(58, field.state); // letterbox bands grow
        // The bands grow over several frames before the cutscene text state 57 appears; up to 600
        // frames are allowed.
        for (int i = 0; i < 600 && field.state != 57; i++) {
            Play.frames(1);
        }
        assertTrue(field.letterboxOn);
        assertNotNull(GameScreen.sceneImages[0]);
        assertEquals(2, field.mapState.pages.length);
        Play.press(-2); // down does not turn the page
        assertEquals(0, field.mapState.page);
        // Two Enters go through both pages of the cutscene text and end in the pause, state 59.
        // That pause leaves within at most 100 frames for the talk panel, state 56.
        Play.press(-5);
        Play.press(-5);
        assertEquals(59, field.state); // the pause after the cutscene
        for (int i = 0; i < 100 && field.state != 56; i++) {
            Play.frames(1);
        }
        assertFalse(field.letterboxOn);
        assertEquals(3, field.mapState.pages[0].length); // the talk panel shows every line
        // After the last line the script's next batch runs, and after two frames both its
        // animation and its emotion must have started.
        Play.press(-5);
        Play.frames(2);
        assertTrue(npc(3).animLoops > 0); // one batch: the animation and the emotion run together
        assertTrue(npc(3).emotion >= 0);
        assertEquals(0, PartyMember.scrollY); // the camera is back on him
        // scrollY is forced to 400 every frame so the camera stays off the storyteller, and his
        // counted animation must still run down to -1.
        for (int i = 0; i < 200 && npc(3).animLoops != -1; i++) {
            PartyMember.scrollY = 400; // the camera away: his counted animation still ends
            Play.frames(1);
        }
        assertEquals(-1, npc(3).animLoops);
        // After finish the shake has stopped and the storyteller stands on (15, 3) with no path
        // left. His emotion and his animation are cleared.
        Play.finish();
        assertEquals(0, field.state);
        assertEquals(-1, field.shakeTimer);
        assertEquals(0, field.shakeMode);
        assertEquals(15, npc(3).tileX);
        assertEquals(3, npc(3).tileY);
        assertNull(npc(3).path);
        assertEquals(-1, npc(3).emotion);
        assertEquals(-1, npc(3).animLoops);
    }

    @Test
    public void priestRestoresGivesAndTakes() throws Exception {
        MissionScreen field = Play.newGame();
        PartyMember hero = GameScreen.units[0];
        // HP is cut to 1 and the stats and counts are noted first, so each change the priest makes
        // shows as a difference.
        hero.hp = 1;
        int maxHp = hero.maxHp;
        int spirit = hero.spirit;
        int potions = Play.bagItem(13).count;
        int herbs = Play.bagItem(15).count;
        Play.talkTo(4);
        Play.finish();
        // HP ends at the old maximum while the maximum ends 10 higher, so the restore is expected
        // to act before the raise.
        assertEquals(maxHp, hero.hp);
        assertEquals(maxHp + 10, hero.maxHp);
        assertEquals(potions + 2, Play.bagItem(13).count);
        assertEquals(herbs - 1, Play.bagItem(15).count);
        // Gold must end 150 above the new-game amount. Spirit rises by 1, story flag 0 is set and
        // the hero's marker timer runs.
        assertEquals(GameData.start[4] + 150, PartyMember.gold);
        assertEquals(spirit + 1, hero.spirit);
        assertTrue(GameData.storyFlags[0]);
        assertTrue(hero.markerTimer > 0);
        assertEquals(3, Progress.masks[4][2]);
    }

    @Test
    public void mageJoinsAndSageSendsHerAway() throws Exception {
        MissionScreen field = Play.newGame();
        Play.talkTo(5);
        Play.finish();
        // After the mage joins, party and bench both count 2 with unit 1 in party slot 1, her
        // field NPC is disabled and her unit is hidden.
        assertEquals(2, GameScreen.partySize);
        assertEquals(2, GameScreen.benchSize);
        assertEquals(1, GameScreen.partyIds[1]);
        assertFalse(Progress.enabled[5]);
        assertFalse(GameScreen.units[1].visible);
        // The Sage's script runs twice: the first run removes her, and the second must leave both
        // counts at 1 rather than remove another member.
        for (int i = 0; i < 2; i++) { // a second time finds her no more
            Play.talkTo(11);
            Play.finish();
            assertEquals(1, GameScreen.partySize);
            assertEquals(1, GameScreen.benchSize);
        }
    }

    @Test
    public void hermitSwitchesUnitsSpritesAndGroups() throws Exception {
        MissionScreen field = Play.newGame();
        Play.enterMap(1, 9, 4);
        assertFalse(Progress.enabled[10]);
        Play.talkTo(9);
        boolean sprites = false;
        boolean switched = false;
        // Sprites, overlays and the unit switch exist only while the script runs, so they are
        // sampled every frame and checked once it ends.
        for (int i = 0; i < 2000 && field.state != 0; i++) {
            sprites |= field.sprites.size() == 1 && field.overlays.size() == 1;
            switched |= GameScreen.activeUnitId == 1;
            if (field.state == 5) {
                Play.press(-5);
            } else {
                Play.frames(1);
            }
        }
        assertTrue(switched);
        assertTrue(sprites);
        assertEquals(0, field.sprites.size());
        assertEquals(0, GameScreen.activeUnitId);
        assertTrue(GameScreen.units[0].visible);
        assertTrue(Progress.enabled[10]);
        // At the end NPC 9 stands on row 15 and blocks, NPC 10 is enabled, and control is back on
        // unit 0, which is visible.
        assertEquals(15, npc(9).tileY);
        assertTrue(Progress.blocking[9]);
    }
}
