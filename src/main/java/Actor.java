/**
 * The map side of party members and NPCs: tile and pixel position (16 px tiles), facing,
 * animation, path following and the emotion icon drawn over the actor, plus the stats that
 * events and trigger conditions read.
 */
class Actor {
    /**
     * Tile coordinates. placeAt sets them together with pixelX and pixelY, and followPath updates
     * them only once the pixel position reaches a step's tile.
     */
    short tileX;
    short tileY;
    short pixelX;
    short pixelY;
    byte direction; // 0 up, 1 right, 2 down, 3 left
    /**
     * Part of currentAnim's formula pose * 8 + moveState * 4 + direction. For example, pose 1
     * while moving and facing left gives 8 + 4 + 3 = 15.
     */
    byte pose;
    byte defaultPose;
    byte moveState; // 0 standing, 1 moving
    short spriteId;
    /**
     * -1 plays the default animation, pose * 8 + moveState * 4 + direction.
     */
    byte animId = -1;
    /**
     * Frame index into the current animation. drawAt feeds the renderer's next frame back through
     * nextFrame.
     */
    int animFrame;
    /**
     * -1 when no counted animation runs. A counted one loses a loop each time it wraps to frame 0.
     */
    short animLoops = -1;
    byte holdAnim;
    /**
     * Steps {tileX, tileY, direction} from findPath, setTarget and startPath; null when none.
     */
    short[][] path;
    /**
     * Index of the step followPath is heading for; startPath resets it to 0.
     */
    int pathIndex;
    /**
     * Start tile of the search. findPath sets it by dividing a pixel position by 16.
     */
    short fromX;
    short fromY;
    short targetX;
    short targetY;
    /**
     * Icon index in sprite 399, -1 for none. Data stores it one above, so 0 means none there.
     */
    byte emotion = -1;
    /**
     * Current frame of the emotion icon. animateEmotion advances it whether or not the icon is
     * drawn.
     */
    int emotionFrame;
    /**
     * Counts down on each wrap to frame 0, the same way animLoops does.
     */
    short emotionLoops = -1;
    byte status;
    byte level;
    int hp;
    int maxHp;
    short mp;
    short maxMp;
    short strength;
    short defense;
    short intellect;
    short spirit;
    short agility;
    short luck;
    int experience;

    /**
     * Without restart, the old frame index carries over into the new pose's animation.
     */
    public void setPose(byte pose, boolean restart) {
        this.pose = pose;
        if (restart) {
            animFrame = 0;
        }
    }

    /**
     * Takes effect at the next currentAnim lookup and leaves the frame unchanged.
     */
    public void setDirection(byte direction) {
        this.direction = direction;
    }

    /**
     * Action 0 stands and 1 moves. restart puts the animation back to its first frame.
     */
    public void setAction(byte action, boolean restart) {
        moveState = action;
        if (restart) {
            animFrame = 0;
        }
    }

    /**
     * Walking into something stops the actor.
     */
    public void bump() {
        moveState = 0;
    }

    /**
     * anim -1 returns to the default animation. A new animation starts at frame variant.
     */
    public void playAnim(byte anim, byte variant) {
        // Only a change of animation resets the frame, so repeated calls with the same anim keep
        // it running. A variant below 0 starts at frame 0.
        if (anim != animId) {
            animId = anim;
            animFrame = variant < 0 ? 0 : variant;
        }
    }

    /**
     * Snaps the pixel position to the grid; for example, tile (9, 20) gives pixels (144, 320).
     */
    public void placeAt(short tileX, short tileY) {
        this.tileX = tileX;
        this.tileY = tileY;
        pixelX = (short) (tileX * 16);
        pixelY = (short) (tileY * 16);
    }

    /**
     * Starts a path search from the pixel position (x, y). False when it lies outside the map.
     */
    public boolean findPath(int x, int y) {
        // Integer division picks the tile under the pixel; for example, x = 37 gives tile 2.
        fromX = (short) (x / 16);
        fromY = (short) (y / 16);
        return MissionScreen.worldState.currentMap.inside(fromX, fromY);
    }

    public void setTarget(short tileX, short tileY) {
        targetX = tileX;
        targetY = tileY;
    }

    /**
     * Breadth-first search over open tiles that no blocking NPC holds. path stays null when the
     * target can't be reached, so the caller tries again later.
     */
    public void startPath() {
        GameMap map = MissionScreen.worldState.currentMap;
        if (!map.inside(targetX, targetY)) {
            return;
        }
        // Width comes from the first row string. Cells are numbered y * width + x, so tile (3, 2)
        // on a 20-wide map is cell 43.
        int width = map.tiles[0].length();
        int from = fromY * width + fromX;
        int to = targetY * width + targetX;
        pathIndex = 0;
        // previous holds each reached cell's predecessor, or -1 while unvisited. The start points
        // to itself, so the back-walk loops below stop there.
        int[] previous = new int[width * map.tiles.length];
        for (int i = 0; i < previous.length; i++) {
            previous[i] = -1;
        }
        // A cell is marked in previous as it is queued, so it enters the queue at most once, and a
        // queue as large as the map cannot overflow.
        int[] queue = new int[previous.length];
        int head = 0;
        int tail = 0;
        queue[tail++] = from;
        previous[from] = from;
        // Stops as soon as the target has a predecessor or the queue runs dry.
        while (head < tail && previous[to] < 0) {
            int cell = queue[head++];
            for (byte d = 0; d < 4; d++) {
                int x = cell % width + GameData.dirX[d];
                int y = cell / width + MissionScreen.game.mission.dirY[d];
                // A neighbour is queued only when the map reports it open, blockerAt finds nothing
                // there for this actor, and it has no predecessor yet.
                if (map.isOpen(x, y) && map.blockerAt(x, y, this) == null && previous[y * width + x] < 0) {
                    previous[y * width + x] = cell;
                    queue[tail++] = y * width + x;
                }
            }
        }
        // When the actor already stands on the target, previous[to] is set, so the path below gets
        // zero steps.
        if (previous[to] < 0) {
            return;
        }
        // The first walk only counts steps, so the array can then be filled backwards from the
        // target to the start.
        int steps = 0;
        for (int cell = to; cell != from; cell = previous[cell]) {
            steps++;
        }
        path = new short[steps][3];
        for (int cell = to; cell != from; cell = previous[cell]) {
            int before = previous[cell];
            steps--;
            path[steps][0] = (short) (cell % width);
            path[steps][1] = (short) (cell / width);
            // Direction comes from the cell difference: +1 is right (1), -1 is left (3), a larger
            // cell is down (2), otherwise up (0). For example, going from cell 43 to 63 on a
            // 20-wide map gives 2.
            path[steps][2] = (byte) (cell - before == 1 ? 1 : cell - before == -1 ? 3 : cell > before ? 2 : 0);
        }
    }

    /**
     * Moves 2 px toward the current step and takes the next step on arrival.
     */
    public void followPath() {
        int x = path[pathIndex][0] * 16;
        int y = path[pathIndex][1] * 16;
        // Moves 2 px per call on each axis, so a straight step from a tile-aligned position takes
        // 8 calls.
        pixelX = (short) (pixelX + (x > pixelX ? 2 : x < pixelX ? -2 : 0));
        pixelY = (short) (pixelY + (y > pixelY ? 2 : y < pixelY ? -2 : 0));
        // The caller needs pathIndex below path.length before each call. The last arrival leaves
        // pathIndex equal to path.length.
        if (pixelX == x && pixelY == y) {
            tileX = path[pathIndex][0];
            tileY = path[pathIndex][1];
            pathIndex++;
        }
    }

    int currentAnim() {
        return animId >= 0 ? animId : pose * 8 + moveState * 4 + direction;
    }

    /**
     * Takes the next frame, except when holdAnim keeps a finished event's animation on its last
     * frame.
     */
    void nextFrame(int next) {
        // Freezes the frame only when no count runs (animLoops -1) and an event animation is set;
        // the default animation always advances.
        if (holdAnim != 0 && animLoops == -1 && animId >= 0) {
            return;
        }
        // A count of 2 drops to 0 after two wraps. It stops at 0 and never returns to -1 here.
        if (next == 0 && animLoops > 0) {
            animLoops--;
        }
        animFrame = next;
    }

    /**
     * Draws the actor's sprite with its feet at (x, y), and its emotion icon above it.
     */
    void drawAt(int x, int y, boolean advance) {
        int next = SpriteRenderer.cache.drawAnimation(x, y, spriteId, currentAnim(), animFrame, false);
        if (advance) {
            nextFrame(next);
        }
        // The icon is drawn 26 px above the point passed as the feet.
        animateEmotion(x, y - 26, true);
    }

    /**
     * Advances the emotion icon, drawing it at (x, y) when draw is set. Each wrap to frame 0
     * counts one loop.
     */
    void animateEmotion(int x, int y, boolean draw) {
        if (emotion < 0) {
            return;
        }
        int next;
        if (draw) {
            next = SpriteRenderer.cache.drawAnimation(x, y, 399, emotion, emotionFrame, false);
        } else {
            // Without drawing, the frame still advances by the sprite's frame count; Math.max(1,
            // ...) keeps the modulo from dividing by zero when that count is 0.
            next = (emotionFrame + 1) % Math.max(1, SpriteRenderer.cache.frameCount(399, emotion));
        }
        if (next == 0 && emotionLoops > 0) {
            emotionLoops--;
        }
        emotionFrame = next;
    }
}
