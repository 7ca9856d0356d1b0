/**
 * One skill of GameData.actions: its icon kind, MP cost, target side, effect and the skill
 * definitions it applies.
 */
class Action {
    byte kind; // icon cell in iconImages[11]; 1 heals
    short mpCost;
    byte target; // 0 a monster, 1 an ally
    byte effect; // 0 restore, 1 damage
    /**
     * Set from targets.length in the constructor, so loops over targets can use it as their bound.
     */
    byte targetCount;
    short[][] targets; // {skill definition id, power}

    /**
     * Every argument is narrowed by a cast, so a value outside the byte or short range wraps
     * rather than fails.
     */
    Action(int kind, int mpCost, int target, int effect, short[][] targets) {
        this.kind = (byte) kind;
        this.mpCost = (short) mpCost;
        this.target = (byte) target;
        this.effect = (byte) effect;
        this.targets = targets;
        this.targetCount = (byte) targets.length;
    }
}
