/**
 * A mission trigger built from a GameData.triggers entry.
 */
class Trigger {
    byte mode; // 0 all outcomes, 1 the chosen one, 2 each whose condition holds, 3 the last that holds
    short objectId; // object it binds to while active, -1 none
    short mapId;
    byte emotion; // icon over the object, one-based
    short eventId; // own script, -1 none
    byte eventFile;
    byte category; // mission log tab
    byte listed; // 1 shows in the mission log and map
    int threshold; // hits needed to activate
    byte active;
    int counter; // hits so far
    /**
     * Rows by type: {0, mapId, npcId} contact, {1, mapId, x, y, w, h} region in tiles, {2, unit,
     * stat, value} stat, {3, itemId, amount} items.
     */
    short[][] conditions;
    short[][] outcomes; // {next trigger, script id, script file}
    short[][] outcomeConditions; // {0, itemId, amount} or {unit + 1, stat, value}
    short[][] effects; // {mapId, objectId, script id, script file} rebinding on finish

    /**
     * def[0][0] is the head row; the four tables are kept as array references, not copied.
     */
    Trigger(short[][][] def) {
        short[] head = def[0][0];
        mode = (byte) head[0];
        objectId = head[1];
        mapId = head[2];
        emotion = (byte) head[3];
        eventId = head[4];
        eventFile = (byte) head[5];
        category = (byte) head[6];
        listed = (byte) head[7];
        threshold = head[8];
        // Every trigger starts inactive; MissionScreen.activateTrigger is what activates one.
        active = 0;
        conditions = def[1];
        outcomes = def[2];
        outcomeConditions = def[3];
        effects = def[4];
    }
}
