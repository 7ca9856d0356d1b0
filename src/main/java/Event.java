/**
 * One record of an event script, with the fields of every event type and its run state.
 */
class Event {
    short type;
    boolean withNext; // runs in the same batch as the record before
    byte targetKind; // 0 a unit, otherwise an NPC by npcId
    short targetId;
    byte direction;
    byte moveMode;
    byte animId;
    short loops;
    byte animVariant;
    byte holdAnim;
    byte pose;
    short tileX;
    short tileY;
    boolean persistent;
    byte markerType;
    short dialogId;
    byte dialogFile;
    byte imageId;
    boolean withFade;
    boolean pauseAfter;
    byte scrollDir;
    byte speed;
    short distance;
    byte monsterCount;
    /**
     * Types 13 and 26 read exactly this many shorts; GameData.eventSizes follows these lengths.
     */
    short[] values = new short[3];
    /**
     * A single id that only type 13 reads, matching the one short GameData.eventSizes counts for
     * it.
     */
    short[] extraIds = new short[1];
    short mapId;
    short startId;
    boolean strong;
    byte shakeLevel;
    short spriteX;
    short spriteY;
    short spriteId;
    byte shopKind;
    byte shopId;
    byte operation;
    short param;
    int amount;
    byte emotion;
    boolean enable;
    byte letterboxMode;
    byte letterboxSteps;
    byte flagIndex;
    boolean flagValue;
    boolean done;
    boolean spawned;
    /**
     * The only run-state field that starts true. done, spawned, step, remaining and the camera and
     * target fields start at false or 0.
     */
    boolean starting = true;
    short camX;
    short camY;
    byte step;
    short remaining;
    short targetX;
    short targetY;
}
