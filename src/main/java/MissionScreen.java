/*
 * Runs the field side of the game: walking the active unit over the map, starting NPC scripts and
 * mission triggers, playing event scripts, and driving the main menu, shops, guild, forge, save
 * and load screens and the credits. Key presses, paint and tick each switch on the current state;
 * key handlers move between states with changeState, and tick advances the timed states such as
 * fades, message boxes and the letterbox. A trigger fires through checkTrigger into state 1, where
 * runTrigger moves it on one step per tick and hands over to state 3 whenever it starts a script.
 * In state 3, tickScript runs the script through stepScript and runEvent, then returns to state 1,
 * 2 or 0 when the script ends. Much of the shared state is static, such as firedTrigger,
 * eventIndex, objectSlots and the menu cursors, so the handlers talk to each other through these
 * fields rather than through parameters.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Field screen run as a state machine on the inherited state byte: onKeyPressed, paint and tick
 * each dispatch on it. It also runs mission triggers and event scripts, and loads and frees the
 * images each state needs as states change.
 */
public class MissionScreen extends GameScreen
{
    /**
     * Counts ticks spent in the save progress states 10 and 11. Each state waits until the count
     * passes 21, which takes 22 ticks, then resets it to 0 before moving on, so the next state
     * starts counting from 0.
     */
    public byte tickCount;
    /**
     * Mission triggers indexed by trigger id. The other trigger structures use that same index:
     * activeTriggers and activeRegions store it, objectSlots bind it to an object, and outcome
     * rows name the next trigger by it. A negative next id means there is no follow-up trigger.
     */
    public Trigger[] triggers;
    /**
     * Ids of the active triggers as Integer objects, in activation order. activateTrigger appends
     * and finishTrigger removes the first matching entry. tryTrigger(-1) checks them front to back
     * and stops at the first that fires. finishTrigger searches from the back, so the most
     * recently activated trigger on the same object takes that object over.
     */
    public Vector activeTriggers = new Vector();
    /**
     * Each entry is an int[6] built by activateTrigger from a type 1 condition. It holds the
     * condition's second value, then the left, top, right and bottom of the area in pixels, then
     * the id of the owning trigger. finishTrigger removes the entry at pendingIndex.
     */
    public Vector activeRegions = new Vector(); // les régions de la map où des interrupteurs s'exécutent
    /**
     * Index into activeRegions of an area entry waiting to be checked, or -1 for none. While it is
     * 0 or more, checkTrigger counts every type 1 condition as met. A failed check puts it back to
     * -1, and so does finishTrigger.
     */
    public int pendingIndex = -1;
    /**
     * One StageInfo per object id, sized by GameData.limits[7] when the class loads. Triggers bind
     * themselves to a slot with setTrigger. The field code reads getTrigger, getEventId and
     * getEventFile from the slot at nearbyNpc.npcId to choose between firing a trigger and playing
     * the default script.
     */
    public static StageInfo[] objectSlots = new StageInfo[GameData.limits[7]]; // objets "vivants" sur la map
    /**
     * One int for every 31 object slots, rounded up: 62 slots give 62 / 31 + 0 = 2 entries, and 63
     * slots give 2 + 1 = 3.
     */
    public static int slotMasks[] = new int[GameData.limits[7] / 31 + ((GameData.limits[7] % 31 == 0) ? 0 : 1)];
    /**
     * Set by checkTrigger once every condition holds, and put back to -1 by the last step of
     * runTrigger. The choice list built in runTrigger and tickScript, and choiceKey, read its
     * outcomes while it is set.
     */
    public static short firedTrigger = -1; // trigger en cours d'exécution
    /**
     * Holds the result of applyOutcomes, which is true when some applied outcome pointed back at
     * the fired trigger. finishTrigger then leaves the trigger active and only clears
     * pendingIndex. runTrigger clears the flag right after finishTrigger has read it.
     */
    boolean keepTrigger; // le trigger reste actif après son exécution
    /**
     * Row of the outcome whose script step 3 of runTrigger plays. In modes 0 and 2, each applied
     * outcome overwrites it, so the last one applied wins. runTrigger puts it back to 0 after
     * starting that script.
     */
    public byte actionIndex; // l'index de l'action choisie
    /**
     * -1 is idle. Values 0 to 4 are the steps of runTrigger, advanced one per tick while in
     * state 1 and left alone while a script runs.
     */
    public byte stepState = -1; // l'index des différentes étapes des triggers

    /**
     * Rebuilt from activeTriggers, in their order, by buildMissionLists each time the mission log
     * opens. missionLogKey indexes spriteFrames[18] with these ids to show the entry under the
     * cursor.
     */
    public short[] primaryMissions; // missions listées de catégorie 0
    public short[] secondaryMissions; // missions listées de catégorie 1

    // la séquence d'événement d'une map
    public Event[] events;
    /**
     * Raw bytes of one script. readEventData fills it and parseEvents' finally block drops it once
     * the events are built, so it is null outside those two calls.
     */
    public byte[] eventData;
    /**
     * Index of the first event of the batch running now. stepScript moves it on by one, or by the
     * batch size, once those events are done. resetScript sets it back to 0; startScript does not
     * reset it and relies on that.
     */
    public static short eventIndex;
    /**
     * Set by stepScript when eventIndex runs past the last event. tickScript then ends the script,
     * and resetScript clears the flag again.
     */
    public static boolean scriptFinished;
    /**
     * Number of events, starting at eventIndex, that run together in the current frame. The event
     * being run is always events[eventIndex + batchSize - 1], and events 16 and 25 tag the sprites
     * they create with that same sum.
     */
    public static byte batchSize;
    /**
     * True after stepScript has grown the batch past one event. On the next call, every event of
     * the batch must be done before eventIndex moves. The batch is then rebuilt from size 1 either
     * way.
     */
    public static boolean batchPending;
    /**
     * Dialog state: the pages and speakers loaded by loadDialog, the current page and line, the
     * portrait sprite id (-1 for none), and the speaking actor whose emotion icon is shown.
     */
    public MapState mapState = new MapState();
    /**
     * Map sprites spawned by event type 16. drawWorld depth-sorts them with the actors. stepScript
     * unloads their sprite ids and empties the list each time an event or a batch finishes.
     */
    public Vector sprites = new Vector();
    /**
     * Sprites spawned by event type 25. drawWorld paints them after the map effects, so only
     * flashes and letterbox bands cover them. stepScript clears them together with sprites.
     */
    public Vector overlays = new Vector();

    /**
     * While true, drawWorld paints the cinema bands, letterboxHeight high, on every frame.
     */
    public boolean letterboxOn;
    /**
     * Direction of the animated letterbox in state 58. True grows the bands, counting
     * letterboxStep up from 0; false shrinks them, counting down from 11.
     */
    public boolean letterboxGrowing;
    /**
     * Band height in pixels: 320 divided by the event's step count. Eight steps give 40 pixels.
     */
    public short letterboxHeight;
    /**
     * Step counter for state 58. It ends at 10 while growing and at 0 while shrinking.
     */
    public byte letterboxStep;

    // le mission map à afficher
    public Image missionImage;
    /**
     * Graphics of missionImage, passed with it to drawMissionMap. It is null whenever the mission
     * map is closed.
     */
    public Graphics missionGraphics;
    /**
     * Horizontal pan of the mission map in pixels. It is reset to 0 on opening, moved 5 pixels per
     * press in missionMapKey, and kept between minX and maxX.
     */
    public int viewX;
    /**
     * Vertical pan, moved and clamped the same way between minY and maxY.
     */
    public int viewY;
    /**
     * Pan limits, set by openMissionMap from the frame bounds of sprite 396 shifted by offsetX and
     * offsetY.
     */
    public int minX;
    public int maxX;
    public int minY;
    public int maxY;
    /**
     * Negated centre of the current map's rectangle in the mission map sprite, so the current map
     * starts in the middle of the panel.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Player position on the mission map, relative to the centre of the current map's rectangle.
     * It is the unit's pixel position scaled down to the size of that rectangle.
     */
    public int markerX;
    public int markerY;

    /**
     * Pairs of Integers, x then y, each the centre of a marker rectangle. openMissionMap appends
     * them and closeMissionMap empties the lists.
     */
    public Vector primaryMarkers = new Vector(); // marqueurs des missions de catégorie 0
    public Vector secondaryMarkers = new Vector(); // marqueurs des missions de catégorie 1

    /**
     * Frame counter of the main menu turn animation of sprite 395. tick resets it to 0 once it
     * passes the last frame of the animation for the current phase.
     */
    public int animFrame;
    /**
     * Phases 0 and 1 are a turn in progress, started by -3 and -4 respectively; phase 2 is idle.
     * mainMenuKey only takes keys in phase 2, and tick moves menuCursor when a turn ends.
     */
    public int animPhase;

    /**
     * NPC the active unit is next to, or null. tick and worldKey use it to start that NPC's
     * trigger or default script, and checkTrigger matches type 0 conditions against its npcId.
     * resetScript clears it when a script ends.
     */
    public static Progress nearbyNpc;
    /**
     * World state shared through a static field and replaced by each constructor call. It holds
     * the current and previous maps, the map id and the map view drawn behind every state.
     */
    public static WorldState worldState;

    /**
     * Set by event 17 or by the option menu. 0 opens the shop menu (state 23); any other value
     * opens the guild menu (state 24).
     */
    public static byte shopKind;
    /**
     * Row of GameData.shopStock the buy list is filled from. On entry, shop 0 stocks materials,
     * shops 1 to 4 weapons and shop 5 gems.
     */
    public static byte shopId;
    /**
     * Amount in the buy or sell quantity box, starting at 1. Buying stops at 99; selling stops at
     * the count of the selected stack.
     */
    public static byte quantity;
    /**
     * Price shown in the quantity box. When buying it is price times quantity; when selling it is
     * a quarter of the price, rounded down, times quantity.
     */
    public static int totalCost;

    /**
     * Main menu entry, 0 to 6, that openCommandMenu acts on. Key 51 in the field sets it to 4 to
     * open the mission log directly.
     */
    public static byte menuCursor;
    /**
     * Shared row for the save or load choice (0 or 1) and for the system menu (0 to 3).
     */
    public static byte subCursor;
    /**
     * Row of the sound menu (0 on, 1 off) and page of the help screen. Both screens reset it to 0
     * on entry.
     */
    public static byte optionCursor;
    /**
     * Party position, an index into partyIds, of the member shown in the status, equipment, item
     * target and skill screens. All of them wrap it modulo partySize.
     */
    public static byte memberRow;
    /**
     * Stored before each change of memberRow; this class only writes it.
     */
    public static byte previousRow;
    /**
     * Party position of the skill target in state 33. previousTarget keeps the value it had before
     * the last move.
     */
    public static byte targetRow;
    public static byte previousTarget;
    /**
     * Equipment row 0 to 3, wrapped by keys -2 and -1. equipMenuKey uses it to choose the weapon,
     * armour, accessory or magic list, and resets it to 0 when the member changes.
     */
    public static byte equipSlot;
    /**
     * Member whose equipment state 13 shows. equipListKey compares the chosen item with this
     * member's four equipped items.
     */
    public static PartyMember selectedUnit;
    /**
     * Row of the shop menu (0 buy, 1 sell) or of the guild menu (0 buy, 1 sell, 2 forge, 3 remove
     * gem).
     */
    public static byte shopCursor;
    /**
     * Socket of baseItem used by forging and by gem removal. This class only ever sets it to 0: on
     * entering those lists and after each forge or removal.
     */
    public static byte gemSlot;
    /**
     * Mission log tab: 0 shows primaryMissions and 1 shows secondaryMissions.
     */
    public static byte missionTab;
    /**
     * Scratch array of depth keys. drawWorld builds and sorts it on every world redraw and sets it
     * back to null at the end.
     */
    public static int[] drawOrder;
    /**
     * Set by tick once the credits have run long enough. It switches state 55 to the black end
     * screen and unlocks creditsKey, which clears it.
     */
    private boolean creditsOver;
    /**
     * Option menu entries. Only its length is read here, to wrap listCursor in optionKey.
     */
    public static int[] menuEntries;
    /**
     * Index into spriteFrames[6] of the text a message state shows. Every handler that enters a
     * message state sets it first.
     */
    public byte messageIndex;
    /**
     * State that the shop, the guild and the mission log go back to on -7.
     */
    public byte returnState;
    /**
     * Shop (23) or guild (24) menu that the buy and sell lists go back to.
     */
    public byte shopReturnState;
    /**
     * Set by event 15: 5 or more shakes the screen, and the value modulo 5 picks a flash.
     */
    public byte shakeMode;
    /**
     * Painted world frames left for the shake or flash; -1 is idle.
     */
    public short shakeTimer = -1;

    /**
     * Creates the world state bound to this screen and starts in mode 0, the field.
     */
    public MissionScreen() {
        worldState = new WorldState(this);
        mode = 0;
    }

    /**
     * Only the field reacts to key releases: releasing a direction key stops the walk in
     * releaseWorld.
     */
    public void onKeyReleased(int key) {
        switch (state) {
            case 0:
                releaseWorld(key);
                break;
            default:
                break;
        }
    }

    /**
     * Routes a key press to the handler of the current state. States without a case take no keys
     * here: the trigger and script states 1 and 3, the fades, the save progress states 10 and 11
     * and the letterbox. The timed ones end by themselves in tick.
     */
    public void onKeyPressed(int key) {
        switch (state) {
            case 0:
                worldKey(key);
                break;
            case 2:
                choiceKey(key);
                break;
            case 4:
                mainMenuKey(key);
                break;
            case 5:
                dialogKey(key);
                break;
            case 7:
                saveLoadKey(key);
                break;
            case 8:
                saveSlotKey(key);
                break;
            case 9:
                loadSlotKey(key);
                break;
            case 12:
                statusKey(key);
                break;
            case 13:
                equipMenuKey(key);
                break;
            case 14:
                equipLockedKey(key);
                break;
            case 15:
                equipListKey(key);
                break;
            case 16:
                itemMenuKey(key);
                break;
            case 19:
                useItemKey(key);
                break;
            case 20:
                hpFullKey(key);
                break;
            case 21:
                mpFullKey(key);
                break;
            case 22:
                noTargetKey(key);
                break;
            case 23:
                shopKey(key);
                break;
            case 24:
                guildKey(key);
                break;
            case 25:
                buyListKey(key);
                break;
            case 26:
                sellListKey(key);
                break;
            case 27:
                buyQuantityKey(key);
                break;
            case 28:
                sellQuantityKey(key);
                break;
            case 29:
                noMoneyKey(key);
                break;
            case 30:
                boughtKey(key);
                break;
            case 31:
                soldKey(key);
                break;
            case 32:
                skillMenuKey(key);
                break;
            case 33:
                skillTargetKey(key);
                break;
            case 34:
                targetFullKey(key);
                break;
            case 35:
                skillNoMpKey(key);
                break;
            case 36:
                targetNoMpKey(key);
                break;
            case 37:
                forgeMenuKey(key);
                break;
            case 39:
                gemSelectKey(key);
                break;
            case 40:
                forgeNoMoneyKey(key);
                break;
            case 41:
                gemMismatchKey(key);
                break;
            case 42:
                forgeConfirmKey(key);
                break;
            case 44:
                forgeDoneKey(key);
                break;
            case 45:
                gemRemoveMenuKey(key);
                break;
            case 47:
                gemRemoveConfirmKey(key);
                break;
            case 49:
                gemRemovedKey(key);
                break;
            case 50:
                missionLogKey(key);
                break;
            case 51:
                missionMapKey(key);
                break;
            case 52:
                systemMenuKey(key);
                break;
            case 53:
                soundKey(key);
                break;
            case 54:
                helpKey(key);
                break;
            case 55:
                creditsKey(key);
                break;
            case 56:
                dialogEndKey(key);
                break;
            case 57:
                cutsceneKey(key);
                break;
            case 67:
                itemDetailKey(key);
                break;
            case 68:
                equipDetailKey(key);
                break;
            case 69:
                buyDetailKey(key);
                break;
            case 70:
                sellDetailKey(key);
                break;
            case 71:
                forgeDetailKey(key);
                break;
            case 72:
                gemDetailKey(key);
                break;
            case 73:
                gemRemoveDetailKey(key);
                break;
            case 74:
                optionKey(key);
                break;
            case 75:
                quitConfirmKey(key);
                break;
            default:
                // Clears dirty, so the next paint skips the world redraw unless tick sets it
                // again.
                dirty = false;
                break;
        }
    }

    /**
     * Redraws the map layer only when dirty is set, then draws the current state's panel over it.
     * Message states draw the panel of the state that opened them and add
     * spriteFrames[6][messageIndex] on top, so the screen underneath looks the same.
     */
    public void paint() {
        if (dirty) {
            drawWorld();
            dirty = false;
        }
        switch (state) {
            case 0:
                drawHud();
                break;
            case 2:
                drawChoicePanel(32, 100, 176, 120);
                break;
            case 4:
                drawMainMenu(120, 160);
                break;
            case 5:
                drawDialog();
                break;
            case 6:
            case 60:
            case 62:
                drawTransition();
                break;
            case 7:
                drawSaveLoadMenu(32, 58);
                break;
            case 8:
            case 9:
                drawSaveSlots(32, 58);
                break;
            case 10:
                drawSaveSlots(32, 58);
                drawMessage(spriteFrames[6][messageIndex]);
                break;
            case 11:
                drawSaveSlots(32, 58);
                drawMessage(spriteFrames[6][messageIndex]);
                break;
            case 12:
                drawPartyStatus(32, 58, memberRow, 0);
                break;
            case 13:
                drawEquipMenu(32, 58);
                break;
            case 14:
                drawEquipMenu(32, 58);
                drawMessage(spriteFrames[6][messageIndex]);
                break;
            case 15:
                drawEquipList(32, 58);
                break;
            case 16:
                drawItemMenu(32, 58);
                break;
            case 19:
                drawPartyStatus(32, 58, memberRow, 1);
                break;
            case 20:
            case 21:
            case 22:
                drawPartyStatus(32, 58, memberRow, 1);
                drawMessage(spriteFrames[6][messageIndex]);
                break;
            case 23:
                drawShopMenu(32, 58);
                break;
            case 24:
                drawGuildMenu(32, 58);
                break;
            case 25:
            case 26:
                drawItemMenu(32, 58);
                break;
            case 27:
            case 28:
                drawItemMenu(32, 58);
                drawQuantityBox(0, 140, 240, 40);
                break;
            case 29:
            case 30:
            case 31:
                drawItemMenu(32, 58);
                drawMessage(spriteFrames[6][messageIndex]);
                break;
            case 32:
                // Skill menu of the member at memberRow; partyIds maps the party position to an
                // index in units.
                drawSkillMenu(units[partyIds[memberRow]], 32, 58);
                break;
            case 33:
                drawPartyStatus(32, 58, targetRow, 1);
                break;
            case 34:
            case 36:
                drawPartyStatus(32, 58, targetRow, 1);
                drawMessage(spriteFrames[6][messageIndex]);
                break;
            case 35:
                drawSkillMenu(units[partyIds[memberRow]], 32, 58);
                drawMessage(spriteFrames[6][messageIndex]);
                break;
            case 37:
            case 39:
            case 45:
                drawForgeMenu(32, 58);
                break;
            case 40:
            case 41:
            case 42:
            case 44:
            case 47:
            case 49:
                drawForgeMenu(32, 58);
                drawMessage(spriteFrames[6][messageIndex]);
                break;
            case 50:
                drawMissionLog(32, 58);
                break;
            case 51:
                // The mission map draws into missionImage through missionGraphics at the 154 by
                // 140 size openMissionMap created. It also gets the pan and its limits, the centre
                // offset, the player marker and both marker lists.
                drawMissionMap(32, 58, missionImage, missionGraphics, 154, 140, viewX, viewY, minX, maxX, minY, maxY, offsetX, offsetY, markerX, markerY, primaryMarkers, secondaryMarkers);
                break;
            case 52:
                drawSystemMenu(32, 58);
                break;
            case 53:
                drawSoundMenu(32, 58, optionCursor);
                break;
            case 54:
                drawHelpMenu(32, 58, optionCursor);
                break;
            case 55:
                // After creditsOver, the credits are replaced by a black screen with one line of
                // text. The next key then returns to the title.
                if (!creditsOver) {
                    drawCredits();
                } else {
                    fillRectCentered(0, 0, 0, 240, 320, 0); // écran noir
                    spriteRenderer.draw(spriteFrames[6][22], 120, 154, 2, -1, 0, 16777215, true);
                }
                break;
            case 56:
                // The talk panel of event 11 reads the current page of the mission screen's
                // mapState through game.mission.
                drawTalkPanel(game.mission.mapState.pages[game.mission.mapState.page]);
                break;
            case 57:
                drawCutsceneText();
                break;
            case 58:
                drawLetterbox();
                break;
            case 59:
            case 61:
            case 63:
            case 64:
                drawBlackScreen();
                break;
            case 65:
                drawSaveSlots(32, 58);
                drawTransition();
                break;
            case 66:
                drawSystemMenu(32, 58);
                drawTransition();
                break;
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
                drawItemDetail(32, 58, selectedItem);
                break;
            case 74:
                drawOptionMenu(32, 58);
                break;
            case 75:
                drawInfoScreen(spriteFrames[20][34]);
                break;
            default:
                break;
        }
    }

    /**
     * Advances the current state by one frame. Almost every branch sets dirty so that paint
     * redraws the map. Branches with counters move on when the counter passes its limit: fades
     * last 6 ticks (fadeTick counts 1 to 6), message boxes 41 ticks and the save states 22 ticks.
     */
    public void tick() {
        switch (state) {
            case 0:
                dirty = true;
                updateNpcs();
                units[activeUnitId].update();
                if (nearbyNpc != null) {
                    // Walking into an NPC whose contact value is 2 starts it without a key press.
                    // The slot's bound trigger is used when getTrigger is 0 or more; otherwise the
                    // slot's default script plays. Contact 1 needs key -6 in worldKey.
                    if (units[activeUnitId].moveState == 1 && units[activeUnitId].contact == 2) {
                        if (objectSlots[nearbyNpc.npcId].getTrigger() >= 0)
                            tryTrigger(objectSlots[nearbyNpc.npcId].getTrigger());
                        else
                            startNpcScript(objectSlots[nearbyNpc.npcId].getEventId(), objectSlots[nearbyNpc.npcId].getEventFile());
                    }
                    // While an NPC is near, the unit is set back to action 0 on every tick. The
                    // step-or-bump branch below runs only when no NPC is near.
                    units[activeUnitId].setAction((byte) 0, true);
                } else {
                    // With moveState 1, the unit steps when canStep allows it and bumps otherwise.
                    if (units[activeUnitId].moveState == 1) {
                        if (units[activeUnitId].canStep())
                            units[activeUnitId].step();
                        else
                            units[activeUnitId].bump();
                    }
                }
                break;
            case 1:
                dirty = true;
                // Each tick runs one step of the fired trigger. Steps that start a script leave
                // state 1, and tickScript brings the screen back here afterwards.
                runTrigger(firedTrigger);
                break;
            case 3:
                dirty = true;
                // Each tick runs one frame of the current script; tickScript also decides where to
                // go when the script ends.
                tickScript();
                break;
            case 4:
                dirty = true;
                // The turn ends when animFrame passes the last frame of sprite 395's animation for
                // this phase. With 8 frames the last index is 7, so a value of 8 ends the turn.
                if (animFrame > SpriteRenderer.cache.frameCount(395, animPhase) - 1) {
                    animFrame = 0;
                    if (animPhase < 2) {
                        if (animPhase == 0) {
                            // Adding 6 modulo 7 moves one entry back without going negative: 0
                            // becomes 6 and 3 becomes 2.
                            menuCursor = (byte) ((menuCursor + 6) % 7);
                        } else {
                            menuCursor = (byte) ((menuCursor + 1) % 7);
                        }
                        animPhase = 2;
                    }
                }
                break;
            case 5:
            case 56:
                dirty = true;
                break;
            case 6:
                dirty = true;
                // fadeTick goes from 1 to 6 before the battle screen takes over, so the fade lasts
                // six ticks.
                if (++fadeTick > 5) {
                    fadeTick = 0;
                    game.screenManager.switchTo(this, game.battleScreen, (byte) 0);
                }
                break;
            case 10:
                dirty = true;
                // The save is written only after saveSlotKey's message 6 has shown for 22 ticks.
                // Message 7 then shows for another 22 ticks in state 11 before the slot list
                // returns.
                if (++tickCount > 21) {
                    tickCount = 0;
                    saveGame(selectedRow);
                    messageIndex = 7;
                    changeState(state, (byte) 11);
                }
                break;
            case 11:
                dirty = true;
                if (++tickCount > 21) {
                    tickCount = 0;
                    changeState(state, (byte) 8);
                }
                break;
            case 14:
                dirty = true;
                // Message states wait 41 ticks and then return to the screen that opened them.
                // Their key handlers let the player return sooner.
                if (++frameTick >= 41) {
                    frameTick = 0;
                    changeState(state, (byte) 13);
                }
                break;
            case 20:
            case 21:
            case 22:
                dirty = true;
                if (++frameTick >= 41) {
                    frameTick = 0;
                    changeState(state, (byte) 19);
                }
                break;
            case 29:
                // State 29 has no timeout; only noMoneyKey leaves it.
                dirty = true;
                break;
            case 30:
                dirty = true;
                if (++frameTick >= 41) {
                    frameTick = 0;
                    changeState(state, (byte) 25);
                }
                break;
            case 31:
                dirty = true;
                if (++frameTick >= 41) {
                    frameTick = 0;
                    changeState(state, (byte) 26);
                }
                break;
            case 34:
                dirty = true;
                if (++frameTick >= 41) {
                    frameTick = 0;
                    changeState(state, (byte) 33);
                }
                break;
            case 35:
                dirty = true;
                if (++frameTick >= 41) {
                    frameTick = 0;
                    changeState(state, (byte) 32);
                }
                break;
            case 36:
                dirty = true;
                if (++frameTick >= 41) {
                    frameTick = 0;
                    changeState(state, (byte) 33);
                }
                break;
            case 40:
                dirty = true;
                if (++frameTick >= 41) {
                    frameTick = 0;
                    changeState(state, (byte) 39);
                }
                break;
            case 41:
                dirty = true;
                if (++frameTick >= 41) {
                    frameTick = 0;
                    changeState(state, (byte) 39);
                }
                break;
            case 44:
                dirty = true;
                // After a forge, once the message has shown, the list is rebuilt on the tab
                // matching baseItem's type: types 0 to 2 go to tab 0, 3 and 4 to tab 1, 5 and 6 to
                // tab 2, and 7 to tab 3. The first item becomes both baseItem and selectedItem.
                // forgeDoneKey does the same on a key press, so both copies must stay alike.
                if (++frameTick >= 41) {
                    listCursor = 0;
                    listScroll = 0;
                    switch (baseItem.type)
                    {
                        case 0:
                        case 1:
                        case 2:
                            filterWeapons(units.length + 2);
                            listTab = 0;
                            break;
                        case 3:
                        case 4:
                            filterArmors(units.length + 2);
                            listTab = 1;
                            break;
                        case 5:
                        case 6:
                            filterAccessories(units.length + 2);
                            listTab = 2;
                            break;
                        case 7:
                            filterMagic(units.length + 2);
                            listTab = 3;
                            break;
                        default:
                            break;
                    }
                    if (!visibleItems.isEmpty()) {
                        baseItem = selectedItem = (Item) visibleItems.elementAt(0);
                        setListFrames(spriteFrames[5][selectedItem.id], 142, 32, 0);
                    } else {
                        selectedItem = null;
                        baseItem = null;
                    }
                    frameTick = 0;
                    changeState(state, (byte) 37);
                }
                break;
            case 49:
                dirty = true;
                // The same rebuild after a gem removal, with filter argument units.length + 3,
                // returning to state 45. gemRemovedKey repeats it on a key press.
                if (++frameTick >= 41) {
                    gemSlot = 0;
                    listCursor = 0;
                    listScroll = 0;
                    switch (baseItem.type)
                    {
                        case 0:
                        case 1:
                        case 2:
                            filterWeapons(units.length + 3);
                            listTab = 0;
                            break;
                        case 3:
                        case 4:
                            filterArmors(units.length + 3);
                            listTab = 1;
                            break;
                        case 5:
                        case 6:
                            filterAccessories(units.length + 3);
                            listTab = 2;
                            break;
                        case 7:
                            filterMagic(units.length + 3);
                            listTab = 3;
                            break;
                        default:
                            break;
                    }
                    if (!visibleItems.isEmpty()) {
                        baseItem = selectedItem = (Item) visibleItems.elementAt(0);
                        setListFrames(spriteFrames[5][selectedItem.id], 142, 32, 0);
                    } else {
                        selectedItem = null;
                        baseItem = null;
                    }
                    frameTick = 0;
                    changeState(state, (byte) 45);
                }
                break;
            case 55:
                // This branch does not advance frameTick. The limit grows with the number of
                // credit frames: 10 entries in spriteFrames[17] give 10 * 12 + 100 = 220.
                if (frameTick > spriteFrames[17].length * 12 + 100)
                    creditsOver = true;
                break;
            case 58:
                dirty = true;
                // Growing bands count letterboxStep up to 10. After that letterboxOn stays true, so
                // drawWorld keeps drawing the bands, and the script resumes.
                if (letterboxGrowing) {
                    if (letterboxStep < 10) {
                        letterboxStep++;
                    } else {
                        letterboxOn = true;
                        changeState(state, (byte) 3);
                    }
                } else {
                    // Shrinking bands drop letterboxOn at once and count down to 0 before the
                    // script resumes.
                    letterboxOn = false;
                    if (letterboxStep > 0)
                        letterboxStep--;
                    else
                        changeState(state, (byte) 3);
                }
                break;
            case 59:
                dirty = true;
                // Black pause after cutscene text whose event has pauseAfter; after 6 ticks the
                // script resumes in state 3.
                if (++fadeTick > 5) {
                    fadeTick = 0;
                    changeState(state, (byte) 3);
                }
                break;
            case 60:
                dirty = true;
                // Fade into the cutscene text of an event 10 that has withFade set.
                if (++fadeTick > 5) {
                    fadeTick = 0;
                    changeState(state, (byte) 57);
                }
                break;
            case 61:
                dirty = true;
                // After the pause, a loaded script resumes; with events null, the player is back
                // on the field.
                if (++fadeTick > 5) {
                    fadeTick = 0;
                    if (events != null)
                        changeState(state, (byte) 3);
                    else
                        changeState(state, (byte) 0);
                }
                break;
            case 62:
                dirty = true;
                // Map change of an event 14 with fade, done once the fade ends. It reads the
                // target map, start point, tile and facing from the event at eventIndex, sets
                // contact to -1, and re-enters the mission screen in state 3, or in state 61 when
                // pauseAfter is set.
                if (++fadeTick > 5) {
                    fadeTick = 0;
                    gotoMap(events[eventIndex].mapId, events[eventIndex].startId);
                    units[activeUnitId].spawnAt(events[eventIndex].tileX, events[eventIndex].tileY, events[eventIndex].direction);
                    units[activeUnitId].contact = -1;
                    if (!events[eventIndex].pauseAfter)
                        game.screenManager.switchTo(this, game.mission, (byte) 3);
                    else
                        game.screenManager.switchTo(this, game.mission, (byte) 61);
                }
                break;
            case 63:
                // State 63 returns to the field on the next tick, without a fade.
                changeState(state, (byte) 0);
                break;
            case 64:
                dirty = true;
                // Fade back into the field after a successful load.
                if (++fadeTick > 5) {
                    fadeTick = 0;
                    changeState(state, (byte) 0);
                }
                break;
            case 65:
                dirty = true;
                if (++fadeTick > 5) {
                    fadeTick = 0;
                    // The save is read only once the fade covers the screen. State 64 then fades
                    // back into the world; a save that cannot be read quits to the title.
                    if (loadGame(selectedRow)) {
                        game.screenManager.switchTo(this, game.mission, (byte) 64);
                    } else {
                        changeState(state, (byte) 66);
                    }
                }
                break;
            case 66:
                dirty = true;
                if (++fadeTick > 5) {
                    fadeTick = 0;
                    // Quit to title. previousMap is set to the current map so that onLeave() frees
                    // that map's NPC sprites. Script and game state are cleared before the switch.
                    worldState.previousMap = worldState.currentMap;
                    game.mission.resetScript();
                    game.mission.resetState();
                    game.screenManager.switchTo(this, game.titleScreen, (byte) 13);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stores the game in the static field and loads again what onLeave freed, so every entry
     * draws the map, its sprites and the HUD.
     */
    public void enter(GameMain game) {
        MissionScreen.game = game;
        worldState.loadView();
    }

    /**
     * Frees what this screen loaded: unit sprites, the NPC sprites of previousMap, and the fixed
     * sprites and icons. The current map's NPCs are freed only if they were copied into
     * previousMap first, as gotoMap, startBattle, creditsKey and state 66 do.
     */
    public void onLeave() {
        for (int i = 0; i < units.length; i++) {
            SpriteRenderer.cache.unload(units[i].spriteId);
        }
        if (worldState.previousMap != null) {
            for (int i = 0; i < worldState.previousMap.npcs.length; i++) {
                SpriteRenderer.cache.unload(worldState.previousMap.npcs[i].spriteId);
            }
            worldState.previousMap = null;
        }
        worldState.mapView = null;
        SpriteRenderer.cache.unload(399);
        unloadImages(iconImages, new int[] {7, 9, 10, 11, 16, 20, 22});
        SpriteRenderer.cache.unload(397);
        System.gc();
    }

    /**
     * Releases the old state's images only when the new state is one of the full panels listed
     * here. Message boxes, detail views, fades and the choice list keep the old state's images
     * loaded because they are drawn over its panel. The new state's images are prepared in every
     * case.
     */
    public void onTransition(byte oldState, byte newState) {
        switch (newState) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 7:
            case 8:
            case 9:
            case 12:
            case 13:
            case 15:
            case 16:
            case 19:
            case 23:
            case 24:
            case 25:
            case 26:
            case 32:
            case 33:
            case 37:
            case 45:
            case 50:
            case 52:
            case 53:
            case 54:
            case 59:
            case 74:
                releaseState(oldState);
                break;
            default:
                break;
        }
        prepareState(newState);
    }

    /**
     * Each case frees exactly what the same case of prepareState loads, so an icon set changed in
     * one must be changed in the other. State 5 also sets its portrait id to -1, so the next
     * loadPortrait unloads -1 instead of that id again.
     */
    public void releaseState(byte oldState)
    {
        switch (oldState)
        {
            case 4:
                SpriteRenderer.cache.unload(395);
                break;
            case 5:
                SpriteRenderer.cache.unload(mapState.portrait);
                mapState.portrait = -1;
                break;
            case 8:
            case 9:
                unloadImages(iconImages, new int[] {16, 20, 22});
                break;
            case 12:
                unloadImages(iconImages, new int[] {1, 4, 5, 16});
                break;
            case 13:
                unloadImages(iconImages, new int[] {1, 4, 5, 16});
                break;
            case 15:
                unloadImages(iconImages, new int[] {4, 5, 10, 14, 16, 23, 25});
                break;
            case 16:
                unloadImages(iconImages, new int[] {4, 5, 10, 14, 16, 19, 23, 25});
                break;
            case 19:
                unloadImages(iconImages, new int[] {1, 4, 5, 16});
                break;
            case 25:
            case 26:
                unloadImages(iconImages, new int[] {4, 5, 10, 14, 16, 19, 23, 25});
                break;
            case 32:
                unloadImages(iconImages, new int[] {4, 5, 11, 16});
                break;
            case 33:
                unloadImages(iconImages, new int[] {1, 4, 5, 16});
                break;
            case 37:
            case 45:
                unloadImages(iconImages, new int[] {4, 5, 10, 14, 16, 19, 23, 25});
                break;
            case 51:
                closeMissionMap();
                break;
            case 57:
                // eventIndex still points at the cutscene event here, because stepScript advances
                // only in state 3 and the cutscene leaves state 3.
                unloadImages(sceneImages, new int[] {events[eventIndex].imageId});
                break;
            default:
                break;
        }
    }

    /**
     * Loads what each state draws on entry; releaseState frees the same set when the state is left
     * for a full panel.
     */
    public void prepareState(byte newState)
    {
        switch (newState)
        {
            case 4:
                SpriteRenderer.cache.load("/s/395.otr", 395);
                break;
            case 5:
                // The portrait is sprite 301 plus the page's second speaker value. With a
                // portrait, the text width shrinks from 226 to 116 pixels.
                loadPortrait((short) (301 + mapState.speakers[mapState.page][1]));
                allocateLists(1);
                setListFrames(mapState.pages[mapState.page][mapState.line], 226 - ((mapState.portrait != -1) ? 110 : 0), 32, 0);
                break;
            case 8:
            case 9:
                loadImages(iconImages, new int[] {16, 20, 22}, "n");
                break;
            case 12:
                loadImages(iconImages, new int[] {1, 4, 5, 16}, "n");
                break;
            case 13:
                loadImages(iconImages, new int[] {1, 4, 5, 16}, "n");
                break;
            case 15:
                loadImages(iconImages, new int[] {4, 5, 10, 14, 16, 23, 25}, "n");
                break;
            case 16:
                loadImages(iconImages, new int[] {4, 5, 10, 14, 16, 19, 23, 25}, "n");
                break;
            case 19:
                loadImages(iconImages, new int[] {1, 4, 5, 16}, "n");
                break;
            case 25:
            case 26:
                loadImages(iconImages, new int[] {4, 5, 10, 14, 16, 19, 23, 25}, "n");
                break;
            case 32:
                loadImages(iconImages, new int[] {4, 5, 11, 16}, "n");
                break;
            case 33:
                loadImages(iconImages, new int[] {1, 4, 5, 16}, "n");
                break;
            case 37:
            case 45:
                loadImages(iconImages, new int[] {4, 5, 10, 14, 16, 19, 23, 25}, "n");
                break;
            case 51:
                openMissionMap();
                break;
            case 57:
                // The cutscene image named by the event at eventIndex is loaded into sceneImages
                // with the "cg" prefix.
                loadImages(sceneImages, new int[] {events[eventIndex].imageId}, "cg");
                break;
            default:
                break;
        }
    }

    /**
     * Marks a trigger active and registers it. Its id is appended to activeTriggers, and each area
     * condition (type 1) adds an activeRegions entry. In such a condition, values 2 and 3 are a
     * 1-based tile column and row, and values 4 and 5 are the extra width and height in tiles.
     */
    public void activateTrigger(int id) {
        triggers[id].active = 1;
        activeTriggers.addElement(new Integer(id));
        for (int i = 0; i < triggers[id].conditions.length; i++) {
            if (triggers[id].conditions[i][0] == 1) {
                // Tiles are 16 pixels and the coordinates start at 1. A condition at column 3, row
                // 2 with width 2 and height 1 gives left 32, top 16, right 32 + 32 + 16 = 80 and
                // bottom 16 + 16 + 16 = 48, spanning three tile columns and two tile rows.
                int left = triggers[id].conditions[i][2] * 16 - 16;
                int top = triggers[id].conditions[i][3] * 16 - 16;
                int right = left + triggers[id].conditions[i][4] * 16 + 16;
                int bottom = top + triggers[id].conditions[i][5] * 16 + 16;
                int[] region = new int[6];
                region[0] = triggers[id].conditions[i][1];
                region[1] = left;
                region[2] = top;
                region[3] = right;
                region[4] = bottom;
                region[5] = id;
                activeRegions.addElement(region);
            }
        }
    }

    /**
     * Stops the active unit, then checks triggers. A negative id checks every active trigger in
     * activeTriggers order and stops at the first that fires, without NPC matching. A given id is
     * checked directly, which allows type 0 conditions and falls back to the NPC's default script
     * when the trigger does not fire.
     */
    public void tryTrigger(int id) {
        units[activeUnitId].setAction((byte) 0, true);
        if (id < 0) {
            // The loop body is empty: the condition itself calls checkTrigger, and the loop ends
            // as soon as one call returns true.
            for (int i = 0; i < activeTriggers.size() && !checkTrigger(((Integer) activeTriggers.elementAt(i)).intValue(), false); i++) {}
        } else {
            checkTrigger(id, true);
        }
    }

    /**
     * Writes stepState. Besides this method, only runTrigger's last step and resetState change it,
     * both setting -1.
     */
    private void setStep(byte stepState) {
        this.stepState = stepState;
    }

    /**
     * Counts the conditions that hold and fires once the count reaches the number of conditions,
     * so a trigger without conditions fires at once. Condition types are: 0, the nearby NPC on a
     * given map (direct checks only); 1, a pending area entry; 2, a stat test through checkStat;
     * 3, an item count through hasItems. Other types never count.
     */
    private boolean checkTrigger(int id, boolean direct) {
        int met = 0;
        for (int i = 0; i < triggers[id].conditions.length; i++) {
            switch (triggers[id].conditions[i][0]) {
                case 0:
                    // A type 0 condition holds only in a direct check, when its map id equals
                    // worldState.mapId and its object id equals the npcId of the NPC the unit is
                    // next to.
                    if (!direct || triggers[id].conditions[i][1] != worldState.mapId || nearbyNpc == null || triggers[id].conditions[i][2] != nearbyNpc.npcId) {
                        break;
                    }
                    met++;
                    break;
                case 1:
                    if (pendingIndex >= 0) {
                        met++;
                    }
                    break;
                case 2:
                    if (checkStat(triggers[id].conditions[i][1], triggers[id].conditions[i][2], triggers[id].conditions[i][3])) {
                        met++;
                    }
                    break;
                case 3:
                    if (hasItems(triggers[id].conditions[i][1], triggers[id].conditions[i][2])) {
                        met++;
                    }
                    break;
                default:
                    break;
            }
        }
        if (met >= triggers[id].conditions.length) {
            // Firing records the trigger, puts runTrigger at step 0 and moves to state 1, where
            // tick calls runTrigger every frame.
            firedTrigger = (short) id;
            setStep((byte) 0);
            changeState(state, (byte) 1);
            return true;
        }
        // A direct check that fails while the unit touches an NPC plays that NPC's default script
        // instead.
        if (direct && units[activeUnitId].contact >= 1 && nearbyNpc != null) {
            startNpcScript(objectSlots[nearbyNpc.npcId].getEventId(), objectSlots[nearbyNpc.npcId].getEventFile());
        }
        // A failed check always drops the pending area entry.
        if (pendingIndex >= 0) {
            pendingIndex = -1;
        }
        return false;
    }

    /**
     * Applies the fired trigger's outcomes according to its mode. It returns true when any applied
     * outcome pointed back at the trigger itself, which keeps the trigger active. Each outcome row
     * holds the next trigger, a script id and a script file; advanceTrigger handles the first
     * column.
     */
    private boolean applyOutcomes(int id) {
        boolean repeat = false;
        switch (triggers[id].mode) {
            case 0:
                for (int i = 0; i < triggers[id].outcomes.length; i++) {
                    actionIndex = (byte) i;
                    if (advanceTrigger(id, triggers[id].outcomes[i][0])) {
                        repeat = true;
                    }
                }
                break;
            case 1:
                // Mode 1 applies only the row picked in the choice list. listCursor is still the
                // row choiceKey confirmed, and it is reset here for the next list.
                actionIndex = (byte) listCursor;
                if (advanceTrigger(id, triggers[id].outcomes[listCursor][0])) {
                    repeat = true;
                }
                listCursor = 0;
                break;
            case 2:
                // Mode 2 applies every outcome whose row in outcomeConditions holds. Column 0 of
                // that row is 0 for an item test, or k for a stat test on member k - 1. A row {3,
                // 1, 20} checks that member 2 is level 20 or more.
                for (int i = 0; i < triggers[id].outcomeConditions.length; i++) {
                    switch (triggers[id].outcomeConditions[i][0]) {
                        case 0:
                            if (hasItems(triggers[id].outcomeConditions[i][1], triggers[id].outcomeConditions[i][2])) {
                                actionIndex = (byte) i;
                                if (advanceTrigger(id, triggers[id].outcomes[i][0])) {
                                    repeat = true;
                                }
                            }
                            break;
                        default:
                            if (checkStat(triggers[id].outcomeConditions[i][0] - 1, triggers[id].outcomeConditions[i][1], triggers[id].outcomeConditions[i][2])) {
                                actionIndex = (byte) i;
                                if (advanceTrigger(id, triggers[id].outcomes[i][0])) {
                                    repeat = true;
                                }
                            }
                            break;
                    }
                }
                break;
            case 3:
                {
                    // seule la dernière condition remplie est appliquée
                    int matched = 0;
                    // If no row holds, nothing is applied and the method returns false.
                    for (int i = triggers[id].outcomeConditions.length - 1; i >= 0; i--) {
                        switch (triggers[id].outcomeConditions[i][0]) {
                            case 0:
                                if (hasItems(triggers[id].outcomeConditions[i][1], triggers[id].outcomeConditions[i][2])) {
                                    matched = 1;
                                    actionIndex = (byte) i;
                                    if (advanceTrigger(id, triggers[id].outcomes[i][0])) {
                                        repeat = true;
                                    }
                                }
                                break;
                            default:
                                if (checkStat(triggers[id].outcomeConditions[i][0] - 1, triggers[id].outcomeConditions[i][1], triggers[id].outcomeConditions[i][2])) {
                                    matched = 1;
                                    actionIndex = (byte) i;
                                    if (advanceTrigger(id, triggers[id].outcomes[i][0])) {
                                        repeat = true;
                                    }
                                }
                                break;
                        }
                        if (matched != 0) {
                            return repeat;
                        }
                    }
                    return repeat;
                }
            default:
                break;
        }
        return repeat;
    }

    /**
     * Ends the fired trigger unless keepTrigger is set. Otherwise it deactivates the trigger,
     * unbinds it from its object and clears that NPC's emotion, removes it from activeTriggers
     * along with any pending area entry, lets another active trigger on the same object take the
     * object over, and applies its effects to object slots.
     */
    private void finishTrigger(int id) {
        if (!keepTrigger) {
            triggers[id].active = 0;
            // A negative objectId means the trigger is not bound to any object, so there is
            // nothing to unbind.
            if (triggers[id].objectId >= 0) {
                // The slot is given trigger -1 and emotion -1. tick and worldKey play the slot's
                // default script whenever getTrigger is negative.
                objectSlots[triggers[id].objectId].setTrigger(triggers[id].objectId, triggers[id].mapId, (short) -1, (byte) -1);
                // The NPC copies on the map are only updated when the trigger's map is the one
                // loaded.
                if (worldState.mapId == triggers[id].mapId) {
                    for (int i = 0; i < worldState.currentMap.npcs.length; i++) {
                        if (worldState.currentMap.npcs[i].npcId == triggers[id].objectId) {
                            worldState.currentMap.npcs[i].emotion = -1;
                            worldState.currentMap.npcs[i].emotionFrame = 0;
                            break;
                        }
                    }
                }
            }
            int i = 0;
            while (i < activeTriggers.size()) {
                if (((Integer) activeTriggers.elementAt(i)).intValue() != id) {
                    i++;
                    continue;
                }
                activeTriggers.removeElementAt(i);
                // The area entry that made the trigger fire is removed at the same time as the
                // trigger.
                if (pendingIndex >= 0) {
                    activeRegions.removeElementAt(pendingIndex);
                    pendingIndex = -1;
                }
                break;
            }
            // un autre trigger actif sur le même objet reprend la main
            int j = activeTriggers.size() - 1;
            // Scanning from the back finds the most recently activated trigger bound to the same
            // object on the same map. That trigger is bound to the slot with its emotion, which is
            // stored one higher (so 0 becomes -1, the cleared value), and the loop stops.
            while (j >= 0) {
                int other = ((Integer) activeTriggers.elementAt(j)).intValue();
                if (triggers[other].objectId < 0 || triggers[other].mapId != triggers[id].mapId || triggers[other].objectId != triggers[id].objectId) {
                    j--;
                    continue;
                }
                objectSlots[triggers[other].objectId]
                        .setTrigger(triggers[other].objectId, triggers[other].mapId, (short) other, (byte) (triggers[other].emotion - 1));
                if (worldState.mapId == triggers[other].mapId) {
                    for (int k = 0; k < worldState.currentMap.npcs.length; k++) {
                        if (worldState.currentMap.npcs[k].npcId == triggers[other].objectId) {
                            worldState.currentMap.npcs[k].emotion = (byte) (triggers[other].emotion - 1);
                            worldState.currentMap.npcs[k].emotionFrame = 0;
                            break;
                        }
                    }
                }
                break;
            }
            // Each effect row is passed to setEvent of the slot named in column 1, as columns 1,
            // 0, 2 and 3. Rows with -1 in column 1 are skipped.
            for (int k = 0; k < triggers[id].effects.length; k++) {
                if (triggers[id].effects[k][1] != -1) {
                    objectSlots[triggers[id].effects[k][1]]
                            .setEvent(triggers[id].effects[k][1], triggers[id].effects[k][0], triggers[id].effects[k][2],
                            (byte) triggers[id].effects[k][3]);
                }
            }
            return;
        }
        // With keepTrigger set, the trigger stays registered and only the pending area entry index
        // is dropped.
        pendingIndex = -1;
    }

    /**
     * Advances a fired trigger by one step per call: 0 plays its own script, 1 and 2 apply
     * outcomes, 3 plays the chosen outcome's script, 4 finishes. Starting a script moves the
     * screen to state 3, and tickScript brings it back to state 1, or 2 for a choice, when the
     * script ends.
     */
    public void runTrigger(int id) {
        switch (stepState) {
            // Step 0 starts the trigger's own script; startScript does nothing when the id or file
            // is -1. Modes other than 1 skip the choice and go on to step 2.
            case 0:
                startScript(triggers[id].eventId, triggers[id].eventFile);
                if (triggers[id].mode != 1) {
                    setStep((byte) 2);
                    break;
                }
                setStep((byte) 1);
                // state is still 1 here only if startScript did not switch it, meaning there was
                // no script. Otherwise tickScript opens the list once the script ends.
                if (state == 1) {
                    listCursor = 0;
                    listScroll = 0;
                    computeListLayout(154, 98, 142, 32);
                    allocateLists(triggers[firedTrigger].outcomes.length);
                    // Builds the choice list, one row per outcome. A row is labelled with the next
                    // trigger's name from spriteFrames[11], or with a fixed label from
                    // spriteFrames[10]: index 0 for an outcome back to this trigger, and |next| -
                    // 1 for a negative one, so -3 uses label 2. tickScript builds the same list
                    // when a script ran first.
                    for (int i = 0; i < triggers[firedTrigger].outcomes.length; i++) {
                        short next = triggers[firedTrigger].outcomes[i][0];
                        if (next >= 0 && next != firedTrigger) {
                            setListFrames(spriteFrames[11][next], 142, 32, i);
                        } else {
                            setListFrames(spriteFrames[10][next == firedTrigger ? 0 : Math.abs(next) - 1], 142, 32, i);
                        }
                    }
                    changeState(state, (byte) 2);
                }
                break;
            case 1:
            case 2:
                // Steps 1 and 2 both apply outcomes. Step 1 is reached only in mode 1, after
                // choiceKey has returned to state 1 with listCursor on the chosen row.
                keepTrigger = applyOutcomes(id);
                setStep((byte) 3);
                break;
            case 3:
                // Step 3 plays the script of the outcome at actionIndex. A trigger with no
                // outcomes goes straight to step 4.
                if (triggers[id].outcomes.length > 0) {
                    startScript(triggers[id].outcomes[actionIndex][1], (byte) triggers[id].outcomes[actionIndex][2]);
                    actionIndex = 0;
                }
                setStep((byte) 4);
                break;
            case 4:
                // Step 4 finishes the trigger and returns to the field. finishTrigger must run
                // first because it reads keepTrigger, which is cleared right after.
                finishTrigger(id);
                keepTrigger = false;
                firedTrigger = -1;
                stepState = -1;
                changeState(state, (byte) 0);
                break;
            default:
                break;
        }
    }

    /**
     * Handles the next-trigger column of an outcome. A negative value means none. The fired
     * trigger itself means repeat, and only that case returns true. An inactive trigger has its
     * counter raised and is activated once the counter reaches threshold; an active one is left
     * alone.
     */
    private boolean advanceTrigger(int current, int next) {
        if (next < 0) {
            return false;
        }
        if (next == current) {
            return true;
        }
        if (triggers[next].active == 0) {
            triggers[next].counter++;
            // With threshold 3, the third outcome naming this trigger activates it and resets the
            // counter to 0. A threshold of 0 or 1 activates it on the first outcome.
            if (triggers[next].counter >= triggers[next].threshold) {
                triggers[next].counter = 0;
                activateTrigger(next);
                if (triggers[next].objectId >= 0) {
                    // A newly active trigger bound to an object takes over that object's slot. If
                    // its map is loaded, the matching NPC shows the trigger's emotion minus one.
                    objectSlots[triggers[next].objectId].setTrigger(triggers[next].objectId, triggers[next].mapId, (short) next, (byte) (triggers[next].emotion - 1));
                    if (worldState.mapId == triggers[next].mapId) {
                        for (int i = 0; i < worldState.currentMap.npcs.length; i++) {
                            if (worldState.currentMap.npcs[i].npcId == triggers[next].objectId) {
                                worldState.currentMap.npcs[i].emotion = (byte) (triggers[next].emotion - 1);
                                worldState.currentMap.npcs[i].emotionFrame = 0;
                                return false;
                            }
                        }
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sums count over every bag stack with this id, so stacks of 3 and 4 satisfy an amount of 5.
     * An empty bag fails even for an amount of 0.
     */
    private boolean hasItems(int id, int amount) {
        if (bagItems.size() != 0) {
            int total = 0;
            // Uses the shared iterator and scratchItem fields, and clears scratchItem after the
            // scan.
            iterator = bagItems.elements();
            while (iterator.hasMoreElements()) {
                scratchItem = (Item) iterator.nextElement();
                if (id == scratchItem.id) {
                    total += scratchItem.count;
                }
            }
            scratchItem = null;
            if (total >= amount) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests one stat of units[member]. Stat 0 needs status equal to value. Stats 1 to 10 need
     * level, max HP, max MP, strength, defense, intellect, spirit, agility, luck or experience of
     * at least value. Stats 11 and 12 compare the party-wide points and gold and ignore member.
     * Unknown stats fail.
     */
    private boolean checkStat(int member, int stat, int value) {
        switch (stat) {
            case 0:
                if (units[member].status == value) {
                    return true;
                }
                break;
            case 1:
                if (units[member].level >= value) {
                    return true;
                }
                break;
            case 2:
                if (units[member].maxHp >= value) {
                    return true;
                }
                break;
            case 3:
                if (units[member].maxMp >= value) {
                    return true;
                }
                break;
            case 4:
                if (units[member].strength >= value) {
                    return true;
                }
                break;
            case 5:
                if (units[member].defense >= value) {
                    return true;
                }
                break;
            case 6:
                if (units[member].intellect >= value) {
                    return true;
                }
                break;
            case 7:
                if (units[member].spirit >= value) {
                    return true;
                }
                break;
            case 8:
                if (units[member].agility >= value) {
                    return true;
                }
                break;
            case 9:
                if (units[member].luck >= value) {
                    return true;
                }
                break;
            case 10:
                if (units[member].experience >= value) {
                    return true;
                }
                break;
            case 11:
                if (PartyMember.points >= value) {
                    return true;
                }
                break;
            case 12:
                if (PartyMember.gold >= value) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Counts the listed active triggers of each category first, then fills arrays of exactly that
     * size in activeTriggers order. Triggers of other categories appear in neither list.
     */
    private void buildMissionLists() {
        int firstCount = 0;
        int secondCount = 0;
        for (int i = 0; i < activeTriggers.size(); i++) {
            int id = ((Integer) activeTriggers.elementAt(i)).intValue();
            if (triggers[id].category == 0 && triggers[id].listed == 1) {
                firstCount++;
            } else if (triggers[id].category == 1 && triggers[id].listed == 1) {
                secondCount++;
            }
        }
        primaryMissions = new short[firstCount];
        secondaryMissions = new short[secondCount];
        int first = 0;
        int second = 0;
        for (int i = 0; i < activeTriggers.size(); i++) {
            int id = ((Integer) activeTriggers.elementAt(i)).intValue();
            if (triggers[id].category == 0 && triggers[id].listed == 1 && primaryMissions.length > 0) {
                primaryMissions[first] = (short) id;
                first++;
            } else if (triggers[id].category == 1 && triggers[id].listed == 1 && secondaryMissions.length > 0) {
                secondaryMissions[second] = (short) id;
                second++;
            }
        }
    }

    /**
     * An id or file of -1 starts nothing and leaves the state unchanged, which runTrigger's step 0
     * tests for. Otherwise the script is parsed, the batch starts at one event, and the screen
     * moves to state 3, where tickScript runs it.
     */
    public void startScript(short id, byte file) {
        if (id != -1 && file != -1) {
            parseEvents(id, file);
            batchSize = 1;
            batchPending = false;
            changeState(state, (byte) 3);
        }
    }

    /**
     * Turns the script bytes into Event objects. Every record starts with a short type and a
     * boolean withNext, followed by fields that depend on the type. Types 20 and 21, and types
     * without a case, read no extra fields here.
     */
    private void parseEvents(short id, byte file) {
        readEventData(id, file);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(eventData));
        Vector list = new Vector();
        int offset = 0;
        try {
            // offset is advanced from GameData.eventSizes, not from the bytes actually read, so
            // the table has to give each type's full record size. A type 3 record reads a short, a
            // boolean and a short: 5 bytes in all.
            while (offset < eventData.length) {
                Event ev = new Event();
                ev.type = stream.readShort();
                ev.withNext = stream.readBoolean();
                switch (ev.type) {
                    case 0:
                        ev.targetKind = stream.readByte();
                        ev.targetId = stream.readShort();
                        ev.direction = stream.readByte();
                        ev.moveMode = stream.readByte();
                        ev.animId = stream.readByte();
                        ev.loops = stream.readShort();
                        ev.animVariant = stream.readByte();
                        ev.holdAnim = stream.readByte();
                        ev.pose = stream.readByte();
                        break;
                    case 1:
                        ev.targetKind = stream.readByte();
                        ev.targetId = stream.readShort();
                        ev.tileX = stream.readShort();
                        ev.tileY = stream.readShort();
                        ev.direction = stream.readByte();
                        ev.pose = stream.readByte();
                        break;
                    case 2:
                        ev.targetKind = stream.readByte();
                        ev.targetId = stream.readShort();
                        ev.tileX = stream.readShort();
                        ev.tileY = stream.readShort();
                        ev.animId = stream.readByte();
                        ev.loops = stream.readShort();
                        ev.animVariant = stream.readByte();
                        ev.holdAnim = stream.readByte();
                        ev.persistent = stream.readBoolean();
                        break;
                    case 3:
                        ev.targetId = stream.readShort();
                        break;
                    case 4:
                        ev.targetKind = stream.readByte();
                        ev.targetId = stream.readShort();
                        ev.persistent = stream.readBoolean();
                        break;
                    case 5:
                        ev.targetId = stream.readShort();
                        break;
                    case 6:
                        ev.targetId = stream.readShort();
                        break;
                    case 7:
                        ev.targetId = stream.readShort();
                        break;
                    case 8:
                        ev.targetId = stream.readShort();
                        ev.markerType = stream.readByte();
                        break;
                    case 9:
                        ev.dialogId = stream.readShort();
                        ev.dialogFile = stream.readByte();
                        break;
                    case 10:
                        ev.dialogId = stream.readShort();
                        ev.imageId = stream.readByte();
                        ev.dialogFile = stream.readByte();
                        ev.withFade = stream.readBoolean();
                        ev.pauseAfter = stream.readBoolean();
                        break;
                    case 11:
                        ev.dialogId = stream.readShort();
                        ev.dialogFile = stream.readByte();
                        break;
                    case 12:
                        ev.scrollDir = stream.readByte();
                        ev.speed = stream.readByte();
                        ev.distance = stream.readShort();
                        break;
                    case 13:
                        ev.monsterCount = stream.readByte();
                        // Type 13 reads as many shorts as ev.values has entries, then as many as
                        // ev.extraIds has. The Event class fixes both sizes, not the data.
                        for (int i = 0; i < ev.values.length; i++) {
                            ev.values[i] = stream.readShort();
                        }
                        for (int i = 0; i < ev.extraIds.length; i++) {
                            ev.extraIds[i] = stream.readShort();
                        }
                        break;
                    case 14:
                        ev.mapId = stream.readShort();
                        ev.startId = stream.readShort();
                        ev.tileX = stream.readShort();
                        ev.tileY = stream.readShort();
                        ev.direction = stream.readByte();
                        ev.withFade = stream.readBoolean();
                        ev.pauseAfter = stream.readBoolean();
                        break;
                    case 15:
                        ev.strong = stream.readBoolean();
                        ev.shakeLevel = stream.readByte();
                        ev.loops = stream.readShort();
                        break;
                    case 16:
                        ev.spriteX = stream.readShort();
                        ev.spriteY = stream.readShort();
                        ev.spriteId = stream.readShort();
                        ev.animId = stream.readByte();
                        ev.loops = stream.readShort();
                        ev.animVariant = stream.readByte();
                        break;
                    case 17:
                        ev.shopKind = stream.readByte();
                        ev.shopId = stream.readByte();
                        break;
                    case 18:
                        ev.operation = stream.readByte();
                        ev.param = stream.readShort();
                        ev.amount = stream.readInt();
                        break;
                    case 19:
                        ev.operation = stream.readByte();
                        ev.amount = stream.readInt();
                        break;
                    case 22:
                        ev.targetKind = stream.readByte();
                        ev.targetId = stream.readShort();
                        ev.emotion = stream.readByte();
                        ev.loops = stream.readShort();
                        break;
                    case 23:
                        ev.operation = stream.readByte();
                        ev.targetId = stream.readShort();
                        ev.param = stream.readShort();
                        ev.amount = stream.readInt();
                        break;
                    case 24:
                        ev.enable = stream.readBoolean();
                        break;
                    case 25:
                        ev.spriteX = stream.readShort();
                        ev.spriteY = stream.readShort();
                        ev.spriteId = stream.readShort();
                        ev.animId = stream.readByte();
                        ev.loops = stream.readShort();
                        ev.animVariant = stream.readByte();
                        break;
                    case 26:
                        ev.targetId = stream.readShort();
                        for (int i = 0; i < ev.values.length; i++) {
                            ev.values[i] = stream.readShort();
                        }
                        break;
                    case 27:
                        ev.tileX = stream.readShort();
                        ev.tileY = stream.readShort();
                        ev.speed = stream.readByte();
                        break;
                    case 28:
                        ev.operation = stream.readByte();
                        ev.letterboxMode = stream.readByte();
                        ev.letterboxSteps = stream.readByte();
                        break;
                    case 29:
                        ev.flagIndex = stream.readByte();
                        ev.flagValue = stream.readBoolean();
                        break;
                    default:
                        break;
                }
                offset += GameData.eventSizes[ev.type];
                list.addElement(ev);
            }
            events = new Event[list.size()];
            for (int i = 0; i < events.length; i++) {
                events[i] = (Event) list.elementAt(i);
            }
            list.removeAllElements();
            list = null;
        } catch (Exception e) {
            return;
        } finally {
            eventData = null;
        }
    }

    private void readEventData(short id, byte file) {
        DataInputStream stream = new DataInputStream(getClass()
                .getResourceAsStream("/bin/event" + file + ".bin"));
        try {
            short count = stream.readShort();
            for (int i = 0; i < count; i++) {
                if (id == stream.readShort()) {
                    eventData = new byte[stream.readInt()];
                    stream.skip(stream.readInt());
                    break;
                }
                // A non-matching entry skips its two ints, 8 bytes, to reach the next id.
                stream.skip(8L);
            }
            // If no id matched, eventData is whatever it was before, and a failing read ends in
            // the empty catch.
            stream.read(eventData);
            stream.close();
        } catch (Exception e) {}
    }

    /**
     * Runs one step of an event and sets ev.done when the event has finished. Waiting events such
     * as animations, walks, camera moves, shakes and spawned sprites are called once per tick
     * until done; the others finish on the first call. Events that open a screen mark themselves
     * done at once, and the script pauses because only state 3 runs tickScript.
     */
    private void runEvent(Event ev) {
        Actor actor = null;
        switch (ev.type) {
            case 0:
                // Target lookup shared by several types: targetKind 0 means units[targetId]; any
                // other value means the NPC with that npcId on the current map. An NPC that is not
                // on the map ends the event at once.
                if (ev.targetKind != 0) {
                    for (int i = 0; i < worldState.currentMap.npcs.length; i++) {
                        if (worldState.currentMap.npcs[i].npcId == ev.targetId) {
                            actor = worldState.currentMap.npcs[i];
                            break;
                        }
                    }
                } else {
                    actor = units[ev.targetId];
                }
                if (actor != null) {
                    // animLoops of -1 means no animation is running, so the loop count is taken
                    // from the event only on the first call and is changed outside this method
                    // afterwards.
                    if (actor.animLoops == -1) {
                        actor.animLoops = ev.loops;
                    }
                    actor.holdAnim = ev.holdAnim;
                    actor.setPose(ev.pose, false);
                    actor.setDirection(ev.direction);
                    // moveMode 0 plays the animation in place. It ends when the loops are used up
                    // and the frame is back at 0, or at once when the event's loops are -1.
                    if (ev.moveMode == 0) {
                        actor.setAction((byte) 0, false);
                        if (actor.animLoops == 0 && actor.animFrame == 0) {
                            ev.done = true;
                        } else if (actor.animLoops == -1) {
                            ev.done = true;
                        }
                    } else if (actor.moveState != 1) {
                        actor.setAction((byte) 1, false);
                    } else {
                        actor.bump();
                    }
                    // On finishing, the default pose comes back. holdAnim 0 returns to the default
                    // animation; any other value keeps the event's animation stopped on its last
                    // frame.
                    if (ev.done) {
                        actor.setPose(actor.defaultPose, false);
                        actor.animLoops = -1;
                        if (actor.holdAnim == 0) {
                            actor.playAnim((byte) -1, (byte) -1);
                            break;
                        }
                        actor.playAnim(ev.animId, ev.animVariant);
                        actor.animFrame = SpriteRenderer.cache.frameCount(actor.spriteId, actor.animId) - 1;
                        break;
                    }
                    actor.playAnim(ev.animId, ev.animVariant);
                    break;
                }
                ev.done = true;
                break;
            case 1:
                if (ev.targetKind != 0) {
                    for (int i = 0; i < worldState.currentMap.npcs.length; i++) {
                        if (worldState.currentMap.npcs[i].npcId == ev.targetId) {
                            actor = worldState.currentMap.npcs[i];
                            break;
                        }
                    }
                } else {
                    actor = units[ev.targetId];
                }
                if (actor != null) {
                    // First call: plan a path. If findPath fails, the event is not done and
                    // planning is tried again on the next tick.
                    if (actor.path == null) {
                        if (actor.findPath(actor.tileX * 16, actor.tileY * 16)) {
                            actor.setPose(ev.pose, false);
                            actor.setTarget(ev.tileX, ev.tileY);
                            actor.startPath();
                            actor.setAction((byte) 1, true);
                        }
                        break;
                    }
                    // On arrival the actor faces the event's direction, stops and forgets its
                    // path.
                    if (actor.pathIndex >= actor.path.length) {
                        actor.setPose(actor.defaultPose, false);
                        actor.setDirection(ev.direction);
                        actor.setAction((byte) 0, true);
                        actor.path = null;
                        ev.done = true;
                        return;
                    }
                    // The third value of each path entry is the direction of that step.
                    actor.setDirection((byte) actor.path[actor.pathIndex][2]);
                    actor.playAnim((byte) -1, (byte) -1);
                    actor.followPath();
                    break;
                }
                ev.done = true;
                break;
            case 2:
                if (ev.targetKind != 0) {
                    // NPCs are enabled, and their blocking flag follows ev.persistent; party units
                    // are made visible. The actor is then placed on the tile and plays the
                    // animation under the same loop rules as type 0.
                    Progress.enabled[ev.targetId] = true;
                    if (ev.persistent) {
                        Progress.blocking[ev.targetId] = true;
                    } else {
                        Progress.blocking[ev.targetId] = false;
                    }
                    for (int i = 0; i < worldState.currentMap.npcs.length; i++) {
                        if (worldState.currentMap.npcs[i].npcId == ev.targetId) {
                            actor = worldState.currentMap.npcs[i];
                            break;
                        }
                    }
                } else {
                    units[ev.targetId].visible = true;
                    actor = units[ev.targetId];
                }
                if (actor != null) {
                    actor.placeAt(ev.tileX, ev.tileY);
                    if (actor.animLoops == -1) {
                        actor.animLoops = ev.loops;
                    }
                    actor.holdAnim = ev.holdAnim;
                    if (actor.animLoops == 0 && actor.animFrame == 0) {
                        ev.done = true;
                    } else if (actor.animLoops == -1) {
                        ev.done = true;
                    }
                    if (ev.done) {
                        actor.animLoops = -1;
                        if (actor.holdAnim == 0) {
                            actor.playAnim((byte) -1, (byte) -1);
                            break;
                        }
                        actor.playAnim(ev.animId, ev.animVariant);
                        actor.animFrame = SpriteRenderer.cache.frameCount(actor.spriteId, actor.animId) - 1;
                        break;
                    }
                    actor.playAnim(ev.animId, ev.animVariant);
                    break;
                }
                ev.done = true;
                break;
            case 3:
                // Brings a party member onto the map at the active unit's tile and pixel position,
                // loading its sprite first.
                SpriteRenderer.cache.load("/s/" + units[ev.targetId].spriteId + ".otr", units[ev.targetId].spriteId);
                units[ev.targetId].tileX = units[activeUnitId].tileX;
                units[ev.targetId].tileY = units[activeUnitId].tileY;
                units[ev.targetId].pixelX = units[activeUnitId].pixelX;
                units[ev.targetId].pixelY = units[activeUnitId].pixelY;
                units[ev.targetId].visible = true;
                units[ev.targetId].setAction((byte) 0, true);
                ev.done = true;
                break;
            case 4:
                // Hides a unit or disables an NPC. For an NPC, the blocking flag still follows
                // ev.persistent.
                if (ev.targetKind == 0) {
                    units[ev.targetId].visible = false;
                } else {
                    Progress.enabled[ev.targetId] = false;
                    if (ev.persistent) {
                        Progress.blocking[ev.targetId] = true;
                    } else {
                        Progress.blocking[ev.targetId] = false;
                    }
                }
                ev.done = true;
                break;
            case 5:
                // Hands control to another unit. The current unit is hidden and its sprite
                // unloaded, and the new one takes its position and facing. activeUnitId changes
                // last because the copies read the old unit through it.
                units[activeUnitId].visible = false;
                units[activeUnitId].contact = -1;
                SpriteRenderer.cache.unload(units[activeUnitId].spriteId);
                SpriteRenderer.cache.load("/s/" + units[ev.targetId].spriteId + ".otr", units[ev.targetId].spriteId);
                units[ev.targetId].tileX = units[activeUnitId].tileX;
                units[ev.targetId].tileY = units[activeUnitId].tileY;
                units[ev.targetId].pixelX = units[activeUnitId].pixelX;
                units[ev.targetId].pixelY = units[activeUnitId].pixelY;
                units[ev.targetId].visible = true;
                units[ev.targetId].setDirection(units[activeUnitId].direction);
                units[ev.targetId].setAction((byte) 0, true);
                activeUnitId = ev.targetId;
                ev.done = true;
                break;
            case 6:
                // Appends to the party, so partyIds must have room at partySize. benchSize counts
                // members marked inBattle, and startBattle uses it as the fighter count.
                partyIds[partySize] = ev.targetId;
                units[partyIds[partySize]].inBattle = true;
                partySize++;
                benchSize++;
                ev.done = true;
                break;
            case 7:
                {
                    // Removes the first match within the party by shifting later ids left. Entries
                    // past partySize are not cleared. benchSize drops only for a member marked
                    // inBattle.
                    int i = 0;
                    while (i < partySize) {
                        if (partyIds[i] != ev.targetId) {
                            i++;
                            continue;
                        }
                        if (i < partyIds.length - 1) {
                            for (int j = i; j < partyIds.length - 1; j++) {
                                partyIds[j] = partyIds[j + 1];
                            }
                        }
                        if (units[ev.targetId].inBattle) {
                            benchSize--;
                        }
                        partySize--;
                        break;
                    }
                    ev.done = true;
                    break;
                }
            case 8:
                // Gives a unit marker type ev.markerType with markerState 6 and markerTimer 100;
                // the event itself ends at once.
                units[ev.targetId].markerType = ev.markerType;
                units[ev.targetId].markerState = 6;
                units[ev.targetId].markerTimer = 100;
                ev.done = true;
                break;
            case 9:
                // Dialog: loads the pages, sets the speaker and enters state 5. dialogKey returns
                // to state 3 after the last page.
                loadDialog(ev.dialogId, "/bin/dialog" + ev.dialogFile + ".bin");
                updateSpeaker();
                changeState(state, (byte) 5);
                ev.done = true;
                break;
            case 10:
                loadDialog(ev.dialogId, "/bin/dialog" + ev.dialogFile + ".bin");
                // Cutscene text: the text colours are set, then state 57 is entered directly or
                // through the fade of state 60.
                spriteRenderer.setColors(16777215, 0);
                if (ev.withFade) {
                    changeState(state, (byte) 60);
                } else {
                    changeState(state, (byte) 57);
                }
                ev.done = true;
                break;
            case 11:
                // Talk panel: state 56 shows the pages, and dialogEndKey resumes the script on any
                // key except -2.
                loadDialog(ev.dialogId, "/bin/dialog" + ev.dialogFile + ".bin");
                changeState(state, (byte) 56);
                ev.done = true;
                break;
            case 12:
                // A distance of 0 or less ends the scroll at once.
                if (ev.distance <= 0) {
                    ev.done = true;
                    break;
                }
                // A speed of 0 or less turns the event into a wait: distance drops by one each
                // tick, so a distance of 30 waits 30 ticks.
                if (ev.speed <= 0) {
                    ev.distance--;
                    if (ev.distance <= 0) {
                        ev.done = true;
                    }
                    break;
                }
                // First call: records the camera start and the total distance in pixels, speed
                // times distance. remaining is a short, so that product has to stay below 32768.
                if (ev.starting) {
                    ev.camX = PartyMember.scrollX;
                    ev.camY = PartyMember.scrollY;
                    ev.step = ev.speed;
                    ev.remaining = (short) (ev.step * ev.distance);
                    ev.starting = false;
                }
                if (ev.remaining <= 0) {
                    ev.done = true;
                    return;
                }
                // ralentir à l'approche de la fin du défilement
                if (ev.remaining <= ev.speed * 2) {
                    // Near the end the step halves on each tick. With speed 4 and distance 10, the
                    // camera moves 4 pixels per tick until 8 remain, then 2, then 1 per tick for
                    // the last 5, 40 pixels in all. A step of 1 stays 1, since 1 / 2 is 0.
                    ev.step -= ev.step / 2;
                }
                switch (ev.scrollDir) {
                    case 0:
                    case 2:
                        ev.camY += ev.step * dirY[ev.scrollDir];
                        // ev.camY keeps moving even where the map edge stops the view, so
                        // remaining still counts down and the event ends.
                        if (ev.camY >= 0 && ev.camY <= worldState.currentMap.height - 320) {
                            PartyMember.scrollY = ev.camY;
                        }
                        ev.remaining -= Math.abs(ev.step * dirY[ev.scrollDir]);
                        break;
                    case 1:
                    case 3:
                        ev.camX += ev.step * GameData.dirX[ev.scrollDir];
                        if (ev.camX >= 0 && ev.camX <= worldState.currentMap.width - 240) {
                            PartyMember.scrollX = ev.camX;
                        }
                        ev.remaining -= Math.abs(ev.step * GameData.dirX[ev.scrollDir]);
                        break;
                    default:
                        break;
                }
                break;
            // Fixed battle using ev.monsterCount monsters from ev.values. startBattle then enters
            // state 6, which fades to the battle.
            case 13:
                startBattle(true, ev.monsterCount, ev.values);
                ev.done = true;
                break;
            // Without fade, the map changes this frame and the screen switches to
            // game.mission in state 3, or state 61 with pauseAfter. With fade, state 62 does
            // the same work later.
            case 14:
                if (ev.withFade) {
                    changeState(state, (byte) 62);
                } else {
                    gotoMap(ev.mapId, ev.startId);
                    units[activeUnitId].spawnAt(ev.tileX, ev.tileY, ev.direction);
                    units[activeUnitId].contact = -1;
                    if (ev.pauseAfter) {
                        game.screenManager.switchTo(this, game.mission, (byte) 61);
                    } else {
                        game.screenManager.switchTo(this, game.mission, (byte) 3);
                    }
                }
                ev.done = true;
                break;
            case 15:
                if (shakeTimer == -1) {
                    // Shake setup on the first call. shakeMode is 5 plus the level for a strong
                    // event and the level alone otherwise: strong with level 2 gives 7, which
                    // shakes and uses flash kind 2. Loops of -1 end the event at once and leave
                    // the shake and flash running, because the reset below is skipped.
                    shakeMode = (byte) ((ev.strong ? 5 : 0) + ev.shakeLevel);
                    shakeTimer = ev.loops;
                    if (shakeTimer == -1) {
                        ev.done = true;
                        return;
                    }
                }
                // drawWorld counts shakeTimer down once per drawn frame. At 0 the event ends and
                // the shake and flash stop.
                if (shakeTimer == 0) {
                    ev.done = true;
                }
                if (ev.done) {
                    shakeMode = 0;
                    shakeTimer = -1;
                }
                break;
            case 16:
                {
                    // The first call spawns the sprite and tags it with this event's index. Later
                    // calls find the sprite by that tag, end the event once its loops reach 0, and
                    // hide it.
                    if (!ev.spawned) {
                        MapSprite sprite = new MapSprite();
                        sprite.ownerEvent = (short) (eventIndex + batchSize - 1);
                        sprites.addElement(sprite);
                        sprite.x = (short) (ev.spriteX * 16);
                        sprite.y = (short) (ev.spriteY * 16);
                        sprite.spriteId = ev.spriteId;
                        sprite.anim = ev.animId;
                        sprite.loops = ev.loops;
                        sprite.frame = ev.animVariant;
                        SpriteRenderer.cache.load("/s/" + sprite.spriteId + ".otr", sprite.spriteId);
                        sprite.visible = true;
                        ev.spawned = true;
                    }
                    for (int i = 0; i < sprites.size(); i++) {
                        MapSprite sprite = (MapSprite) sprites.elementAt(i);
                        if (eventIndex + batchSize - 1 == sprite.ownerEvent) {
                            if (sprite.loops == 0) {
                                ev.done = true;
                            }
                            if (ev.done) {
                                sprite.visible = false;
                            }
                            break;
                        }
                    }
                    break;
                }
            case 17:
                shopKind = ev.shopKind;
                shopId = ev.shopId;
                shopCursor = 0;
                // The shop returns to the script's state. Since the event is done, the script goes
                // on after the shop closes.
                returnState = state;
                if (shopKind == 0) {
                    changeState(state, (byte) 23);
                } else {
                    changeState(state, (byte) 24);
                }
                ev.done = true;
                break;
            case 18:
                // Operation 0 removes ev.amount items with id ev.param, one at a time; any other
                // operation adds them. An amount of 0 or less does nothing.
                if (ev.operation == 0) {
                    for (int i = 0; i < ev.amount; i++) {
                        removeItemById(ev.param);
                    }
                } else {
                    for (int i = 0; i < ev.amount; i++) {
                        addItemById(ev.param);
                    }
                }
                ev.done = true;
                break;
            case 19:
                if (ev.operation == 0) {
                    // Taking gold stops at 0: 50 gold minus 80 leaves 0.
                    PartyMember.gold = PartyMember.gold - ev.amount < 0 ? 0 : PartyMember.gold - ev.amount;
                } else {
                    PartyMember.gold += ev.amount;
                }
                ev.done = true;
                break;
            case 20:
                // Calls restore on every party member, then ends the event.
                for (int i = 0; i < partySize; i++) {
                    units[partyIds[i]].restore();
                }
                ev.done = true;
                break;
            // Starts the credits. tickScript returns right after stepScript while in state 55, so
            // the script isn't treated as finished.
            case 21:
                playMusic(1, -1);
                frameTick = 0;
                spriteRenderer.setColors(0, 16777215);
                changeState(state, (byte) 55);
                ev.done = true;
                break;
            case 22:
                if (ev.targetKind != 0) {
                    for (int i = 0; i < worldState.currentMap.npcs.length; i++) {
                        if (worldState.currentMap.npcs[i].npcId == ev.targetId) {
                            actor = worldState.currentMap.npcs[i];
                            break;
                        }
                    }
                } else {
                    actor = units[ev.targetId];
                }
                if (actor != null) {
                    // Emotions are stored one higher in the event, so 0 becomes -1, the cleared
                    // value. Loops of -1 end the event at once and leave the icon shown; otherwise
                    // the icon is cleared when its loops run out.
                    actor.emotion = (byte) (ev.emotion - 1);
                    if (actor.emotionLoops == -1) {
                        actor.emotionFrame = 0;
                        actor.emotionLoops = ev.loops;
                        if (actor.emotionLoops == -1) {
                            ev.done = true;
                            return;
                        }
                    }
                    if (actor.emotionLoops == 0 && actor.emotionFrame == 0) {
                        ev.done = true;
                    }
                    if (ev.done) {
                        actor.emotion = -1;
                        actor.emotionFrame = 0;
                        actor.emotionLoops = -1;
                    }
                    break;
                }
                ev.done = true;
                break;
            case 23:
                {
                    // Operation 0 subtracts ev.amount; any other operation adds it.
                    int sign;
                    if (ev.operation == 0) {
                        sign = -1;
                    } else {
                        sign = 1;
                    }
                    PartyMember member = units[ev.targetId];
                    // Status (0) is set to sign times amount rather than added to, and is floored
                    // at 0. Level is kept within 0 to 99, so level 98 plus 5 gives 99. Max HP and
                    // max MP are kept within 0 to 9999, and experience and points are floored at
                    // 0. The other stats change without limits. recalcStats runs after every
                    // change.
                    switch (ev.param) {
                        case 0:
                            member.status = (byte) (sign * ev.amount);
                            if (member.status < 0) {
                                member.status = 0;
                            }
                            break;
                        case 1:
                            member.level += sign * ev.amount;
                            member.level = (byte) Math.max(0, Math.min(member.level, 99));
                            break;
                        case 2:
                            member.maxHp += sign * ev.amount;
                            member.maxHp = Math.max(0, Math.min(member.maxHp, 9999));
                            break;
                        case 3:
                            member.maxMp += sign * ev.amount;
                            member.maxMp = (short) Math.max(0, Math.min(member.maxMp, 9999));
                            break;
                        case 4:
                            member.strength += sign * ev.amount;
                            break;
                        case 5:
                            member.defense += sign * ev.amount;
                            break;
                        case 6:
                            member.intellect += sign * ev.amount;
                            break;
                        case 7:
                            member.spirit += sign * ev.amount;
                            break;
                        case 8:
                            member.agility += sign * ev.amount;
                            break;
                        case 9:
                            member.luck += sign * ev.amount;
                            break;
                        case 10:
                            member.experience += sign * ev.amount;
                            if (member.experience < 0) {
                                member.experience = 0;
                            }
                            break;
                        case 11:
                            PartyMember.points += sign * ev.amount;
                            if (PartyMember.points < 0) {
                                PartyMember.points = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    member.recalcStats();
                    ev.done = true;
                    break;
                }
            case 24:
                // Enables or disables every NPC of kind 1 on the current map, together with its
                // blocking flag.
                if (ev.enable) {
                    for (int i = 0; i < worldState.currentMap.npcs.length; i++) {
                        if (worldState.currentMap.npcs[i].kind == 1) {
                            Progress.enabled[worldState.currentMap.npcs[i].npcId] = true;
                            Progress.blocking[worldState.currentMap.npcs[i].npcId] = true;
                        }
                    }
                } else {
                    for (int i = 0; i < worldState.currentMap.npcs.length; i++) {
                        if (worldState.currentMap.npcs[i].kind == 1) {
                            Progress.enabled[worldState.currentMap.npcs[i].npcId] = false;
                            Progress.blocking[worldState.currentMap.npcs[i].npcId] = false;
                        }
                    }
                }
                ev.done = true;
                break;
            case 25:
                {
                    // Same as type 16, but the sprite goes into overlays, which drawWorld paints
                    // above the map effects.
                    if (!ev.spawned) {
                        MapSprite sprite = new MapSprite();
                        sprite.ownerEvent = (short) (eventIndex + batchSize - 1);
                        overlays.addElement(sprite);
                        sprite.x = (short) (ev.spriteX * 16);
                        sprite.y = (short) (ev.spriteY * 16);
                        sprite.spriteId = ev.spriteId;
                        sprite.anim = ev.animId;
                        sprite.loops = ev.loops;
                        sprite.frame = ev.animVariant;
                        SpriteRenderer.cache.load("/s/" + sprite.spriteId + ".otr", sprite.spriteId);
                        sprite.visible = true;
                        ev.spawned = true;
                    }
                    for (int i = 0; i < overlays.size(); i++) {
                        MapSprite sprite = (MapSprite) overlays.elementAt(i);
                        if (eventIndex + batchSize - 1 == sprite.ownerEvent) {
                            if (sprite.loops == 0) {
                                ev.done = true;
                            }
                            if (ev.done) {
                                sprite.visible = false;
                            }
                            break;
                        }
                    }
                    break;
                }
            case 26:
                // Copies the event's values into Progress.masks for targetId.
                for (int i = 0; i < ev.values.length; i++) {
                    Progress.masks[ev.targetId][i] = ev.values[i];
                }
                ev.done = true;
                break;
            case 27:
                {
                    // First call: the target scroll puts the tile's centre in the middle of the
                    // 240 by 320 view. It is clamped to 0 and to the map size minus the view, and
                    // a map smaller than the view gives 0.
                    if (ev.starting) {
                        ev.camX = PartyMember.scrollX;
                        ev.camY = PartyMember.scrollY;
                        ev.step = ev.speed;
                        int centerX = ev.tileX * 16 + 8;
                        int centerY = ev.tileY * 16 + 8;
                        ev.targetX = (short) (centerX - 120 < 0 ? 0 : centerX - 120);
                        ev.targetY = (short) (centerY - 160 < 0 ? 0 : centerY - 160);
                        if (worldState.currentMap.width >= 240) {
                            ev.targetX = (short) (ev.targetX + 240 > worldState.currentMap.width ? worldState.currentMap.width - 240 : ev.targetX);
                        } else {
                            ev.targetX = ev.targetX + 240 > worldState.currentMap.width ? (short) 0 : ev.targetX;
                        }
                        if (worldState.currentMap.height >= 320) {
                            ev.targetY = (short) (ev.targetY + 320 > worldState.currentMap.height ? worldState.currentMap.height - 320 : ev.targetY);
                        } else {
                            ev.targetY = ev.targetY + 320 > worldState.currentMap.height ? (short) 0 : ev.targetY;
                        }
                        ev.starting = false;
                    }
                    int dx = ev.camX - ev.targetX;
                    int dy = ev.camY - ev.targetY;
                    if (dx == 0 && dy == 0) {
                        PartyMember.scrollX = ev.targetX;
                        PartyMember.scrollY = ev.targetY;
                        ev.done = true;
                        break;
                    }
                    int signX = dx < 0 ? 1 : -1;
                    int signY = dy < 0 ? 1 : -1;
                    // Each tick moves the camera along the straight line to the target, step
                    // pixels long, split by each axis' share. From (0, 0) to (60, 80) with speed
                    // 10, dx is -60 and dy is -80, the distance isqrt(10000) is 100, so the move
                    // is 6 and 8. A moving axis moves at least 1 pixel and never past the target.
                    int moveX = signX * ev.step * Math.abs(dx) / isqrt(dx * dx + dy * dy);
                    int moveY = signY * ev.step * Math.abs(dy) / isqrt(dx * dx + dy * dy);
                    if (dx != 0) {
                        moveX = signX * Math.max(1, Math.abs(moveX));
                    }
                    if (dy != 0) {
                        moveY = signY * Math.max(1, Math.abs(moveY));
                    }
                    int stepX = (byte) signX * Math.min(Math.abs(moveX), Math.abs(dx));
                    int stepY = (byte) signY * Math.min(Math.abs(moveY), Math.abs(dy));
                    if (dx != 0) {
                        ev.camX += stepX;
                        ev.camX = ev.camX < 0 ? (short) 0 : ev.camX;
                        PartyMember.scrollX = (short) (ev.camX + 240 > worldState.currentMap.width ? worldState.currentMap.width - 240 : ev.camX);
                    }
                    if (dy != 0) {
                        ev.camY += stepY;
                        ev.camY = ev.camY < 0 ? (short) 0 : ev.camY;
                        PartyMember.scrollY = (short) (ev.camY + 320 > worldState.currentMap.height ? worldState.currentMap.height - 320 : ev.camY);
                    }
                    break;
                }
            case 28:
                // Mode 0 switches the bands at once; any other mode animates them in state 58,
                // growing from step 0 or shrinking from 11. Operation 0 means on, or growing.
                if (ev.letterboxMode == 0) {
                    letterboxOn = ev.operation == 0;
                    if (letterboxOn) {
                        // letterboxSteps must not be 0 here, since it divides 320.
                        letterboxHeight = (short) (320 / ev.letterboxSteps);
                    }
                } else {
                    letterboxGrowing = ev.operation == 0;
                    letterboxStep = (byte) (letterboxGrowing ? 0 : 11);
                    letterboxHeight = (short) (320 / ev.letterboxSteps);
                    changeState(state, (byte) 58);
                }
                ev.done = true;
                break;
            case 29:
                // Stores a story flag. storyFlags[0] is the flag equipMenuKey tests before
                // equipment can change.
                GameData.storyFlags[ev.flagIndex] = ev.flagValue;
                ev.done = true;
                break;
            // Types without a case never set done.
            default:
                break;
        }
    }

    /**
     * Advances the script by one frame. Events flagged withNext run in the same frame as the event
     * before them, and a batch moves on only when all its events are done. Finishing an event or a
     * batch unloads and clears every spawned sprite and overlay. Example: for events A, B, C and D
     * where only C has withNext, A runs alone, then B and C run together until both are done, then
     * D runs.
     */
    private void stepScript() {
        if (events != null) {
            if (batchPending) {
                boolean allDone = true;
                for (int i = 0; i < batchSize; i++) {
                    allDone &= events[eventIndex + i].done;
                }
                if (allDone) {
                    // Spawned sprites live only as long as the event or batch that made them.
                    for (int i = 0; i < sprites.size(); i++) {
                        MapSprite sprite = (MapSprite) sprites.elementAt(i);
                        SpriteRenderer.cache.unload(sprite.spriteId);
                    }
                    for (int i = 0; i < overlays.size(); i++) {
                        MapSprite sprite = (MapSprite) overlays.elementAt(i);
                        SpriteRenderer.cache.unload(sprite.spriteId);
                    }
                    sprites.removeAllElements();
                    overlays.removeAllElements();
                    eventIndex += batchSize;
                }
                // Whether the batch finished or not, it is rebuilt from size 1 below. Events
                // already done are skipped, so only the unfinished ones run again.
                batchSize = 1;
                batchPending = false;
            } else if (events[eventIndex].done) {
                for (int i = 0; i < sprites.size(); i++) {
                    MapSprite sprite = (MapSprite) sprites.elementAt(i);
                    SpriteRenderer.cache.unload(sprite.spriteId);
                }
                for (int i = 0; i < overlays.size(); i++) {
                    MapSprite sprite = (MapSprite) overlays.elementAt(i);
                    SpriteRenderer.cache.unload(sprite.spriteId);
                }
                sprites.removeAllElements();
                overlays.removeAllElements();
                eventIndex++;
            }
            if (eventIndex >= events.length) {
                scriptFinished = true;
                return;
            }
            // les événements marqués "avec le suivant" s'exécutent ensemble
            while (eventIndex < events.length) {
                // The event at eventIndex + batchSize - 1 is the newest one in the batch, which is
                // why events 16 and 25 tag their sprites with that sum.
                if (!events[eventIndex + batchSize - 1].done) {
                    runEvent(events[eventIndex + batchSize - 1]);
                }
                // The batch stops growing at the end of the script or at an event without
                // withNext.
                if (eventIndex + batchSize == events.length || !events[eventIndex + batchSize].withNext) {
                    return;
                }
                batchSize++;
                batchPending = true;
            }
        }
    }

    /**
     * Runs one script frame. Once the script has finished, it clears the script and picks the next
     * state: the field when no trigger is running, the choice list of the fired trigger at step 1,
     * and state 1 at any other step so runTrigger continues.
     */
    public void tickScript() {
        stepScript();
        if (state == 55) {
            return;
        }
        if (scriptFinished) {
            resetScript();
            if (stepState != -1) {
                switch (stepState) {
                    case 1:
                        listCursor = 0;
                        listScroll = 0;
                        // The same choice list as in runTrigger step 0; keep the two alike.
                        computeListLayout(154, 98, 142, 32);
                        allocateLists(triggers[firedTrigger].outcomes.length);
                        for (int i = 0; i < triggers[firedTrigger].outcomes.length; i++) {
                            short next = triggers[firedTrigger].outcomes[i][0];
                            if (next >= 0 && next != firedTrigger) {
                                setListFrames(spriteFrames[11][next], 142, 32, i);
                            } else {
                                setListFrames(spriteFrames[10][next == firedTrigger ? 0 : Math.abs(next) - 1], 142, 32, i);
                            }
                        }
                        changeState(state, (byte) 2);
                        break;
                    default:
                        changeState(state, (byte) 1);
                        break;
                }
            } else {
                changeState(state, (byte) 0);
            }
        }
    }

    /**
     * Reads one dialog from a file laid out as a short count, then count id shorts, then count int
     * offsets, then the dialogs. The id's position s selects the offset: position 0 starts at 0,
     * and position s starts at the int at table index s - 1, so each table entry marks where the
     * next dialog begins. An id that is not found leaves the previous pages in place.
     */
    private void loadDialog(short id, String path) {
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
            boolean found = false;
            short count = stream.readShort();
            for (short s = 0; s < count; s++) {
                if (id == stream.readShort()) {
                    found = true;
                    id = s;
                    stream.skip((count - 1 - s) * 2);
                    break;
                }
            }
            if (!found) {
                return;
            }
            int offset = 0;
            // Both branches consume exactly count ints. For s above 0 that is s - 1 skipped, one
            // read, one more read and count - s - 1 skipped, which lands at the start of the
            // dialog data.
            if (id != 0) {
                stream.skip((id - 1) * 4);
                offset = stream.readInt();
            }
            stream.readInt();
            stream.skip((count - id - 1) * 4);
            stream.skip(offset);
            // Each dialog has a short page count and a page offset table of that many ints, which
            // is skipped because pages are read in order. Each page has 7 speaker shorts and its
            // lines. Each line has a short count of int codes, the codes, a short byte length, and
            // half that many unsigned 16-bit characters.
            short pageCount = stream.readShort();
            mapState.pages = new int[pageCount][][][];
            mapState.speakers = new short[pageCount][7];
            stream.readInt();
            stream.skip((pageCount - 1) * 4);
            for (int page = 0; page < pageCount; page++) {
                for (int k = 0; k < 7; k++) {
                    mapState.speakers[page][k] = stream.readShort();
                }
                short lineCount = stream.readShort();
                mapState.pages[page] = new int[lineCount][2][];
                for (int line = 0; line < lineCount; line++) {
                    short codeCount = stream.readShort();
                    mapState.pages[page][line][0] = new int[codeCount];
                    for (int k = 0; k < codeCount; k++) {
                        mapState.pages[page][line][0][k] = stream.readInt();
                    }
                    // The length is stored in bytes, so 20 bytes give 10 characters.
                    short charCount = (short) (stream.readShort() / 2);
                    mapState.pages[page][line][1] = new int[charCount];
                    for (int k = 0; k < charCount; k++) {
                        mapState.pages[page][line][1][k] = stream.readUnsignedShort();
                    }
                }
            }
            stream.close();
        } catch (Exception e) {}
    }

    /**
     * Clears the emotion of the previous speaker. Then, if the page's sixth speaker value is 0 or
     * more, that actor becomes the speaker, with the page's seventh value minus one as its
     * emotion. A non-zero fifth value selects an NPC on the current map; zero selects a party
     * unit.
     */
    private void updateSpeaker() {
        if (mapState.speaker != null) {
            mapState.speaker.emotion = -1;
            mapState.speaker.emotionFrame = 0;
        }
        if (mapState.speakers[mapState.page][5] >= 0) {
            if (mapState.speakers[mapState.page][4] != 0) {
                for (int i = 0; i < worldState.currentMap.npcs.length; i++) {
                    if (worldState.currentMap.npcs[i].npcId == mapState.speakers[mapState.page][5]) {
                        mapState.speaker = worldState.currentMap.npcs[i];
                        mapState.speaker.emotion = (byte) (mapState.speakers[mapState.page][6] - 1);
                        mapState.speaker.emotionFrame = 0;
                        return;
                    }
                }
                // If the NPC is not on the map, the speaker stays the previous actor, whose
                // emotion has already been cleared.
                return;
            }
            mapState.speaker = units[mapState.speakers[mapState.page][5]];
            mapState.speaker.emotion = (byte) (mapState.speakers[mapState.page][6] - 1);
            mapState.speaker.emotionFrame = 0;
        }
    }

    /**
     * Frees the current portrait, then loads the new one only in the range 302 to 301 +
     * limits[15]. Id 301, which is a speaker value of 0, means no portrait and leaves the portrait
     * at -1.
     */
    private void loadPortrait(short id) {
        SpriteRenderer.cache.unload(mapState.portrait);
        mapState.portrait = -1;
        if (id > 301 && id <= 301 + GameData.limits[15]) {
            mapState.portrait = id;
            SpriteRenderer.cache.load("/s/" + mapState.portrait + ".otr", mapState.portrait);
        }
    }

    /**
     * Prepares the mission map: the image, sprite 396, icons 6 and 21, the view centred on the
     * current map's rectangle, the pan limits and the mission markers. closeMissionMap undoes each
     * part; prepareState and releaseState of state 51 call the two.
     */
    private void openMissionMap()
    {
        missionImage = Image.createImage(154, 140);
        missionGraphics = missionImage.getGraphics();
        SpriteRenderer.cache.load("/s/396.otr", 396);
        loadImages(iconImages, new int[] {6, 21}, "n");
        viewY = 0;
        viewX = 0;
        // Get the center coordinate of the map
        short[] rects = SpriteRenderer.cache.frameRects(396, 0, 0);
        // Frame rectangles come as four shorts each: x, y, width and height.
        // GameData.mapInfo[mapId][3] selects the current map's rectangle.
        offsetX = -(rects[GameData.mapInfo[worldState.mapId][3] * 4] + rects[GameData.mapInfo[worldState.mapId][3] * 4 + 2] / 2);
        offsetY = -(rects[GameData.mapInfo[worldState.mapId][3] * 4 + 1] + rects[GameData.mapInfo[worldState.mapId][3] * 4 + 3] / 2);
        // The unit's pixel position is scaled into the rectangle and made relative to its centre.
        // With width 40, pixelX 320 and a 640-pixel map, 40 * 320 / 640 - 20 = 0, the centre.
        markerX = rects[GameData.mapInfo[worldState.mapId][3] * 4 + 2] * units[activeUnitId].pixelX / worldState.currentMap.width - rects[GameData.mapInfo[worldState.mapId][3] * 4 + 2] / 2;
        markerY = rects[GameData.mapInfo[worldState.mapId][3] * 4 + 3] * units[activeUnitId].pixelY / worldState.currentMap.height - rects[GameData.mapInfo[worldState.mapId][3] * 4 + 3] / 2;
        // Get the boundaries of the map displayed on the screen
        short[] bounds = SpriteRenderer.cache.frameBounds(396, 0, 0);
        // Frame bounds are x, y, width and height as well, shifted by the centre offset to give
        // the pan range.
        minX = bounds[0] - offsetX;
        maxX = bounds[0] + bounds[2] - offsetX;
        minY = bounds[1] - offsetY;
        maxY = bounds[1] + bounds[3] - offsetY;
        // marqueurs des missions actives
        DataInputStream missionStream = new DataInputStream(getClass().getResourceAsStream("/bin/missionMAP.bin"));
        // "/bin/missionMAP.bin" holds a short count, a second short that is skipped, then one
        // marker rectangle index per trigger id, with -1 for none. The array is indexed by trigger
        // id, so it must cover every listed active trigger.
        try {
            short count = missionStream.readShort();
            missionStream.readShort();
            short[] markers = new short[count];
            for (int i = 0; i < count; i++) {
                markers[i] = missionStream.readShort();
            }
            missionStream.close();
            for (int i = 0; i < activeTriggers.size(); i++) {
                int id = ((Integer) activeTriggers.elementAt(i)).intValue();
                if (triggers[id].listed == 1) {
                    if (triggers[id].category == 0) {
                        // Category 0 markers go to primaryMarkers and all others to
                        // secondaryMarkers, each stored as the x and y of the rectangle's centre.
                        short marker = markers[id];
                        // Only listed triggers get a marker, and only when their entry is 0 or
                        // more.
                        if (marker >= 0) {
                            primaryMarkers.addElement(new Integer(rects[marker * 4] + rects[marker * 4 + 2] / 2));
                            primaryMarkers.addElement(new Integer(rects[marker * 4 + 1] + rects[marker * 4 + 3] / 2));
                        }
                    } else {
                        short marker = markers[id];
                        if (marker >= 0) {
                            secondaryMarkers.addElement(new Integer(rects[marker * 4] + rects[marker * 4 + 2] / 2));
                            secondaryMarkers.addElement(new Integer(rects[marker * 4 + 1] + rects[marker * 4 + 3] / 2));
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Frees what openMissionMap made. The marker lists must be emptied because openMissionMap
     * appends to them.
     */
    private void closeMissionMap()
    {
        missionImage = null;
        missionGraphics = null;
        SpriteRenderer.cache.unload(396);
        unloadImages(iconImages, new int[] {6, 21});
        primaryMarkers.removeAllElements();
        secondaryMarkers.removeAllElements();
    }

    /**
     * Keeps the map being left in previousMap so onLeave() can free its NPC sprites later.
     */
    public void gotoMap(short mapIndex, short startIndex)
    {
        if (worldState.currentMap != null)
            worldState.previousMap = worldState.currentMap;
        worldState.currentMap = null;
        worldState.loadMap(mapIndex, startIndex);
        units[activeUnitId].setAction((byte) 0, true);
    }

    /**
     * Stops the unit, then starts the NPC's script. The field keys, tick and checkTrigger's
     * fallback all use it.
     */
    public void startNpcScript(short startIndex, byte scriptIndex)
    {
        units[activeUnitId].setAction((byte) 0, true);
        startScript(startIndex, scriptIndex);
    }

    /**
     * Sets up the battle screen and moves to state 6, which fades into the battle. A random
     * encounter builds 1 to 3 monsters drawn from monsterIds, while a fixed battle takes them in
     * order. Fighters come from the party members marked inBattle.
     */
    public void startBattle(boolean fixedBattle, int monsterCount, short[] monsterIds)
    {
        int available = monsterIds.length;
        // déterminer le type de combat et générer les monstres
        if (!fixedBattle)
        {
            game.battleScreen.monsters = new Monster[GameMain.random(1, 3)];
            // Each monster's slot comes from this order: slot is order[i] - 1.
            int[] order = GameMain.permutation(game.battleScreen.monsters.length);
            // trier la liste des monstres par id décroissant
            for (int i = 0; i < monsterIds.length - 1; i++) {
                for (int j = 0; j < monsterIds.length - 1 - i; j++) {
                    if (monsterIds[j] < monsterIds[j + 1]) {
                        short swap = monsterIds[j];
                        monsterIds[j] = monsterIds[j + 1];
                        monsterIds[j + 1] = swap;
                    }
                }
            }
            // déterminer le nombre de monstres valides dans le tableau des ennemis
            for (int i = 0; i < monsterIds.length; i++) {
                // After the descending sort, negative ids sit at the end, so the first available
                // entries are valid. {5, -1, 9, -1} becomes {9, 5, -1, -1} with available 2, and
                // each monster is 9 or 5. The caller's array is sorted in place.
                if (monsterIds[i] < 0)
                    available--;
            }
            for (int i = 0; i < game.battleScreen.monsters.length; i++) {
                game.battleScreen.monsters[i] = new Monster();
                // The position comes from Shop.monsterPositions for the monster count and this
                // slot, and the home position copies it.
                game.battleScreen.monsters[i].slot = (byte) (order[i] - 1);
                game.battleScreen.monsters[i]
                        .setBattlePosition(Shop.monsterPositions[game.battleScreen.monsters.length - 1][game.battleScreen.monsters[i].slot][0],
                        Shop.monsterPositions[game.battleScreen.monsters.length - 1][game.battleScreen.monsters[i].slot][1]);
                game.battleScreen.monsters[i].homeX = game.battleScreen.monsters[i].baseX;
                game.battleScreen.monsters[i].homeY = game.battleScreen.monsters[i].baseY;
                game.battleScreen.monsters[i].monsterId = monsterIds[GameMain.random(0, available - 1)];
            }
            // Sorting by slot puts the monsters array in slot order.
            for (int i = 0; i < game.battleScreen.monsters.length - 1; i++) {
                for (int j = 0; j < game.battleScreen.monsters.length - 1 - i; j++) {
                    if (game.battleScreen.monsters[j].slot > game.battleScreen.monsters[j + 1].slot) {
                        Monster swap = game.battleScreen.monsters[j];
                        game.battleScreen.monsters[j] = game.battleScreen.monsters[j + 1];
                        game.battleScreen.monsters[j + 1] = swap;
                    }
                }
            }
            Shop.randomEncounter = true;
        }
        else
        {
            // monsterCount sets the array size, so it must equal the number of entries that
            // aren't -1.
            game.battleScreen.monsters = new Monster[monsterCount];
            int slot = 0;
            for (int i = 0; i < monsterIds.length; i++) {
                if (monsterIds[i] != -1) {
                    game.battleScreen.monsters[slot] = new Monster();
                    game.battleScreen.monsters[slot].slot = (byte) slot;
                    game.battleScreen.monsters[slot].setBattlePosition(Shop.monsterPositions[game.battleScreen.monsters.length - 1][slot][0], Shop.monsterPositions[game.battleScreen.monsters.length - 1][slot][1]);
                    game.battleScreen.monsters[slot].homeX = game.battleScreen.monsters[slot].baseX;
                    game.battleScreen.monsters[slot].homeY = game.battleScreen.monsters[slot].baseY;
                    game.battleScreen.monsters[slot].monsterId = monsterIds[i];
                    slot++;
                }
            }
            Shop.randomEncounter = false;
        }
        game.battleScreen.fighters = new PartyMember[benchSize];
        int slot = 0;
        for (int i = 0; i < partySize; i++) {
            if (units[partyIds[i]].inBattle) {
                // With exactly three fighters, fighter slots take party positions (i + 2) % 3.
                // When all three fight, slot 0 gets position 2, slot 1 gets position 0 and slot 2
                // gets position 1. Other sizes keep party order.
                if (game.battleScreen.fighters.length == 3) {
                    game.battleScreen.fighters[slot] = units[partyIds[(i + 2) % 3]];
                } else {
                    game.battleScreen.fighters[slot] = units[partyIds[i]];
                }
                game.battleScreen.fighters[slot].slot = (byte) slot;
                // fighters has benchSize entries, so benchSize has to equal the number of inBattle
                // party members.
                game.battleScreen.fighters[slot].setBattlePosition(Shop.partyPositions[benchSize - 1][slot][0], Shop.partyPositions[benchSize - 1][slot][1]);
                game.battleScreen.fighters[slot].homeX = game.battleScreen.fighters[slot].baseX;
                game.battleScreen.fighters[slot].homeY = game.battleScreen.fighters[slot].baseY;
                slot++;
            }
        }
        // Set before leaving so onLeave() frees this map's NPC sprites.
        worldState.previousMap = worldState.currentMap;
        changeState(state, (byte) 6);
    }

    /**
     * Animates enabled NPCs. Kind 0 needs only the enabled flag; kind 1 must also be awake. Both
     * need maxHp and experience above 0.
     */
    private void updateNpcs()
    {
        for (int i = 0; i < worldState.currentMap.npcs.length; i++)
            if ((worldState.currentMap.npcs[i].kind == 0 && Progress.enabled[worldState.currentMap.npcs[i].npcId]
                    || worldState.currentMap.npcs[i].kind == 1 && Progress.enabled[worldState.currentMap.npcs[i].npcId] && worldState.currentMap.npcs[i].awake)
                    && worldState.currentMap.npcs[i].maxHp > 0 && worldState.currentMap.npcs[i].experience > 0)
                worldState.currentMap.npcs[i].animate();
    }

    /**
     * Draws the map, NPCs, units, sprites, overlays, effects, flashes and cinema bands. NPCs
     * within 32 pixels of the 240 by 320 view are drawn, and the others only get idle(). Layer 0
     * overlays go under everything; the other layers are depth-sorted with the actors.
     */
    private void drawWorld()
    {
        Vector nearList = new Vector();
        Vector farNpcs = new Vector();
        // séparer les personnages proches de l'écran des autres
        for (int i = 0; i < worldState.currentMap.npcs.length; i++) {
            if (worldState.currentMap.npcs[i].pixelX >= PartyMember.scrollX - 32 && worldState.currentMap.npcs[i].pixelX < PartyMember.scrollX + 240 + 32) {
                if (worldState.currentMap.npcs[i].pixelY >= PartyMember.scrollY - 32 && worldState.currentMap.npcs[i].pixelY < PartyMember.scrollY + 320 + 32) {
                    nearList.addElement(worldState.currentMap.npcs[i]);
                } else {
                    farNpcs.addElement(worldState.currentMap.npcs[i]);
                }
            } else {
                farNpcs.addElement(worldState.currentMap.npcs[i]);
            }
        }
        Progress[] nearNpcs = new Progress[nearList.size()];
        nearList.copyInto(nearNpcs);
        nearList.removeAllElements();
        nearList = null;
        // objets visibles: la couche 0 est dessinée sous tout le reste
        Vector frontList = new Vector();
        Vector groundOverlays = new Vector();
        for (int i = 0; i < worldState.currentMap.layers.length; i++) {
            if (worldState.currentMap.layers[i] != null) {
                for (int j = 0; j < worldState.currentMap.layers[i].length; j++) {
                    if (isOverlayVisible(worldState.currentMap.layers[i][j])) {
                        if (i == 0)
                            groundOverlays.addElement(worldState.currentMap.layers[i][j]);
                        else
                            frontList.addElement(worldState.currentMap.layers[i][j]);
                    }
                }
            }
        }
        Overlay[] frontOverlays = new Overlay[frontList.size()];
        frontList.copyInto(frontOverlays);
        frontList.removeAllElements();
        frontList = null;
        // chaque entrée vaut index + type * 1000 + x * 10000 + y * 1000000, le tri donne l'ordre d'affichage
        drawOrder = new int[nearNpcs.length + frontOverlays.length + units.length + sprites.size()];
        int pos = 0;
        for (int i = 0; i < nearNpcs.length; i++)
            drawOrder[pos++] = i + nearNpcs[i].pixelX * 10000 + nearNpcs[i].pixelY * 1000000;
        for (int i = 0; i < units.length; i++)
            drawOrder[pos++] = i + 1000 + units[i].pixelX * 10000 + units[i].pixelY * 1000000;
        for (int i = 0; i < sprites.size(); i++)
            drawOrder[pos++] = i + 2000 + ((MapSprite) sprites.elementAt(i)).x * 10000 + ((MapSprite) sprites.elementAt(i)).y * 1000000;
        for (int i = 0; i < frontOverlays.length; i++)
            drawOrder[pos++] = i + 3000 + frontOverlays[i].col * 16 * 10000 + frontOverlays[i].row * 16 * 1000000;
        sortIds(drawOrder);

        // tremblement de l'écran
        if (shakeMode >= 5) {
            // The shake offset cycles every 4 frames and is undone after the actors are drawn, so
            // the effects, flashes and bands below do not shake.
            if (game.frameCount % 4 == 0)
                graphics.translate(-2, -2);
            else if (game.frameCount % 4 == 1)
                graphics.translate(2, 2);
            else if (game.frameCount % 4 == 2)
                graphics.translate(2, -2);
            else
                graphics.translate(-2, 2);
        }

        // mapView is null until a map view is loaded. The scroll is kept at 0 or more before
        // rendering.
        if (worldState.mapView != null) {
            PartyMember.scrollX = (short) Math.max(0, PartyMember.scrollX);
            PartyMember.scrollY = (short) Math.max(0, PartyMember.scrollY);
            worldState.render(PartyMember.scrollX, PartyMember.scrollY);
        }

        for (int i = 0; i < groundOverlays.size(); i++)
            ((Overlay) groundOverlays.elementAt(i)).draw();

        groundOverlays.removeAllElements();
        groundOverlays = null;

        // afficher les sprites du jeu et des joueurs
        for (int i = 0; i < drawOrder.length; i++) {
            // (key / 1000) % 10 is the type, because the x and y parts are multiples of 10000, and
            // key % 1000 is the index. Type 1 units draw through animate().
            if (drawOrder[i] / 1000 % 10 == 3) {
                frontOverlays[drawOrder[i] % 1000].draw();
            } else if (drawOrder[i] / 1000 % 10 == 2) {
                ((MapSprite) sprites.elementAt(drawOrder[i] % 1000)).draw(false);
            } else if (drawOrder[i] / 1000 % 10 == 1) {
                units[drawOrder[i] % 1000].animate();
            } else if (drawOrder[i] / 1000 % 10 == 0) {
                nearNpcs[drawOrder[i] % 1000].draw();
            }
        }
        nearNpcs = null;
        frontOverlays = null;

        // Off-screen NPCs are not drawn but still get idle() every frame.
        for (int i = 0; i < farNpcs.size(); i++)
            ((Progress) farNpcs.elementAt(i)).idle();

        if (shakeMode >= 5) {
            if (game.frameCount % 4 == 0)
                graphics.translate(2, 2);
            else if (game.frameCount % 4 == 1)
                graphics.translate(-2, -2);
            else if (game.frameCount % 4 == 2)
                graphics.translate(-2, 2);
            else
                graphics.translate(2, -2);
        }

        // déterminer quels effets spéciaux afficher
        switch (GameData.mapInfo[worldState.mapId][1]) {
            // The map's effect comes from mapInfo[mapId][1]: 1 waves, 2 clouds, 3 sparkles, and
            // any other value none.
            case 1:
                wavesEffect();
                break;
            case 2:
                drawClouds();
                break;
            case 3:
                drawSparkles();
                break;
            default:
                break;
        }

        for (int i = 0; i < overlays.size(); i++)
            ((MapSprite) overlays.elementAt(i)).draw(true);

        // flashs plein écran
        switch (shakeMode % 5) {
            // Flash kinds 1 to 3 fill the screen with flashColors[kind - 1] on frames where
            // frameCount % 5 is 0 or 2. Kind 4 uses flashColors[1] and flashColors[2] on frames 0
            // and 1 of every 5. shakeMode 0 or 5 has no flash.
            case 1:
            case 2:
            case 3:
                if (game.frameCount % 5 != 0 && game.frameCount % 5 != 2) {
                    break;
                }
                fillRectCentered(GameData.flashColors[shakeMode % 5 - 1], 0, 0, 240, 320, 0);
                break;
            case 4:
                if (game.frameCount % 5 < 2) {
                    fillRectCentered(GameData.flashColors[1 + game.frameCount % 5], 0, 0, 240, 320, 0);
                }
                break;
            default:
                break;
        }

        // bandes du mode cinéma
        if (letterboxOn) {
            // Each band is letterboxHeight high and pushed 15 pixels off screen. The 120x45 edge
            // image is drawn three times at 120-pixel steps; the bottom copy uses transform 3, a
            // 180-degree rotation in MIDP.
            fillRectCentered(0, 0, -15, 240, letterboxHeight, 0);
            // With letterboxHeight 40, the top band is visible from 0 to 25 and its edge image
            // spans 25 to 70. The bottom band starts at 295 and its edge spans 250 to 295, so each
            // edge meets its band.
            fillRectCentered(0, 0, 320 - letterboxHeight + 15, 240, letterboxHeight, 0);
            for (int i = 0; i < 3; i++) {
                drawClippedImage(iconImages[24], i * 120, letterboxHeight - 15, 120, 45, 0, 0);
                graphics.setClip(0, 0, 240, 320);
                graphics.drawRegion(iconImages[24], 0, 0, 120, 45, 3, i * 120, 275 - letterboxHeight + 15, 0);
            }
        }

        // shakeTimer counts drawn world frames, not ticks, since it only runs when dirty triggers
        // a redraw.
        if (shakeTimer > 0)
            shakeTimer--;

        drawOrder = null;
    }

    /**
     * An overlay is made of pieces listed in Overlay.layouts as triples: tile, x offset and y
     * offset. The first piece that overlaps the view makes the overlay visible and stays in its
     * fields for drawing. With no visible piece, the fields hold the last piece.
     */
    private boolean isOverlayVisible(Overlay overlay)
    {
        for (int i = 0; i < Overlay.layouts[overlay.set][overlay.type].length / 3; i++) {
            // les 3 variables suivantes servent à récupérer les chiffres qui nous intéressent
            overlay.tile = Overlay.layouts[overlay.set][overlay.type][i * 3];
            overlay.offsetX = Overlay.layouts[overlay.set][overlay.type][i * 3 + 1];
            overlay.offsetY = Overlay.layouts[overlay.set][overlay.type][i * 3 + 2];
            // les variables suivantes déterminent la position de notre objet dans la map
            overlay.image = Overlay.tiles[overlay.tile][0];
            overlay.srcX = Overlay.tiles[overlay.tile][1];
            overlay.srcY = Overlay.tiles[overlay.tile][2];
            overlay.width = Overlay.tiles[overlay.tile][3];
            overlay.height = Overlay.tiles[overlay.tile][4];
            // Pieces are centred on the tile centre, col * 16 + 8. Column 5 with a 32-pixel piece
            // and offset 0 gives 80 - 16 + 0 + 8 = 72.
            overlay.worldX = overlay.col * 16 - overlay.width / 2 + overlay.offsetX + 8;
            overlay.worldY = overlay.row * 16 - overlay.height / 2 + overlay.offsetY + 8;
            if (overlay.worldX > PartyMember.scrollX - overlay.width && overlay.worldX < PartyMember.scrollX + 240
                    && overlay.worldY > PartyMember.scrollY - overlay.height && overlay.worldY < PartyMember.scrollY + 320) {
                return true;
            }
        }
        return false;
    }

    // sort the ids of sprites to display by depth
    public void sortIds(int[] ids)
    {
        // Insertion sort in ascending order. Equal keys keep their order, because the scan stops
        // at the first key that is smaller or equal. Larger keys move right and the value drops
        // into the gap, or into index 0 when every earlier key is larger.
        for (int i = 1; i < ids.length; i++) {
            int value = ids[i];
            for (int j = i - 1; j >= 0; j--) {
                if (value >= ids[j]) {
                    ids[j + 1] = value;
                    break;
                } else {
                    ids[j + 1] = ids[j];
                }
                if (j == 0)
                    ids[0] = value;
            }
        }
    }

    /**
     * Releasing any of keys -1 to -4 stops the walk started in worldKey.
     */
    private void releaseWorld(int key)
    {
        switch (key)
        {
            case -4:
            case -3:
            case -2:
            case -1:
                units[activeUnitId].setAction((byte) 0, true);
                break;
            default:
                break;
        }
    }

    /**
     * -7 opens the main menu, idle on entry 0. -6 talks to a touching NPC or opens the system
     * menu. -1 to -4 turn and walk. 49 opens the mission map and 51 opens the mission log.
     */
    private void worldKey(int key)
    {
        switch (key) {
            case -7:
                menuCursor = 0;
                animPhase = 2;
                changeState(state, (byte) 4);
                break;
            case -6:
                // Talking needs contact 1. The NPC's emotion icon is cleared, then its bound
                // trigger is checked or its default script played.
                if (units[activeUnitId].contact == 1 && nearbyNpc != null) {
                    nearbyNpc.emotion = -1;
                    nearbyNpc.emotionFrame = 0;
                    if (objectSlots[nearbyNpc.npcId].getTrigger() >= 0) {
                        tryTrigger(objectSlots[nearbyNpc.npcId].getTrigger());
                        break;
                    }
                    startNpcScript(objectSlots[nearbyNpc.npcId].getEventId(), objectSlots[nearbyNpc.npcId].getEventFile());
                    break;
                }
                // Without an NPC to talk to, -6 opens the system menu only when game.lastKey is -6
                // as well.
                if (game.lastKey == -6) {
                    subCursor = 0;
                    changeState(state, (byte) 52);
                }
                break;
            case -4:
                // Key -4 faces direction 1, -3 direction 3, -2 direction 2 and -1 direction 0.
                units[activeUnitId].setDirection((byte) 1);
                units[activeUnitId].setAction((byte) 1, true);
                break;
            case -3:
                units[activeUnitId].setDirection((byte) 3);
                units[activeUnitId].setAction((byte) 1, true);
                break;
            case -2:
                units[activeUnitId].setDirection((byte) 2);
                units[activeUnitId].setAction((byte) 1, true);
                break;
            case -1:
                units[activeUnitId].setDirection((byte) 0);
                units[activeUnitId].setAction((byte) 1, true);
                break;
            case 49:
                changeState(state, (byte) 51);
                break;
            case 51:
                // openCommandMenu stores the current state 0 as returnState, so leaving the log
                // returns to the field.
                menuCursor = 4;
                openCommandMenu();
                break;
            default:
                break;
        }
    }

    /**
     * Any key except -2 closes the talk panel and resumes the script.
     */
    private void dialogEndKey(int key)
    {
        if (key != -2)
        {
            mapState.reset();
            changeState(state, (byte) 3);
        }
    }

    /**
     * Any key except -2 shows the next part of the text: the rest of the line, then the next line,
     * then the next page with its speaker and portrait. After the last page, the speaker's emotion
     * is cleared, the dialog state and text are dropped, and the script resumes.
     */
    private void dialogKey(int key)
    {
        if (key != -2)
        {
            // listOffsets[0] runs over listFrames[0]; reaching its length means the current line is
            // fully shown.
            listOffsets[0] += listSizes[0];
            if (listOffsets[0] >= listFrames[0].length)
            {
                if (mapState.line >= mapState.pages[mapState.page].length - 1)
                {
                    if (mapState.page >= mapState.pages.length - 1)
                    {
                        if (mapState.speaker != null)
                        {
                            mapState.speaker.emotion = -1;
                            mapState.speaker.emotionFrame = 0;
                        }
                        mapState.reset();
                        listFrames = null;
                        changeState(state, (byte) 3);
                        return;
                    }
                    mapState.page++;
                    mapState.line = 0;
                    updateSpeaker();
                    loadPortrait((short) (301 + mapState.speakers[mapState.page][1]));
                }
                else
                {
                    mapState.line++;
                }
                setListFrames(mapState.pages[mapState.page][mapState.line], 226 - ((mapState.portrait != -1) ? 110 : 0), 32, 0);
            }
        }
    }

    /**
     * Keys are taken only while the turn animation is idle. -4 and -3 start a turn, and tick
     * moves the cursor when the turn ends.
     */
    private void mainMenuKey(int key) {
        if (animPhase >= 2) {
            switch (key) {
                case -7:
                    changeState(state, (byte) 0);
                    break;
                case -6:
                case -5:
                    // -6 and -5 open the entry under menuCursor.
                    openCommandMenu();
                    break;
                case -4:
                    animFrame = 0;
                    animPhase = 1;
                    break;
                case -3:
                    animFrame = 0;
                    animPhase = 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * -7 leaves to returnState, resetting listCursor when that is the option menu. -6 or -5 opens
     * the buy list (state 25) or the sell list (state 26). -2 and -1 both toggle between the two
     * rows.
     */
    private void shopKey(int key) {
        switch (key) {
            case -7:
                if (returnState == 74) {
                    listCursor = 0;
                }
                changeState(state, returnState);
                break;
            case -6:
            case -5:
                // Stored so that the buy and sell lists return to this menu.
                shopReturnState = state;
                switch (shopCursor) {
                    case 0:
                        visibleItems.removeAllElements();
                        // The buy list is stocked by shop: shop 0 offers materials on tab 4, shops
                        // 1 to 4 weapons on tab 0, and shop 5 gems on tab 6. Each stock call takes
                        // one entry of GameData.shopStock[shopId].
                        switch (shopId) {
                            case 0:
                                listTab = 4;
                                for (int i = 0; i < GameData.shopStock[shopId].length; i++) {
                                    stockMaterials(GameData.shopStock[shopId][i]);
                                }
                                break;
                            case 1:
                                listTab = 0;
                                for (int i = 0; i < GameData.shopStock[shopId].length; i++) {
                                    stockWeapons(GameData.shopStock[shopId][i]);
                                }
                                break;
                            case 2:
                                listTab = 0;
                                for (int i = 0; i < GameData.shopStock[shopId].length; i++) {
                                    stockWeapons(GameData.shopStock[shopId][i]);
                                }
                                break;
                            case 3:
                                listTab = 0;
                                for (int i = 0; i < GameData.shopStock[shopId].length; i++) {
                                    stockWeapons(GameData.shopStock[shopId][i]);
                                }
                                break;
                            case 4:
                                listTab = 0;
                                for (int i = 0; i < GameData.shopStock[shopId].length; i++) {
                                    stockWeapons(GameData.shopStock[shopId][i]);
                                }
                                break;
                            case 5:
                                listTab = 6;
                                for (int i = 0; i < GameData.shopStock[shopId].length; i++) {
                                    stockGems(GameData.shopStock[shopId][i]);
                                }
                                break;
                            default:
                                break;
                        }
                        listCursor = 0;
                        listScroll = 0;
                        allocateLists(1);
                        computeListLayout(154, 68, 144, 16);
                        if (!visibleItems.isEmpty()) {
                            selectedItem = (Item) visibleItems.elementAt(0);
                            setListFrames(spriteFrames[5][selectedItem.id], 142, 32, 0);
                        } else {
                            selectedItem = null;
                        }
                        changeState(state, (byte) 25);
                        return;
                    case 1:
                        listTab = 0;
                        listCursor = 0;
                        listScroll = 0;
                        allocateLists(1);
                        computeListLayout(154, 68, 144, 16);
                        // The filter argument is units.length plus 0 for the item menu, 1 for
                        // selling, 2 for forging and 3 for gem removal; the equipment list passes
                        // a party id.
                        filterWeapons(units.length + 1);
                        if (!visibleItems.isEmpty()) {
                            selectedItem = (Item) visibleItems.elementAt(0);
                            setListFrames(spriteFrames[5][selectedItem.id], 142, 32, 0);
                        } else {
                            selectedItem = null;
                        }
                        changeState(state, (byte) 26);
                        return;
                    default:
                        return;
                }
            case -2:
            case -1:
                shopCursor = (byte) ((shopCursor + 1) % 2);
                break;
            default:
                break;
        }
    }

    /**
     * Same as the shop menu, with four rows: buy, sell, forge (state 37) and gem removal (state
     * 45). -2 moves down and -1 moves up, wrapping over the four rows.
     */
    private void guildKey(int key) {
        switch (key) {
            case -7:
                if (returnState == 74) {
                    listCursor = 0;
                }
                changeState(state, returnState);
                break;
            case -6:
            case -5:
                shopReturnState = state;
                switch (shopCursor) {
                    case 0:
                        visibleItems.removeAllElements();
                        switch (shopId) {
                            case 0:
                                listTab = 4;
                                for (int i = 0; i < GameData.shopStock[shopId].length; i++) {
                                    stockMaterials(GameData.shopStock[shopId][i]);
                                }
                                break;
                            case 1:
                                listTab = 0;
                                for (int i = 0; i < GameData.shopStock[shopId].length; i++) {
                                    stockWeapons(GameData.shopStock[shopId][i]);
                                }
                                break;
                            case 2:
                                listTab = 0;
                                for (int i = 0; i < GameData.shopStock[shopId].length; i++) {
                                    stockWeapons(GameData.shopStock[shopId][i]);
                                }
                                break;
                            case 3:
                                listTab = 0;
                                for (int i = 0; i < GameData.shopStock[shopId].length; i++) {
                                    stockWeapons(GameData.shopStock[shopId][i]);
                                }
                                break;
                            case 4:
                                listTab = 0;
                                for (int i = 0; i < GameData.shopStock[shopId].length; i++) {
                                    stockWeapons(GameData.shopStock[shopId][i]);
                                }
                                break;
                            case 5:
                                listTab = 6;
                                for (int i = 0; i < GameData.shopStock[shopId].length; i++) {
                                    stockGems(GameData.shopStock[shopId][i]);
                                }
                                break;
                            default:
                                break;
                        }
                        listCursor = 0;
                        listScroll = 0;
                        allocateLists(1);
                        computeListLayout(154, 68, 144, 16);
                        if (!visibleItems.isEmpty()) {
                            selectedItem = (Item) visibleItems.elementAt(0);
                            setListFrames(spriteFrames[5][selectedItem.id], 142, 32, 0);
                        } else {
                            selectedItem = null;
                        }
                        changeState(state, (byte) 25);
                        break;
                    case 1:
                        listTab = 0;
                        listCursor = 0;
                        listScroll = 0;
                        allocateLists(1);
                        computeListLayout(154, 68, 144, 16);
                        filterWeapons(units.length + 1);
                        if (!visibleItems.isEmpty()) {
                            selectedItem = (Item) visibleItems.elementAt(0);
                            setListFrames(spriteFrames[5][selectedItem.id], 142, 32, 0);
                        } else {
                            selectedItem = null;
                        }
                        changeState(state, (byte) 26);
                        break;
                    case 2:
                        listTab = 0;
                        listCursor = 0;
                        listScroll = 0;
                        // Forging starts on the first weapon with socket 0, and both baseItem and
                        // selectedItem point at it.
                        gemSlot = 0;
                        allocateLists(1);
                        computeListLayout(154, 68, 144, 16);
                        filterWeapons(units.length + 2);
                        if (!visibleItems.isEmpty()) {
                            baseItem = selectedItem = (Item) visibleItems.elementAt(0);
                            setListFrames(spriteFrames[5][selectedItem.id], 142, 32, 0);
                        } else {
                            selectedItem = null;
                            baseItem = null;
                        }
                        changeState(state, (byte) 37);
                        break;
                    case 3:
                        listTab = 0;
                        listCursor = 0;
                        listScroll = 0;
                        gemSlot = 0;
                        allocateLists(1);
                        computeListLayout(154, 68, 144, 16);
                        filterWeapons(units.length + 3);
                        if (!visibleItems.isEmpty()) {
                            baseItem = selectedItem = (Item) visibleItems.elementAt(0);
                            setListFrames(spriteFrames[5][selectedItem.id], 142, 32, 0);
                        } else {
                            selectedItem = null;
                            baseItem = null;
                        }
                        changeState(state, (byte) 45);
                        break;
                    default:
                        break;
                }
                break;
            case -2:
                shopCursor = (byte) ((shopCursor + 1) % 4);
                break;
            case -1:
                shopCursor = (byte) ((shopCursor + 3) % 4);
                break;
            default:
                break;
        }
    }

    /**
     * Any key except -2 turns the page. After the last page the dialog is reset and the script
     * resumes, through the black pause of state 59 when the event at eventIndex has pauseAfter
     * set.
     */
    private void cutsceneKey(int key)
    {
        if (key != -2)
        {
            if (mapState.page >= mapState.pages.length - 1)
            {
                mapState.reset();
                if (events[eventIndex].pauseAfter)
                    changeState(state, (byte) 59);
                else
                    changeState(state, (byte) 3);
            } else {
                mapState.page++;
            }
        }
    }

    /**
     * Opens main menu entry menuCursor: 0 status, 1 equipment, 2 skills, 3 items, 4 mission log, 5
     * save and load, 6 options. Each entry resets the cursors its screen uses before moving to it.
     */
    private void openCommandMenu()
    {
        switch (menuCursor)
        {
            case 0:
                previousRow = 0;
                memberRow = 0;
                changeState(state, (byte) 12);
                break;
            case 1:
                previousRow = 0;
                memberRow = 0;
                equipSlot = 0;
                selectedUnit = units[partyIds[memberRow]];
                changeState(state, (byte) 13);
                break;
            case 2:
                memberRow = 0;
                listCursor = 0;
                listScroll = 0;
                allocateLists(1);
                // The skills list opens on the first skill of the first party member.
                setListFrames(spriteFrames[3][units[partyIds[memberRow]].skills[listCursor][0]], 142, 32, 0);
                computeListLayout(154, 52, 144, 16);
                changeState(state, (byte) 32);
                break;
            case 3:
                listTab = 0;
                listCursor = 0;
                listScroll = 0;
                gemSlot = 0;
                allocateLists(1);
                computeListLayout(154, 68, 144, 16);
                // The item menu opens on the weapons tab, tab 0.
                filterWeapons(units.length);
                if (!visibleItems.isEmpty())
                {
                    selectedItem = (Item) visibleItems.elementAt(0);
                    setListFrames(spriteFrames[5][selectedItem.id], 142, 32, 0);
                }
                else
                    selectedItem = null;
                changeState(state, (byte) 16);
                break;
            case 4:
                // The log returns to whichever state opened it, the field or the main menu.
                returnState = state;
                missionTab = 0;
                listCursor = 0;
                listScroll = 0;
                allocateLists(1);
                computeListLayout(154, 48, 144, 16);
                buildMissionLists();
                // An empty primary list sets no label, as in missionLogKey.
                if (primaryMissions.length > 0)
                    setListFrames(spriteFrames[18][primaryMissions[listCursor]], 142, 76, 0);
                changeState(state, (byte) 50);
                break;
            case 5:
                subCursor = 0;
                changeState(state, (byte) 7);
                break;
            case 6:
                listCursor = 0;
                initOptionList();
                changeState(state, (byte) 74);
                break;
            default:
                break;
        }
    }

    /**
     * -6 or -5 reads the slot summaries and opens the save slots (row 0) or the load slots (row
     * 1), starting at slot 0. -2 and -1 toggle the row.
     */
    private void saveLoadKey(int key) {
        switch (key) {
            case -7:
                changeState(state, (byte) 4);
                break;
            case -6:
            case -5:
                if (subCursor == 0) {
                    loadSlotSummaries();
                    selectedRow = 0;
                    changeState(state, (byte) 8);
                    break;
                }
                loadSlotSummaries();
                selectedRow = 0;
                changeState(state, (byte) 9);
                break;
            case -2:
            case -1:
                subCursor = (byte) ((subCursor + 1) % 2);
                break;
            default:
                break;
        }
    }

    /**
     * Three save slots, wrapping from 2 to 0 and from 0 to 2. Confirming only shows message 6 in
     * state 10; tick writes the slot 22 ticks later.
     */
    private void saveSlotKey(int key) {
        switch (key) {
            case -7:
                changeState(state, (byte) 7);
                break;
            case -6:
            case -5:
                messageIndex = 6;
                changeState(state, (byte) 10);
                break;
            case -2:
                selectedRow++;
                if (selectedRow > 2) {
                    selectedRow = 0;
                }
                break;
            case -1:
                selectedRow--;
                if (selectedRow < 0) {
                    selectedRow = 2;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Confirming starts the load fade of state 65 only for a slot whose slotLevels entry is 0 or
     * more. tick reads the save once the fade is done.
     */
    private void loadSlotKey(int key) {
        switch (key) {
            case -7:
                changeState(state, (byte) 7);
                break;
            case -6:
            case -5:
                if (slotLevels[selectedRow] > -1) {
                    changeState(state, (byte) 65);
                }
                break;
            case -2:
                selectedRow++;
                if (selectedRow > 2) {
                    selectedRow = 0;
                }
                break;
            case -1:
                selectedRow--;
                if (selectedRow < 0) {
                    selectedRow = 2;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only entry 0 does anything: it opens shop 0 as a shop-kind menu that returns here, and
     * shopKey resets listCursor on that return.
     */
    private void optionKey(int key) {
        switch (key) {
            case -7:
                changeState(state, (byte) 4);
                break;
            case -6:
            case -5:
                switch (listCursor) {
                    case 0:
                        shopKind = 0;
                        shopId = 0;
                        shopCursor = 0;
                        returnState = state;
                        changeState(state, (byte) 23);
                        return;
                    default:
                        return;
                }
            case -2:
                // Wraps through menuEntries.length entries. Adding length - 1 steps back without
                // going negative.
                listCursor = (short) ((listCursor + 1) % menuEntries.length);
                break;
            case -1:
                listCursor = (short) ((listCursor + menuEntries.length - 1) % menuEntries.length);
                break;
            default:
                break;
        }
    }

    /**
     * Bag list with eight tabs. Confirming picks a target only for item types 8, 10 and 11: the
     * item is copied to pendingItem and state 19 starts on the first member. Key 51 opens the
     * detail view.
     */
    private void itemMenuKey(int key) {
        switch (key) {
            case -7:
                selectedItem = null;
                changeState(state, (byte) 4);
                break;
            case -6:
            case -5:
                if (selectedItem != null) {
                    switch (selectedItem.type) {
                        case 8:
                        case 10:
                        case 11:
                            pendingItem = selectedItem;
                            previousRow = 0;
                            memberRow = 0;
                            changeState(state, (byte) 19);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case -4:
                // Tab order: weapons, armour, accessories, magic, materials, key items, gems,
                // other.
                listTab++;
                listTab %= 8;
                switch (listTab) {
                    case 0:
                        filterWeapons(units.length);
                        break;
                    case 1:
                        filterArmors(units.length);
                        break;
                    case 2:
                        filterAccessories(units.length);
                        break;
                    case 3:
                        filterMagic(units.length);
                        break;
                    case 4:
                        filterMaterials();
                        break;
                    case 5:
                        filterKeyItems();
                        break;
                    case 6:
                        filterByCategory(0);
                        break;
                    case 7:
                        filterOthers();
                        break;
                    default:
                        break;
                }
                listCursor = 0;
                listScroll = 0;
                if (!visibleItems.isEmpty())
                {
                    selectedItem = (Item) visibleItems.elementAt(0);
                    setListFrames(spriteFrames[5][selectedItem.id], 142, 32, 0);
                    break;
                }
                selectedItem = null;
                break;
            case -3:
                // Adding 7 modulo 8 moves one tab back, so tab 0 goes to 7.
                listTab += 7;
                listTab %= 8;
                switch (listTab) {
                    case 0:
                        filterWeapons(units.length);
                        break;
                    case 1:
                        filterArmors(units.length);
                        break;
                    case 2:
                        filterAccessories(units.length);
                        break;
                    case 3:
                        filterMagic(units.length);
                        break;
                    case 4:
                        filterMaterials();
                        break;
                    case 5:
                        filterKeyItems();
                        break;
                    case 6:
                        filterByCategory(0);
                        break;
                    case 7:
                        filterOthers();
                        break;
                    default:
                        break;
                }
                listCursor = 0;
                listScroll = 0;
                if (!visibleItems.isEmpty()) {
                    selectedItem = (Item) visibleItems.elementAt(0);
                    setListFrames(spriteFrames[5][selectedItem.id], 142, 32, 0);
                    break;
                }
                selectedItem = null;
                break;
            case -2:
                if (selectedItem != null)
                {
                    // listCursor takes moveCursor's result within visibleItems.size(); the
                    // selected item and its description follow that row.
                    listCursor = moveCursor(-2, visibleItems.size(), rowsPerPage, listCursor);
                    selectedItem = (Item) visibleItems.elementAt(listCursor);
                    setListFrames(spriteFrames[5][selectedItem.id], 142, 32, 0);
                }
                break;
            case -1:
                if (selectedItem != null)
                {
                    listCursor = moveCursor(-1, visibleItems.size(), rowsPerPage, listCursor);
                    selectedItem = (Item) visibleItems.elementAt(listCursor);
                    setListFrames(spriteFrames[5][selectedItem.id], 142, 32, 0);
                }
                break;
            case 51:
                if (selectedItem != null)
                {
                    setListFrames(spriteFrames[5][selectedItem.id], 142, 64, 0);
                    changeState(state, (byte) 67);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Leaves the detail view on -7, -6 or -5 and restores the list description, set with 32 where
     * the detail view uses 64.
     */
    private void itemDetailKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                setListFrames(spriteFrames[5][selectedItem.id], 142, 32, 0);
                changeState(state, (byte) 16);
                break;
            default:
                break;
        }
    }

    /**
     * Uses pendingItem on party member memberRow. The item is refused when the member is
     * already full in everything it restores; category 10 is never refused. With no pending item,
     * message 9 and state 22 are shown.
     */
    private void useItemKey(int key) {
        switch (key) {
            case -7:
                changeState(state, (byte) 16);
                break;
            case -6:
            case -5:
                if (pendingItem != null) {
                    if (units[partyIds[memberRow]].hp == units[partyIds[memberRow]].maxHp
                            && units[partyIds[memberRow]].mp == units[partyIds[memberRow]].maxMp)
                    {
                        if (pendingItem.hpBonus != 0 && pendingItem.type != 10)
                        {
                            messageIndex = 2;
                            frameTick = 0;
                            changeState(state, (byte) 20);
                            return;
                        }
                        if (pendingItem.mpBonus != 0 && pendingItem.type != 10)
                        {
                            messageIndex = 2;
                            frameTick = 0;
                            changeState(state, (byte) 21);
                            return;
                        }
                    }
                    else if (units[partyIds[memberRow]].hp == units[partyIds[memberRow]].maxHp)
                    {
                        if (pendingItem.hpBonus != 0 && pendingItem.mpBonus == 0 && pendingItem.type != 10)
                        {
                            messageIndex = 2;
                            frameTick = 0;
                            changeState(state, (byte) 20);
                            return;
                        }
                    }
                    else if (units[partyIds[memberRow]].mp == units[partyIds[memberRow]].maxMp
                            && pendingItem.mpBonus != 0 && pendingItem.hpBonus == 0
                            && pendingItem.type != 10)
                    {
                        messageIndex = 2;
                        frameTick = 0;
                        changeState(state, (byte) 21);
                        return;
                    }
                    // After the use, the list is refiltered with filterMaterials. If pendingItem
                    // is no longer in it, the first listed item is selected, or none.
                    Vector targets = new Vector();
                    targets.addElement(units[partyIds[memberRow]]);
                    applyItemToList(targets, selectedItem);
                    filterMaterials();
                    if (!containsItem(pendingItem))
                    {
                        pendingItem = null;
                        if (!visibleItems.isEmpty())
                        {
                            listCursor = 0;
                            listScroll = 0;
                            selectedItem = (Item) visibleItems.elementAt(listCursor);
                            break;
                        }
                        selectedItem = null;
                    }
                    break;
                }
                messageIndex = 9;
                frameTick = 0;
                changeState(state, (byte) 22);
                break;
            case -4:
                previousRow = memberRow;
                // -4 and -3 move to the next and previous member, wrapping with partySize. In a
                // party of 3, previous from 0 is (0 + 2) % 3 = 2.
                memberRow = (byte) ((memberRow + 1) % partySize);
                break;
            case -3:
                previousRow = memberRow;
                memberRow = (byte) ((memberRow + partySize - 1) % partySize);
                break;
            default:
                break;
        }
    }

    /**
     * Like the other message handlers, this lets -7, -6 or -5 close the message before tick's
     * 41-tick timeout and returns to the same screen tick would.
     */
    private void skillNoMpKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                frameTick = 0;
                changeState(state, (byte) 32);
                break;
            default:
                break;
        }
    }

    /**
     * Closes the no-MP message and returns to the skill target screen.
     */
    private void targetNoMpKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                frameTick = 0;
                changeState(state, (byte) 33);
                break;
            default:
                break;
        }
    }

    /**
     * Closes the target-full message and returns to the skill target screen.
     */
    private void targetFullKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                frameTick = 0;
                changeState(state, (byte) 33);
                break;
            default:
                break;
        }
    }

    /**
     * Closes the HP-full message and returns to the item target screen.
     */
    private void hpFullKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                frameTick = 0;
                changeState(state, (byte) 19);
                break;
            default:
                break;
        }
    }

    /**
     * Closes the MP-full message and returns to the item target screen.
     */
    private void mpFullKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                frameTick = 0;
                changeState(state, (byte) 19);
                break;
            default:
                break;
        }
    }

    /**
     * Closes the no-item message and returns to the item target screen.
     */
    private void noTargetKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                frameTick = 0;
                changeState(state, (byte) 19);
                break;
            default:
                break;
        }
    }

    /**
     * Casts the selected skill from member memberRow on member targetRow. MP is checked before
     * the target's HP, and the target must be below max HP.
     */
    private void skillTargetKey(int key) {
        switch (key) {
            case -7:
                changeState(state, (byte) 32);
                break;
            case -6:
            case -5:
                if (units[partyIds[memberRow]].mp >= GameData.actions[units[partyIds[memberRow]].skills[listCursor][0]].mpCost)
                {
                    if (units[partyIds[targetRow]].hp >= units[partyIds[targetRow]].maxHp)
                    {
                        messageIndex = 2;
                        frameTick = 0;
                        changeState(state, (byte) 34);
                        break;
                    }
                    // castHeal gets the caster, the target and the skill id from the caster's
                    // skill list at listCursor.
                    castHeal(units[partyIds[memberRow]], units[partyIds[targetRow]], units[partyIds[memberRow]].skills[listCursor][0]);
                    break;
                }
                messageIndex = 1;
                frameTick = 0;
                changeState(state, (byte) 36);
                break;
            case -4:
                previousTarget = targetRow;
                targetRow = (byte) ((targetRow + 1) % partySize);
                break;
            case -3:
                previousTarget = targetRow;
                targetRow = (byte) ((targetRow + partySize - 1) % partySize);
                break;
            default:
                break;
        }
    }

    /**
     * Skill list of the member at memberRow. Confirming goes on only for skills whose action has
     * target 1 and effect 0: without enough MP, message 1 shows in state 35; otherwise the target
     * screen opens on member 0. -4 and -3 change member and restart the list; -2 and -1 move
     * within skillCount.
     */
    private void skillMenuKey(int key) {
        switch (key) {
            case -7:
                changeState(state, (byte) 4);
                break;
            case -6:
            case -5:
                if (GameData.actions[units[partyIds[memberRow]].skills[listCursor][0]].target == 1
                        && GameData.actions[units[partyIds[memberRow]].skills[listCursor][0]].effect == 0)
                {
                    if (units[partyIds[memberRow]].mp < GameData.actions[units[partyIds[memberRow]].skills[listCursor][0]].mpCost)
                    {
                        messageIndex = 1;
                        frameTick = 0;
                        changeState(state, (byte) 35);
                        break;
                    }
                    previousTarget = 0;
                    targetRow = 0;
                    changeState(state, (byte) 33);
                }
                break;
            case -4:
                listCursor = 0;
                listScroll = 0;
                memberRow = (byte) ((memberRow + 1) % partySize);
                setListFrames(spriteFrames[3][units[partyIds[memberRow]].skills[listCursor][0]], 142, 32, 0);
                break;
            case -3:
                listCursor = 0;
                listScroll = 0;
                memberRow = (byte) ((memberRow + partySize - 1) % partySize);
                setListFrames(spriteFrames[3][units[partyIds[memberRow]].skills[listCursor][0]], 142, 32, 0);
                break;
            case -2:
                listCursor = moveCursor(-2, units[partyIds[memberRow]].skillCount, rowsPerPage, listCursor);
                setListFrames(spriteFrames[3][units[partyIds[memberRow]].skills[listCursor][0]], 142, 32, 0);
                break;
            case -1:
                listCursor = moveCursor(-1, units[partyIds[memberRow]].skillCount, rowsPerPage, listCursor);
                setListFrames(spriteFrames[3][units[partyIds[memberRow]].skills[listCursor][0]], 142, 32, 0);
                break;
            default:
                break;
        }
    }

    /**
     * First forge screen: pick an item on one of three tabs (weapons, armour, accessories).
     * Confirming on an item whose socket gemSlot is empty saves the list position and opens the
     * gem list for its type in state 39. -7 returns to the guild.
     */
    private void forgeMenuKey(int key) {
        switch (key) {
            case -7:
                selectedItem = null;
                visibleItems.removeAllElements();
                changeState(state, (byte) 24);
                break;
            case -6:
            case -5:
                if (selectedItem != null)
                {
                    savedCursor = listCursor;
                    savedScroll = listScroll;
                    savedTab = listTab;
                    baseItem = selectedItem;
                    if (baseItem.sockets[gemSlot] == null)
                    {
                        listTab = 6;
                        listCursor = 0;
                        listScroll = 0;
                        // Gem category by item type: types 0 to 2 use category 1, 3 and 4 category
                        // 2, 5 and 6 category 3, and 7 category 4.
                        switch (baseItem.type)
                        {
                            case 0:
                            case 1:
                            case 2:
                                filterByCategory(1);
                                break;
                            case 3:
                            case 4:
                                filterByCategory(2);
                                break;
                            case 5:
                            case 6:
                                filterByCategory(3);
                                break;
                            case 7:
                                filterByCategory(4);
                                break;
                            default:
                                break;
                        }
                        if (!visibleItems.isEmpty())
                        {
                            selectedItem = (Item) visibleItems.elementAt(0);
                            setListFrames(spriteFrames[5][selectedItem.id], 142, 32, 0);
                        }
                        else
                            selectedItem = null;
                        changeState(state, (byte) 39);
                    }
                }
                break;
            case -4:
                // The forge tabs cycle over three values; adding 2 modulo 3 steps back one.
                listTab = (byte) ((listTab + 1) % 3);
                switch (listTab) {
                    case 0:
                        filterWeapons(units.length + 2);
                        break;
                    case 1:
                        filterArmors(units.length + 2);
                        break;
                    case 2:
                        filterAccessories(units.length + 2);
                        break;
                    case 3:
                        filterMagic(units.length + 2);
                        break;
                    default:
                        break;
                }
                listCursor = 0;
                listScroll = 0;
                if (!visibleItems.isEmpty())
                {
                    selectedItem = (Item) visibleItems.elementAt(0);
                    setListFrames(spriteFrames[5][selectedItem.id], 142, 32, 0);
                    break;
                }
                selectedItem = null;
                break;
            case -3:
                listTab = (byte) ((listTab + 2) % 3);
                switch (listTab) {
                    case 0:
                        filterWeapons(units.length + 2);
                        break;
                    case 1:
                        filterArmors(units.length + 2);
                        break;
                    case 2:
                        filterAccessories(units.length + 2);
                        break;
                    case 3:
                        filterMagic(units.length + 2);
                        break;
                    default:
                        break;
                }
                listCursor = 0;
                listScroll = 0;
                if (!visibleItems.isEmpty())
                {
                    selectedItem = (Item) visibleItems.elementAt(0);
                    setListFrames(spriteFrames[5][selectedItem.id], 142, 32, 0);
                    break;
                }
                selectedItem = null;
                break;
            case -2:
                if (selectedItem != null) {
                    listCursor = moveCursor(-2, visibleItems.size(), rowsPerPage, listCursor);
                    selectedItem = (Item) visibleItems.elementAt(listCursor);
                    setListFrames(spriteFrames[5][selectedItem.id], 142, 32, 0);
                }
                break;
            case -1:
                if (selectedItem != null) {
                    listCursor = moveCursor(-1, visibleItems.size(), rowsPerPage, listCursor);
                    selectedItem = (Item) visibleItems.elementAt(listCursor);
                    setListFrames(spriteFrames[5][selectedItem.id], 142, 32, 0);
                }
                break;
            case 51:
                if (selectedItem != null)
                {
                    setListFrames(spriteFrames[5][selectedItem.id], 142, 64, 0);
                    changeState(state, (byte) 71);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Leaves the forge detail view and restores the list description.
     */
    private void forgeDetailKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                setListFrames(spriteFrames[5][selectedItem.id], 142, 32, 0);
                changeState(state, (byte) 37);
                break;
            default:
                break;
        }
    }

    /**
     * -7 restores the item list as it was before the gem list opened. Confirming checks that the
     * gem fits the socket, then asks for confirmation in state 42.
     */
    private void gemSelectKey(int key) {
        switch (key) {
            case -7:
                listCursor = savedCursor;
                listScroll = savedScroll;
                listTab = savedTab;
                switch (listTab) {
                    case 0:
                        filterWeapons(units.length + 2);
                        break;
                    case 1:
                        filterArmors(units.length + 2);
                        break;
                    case 2:
                        filterAccessories(units.length + 2);
                        break;
                    case 3:
                        filterMagic(units.length + 2);
                        break;
                    default:
                        break;
                }
                selectedItem = baseItem;
                if (selectedItem != null) {
                    setListFrames(spriteFrames[5][selectedItem.id], 142, 32, 0);
                }
                changeState(state, (byte) 37);
                break;
            case -6:
            case -5:
                if (selectedItem != null)
                {
                    // A gem whose slotType differs from the item's is refused, unless the item's
                    // socketType is 0.
                    if (selectedItem.slotType != baseItem.slotType && baseItem.socketType != 0)
                    {
                        messageIndex = 24;
                        frameTick = 0;
                        changeState(state, (byte) 41);
                        break;
                    }
                    pendingItem = selectedItem;
                    messageIndex = 14;
                    changeState(state, (byte) 42);
                }
                break;
            case -2:
                if (selectedItem != null) {
                    listCursor = moveCursor(-2, visibleItems.size(), rowsPerPage, listCursor);
                    selectedItem = (Item) visibleItems.elementAt(listCursor);
                    setListFrames(spriteFrames[5][selectedItem.id], 142, 32, 0);
                }
                break;
            case -1:
                if (selectedItem != null) {
                    listCursor = moveCursor(-1, visibleItems.size(), rowsPerPage, listCursor);
                    selectedItem = (Item) visibleItems.elementAt(listCursor);
                    setListFrames(spriteFrames[5][selectedItem.id], 142, 32, 0);
                }
                break;
            case 51:
                if (selectedItem != null) {
                    setListFrames(spriteFrames[5][selectedItem.id], 142, 64, 0);
                    changeState(state, (byte) 72);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Leaves the gem detail view and returns to the gem list.
     */
    private void gemDetailKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                setListFrames(spriteFrames[5][selectedItem.id], 142, 32, 0);
                changeState(state, (byte) 39);
                break;
            default:
                break;
        }
    }

    /**
     * Closes the socket-mismatch message and returns to the gem list.
     */
    private void gemMismatchKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                frameTick = 0;
                changeState(state, (byte) 39);
                break;
            default:
                break;
        }
    }

    /**
     * Closes the not-enough-gold message and returns to the gem list.
     */
    private void forgeNoMoneyKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                frameTick = 0;
                changeState(state, (byte) 39);
                break;
            default:
                break;
        }
    }

    /**
     * Checks the gold against baseItem's forge cost, pays it, attaches pendingItem to socket
     * gemSlot and refreshes the gem list. If that gem stack is used up, the first remaining gem
     * becomes both selected and pending.
     */
    private void forgeConfirmKey(int key) {
        switch (key) {
            case -7:
                changeState(state, (byte) 39);
                break;
            case -6:
            case -5:
                if (PartyMember.gold < baseItem.forgeCost) {
                    messageIndex = 10;
                    frameTick = 0;
                    changeState(state, (byte) 40);
                    break;
                }
                // With no pendingItem nothing happens and the state stays 42.
                if (pendingItem != null) {
                    PartyMember.gold -= baseItem.forgeCost;
                    attachSubItem(baseItem, gemSlot, pendingItem);
                    switch (baseItem.type) {
                        case 0:
                        case 1:
                        case 2:
                            filterByCategory(1);
                            break;
                        case 3:
                        case 4:
                            filterByCategory(2);
                            break;
                        case 5:
                        case 6:
                            filterByCategory(3);
                            break;
                        case 7:
                            filterByCategory(4);
                            break;
                        default:
                            break;
                    }
                    if (!containsItem(pendingItem))
                    {
                        if (!visibleItems.isEmpty())
                        {
                            listCursor = 0;
                            listScroll = 0;
                            pendingItem = selectedItem = (Item) visibleItems.elementAt(listCursor);
                        }
                        else
                        {
                            selectedItem = null;
                            pendingItem = null;
                        }
                    }
                    gemSlot = 0;
                    messageIndex = 16;
                    frameTick = 0;
                    changeState(state, (byte) 44);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Ends the forge message early, with the same list rebuild tick does for state 44.
     */
    private void forgeDoneKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                listCursor = 0;
                listScroll = 0;
                switch (baseItem.type) {
                    case 0:
                    case 1:
                    case 2:
                        filterWeapons(units.length + 2);
                        listTab = 0;
                        break;
                    case 3:
                    case 4:
                        filterArmors(units.length + 2);
                        listTab = 1;
                        break;
                    case 5:
                    case 6:
                        filterAccessories(units.length + 2);
                        listTab = 2;
                        break;
                    case 7:
                        filterMagic(units.length + 2);
                        listTab = 3;
                        break;
                    default:
                        break;
                }
                if (!visibleItems.isEmpty()) {
                    baseItem = selectedItem = (Item) visibleItems.elementAt(0);
                    setListFrames(spriteFrames[5][selectedItem.id], 142, 32, 0);
                } else {
                    selectedItem = null;
                    baseItem = null;
                }
                frameTick = 0;
                changeState(state, (byte) 37);
                break;
            default:
                break;
        }
    }

    /**
     * Item list for gem removal on three tabs. Confirming opens the confirmation only when socket
     * gemSlot holds a gem.
     */
    private void gemRemoveMenuKey(int key) {
        switch (key) {
            case -7:
                selectedItem = null;
                visibleItems.removeAllElements();
                changeState(state, (byte) 24);
                break;
            case -6:
            case -5:
                if (selectedItem != null) {
                    baseItem = selectedItem;
                    if (baseItem.sockets[gemSlot] != null) {
                        messageIndex = 19;
                        changeState(state, (byte) 47);
                    }
                }
                break;
            case -4:
                listTab = (byte) ((listTab + 1) % 3);
                switch (listTab) {
                    case 0:
                        filterWeapons(units.length + 3);
                        break;
                    case 1:
                        filterArmors(units.length + 3);
                        break;
                    case 2:
                        filterAccessories(units.length + 3);
                        break;
                    case 3:
                        filterMagic(units.length + 3);
                        break;
                    default:
                        break;
                }
                listCursor = 0;
                listScroll = 0;
                if (!visibleItems.isEmpty()) {
                    selectedItem = (Item) visibleItems.elementAt(0);
                    setListFrames(spriteFrames[5][selectedItem.id], 142, 32, 0);
                    break;
                }
                selectedItem = null;
                break;
            case -3:
                listTab = (byte) ((listTab + 2) % 3);
                switch (listTab) {
                    case 0:
                        filterWeapons(units.length + 3);
                        break;
                    case 1:
                        filterArmors(units.length + 3);
                        break;
                    case 2:
                        filterAccessories(units.length + 3);
                        break;
                    case 3:
                        filterMagic(units.length + 3);
                        break;
                    default:
                        break;
                }
                listCursor = 0;
                listScroll = 0;
                if (!visibleItems.isEmpty()) {
                    selectedItem = (Item) visibleItems.elementAt(0);
                    setListFrames(spriteFrames[5][selectedItem.id], 142, 32, 0);
                    break;
                }
                selectedItem = null;
                break;
            case -2:
                if (selectedItem != null) {
                    listCursor = moveCursor(-2, visibleItems.size(), rowsPerPage, listCursor);
                    selectedItem = (Item) visibleItems.elementAt(listCursor);
                    setListFrames(spriteFrames[5][selectedItem.id], 142, 32, 0);
                }
                break;
            case -1:
                if (selectedItem != null) {
                    listCursor = moveCursor(-1, visibleItems.size(), rowsPerPage, listCursor);
                    selectedItem = (Item) visibleItems.elementAt(listCursor);
                    setListFrames(spriteFrames[5][selectedItem.id], 142, 32, 0);
                }
                break;
            case 51:
                if (selectedItem != null) {
                    setListFrames(spriteFrames[5][selectedItem.id], 142, 64, 0);
                    changeState(state, (byte) 73);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Leaves the removal detail view and returns to the removal list.
     */
    private void gemRemoveDetailKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                setListFrames(spriteFrames[5][selectedItem.id], 142, 32, 0);
                changeState(state, (byte) 45);
                break;
            default:
                break;
        }
    }

    /**
     * Confirming takes the gem out of socket gemSlot and shows message 21 in state 49.
     */
    private void gemRemoveConfirmKey(int key) {
        switch (key) {
            case -7:
                changeState(state, (byte) 45);
                break;
            case -6:
            case -5:
                detachSubItem(baseItem, gemSlot);
                messageIndex = 21;
                frameTick = 0;
                changeState(state, (byte) 49);
                break;
            default:
                break;
        }
    }

    /**
     * Ends the removal message early, with the same list rebuild tick does for state 49.
     */
    private void gemRemovedKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                gemSlot = 0;
                listCursor = 0;
                listScroll = 0;
                switch (baseItem.type) {
                    case 0:
                    case 1:
                    case 2:
                        filterWeapons(units.length + 3);
                        listTab = 0;
                        break;
                    case 3:
                    case 4:
                        filterArmors(units.length + 3);
                        listTab = 1;
                        break;
                    case 5:
                    case 6:
                        filterAccessories(units.length + 3);
                        listTab = 2;
                        break;
                    case 7:
                        filterMagic(units.length + 3);
                        listTab = 3;
                        break;
                    default:
                        break;
                }
                if (!visibleItems.isEmpty()) {
                    baseItem = selectedItem = (Item) visibleItems.elementAt(0);
                    setListFrames(spriteFrames[5][selectedItem.id], 142, 32, 0);
                } else {
                    selectedItem = null;
                    baseItem = null;
                }
                frameTick = 0;
                changeState(state, (byte) 45);
                break;
            default:
                break;
        }
    }

    /**
     * -7, -6 and -5 return to the main menu; -4 and -3 cycle through the party.
     */
    private void statusKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                changeState(state, (byte) 4);
                break;
            case -4:
                previousRow = memberRow;
                memberRow = (byte) ((memberRow + 1) % partySize);
                break;
            case -3:
                previousRow = memberRow;
                memberRow = (byte) ((memberRow + partySize - 1) % partySize);
                break;
            default:
                break;
        }
    }

    /**
     * Equipment menu. Confirming needs GameData.storyFlags[0], otherwise message 25 is shown. equipSlot
     * 0 to 3 picks which of the member's item lists is shown.
     */
    private void equipMenuKey(int key) {
        switch (key) {
            case -7:
                changeState(state, (byte) 4);
                break;
            case -6:
            case -5:
                if (!GameData.storyFlags[0]) {
                    messageIndex = 25;
                    frameTick = 0;
                    changeState(state, (byte) 14);
                    break;
                }
                // The equipment lists are filtered with the member's id in units rather than a
                // list code.
                switch (equipSlot) {
                    case 0:
                        filterWeapons(partyIds[memberRow]);
                        listTab = 0;
                        break;
                    case 1:
                        filterArmors(partyIds[memberRow]);
                        listTab = 1;
                        break;
                    case 2:
                        filterAccessories(partyIds[memberRow]);
                        listTab = 2;
                        break;
                    case 3:
                        filterMagic(partyIds[memberRow]);
                        listTab = 3;
                        break;
                    default:
                        break;
                }
                listCursor = 0;
                listScroll = 0;
                allocateLists(1);
                computeListLayout(154, 68, 144, 16);
                if (!visibleItems.isEmpty()) {
                    selectedItem = (Item) visibleItems.elementAt(0);
                    setListFrames(spriteFrames[5][selectedItem.id], 142, 32, 0);
                } else {
                    selectedItem = null;
                }
                changeState(state, (byte) 15);
                break;
            case -4:
                equipSlot = 0;
                previousRow = memberRow;
                memberRow = (byte) ((memberRow + 1) % partySize);
                selectedUnit = units[partyIds[memberRow]];
                break;
            case -3:
                equipSlot = 0;
                previousRow = memberRow;
                memberRow = (byte) ((memberRow + partySize - 1) % partySize);
                selectedUnit = units[partyIds[memberRow]];
                break;
            case -2:
                equipSlot++;
                equipSlot %= 4;
                break;
            case -1:
                equipSlot += 3;
                equipSlot %= 4;
                break;
            default:
                break;
        }
    }

    /**
     * Closes the equipment-locked message and returns to the equipment menu.
     */
    private void equipLockedKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                frameTick = 0;
                changeState(state, (byte) 13);
                break;
            default:
                break;
        }
    }

    /**
     * Confirming equips the selected item unless it is already one of the member's four equipped
     * items, and always returns to the equipment menu.
     */
    private void equipListKey(int key) {
        switch (key) {
            case -7:
                changeState(state, (byte) 13);
                break;
            case -6:
            case -5:
                if (selectedItem != selectedUnit.weapon
                        && selectedItem != selectedUnit.armor
                        && selectedItem != selectedUnit.accessory
                        && selectedItem != selectedUnit.magic)
                {
                    equipItem(selectedItem);
                }
                changeState(state, (byte) 13);
                break;
            case -2:
                if (selectedItem != null)
                {
                    listCursor = moveCursor(-2, visibleItems.size(), rowsPerPage, listCursor);
                    selectedItem = (Item) visibleItems.elementAt(listCursor);
                    setListFrames(spriteFrames[5][selectedItem.id], 142, 32, 0);
                }
                break;
            case -1:
                if (selectedItem != null)
                {
                    listCursor = moveCursor(-1, visibleItems.size(), rowsPerPage, listCursor);
                    selectedItem = (Item) visibleItems.elementAt(listCursor);
                    setListFrames(spriteFrames[5][selectedItem.id], 142, 32, 0);
                }
                break;
            case 51:
                if (selectedItem != null)
                {
                    setListFrames(spriteFrames[5][selectedItem.id], 142, 64, 0);
                    changeState(state, (byte) 68);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Leaves the equipment detail view and returns to the equipment list.
     */
    private void equipDetailKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                setListFrames(spriteFrames[5][selectedItem.id], 142, 32, 0);
                changeState(state, (byte) 15);
                break;
            default:
                break;
        }
    }

    /**
     * -4 and -3 change the amount between 1 and 99 and recompute the cost: price 120 times 3 is
     * 360. Confirming pays and adds the items one by one, or shows message 10 in state 29 when the
     * gold is short.
     */
    private void buyQuantityKey(int key) {
        switch (key) {
            case -7:
                changeState(state, (byte) 25);
                break;
            case -6:
            case -5:
                if (PartyMember.gold >= totalCost)
                {
                    PartyMember.gold -= totalCost;
                    for (int i = 0; i < quantity; i++)
                        addItemById(selectedItem.id);
                    messageIndex = 11;
                    frameTick = 0;
                    changeState(state, (byte) 30);
                    break;
                }
                messageIndex = 10;
                frameTick = 0;
                changeState(state, (byte) 29);
                break;
            case -4:
                if (quantity < 99)
                {
                    quantity++;
                    totalCost = selectedItem.price * quantity;
                }
                break;
            case -3:
                if (quantity > 1)
                {
                    quantity--;
                    totalCost = selectedItem.price * quantity;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each unit sells for a quarter of the price, rounded down: price 30 gives 7, so 3 units bring
     * 21. The amount goes up to the stack's count. After the sale the items are removed one by
     * one; if the stack is gone, the current tab is refiltered and its first item selected.
     */
    private void sellQuantityKey(int key) {
        switch (key) {
            case -7:
                changeState(state, (byte) 26);
                break;
            case -6:
            case -5:
                messageIndex = 11;
                PartyMember.gold += totalCost;
                for (int i = 0; i < quantity; i++)
                    removeItem(selectedItem);
                if (!containsItem(selectedItem)) {
                    switch (listTab) {
                        case 0:
                            filterWeapons(units.length + 1);
                            break;
                        case 1:
                            filterArmors(units.length + 1);
                            break;
                        case 2:
                            filterAccessories(units.length + 1);
                            break;
                        case 3:
                            filterMagic(units.length + 1);
                            break;
                        case 4:
                            filterMaterials();
                            break;
                        case 5:
                            filterKeyItems();
                            break;
                        case 6:
                            filterByCategory(0);
                            break;
                        default:
                            break;
                    }
                    if (!visibleItems.isEmpty()) {
                        listCursor = 0;
                        listScroll = 0;
                        selectedItem = (Item) visibleItems.elementAt(listCursor);
                    } else {
                        selectedItem = null;
                    }
                }
                changeState(state, (byte) 31);
                break;
            case -4:
                if (selectedItem.count > quantity) {
                    quantity++;
                    totalCost = selectedItem.price / 4 * quantity;
                }
                break;
            case -3:
                if (quantity > 1) {
                    quantity--;
                    totalCost = selectedItem.price / 4 * quantity;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Closes the not-enough-gold message; only a key leaves state 29.
     */
    private void noMoneyKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                frameTick = 0;
                changeState(state, (byte) 25);
                break;
            default:
                break;
        }
    }

    /**
     * Closes the bought message and returns to the buy list.
     */
    private void boughtKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                frameTick = 0;
                changeState(state, (byte) 25);
                break;
            default:
                break;
        }
    }

    /**
     * Closes the sold message and returns to the sell list.
     */
    private void soldKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                frameTick = 0;
                changeState(state, (byte) 26);
                break;
            default:
                break;
        }
    }

    /**
     * Buy list over seven tabs, each rebuilt from the shop's stock through the matching stock
     * call. Confirming opens the quantity box at 1 with the unit price.
     */
    private void buyListKey(int key) {
        switch (key) {
            case -7:
                selectedItem = null;
                visibleItems.removeAllElements();
                changeState(state, shopReturnState);
                break;
            case -6:
            case -5:
                if (selectedItem != null) {
                    quantity = 1;
                    totalCost = selectedItem.price;
                    changeState(state, (byte) 27);
                }
                break;
            case -4:
                listTab++;
                listTab %= 7;
                switch (listTab) {
                    case 0:
                        if (!visibleItems.isEmpty()) {
                            visibleItems.removeAllElements();
                        }
                        for (int i = 0; i < GameData.shopStock[shopId].length; i++) {
                            stockWeapons(GameData.shopStock[shopId][i]);
                        }
                        break;
                    case 1:
                        if (!visibleItems.isEmpty()) {
                            visibleItems.removeAllElements();
                        }
                        for (int i = 0; i < GameData.shopStock[shopId].length; i++) {
                            stockArmors(GameData.shopStock[shopId][i]);
                        }
                        break;
                    case 2:
                        if (!visibleItems.isEmpty()) {
                            visibleItems.removeAllElements();
                        }
                        for (int i = 0; i < GameData.shopStock[shopId].length; i++) {
                            stockAccessories(GameData.shopStock[shopId][i]);
                        }
                        break;
                    case 3:
                        if (!visibleItems.isEmpty()) {
                            visibleItems.removeAllElements();
                        }
                        for (int i = 0; i < GameData.shopStock[shopId].length; i++) {
                            stockMagic(GameData.shopStock[shopId][i]);
                        }
                        break;
                    case 4:
                        if (!visibleItems.isEmpty()) {
                            visibleItems.removeAllElements();
                        }
                        for (int i = 0; i < GameData.shopStock[shopId].length; i++) {
                            stockMaterials(GameData.shopStock[shopId][i]);
                        }
                        break;
                    case 5:
                        if (!visibleItems.isEmpty()) {
                            visibleItems.removeAllElements();
                        }
                        for (int i = 0; i < GameData.shopStock[shopId].length; i++) {
                            stockKeyItems(GameData.shopStock[shopId][i]);
                        }
                        break;
                    case 6:
                        if (!visibleItems.isEmpty()) {
                            visibleItems.removeAllElements();
                        }
                        for (int i = 0; i < GameData.shopStock[shopId].length; i++) {
                            stockGems(GameData.shopStock[shopId][i]);
                        }
                        break;
                    default:
                        break;
                }
                listCursor = 0;
                listScroll = 0;
                if (!visibleItems.isEmpty()) {
                    selectedItem = (Item) visibleItems.elementAt(0);
                    setListFrames(spriteFrames[5][selectedItem.id], 142, 32, 0);
                    break;
                }
                selectedItem = null;
                break;
            case -3:
                // Adding 6 modulo 7 moves one tab back, so tab 0 goes to 6.
                listTab += 6;
                listTab %= 7;
                switch (listTab) {
                    case 0:
                        if (!visibleItems.isEmpty()) {
                            visibleItems.removeAllElements();
                        }
                        for (int i = 0; i < GameData.shopStock[shopId].length; i++) {
                            stockWeapons(GameData.shopStock[shopId][i]);
                        }
                        break;
                    case 1:
                        if (!visibleItems.isEmpty()) {
                            visibleItems.removeAllElements();
                        }
                        for (int i = 0; i < GameData.shopStock[shopId].length; i++) {
                            stockArmors(GameData.shopStock[shopId][i]);
                        }
                        break;
                    case 2:
                        if (!visibleItems.isEmpty()) {
                            visibleItems.removeAllElements();
                        }
                        for (int i = 0; i < GameData.shopStock[shopId].length; i++) {
                            stockAccessories(GameData.shopStock[shopId][i]);
                        }
                        break;
                    case 3:
                        if (!visibleItems.isEmpty()) {
                            visibleItems.removeAllElements();
                        }
                        for (int i = 0; i < GameData.shopStock[shopId].length; i++) {
                            stockMagic(GameData.shopStock[shopId][i]);
                        }
                        break;
                    case 4:
                        if (!visibleItems.isEmpty()) {
                            visibleItems.removeAllElements();
                        }
                        for (int i = 0; i < GameData.shopStock[shopId].length; i++) {
                            stockMaterials(GameData.shopStock[shopId][i]);
                        }
                        break;
                    case 5:
                        if (!visibleItems.isEmpty()) {
                            visibleItems.removeAllElements();
                        }
                        for (int i = 0; i < GameData.shopStock[shopId].length; i++) {
                            stockKeyItems(GameData.shopStock[shopId][i]);
                        }
                        break;
                    case 6:
                        if (!visibleItems.isEmpty()) {
                            visibleItems.removeAllElements();
                        }
                        for (int i = 0; i < GameData.shopStock[shopId].length; i++) {
                            stockGems(GameData.shopStock[shopId][i]);
                        }
                        break;
                    default:
                        break;
                }
                listCursor = 0;
                listScroll = 0;
                if (!visibleItems.isEmpty()) {
                    selectedItem = (Item) visibleItems.elementAt(0);
                    setListFrames(spriteFrames[5][selectedItem.id], 142, 32, 0);
                    break;
                }
                selectedItem = null;
                break;
            case -2:
                if (selectedItem != null) {
                    listCursor = moveCursor(-2, visibleItems.size(), rowsPerPage, listCursor);
                    selectedItem = (Item) visibleItems.elementAt(listCursor);
                    setListFrames(spriteFrames[5][selectedItem.id], 142, 32, 0);
                }
                break;
            case -1:
                if (selectedItem != null) {
                    listCursor = moveCursor(-1, visibleItems.size(), rowsPerPage, listCursor);
                    selectedItem = (Item) visibleItems.elementAt(listCursor);
                    setListFrames(spriteFrames[5][selectedItem.id], 142, 32, 0);
                }
                break;
            case 51:
                if (selectedItem != null) {
                    setListFrames(spriteFrames[5][selectedItem.id], 142, 64, 0);
                    changeState(state, (byte) 69);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Leaves the buy detail view and returns to the buy list.
     */
    private void buyDetailKey(int key)
    {
        switch (key)
        {
            case -7:
            case -6:
            case -5:
                setListFrames(spriteFrames[5][selectedItem.id], 142, 32, 0);
                changeState(state, (byte) 25);
                break;
            default:
                break;
        }
    }

    /**
     * Sell list over seven tabs of the bag, in the item menu's order but without the other items.
     */
    private void sellListKey(int key) {
        switch (key) {
            case -7:
                selectedItem = null;
                visibleItems.removeAllElements();
                changeState(state, shopReturnState);
                break;
            case -6:
            case -5:
                if (selectedItem != null) {
                    quantity = 1;
                    totalCost = selectedItem.price / 4;
                    changeState(state, (byte) 28);
                }
                break;
            case -4:
                listTab++;
                listTab %= 7;
                switch (listTab) {
                    case 0:
                        filterWeapons(units.length + 1);
                        break;
                    case 1:
                        filterArmors(units.length + 1);
                        break;
                    case 2:
                        filterAccessories(units.length + 1);
                        break;
                    case 3:
                        filterMagic(units.length + 1);
                        break;
                    case 4:
                        filterMaterials();
                        break;
                    case 5:
                        filterKeyItems();
                        break;
                    case 6:
                        filterByCategory(0);
                        break;
                    default:
                        break;
                }
                listCursor = 0;
                listScroll = 0;
                if (!visibleItems.isEmpty()) {
                    selectedItem = (Item) visibleItems.elementAt(0);
                    setListFrames(spriteFrames[5][selectedItem.id], 142, 32, 0);
                    break;
                }
                selectedItem = null;
                break;
            case -3:
                listTab += 6;
                listTab %= 7;
                switch (listTab) {
                    case 0:
                        filterWeapons(units.length + 1);
                        break;
                    case 1:
                        filterArmors(units.length + 1);
                        break;
                    case 2:
                        filterAccessories(units.length + 1);
                        break;
                    case 3:
                        filterMagic(units.length + 1);
                        break;
                    case 4:
                        filterMaterials();
                        break;
                    case 5:
                        filterKeyItems();
                        break;
                    case 6:
                        filterByCategory(0);
                        break;
                    default:
                        break;
                }
                listCursor = 0;
                listScroll = 0;
                if (!visibleItems.isEmpty()) {
                    selectedItem = (Item) visibleItems.elementAt(0);
                    setListFrames(spriteFrames[5][selectedItem.id], 142, 32, 0);
                    break;
                }
                selectedItem = null;
                break;
            case -2:
                if (selectedItem != null) {
                    listCursor = moveCursor(-2, visibleItems.size(), rowsPerPage, listCursor);
                    selectedItem = (Item) visibleItems.elementAt(listCursor);
                    setListFrames(spriteFrames[5][selectedItem.id], 142, 32, 0);
                }
                break;
            case -1:
                if (selectedItem != null) {
                    listCursor = moveCursor(-1, visibleItems.size(), rowsPerPage, listCursor);
                    selectedItem = (Item) visibleItems.elementAt(listCursor);
                    setListFrames(spriteFrames[5][selectedItem.id], 142, 32, 0);
                }
                break;
            case 51:
                if (selectedItem != null) {
                    setListFrames(spriteFrames[5][selectedItem.id], 142, 64, 0);
                    changeState(state, (byte) 70);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Leaves the sell detail view and returns to the sell list.
     */
    private void sellDetailKey(int key)
    {
        switch (key)
        {
            case -7:
            case -6:
            case -5:
                setListFrames(spriteFrames[5][selectedItem.id], 142, 32, 0);
                changeState(state, (byte) 26);
                break;
            default:
                break;
        }
    }

    /**
     * Mission log with two tabs, category 0 (primaryMissions) and category 1
     * (secondaryMissions). An empty tab shows no icon and ignores the cursor keys.
     */
    private void missionLogKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                changeState(state, returnState);
                break;
            // Both -4 and -3 toggle the tab and restart at row 0.
            case -4:
            case -3:
                listCursor = 0;
                listScroll = 0;
                if (missionTab == 0) {
                    missionTab = 1;
                    if (secondaryMissions.length > 0)
                        setListFrames(spriteFrames[18][secondaryMissions[listCursor]], 142, 76, 0);
                    break;
                }
                missionTab = 0;
                if (primaryMissions.length > 0)
                    setListFrames(spriteFrames[18][primaryMissions[listCursor]], 142, 76, 0);
                break;
            case -2:
                if (missionTab == 0 && primaryMissions.length > 0) {
                    listCursor = moveCursor(-2, primaryMissions.length, rowsPerPage, listCursor);
                    setListFrames(spriteFrames[18][primaryMissions[listCursor]], 142, 76, 0);
                    break;
                }
                if (missionTab == 1 && secondaryMissions.length > 0) {
                    listCursor = moveCursor(-2, secondaryMissions.length, rowsPerPage, listCursor);
                    setListFrames(spriteFrames[18][secondaryMissions[listCursor]], 142, 76, 0);
                }
                break;
            case -1:
                if (missionTab == 0 && primaryMissions.length > 0) {
                    listCursor = moveCursor(-1, primaryMissions.length, rowsPerPage, listCursor);
                    setListFrames(spriteFrames[18][primaryMissions[listCursor]], 142, 76, 0);
                    break;
                }
                if (missionTab == 1 && secondaryMissions.length > 0) {
                    listCursor = moveCursor(-1, secondaryMissions.length, rowsPerPage, listCursor);
                    setListFrames(spriteFrames[18][secondaryMissions[listCursor]], 142, 76, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Four entries wrapping with -2 and -1; -7 returns to the field.
     */
    private void systemMenuKey(int key) {
        switch (key) {
            case -7:
                changeState(state, (byte) 0);
                break;
            case -6:
            case -5:
                openSystemEntry();
                break;
            case -2:
                subCursor++;
                subCursor %= 4;
                break;
            case -1:
                subCursor += 3;
                subCursor %= 4;
                break;
            default:
                break;
        }
    }

    /**
     * Entry 0 returns to the field, 1 opens the help pages, 2 the sound menu and 3 the quit
     * confirmation.
     */
    private void openSystemEntry()
    {
        switch (subCursor)
        {
            case 0:
                changeState(state, (byte) 0);
                break;
            case 1:
                optionCursor = 0;
                allocateLists(GameData.limits[14]);
                // Help page i uses spriteFrames[16] at index i * 2 + 1, so page 2 uses entry 5.
                for (int i = 0; i < GameData.limits[14]; i++)
                    setListFrames(spriteFrames[16][i * 2 + 1], 148, 136, i);
                changeState(state, (byte) 54);
                break;
            case 2:
                optionCursor = 0;
                listScroll = 0;
                computeListLayout(153, 80, 153, 40);
                changeState(state, (byte) 53);
                break;
            case 3:
                changeState(state, (byte) 75);
                break;
            default:
                break;
        }
    }

    /**
     * Row 0 turns music on, loading the current map's track and playing musicVariant, but only if
     * music was off. Row 1 turns it off and stops it.
     */
    private void soundKey(int key)
    {
        switch (key)
        {
            case -7:
                changeState(state, (byte) 52);
                break;
            case -6:
            case -5:
                if (optionCursor == 0)
                {
                    if (!musicEnabled)
                    {
                        musicEnabled = true;
                        loadMusic(worldState.mapId);
                        playMusic(musicVariant, -1);
                    }
                    break;
                }
                musicEnabled = false;
                stopMusic();
                break;
            case -2:
            case -1:
                optionCursor++;
                optionCursor %= 2;
                break;
            default:
                break;
        }
    }

    /**
     * Cycles through GameData.limits[14] help pages in both directions; -7, -6 and -5 return to
     * the system menu.
     */
    private void helpKey(int key)
    {
        switch (key)
        {
            case -7:
            case -6:
            case -5:
                changeState(state, (byte) 52);
                break;
            case -4:
                optionCursor = (byte) ((optionCursor + 1) % GameData.limits[14]);
                break;
            case -3:
                optionCursor = (byte) ((optionCursor + (GameData.limits[14] - 1)) % GameData.limits[14]);
                break;
            default:
                break;
        }
    }

    /**
     * -6 or -5 starts the quit fade of state 66; -7 returns to the system menu.
     */
    private void quitConfirmKey(int key)
    {
        switch (key)
        {
            case -7:
                changeState(state, (byte) 52);
                break;
            case -6:
            case -5:
                changeState(state, (byte) 66);
                break;
            default:
                break;
        }
    }

    /**
     * Keys are ignored until creditsOver is set. After that, any key except -2 resets the game
     * and goes to the title screen.
     */
    private void creditsKey(int key)
    {
        if (key != -2 && creditsOver)
        {
            creditsOver = false;
            frameTick = 0;
            // previousMap lets onLeave() free this map's NPC sprites.
            worldState.previousMap = worldState.currentMap;
            game.mission.resetScript();
            game.mission.resetState();
            game.screenManager.switchTo(this, game.titleScreen, (byte) 1);
        }
    }

    /**
     * There is no cancel: -7 is ignored, so a choice must be made. Confirming returns to state 1,
     * where runTrigger's step 1 applies the row at listCursor.
     */
    private void choiceKey(int key)
    {
        switch (key)
        {
            case -6:
            case -5:
                changeState(state, (byte) 1);
                break;
            case -2:
                listCursor = moveCursor(-2, triggers[firedTrigger].outcomes.length, rowsPerPage, listCursor);
                break;
            case -1:
                listCursor = moveCursor(-1, triggers[firedTrigger].outcomes.length, rowsPerPage, listCursor);
                break;
            default:
                break;
        }
    }

    /**
     * Pans 5 pixels per press within the limits. -7, -6 and -5 return to the field, and
     * releaseState of state 51 closes the map.
     */
    private void missionMapKey(int key)
    {
        switch (key)
        {
            case -7:
            case -6:
            case -5:
                changeState(state, (byte) 0);
                break;
            case -4:
                viewX -= 5;
                viewX = Math.max(minX, viewX);
                break;
            case -3:
                viewX += 5;
                viewX = Math.min(maxX, viewX);
                break;
            case -2:
                viewY -= 5;
                viewY = Math.max(minY, viewY);
                break;
            case -1:
                viewY += 5;
                viewY = Math.min(maxY, viewY);
                break;
            default:
                break;
        }
    }

    /**
     * Ends a script: clears contact, rewinds eventIndex to 0, and drops events and nearbyNpc, so
     * the next startScript begins at the first event.
     */
    public void resetScript()
    {
        units[activeUnitId].contact = -1;
        eventIndex = 0;
        scriptFinished = false;
        events = null;
        nearbyNpc = null;
    }

    /**
     * Clears game progress for a new start: the trigger step, the party, gold, points, the bag and
     * lists, the monster cache and the letterbox. triggers, activeTriggers and objectSlots are not
     * changed here.
     */
    public void resetState()
    {
        stepState = -1;
        partySize = 0;
        benchSize = 0;
        PartyMember.gold = 0;
        PartyMember.points = 0;
        bagItems.removeAllElements();
        visibleItems.removeAllElements();
        if (Monster.cache != null)
        {
            for (int i = 0; i < Monster.cache.length; i++)
            {
                Monster.cache[i] = null;
            }
            Monster.cache = null;
        }
        Monster.cacheCount = 0;
        Monster.cacheIndex = 0;
        letterboxOn = false;
        letterboxHeight = 0;
    }
}
