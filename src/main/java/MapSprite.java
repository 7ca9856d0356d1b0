/**
 * A sprite spawned by event 16 (in the world, sorted with the actors) or event 25 (an overlay
 * placed on the screen above the map effects). Each wrap of its animation counts down one loop.
 */
class MapSprite {
    short ownerEvent;
    short x;
    short y;
    short spriteId;
    byte anim;
    short loops;
    byte frame;
    boolean visible;

    public void draw(boolean overlay) {
        if (!visible) {
            return;
        }
        // World coordinates are shifted by the camera with the same +8, +16 offset the actors use;
        // an overlay's x and y are already screen coordinates.
        int next = SpriteRenderer.cache.drawAnimation(overlay ? x : x - PartyMember.scrollX + 8, overlay ? y : y - PartyMember.scrollY + 16, spriteId, anim, frame, false);
        // A return of 0 means the animation wrapped or the sprite is not loaded; loops never drops
        // below 0.
        if (next == 0 && loops > 0) {
            loops--;
        }
        frame = (byte) next;
    }
}
