/**
 * Static data tables of the game. GameScreen and MissionScreen size their static arrays from
 * limits while they initialise, so every table here is a constant.
 */
class GameData {
    /**
     * [5] units, [6] party slots, [7] object slots (NPC ids), [8] skill rows per unit, [13] music
     * tracks, [14] help pages, [15] dialog portraits (sprites 302 to 301 + n).
     */
    static final byte[] limits = {0, 0, 0, 0, 0, 2, 2, 14, 4, 0, 0, 0, 0, 3, 2, 3};
    /**
     * Story flags, saved whole. Flag 0 unlocks the equipment menu; event 29 sets any of them.
     */
    static boolean[] storyFlags = new boolean[8];
    /**
     * Per map: chapter, map effect (0 none, 1 waves, 2 clouds, 3 sparkles), music track, and the
     * map's rectangle in frame 0 of the mission map sprite 396.
     */
    static final byte[][] mapInfo = {{1, 3, 0, 0}, {2, 2, 2, 1}, {2, 1, 0, 2}};
    /**
     * Colors stored as decimal RGB ints, the same form as the colour arguments in
     * BattleScreen.paint, such as 16777215.
     */
    static final int[] flashColors = {16777215, 16719904, 16769120};
    /**
     * x step per direction 0 up, 1 right, 2 down, 3 left; the y steps are GameScreen.dirY.
     */
    static final byte[] dirX = {0, 1, 0, -1};
    /**
     * 3 + the payload of each event type. Types 13 and 26 carry Event.values (3 shorts) and type
     * 13 Event.extraIds (1 short).
     */
    static final byte[] eventSizes = {14, 12, 16, 5, 7, 5, 5, 5, 6, 6, 9, 6, 7, 12, 14, 7, 13, 5, 10, 8, 3, 3, 9, 12, 4, 13, 11, 8, 6, 5};

    /**
     * Per item id: type, icon, price, the eight bonuses (hp, mp, strength, defense, intellect,
     * spirit, agility, luck), magic power, magic bonus, sockets, slot type, socket type, forge
     * cost and description mode (0 bonuses, 1 text).
     */
    static final short[][] items = {
        {0, 0, 40, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {3, 1, 30, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {5, 2, 20, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0},
        {7, 3, 30, 0, 0, 0, 0, 2, 0, 0, 0, 2, 1, 0, 0, 0, 0, 0},
        {1, 4, 40, 0, 0, 2, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {4, 5, 30, 0, 0, 0, 2, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {6, 6, 30, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {7, 7, 30, 0, 0, 0, 0, 3, 0, 0, 0, 3, 1, 0, 0, 0, 0, 0},
        {0, 8, 120, 0, 0, 9, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 50, 0},
        {3, 9, 100, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 1, 0, 0, 40, 0},
        {5, 10, 80, 0, 0, 0, 0, 0, 0, 2, 3, 0, 0, 1, 2, 2, 30, 0},
        {7, 11, 150, 0, 0, 0, 0, 5, 0, 0, 0, 5, 2, 0, 0, 0, 0, 0},
        {2, 12, 90, 0, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {8, 13, 10, 30, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1},
        {8, 14, 20, 0, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1},
        {9, 15, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1},
        {10, 16, 50, 5, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {11, 17, 60, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1},
        {12, 18, 8, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1},
        {13, 19, 40, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0},
        {13, 20, 40, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0},
        {14, 21, 40, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0},
        {15, 22, 40, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 2, 0, 0, 0},
        {16, 23, 40, 0, 0, 0, 0, 2, 0, 0, 0, 4, 0, 0, 1, 0, 0, 0},
        {17, 24, 30, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1},
        {4, 25, 70, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {1, 26, 90, 0, 0, 4, 0, 4, 0, 0, 0, 0, 0, 1, 0, 0, 30, 0},
        {6, 27, 60, 0, 8, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
    };

    /**
     * Per unit: portrait, field sprite, battle sprite, animation sprite, the weapon, armor,
     * accessory and magic types, then the four starting item ids.
     */
    static final short[][] unitInfo = {
        {0, 100, 200, 200, 0, 3, 5, 7, 0, 1, 2, 3},
        {1, 101, 201, 201, 1, 4, 6, 7, 4, 5, 6, 7},
    };
    /**
     * Starting stats per unit in label order: hp, mp, strength, defense, intellect, spirit,
     * agility, luck.
     */
    static final short[][] baseStats = {
        {60, 10, 8, 5, 4, 4, 6, 3},
        {40, 25, 4, 3, 9, 7, 5, 4},
    };
    /**
     * Gain per level, in the same order as baseStats.
     */
    static final short[][] growth = {
        {8, 3, 2, 1, 1, 1, 1, 1},
        {5, 5, 1, 1, 2, 2, 1, 1},
    };
    /**
     * Per unit: {level, skill id} rows. Rows up to the starting level 1 are known from the start.
     */
    static final short[][][] learnedSkills = {
        {{1, 0}, {1, 1}, {2, 2}},
        {{1, 0}, {1, 2}, {2, 3}},
    };

    /**
     * Skills by id: kind (icon cell, 1 heal), MP cost, target (0 a monster, 1 an ally), effect (0
     * restore, 1 damage), and {skill definition, power} rows.
     */
    static final Action[] actions = {
        new Action(1, 4, 1, 0, new short[][] {{0, 20}}),
        new Action(0, 2, 0, 1, new short[][] {{1, 10}}),
        new Action(2, 5, 0, 1, new short[][] {{1, 18}}),
        new Action(1, 8, 1, 0, new short[][] {{0, 40}}),
    };
    /**
     * Skill definitions: kind 1 heals, kind 0 hurts.
     */
    static final SkillDef[] skillDefs = {new SkillDef(1), new SkillDef(0)};

    /**
     * Per monster id: hp, mp, strength, defense, intellect, spirit, agility, luck, battle sprite,
     * experience, gold and the dropped item id (-1 none).
     */
    static final short[][] monsters = {
        {25, 0, 6, 2, 1, 1, 3, 1, 210, 12, 15, 13},
        {18, 0, 8, 1, 1, 1, 8, 2, 211, 10, 10, -1},
        {60, 0, 10, 5, 2, 2, 2, 2, 212, 30, 50, 19},
    };

    /**
     * Shop stock per shop id as {item id, type} rows. Shop 0 starts on materials, shop 1 on
     * weapons.
     */
    static final short[][][] shopStock = {
        {{13, 8}, {14, 8}, {15, 9}, {16, 10}, {17, 11}, {18, 12}, {8, 0}, {9, 3}, {10, 5}, {11, 7}},
        {{8, 0}, {12, 2}, {26, 1}, {9, 3}, {25, 4}, {10, 5}, {27, 6}, {11, 7}, {13, 8}, {18, 12}, {19, 13}, {20, 13}, {21, 14}, {22, 15}},
    };

    /**
     * Object slots by npc id: map, default script id and script file.
     */
    static final short[][] objects = {
        {0, 0, 0}, {0, 1, 0}, {0, 2, 0}, {0, 3, 0}, {0, 4, 0}, {0, 5, 0},
        {0, 6, 0}, {0, 7, 0}, {1, 8, 0}, {1, 9, 0}, {1, 19, 0}, {0, 20, 0}, {1, 21, 0}, {2, 22, 0},
    };

    /**
     * Maps by id: rows of tiles ('#' wall, '.' floor), the location name id, the NPCs as {npcId,
     * kind, tileX, tileY, sprite, direction, awake, enabled, blocking, maxHp, experience} rows
     * (an NPC animates only with maxHp and experience above 0), the overlays as {layer, set,
     * type, col, row} rows, and the monsters of random battles.
     */
    static final String[][] mapTiles = {
        {
            "####################",
            "#..................#",
            "#..................#",
            "#..................#",
            "#..................#",
            "#....####..........#",
            "#....#..#..........#",
            "#..................#",
            "#..................#",
            "#..................#",
            "#..................#",
            "#..................#",
            "#..................#",
            "#..........####....#",
            "#..................#",
            "#..................#",
            "#..................#",
            "#..................#",
            "#..................#",
            "#..................#",
            "#..................#",
            "#..................#",
            "#..................#",
            "#########.##########",
        },
        {
            "#########.##########",
            "#..................#",
            "#..................#",
            "#...##.............#",
            "#...##.............#",
            "#..................#",
            "#..................#",
            "#..................#",
            "#..................#",
            "#..................#",
            "#...................",
            "#..............##..#",
            "#..............##..#",
            "#..................#",
            "#..................#",
            "#..................#",
            "#..................#",
            "#..................#",
            "#..................#",
            "####################",
        },
        {
            "###############",
            "#.............#",
            "#.............#",
            "#.............#",
            "#....#####....#",
            "#....#####....#",
            "#....#####....#",
            "#.............#",
            "#.............#",
            "#.............#",
            "#.............#",
            "#.............#",
            "#.............#",
            "#.............#",
            "#.............#",
            "#.............#",
            "#.............#",
            "#.............#",
            "#.............#",
            "#######.#######",
        },
    };
    /**
     * One location name id per map, in the same order as mapTiles; map i uses name i here.
     */
    static final short[] mapNames = {0, 1, 2};
    /**
     * NPC rows per map in the format given for mapTiles. The npcIds match the map column of
     * GameData.objects: ids 0 to 7 and 11 are on map 0, ids 8, 9, 10 and 12 on map 1, and id 13 on
     * map 2. NPCs 6, 8, 12 and 13 have maxHp and experience 0, so they do not animate. Each stands
     * in an opening of its map's outer wall; for example, NPC 6 is at (9, 23), the gap in map 0's
     * bottom row. NPC 10 has both enabled and blocking set to 0.
     */
    static final short[][][] mapNpcs = {
        {
            {0, 0, 3, 3, 110, 2, 1, 1, 1, 1, 1}, {1, 0, 7, 3, 111, 2, 1, 1, 1, 1, 1}, {2, 0, 11, 3, 112, 2, 1, 1, 1, 1, 1},
            {3, 0, 15, 3, 113, 2, 1, 1, 1, 1, 1}, {4, 0, 3, 9, 114, 1, 1, 1, 1, 1, 1}, {5, 0, 15, 9, 115, 3, 1, 1, 1, 1, 1},
            {6, 0, 9, 23, 116, 0, 1, 1, 1, 0, 0}, {7, 0, 3, 17, 117, 1, 1, 1, 1, 1, 1}, {11, 0, 15, 17, 113, 3, 1, 1, 1, 1, 1},
        },
        {
            {8, 0, 9, 0, 116, 2, 1, 1, 1, 0, 0}, {9, 0, 10, 15, 118, 2, 1, 1, 1, 1, 1}, {10, 1, 4, 15, 119, 1, 1, 0, 0, 1, 1},
            {12, 0, 19, 10, 116, 3, 1, 1, 1, 0, 0},
        },
        {
            {13, 0, 7, 19, 116, 0, 1, 1, 1, 0, 0},
        },
    };
    /**
     * Overlay rows per map as {layer, set, type, col, row}. Map 0 has a layer 0 overlay at column
     * 12, row 10 and a layer 1 overlay at column 17, row 20. Map 1 has two layer 1 overlays. Map 2
     * has an empty array, so it has none.
     */
    static final short[][][] mapOverlays = {
        {{0, 0, 0, 12, 10}, {1, 0, 1, 17, 20}},
        {{1, 0, 1, 6, 8}, {1, 0, 1, 13, 6}},
        {},
    };
    /**
     * Random-battle monsters per map. The rows of maps 0 and 2 are empty, so only map 1 lists
     * monster ids, here 0 and 1 of GameData.monsters plus a -1 entry.
     */
    static final short[][] mapMonsters = {{}, {0, 1, -1}, {}};

    /**
     * Triggers by id: {mode, objectId, mapId, emotion, eventId, eventFile, category, listed,
     * threshold, active at start}, then the conditions, outcomes, outcome conditions and effects
     * (see Trigger). The last one has no conditions and plays the opening of a new game.
     */
    static final short[][][][] triggers = {
        {{{1, 2, 0, 1, 10, 0, 0, 1, 1, 1}}, {{0, 0, 2}}, {{1, 11, 0}, {0, -1, -1}}, {}, {{0, 2, 12, 0}}},
        {{{0, -1, 1, 0, -1, 0, 0, 1, 1, 0}}, {{1, 1, 8, 8, 3, 3}}, {{2, 13, 0}}, {}, {}},
        {{{2, 2, 0, 2, -1, 0, 1, 1, 1, 0}}, {{0, 0, 2}, {2, 0, 1, 1}, {3, 18, 1}}, {{3, -1, -1}, {3, 14, 0}}, {{1, 1, 1}, {0, 18, 1}}, {{0, 2, 15, 0}}},
        {{{3, 9, 1, 1, -1, 0, 0, 1, 2, 0}}, {{0, 1, 9}, {3, 24, 1}}, {{-1, 16, 0}, {-2, 17, 0}}, {{0, 24, 1}, {1, 8, 5}}, {}},
        {{{0, -1, 0, 0, -1, 0, 0, 0, 1, 1}}, {}, {{-1, 18, 0}}, {}, {}},
    };

    /**
     * New game: start map, tile x and y, direction, gold, and the bag as {item id, count} rows.
     */
    static final short[] start = {0, 9, 20, 0, 100};
    /**
     * Together with start, this gives a new game map 0, tile (9, 20), direction 0, 100 gold and
     * this bag. It holds three of item 13, two of item 15 and one each of the others, covering
     * every id from 8 to 27 once. Items 0 to 7 are not in it, because unitInfo lists them as
     * starting items: 0 to 3 for unit 0 and 4 to 7 for unit 1. In battle, item 18 (type 12) is
     * applied to every standing monster, and item 15 (type 9) is left out of the item list.
     */
    static final short[][] startBag = {{13, 3}, {14, 1}, {15, 2}, {16, 1}, {17, 1}, {18, 1}, {19, 1}, {20, 1}, {21, 1}, {22, 1}, {23, 1}, {24, 1}, {8, 1}, {9, 1}, {10, 1}, {11, 1}, {12, 1}, {25, 1}, {26, 1}, {27, 1}};
}
