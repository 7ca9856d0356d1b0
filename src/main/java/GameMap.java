/**
 * One map built from the GameData map tables: its tiles, NPCs, overlays and random-battle
 * monsters. Width and height are in pixels.
 */
class GameMap {
    String[] tiles; // rows, '#' wall and '.' floor
    short width;
    short height;
    short nameId; // location name, spriteFrames[19]
    Progress[] npcs;
    Overlay[][] layers;
    short[] monsters;

    GameMap(int id) {
        tiles = GameData.mapTiles[id];
        // Tiles are 16 px square, so a 20-character row gives a width of 320. Every row is taken
        // to be as long as the first.
        width = (short) (tiles[0].length() * 16);
        height = (short) (tiles.length * 16);
        nameId = GameData.mapNames[id];
        monsters = GameData.mapMonsters[id];
        short[][] rows = GameData.mapNpcs[id];
        npcs = new Progress[rows.length];
        // NPC row columns: 0 npc id, 1 kind, 2 and 3 tile x and y, 4 sprite, 5 direction, 6 awake
        // when non-zero, 9 max hp, 10 experience. Columns 7 and 8 are not read here.
        for (int i = 0; i < rows.length; i++) {
            Progress npc = new Progress();
            npc.npcId = rows[i][0];
            npc.kind = (byte) rows[i][1];
            npc.placeAt(rows[i][2], rows[i][3]);
            npc.spriteId = rows[i][4];
            npc.direction = (byte) rows[i][5];
            npc.awake = rows[i][6] != 0;
            npc.maxHp = rows[i][9];
            npc.experience = rows[i][10];
            // The starting emotion is taken from the first row of the NPC's object slot.
            npc.emotion = (byte) MissionScreen.objectSlots[npc.npcId].rows[0][2];
            npcs[i] = npc;
        }
        rows = GameData.mapOverlays[id];
        layers = new Overlay[2][];
        // Two passes give each layer an exact-size array. The first pass counts the rows per layer
        // from column 0, which must be 0 or 1. The counts are then reused as fill cursors. For
        // example, layer values 1, 0, 1 give a layer 0 of length 1 and a layer 1 of length 2, in
        // table order.
        int[] counts = new int[2];
        for (int i = 0; i < rows.length; i++) {
            counts[rows[i][0]]++;
        }
        for (int i = 0; i < 2; i++) {
            layers[i] = new Overlay[counts[i]];
            counts[i] = 0;
        }
        for (int i = 0; i < rows.length; i++) {
            Overlay piece = new Overlay();
            piece.set = rows[i][1];
            piece.type = rows[i][2];
            piece.col = rows[i][3];
            piece.row = rows[i][4];
            layers[rows[i][0]][counts[rows[i][0]]++] = piece;
        }
    }

    boolean inside(int x, int y) {
        // x is a column and y a row, both in tiles rather than pixels.
        return x >= 0 && y >= 0 && y < tiles.length && x < tiles[0].length();
    }

    boolean isOpen(int x, int y) {
        // A tile outside the map counts as closed, so movement stops at the edges.
        return inside(x, y) && tiles[y].charAt(x) != '#';
    }

    /**
     * The enabled NPC standing on the tile, or null.
     */
    Progress npcAt(int x, int y) {
        for (int i = 0; i < npcs.length; i++) {
            // The first match in table order wins. NPCs that are not enabled are skipped even when
            // they stand on the tile.
            if (npcs[i].tileX == x && npcs[i].tileY == y && Progress.enabled[npcs[i].npcId]) {
                return npcs[i];
            }
        }
        return null;
    }

    /**
     * The blocking NPC on the tile other than mover, or null.
     */
    Progress blockerAt(int x, int y, Actor mover) {
        for (int i = 0; i < npcs.length; i++) {
            // Excluding mover keeps an NPC from blocking itself. This check reads the blocking
            // flags, not the enabled flags.
            if (npcs[i] != mover && npcs[i].tileX == x && npcs[i].tileY == y && Progress.blocking[npcs[i].npcId]) {
                return npcs[i];
            }
        }
        return null;
    }
}
