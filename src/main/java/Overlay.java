/**
 * A decoration piece of a map at tile (col, row). MissionScreen.isOverlayVisible fills the
 * piece fields from the layout tables before draw.
 */
class Overlay {
    /**
     * [set][type]: triples of tile, x offset and y offset.
     */
    static short[][][] layouts = {{{0, 0, 0}, {1, 0, -8}}};
    /**
     * [tile]: image in WorldState.tileImages, source x, source y, width and height.
     */
    static short[][] tiles = {{2, 0, 0, 16, 16}, {2, 0, 0, 32, 32}};
    /**
     * set and type pick a layout in layouts; col and row are the tile the piece is anchored to.
     */
    short set;
    short type;
    short col;
    short row;
    short tile;
    int offsetX;
    int offsetY;
    short image;
    int srcX;
    int srcY;
    int width;
    int height;
    int worldX; // world pixels of the piece
    int worldY;

    public void draw() {
        // Screen position is the world position minus the camera. image indexes
        // WorldState.tileImages, and srcX, srcY, width and height cut the source rectangle.
        GameScreen.drawClippedImage(MissionScreen.worldState.tileImages[image], worldX - PartyMember.scrollX, worldY - PartyMember.scrollY, width, height, srcX, srcY);
    }
}
