/**
 * The battle side of party members and monsters.
 */
class Fighter extends Actor {
    byte side; // 0 party, 1 monsters
    short nameId; // spriteFrames[0] for the party, spriteFrames[1] for monsters
    short portraitId;
    byte skillCount;
    short[][] skills; // {action id, unused}
    boolean revived;
    byte slot; // battle position
    short baseX;
    short baseY;
    /**
     * A position kept apart from baseX and baseY, which setBattlePosition sets and
     * BattleScreen.paint uses for portraits, names and bars.
     */
    short homeX;
    short homeY;
    short animationId; // battle sprite

    public void setBattlePosition(short x, short y) {
        baseX = x;
        baseY = y;
    }
}
