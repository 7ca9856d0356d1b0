/*
 * Holds the field's current map and a pre-drawn image of its tile layer. loadMap sets the map and
 * its chapter. loadView must follow it before drawing: it loads the tile images, draws every tile
 * into mapView once, and loads the sprites and icons the field uses. render then blits that image
 * shifted by the scroll offset each frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The current map of the field screen and the picture of its tile layer.
 */
class WorldState {
    MissionScreen screen;
    GameMap currentMap;
    GameMap previousMap;
    short mapId;
    /**
     * The whole tile layer drawn once into an image; MissionScreen.onLeave drops it and loadView
     * draws it again.
     */
    Image mapView;
    /**
     * /t/{id}.png: 0 floor, 1 wall, 2 overlay pieces.
     */
    Image[] tileImages = new Image[3];
    /**
     * Chapter of the current map, from GameData.mapInfo. The level-up panel shows growth badges
     * by chapter.
     */
    byte chapter;

    WorldState(MissionScreen screen) {
        this.screen = screen;
    }

    /**
     * Builds map mapId. startId names the entry point; the caller places the unit itself.
     */
    public void loadMap(short mapId, short startId) {
        this.mapId = mapId;
        // previousMap is not changed here.
        currentMap = new GameMap(mapId);
        chapter = GameData.mapInfo[mapId][0];
    }

    /**
     * Loads what the field draws and MissionScreen.onLeave frees: the tile layer, the sprites of
     * the units, of the map's NPCs and of the effects, and the field icons.
     */
    void loadView() {
        int[] tileIds = {0, 1, 2};
        screen.loadImages(tileImages, tileIds, "t");
        // The image is sized from the map's width and height in pixels, while tiles are placed
        // every 16 px.
        mapView = Image.createImage(currentMap.width, currentMap.height);
        Graphics g = mapView.getGraphics();
        for (int y = 0; y < currentMap.tiles.length; y++) {
            for (int x = 0; x < currentMap.tiles[y].length(); x++) {
                // Open tiles use image 0 and all others image 1; image 2 is loaded but not drawn
                // into this layer.
                g.drawImage(tileImages[currentMap.isOpen(x, y) ? 0 : 1], x * 16, y * 16, 0);
            }
        }
        for (int i = 0; i < currentMap.npcs.length; i++) {
            // Sprite files are /s/{spriteId}.otr in the bank, keyed by sprite id.
            SpriteRenderer.cache.load("/s/" + currentMap.npcs[i].spriteId + ".otr", currentMap.npcs[i].spriteId);
        }
        for (int i = 0; i < GameScreen.units.length; i++) {
            SpriteRenderer.cache.load("/s/" + GameScreen.units[i].spriteId + ".otr", GameScreen.units[i].spriteId);
        }
        // These two sprites are loaded for every map, whatever it contains.
        SpriteRenderer.cache.load("/s/397.otr", 397);
        SpriteRenderer.cache.load("/s/399.otr", 399);
        int[] iconIds = {7, 9, 10, 11, 16, 20, 22};
        screen.loadImages(GameScreen.iconImages, iconIds, "n");
    }

    public void render(int scrollX, int scrollY) {
        GameScreen.graphics.setClip(0, 0, 240, 320);
        // Negative offsets put map pixel (scrollX, scrollY) at the screen's top-left corner.
        GameScreen.graphics.drawImage(mapView, -scrollX, -scrollY, 0);
    }
}
