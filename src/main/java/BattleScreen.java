/*
 * Runs a turn-based battle as a key-driven state machine. onKeyPressed moves between the command,
 * target, skill and item states, and every confirmed action goes through endAction, which calls
 * either victory or nextFighter. The monster phase runs inside nextFighter once turn passes the
 * last fighter; it then resets turn to -1 and calls itself to start the next round. The fields
 * turn, target and skill are shared by all states: skill -1 marks an attack or an item, and target
 * indexes monsters in state 2 but fighters in states 4, 8 and 9. paint reads the same state to
 * choose which overlay to draw.
 */
import java.util.Vector;

/**
 * The battle screen (mode 2). MissionScreen.startBattle fills monsters and fighters with their
 * positions. Each standing fighter in turn attacks a monster, casts a skill or uses an item; then
 * every standing monster attacks a fighter. Victory shows the rewards, then the level-ups, and the
 * field resumes at state 61; defeat returns to the title.
 * States: 0 set-up, 1 command, 2 monster target, 3 skill list, 4 ally target, 5 item list, 6 not
 * enough MP, 7 victory panel, 8 level-up panel, 9 new skill, 10 defeat.
 */
class BattleScreen extends GameScreen {
    Monster[] monsters;
    PartyMember[] fighters;
    /**
     * Is -1 between rounds; nextFighter increments it before searching.
     */
    int turn; // fighter choosing a command
    /**
     * Indexes monsters in state 2 and fighters in states 4, 8 and 9.
     */
    int target;
    int skill = -1; // skill being cast, -1 for an attack or an item
    boolean learned; // the level-up shown taught a skill

    BattleScreen() {
        mode = 2;
    }

    public void enter(GameMain main) {
        game = main;
        int[] ids = {4, 5, 10, 11, 14, 15, 16, 19, 25};
        loadImages(iconImages, ids, "n");
    }

    public void tick() {
        // Set-up runs on a tick in state 0. nextFighter then moves the state to 1 or beyond, so
        // set-up runs once per battle.
        if (state == 0) {
            for (int i = 0; i < monsters.length; i++) {
                monsters[i].load();
                SpriteRenderer.cache.load("/s/" + monsters[i].animationId + ".otr", monsters[i].animationId);
            }
            for (int i = 0; i < fighters.length; i++) {
                SpriteRenderer.cache.load("/s/" + fighters[i].idleAnimationId + ".otr", fighters[i].idleAnimationId);
            }
            // Cleared here; victory fills it with this battle's drops.
            Shop.items = null;
            turn = -1;
            nextFighter();
        }
    }

    public void onTransition(byte oldState, byte newState) {
    }

    public void onKeyPressed(int key) {
        switch (state) {
            case 1:
                switch (key) {
                    case -1:
                        // The three commands wrap around: key -1 adds 2 mod 3, so 0 goes to 2, and
                        // key -2 adds 1.
                        cursorPos = (cursorPos + 2) % 3;
                        break;
                    case -2:
                        cursorPos = (cursorPos + 1) % 3;
                        break;
                    case -6:
                    case -5:
                        switch (cursorPos) {
                            case 0:
                                skill = -1;
                                // Starts on the first monster still standing. One always exists
                                // here, because endAction calls victory once all are down.
                                target = firstStanding();
                                changeState(state, (byte) 2);
                                break;
                            case 1:
                                listCursor = 0;
                                listScroll = 0;
                                allocateLists(1);
                                computeListLayout(154, 52, 144, 16);
                                setListFrames(spriteFrames[3][fighters[turn].skills[0][0]], 142, 32, 0);
                                changeState(state, (byte) 3);
                                break;
                            default:
                                // After filterMaterials, every type 12 bag item is appended to
                                // visibleItems and type 9 entries are removed.
                                listTab = 4;
                                listCursor = 0;
                                listScroll = 0;
                                allocateLists(1);
                                computeListLayout(154, 68, 144, 16);
                                filterMaterials();
                                for (int i = 0; i < bagItems.size(); i++) {
                                    if (((Item) bagItems.elementAt(i)).type == 12) {
                                        visibleItems.addElement(bagItems.elementAt(i));
                                    }
                                }
                                // The removal runs from the end, so removeElementAt never shifts
                                // an entry that has not been checked yet.
                                for (int i = visibleItems.size() - 1; i >= 0; i--) {
                                    if (((Item) visibleItems.elementAt(i)).type == 9) {
                                        visibleItems.removeElementAt(i);
                                    }
                                }
                                // Needs listCursor reset to 0 first. On an empty list it leaves
                                // selectedItem null, and state 5 then ignores the move and confirm
                                // keys.
                                selectItem();
                                changeState(state, (byte) 5);
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (key) {
                    case -1:
                    case -3:
                        // The do-while skips fallen monsters and ends because state 2 is entered
                        // only while one stands. For example, from 0 with monster 2 down in a
                        // group of three, left tries 2 and settles on 1.
                        do {
                            target = (target + monsters.length - 1) % monsters.length;
                        } while (monsters[target].hp == 0);
                        break;
                    case -2:
                    case -4:
                        do {
                            target = (target + 1) % monsters.length;
                        } while (monsters[target].hp == 0);
                        break;
                    case -7:
                        // Cancel returns to the command menu after an attack, or to the skill list
                        // while a skill is pending.
                        changeState(state, (byte) (skill < 0 ? 1 : 3));
                        break;
                    case -6:
                    case -5:
                        if (skill < 0) {
                            // skill tells the two apart: the attack command reset it to -1, and
                            // the skill list set it to an action id.
                            Combat.attack(fighters[turn], monsters[target]);
                        } else {
                            Combat.castDamage(fighters[turn], monsters[target], skill);
                        }
                        endAction();
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                Fighter caster = fighters[turn];
                switch (key) {
                    case -1:
                    case -2:
                        listCursor = moveCursor(key, caster.skillCount, rowsPerPage, listCursor);
                        setListFrames(spriteFrames[3][caster.skills[listCursor][0]], 142, 32, 0);
                        break;
                    case -7:
                        changeState(state, (byte) 1);
                        break;
                    case -6:
                    case -5:
                        // An empty skill list ignores confirm.
                        if (caster.skillCount > 0) {
                            skill = caster.skills[listCursor][0];
                            // MP is only checked here, before choosing a target; castDamage
                            // charges it once the attack is confirmed.
                            if (caster.mp < GameData.actions[skill].mpCost) {
                                changeState(state, (byte) 6);
                            } else if (GameData.actions[skill].target == 1) {
                                target = turn;
                                changeState(state, (byte) 4);
                            } else {
                                target = firstStanding();
                                changeState(state, (byte) 2);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (key) {
                    case -1:
                    case -3:
                        // Unlike monsters, allies wrap without skipping fallen ones; the confirm
                        // check below decides instead.
                        target = (target + fighters.length - 1) % fighters.length;
                        break;
                    case -2:
                    case -4:
                        target = (target + 1) % fighters.length;
                        break;
                    case -7:
                        changeState(state, (byte) (skill < 0 ? 5 : 3));
                        break;
                    case -6:
                    case -5:
                        // && binds tighter than ||, so a fallen ally accepts only an item of type
                        // 11. Skills and other items need hp above 0.
                        if (fighters[target].hp > 0 || skill < 0 && selectedItem.type == 11) {
                            if (skill < 0) {
                                Vector targets = new Vector();
                                targets.addElement(fighters[target]);
                                applyItemToList(targets, selectedItem);
                            } else {
                                castHeal(fighters[turn], fighters[target], skill);
                            }
                            endAction();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                switch (key) {
                    case -1:
                    case -2:
                        // The list keys do nothing while the list is empty.
                        if (selectedItem != null) {
                            listCursor = moveCursor(key, visibleItems.size(), rowsPerPage, listCursor);
                            selectItem();
                        }
                        break;
                    case -7:
                        changeState(state, (byte) 1);
                        break;
                    case -6:
                    case -5:
                        if (selectedItem != null) {
                            skill = -1;
                            // A type 12 item is applied to every standing monster at once and ends
                            // the action. Any other item goes on to the ally choice, starting on
                            // the current fighter.
                            if (selectedItem.type == 12) {
                                Vector targets = new Vector();
                                for (int i = 0; i < monsters.length; i++) {
                                    if (monsters[i].hp > 0) {
                                        targets.addElement(monsters[i]);
                                    }
                                }
                                applyItemToList(targets, selectedItem);
                                endAction();
                            } else {
                                target = turn;
                                changeState(state, (byte) 4);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                // Any key dismisses the not-enough-MP message.
                changeState(state, (byte) 3);
                break;
            case 7:
                // The level-up scan starts at fighter 0.
                target = 0;
                nextLevelUp();
                break;
            case 8:
                // A level-up that taught a skill shows state 9 before the scan continues.
                if (learned) {
                    changeState(state, (byte) 9);
                } else {
                    nextLevelUp();
                }
                break;
            case 9:
                nextLevelUp();
                break;
            case 10:
                // Defeat resets the mission script and state before handing over to the title
                // screen.
                game.mission.resetScript();
                game.mission.resetState();
                game.screenManager.switchTo(this, game.titleScreen, (byte) 13);
                break;
            default:
                break;
        }
    }

    public void onKeyReleased(int key) {
    }

    /**
     * Frees the battle sprites.
     */
    public void onLeave() {
        for (int i = 0; i < monsters.length; i++) {
            SpriteRenderer.cache.unload(monsters[i].animationId);
        }
        for (int i = 0; i < fighters.length; i++) {
            SpriteRenderer.cache.unload(fighters[i].idleAnimationId);
        }
    }

    public void paint() {
        // Fills the whole 240 by 320 area first, so the portraits and panels draw over it.
        fillRectCentered(2116656, 0, 0, 240, 320, 0);
        for (int i = 0; i < monsters.length; i++) {
            // Fallen monsters are hidden, while fighters are always drawn so their bars stay
            // visible.
            if (monsters[i].hp > 0) {
                drawPortrait(monsters[i].baseX, monsters[i].baseY, monsters[i], true);
                drawFighterName(monsters[i].baseX, monsters[i].baseY + 4, 2, 16777215, monsters[i]);
                drawBadge(monsters[i].baseX - 10, monsters[i].baseY + 22, monsters[i].hp, monsters[i].maxHp);
            }
        }
        for (int i = 0; i < fighters.length; i++) {
            drawPortrait(fighters[i].baseX, fighters[i].baseY, fighters[i], true);
            // The fighter whose turn it is gets the highlight colour.
            drawFighterName(fighters[i].baseX, fighters[i].baseY + 4, 2, i == turn ? 16758802 : 16777215, fighters[i]);
            drawBadge(fighters[i].baseX - 10, fighters[i].baseY + 22, fighters[i].hp, fighters[i].maxHp);
            drawBadge(fighters[i].baseX - 10, fighters[i].baseY + 34, fighters[i].mp, fighters[i].maxMp);
        }
        // turn is -1 between rounds and after victory; the check keeps it from indexing outside
        // fighters.
        if (turn >= 0 && turn < fighters.length) {
            drawUnitStats(43, 280, fighters[turn]);
        }
        switch (state) {
            case 1:
                drawPlainWindow(70, 4, 100, 70, 1780285, 9919812);
                for (int row = 0; row < 3; row++) {
                    // The three command labels come from spriteFrames[9]; the row at cursorPos is
                    // highlighted.
                    spriteRenderer.draw(spriteFrames[9][row], 120, 15 + row * 16, 2, 1, 0, row == cursorPos ? 16758802 : 16777215, true);
                }
                break;
            case 2:
                drawClippedImage(iconImages[12], monsters[target].baseX - 24, monsters[target].baseY - 20, 9, 11, 0, 0);
                break;
            case 3:
                drawSkillMenu(fighters[turn], 32, 58);
                break;
            case 4:
                drawClippedImage(iconImages[12], fighters[target].baseX - 24, fighters[target].baseY - 20, 9, 11, 0, 0);
                break;
            case 5:
                drawItemMenu(32, 58);
                break;
            case 6:
                drawSkillMenu(fighters[turn], 32, 58);
                drawMessage(spriteFrames[6][1]);
                break;
            case 7:
                drawBattleResult(20, 60, 200, 160);
                break;
            case 8:
                drawLevelUpPanel(32, 58, fighters[target]);
                break;
            case 9:
                drawNewSkillNotice(20, 130, 200, 60, fighters[target]);
                break;
            case 10:
                drawMessage(spriteFrames[12][1]);
                break;
            default:
                break;
        }
    }

    private void selectItem() {
        // listCursor must stay inside visibleItems whenever the list is not empty.
        selectedItem = visibleItems.isEmpty() ? null : (Item) visibleItems.elementAt(listCursor);
        if (selectedItem != null) {
            setListFrames(spriteFrames[5][selectedItem.id], 142, 32, 0);
        }
    }

    private int firstStanding() {
        int i = 0;
        // Needs at least one monster with hp above 0, because the loop has no bound of its own.
        while (monsters[i].hp == 0) {
            i++;
        }
        return i;
    }

    /**
     * After a fighter's action: victory when every monster is down, else the next fighter.
     */
    private void endAction() {
        boolean standing = false;
        for (int i = 0; i < monsters.length; i++) {
            // Checks every monster, so it is false only when all of them are at hp 0.
            standing |= monsters[i].hp > 0;
        }
        if (!standing) {
            victory();
            return;
        }
        nextFighter();
    }

    /**
     * Gives the command to the next standing fighter. After the last one every standing monster
     * attacks a random standing fighter, and defeat follows when none is left.
     */
    private void nextFighter() {
        cursorPos = 0;
        // Increments before testing, so the fighter who just acted is never picked again.
        do {
            turn++;
        } while (turn < fighters.length && fighters[turn].hp == 0);
        if (turn < fighters.length) {
            changeState(state, (byte) 1);
            return;
        }
        // The standing list is rebuilt for each monster, so a fighter knocked down by an earlier
        // monster is not attacked again.
        for (int i = 0; i < monsters.length; i++) {
            Vector standing = new Vector();
            for (int j = 0; j < fighters.length; j++) {
                if (fighters[j].hp > 0) {
                    standing.addElement(fighters[j]);
                }
            }
            if (monsters[i].hp > 0 && !standing.isEmpty()) {
                Combat.attack(monsters[i], (Fighter) standing.elementAt(GameMain.random(0, standing.size() - 1)));
            }
        }
        // After the monster phase, the next round starts from turn -1. The recursive call finds a
        // standing fighter and returns at once, so it does not reach this loop again.
        turn = -1;
        for (int j = 0; j < fighters.length; j++) {
            if (fighters[j].hp > 0) {
                nextFighter();
                return;
            }
        }
        changeState(state, (byte) 10);
    }

    /**
     * Sums the rewards into Monster.rewardExp and rewardGold, puts the drops in Shop.items and the
     * bag, and gives gold and experience to the standing fighters.
     */
    private void victory() {
        // Static totals, reset on each victory before the sums.
        Monster.rewardExp = 0;
        Monster.rewardGold = 0;
        Vector drops = new Vector();
        for (int i = 0; i < monsters.length; i++) {
            // Every monster counts, since victory runs only when all are down; two monsters worth
            // 12 and 10 give rewardExp 22.
            Monster.rewardExp += monsters[i].experience;
            Monster.rewardGold += monsters[i].gold;
            if (monsters[i].drop >= 0) {
                Item item = new Item();
                item.setId(monsters[i].drop);
                drops.addElement(item);
                // Each drop is both listed in Shop.items and added to the bag by its id.
                addItemById(monsters[i].drop);
            }
        }
        Shop.items = new Item[drops.size()];
        drops.copyInto(Shop.items);
        PartyMember.gold += Monster.rewardGold;
        for (int i = 0; i < fighters.length; i++) {
            if (fighters[i].hp > 0) {
                // Every standing fighter gets the full total rather than a share; fallen fighters
                // get nothing.
                fighters[i].experience += Monster.rewardExp;
            }
        }
        turn = -1;
        listCursor = 0;
        listScroll = 0;
        computeListLayout(176, 80, 176, 16);
        changeState(state, (byte) 7);
    }

    /**
     * Shows the level-up of the next fighter, from target on, who reached nextExperience; once
     * none is left, the field resumes.
     */
    private void nextLevelUp() {
        // The loop starts at target itself rather than after it. So the same fighter is checked
        // again after each panel, and the scan moves on only when the check fails.
        for (; target < fighters.length; target++) {
            if (fighters[target].hp > 0 && fighters[target].experience >= fighters[target].nextExperience) {
                learned = fighters[target].levelUp();
                changeState(state, (byte) 8);
                return;
            }
        }
        // The field resumes at mission state 61.
        game.screenManager.switchTo(this, game.mission, (byte) 61);
    }
}
