/*
 * Opens the ring menu's item, equipment, skill and status screens from a new game and checks the
 * state codes they pass through and the changes they make to units and bag. GameScreen's static
 * helpers equipItem, addItemById, removeItemById and applyItemToList are also called directly.
 * MissionScreen.selectedUnit is set first wherever the call acts on the chosen member. Refusal
 * states are left by waiting 42 frames, after which the screen is back in the state it came from.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/**
 * The item, equipment, skill and status menus of the ring menu, and the bag, equipment and socket
 * rules they rest on.
 */
public class ItemTest {
    @Test
    public void itemMenuHasEightTabs() throws Exception {
        MissionScreen field = Play.newGame();
        Play.menu(3);
        assertEquals(16, field.state);
        int[] sizes = new int[8];
        // Each right press moves to the next of eight tabs. The size is stored under listTab
        // rather than the loop index, so a skipped tab would show; after eight presses the tab
        // wraps back to 0.
        for (int tab = 0; tab < 8; tab++) {
            sizes[field.listTab] = GameScreen.visibleItems.size();
            Play.press(-4);
        }
        assertEquals(0, field.listTab);
        assertArrayEquals(new int[] {3, 2, 2, 1, 5, 1, 5, 1}, sizes);
        // Key code 51 shows the selected item's details in state 67, and Enter goes back to the
        // list.
        Play.press(51);
        assertEquals(67, field.state);
        Play.press(-5);
        assertEquals(16, field.state);
    }

    @Test
    public void usingItemsOnAMember() throws Exception {
        MissionScreen field = Play.newGame();
        PartyMember hero = GameScreen.units[0];
        Play.menu(3);
        // Four right presses reach tab 4, where the potion and the ether are listed.
        for (int i = 0; i < 4; i++) {
            Play.press(-4);
        }
        Play.select(13); // potion, with HP full
        // Choosing a potion leads to the member choice in state 19; using it on a member at full
        // HP gives the refusal state 20, which lasts until the 42 frames have passed.
        Play.press(-5);
        assertEquals(19, field.state);
        Play.press(-5);
        assertEquals(20, field.state);
        Play.frames(42);
        assertEquals(19, field.state);
        hero.hp = 10;
        int potions = Play.bagItem(13).count;
        // With HP at 10 the potion raises it to 40 and takes one from the stack.
        Play.press(-5);
        assertEquals(40, hero.hp);
        assertEquals(potions - 1, Play.bagItem(13).count);
        Play.press(-7);
        Play.select(14); // ether, with MP full
        // As with the potion, an ether on a member at full MP is refused, here in state 21, and
        // the next Enter leaves the refusal.
        Play.press(-5);
        Play.press(-5);
        assertEquals(21, field.state);
        Play.press(-5);
        hero.mp = 0;
        Play.press(-5); // the last ether, up to the maximum
        assertEquals(hero.maxMp, hero.mp);
        // The ether used was the last one, so a further use finds the stack gone and shows state
        // 22.
        Play.press(-5);
        assertEquals(22, field.state); // no item left
    }

    @Test
    public void equipmentUnlocksAndSwapsBonuses() throws Exception {
        MissionScreen field = Play.newGame();
        PartyMember hero = GameScreen.units[0];
        Play.menu(1);
        assertEquals(13, field.state);
        // The equipment screen stays locked in state 14 while story flag 0 is unset; setting the
        // flag directly and pressing Enter again opens the list in state 15.
        Play.press(-5);
        assertEquals(14, field.state); // locked until flag 0
        Play.frames(42);
        assertEquals(13, field.state);
        GameData.storyFlags[0] = true;
        Play.press(-5);
        assertEquals(15, field.state);
        assertEquals(2, GameScreen.visibleItems.size()); // the worn sword and the long sword
        int strength = hero.strength;
        // Equipping the long sword returns to state 13 and raises strength by 4 over the starting
        // sword, and the sword taken off goes into the bag.
        Play.select(8);
        Play.press(-5);
        assertEquals(13, field.state);
        assertEquals(8, hero.weaponId);
        assertEquals(strength + 4, hero.strength);
        assertNotNull(Play.bagItem(0)); // the starting sword went back to the bag
        // Reopening the list must show the worn weapon as the same object as hero.weapon, at index
        // 1.
        Play.press(-5);
        assertEquals(2, GameScreen.visibleItems.size()); // starting gear first, then the worn one
        assertSame(hero.weapon, GameScreen.visibleItems.elementAt(1));
    }

    @Test
    public void equippingClampsToNewMaxima() throws Exception {
        Play.newGame();
        PartyMember mage = GameScreen.units[1];
        Item charm = Play.bagItem(27);
        // equipItem acts on MissionScreen.selectedUnit, so it is set to the mage before either
        // call.
        MissionScreen.selectedUnit = mage;
        GameScreen.equipItem(charm);
        // The charm lifts the mage's maximum MP to 33. With MP then full, swapping to item 6 drops
        // the maximum to 30, and MP must be cut to match. The charm goes back to the bag as the
        // same object.
        assertEquals(25 + 5 + 3, mage.maxMp);
        mage.mp = mage.maxMp;
        Item amulet = new Item();
        amulet.setId((short) 6);
        GameScreen.equipItem(amulet);
        assertEquals(30, mage.maxMp);
        assertEquals(30, mage.mp);
        assertSame(charm, Play.bagItem(27));
    }

    @Test
    public void healingSkillOutOfBattle() throws Exception {
        MissionScreen field = Play.newGame();
        PartyMember hero = GameScreen.units[0];
        Play.menu(2);
        assertEquals(32, field.state);
        Play.press(-5);
        assertEquals(33, field.state);
        // The first Enter picks the healing skill and the second targets a member at full HP,
        // which is refused in state 34 for 42 frames.
        Play.press(-5);
        assertEquals(34, field.state); // the target is at full HP
        Play.frames(42);
        hero.hp = 5;
        // From 5 HP the skill heals 20 plus half the intellect in integer division, so an
        // intellect of 11 would give 5 + 20 + 5 = 30; it costs 4 MP.
        Play.press(-5);
        assertEquals(5 + 20 + hero.intellect / 2, hero.hp);
        assertEquals(hero.maxMp - 4, hero.mp);
        hero.mp = 3;
        // With only 3 MP, below the cost of 4, the target step refuses in state 36. Backing out
        // and choosing the skill again is then refused already in the menu, state 35.
        Play.press(-5);
        assertEquals(36, field.state); // not enough MP at the target
        Play.press(-5);
        Play.press(-7);
        Play.press(-5);
        assertEquals(35, field.state); // not enough MP in the menu
    }

    @Test
    public void statusShowsTheMembers() throws Exception {
        MissionScreen field = Play.newGame();
        Play.talkTo(5);
        Play.finish(); // the mage joins
        Play.menu(0);
        assertEquals(12, field.state);
        // Right and left move the member row between the two party members, which exist only after
        // the mage has joined.
        Play.press(-4);
        assertEquals(1, MissionScreen.memberRow);
        Play.press(-3);
        assertEquals(0, MissionScreen.memberRow);
        Play.press(-7);
        assertEquals(4, field.state);
    }

    @Test
    public void bagStacksToNinetyNineAndKeepsEquipmentApart() throws Exception {
        Play.newGame();
        // The bag is emptied so the counts below start from zero.
        GameScreen.bagItems.removeAllElements();
        // 120 potions exceed the cap: the single stack stops at 99 and the rest are not kept.
        for (int i = 0; i < 120; i++) {
            GameScreen.addItemById((short) 13);
        }
        assertEquals(1, GameScreen.bagItems.size());
        assertEquals(99, Play.bagItem(13).count);
        // Adds two of id 8 and two of id 0 to check which ids share a stack and which stay as
        // separate entries.
        GameScreen.addItemById((short) 8);
        GameScreen.addItemById((short) 8);
        GameScreen.addItemById((short) 0);
        GameScreen.addItemById((short) 0);
        assertEquals(4, GameScreen.bagItems.size()); // two long swords, one stack of starting swords
        assertEquals(2, Play.bagItem(0).count);
        // Removing by id takes one from the stack rather than removing the whole entry.
        GameScreen.removeItemById((short) 13);
        assertEquals(98, Play.bagItem(13).count);
    }

    @Test
    public void typeTwelveHurtsAndTypeElevenRevives() throws Exception {
        Play.newGame();
        // A freshly loaded Monster is hit with item 18 and must drop to 15 HP. The same Vector is
        // then reused with the hero at 0 HP in its only slot, and item 17 must set revived and
        // give 20 HP.
        Monster slime = new Monster();
        slime.load();
        Vector targets = new Vector();
        targets.addElement(slime);
        GameScreen.applyItemToList(targets, Play.bagItem(18));
        assertEquals(15, slime.hp);
        PartyMember hero = GameScreen.units[0];
        hero.hp = 0;
        targets.setElementAt(hero, 0);
        GameScreen.applyItemToList(targets, Play.bagItem(17));
        assertTrue(hero.revived);
        assertEquals(20, hero.hp);
    }
}
