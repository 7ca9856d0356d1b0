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
     * Per frame: advances the animation.
     */
    public void animate() {
        nextFrame((animFrame + 1) % Math.max(1, SpriteRenderer.cache.frameCount(spriteId, currentAnim())));
    }

    public void draw() {
        if (enabled[npcId]) {
            drawAt(pixelX - PartyMember.scrollX + 8, pixelY - PartyMember.scrollY + 16, false);
        }
    }

    /**
     * Off screen only the emotion icon's time runs on.
     */
    public void idle() {
        animateEmotion(0, 0, false);
    }
}
