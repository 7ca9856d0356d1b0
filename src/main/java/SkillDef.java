/**
 * One entry of GameData.skillDefs. Kind 1 heals, kind 0 hurts.
 */
class SkillDef {
    byte kind;

    /**
     * Stored as a byte, so a kind beyond -128 to 127 wraps.
     */
    SkillDef(int kind) {
        this.kind = (byte) kind;
    }
}
