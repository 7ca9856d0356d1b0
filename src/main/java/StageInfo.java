/**
 * The binding of one object (NPC) slot: the trigger it answers to with its emotion icon, and
 * its default script. Binding marks the slot in MissionScreen.slotMasks, so the save keeps it.
 */
class StageInfo {
    int objectId;
    /**
     * One row: map id, trigger id (-1 none), emotion icon (-1 none), script id and script file.
     */
    short[][] rows = {{-1, -1, -1, -1, -1}};

    /**
     * The getters read the single row that setTrigger and setEvent fill.
     */
    public short getTrigger() {
        return rows[0][1];
    }

    public short getEventId() {
        return rows[0][3];
    }

    public byte getEventFile() {
        return (byte) rows[0][4];
    }

    public void setTrigger(short objectId, short mapId, short trigger, byte emotion) {
        // Both setters bind first, so the map id and the mask bit are set whichever one is called.
        bind(objectId, mapId);
        rows[0][1] = trigger;
        rows[0][2] = emotion;
    }

    public void setEvent(short objectId, short mapId, short eventId, byte eventFile) {
        bind(objectId, mapId);
        rows[0][3] = eventId;
        rows[0][4] = eventFile;
    }

    private void bind(short objectId, short mapId) {
        this.objectId = objectId;
        rows[0][0] = mapId;
        // 31 slots per mask word, bit 30 first, sign bit unused: slot 33 sets bit 28 (1073741824
        // >>> 2) of word 1.
        MissionScreen.slotMasks[objectId / 31] |= 1073741824 >>> objectId % 31;
    }
}
