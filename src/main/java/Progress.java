/**
 * An NPC of the current map. The statics hold per-NPC state by npcId, kept across maps and
 * saved with the game.
 */
class Progress extends Actor {
    static boolean[] enabled = new boolean[GameData.limits[7]]; // shown and talkable
    static boolean[] blocking = new boolean[GameData.limits[7]]; // holds its tile
    static short[][] masks = new short[GameData.limits[7]][3]; // written by event 26
    short npcId;
    byte kind; // 0 normal, 1 a group that event 24 turns on and off
    boolean awake;

    /**
     * Per frame in the field: now and then a living NPC turns to look around.
     */
    public void animate() {
        // On average once in 100 frames the NPC picks a direction from 0 to 3, which may be the
        // one it already faces.
        if (GameMain.random(0, 99) == 0) {
            direction = (byte) GameMain.random(0, 3);
        }
    }

    /**
     * Draws the NPC when enabled and takes the next frame of its animation.
     */
    public void draw() {
        // A disabled NPC is skipped entirely.
        if (enabled[npcId]) {
            drawAt(pixelX - PartyMember.scrollX + 8, pixelY - PartyMember.scrollY + 16, true);
        }
    }

    /**
     * Off screen the animation and the emotion icon run on undrawn.
     */
    public void idle() {
        // Math.max keeps the modulo from dividing by zero when the sprite is not loaded and
        // frameCount returns 0; the frame then stays 0.
        nextFrame((animFrame + 1) % Math.max(1, SpriteRenderer.cache.frameCount(spriteId, currentAnim())));
        animateEmotion(0, 0, false);
    }
}
