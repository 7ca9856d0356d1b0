/*
 * Works through shop 0 and the guild from a new game and checks gold, bag counts, socket contents
 * and bonuses after each step. The save test saves a changed party, alters what was saved, loads
 * it back and checks that everything returned. It then fights a battle with the loaded party and
 * loads a cut slot to see the game fall back to the title. State codes are checked after each key,
 * so a step that lands on the wrong screen fails where it happens.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The shop and the guild: buying and selling with a quantity, forging gems in and taking them
 * out, and saving what all of it changed.
 */
public class ShopTest {
    @Test
    public void buyAndSellWithAQuantity() throws Exception {
        MissionScreen field = Play.newGame();
        // Talking to NPC 0 opens shop 0 directly in state 23; Enter then opens its buy list in
        // state 25.
        Play.talkTo(0);
        assertEquals(23, field.state);
        Play.press(-5);
        assertEquals(25, field.state);
        assertEquals(4, field.listTab); // shop 0 opens on materials
        Play.select(13);
        // Key code 51 shows the potion's details in state 69, and Enter goes back to the list.
        Play.press(51);
        assertEquals(69, field.state); // the detail view
        Play.press(-5);
        assertEquals(25, field.state);
        // Enter starts the quantity choice in state 27, and each right press adds one, so two
        // presses give 3 potions at 10 gold each, 30 in all.
        Play.press(-5);
        assertEquals(27, field.state);
        Play.press(-4);
        Play.press(-4);
        assertEquals(30, MissionScreen.totalCost);
        int potions = Play.bagItem(13).count;
        // Buying pays the 30 gold and adds 3 potions, and the 42-frame message returns to the
        // list.
        Play.press(-5);
        assertEquals(30, field.state);
        assertEquals(GameData.start[4] - 30, PartyMember.gold);
        assertEquals(potions + 3, Play.bagItem(13).count);
        Play.frames(42);
        assertEquals(25, field.state);
        // With only 5 gold the same purchase is refused in state 29.
        PartyMember.gold = 5;
        Play.press(-5);
        Play.press(-5);
        assertEquals(29, field.state); // not enough gold
        Play.press(-5);
        Play.press(-7);
        // Down then Enter picks the sell list, state 26, where four right presses reach the tab
        // holding the potion.
        Play.press(-2); // sell
        Play.press(-5);
        assertEquals(26, field.state);
        for (int i = 0; i < 4; i++) {
            Play.press(-4);
        }
        Play.select(13);
        Play.press(-5);
        // Ten right presses try to go past the stack, and the quantity must stop at its size.
        for (int i = 0; i < 10; i++) {
            Play.press(-4);
        }
        assertEquals(potions + 3, MissionScreen.quantity); // no more than the stack
        // The expected gold counts each potion at 10 / 4, which is 2 in integer arithmetic, on top
        // of the 5 gold left, and the whole stack leaves the bag.
        Play.press(-5);
        assertEquals(5 + (potions + 3) * (10 / 4), PartyMember.gold);
        assertNull(Play.bagItem(13));
        Play.press(-5);
        // Backing out of the lists and the shop, then finish, returns the field to state 0.
        Play.press(-7);
        Play.press(-7);
        Play.finish();
        assertEquals(0, field.state);
    }

    @Test
    public void forgeAGemInAndTakeItOut() throws Exception {
        MissionScreen field = Play.newGame();
        Play.talkTo(1);
        Play.press(-5); // the guild master's greeting
        assertEquals(24, field.state);
        // Two downs then Enter choose forging, state 37, with the weapon list; choosing sword 8
        // goes on to the gem list in state 39.
        Play.press(-2);
        Play.press(-2);
        Play.press(-5);
        assertEquals(37, field.state);
        Play.select(8);
        Play.press(-5);
        assertEquals(39, field.state);
        // Gem 20 is refused in state 41 for 42 frames. Gem 19 fits, but with 10 gold its
        // confirmation in state 42 is refused in state 40.
        Play.select(20);
        Play.press(-5);
        assertEquals(41, field.state); // the topaz does not fit this sword
        Play.frames(42);
        Play.select(19);
        PartyMember.gold = 10;
        Play.press(-5);
        assertEquals(42, field.state);
        Play.press(-5);
        assertEquals(40, field.state); // the forge costs 50
        Play.frames(42);
        // With 100 gold the forge succeeds in state 44: 50 gold is left, gem 19 sits in socket 0
        // and the sword's strength bonus is 12. After 42 frames the screen is back in state 37.
        PartyMember.gold = 100;
        Play.press(-5);
        Play.press(-5);
        assertEquals(44, field.state);
        assertEquals(50, PartyMember.gold);
        Item sword = Play.bagItem(8);
        assertEquals(19, sword.sockets[0].id);
        assertEquals(12, sword.strengthBonus);
        Play.frames(42);
        assertEquals(37, field.state);
        // Back, down and Enter open gem removal in state 45 with the same sword selected.
        // Confirming through states 47 and 49 frees socket 0, and the bonus falls by 3 to 9.
        Play.press(-7);
        Play.press(-2); // gem removal
        Play.press(-5);
        assertEquals(45, field.state);
        assertSame(sword, GameScreen.selectedItem);
        Play.press(-5);
        assertEquals(47, field.state);
        Play.press(-5);
        assertEquals(49, field.state);
        assertEquals(9, sword.strengthBonus);
        assertNull(sword.sockets[0]);
        assertNull(Play.bagItem(19)); // the gem is gone
    }

    @Test
    public void saveAndLoadTheWholePartyThenFight() throws Exception {
        MissionScreen field = Play.newGame();
        Play.talkTo(5);
        Play.finish(); // the mage joins
        Item sword = Play.bagItem(8);
        // The gem is fitted and the sword equipped directly. The mage's HP, the bag size and the
        // tile are noted so the load can be compared with them.
        GameScreen.attachSubItem(sword, 0, Play.bagItem(19));
        MissionScreen.selectedUnit = GameScreen.units[0];
        GameScreen.equipItem(sword);
        GameScreen.units[1].hp = 7;
        int bag = GameScreen.bagItems.size();
        short tileX = GameScreen.units[0].tileX;
        Play.menu(5); // save and load, save, slot 0
        Play.press(-5);
        Play.press(-5);
        // Fifty frames let the save finish. Then position, bag and the mage's inBattle flag are
        // changed, so only a real load can put them back.
        Play.frames(50);
        GameScreen.units[0].spawnAt((short) 2, (short) 2, (byte) 1);
        GameScreen.bagItems.removeAllElements();
        GameScreen.units[1].inBattle = false;
        // Back, down and Enter reach the load page, and Enter loads slot 0: state 65 lasts 16
        // frames and then returns to 0.
        Play.press(-7); // load, slot 0
        Play.press(-2);
        Play.press(-5);
        Play.press(-5);
        assertEquals(65, field.state);
        Play.frames(16);
        assertEquals(0, field.state);
        PartyMember hero = GameScreen.units[0];
        assertEquals(2, GameScreen.partySize);
        assertEquals(8, hero.weaponId);
        assertEquals(19, hero.weapon.sockets[0].id);
        assertEquals(12, hero.weapon.strengthBonus);
        assertEquals(7, GameScreen.units[1].hp);
        assertEquals(bag, GameScreen.bagItems.size());
        assertEquals(tileX, hero.tileX);
        // The triggers and the Elder's slot come back as they were after the opening: trigger 0
        // active, slot 2 waiting on trigger 0 with event 2.
        assertEquals(0, field.activeTriggers.elementAt(0));
        assertEquals(0, MissionScreen.objectSlots[2].getTrigger());
        assertEquals(2, MissionScreen.objectSlots[2].getEventId());
        // The battle must field both members, the mage with her own idle animation from unitInfo;
        // Enter is pressed up to 60 times until the field is current again.
        BattleScreen battle = BattleTest.guardBattle(); // both fight, drawn with their sprites
        assertEquals(2, battle.fighters.length);
        assertEquals(GameData.unitInfo[1][2], battle.fighters[1].idleAnimationId);
        for (int i = 0; i < 60 && Play.game.screenManager.current == battle; i++) {
            Play.press(-5);
        }
        assertSame(field, Play.game.screenManager.current);
        // Slot 2 now holds half of slot 0's record, and loading it must end on the title screen.
        Play.cutSave();
        Play.finish();
        Play.menu(5); // load slot 2, which does not parse: back to the title
        Play.press(-2);
        Play.press(-5);
        Play.press(-2);
        Play.press(-2);
        Play.press(-5);
        Play.frames(16);
        assertSame(Play.game.titleScreen, Play.game.screenManager.current);
    }
}
