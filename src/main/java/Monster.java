/**
 * An enemy fighter. load fills it from GameData.monsters through the row cache.
 */
class Monster extends Fighter {
    /**
     * Rewards of the last battle won, shown on the victory panel.
     */
    static int rewardExp;
    static int rewardGold;
    /**
     * Rows of GameData.monsters already looked up, by monster id. MissionScreen.resetState drops
     * it.
     */
    static short[][] cache;
    static int cacheCount;
    static int cacheIndex;
    short monsterId;
    int animationFrame;
    short gold;
    short drop; // item id, -1 none

    /**
     * Takes name, stats, battle sprite and rewards from the row of monsterId. The experience it
     * gives is kept in experience.
     */
    void load() {
        // Allocated on first use with one slot per monster id.
        if (cache == null) {
            cache = new short[GameData.monsters.length][];
        }
        // Stores a reference to the table row, not a copy. cacheCount counts only ids seen for the
        // first time.
        if (cache[monsterId] == null) {
            cache[monsterId] = GameData.monsters[monsterId];
            cacheCount++;
        }
        // Records the id most recently loaded.
        cacheIndex = monsterId;
        short[] row = cache[monsterId];
        // A loaded monster is always on side 1 at level 1, and starts with full hp and mp.
        side = 1;
        nameId = monsterId;
        level = 1;
        hp = maxHp = row[0];
        mp = maxMp = row[1];
        strength = row[2];
        defense = row[3];
        intellect = row[4];
        spirit = row[5];
        agility = row[6];
        luck = row[7];
        animationId = row[8];
        // The experience this monster gives when beaten, not experience it has earned.
        experience = row[9];
        gold = row[10];
        drop = row[11];
    }
}
