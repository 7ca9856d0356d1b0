/*
 * These tests check the trigger engine of a freshly started game. Each test builds triggers from
 * short arrays with trigger() and installs them with world(). It then fires them by talking to the
 * Elder or by calling tryTrigger, and reads state, active flags and counters back. Play.finish
 * runs the pending outcomes before anything is checked. The units, object slots and bag are
 * static, so each test begins from Play.newGame to avoid seeing another test's leftovers.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The trigger rules: conditions, the four outcome modes, hit counters, triggers that keep
 * themselves, regions, and the path finding that walking events use.
 */
public class TriggerTest {
    private static Trigger trigger(int mode, int threshold, short[][] conditions, short[][] outcomes, short[][] outcomeConditions) {
        // Only the mode and the hit threshold vary; they sit at head positions 0 and 8. The other
        // head entries are fixed as shown, and the fifth group is always empty.
        short[][] head = {{(short) mode, -1, 0, 0, -1, 0, 0, 1, (short) threshold, 0}};
        return new Trigger(new short[][][] {head, conditions, outcomes, outcomeConditions, {}});
    }

    /**
     * The field with triggers t, the first of them active, and no other mission.
     */
    private static MissionScreen world(Trigger[] t) throws Exception {
        MissionScreen field = Play.newGame();
        field.triggers = t;
        // Clearing both lists first means the only thing active afterwards is trigger 0, so any
        // other active flag that a test sees must come from an outcome.
        field.activeTriggers.removeAllElements();
        field.activeRegions.removeAllElements();
        field.activateTrigger(0);
        return field;
    }

    /**
     * Talks to the Elder, bound to trigger 0.
     */
    private static void fire(MissionScreen field) {
        // Binding object slot 2 to trigger 0 makes talkTo(2) evaluate trigger 0.
        MissionScreen.objectSlots[2].setTrigger((short) 2, (short) 0, (short) 0, (byte) -1);
        Play.talkTo(2);
        Play.finish();
    }

    @Test
    public void statAndItemConditions() throws Exception {
        short[][] none = {{-1, -1, -1}};
        MissionScreen field = world(new Trigger[] {
            trigger(0, 1, new short[][] {{2, 0, 1, 2}, {3, 24, 2}}, none, new short[0][])});
        field.tryTrigger(-1);
        assertEquals(0, field.state);
        GameScreen.units[0].level = 2;
        field.tryTrigger(-1);
        // A new game already holds one star shard, and the condition asks for two.
        assertEquals(0, field.state); // one star shard of two
        GameScreen.addItemById((short) 24);
        field.tryTrigger(-1);
        assertEquals(1, field.state);
        Play.finish();
        // The only outcome is -1, so nothing re-activates the trigger and finish drops it from the
        // active list.
        assertEquals(0, field.triggers[0].active);
        assertEquals(0, field.activeTriggers.size());
    }

    @Test
    public void modeZeroAppliesEveryOutcomeAndHitsCount() throws Exception {
        short[][] always = new short[0][];
        short[][] elder = {{0, 0, 2}};
        MissionScreen field = world(new Trigger[] {
            trigger(0, 1, elder, new short[][] {{1, -1, -1}, {2, -1, -1}, {0, -1, -1}}, new short[0][]),
            trigger(0, 1, new short[][] {{2, 0, 0, 99}}, new short[0][], new short[0][]),
            trigger(0, 2, new short[][] {{2, 0, 0, 99}}, new short[0][], new short[0][])});
        fire(field);
        assertEquals(1, field.triggers[0].active); // it points at itself, so it is kept
        assertEquals(1, field.triggers[1].active);
        // The hit threshold is 2, so the first hit only moves the counter from 0 to 1. The second
        // hit reaches 2, activates the trigger and resets the counter to 0.
        assertEquals(0, field.triggers[2].active); // one hit of two
        assertEquals(1, field.triggers[2].counter);
        fire(field);
        assertEquals(1, field.triggers[2].active);
        assertEquals(0, field.triggers[2].counter);
    }

    @Test
    public void modesTwoAndThreePickOutcomesByTheirConditions() throws Exception {
        short[][] always = new short[0][];
        short[][] outcomes = {{1, -1, -1}, {2, -1, -1}, {3, -1, -1}};
        // Each outcome is paired with the condition at the same index. Level 1 and the starting
        // shard hold, and level 50 does not.
        short[][] conditions = {{1, 1, 1}, {0, 24, 1}, {1, 1, 50}}; // level 1, a star shard, level 50
        short[][] never = {{2, 0, 0, 99}};
        short[][] elder = {{0, 0, 2}};
        Trigger[] t = {trigger(2, 1, elder, outcomes, conditions), trigger(0, 1, never, always, always),
            trigger(0, 1, never, always, always), trigger(0, 1, never, always, always)};
        MissionScreen field = world(t);
        // Mode 2 applies every outcome whose condition holds, so triggers 1 and 2 become active.
        fire(field);
        assertEquals(1, t[1].active);
        assertEquals(1, t[2].active);
        assertEquals(0, t[3].active);
        t = new Trigger[] {trigger(3, 1, elder, outcomes, conditions), trigger(0, 1, never, always, always),
            trigger(0, 1, never, always, always), trigger(0, 1, never, always, always)};
        field = world(t);
        fire(field);
        assertEquals(0, t[1].active);
        assertEquals(1, t[2].active); // only the last one that holds
        assertEquals(0, t[3].active);
    }

    @Test
    public void theReportWaitsForTheOldKey() throws Exception {
        MissionScreen field = Play.newGame();
        // The game's own triggers 2 and 3 are used here, with item 18 removed from the bag.
        GameScreen.bagItems.removeElement(Play.bagItem(18)); // sold
        field.activeTriggers.removeAllElements();
        field.activateTrigger(2); // as the clearing leaves it
        MissionScreen.objectSlots[2].setTrigger((short) 2, (short) 0, (short) 2, (byte) 1);
        Play.talkTo(2);
        Play.finish();
        assertEquals(1, field.triggers[2].active);
        // Without item 18 the talk changes nothing: trigger 2 stays active and trigger 3 is not
        // counted.
        assertEquals(0, field.triggers[3].counter);
        GameScreen.addItemById((short) 18); // bought back
        Play.talkTo(2);
        Play.finish();
        assertEquals(1, field.triggers[3].active);
    }

    @Test
    public void regionsAreTileRectanglesOneTileLarger() throws Exception {
        MissionScreen field = world(new Trigger[] {
            trigger(0, 1, new short[][] {{1, 0, 3, 2, 2, 1}}, new short[][] {{-1, -1, -1}}, new short[0][])});
        // With 16-pixel tiles, 32 and 16 are tiles 2 and 1, one tile before 3 and 2. The ends, 80
        // and 48, are tiles 5 and 3.
        assertArrayEquals(new int[] {0, 32, 16, 80, 48, 0}, (int[]) field.activeRegions.elementAt(0));
        PartyMember hero = GameScreen.units[0];
        hero.spawnAt((short) 5, (short) 2, (byte) 3);
        Play.walk(-3, 8);
        assertEquals(4, hero.tileX); // pixels 64, 32 are inside
        // Entering the rectangle uses the region up and fires its trigger, which has nothing to
        // keep it active.
        assertEquals(0, field.activeRegions.size());
        assertEquals(0, field.triggers[0].active);
    }

    @Test
    public void pathsGoAroundWallsAndNpcs() throws Exception {
        Play.newGame();
        Progress elder = MissionScreen.worldState.currentMap.npcs[2];
        // The start is tile 6,4, given in pixels as 96,64.
        assertTrue(elder.findPath(6 * 16, 4 * 16));
        elder.setTarget((short) 6, (short) 6); // inside the block, open only from below
        elder.startPath();
        short[][] path = elder.path;
        assertEquals(6, path[path.length - 1][0]);
        assertEquals(6, path[path.length - 1][1]);
        int x = 6;
        int y = 4;
        for (int i = 0; i < path.length; i++) {
            // Every step moves exactly one tile, matches its direction index in dirX, and lands on
            // an open tile.
            assertEquals(1, Math.abs(path[i][0] - x) + Math.abs(path[i][1] - y));
            assertEquals(path[i][0] - x, GameData.dirX[path[i][2]]);
            assertTrue(MissionScreen.worldState.currentMap.isOpen(path[i][0], path[i][1]));
            x = path[i][0];
            y = path[i][1];
        }
        // The straight line down is walled, so a valid path needs more than two steps.
        assertTrue(path.length > 2);
        // Clearing the path first shows that a null path afterwards comes from startPath refusing
        // a wall target.
        elder.path = null;
        assertTrue(elder.findPath(6 * 16, 4 * 16));
        elder.setTarget((short) 6, (short) 5); // a wall
        elder.startPath();
        assertNull(elder.path);
    }
}
