/**
 * Battle set-up tables and the drops of the last battle won.
 */
class Shop {
    /**
     * [monster count - 1][slot] = {x, y} on the battle screen.
     */
    static short[][][] monsterPositions = {
        {{120, 110}},
        {{70, 110}, {170, 110}},
        {{50, 110}, {120, 120}, {190, 110}},
    };
    /**
     * [fighter count - 1][slot] = {x, y}.
     */
    static short[][][] partyPositions = {
        {{120, 220}},
        {{80, 220}, {160, 220}},
        {{50, 220}, {120, 235}, {190, 220}},
    };
    /**
     * Rows exist only for 1 to 3 monsters or fighters. For example, two monsters stand at x 70 and
     * x 170, both at y 110.
     */
    static boolean randomEncounter;
    static Item[] items;
}
