/**
 * The dialog loaded by events 9, 10 and 11: pages of lines, a speaker row per page, the page
 * and line shown, the portrait sprite and the speaking actor.
 */
class MapState {
    int[][][][] pages; // [page][line] = {int codes, glyphs}
    /**
     * Per page: unused, speaker (name and portrait 301 + id), portrait animation, portrait side,
     * 0 unit or else NPC, speaker id for the emotion icon, emotion (one-based).
     */
    short[][] speakers;
    int page;
    int line;
    /**
     * -1 means no portrait sprite is set.
     */
    short portrait = -1;
    Actor speaker;

    /**
     * Only the position and speaker are cleared; pages, speakers and portrait stay as loaded.
     */
    public void reset() {
        page = 0;
        line = 0;
        speaker = null;
    }
}
