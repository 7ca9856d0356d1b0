/**
 * Battle formulas. Every result keeps hp between 0 and the maximum.
 */
class Combat {
    /**
     * Strength of one skill entry of power value cast by caster.
     */
    static int calcEffect(Fighter caster, int value) {
        // Integer division rounds down: power 10 with intellect 9 gives 10 + 4 = 14.
        return value + caster.intellect / 2;
    }

    /**
     * A plain attack: strength against half the defense, at least 1.
     */
    static int attack(Fighter attacker, Fighter target) {
        // Strength 8 against defense 5 gives 8 - 2 = 6; against defense 20, max(1, -2) gives 1.
        int damage = Math.max(1, attacker.strength - target.defense / 2);
        target.hp = Math.max(0, target.hp - damage);
        return damage;
    }

    /**
     * A damage skill: each entry of kind 0 hurts by its effect less half the spirit, at least 1.
     * The MP cost is charged.
     */
    static int castDamage(Fighter caster, Fighter target, int actionId) {
        int damage = 0;
        for (int i = 0; i < GameData.actions[actionId].targetCount; ++i) {
            // Entries whose definition has a kind other than 0 add nothing here, so a skill made
            // only of such entries deals 0.
            if (GameData.skillDefs[GameData.actions[actionId].targets[i][0]].kind == 0) {
                damage += Math.max(1, calcEffect(caster, GameData.actions[actionId].targets[i][1]) - target.spirit / 2);
            }
        }
        target.hp = Math.max(0, target.hp - damage);
        // MP is charged after the damage and floored at 0, even when it was already too low.
        caster.mp = (short) Math.max(0, caster.mp - GameData.actions[actionId].mpCost);
        return damage;
    }
}
