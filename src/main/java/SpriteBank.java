/*
 * Loads the rectangle data and sheet image of each sprite into arrays indexed by sprite id, then
 * draws frames from them. load fills rects and sheets once per id, and frameCount, frameRects and
 * frameBounds read the loaded table. drawAnimation draws onto GameScreen.graphics and returns the
 * next frame, so callers keep their own frame counter. A second path queues up to eight id,
 * animation and frame triples with reset and prepare, and render draws those queued for one id at
 * the origin of another Graphics. unload clears both arrays, so a later load reads the files
 * again.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprites by id, read from /s/{id}.otr with their sheet /s/{id}.png. A sprite holds animations,
 * an animation frames, and a frame rectangles cut from the sheet. File layout (big-endian):
 * short animation count; per animation a short frame count; per frame a short rectangle count;
 * per rectangle six shorts: source x and y on the sheet, width, height, and x and y relative to
 * the point the frame is drawn at. A sprite that is not loaded draws nothing.
 */
class SpriteBank {
    /**
     * Ids must be below 512. rects[id] being non-null is what marks a sprite as loaded.
     */
    short[][][][] rects = new short[512][][][]; // [id][anim][frame] = 6 shorts per rectangle
    Image[] sheets = new Image[512];
    int[] preparedIds = new int[8];
    int[] preparedAnims = new int[8];
    int[] preparedFrames = new int[8];
    int preparedCount;

    public void load(String path, int id) {
        // An id already loaded is skipped and path is ignored, so repeated loads cost nothing.
        if (id < 0 || rects[id] != null) {
            return;
        }
        try {
            InputStream in = getClass().getResourceAsStream(path);
            DataInputStream data = new DataInputStream(in);
            short[][][] anims = new short[data.readShort()][][];
            for (int a = 0; a < anims.length; a++) {
                anims[a] = new short[data.readShort()][];
                for (int f = 0; f < anims[a].length; f++) {
                    // Each rectangle takes six shorts, so a frame with 3 rectangles reads 18
                    // shorts.
                    anims[a][f] = new short[data.readShort() * 6];
                    for (int k = 0; k < anims[a][f].length; k++) {
                        anims[a][f][k] = data.readShort();
                    }
                }
            }
            data.close();
            // Strips the four characters of ".otr", so "/s/12.otr" gives "/s/12.png".
            sheets[id] = Image.createImage(path.substring(0, path.length() - 4) + ".png");
            // Stored last, so a failure on either file leaves the id counted as not loaded.
            rects[id] = anims;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ids outside the bank, such as -1, are ignored.
     */
    public void unload(int id) {
        if (id >= 0 && id < rects.length) {
            rects[id] = null;
            sheets[id] = null;
        }
    }

    public int frameCount(int id, int anim) {
        // Returning 0 for a missing sprite or animation lets callers use 0 as "nothing to draw".
        if (id < 0 || rects[id] == null || anim < 0 || anim >= rects[id].length) {
            return 0;
        }
        return rects[id][anim].length;
    }

    /**
     * x, y, width and height of each rectangle of the frame.
     */
    public short[] frameRects(int id, int anim, int frame) {
        short[] frameData = rects[id][anim][frame];
        // Four values per rectangle: x and y come from fields 4 and 5, width and height from
        // fields 2 and 3.
        short[] result = new short[frameData.length / 6 * 4];
        for (int i = 0; i < frameData.length / 6; i++) {
            result[i * 4] = frameData[i * 6 + 4];
            result[i * 4 + 1] = frameData[i * 6 + 5];
            result[i * 4 + 2] = frameData[i * 6 + 2];
            result[i * 4 + 3] = frameData[i * 6 + 3];
        }
        return result;
    }

    /**
     * x, y, width and height of the box around every rectangle of the frame.
     */
    public short[] frameBounds(int id, int anim, int frame) {
        // The frame must have at least one rectangle, since the first rectangle seeds the box.
        short[] r = frameRects(id, anim, frame);
        int left = r[0];
        int top = r[1];
        int right = r[0] + r[2];
        int bottom = r[1] + r[3];
        for (int i = 4; i < r.length; i += 4) {
            left = Math.min(left, r[i]);
            top = Math.min(top, r[i + 1]);
            right = Math.max(right, r[i] + r[i + 2]);
            bottom = Math.max(bottom, r[i + 1] + r[i + 3]);
        }
        // Rectangles (0, 0, 10, 10) and (-5, 4, 8, 8) give left -5, top 0, right 10 and bottom 12,
        // so the result is (-5, 0, 15, 12).
        return new short[] {(short) left, (short) top, (short) (right - left), (short) (bottom - top)};
    }

    /**
     * Draws a frame at (x, y) on the screen, mirrored when flip is set, and returns the next
     * frame, 0 after the last.
     */
    public int drawAnimation(int x, int y, int id, int anim, int frame, boolean flip) {
        int count = frameCount(id, anim);
        if (count == 0) {
            return 0;
        }
        // Resets the clip to the full screen, since other drawing may have narrowed it.
        GameScreen.graphics.setClip(0, 0, 240, 320);
        drawFrame(GameScreen.graphics, x, y, id, anim, frame % count, flip);
        // With 4 frames, frame 3 draws frame 3 and returns 0, and frame 6 draws frame 2 and
        // returns 3.
        return (frame % count + 1) % count;
    }

    /**
     * Forgets the frames prepared for render, keeping the first count.
     */
    public void reset(int count) {
        // The count is not checked against the number already queued.
        preparedCount = count;
    }

    public void prepare(int id, int anim, int frame) {
        // There is room for 8 entries; a ninth prepare without a reset would overrun the arrays.
        preparedIds[preparedCount] = id;
        preparedAnims[preparedCount] = anim;
        preparedFrames[preparedCount] = frame;
        preparedCount++;
    }

    /**
     * Draws the prepared frames of sprite id at the origin of g.
     */
    public void render(Graphics g, int id) {
        for (int i = 0; i < preparedCount; i++) {
            // Entries for other ids are skipped, as are frames the loaded animation lacks;
            // frameCount also rejects a bad animation.
            if (preparedIds[i] == id && frameCount(id, preparedAnims[i]) > preparedFrames[i]) {
                drawFrame(g, 0, 0, id, preparedAnims[i], preparedFrames[i], false);
            }
        }
    }

    private void drawFrame(Graphics g, int x, int y, int id, int anim, int frame, boolean flip) {
        short[] r = rects[id][anim][frame];
        for (int i = 0; i < r.length; i += 6) {
            if (flip) {
                // Transform 2 mirrors horizontally, and the rectangle's offset is reflected about
                // x. With offset 4 and width 10 at x = 100, the normal copy spans 104 to 114 and
                // the mirrored copy spans 86 to 96. Anchor 0 is top-left.
                g.drawRegion(sheets[id], r[i], r[i + 1], r[i + 2], r[i + 3], 2, x - r[i + 4] - r[i + 2], y + r[i + 5], 0);
            } else {
                g.drawRegion(sheets[id], r[i], r[i + 1], r[i + 2], r[i + 3], 0, x + r[i + 4], y + r[i + 5], 0);
            }
        }
    }
}
