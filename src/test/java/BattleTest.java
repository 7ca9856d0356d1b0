/*
 * Plays whole battles through the Play helper, which sends key codes and frames, and asserts the
 * state numbers BattleScreen and the field pass through. Key -5 confirms, -2 moves down, -4 moves
 * the target and -7 backs out. Units, gold and Progress flags are static, so each test starts with
 * Play.newGame or Play.start.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Battles: the Guard's scripted battle won with rewards, level-ups and new skills; a random one;
 * a lost one; skills, items and the rules behind them.
 */
public class BattleTest {
    /**
     * A fresh game, then the Guard's battle.
     */
    private static BattleScreen startGuardBattle() throws Exception {
        Play.newGame();
        return guardBattle();
    }

    /**
     * Used after other setup too: after the red flash the battle must be the current screen, and
     * one more frame brings it to state 1.
     */
    static BattleScreen guardBattle() throws Exception {
        Play.talkTo(7);
        Play.press(-5); // "Prove yourself!"
        Play.frames(8); // the red flash
        BattleScreen battle = Play.game.battleScreen;
        assertSame(battle, Play.game.screenManager.current);
        Play.frames(1);
        return battle;
    }

    @Test
    public void scriptedBattleWonWithLevelUpAndNewSkill() throws Exception {
        BattleScreen battle = startGuardBattle();
        assertEquals(1, battle.state);
        assertEquals(2, battle.monsters[0].monsterId);
        PartyMember hero = GameScreen.units[0];
        int strength = hero.strength;
        // Capped at 40 presses so a battle that never reaches state 7 fails the assert instead of
        // looping.
        for (int i = 0; i < 40 && battle.state != 7; i++) {
            Play.press(-5); // attack, then the target
        }
        assertEquals(7, battle.state);
        assertEquals(30, Monster.rewardExp);
        assertEquals(50, Monster.rewardGold);
        assertEquals(19, Shop.items[0].id);
        // Gold is credited by state 7, before any further press.
        assertEquals(GameData.start[4] + 50, PartyMember.gold);
        Play.press(-5);
        assertEquals(8, battle.state);
        assertEquals(2, hero.level);
        // Reaching level 2 adds growth[0][2] to strength.
        assertEquals(strength + GameData.growth[0][2], hero.strength);
        assertEquals(3, hero.skillCount);
        Play.press(-5);
        assertEquals(9, battle.state); // Fireball learned
        Play.press(-5);
        MissionScreen field = Play.game.mission;
        assertSame(field, Play.game.screenManager.current);
        // The field resumes in state 61 until Play.finish runs the rest of the script.
        assertEquals(61, field.state);
        Play.finish();
        assertEquals(0, field.state);
        assertFalse(Progress.enabled[7]); // the script went on after the battle
    }

    @Test
    public void skillsAndItemsInBattle() throws Exception {
        BattleScreen battle = startGuardBattle();
        PartyMember hero = GameScreen.units[0];
        Play.press(-2);
        Play.press(-5);
        assertEquals(3, battle.state);
        hero.mp = 1;
        Play.press(-2); // Slash
        Play.press(-5);
        // State 6 is the refusal message; -5 dismisses it.
        assertEquals(6, battle.state); // not enough MP
        Play.press(-5);
        hero.mp = 10;
        Play.press(-5);
        assertEquals(2, battle.state);
        Play.press(-5);
        // Slash deals 10 + intellect / 2 - 1 to the Golem's 60 HP; with intellect 6 that leaves
        // 48. MP falls from 10 to 8.
        assertEquals(60 - (10 + hero.intellect / 2 - 1), battle.monsters[0].hp);
        assertEquals(8, hero.mp);
        // the Golem has struck back; a potion on the hero
        int hp = hero.hp;
        Play.press(-2);
        Play.press(-2);
        Play.press(-5);
        assertEquals(5, battle.state);
        assertEquals(13, GameScreen.selectedItem.id);
        Play.press(-5);
        Play.press(-5);
        // The potion heals up to 30, capped at maxHp, and then the Golem hits for 10 - defense /
        // 2.
        assertEquals(Math.min(hero.maxHp, hp + 30) - (10 - hero.defense / 2), hero.hp); // and struck again
    }

    @Test
    public void itemsAfterTheFieldItemMenuRaiseTheFallenOnlyByRevival() throws Exception {
        MissionScreen field = Play.newGame();
        Play.talkTo(5);
        Play.finish(); // the mage joins
        Play.menu(3); // the item menu, opened and closed
        Play.press(-7);
        Play.press(-7);
        assertEquals(0, field.state);
        BattleScreen battle = guardBattle();
        PartyMember mage = GameScreen.units[1];
        mage.hp = 0;
        Play.press(-2);
        Play.press(-2);
        Play.press(-5);
        assertEquals(5, battle.state); // the item list is drawn
        Play.press(-5); // the potion
        // -4 moves the target from the hero to the mage.
        Play.press(-4);
        Play.press(-5);
        assertEquals(4, battle.state); // refused on the fallen mage
        assertEquals(0, mage.hp);
        Play.press(-7);
        Play.select(17); // the revive leaf
        Play.press(-5);
        Play.press(-4);
        Play.press(-5);
        assertEquals(20, mage.hp);
        // Turn 1 is the mage's, so the failed potion did not use up her turn.
        assertEquals(1, battle.turn); // she acts again
    }

    @Test
    public void aLostBattleReturnsToTheTitle() throws Exception {
        BattleScreen battle = startGuardBattle();
        // With 1 HP and no defense, the Golem's first hit is fatal.
        GameScreen.units[0].hp = 1;
        GameScreen.units[0].defense = 0;
        Play.press(-5);
        Play.press(-5);
        assertEquals(10, battle.state);
        assertEquals(0, GameScreen.units[0].hp);
        Play.press(-5);
        assertSame(Play.game.titleScreen, Play.game.screenManager.current);
        // The loss empties the party.
        assertEquals(0, GameScreen.partySize);
    }

    @Test
    public void walkingInTheForestMeetsMonsters() throws Exception {
        MissionScreen field = Play.newGame();
        Play.enterMap(1, 1, 5);
        // Up to 200 tries: each respawns on tile (1, 5) and walks 128 px, 8 tiles, stopping as
        // soon as the field leaves state 0.
        for (int i = 0; i < 200 && field.state == 0; i++) {
            GameScreen.units[0].spawnAt((short) 1, (short) 5, (byte) 1);
            Play.walk(-4, 16 * 8);
        }
        Play.frames(8);
        BattleScreen battle = Play.game.battleScreen;
        assertSame(battle, Play.game.screenManager.current);
        assertTrue(Shop.randomEncounter);
        assertTrue(battle.monsters.length >= 1 && battle.monsters.length <= 3);
        for (int i = 0; i < battle.monsters.length; i++) {
            assertTrue(battle.monsters[i].monsterId == 0 || battle.monsters[i].monsterId == 1);
            // Each monster's slot equals its index in the list.
            assertEquals(i, battle.monsters[i].slot);
        }
    }

    @Test
    public void damageAndHealingStayWithinBounds() throws Exception {
        Play.newGame();
        Monster golem = new Monster();
        golem.monsterId = 2;
        golem.load();
        PartyMember hero = GameScreen.units[0];
        hero.strength = 1;
        // Damage never falls below 1, even with strength 1.
        assertEquals(1, Combat.attack(hero, golem)); // at least 1
        hero.strength = 500;
        Combat.attack(hero, golem);
        // HP stops at 0 instead of going negative.
        assertEquals(0, golem.hp);
        hero.hp = hero.maxHp - 3;
        Play.game.battleScreen.castHeal(hero, hero, 0);
        // Healing 3 short of full stops at maxHp.
        assertEquals(hero.maxHp, hero.hp);
    }
}
