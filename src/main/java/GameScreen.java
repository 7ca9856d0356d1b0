/*
 * Provides the shared base for the game's screens: static state that every screen sees (the roster
 * in units, the bag in bagItems, image and text tables, the Graphics target) plus the helpers that
 * act on it. Each screen supplies enter, tick, paint, the key handlers and an onTransition hook,
 * and changeState runs that hook before storing the new state. Inventory methods move Item objects
 * between bagItems, the filtered visibleItems list and each unit's four worn slots while keeping
 * unit stats in step. The draw helpers build 240 by 320 menus from windows, boxes, lists and digit
 * strips. saveGame and loadGame write and read one RecordStore record per save slot in a field
 * order both must keep identical, and playMusic closes the current track's Player before starting
 * the next.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Nearly every field is static, so all screen instances read and change one shared party, bag,
 * image set and text table; the instance fields keep per-screen menu state such as state, mode,
 * cursors, scroll offsets and list layout.
 */
abstract class GameScreen {
    /**
     * Static, so every screen reaches the same container; the draw helpers read game.frameCount
     * for the blinking pointer, the sway and sprite frames, and game.mission for dialog and map
     * data, so it must be set before the first paint.
     */
    static GameMain game; // main game container
    /**
     * changeState sets this back to false on every state switch.
     */
    static boolean dirty; // repaint flag
    static boolean sceneReady;
    /**
     * Every draw helper paints through this one target. drawClippedImage leaves its clip rectangle
     * set, so helpers that may draw anywhere on screen first call setClip(0, 0, 240, 320) to undo
     * it.
     */
    static Graphics graphics; // graphics pointer
    /**
     * Assigned by changeState only after onTransition has run; the draw helpers test it together
     * with mode to pick labels, counts, arrows and titles.
     */
    byte state; // current state of this screen
    byte pageIndex;
    byte equippedSlot;
    byte selectedTab;
    /**
     * drawCredits adds one per call and reveals a new credits line every 12 ticks.
     */
    int frameTick; // text animation counter
    /**
     * drawTransition reads only its parity: in mode 0 state 6 the screen is filled on even values,
     * so the fill appears and vanishes as this counter changes.
     */
    int fadeTick; // counter for the red flash
    int cursorPos;
    static byte keyState;
    /**
     * Indexed by fixed slot numbers throughout the helpers, for example 16 is the digit strip of
     * most numbers, 12 the list pointer, 13 the swaying arrows and 4 a column of 14 px stat icons;
     * loadImages fills the slots from /prefix/id.png.
     */
    static Image[] iconImages; // user interface images
    static Image[] buttonImages;
    static Image[] frameImages;
    static Image[] backgroundImages;
    static Image[] sceneImages; // event scene images
    static Image[] numberImages;
    /**
     * Pre-built text indexed by table and entry, in the form spriteRenderer.draw takes; the
     * helpers use table 4 for item text by id, 2 for skill text by action id, 0 and 1 for fighter
     * names by side, 7 for speaker names, 11 for mission names, 17 for the credits lines and 20
     * for menu labels.
     */
    static int[][][][] spriteFrames; // text tables
    /**
     * listFrames, listSizes and listOffsets are parallel arrays indexed by list number:
     * allocateLists sizes all three, setListFrames fills one entry, and drawListEntry,
     * drawItemList and drawDialogText read them.
     */
    static int[][][][] listFrames; // pre-built text of the scrollable lists
    static int[] listSizes;
    static int[] listOffsets;
    int scrollRow;
    /**
     * Counted in frames; saveGame copies it into the slot record and drawSaveSlots splits it into
     * hours, minutes and seconds.
     */
    static long playTime; // play time in frames
    public static boolean musicEnabled;
    static byte soundId = -1;
    static byte musicVariant;
    public byte mode;
    public byte[] dirY = {-1, 0, 1, 0};
    public static byte[] slotLevels = new byte[3]; // level per save slot, -1 when empty
    public static long[] slotPlayTimes = new long[3]; // play time per save slot
    public static short[] slotLocations = new short[3]; // location per save slot
    public static byte selectedRow; // selected save slot
    /**
     * Cursor and scroll of the list shown now; moveCursor changes listScroll itself but returns
     * the new cursor, so the caller stores that value into listCursor.
     */
    public short listCursor;
    public short listScroll;
    public byte listTab; // selected tab of the item lists
    public short savedCursor;
    public short savedScroll;
    public byte savedTab;
    /**
     * One Player per track number, created on first use by playMusic through loadTrack; the
     * current track's Player is closed and set back to null before another track starts.
     */
    public static Player[] musicPlayers = new Player[GameData.limits[13]];
    /**
     * -1 while no track has been started.
     */
    public static int currentTrack = -1;
    public static int loopCount = 0;
    /**
     * Indexed by unit id: loadGame sets each entry's unitId to its index. The inventory filters,
     * the equipment checks and saveGame read every entry without a null test, so every slot must
     * hold a PartyMember before they run.
     */
    public static PartyMember[] units = new PartyMember[GameData.limits[5]];
    /**
     * The first partySize entries are unit ids of the active party; the party loops read only
     * those, while saveGame writes and loadGame reads the whole array.
     */
    public static short[] partyIds = new short[GameData.limits[6]];
    public static int partySize;
    public static int benchSize;
    public static short activeUnitId; // unit walking on the map
    public static Item selectedItem;
    /**
     * Owned list of every bag Item. Stackable entries merge up to a count of 99, while equipment
     * that is no unit's starting gear gets one entry per piece, and each such entry keeps its own
     * sockets and bonuses.
     */
    public static Vector bagItems = new Vector(); // all bag items
    /**
     * Rebuilt by each filter* method, which clears it first, and extended by the stock* methods,
     * which only append; the list draw helpers and listCursor index into it.
     */
    public static Vector visibleItems = new Vector(); // items of the list shown now
    /**
     * iterator and scratchItem are scratch fields reused by every inventory method; each method
     * sets scratchItem back to null at its end, and calling one of these methods inside another's
     * loop would replace the enumeration in use.
     */
    public static Enumeration iterator;
    public static Item scratchItem; // temporary item
    public static Item pendingItem;
    public static Item baseItem;
    public byte rowIndex = 0;
    public int hoverIndex = -1;
    /**
     * rowsPerPage, listOffsetX and listOffsetY are set by computeListLayout; the list draw methods
     * stop after rowsPerPage rows and add both offsets to every row position.
     */
    int rowsPerPage;
    int listOffsetX;
    int listOffsetY;
    static int counter;
    public int wavesFrame;
    /**
     * cloudPositions and sparklePositions are created on the first drawClouds or drawSparkles call
     * and kept afterwards, each row a world x and y pair.
     */
    public int[][] cloudPositions;
    public int[][] sparklePositions;
    /**
     * Draws every pre-built text table and list in the helpers, so it must exist before the first
     * paint.
     */
    static SpriteRenderer spriteRenderer;

    public GameScreen() {
    }

    public abstract void enter(GameMain main);

    public abstract void tick();

    public abstract void onTransition(byte transition, byte newState);

    /**
     * Returns null instead of throwing when the resource cannot be read, so a missing image leaves
     * its slot empty and loadImages tries it again on a later call.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Clears the listed slots so the images can be collected; negative ids mark unused positions
     * and are skipped.
     */
    public void unloadImages(Image[] src, int[] ids) {
        for (int i = 0; i < ids.length; ++i) {
            if (ids[i] >= 0) {
                src[ids[i]] = null;
            }
        }
    }

    /**
     * Loads only slots that are still null, so repeated calls for the same ids do no work.
     * Example: ids {3, -1} with prefix ui loads /ui/3.png into src[3] and skips the -1.
     */
    public void loadImages(Image[] src, int[] ids, String prefix) {
        for (int i = 0; i < ids.length; ++i) {
            if (ids[i] >= 0 && src[ids[i]] == null) {
                src[ids[i]] = loadImage("/" + prefix + "/" + ids[i] + ".png");
            }
        }
    }

    public abstract void onKeyPressed(int keyCode);

    public abstract void onKeyReleased(int keyCode);

    public abstract void onLeave();

    public abstract void paint();

    /**
     * onTransition runs before state is assigned, so the hook still sees the old state in
     * this.state and the target in newState.
     */
    public void changeState(byte transition, byte newState) {
        onTransition(transition, newState);
        this.state = newState;
        dirty = false;
        // Entering state 0 in mode 0 passes -1 to game.mission.tryTrigger so the mission can check
        // its triggers.
        if (mode == 0 && newState == 0) {
            game.mission.tryTrigger(-1);
        }
    }

    // moves the cursor of a list with wrap-around and keeps the scroll offset in view
    public short moveCursor(int key, int count, int visible, short cursor) {
        // Key codes -4 and -2 advance to the next row and -3 and -1 go back one; any other key
        // returns the cursor unchanged. An empty list, count 0, also leaves cursor and listScroll
        // untouched.
        switch (key) {
            case -4:
            case -2:
                if (count > 0) {
                    // Wraps to 0 after the last row. On the last row the view jumps to the bottom
                    // page, count - visible, or to 0 when the whole list fits in the window.
                    cursor = (short) ((cursor + 1) % count);
                    if (cursor == count - 1) {
                        this.listScroll = (short) (count - visible);
                        if (count < visible) {
                            this.listScroll = 0;
                        }
                        break;
                    }
                    if (cursor == 0) {
                        this.listScroll = 0;
                        break;
                    }
                    // Scrolls one row once the cursor passes the second-to-last visible row,
                    // keeping one row below it in view, and never past the bottom page. Example:
                    // count 10, visible 4, listScroll 0, cursor 2 to 3 gives 3 - 0 > 2, so
                    // listScroll becomes 1 and rows 1 to 4 show with the cursor on the third.
                    if (cursor - this.listScroll > visible - 2 && this.listScroll < count - visible) {
                        ++this.listScroll;
                    }
                }
                break;
            case -3:
            case -1:
                if (count > 0) {
                    // Adding count - 1 before the modulo steps back without a negative result, so
                    // 0 wraps to count - 1; wrapping shows the bottom page and reaching 0 shows
                    // the top.
                    cursor = (short) ((cursor + count - 1) % count);
                    if (cursor == 0) {
                        this.listScroll = 0;
                        break;
                    }
                    if (cursor == count - 1) {
                        this.listScroll = (short) (count - visible);
                        if (count < visible) {
                            this.listScroll = 0;
                        }
                        break;
                    }
                    // With three or more visible rows the view scrolls up when the cursor reaches
                    // the top visible row; with fewer it waits until the cursor sits one row above
                    // listScroll. Example: visible 4, listScroll 4, cursor 5 to 4 gives listScroll
                    // 3.
                    if (cursor == (visible < 3 ? this.listScroll - 1 : this.listScroll) && this.listScroll > 0) {
                        --this.listScroll;
                    }
                }
                break;
            default:
                break;
        }
        return cursor;
    }

    /**
     * Adds one item by id, merging with the first bag entry of the same id when that entry stacks;
     * only that first matching entry is examined.
     */
    public static void addItemById(short itemId) {
        boolean addNew = true;
        if (bagItems.size() != 0) {
            iterator = bagItems.elements();

            while (iterator.hasMoreElements()) {
                scratchItem = (Item) iterator.nextElement();
                if (itemId == scratchItem.id) {
                    boolean ownEntry = true;
                    // Types 0 to 7 are the groups the four equipment filters list. Such an entry
                    // stacks only when its id is some unit's starting gear, so any other equipment
                    // id gets a fresh entry of its own, while every other type always stacks.
                    if (scratchItem.type == 0 || scratchItem.type == 1 || scratchItem.type == 2 || scratchItem.type == 3 || scratchItem.type == 4 || scratchItem.type == 5 || scratchItem.type == 6 || scratchItem.type == 7) {
                        for (int i = 0; i < units.length; ++i) {
                            // Reads all units without a null check, so every roster slot must be
                            // filled.
                            if (scratchItem.id == units[i].baseWeaponId || scratchItem.id == units[i].baseArmorId || scratchItem.id == units[i].baseAccessoryId || scratchItem.id == units[i].baseMagicId) {
                                ownEntry = false;
                                break;
                            }
                        }
                    } else {
                        ownEntry = false;
                    }

                    if (!ownEntry) {
                        addNew = false;
                        // The count stops at 99; a further copy is dropped without a new entry,
                        // since addNew is already false.
                        if (scratchItem.count < 99) {
                            ++scratchItem.count;
                        }
                    }
                    break;
                }
            }

            // Reached when nothing matched or the match was a non-starting equipment piece; setId
            // builds the new Item's data from the id.
            if (addNew) {
                scratchItem = new Item();
                scratchItem.setId(itemId);
                bagItems.addElement(scratchItem);
            }
        } else {
            scratchItem = new Item();
            scratchItem.setId(itemId);
            bagItems.addElement(scratchItem);
        }

        scratchItem = null;
    }

    /**
     * Same stacking rules as addItemById, but judged by the given item's own id and type, and when
     * no merge happens the given object itself joins the bag, so later changes to it show in the
     * bag.
     */
    public static void addItem(Item item) {
        boolean addNew = true;
        if (bagItems.size() != 0) {
            iterator = bagItems.elements();

            while (iterator.hasMoreElements()) {
                scratchItem = (Item) iterator.nextElement();
                if (item.id == scratchItem.id) {
                    boolean ownEntry = true;
                    // equipItem returns a removed worn piece through here: starting gear merges
                    // into its stack, any other piece comes back as its own entry with its gems
                    // and bonuses intact.
                    if (item.type == 0 || item.type == 1 || item.type == 2 || item.type == 3 || item.type == 4 || item.type == 5 || item.type == 6 || item.type == 7) {
                        for (int i = 0; i < units.length; ++i) {
                            if (item.id == units[i].baseWeaponId || item.id == units[i].baseArmorId || item.id == units[i].baseAccessoryId || item.id == units[i].baseMagicId) {
                                ownEntry = false;
                                break;
                            }
                        }
                    } else {
                        ownEntry = false;
                    }

                    if (!ownEntry) {
                        addNew = false;
                        if (scratchItem.count < 99) {
                            ++scratchItem.count;
                        }
                    }
                    break;
                }
            }

            if (addNew) {
                bagItems.addElement(item);
            }
        } else {
            bagItems.addElement(item);
        }

        scratchItem = null;
    }

    /**
     * Takes one unit of the first entry with this id: a count above 1 is lowered, otherwise the
     * entry leaves the bag. Nothing happens when the id is absent.
     */
    public static void removeItemById(short itemId) {
        iterator = bagItems.elements();

        while (iterator.hasMoreElements()) {
            scratchItem = (Item) iterator.nextElement();
            if (itemId == scratchItem.id) {
                if (scratchItem.count > 1) {
                    --scratchItem.count;
                } else {
                    bagItems.removeElement(scratchItem);
                }
                // Leaving the loop right after the removal means the enumeration is not advanced
                // over the changed Vector.
                break;
            }
        }

        scratchItem = null;
    }

    /**
     * Like removeItemById but matches the exact object, so among several equipment entries sharing
     * an id only the given piece is taken.
     */
    public static void removeItem(Item item) {
        iterator = bagItems.elements();

        while (iterator.hasMoreElements()) {
            scratchItem = (Item) iterator.nextElement();
            if (item == scratchItem) {
                if (scratchItem.count > 1) {
                    --scratchItem.count;
                } else {
                    bagItems.removeElement(scratchItem);
                }
                break;
            }
        }

        scratchItem = null;
    }

    /**
     * Checks identity, not id: a fresh Item built from the same id is not found.
     */
    public static boolean containsItem(Item item) {
        iterator = bagItems.elements();

        while (iterator.hasMoreElements()) {
            scratchItem = (Item) iterator.nextElement();
            if (item == scratchItem) {
                scratchItem = null;
                return true;
            }
        }

        scratchItem = null;
        return false;
    }

    /**
     * Rebuilds visibleItems for a weapon list picked by unitSlot. Below units.length it is that
     * unit's choice list; units.length lists pieces worn by the party and then bag weapons;
     * units.length + 1 lists only the bag weapons; + 2 lists bag weapons with a free socket; + 3
     * lists bag weapons holding at least one gem. Larger values leave the list empty.
     */
    public static void filterWeapons(int unitSlot) {
        if (!visibleItems.isEmpty()) {
            visibleItems.removeAllElements();
        }

        iterator = bagItems.elements();
        if (unitSlot < units.length) {
            if (units[unitSlot] != null && units[unitSlot].weapon != null) {
                // When the unit wears something other than its starting weapon, a fresh copy of
                // the starting weapon is row 0 and the worn piece row 1; otherwise the worn
                // starting weapon alone is row 0. drawBagList places its worn mark by this same
                // order.
                if (units[unitSlot].weaponId != units[unitSlot].baseWeaponId) {
                    scratchItem = new Item();
                    scratchItem.setId(units[unitSlot].baseWeaponId);
                    visibleItems.addElement(scratchItem);
                }

                visibleItems.addElement(units[unitSlot].weapon);
            }
        } else if (unitSlot == units.length) {
            for (int i = 0; i < partySize; ++i) {
                if (units[partyIds[i]] != null && units[partyIds[i]].weaponId != units[partyIds[i]].baseWeaponId) {
                    visibleItems.addElement(units[partyIds[i]].weapon);
                }
            }
        }

        // Bag pass: for a single unit only its weaponType qualifies, and the starting-weapon id is
        // skipped because that row is already built above from a fresh copy or the worn piece.
        while (iterator.hasMoreElements()) {
            scratchItem = (Item) iterator.nextElement();
            if (unitSlot < units.length) {
                if (scratchItem.type == units[unitSlot].weaponType && scratchItem.id != units[unitSlot].baseWeaponId) {
                    visibleItems.addElement(scratchItem);
                }
                continue;
            }
            // Covers both units.length and units.length + 1: weapon types 0 to 2, minus every
            // unit's starting-weapon id.
            if (unitSlot <= units.length + 1) {
                if (scratchItem.type != 0 && scratchItem.type != 1 && scratchItem.type != 2) {
                    continue;
                }
                int isBase = 0;
                for (int i = 0; i < units.length; ++i) {
                    if (scratchItem.id == units[i].baseWeaponId) {
                        isBase = 1;
                        break;
                    }
                }
                if (isBase == 0) {
                    visibleItems.addElement(scratchItem);
                }
                continue;
            }
            // A free socket needs socketCount above zero and socketsUsed below it, so an item with
            // no sockets never qualifies.
            if (unitSlot == units.length + 2) {
                if (scratchItem.type != 0 && scratchItem.type != 1 && scratchItem.type != 2 || scratchItem.socketCount <= 0 || scratchItem.socketsUsed >= scratchItem.socketCount) {
                    continue;
                }
                visibleItems.addElement(scratchItem);
                continue;
            }
            // For this list any weapon with socketsUsed above zero qualifies.
            if (unitSlot == units.length + 3 && (scratchItem.type == 0 || scratchItem.type == 1 || scratchItem.type == 2) && scratchItem.socketsUsed > 0) {
                visibleItems.addElement(scratchItem);
            }
        }

        scratchItem = null;
    }

    /**
     * Same layout as filterWeapons for armor, types 3 and 4, using the unit's armorType and
     * starting armor.
     */
    public static void filterArmors(int unitSlot) {
        if (!visibleItems.isEmpty()) {
            visibleItems.removeAllElements();
        }

        iterator = bagItems.elements();
        if (unitSlot < units.length) {
            if (units[unitSlot] != null && units[unitSlot].armor != null) {
                if (units[unitSlot].armorId != units[unitSlot].baseArmorId) {
                    scratchItem = new Item();
                    scratchItem.setId(units[unitSlot].baseArmorId);
                    visibleItems.addElement(scratchItem);
                }

                visibleItems.addElement(units[unitSlot].armor);
            }
        } else if (unitSlot == units.length) {
            for (int i = 0; i < partySize; ++i) {
                if (units[partyIds[i]] != null && units[partyIds[i]].armorId != units[partyIds[i]].baseArmorId) {
                    visibleItems.addElement(units[partyIds[i]].armor);
                }
            }
        }

        while (iterator.hasMoreElements()) {
            scratchItem = (Item) iterator.nextElement();
            if (unitSlot < units.length) {
                // Matches the unit's armorType exactly, the same field equipItem compares to
                // choose the armor slot.
                if (scratchItem.type == units[unitSlot].armorType && scratchItem.id != units[unitSlot].baseArmorId) {
                    visibleItems.addElement(scratchItem);
                }
                continue;
            }
            if (unitSlot <= units.length + 1) {
                if (scratchItem.type != 3 && scratchItem.type != 4) {
                    continue;
                }
                int isBase = 0;
                for (int i = 0; i < units.length; ++i) {
                    if (scratchItem.id == units[i].baseArmorId) {
                        isBase = 1;
                        break;
                    }
                }
                if (isBase == 0) {
                    visibleItems.addElement(scratchItem);
                }
                continue;
            }
            if (unitSlot == units.length + 2) {
                if (scratchItem.type != 3 && scratchItem.type != 4 || scratchItem.socketCount <= 0 || scratchItem.socketsUsed >= scratchItem.socketCount) {
                    continue;
                }
                visibleItems.addElement(scratchItem);
                continue;
            }
            if (unitSlot == units.length + 3 && (scratchItem.type == 3 || scratchItem.type == 4) && scratchItem.socketsUsed > 0) {
                visibleItems.addElement(scratchItem);
            }
        }

        scratchItem = null;
    }

    /**
     * Same layout as filterWeapons for accessories, types 5 and 6.
     */
    public static void filterAccessories(int unitSlot) {
        if (!visibleItems.isEmpty()) {
            visibleItems.removeAllElements();
        }

        iterator = bagItems.elements();
        if (unitSlot < units.length) {
            if (units[unitSlot] != null && units[unitSlot].accessory != null) {
                if (units[unitSlot].accessoryId != units[unitSlot].baseAccessoryId) {
                    scratchItem = new Item();
                    scratchItem.setId(units[unitSlot].baseAccessoryId);
                    visibleItems.addElement(scratchItem);
                }

                visibleItems.addElement(units[unitSlot].accessory);
            }
        } else if (unitSlot == units.length) {
            for (int i = 0; i < partySize; ++i) {
                if (units[partyIds[i]] != null && units[partyIds[i]].accessoryId != units[partyIds[i]].baseAccessoryId) {
                    visibleItems.addElement(units[partyIds[i]].accessory);
                }
            }
        }

        while (iterator.hasMoreElements()) {
            scratchItem = (Item) iterator.nextElement();
            if (unitSlot < units.length) {
                if (scratchItem.type == units[unitSlot].accessoryType && scratchItem.id != units[unitSlot].baseAccessoryId) {
                    visibleItems.addElement(scratchItem);
                }
                continue;
            }
            if (unitSlot <= units.length + 1) {
                if (scratchItem.type != 5 && scratchItem.type != 6) {
                    continue;
                }
                int isBase = 0;
                for (int i = 0; i < units.length; ++i) {
                    if (scratchItem.id == units[i].baseAccessoryId) {
                        isBase = 1;
                        break;
                    }
                }
                if (isBase == 0) {
                    visibleItems.addElement(scratchItem);
                }
                continue;
            }
            if (unitSlot == units.length + 2) {
                if (scratchItem.type != 5 && scratchItem.type != 6 || scratchItem.socketCount <= 0 || scratchItem.socketsUsed >= scratchItem.socketCount) {
                    continue;
                }
                visibleItems.addElement(scratchItem);
                continue;
            }
            if (unitSlot == units.length + 3 && (scratchItem.type == 5 || scratchItem.type == 6) && scratchItem.socketsUsed > 0) {
                visibleItems.addElement(scratchItem);
            }
        }

        scratchItem = null;
    }

    /**
     * Same layout as filterWeapons for magic, type 7.
     */
    public static void filterMagic(int unitSlot) {
        if (!visibleItems.isEmpty()) {
            visibleItems.removeAllElements();
        }

        iterator = bagItems.elements();
        if (unitSlot < units.length) {
            if (units[unitSlot] != null && units[unitSlot].magic != null) {
                if (units[unitSlot].magicId != units[unitSlot].baseMagicId) {
                    scratchItem = new Item();
                    scratchItem.setId(units[unitSlot].baseMagicId);
                    visibleItems.addElement(scratchItem);
                }

                visibleItems.addElement(units[unitSlot].magic);
            }
        } else if (unitSlot == units.length) {
            for (int i = 0; i < partySize; ++i) {
                if (units[partyIds[i]] != null && units[partyIds[i]].magicId != units[partyIds[i]].baseMagicId) {
                    visibleItems.addElement(units[partyIds[i]].magic);
                }
            }
        }

        while (iterator.hasMoreElements()) {
            scratchItem = (Item) iterator.nextElement();
            if (unitSlot < units.length) {
                if (scratchItem.type == units[unitSlot].magicType && scratchItem.id != units[unitSlot].baseMagicId) {
                    visibleItems.addElement(scratchItem);
                }
                continue;
            }
            if (unitSlot <= units.length + 1) {
                // Written as a nested test rather than the continue form of the other filters,
                // with the same result: only type 7 items that are no unit's starting magic.
                if (scratchItem.type == 7) {
                    int isBase = 0;
                    for (int i = 0; i < units.length; ++i) {
                        if (scratchItem.id == units[i].baseMagicId) {
                            isBase = 1;
                            break;
                        }
                    }
                    if (isBase == 0) {
                        visibleItems.addElement(scratchItem);
                    }
                }
                continue;
            }
            if (unitSlot == units.length + 2) {
                if (scratchItem.type == 7 && scratchItem.socketCount > 0 && scratchItem.socketsUsed < scratchItem.socketCount) {
                    visibleItems.addElement(scratchItem);
                }
                continue;
            }
            if (unitSlot == units.length + 3 && scratchItem.type == 7 && scratchItem.socketsUsed > 0) {
                visibleItems.addElement(scratchItem);
            }
        }

        scratchItem = null;
    }

    /**
     * Category 0 gathers the four types 13 to 16 together and categories 1 to 4 take one of them
     * each; any other category leaves visibleItems empty. Bag order is kept.
     */
    public static void filterByCategory(int category) {
        if (!visibleItems.isEmpty()) {
            visibleItems.removeAllElements();
        }

        for (int i = 0; i < bagItems.size(); ++i) {
            scratchItem = (Item) bagItems.elementAt(i);
            switch (category) {
                case 0:
                    if (scratchItem.type != 13 && scratchItem.type != 14 && scratchItem.type != 15 && scratchItem.type != 16) {
                        break;
                    }
                    visibleItems.addElement(scratchItem);
                    break;
                case 1:
                    if (scratchItem.type == 13) {
                        visibleItems.addElement(scratchItem);
                    }
                    break;
                case 2:
                    if (scratchItem.type == 14) {
                        visibleItems.addElement(scratchItem);
                    }
                    break;
                case 3:
                    if (scratchItem.type == 15) {
                        visibleItems.addElement(scratchItem);
                    }
                    break;
                case 4:
                    if (scratchItem.type == 16) {
                        visibleItems.addElement(scratchItem);
                    }
                    break;
                default:
                    break;
            }
        }

        scratchItem = null;
    }

    /**
     * Lists every bag entry of type 12 in bag order.
     */
    public static void filterKeyItems() {
        if (!visibleItems.isEmpty()) {
            visibleItems.removeAllElements();
        }

        for (int i = 0; i < bagItems.size(); ++i) {
            scratchItem = (Item) bagItems.elementAt(i);
            switch (scratchItem.type) {
                case 12:
                    visibleItems.addElement(scratchItem);
                    break;
                default:
                    break;
            }
        }

        scratchItem = null;
    }

    /**
     * Lists every bag entry of type 17 in bag order.
     */
    public static void filterOthers() {
        if (!visibleItems.isEmpty()) {
            visibleItems.removeAllElements();
        }

        for (int i = 0; i < bagItems.size(); ++i) {
            scratchItem = (Item) bagItems.elementAt(i);
            switch (scratchItem.type) {
                case 17:
                    visibleItems.addElement(scratchItem);
                    break;
                default:
                    break;
            }
        }

        scratchItem = null;
    }

    /**
     * Lists bag entries of types 8 to 11 in bag order.
     */
    public static void filterMaterials() {
        if (!visibleItems.isEmpty()) {
            visibleItems.removeAllElements();
        }

        for (int i = 0; i < bagItems.size(); ++i) {
            scratchItem = (Item) bagItems.elementAt(i);
            switch (scratchItem.type) {
                case 8:
                case 9:
                case 10:
                case 11:
                    visibleItems.addElement(scratchItem);
                    break;
                default:
                    break;
            }
        }

        scratchItem = null;
    }

    /**
     * entry[0] is an item id and entry[1] its type. A fresh Item is built from the id, so no bag
     * entry is shared. Entries of other types are ignored, and the same holds for the stock*
     * methods below.
     */
    public static void stockWeapons(short[] entry) {
        if (entry[1] == 0 || entry[1] == 1 || entry[1] == 2) {
            scratchItem = new Item();
            scratchItem.setId(entry[0]);
            // visibleItems is not cleared here, so rows from earlier calls stay and new ones
            // follow in call order.
            visibleItems.addElement(scratchItem);
        }

        scratchItem = null;
    }

    public static void stockArmors(short[] entry) {
        if (entry[1] == 3 || entry[1] == 4) {
            scratchItem = new Item();
            scratchItem.setId(entry[0]);
            visibleItems.addElement(scratchItem);
        }

        scratchItem = null;
    }

    public static void stockAccessories(short[] entry) {
        if (entry[1] == 5 || entry[1] == 6) {
            scratchItem = new Item();
            scratchItem.setId(entry[0]);
            visibleItems.addElement(scratchItem);
        }

        scratchItem = null;
    }

    public static void stockMagic(short[] entry) {
        if (entry[1] == 7) {
            scratchItem = new Item();
            scratchItem.setId(entry[0]);
            visibleItems.addElement(scratchItem);
        }

        scratchItem = null;
    }

    public static void stockMaterials(short[] entry) {
        if (entry[1] == 8 || entry[1] == 9 || entry[1] == 10 || entry[1] == 11) {
            scratchItem = new Item();
            scratchItem.setId(entry[0]);
            visibleItems.addElement(scratchItem);
        }

        scratchItem = null;
    }

    public static void stockGems(short[] entry) {
        if (entry[1] == 13 || entry[1] == 14 || entry[1] == 15 || entry[1] == 16) {
            scratchItem = new Item();
            scratchItem.setId(entry[0]);
            visibleItems.addElement(scratchItem);
        }

        scratchItem = null;
    }

    public static void stockKeyItems(short[] entry) {
        if (entry[1] == 12) {
            scratchItem = new Item();
            scratchItem.setId(entry[0]);
            visibleItems.addElement(scratchItem);
        }

        scratchItem = null;
    }

    /**
     * Replaces MissionScreen.menuEntries with a one-entry list holding 0, which drawOptionMenu
     * then shows as a single row.
     */
    public static void initOptionList() {
        MissionScreen.menuEntries = new int[1];
        MissionScreen.menuEntries[0] = 0;
    }

    /**
     * Puts a bag item on MissionScreen.selectedUnit: the slot is the first of weapon, armor,
     * accessory and magic whose type field equals item.type. The worn piece goes back to the bag
     * and its bonuses come off the unit, then the new piece leaves the bag and its bonuses go on.
     */
    public static void equipItem(Item item) {
        Item removed = null;
        if (item.type == MissionScreen.selectedUnit.weaponType) {
            removed = MissionScreen.selectedUnit.weapon;
            MissionScreen.selectedUnit.weapon = item;
            MissionScreen.selectedUnit.weaponId = item.id;
        } else if (item.type == MissionScreen.selectedUnit.armorType) {
            removed = MissionScreen.selectedUnit.armor;
            MissionScreen.selectedUnit.armor = item;
            MissionScreen.selectedUnit.armorId = item.id;
        } else if (item.type == MissionScreen.selectedUnit.accessoryType) {
            removed = MissionScreen.selectedUnit.accessory;
            MissionScreen.selectedUnit.accessory = item;
            MissionScreen.selectedUnit.accessoryId = item.id;
        } else if (item.type == MissionScreen.selectedUnit.magicType) {
            removed = MissionScreen.selectedUnit.magic;
            MissionScreen.selectedUnit.magic = item;
            MissionScreen.selectedUnit.magicId = item.id;
        }

        // Subtracting the old bonuses before adding the new keeps each stat equal to its own value
        // plus the bonuses of what is worn. Example: strength 30 with a +5 piece worn, swapped for
        // a +8 piece, gives 30 - 5 + 8 = 33.
        if (removed != null) {
            addItem(removed);
            MissionScreen.selectedUnit.maxHp -= removed.hpBonus;
            MissionScreen.selectedUnit.maxMp -= removed.mpBonus;
            MissionScreen.selectedUnit.strength -= removed.strengthBonus;
            MissionScreen.selectedUnit.defense -= removed.defenseBonus;
            MissionScreen.selectedUnit.intellect -= removed.intellectBonus;
            MissionScreen.selectedUnit.spirit -= removed.spiritBonus;
            MissionScreen.selectedUnit.agility -= removed.agilityBonus;
            MissionScreen.selectedUnit.luck -= removed.luckBonus;
            // magicPower is replaced, not summed: removing a type 7 piece sets it to 0 and
            // equipping one copies the piece's value.
            if (removed.type == 7) {
                MissionScreen.selectedUnit.magicPower = 0;
                MissionScreen.selectedUnit.magicBonus -= removed.magicBonus;
            }
        }

        // removeItem matches by object, so the exact piece chosen in the list leaves the bag; a
        // stacked entry only loses one from its count.
        removeItem(item);
        MissionScreen.selectedUnit.maxHp += item.hpBonus;
        MissionScreen.selectedUnit.maxMp += item.mpBonus;
        MissionScreen.selectedUnit.strength += item.strengthBonus;
        MissionScreen.selectedUnit.defense += item.defenseBonus;
        MissionScreen.selectedUnit.intellect += item.intellectBonus;
        MissionScreen.selectedUnit.spirit += item.spiritBonus;
        MissionScreen.selectedUnit.agility += item.agilityBonus;
        MissionScreen.selectedUnit.luck += item.luckBonus;
        if (item.type == 7) {
            MissionScreen.selectedUnit.magicPower = item.magicPower;
            MissionScreen.selectedUnit.magicBonus += item.magicBonus;
        }

        MissionScreen.selectedUnit.recalcStats();
        // hp and mp are clamped after recalcStats so a lower maxHp or maxMp from the swap does not
        // leave current values above the cap. Example: hp 120 with maxHp falling from 130 to 110
        // gives hp 110.
        MissionScreen.selectedUnit.hp = Math.max(0, Math.min(MissionScreen.selectedUnit.hp, MissionScreen.selectedUnit.maxHp));
        MissionScreen.selectedUnit.mp = (short) Math.max(0, Math.min(MissionScreen.selectedUnit.mp, MissionScreen.selectedUnit.maxMp));
    }

    /**
     * Uses one item on every Fighter in targets and then removes a single unit of it from the bag,
     * whatever the number of targets.
     */
    public static void applyItemToList(Vector targets, Item item) {
        for (int i = 0; i < targets.size(); ++i) {
            Fighter fighter = (Fighter) targets.elementAt(i);
            // Type 11 sets revived; the hp and mp change below still applies with its bonuses.
            if (item.type == 11) {
                fighter.revived = true;
            }

            // Type 10 raises the stats themselves for good, and for side 0 fighters recalcStats
            // then runs on the PartyMember. The hp and mp change below also applies, so with
            // hpBonus 20 a fighter at 90 of 100 ends at 110 of 120.
            if (item.type == 10) {
                if (item.hpBonus != 0) {
                    fighter.maxHp += item.hpBonus;
                }

                if (item.mpBonus != 0) {
                    fighter.maxMp += item.mpBonus;
                }

                if (item.strengthBonus != 0) {
                    fighter.strength += item.strengthBonus;
                }

                if (item.defenseBonus != 0) {
                    fighter.defense += item.defenseBonus;
                }

                if (item.intellectBonus != 0) {
                    fighter.intellect += item.intellectBonus;
                }

                if (item.spiritBonus != 0) {
                    fighter.spirit += item.spiritBonus;
                }

                if (item.agilityBonus != 0) {
                    fighter.agility += item.agilityBonus;
                }

                if (item.luckBonus != 0) {
                    fighter.luck += item.luckBonus;
                }

                if (fighter.side == 0) {
                    ((PartyMember) fighter).recalcStats();
                }
            }

            // type 12 items hurt instead of heal
            fighter.hp += item.type == 12 ? -item.hpBonus : item.hpBonus;
            fighter.mp += item.type == 12 ? -item.mpBonus : item.mpBonus;
            // Clamping to 0 and the maximum keeps a heal from passing the cap and a type 12 hit
            // from going below zero. Example: hpBonus 50 on 80 of 100 gives 130, clamped to 100.
            fighter.hp = Math.max(0, Math.min(fighter.hp, fighter.maxHp));
            fighter.mp = (short) Math.max(0, Math.min(fighter.mp, fighter.maxMp));
        }

        // Removes by id, so the first bag entry with this id loses one from its count even when
        // the item passed in is a different object.
        removeItemById(item.id);
    }

    /**
     * Sets a fresh Item built from the gem's id into host.sockets[socket], adds its stat bonuses
     * to the host and takes the gem out of the bag. Nothing changes when every socket is already
     * used.
     */
    public static void attachSubItem(Item host, int socket, Item gem) {
        if (host.socketsUsed < host.socketCount) {
            ++host.socketsUsed;
            // The copy means the socket does not share the bag object whose count removeItem
            // lowers below.
            Item copy = new Item();
            copy.setId(gem.id);
            host.sockets[socket] = copy;
            host.hpBonus += host.sockets[socket].hpBonus;
            host.mpBonus += host.sockets[socket].mpBonus;
            host.strengthBonus += host.sockets[socket].strengthBonus;
            host.defenseBonus += host.sockets[socket].defenseBonus;
            host.intellectBonus += host.sockets[socket].intellectBonus;
            host.spiritBonus += host.sockets[socket].spiritBonus;
            host.agilityBonus += host.sockets[socket].agilityBonus;
            host.luckBonus += host.sockets[socket].luckBonus;
            // magicPower is overwritten, so the host takes the last attached gem's value even when
            // it is 0.
            host.magicPower = host.sockets[socket].magicPower;
            host.magicBonus += host.sockets[socket].magicBonus;
            // removeItem matches by object, so gem must be the bag entry itself for it to leave
            // the bag; a copy would leave the bag unchanged.
            removeItem(gem);
        }
    }

    /**
     * Takes the gem at host.sockets[socket] off the host and subtracts its bonuses; the gem object
     * is not put back in the bag here. Nothing changes when no socket is used.
     */
    public static void detachSubItem(Item host, int socket) {
        if (host.socketsUsed > 0) {
            --host.socketsUsed;
            // Each bonus floors at 0. Example: strengthBonus 12, of which 8 came from this gem,
            // gives 4.
            host.hpBonus = (short) Math.max(0, host.hpBonus - host.sockets[socket].hpBonus);
            host.mpBonus = (short) Math.max(0, host.mpBonus - host.sockets[socket].mpBonus);
            host.strengthBonus = (short) Math.max(0, host.strengthBonus - host.sockets[socket].strengthBonus);
            host.defenseBonus = (short) Math.max(0, host.defenseBonus - host.sockets[socket].defenseBonus);
            host.intellectBonus = (short) Math.max(0, host.intellectBonus - host.sockets[socket].intellectBonus);
            host.spiritBonus = (short) Math.max(0, host.spiritBonus - host.sockets[socket].spiritBonus);
            host.agilityBonus = (short) Math.max(0, host.agilityBonus - host.sockets[socket].agilityBonus);
            host.luckBonus = (short) Math.max(0, host.luckBonus - host.sockets[socket].luckBonus);
            // magicPower resets only once the last gem is gone, since attachSubItem copied one
            // gem's value rather than summing.
            if (host.socketsUsed == 0) {
                host.magicPower = 0;
            }

            host.magicBonus = (byte) Math.max(0, host.magicBonus - host.sockets[socket].magicBonus);
            // Clearing the slot comes last because every line above reads host.sockets[socket].
            host.sockets[socket] = null;
        }
    }

    /**
     * Heals target by the sum of Combat.calcEffect over the action's target entries whose skill
     * kind is 1, capped at target.maxHp, and charges the caster the action's mpCost, floored at 0.
     */
    public void castHeal(Fighter caster, Fighter target, int actionId) {
        int healed = 0;

        // Entries of other kinds add nothing; with none of kind 1 the heal is 0 but the mp cost is
        // still paid.
        for (int i = 0; i < GameData.actions[actionId].targetCount; ++i) {
            if (GameData.skillDefs[GameData.actions[actionId].targets[i][0]].kind == 1) {
                healed += Combat.calcEffect(caster, GameData.actions[actionId].targets[i][1]);
            }
        }

        // Only the upper cap is applied here; a negative sum would lower hp.
        target.hp = Math.min(target.maxHp, target.hp + healed);
        caster.mp = (short) Math.max(0, caster.mp - GameData.actions[actionId].mpCost);
    }

    /**
     * Returns the integer square root of value by subtracting the odd numbers 3, 5, 7 and so on
     * from value - 1 and counting steps, since 1 + 3 + ... + (2k - 1) equals k squared. Zero or
     * negative input returns 0.
     */
    public static int isqrt(int value) {
        int rows = 0;
        int step = 3;
        // Example: value 10 becomes 9, then 6, 1 and -6 after three steps, giving 3; value 16 goes
        // 15, 12, 7, 0 and needs a fourth step to go negative, giving 4.
        value--;
        while (value >= 0) {
            value -= step;
            step += 2;
            rows++;
        }
        return rows;
    }

    /**
     * Draws the width by height region at (srcX, srcY) of a sprite sheet to (x, y) by clipping to
     * the target rectangle and shifting the whole image left and up by the source offset. The clip
     * stays set afterwards.
     */
    public static void drawClippedImage(Image image, int x, int y, int width, int height, int srcX, int srcY) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, 0);
    }

    // draws a pair of arrows that sway with the frame counter
    public static void drawSwayingIcon(Image image, int direction, int x, int y, int length, int anchors) {
        int width = image.getWidth();
        int height = image.getHeight();
        // The offset runs 0, 1, 2, 1, 0 px, changing every 3 frames over a 15-frame cycle.
        // frameCount / 3 % 5 gives 0 to 4, |2 - v| turns that into 2, 1, 0, 1, 2, and |that - 2|
        // gives the sway.
        int offset = Math.abs(Math.abs(2 - game.frameCount / 3 % 5) - 2);
        // drawRegion transform codes, two per direction: index direction * 2 is used for the first
        // arrow and direction * 2 + 1 for the second.
        int[] transforms = {0, 2, 2, 0, 5, 6, 7, 4};
        graphics.setClip(0, 0, 240, 320);
        // The anchor bits are the Graphics constants: LEFT (4) or TOP (16) draws the first arrow,
        // RIGHT (8) or BOTTOM (32) the second, so callers can show one end only. Directions 0 and
        // 1 move along x and 2 and 3 along y, since direction / 2 is 0 or 1.
        if ((anchors & 4) != 0 || (anchors & 0x10) != 0) {
            // The first arrow sits at (x, y) and backs off by offset; the second is placed length
            // - width px further along and moves out by offset. Example: direction 1, x 25, length
            // 125, width 10 and offset 2 put them at x 23 and 142.
            graphics.drawRegion(image, 0, 0, width, height, transforms[direction * 2], x - offset * (1 - direction / 2), y - offset * (direction / 2), 0);
        }

        if ((anchors & 8) != 0 || (anchors & 0x20) != 0) {
            graphics.drawRegion(image, 0, 0, width, height, transforms[direction * 2 + 1], x + (length - width + offset) * (1 - direction / 2), y + (length - height + offset) * (direction / 2), 0);
        }
    }

    /**
     * Draws text with its top-left at (x, y) when centered is 0, and horizontally centered on x
     * otherwise, since 17 is TOP | HCENTER.
     */
    public static void drawLabel(String text, int color, Font font, int x, int y, int centered) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);
        graphics.setFont(font);
        if (centered == 0) {
            graphics.drawString(text, x, y, 0);
        } else {
            graphics.drawString(text, x, y, 17);
        }
    }

    /**
     * Draws a list's text centered vertically in a box of the given height. The line count used is
     * min(frame rows, listSizes[list]) when the list has more than one frame row, else 1; align 0
     * anchors at x and other values at the box's middle. Example: height 32 with two lines gives y
     * + (32 - 32) / 2 + 2 = y + 2.
     */
    public static void drawListEntry(int x, int y, int width, int height, int list, int align, int anchor, int effect, int color, boolean shadow) {
        spriteRenderer.draw(listFrames[list], listSizes[list], listOffsets[list], align == 0 ? x : x + width / 2,
                y + (height - (listFrames[list].length > 1 ? listFrames[list].length < listSizes[list] ? listFrames[list].length : listSizes[list] : 1) * 16) / 2
                + 2, align, anchor, effect, color, shadow);
    }

    /**
     * Resets the clip first so an earlier drawClippedImage cannot cut the fill.
     */
    public static void fillRoundBox(int color, int x, int y, int width, int height, int arcWidth, int arcHeight) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);
        graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    /**
     * centered non-zero treats x as the middle of the rectangle, so it starts width / 2 to the
     * left.
     */
    public static void fillRectCentered(int color, int x, int y, int width, int height, int centered) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);
        if (centered == 0) {
            graphics.fillRect(x, y, width, height);
        } else {
            graphics.fillRect(x - width / 2, y, width, height);
        }
    }

    /**
     * Draws frame frameIndex of a four-frame strip and places numbers around it. layout 1 draws
     * first alone, ending at the frame's left edge for side 0 or starting at its right edge
     * otherwise; any other layout draws first before the frame and second after it.
     */
    public void drawNumberBadge(int x, int y, Image digits, Image frame, int layout, int side, int frameIndex, int first, int second) {
        int frameWidth = frame.getWidth() / 4;
        drawClippedImage(frame, x, y, frameWidth, frame.getHeight(), frameIndex * frameWidth, 0);
        if (layout == 1) {
            if (side == 0) {
                drawNumberRight(first, x, y, 0, digits);
            } else {
                drawNumberLeft(first, x + frameWidth, y, 0, digits);
            }
        } else {
            drawNumberRight(first, x, y, 0, digits);
            drawNumberLeft(second, x + frameWidth, y, 0, digits);
        }
    }

    // gauge bar filled by value / max
    public void drawGauge(int x, int y, int value, int max, int width, int height, int backColor, int fillColor, int shadeColor) {
        for (int i = 0; i < 2; ++i) {
            // i 0 puts a cap just left of x and i 1 puts one at x + width, just past the bar.
            drawClippedImage(iconImages[15], x - iconImages[15].getWidth() + i * (iconImages[15].getWidth() + width), y, iconImages[15].getWidth(),
                    iconImages[15].getHeight(), 0, 0);
        }

        fillRectCentered(backColor, x, y + (iconImages[15].getHeight() - height) / 2, width, height, 0);
        fillRectCentered(fillColor, x + 1, y + (iconImages[15].getHeight() - height) / 2 + 1, (width - 2) * value / max, height - 2, 0);
        fillRectCentered(16777215, x + 1, y + (iconImages[15].getHeight() - height) / 2 + 2, (width - 2) * value / max, 1, 0);
        fillRectCentered(shadeColor, x + 1, y + (iconImages[15].getHeight() - height) / 2 + (height - 2) - 3, (width - 2) * value / max, 2, 0);
    }

    /**
     * Draws value before divider frame 3 and max after it.
     */
    public void drawBadge(int x, int y, int value, int max) {
        drawNumberBadge(x, y, iconImages[16], iconImages[5], 2, -1, 3, value, max);
    }

    public void drawPlainWindow(int x, int y, int width, int height, int borderColor, int fillColor) {
        drawWindow(x, y, width, height, borderColor, fillColor, false, false);
    }

    public void drawMessage(int[][] text) {
        drawPlainWindow(5, 142, 230, 36, 1780285, 9919812);
        spriteRenderer.draw(text, 120, 154, 2, -1, 0, 16777215, true);
        // In mode 0, states 42 and 47 add arrows at both ends, and state 42 also shows
        // baseItem.forgeCost.
        if (mode == 0 && (state == 42 || state == 47)) {
            drawSmallIcon(0, 153, 0);
            drawSmallIcon(226, 153, 1);
            if (state == 42) {
                drawNumberLeft(baseItem.forgeCost, 88, 155, 0, iconImages[16]);
            }
        }
    }

    /**
     * Centers the window vertically: 16 px per line plus 20 px of border. Example: 3 lines give a
     * 68 px window at y (320 - 48 - 20) / 2 = 126.
     */
    public void drawTalkPanel(int[][][] lines) {
        drawPlainWindow(5, (320 - lines.length * 16 - 20) / 2, 230, lines.length * 16 + 20, 1780285, 9919812);
        for (int i = 0; i < lines.length; i++) {
            spriteRenderer.draw(lines[i], 120, (320 - lines.length * 16) / 2 + 2 + i * 16, 2, -1, 0, 16777215, true);
        }
    }

    /**
     * Label first, then PartyMember.gold drawn rightwards from 30 px right of it.
     */
    public void drawGold(int x, int y) {
        spriteRenderer.draw(spriteFrames[20][20], x, y, 0, 1, 0, 16767280, true);
        drawNumberLeft(PartyMember.gold, x + 30, y + 2, 0, iconImages[19]);
    }

    /**
     * Fighters on side 0 take their name from table 0 and all others from table 1, both by nameId.
     */
    public void drawFighterName(int x, int y, int align, int color, Fighter fighter) {
        if (fighter.side == 0) {
            spriteRenderer.draw(spriteFrames[0][fighter.nameId], x, y, align, 1, 0, color, true);
        } else {
            spriteRenderer.draw(spriteFrames[1][fighter.nameId], x, y, align, 1, 0, color, true);
        }
    }

    public void drawLevel(int level, int x, int y) {
        spriteRenderer.draw(spriteFrames[20][0], x, y, 0, 1, 0, 11005687, true);
        drawNumberLeft(level, x + 25, y + 1, 0, iconImages[16]);
    }

    /**
     * Still portraits cut a 63 by 72 frame from a column in iconImages[1] at row portraitId.
     * Animated party members always show frame 0 of their idle animation, while monsters keep the
     * frame drawAnimation returns so theirs advances call by call.
     */
    public void drawPortrait(int x, int y, Fighter fighter, boolean animated) {
        if (!animated) {
            drawClippedImage(iconImages[1], x, y, 63, 72, 0, 72 * fighter.portraitId);
        } else if (fighter.side == 0) {
            SpriteRenderer.cache.drawAnimation(x, y, ((PartyMember) fighter).idleAnimationId, 0, 0, true);
        } else {
            ((Monster) fighter).animationFrame = SpriteRenderer.cache.drawAnimation(x, y, ((Monster) fighter).animationId, 0, ((Monster) fighter).animationFrame, false);
        }
    }

    // hp and mp rows
    public void drawUnitStats(int x, int y, Fighter fighter) {
        // Two rows 18 px apart, row 0 for hp and row 1 for mp. The box in color 0 offset by 1 px
        // is drawn first as a shadow under the colored one, and drawBadge then writes the numbers
        // over the gauge.
        for (int row = 0; row < 2; row++) {
            fillRoundBox(0, x + 1, y + 1 + row * 18, 153, 16, 8, 8);
            fillRoundBox(5991574, x, y + row * 18, 153, 16, 8, 8);
            drawClippedImage(iconImages[4], x + 4, y + row * 18, 25, 14, 0, row * 14);
            drawGauge(x + 38, y + 3 + row * 18, row == 0 ? fighter.hp : fighter.mp, row == 0 ? fighter.maxHp : fighter.maxMp, 106, 11, 0,
                    row == 0 ? 15095853 : 1819340, row == 0 ? 8792333 : 1138052);
            drawBadge(x + 90, y + 4 + row * 18, row == 0 ? fighter.hp : fighter.mp, row == 0 ? fighter.maxHp : fighter.maxMp);
        }
    }

    /**
     * Draws a background tile, an optional icon centered on it, then text starting gap px right of
     * the tile. The text is moved by half the height difference so its middle lines up with the
     * tile's: textHeight 12 on a 14 px tile lowers it by 1 px.
     */
    public void drawSpriteFrame(int x, int y, Image background, int width, int height, int srcX, int srcY, Image icon, int iconWidth, int iconHeight, int iconSrcX,
            int iconSrcY, int[][] text, byte textHeight, int gap) {
        drawClippedImage(background, x, y, width, height, srcX, srcY);
        if (icon != null) {
            drawClippedImage(icon, x + (width - iconWidth) / 2, y + (height - iconHeight) / 2, iconWidth, iconHeight, iconSrcX, iconSrcY);
        }

        spriteRenderer.draw(text, x + width + gap, y - (textHeight - height) / 2, 0, -1, 0, 16777215, true);
    }

    public void drawMainMenu(int x, int y) {
        // animPhase 0 and 1 are used as they are, while higher values are shifted by
        // menuCursor. animFrame advances on every call, so animation speed follows the number
        // of calls per frame.
        SpriteRenderer.cache.drawAnimation(x, y, 395, game.mission.animPhase < 2 ? game.mission.animPhase : game.mission.animPhase + MissionScreen.menuCursor, game.mission.animFrame++, false);
        drawSmallIcon(0, 306, 0);
        drawSmallIcon(226, 306, 1);
    }

    /**
     * Fits whole rows into the area and centers what is left. Example: an area 154 by 76 with
     * content 142 wide and rows 16 high gives 4 rows per page, listOffsetX 6 and listOffsetY (76 %
     * 16) / 2 = 6.
     */
    public void computeListLayout(int areaWidth, int areaHeight, int contentWidth, int rowHeight) {
        this.rowsPerPage = areaHeight / rowHeight;
        this.listOffsetX = (areaWidth - contentWidth) / 2 < 0 ? 0 : (areaWidth - contentWidth) / 2;
        this.listOffsetY = areaHeight % rowHeight / 2;
    }

    /**
     * Builds the frames of one list from text at the given width and resets its offset to 0;
     * allocateLists must have sized the arrays first.
     */
    public void setListFrames(int[][] text, int width, int lines, int list) {
        listFrames[list] = spriteRenderer.buildFrames(text, width);
        listSizes[list] = spriteRenderer.countRows(lines);
        listOffsets[list] = 0;
    }

    /**
     * Replaces all three arrays, dropping every list built before.
     */
    public void allocateLists(int count) {
        listFrames = new int[count][][][];
        listSizes = new int[count];
        listOffsets = new int[count];
    }

    public void drawItemList(int x, int y, int count, int cursor, int scroll) {
        for (int row = 0; row < count; ++row) {
            if (row == cursor - scroll) {
                fillRectCentered(5991574, x + this.listOffsetX, y + this.listOffsetY + row * 2 * 16, 142, 32, 0);
                spriteRenderer.draw(listFrames[row + scroll], listSizes[row + scroll], listOffsets[row + scroll], x + this.listOffsetX + 72,
                        y + this.listOffsetY + row * 2 * 16 + (32 - (listFrames[row + scroll].length > 1 ? listSizes[row + scroll] : 1) * 16) / 2 + 2, 2,
                        -1, 0, 16777215, true);
                // The pointer moves left by 1 px and back every 3 frames, since frameCount / 3 % 2
                // alternates 0 and 1.
                drawClippedImage(iconImages[12], x - game.frameCount / 3 % 2, y + this.listOffsetY + row * 2 * 16 + 10, 9, 11, 0, 0);
            } else {
                spriteRenderer.draw(listFrames[row + scroll], listSizes[row + scroll], listOffsets[row + scroll], x + this.listOffsetX + 72,
                        y + this.listOffsetY + row * 2 * 16 + (32 - (listFrames[row + scroll].length > 1 ? listSizes[row + scroll] : 1) * 16) / 2 + 2, 2,
                        -1, 0, 16777215, true);
            }

            // Stops at rowsPerPage rows even when count is larger, so the full list length can be
            // passed as count.
            if (row == this.rowsPerPage - 1) {
                break;
            }
        }
    }

    public void drawMissionList(int x, int y, int count, int cursor, int scroll, short[] ids) {
        // Single-line variant: 16 px rows with names from spriteFrames[11] by mission id, under the
        // same rowsPerPage cap.
        for (int row = 0; row < count; ++row) {
            short id = ids[scroll + row];
            if (row == cursor - scroll) {
                fillRectCentered(5991574, x + this.listOffsetX, y + this.listOffsetY + row * 16, 144, 16, 0);
                spriteRenderer.draw(spriteFrames[11][id], x + this.listOffsetX + 72, y + this.listOffsetY + row * 16 + 2, 2, -1, 0, 16777215, true);
                drawClippedImage(iconImages[12], x + 5 - game.frameCount / 3 % 2, y + this.listOffsetY + row * 16 + 2, 9, 11, 0, 0);
            } else {
                spriteRenderer.draw(spriteFrames[11][id], x + this.listOffsetX + 72, y + this.listOffsetY + row * 16 + 2, 2, -1, 0, 16777215, true);
            }

            if (row == this.rowsPerPage - 1) {
                break;
            }
        }
    }

    /**
     * Draws the entries of an Item array in 16 px rows, each with its name and then a price badge
     * to the right of a frame; only the cursor row is highlighted.
     */
    public void drawItemSlots(int x, int y, int count, int cursor, int scroll, Item[] items) {
        for (int row = 0; row < count; ++row) {
            if (row == cursor - scroll) {
                fillRectCentered(5991574, x + this.listOffsetX, y + this.listOffsetY + row * 16, 82, 16, 0);
            }

            // Shows each item's price next to its name.
            spriteRenderer.draw(spriteFrames[4][items[row + scroll].id], x + this.listOffsetX, y + this.listOffsetY + row * 16 + 2, 0, -1, 0, 16777215, true);
            drawNumberBadge(x + this.listOffsetX + 63, y + this.listOffsetY + row * 16 + 3, iconImages[16], iconImages[5], 1, 1, 2, items[row + scroll].price, -1);
            if (row == this.rowsPerPage - 1) {
                break;
            }
        }
    }

    /**
     * Column 0 of each skills row is an action id; its kind picks a 14 px icon and its mpCost is
     * drawn right-aligned at the row's end.
     */
    public void drawSkillRows(int x, int y, int count, int cursor, int scroll, short[][] skills) {
        for (int row = 0; row < count; ++row) {
            if (row == cursor - scroll) {
                fillRectCentered(5991574, x + this.listOffsetX, y + this.listOffsetY + row * 16, 144, 16, 0);
                drawSpriteFrame(x + this.listOffsetX + 14, y + this.listOffsetY + 1 + row * 16, iconImages[11], 14, 14, GameData.actions[skills[row + scroll][0]].kind * 14, 0, null,
                        0, 0, 0, 0, spriteFrames[2][skills[row + scroll][0]], (byte) 12, 4);
                drawClippedImage(iconImages[12], x + 8 - game.frameCount / 3 % 2, y + this.listOffsetY + row * 16 + 2, 9, 11, 0, 0);
            } else {
                drawSpriteFrame(x + this.listOffsetX + 14, y + this.listOffsetY + 1 + row * 16, iconImages[11], 14, 14, GameData.actions[skills[row + scroll][0]].kind * 14, 0, null,
                        0, 0, 0, 0, spriteFrames[2][skills[row + scroll][0]], (byte) 12, 4);
            }

            drawNumberRight(GameData.actions[skills[row + scroll][0]].mpCost, x + this.listOffsetX + 142, y + this.listOffsetY + row * 16 + 3, 0, iconImages[16]);
            if (row == this.rowsPerPage - 1) {
                break;
            }
        }
    }

    /**
     * Draws bag rows with icon and name, then per state a count badge, a worn mark or nothing at
     * the right. An empty list still shows the highlight and pointer on the first row so the
     * cursor stays visible.
     */
    public void drawBagList(int x, int y, int count, int cursor, int scroll, Vector items) {
        if (count == 0) {
            fillRectCentered(5991574, x + this.listOffsetX, y + this.listOffsetY, 144, 16, 0);
            drawClippedImage(iconImages[12], x + 8 - game.frameCount / 3 % 2, y + this.listOffsetY + 2, 9, 11, 0, 0);
            return;
        }
        for (int row = 0; row < count; ++row) {
            Item item = (Item) items.elementAt(scroll + row);
            if (row == cursor - scroll) {
                fillRectCentered(5991574, x + this.listOffsetX, y + this.listOffsetY + row * 16, 144, 16, 0);
                drawSpriteFrame(x + this.listOffsetX + 16, y + this.listOffsetY + row * 16, iconImages[10], 16, 16, item.iconIndex * 16, 0, null, 0, 0, 0, 0,
                        spriteFrames[4][item.id], (byte) 12, 4);
                drawClippedImage(iconImages[12], x + 8 - game.frameCount / 3 % 2, y + this.listOffsetY + row * 16 + 2, 9, 11, 0, 0);
            } else {
                drawSpriteFrame(x + this.listOffsetX + 16, y + this.listOffsetY + row * 16, iconImages[10], 16, 16, item.iconIndex * 16, 0, null, 0, 0, 0, 0,
                        spriteFrames[4][item.id], (byte) 12, 4);
            }

            // State 15 reads MissionScreen.equipSlot 0 to 3 as weapon, armor, accessory or magic,
            // matching the filter* list shown.
            if (mode == 0 && state == 15) {
                switch (MissionScreen.equipSlot) {
                    // In the equip list (state 15) the worn item's row follows the filter*
                    // order. When starting gear is worn it is row 0. Otherwise row 0 is the
                    // starting gear, shown with no count, and row 1 is the worn item.
                    case 0:
                        if (MissionScreen.selectedUnit.weaponId == MissionScreen.selectedUnit.baseWeaponId) {
                            this.drawEquipRow(row, scroll, x, y, item.count, 0);
                            break;
                        }
                        this.drawEquipRow(row, scroll, x, y, item.count, 1);
                        break;
                    case 1:
                        if (MissionScreen.selectedUnit.armorId == MissionScreen.selectedUnit.baseArmorId) {
                            this.drawEquipRow(row, scroll, x, y, item.count, 0);
                            break;
                        }
                        this.drawEquipRow(row, scroll, x, y, item.count, 1);
                        break;
                    case 2:
                        if (MissionScreen.selectedUnit.accessoryId == MissionScreen.selectedUnit.baseAccessoryId) {
                            this.drawEquipRow(row, scroll, x, y, item.count, 0);
                            break;
                        }
                        this.drawEquipRow(row, scroll, x, y, item.count, 1);
                        break;
                    case 3:
                        if (MissionScreen.selectedUnit.magicId == MissionScreen.selectedUnit.baseMagicId) {
                            this.drawEquipRow(row, scroll, x, y, item.count, 0);
                            break;
                        }
                        this.drawEquipRow(row, scroll, x, y, item.count, 1);
                        break;
                    default:
                        break;
                }
            } else if (mode == 0 && (state == 16 || state == 26 || state == 28 || state == 31 || state == 25 || state == 29
                    || state == 27 || state == 30)) {
                switch (listTab) {
                    case 0:
                        if (state != 26 && state != 25 && state != 29 && state != 27 && state != 28 && state != 30 && state != 31) {
                            // Counts party members wearing non-starting gear in this group, which
                            // equals the number of worn rows the party-wide filter puts first.
                            int equipped = 0;
                            for (int i = 0; i < partySize; i++) {
                                if (units[partyIds[i]].weaponId != units[partyIds[i]].baseWeaponId) {
                                    equipped++;
                                }
                            }
                            this.drawEquipRowAlt(row, scroll, x, y, item.count, equipped);
                            break;
                        }
                        if (state != 25 && state != 29 && state != 27 && state != 30) {
                            drawNumberBadge(x + this.listOffsetX + 121, y + this.listOffsetY + row * 16 + 3, iconImages[16], iconImages[5], 1, 1, 2, item.count, -1);
                        }
                        break;
                    case 1:
                        if (state != 26 && state != 25 && state != 29 && state != 27 && state != 28 && state != 30 && state != 31) {
                            int equipped = 0;
                            for (int i = 0; i < partySize; i++) {
                                if (units[partyIds[i]].armorId != units[partyIds[i]].baseArmorId) {
                                    equipped++;
                                }
                            }
                            this.drawEquipRowAlt(row, scroll, x, y, item.count, equipped);
                            break;
                        }
                        if (state != 25 && state != 29 && state != 27 && state != 30) {
                            drawNumberBadge(x + this.listOffsetX + 121, y + this.listOffsetY + row * 16 + 3, iconImages[16], iconImages[5], 1, 1, 2, item.count, -1);
                        }
                        break;
                    case 2:
                        if (state != 26 && state != 25 && state != 29 && state != 27 && state != 28 && state != 30 && state != 31) {
                            int equipped = 0;
                            for (int i = 0; i < partySize; i++) {
                                if (units[partyIds[i]].accessoryId != units[partyIds[i]].baseAccessoryId) {
                                    equipped++;
                                }
                            }
                            this.drawEquipRowAlt(row, scroll, x, y, item.count, equipped);
                            break;
                        }
                        if (state != 25 && state != 29 && state != 27 && state != 30) {
                            drawNumberBadge(x + this.listOffsetX + 121, y + this.listOffsetY + row * 16 + 3, iconImages[16], iconImages[5], 1, 1, 2, item.count, -1);
                        }
                        break;
                    case 3:
                        if (state != 26 && state != 25 && state != 29 && state != 27 && state != 28 && state != 30 && state != 31) {
                            int equipped = 0;
                            for (int i = 0; i < partySize; i++) {
                                if (units[partyIds[i]].magicId != units[partyIds[i]].baseMagicId) {
                                    equipped++;
                                }
                            }
                            this.drawEquipRowAlt(row, scroll, x, y, item.count, equipped);
                            break;
                        }
                        if (state != 25 && state != 29 && state != 27 && state != 30) {
                            drawNumberBadge(x + this.listOffsetX + 121, y + this.listOffsetY + row * 16 + 3, iconImages[16], iconImages[5], 1, 1, 2, item.count, -1);
                        }
                        break;
                    // Tabs 4 to 7 have no worn rows, so only the count shows, except in states 25,
                    // 27, 29 and 30.
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        if (state != 25 && state != 29 && state != 27 && state != 30) {
                            drawNumberBadge(x + this.listOffsetX + 121, y + this.listOffsetY + row * 16 + 3, iconImages[16], iconImages[5], 1, 1, 2, item.count, -1);
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // Outside those states every row shows its count.
                drawNumberBadge(x + this.listOffsetX + 121, y + this.listOffsetY + row * 16 + 3, iconImages[16], iconImages[5], 1, 1, 2, item.count, -1);
            }

            if (row == this.rowsPerPage - 1) {
                break;
            }
        }
    }

    /**
     * Marks row equippedIndex as worn and shows counts only after it. Example: equippedIndex 1,
     * with starting gear at row 0 and the worn piece at row 1, leaves row 0 bare, marks row 1 and
     * shows counts from row 2 on.
     */
    private void drawEquipRow(int row, int scroll, int x, int y, byte count, int equippedIndex) {
        if (row + scroll == equippedIndex) {
            drawClippedImage(iconImages[23], x + this.listOffsetX + 121, y + this.listOffsetY + row * 16 + 2, 11, 11, 0, 0);
        } else if (row + scroll > equippedIndex) {
            drawNumberBadge(x + this.listOffsetX + 121, y + this.listOffsetY + row * 16 + 3, iconImages[16], iconImages[5], 1, 1, 2, count, -1);
        }
    }

    /**
     * Marks the first equippedCount rows as worn and shows counts for the rest. Example: two
     * members with non-starting weapons mark rows 0 and 1.
     */
    private void drawEquipRowAlt(int row, int scroll, int x, int y, byte count, int equippedCount) {
        if (row + scroll < equippedCount) {
            drawClippedImage(iconImages[23], x + this.listOffsetX + 121, y + this.listOffsetY + row * 16 + 2, 11, 11, 0, 0);
        } else {
            drawNumberBadge(x + this.listOffsetX + 121, y + this.listOffsetY + row * 16 + 3, iconImages[16], iconImages[5], 1, 1, 2, count, -1);
        }
    }

    /**
     * With descriptionMode 0 shows the item's positive bonuses in a two-column grid, at most four;
     * any other mode shows list 0's text instead.
     */
    public void drawItemStats(int x, int y, Item item) {
        if (item.descriptionMode == 0) {
            int left = x + 16;
            int top = y + 143;
            int shown = 0;
            int slot = 0;
            // the panel has room for four bonuses
            if (item.hpBonus > 0) {
                // Grid position from slot: column slot % 2 is 72 px wide and row slot / 2 is 15 px
                // tall, so slots 0 to 3 land at (0, 0), (72, 0), (0, 15) and (72, 15). The icon
                // strip goes down 14 px per stat: hp 0, mp 14, strength 28, defense 42, intellect
                // 56, spirit 70, agility 84, luck 98.
                fillRectCentered(15248741, left + 28 + 72 * (slot % 2), top + 15 * (slot / 2), 42, 14, 0);
                drawClippedImage(iconImages[4], left + 72 * (slot % 2), top + 15 * (slot / 2), 26, 14, 0, 0);
                drawNumberLeft(item.hpBonus, left + 35 + 72 * (slot % 2), top + 3 + 15 * (slot / 2), 0, iconImages[16]);
                slot++;
                if (++shown >= 4) {
                    return;
                }
            }

            if (item.mpBonus > 0) {
                fillRectCentered(15248741, left + 28 + 72 * (slot % 2), top + 15 * (slot / 2), 42, 14, 0);
                drawClippedImage(iconImages[4], left + 72 * (slot % 2), top + 15 * (slot / 2), 26, 14, 0, 14);
                drawNumberLeft(item.mpBonus, left + 35 + 72 * (slot % 2), top + 3 + 15 * (slot / 2), 0, iconImages[16]);
                slot++;
                if (++shown >= 4) {
                    return;
                }
            }

            if (item.strengthBonus > 0) {
                fillRectCentered(15248741, left + 28 + 72 * (slot % 2), top + 15 * (slot / 2), 42, 14, 0);
                drawClippedImage(iconImages[4], left + 72 * (slot % 2), top + 15 * (slot / 2), 26, 14, 0, 28);
                drawNumberLeft(item.strengthBonus, left + 35 + 72 * (slot % 2), top + 3 + 15 * (slot / 2), 0, iconImages[16]);
                slot++;
                if (++shown >= 4) {
                    return;
                }
            }

            if (item.defenseBonus > 0) {
                fillRectCentered(15248741, left + 28 + 72 * (slot % 2), top + 15 * (slot / 2), 42, 14, 0);
                drawClippedImage(iconImages[4], left + 72 * (slot % 2), top + 15 * (slot / 2), 26, 14, 0, 42);
                drawNumberLeft(item.defenseBonus, left + 35 + 72 * (slot % 2), top + 3 + 15 * (slot / 2), 0, iconImages[16]);
                slot++;
                if (++shown >= 4) {
                    return;
                }
            }

            if (item.intellectBonus > 0) {
                fillRectCentered(15248741, left + 28 + 72 * (slot % 2), top + 15 * (slot / 2), 42, 14, 0);
                drawClippedImage(iconImages[4], left + 72 * (slot % 2), top + 15 * (slot / 2), 26, 14, 0, 56);
                drawNumberLeft(item.intellectBonus, left + 35 + 72 * (slot % 2), top + 3 + 15 * (slot / 2), 0, iconImages[16]);
                slot++;
                if (++shown >= 4) {
                    return;
                }
            }

            if (item.spiritBonus > 0) {
                fillRectCentered(15248741, left + 28 + 72 * (slot % 2), top + 15 * (slot / 2), 42, 14, 0);
                drawClippedImage(iconImages[4], left + 72 * (slot % 2), top + 15 * (slot / 2), 26, 14, 0, 70);
                drawNumberLeft(item.spiritBonus, left + 35 + 72 * (slot % 2), top + 3 + 15 * (slot / 2), 0, iconImages[16]);
                slot++;
                if (++shown >= 4) {
                    return;
                }
            }

            if (item.agilityBonus > 0) {
                fillRectCentered(15248741, left + 28 + 72 * (slot % 2), top + 15 * (slot / 2), 42, 14, 0);
                drawClippedImage(iconImages[4], left + 72 * (slot % 2), top + 15 * (slot / 2), 26, 14, 0, 84);
                drawNumberLeft(item.agilityBonus, left + 35 + 72 * (slot % 2), top + 3 + 15 * (slot / 2), 0, iconImages[16]);
                slot++;
                if (++shown >= 4) {
                    return;
                }
            }

            if (item.luckBonus > 0) {
                fillRectCentered(15248741, left + 28 + 72 * (slot % 2), top + 15 * (slot / 2), 42, 14, 0);
                drawClippedImage(iconImages[4], left + 72 * (slot % 2), top + 15 * (slot / 2), 26, 14, 0, 98);
                drawNumberLeft(item.luckBonus, left + 35 + 72 * (slot % 2), top + 3 + 15 * (slot / 2), 0, iconImages[16]);
                slot++;
                if (++shown >= 4) {
                    return;
                }
            }
        } else {
            // Places list 0's text in the panel box, 17 px right of x.
            drawListEntry(x + 11 + 6, y + 142, 142, 32, 0, 0, -1, 0, 16777215, true);
        }
    }

    /**
     * Draws the full panel only for Item entries; any other non-null object gets the window and
     * title alone, and null draws nothing.
     */
    public void drawItemDetail(int x, int y, Object entry) {
        if (entry != null) {
            drawWindow(x, y, 176, 204, 1780285, 2837614, true, true);
            fillRectCentered(1780285, x + 10, y + 10, 156, 10, 0);
            spriteRenderer.draw(spriteFrames[20][21], x + 88, y + 7, 2, 1, 0, 16041772, true);
            if (entry instanceof Item) {
                drawBox(x + 11, y + 24, 154, 69, 16762514, 9919812, iconImages[2]);
                drawItemBreakdown((Item) entry, x + 16, y + 29);
                drawBox(x + 20, y + 95, 136, 23, 16758802, 2837614, null);
                // Shows the gem in MissionScreen.gemSlot when the item has sockets and that
                // socket is filled.
                if (((Item) entry).sockets != null && ((Item) entry).sockets[MissionScreen.gemSlot] != null) {
                    spriteRenderer.draw(spriteFrames[20][16], x + 40, y + 101, 0, 1, 0, 16041772, true);
                    spriteRenderer.draw(spriteFrames[4][((Item) entry).sockets[MissionScreen.gemSlot].id], x + 75, y + 101, 0, -1, 0, 16777215, true);
                }

                drawBox(x + 11, y + 120, 154, 68, 16762514, 9919812, iconImages[2]);
                drawListEntry(x + 11 + 6, y + 122, 142, 64, 0, 0, -1, 0, 16777215, true);
            }
        }
    }

    /**
     * Same grid as drawItemStats without the four-entry cap, so up to eight bonuses fill four
     * rows.
     */
    public void drawItemBreakdown(Item item, int x, int y) {
        if (item != null) {
            int slot = 0;
            if (item.hpBonus > 0) {
                fillRectCentered(15248741, x + 28 + 72 * (slot % 2), y + 15 * (slot / 2), 42, 14, 0);
                drawClippedImage(iconImages[4], x + 72 * (slot % 2), y + 15 * (slot / 2), 26, 14, 0, 0);
                drawNumberLeft(item.hpBonus, x + 35 + 72 * (slot % 2), y + 3 + 15 * (slot / 2), 0, iconImages[16]);
                slot++;
            }

            if (item.mpBonus > 0) {
                fillRectCentered(15248741, x + 28 + 72 * (slot % 2), y + 15 * (slot / 2), 42, 14, 0);
                drawClippedImage(iconImages[4], x + 72 * (slot % 2), y + 15 * (slot / 2), 26, 14, 0, 14);
                drawNumberLeft(item.mpBonus, x + 35 + 72 * (slot % 2), y + 3 + 15 * (slot / 2), 0, iconImages[16]);
                slot++;
            }

            if (item.strengthBonus > 0) {
                fillRectCentered(15248741, x + 28 + 72 * (slot % 2), y + 15 * (slot / 2), 42, 14, 0);
                drawClippedImage(iconImages[4], x + 72 * (slot % 2), y + 15 * (slot / 2), 26, 14, 0, 28);
                drawNumberLeft(item.strengthBonus, x + 35 + 72 * (slot % 2), y + 3 + 15 * (slot / 2), 0, iconImages[16]);
                slot++;
            }

            if (item.defenseBonus > 0) {
                fillRectCentered(15248741, x + 28 + 72 * (slot % 2), y + 15 * (slot / 2), 42, 14, 0);
                drawClippedImage(iconImages[4], x + 72 * (slot % 2), y + 15 * (slot / 2), 26, 14, 0, 42);
                drawNumberLeft(item.defenseBonus, x + 35 + 72 * (slot % 2), y + 3 + 15 * (slot / 2), 0, iconImages[16]);
                slot++;
            }

            if (item.intellectBonus > 0) {
                fillRectCentered(15248741, x + 28 + 72 * (slot % 2), y + 15 * (slot / 2), 42, 14, 0);
                drawClippedImage(iconImages[4], x + 72 * (slot % 2), y + 15 * (slot / 2), 26, 14, 0, 56);
                drawNumberLeft(item.intellectBonus, x + 35 + 72 * (slot % 2), y + 3 + 15 * (slot / 2), 0, iconImages[16]);
                slot++;
            }

            if (item.spiritBonus > 0) {
                fillRectCentered(15248741, x + 28 + 72 * (slot % 2), y + 15 * (slot / 2), 42, 14, 0);
                drawClippedImage(iconImages[4], x + 72 * (slot % 2), y + 15 * (slot / 2), 26, 14, 0, 70);
                drawNumberLeft(item.spiritBonus, x + 35 + 72 * (slot % 2), y + 3 + 15 * (slot / 2), 0, iconImages[16]);
                slot++;
            }

            if (item.agilityBonus > 0) {
                fillRectCentered(15248741, x + 28 + 72 * (slot % 2), y + 15 * (slot / 2), 42, 14, 0);
                drawClippedImage(iconImages[4], x + 72 * (slot % 2), y + 15 * (slot / 2), 26, 14, 0, 84);
                drawNumberLeft(item.agilityBonus, x + 35 + 72 * (slot % 2), y + 3 + 15 * (slot / 2), 0, iconImages[16]);
                slot++;
            }

            if (item.luckBonus > 0) {
                fillRectCentered(15248741, x + 28 + 72 * (slot % 2), y + 15 * (slot / 2), 42, 14, 0);
                drawClippedImage(iconImages[4], x + 72 * (slot % 2), y + 15 * (slot / 2), 26, 14, 0, 98);
                drawNumberLeft(item.luckBonus, x + 35 + 72 * (slot % 2), y + 3 + 15 * (slot / 2), 0, iconImages[16]);
                slot++;
            }
        }
    }

    public void drawMoneyCount(int x, int y) {
        drawClippedImage(iconImages[14], x, y, 71, 13, 0, 0);
    }

    public void drawSmallIcon(int x, int y, int frame) {
        drawClippedImage(iconImages[3], x, y, 14, 14, 0, frame * 14);
    }

    /**
     * Four 28 px corner pieces cut from one strip of iconImages[18], at source x 0, 28, 56 and 84.
     */
    public void drawHud() {
        drawClippedImage(iconImages[18], 5, 287, 28, 28, 56, 0);
        drawClippedImage(iconImages[18], 207, 287, 28, 28, 84, 0);
        drawClippedImage(iconImages[18], 5, 5, 28, 28, 0, 0);
        drawClippedImage(iconImages[18], 207, 5, 28, 28, 28, 0);
    }

    /**
     * Builds a frame from nested fills, each 1 px inside the last, then the rounded fill 10 px in
     * and corner pieces. withSoftKeys first adds four 110 by 122 pieces of iconImages[17] around
     * the window, and decorated adds the small end icons along the bottom.
     */
    public void drawWindow(int x, int y, int width, int height, int borderColor, int fillColor, boolean decorated, boolean withSoftKeys) {
        if (withSoftKeys) {
            graphics.setClip(0, 0, 240, 320);
            graphics.drawRegion(iconImages[17], 0, 0, 110, 122, 0, x - 22, y - 20, 0);
            graphics.drawRegion(iconImages[17], 0, 0, 110, 122, 2, x + 88, y - 20, 0);
            graphics.drawRegion(iconImages[17], 0, 0, 110, 122, 1, x - 22, y + 102, 0);
            graphics.drawRegion(iconImages[17], 0, 0, 110, 122, 3, x + 88, y + 102, 0);
        }

        fillRectCentered(0, x, y, width, height, 0);
        fillRectCentered(11321295, x + 1, y + 1, width - 2, height - 2, 0);
        fillRectCentered(3492959, x + 2, y + 2, width - 4, height - 4, 0);
        fillRectCentered(9802911, x + 3, y + 3, width - 6, height - 6, 0);
        fillRectCentered(0, x + 4, y + 4, width - 8, height - 8, 0);
        fillRectCentered(borderColor, x + 5, y + 5, width - 10, height - 10, 0);
        fillRoundBox(fillColor, x + 10, y + 10, width - 20, height - 20, 8, 8);
        // The same 19 by 12 corner image is drawn four times with transforms 0, 2, 1 and 3, one
        // per corner.
        graphics.drawRegion(iconImages[8], 0, 0, 19, 12, 0, x - 5, y - 1, 0);
        graphics.drawRegion(iconImages[8], 0, 0, 19, 12, 2, x + width - 14, y - 1, 0);
        graphics.drawRegion(iconImages[8], 0, 0, 19, 12, 1, x - 5, y + height - 11, 0);
        graphics.drawRegion(iconImages[8], 0, 0, 19, 12, 3, x + width - 14, y + height - 11, 0);
        if (decorated) {
            drawSmallIcon(x, y + height - 14, 0);
            drawSmallIcon(x + width - 14, y + height - 14, 1);
        }
    }

    /**
     * Layered rectangle with an optional corner image placed at all four corners; a null corner
     * draws the plain box.
     */
    public void drawBox(int x, int y, int width, int height, int borderColor, int fillColor, Image corner) {
        fillRectCentered(0, x, y, width, height, 0);
        fillRectCentered(borderColor, x + 1, y + 1, width - 2, height - 2, 0);
        fillRectCentered(2562101, x + 2, y + 2, width - 4, height - 4, 0);
        fillRectCentered(fillColor, x + 4, y + 4, width - 8, height - 8, 0);
        if (corner != null) {
            graphics.drawRegion(corner, 0, 0, corner.getWidth(), corner.getHeight(), 0, x, y, 0);
            graphics.drawRegion(corner, 0, 0, corner.getWidth(), corner.getHeight(), 2, x + width - corner.getWidth(), y, 0);
            graphics.drawRegion(corner, 0, 0, corner.getWidth(), corner.getHeight(), 1, x, y + height - corner.getHeight(), 0);
            graphics.drawRegion(corner, 0, 0, corner.getWidth(), corner.getHeight(), 3, x + width - corner.getWidth(),
                    y + height - corner.getHeight(), 0);
        }
    }

    /**
     * Window with name, level, hp and mp rows, the skill list driven by listCursor and listScroll,
     * and list 0's text in the bottom box. The side arrows are drawn only in mode 0.
     */
    public void drawSkillMenu(Fighter fighter, int x, int y) {
        drawWindow(x, y, 176, 204, 1780285, 2837614, true, true);
        drawBox(x + 88 - 40, y + 13, 80, 35, 16758802, 2837614, iconImages[0]);
        drawFighterName(x + 88, y + 18, 2, 16758802, fighter);
        // Two-digit levels start 4 px further left so the number stays centered.
        drawLevel(fighter.level, x + (fighter.level > 9 ? 68 : 72), y + 32);
        if (mode == 0) {
            drawSwayingIcon(iconImages[13], 1, x + 25, y + 23, 125, 12);
        }

        drawUnitStats(x + 11, y + 49, fighter);
        drawBox(x + 11, y + 88, 154, 60, 16758802, 2837614, null);
        drawSkillRows(x + 11, y + 92, fighter.skillCount, listCursor, listScroll, fighter.skills);
        drawBox(x + 11, y + 152, 154, 38, 16762514, 9919812, iconImages[2]);
        drawListEntry(x + 11 + 6, y + 155, 142, 32, 0, 0, -1, 0, 16777215, true);
    }

    /**
     * Shows MissionScreen.selectedUnit's portrait, name and level and one 24 px row per worn slot,
     * in the fixed order weapon, armor, accessory, magic that MissionScreen.equipSlot indexes.
     */
    public void drawEquipMenu(int x, int y) {
        drawWindow(x, y, 176, 204, 1780285, 2837614, true, true);
        drawPortrait(x + 34, y + 15, MissionScreen.selectedUnit, false);
        drawFighterName(x + 102, y + 45, 0, 16758802, MissionScreen.selectedUnit);
        drawLevel(MissionScreen.selectedUnit.level, x + 102, y + 75);
        drawSwayingIcon(iconImages[13], 1, x + 15, y + 45, 145, 12);

        for (int slot = 0; slot < 4; ++slot) {
            drawBox(x + 42, y + 93 + slot * 24, 22, 22, 16762514, 9919812, iconImages[2]);
            drawBox(x + 64, y + 93 + slot * 24, 71, 22, 16762514, 9919812, iconImages[2]);
            switch (slot) {
                case 0:
                    this.drawEquipSlotRow(x, y, slot, MissionScreen.selectedUnit.weapon);
                    break;
                case 1:
                    this.drawEquipSlotRow(x, y, slot, MissionScreen.selectedUnit.armor);
                    break;
                case 2:
                    this.drawEquipSlotRow(x, y, slot, MissionScreen.selectedUnit.accessory);
                    break;
                case 3:
                    this.drawEquipSlotRow(x, y, slot, MissionScreen.selectedUnit.magic);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws one slot row: a highlight when it is MissionScreen.equipSlot, the slot label from
     * table 20 entries 10 to 13, and the worn item's name.
     */
    private void drawEquipSlotRow(int x, int y, int slot, Item item) {
        // The row matching MissionScreen.equipSlot is highlighted.
        if (slot == MissionScreen.equipSlot) {
            drawBox(x + 64, y + 93 + slot * 24, 71, 22, 16758802, 6920362, iconImages[0]);
        }

        spriteRenderer.draw(spriteFrames[20][10 + slot], x + 47, y + 98 + slot * 24, 0, 1, 0, 16777215, true);
        // the starting equipment of a unit is not named
        boolean showName = true;

        // Any unit's starting id hides the name, not only this unit's own; item must not be null.
        for (int i = 0; i < units.length; ++i) {
            if (item.id == units[i].baseWeaponId || item.id == units[i].baseArmorId || item.id == units[i].baseAccessoryId || item.id == units[i].baseMagicId) {
                showName = false;
                break;
            }
        }

        if (showName) {
            spriteRenderer.draw(spriteFrames[4][item.id], x + 99, y + 99 + slot * 24, 2, -1, 0, 16777215, true);
        }
    }

    /**
     * Equipment picker: the tab strip with the current tab's icon over it, the visibleItems list,
     * and the selected item's stats below.
     */
    public void drawEquipList(int x, int y) {
        drawWindow(x, y, 176, 204, 1780285, 2837614, true, true);
        fillRectCentered(1780285, x + 10, y + 10, 156, 10, 0);
        drawClippedImage(iconImages[25], x + 12, y + 23, 152, 19, 0, 0);
        // The strip is 152 px of iconImages[25]; the 19 px icon for tab listTab lies at source x
        // 152 + listTab * 19 and is drawn over its tab.
        drawClippedImage(iconImages[25], x + 12 + listTab * 19, y + 23, 19, 19, 152 + listTab * 19, 0);
        drawBox(x + 11, y + 45, 154, 76, 16758802, 2837614, null);
        drawBagList(x + 11, y + 49, visibleItems.size(), listCursor, listScroll, visibleItems);
        drawMoneyCount(x + 88 - 36, y + 204 - 81);
        drawBox(x + 11, y + 138, 154, 39, 16762514, 9919812, iconImages[2]);
        if (selectedItem != null) {
            drawItemStats(x, y, selectedItem);
        }
    }

    /**
     * Same layout as drawEquipList plus a price line and the gold total.
     */
    public void drawItemMenu(int x, int y) {
        drawWindow(x, y, 176, 204, 1780285, 2837614, true, true);
        fillRectCentered(1780285, x + 10, y + 10, 156, 10, 0);
        // In mode 0 states 26, 28 and 31 the title shows a quarter of selectedItem.price, and in
        // states 25, 27, 29 and 30 the full price. Example: price 250 shows 62.
        if (mode == 0 && (state == 26 || state == 28 || state == 31 || state == 25 || state == 29 || state == 27 || state == 30)) {
            spriteRenderer.draw(spriteFrames[20][1], x + 88 - 32, y + 7, 0, 1, 0, 16041772, true);
            if (selectedItem != null) {
                if (state != 26 && state != 28 && state != 31) {
                    if (state == 25 || state == 29 || state == 27 || state == 30) {
                        drawNumberLeft(selectedItem.price, x + 88 + 8, y + 8, 0, iconImages[16]);
                    }
                } else {
                    drawNumberLeft(selectedItem.price / 4, x + 88 + 8, y + 8, 0, iconImages[16]);
                }
            }
        }

        drawClippedImage(iconImages[25], x + 12, y + 23, 152, 19, 0, 0);
        drawClippedImage(iconImages[25], x + 12 + listTab * 19, y + 23, 19, 19, 152 + listTab * 19, 0);
        drawBox(x + 11, y + 45, 154, 76, 16758802, 2837614, null);
        drawBagList(x + 11, y + 49, visibleItems.size(), listCursor, listScroll, visibleItems);
        drawMoneyCount(x + 88 - 36, y + 204 - 81);
        drawBox(x + 11, y + 138, 154, 39, 16762514, 9919812, iconImages[2]);
        if (selectedItem != null) {
            drawItemStats(x, y, selectedItem);
        }

        drawGold(x + 57, y + 204 - 24);
    }

    /**
     * Same list layout with a title chosen by state: states 37, 45, 47 and 49 take
     * spriteFrames[6][12], all others [6][13].
     */
    public void drawForgeMenu(int x, int y) {
        drawWindow(x, y, 176, 204, 1780285, 2837614, true, true);
        fillRectCentered(1780285, x + 10, y + 10, 156, 10, 0);
        if (state != 37 && state != 45 && state != 47 && state != 49) {
            spriteRenderer.draw(spriteFrames[6][13], x + 88, y + 7, 2, 1, 0, 16041772, true);
        } else {
            spriteRenderer.draw(spriteFrames[6][12], x + 88, y + 7, 2, 1, 0, 16041772, true);
        }

        drawClippedImage(iconImages[25], x + 12, y + 23, 152, 19, 0, 0);
        drawClippedImage(iconImages[25], x + 12 + listTab * 19, y + 23, 19, 19, 152 + listTab * 19, 0);
        drawBox(x + 11, y + 45, 154, 76, 16758802, 2837614, null);
        drawBagList(x + 11, y + 49, visibleItems.size(), listCursor, listScroll, visibleItems);
        drawMoneyCount(x + 88 - 36, y + 204 - 81);
        drawBox(x + 11, y + 138, 154, 39, 16762514, 9919812, iconImages[2]);
        if (selectedItem != null) {
            drawItemStats(x, y, selectedItem);
        }

        drawGold(x + 57, y + 204 - 24);
    }

    /**
     * Shows MissionScreen.quantity between arrows at both ends (anchor 12 is LEFT | RIGHT) and
     * MissionScreen.totalCost at the right.
     */
    public void drawQuantityBox(int x, int y, int width, int height) {
        drawPlainWindow(x, y, width, height, 1780285, 9919812);
        spriteRenderer.draw(spriteFrames[20][23], x + 45, y + (height - 12) / 2, 0, 1, 0, 16777215, true);
        fillRectCentered(2837614, x + 95, y + (height - 16) / 2, 20, 16, 0);
        drawSwayingIcon(iconImages[12], 1, x + 80, y + 15, 48, 12);
        drawNumberRight(MissionScreen.quantity, x + 112, y + 15, 0, iconImages[16]);
        spriteRenderer.draw(spriteFrames[20][22], x + width - 95, y + (height - 12) / 2, 0, 1, 0, 16239656, true);
        drawNumberLeft(MissionScreen.totalCost, x + width - 65, y + 15, 0, iconImages[16]);
        drawSmallIcon(x, y + (height - 14) / 2, 0);
        drawSmallIcon(x + width - 14, y + (height - 14) / 2, 1);
    }

    /**
     * Lists Monster.rewardExp and Monster.rewardGold, then the Shop.items array in item slots when
     * one is set.
     */
    public void drawBattleResult(int x, int y, int width, int height) {
        drawPlainWindow(x, y, width, height, 1780285, 2837614);
        spriteRenderer.draw(spriteFrames[20][25], x + width / 2, y + 12, 2, 1, 0, 16777215, true);
        spriteRenderer.draw(spriteFrames[20][24], x + 13, y + 27, 0, 1, 0, 16777215, true);
        drawNumberLeft(Monster.rewardExp, x + 45, y + 28, 0, iconImages[16]);
        spriteRenderer.draw(spriteFrames[20][20], x + 13, y + 45, 0, 1, 0, 16777215, true);
        drawNumberLeft(Monster.rewardGold, x + 45, y + 46, 0, iconImages[16]);
        if (Shop.items != null) {
            drawItemSlots(x + 12, y + 63, Shop.items.length, listCursor, listScroll, Shop.items);
        }

        drawSmallIcon(x, y + height - 14, 0);
        drawSmallIcon(x + width - 14, y + height - 14, 1);
    }

    /**
     * Shows each gain as the stat minus the unit's GameData.baseStats value in columns 2, 3, 6 and
     * 7, then adds a badge and arrow per row by chapter band.
     */
    public void drawLevelUpPanel(int x, int y, PartyMember member) {
        drawWindow(x, y, 176, 204, 1780285, 2837614, true, true);
        drawFighterName(x + 40, y + 19, 0, 16758802, member);
        drawLevel(member.level, x + 96, y + 19);
        spriteRenderer.draw(spriteFrames[20][24], x + 16, y + 36, 0, 1, 0, 16041772, true);
        drawGauge(x + 49, y + 37, member.experience, member.nextExperience, 106, 11, 0, 16041772, 14251565);
        drawBadge(x + 101, y + 38, member.experience, member.nextExperience);
        drawUnitStats(x + 11, y + 52, member);
        drawBox(x + 11, y + 92, 154, 96, 16762514, 9919812, iconImages[2]);
        for (int row = 0; row < 4; row++) {
            // (row < 2 ? row : row + 2) + 2 maps rows 0 to 3 to icon rows 2, 3, 6 and 7, the
            // strength, defense, agility and luck icons, matching the values below.
            drawClippedImage(iconImages[4], x + 18, y + 101 + row * 20, 26, 14, 0, ((row < 2 ? row : row + 2) + 2) * 14);
            fillRectCentered(15248741, x + 46, y + 102 + row * 20, 110, 13, 0);
        }
        drawNumberRight(member.strength - GameData.baseStats[member.unitId][2], x + 78, y + 104, 0, iconImages[16]);
        drawNumberRight(member.defense - GameData.baseStats[member.unitId][3], x + 78, y + 124, 0, iconImages[16]);
        drawNumberRight(member.agility - GameData.baseStats[member.unitId][6], x + 78, y + 144, 0, iconImages[16]);
        drawNumberRight(member.luck - GameData.baseStats[member.unitId][7], x + 78, y + 164, 0, iconImages[16]);
        // later chapters show every gain of the earlier ones too
        switch (game.world.chapter) {
            // Cases fall through: chapters 19 to 24 start at the luck row and continue down, 13 to
            // 18 start at agility, 7 to 12 at defense, and 1 to 6 draw only strength. Chapter 0
            // and values above 24 draw none, and a row appears only when its base value is
            // positive.
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
                if (GameData.baseStats[member.unitId][7] > 0) {
                    drawNumberBadge(x + 94, y + 164, iconImages[16], iconImages[5], 1, 1, 0, GameData.baseStats[member.unitId][7], -1);
                    drawSwayingIcon(iconImages[12], 3, x + 134, y + 165, 0, 16);
                }
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                if (GameData.baseStats[member.unitId][6] > 0) {
                    drawNumberBadge(x + 94, y + 144, iconImages[16], iconImages[5], 1, 1, 0, GameData.baseStats[member.unitId][6], -1);
                    drawSwayingIcon(iconImages[12], 3, x + 134, y + 145, 0, 16);
                }
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                if (GameData.baseStats[member.unitId][3] > 0) {
                    drawNumberBadge(x + 94, y + 124, iconImages[16], iconImages[5], 1, 1, 0, GameData.baseStats[member.unitId][3], -1);
                    drawSwayingIcon(iconImages[12], 3, x + 134, y + 125, 0, 16);
                }
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                if (GameData.baseStats[member.unitId][2] > 0) {
                    drawNumberBadge(x + 94, y + 104, iconImages[16], iconImages[5], 1, 1, 0, GameData.baseStats[member.unitId][2], -1);
                    drawSwayingIcon(iconImages[12], 3, x + 134, y + 105, 0, 16);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Names the last learned skill, skills[skillCount - 1], so skillCount must be at least 1.
     */
    public void drawNewSkillNotice(int x, int y, int width, int height, PartyMember member) {
        drawPlainWindow(x, y, width, height, 1780285, 9919812);
        spriteRenderer.draw(spriteFrames[20][26], x + width / 2, y + (height - 32) / 2 + 2, 2, -1, 0, 16777215, true);
        spriteRenderer.draw(spriteFrames[2][member.skills[member.skillCount - 1][0]], x + width / 2, y + height / 2 + 2, 2, -1, 0, 16711680, true);
    }

    /**
     * Shows the party member at partyIds[index]; titled 1 adds the heading bar. Stats use the same
     * four icon rows as drawLevelUpPanel at 18 px spacing.
     */
    public void drawPartyStatus(int x, int y, byte index, int titled) {
        drawWindow(x, y, 176, 204, 1780285, 2837614, true, true);
        if (titled == 1) {
            fillRectCentered(1780285, x + 10, y + 10, 156, 10, 0);
            spriteRenderer.draw(spriteFrames[6][8], x + 88, y + 6, 2, 1, 0, 16765702, true);
        }
        drawBox(x + 88 - 40, y + 23, 80, 35, 16758802, 2837614, iconImages[0]);
        drawFighterName(x + 88, y + 28, 2, 16758802, units[partyIds[index]]);
        drawLevel(units[partyIds[index]].level, x + (units[partyIds[index]].level > 9 ? 68 : 72), y + 42);
        drawSwayingIcon(iconImages[13], 1, x + 25, y + 33, 125, 12);
        drawUnitStats(x + 11, y + 59, units[partyIds[index]]);
        drawBox(x + 11, y + 95, 154, 82, 16762514, 9919812, iconImages[2]);
        for (int row = 0; row < 4; row++) {
            drawClippedImage(iconImages[4], x + 18, y + 101 + row * 18, 26, 14, 0, ((row < 2 ? row : row + 2) + 2) * 14);
            fillRectCentered(15248741, x + 47, y + 102 + row * 18, 30, 13, 0);
        }
        drawNumberRight(units[partyIds[index]].strength, x + 76, y + 104, 0, iconImages[16]);
        drawNumberRight(units[partyIds[index]].defense, x + 76, y + 122, 0, iconImages[16]);
        drawNumberRight(units[partyIds[index]].agility, x + 76, y + 140, 0, iconImages[16]);
        drawNumberRight(units[partyIds[index]].luck, x + 76, y + 158, 0, iconImages[16]);
        drawPortrait(x + 88, y + 100, units[partyIds[index]], false);
        spriteRenderer.draw(spriteFrames[20][24], x + 15, y + 204 - 24, 0, 1, 0, 16758802, true);
        drawGauge(x + 49, y + 204 - 23, units[partyIds[index]].experience, units[partyIds[index]].nextExperience, 106, 11, 0, 16041772, 14251565);
        drawBadge(x + 101, y + 204 - 22, units[partyIds[index]].experience, units[partyIds[index]].nextExperience);
    }

    /**
     * Tab 0 highlights the left heading and lists primaryMissions, tab 1 the right one and
     * secondaryMissions; the list and list 0's text appear only when the chosen array is
     * non-empty.
     */
    public void drawMissionLog(int x, int y) {
        drawWindow(x, y, 176, 204, 1780285, 2837614, true, true);
        fillRectCentered(1780285, x + 10, y + 10, 156, 10, 0);
        spriteRenderer.draw(spriteFrames[20][28], x + 88, y + 7, 2, 1, 0, 16765702, true);
        if (MissionScreen.missionTab == 0) {
            drawBox(x + 88 - 55, y + 22, 50, 23, 16758802, 6920362, iconImages[0]);
        } else if (MissionScreen.missionTab == 1) {
            drawBox(x + 88 + 5, y + 22, 50, 23, 16758802, 6920362, iconImages[0]);
        }
        spriteRenderer.draw(spriteFrames[20][8], x + 88 - 30, y + 28, 2, 1, 0, 16765702, true);
        spriteRenderer.draw(spriteFrames[20][9], x + 88 + 30, y + 28, 2, 1, 0, 16765702, true);
        drawBox(x + 11, y + 46, 154, 56, 16758802, 2837614, null);
        drawBox(x + 11, y + 105, 154, 84, 16762514, 9919812, iconImages[2]);
        if (MissionScreen.missionTab == 0 && game.mission.primaryMissions.length > 0 || MissionScreen.missionTab == 1 && game.mission.secondaryMissions.length > 0) {
            drawMissionList(x + 11, y + 50, MissionScreen.missionTab == 0 ? game.mission.primaryMissions.length : game.mission.secondaryMissions.length, listCursor, listScroll,
                    MissionScreen.missionTab == 0 ? game.mission.primaryMissions : game.mission.secondaryMissions);
            drawListEntry(x + 11 + 6, y + 109, 142, 76, 0, 0, -1, 0, 16777215, true);
        }
    }

    /**
     * Four 38 px rows labelled from table 13; row MissionScreen.subCursor is highlighted and the
     * arrow beside it shows only its first end (anchor 4).
     */
    public void drawSystemMenu(int x, int y) {
        drawWindow(x, y, 176, 204, 1780285, 2837614, true, true);
        for (int row = 0; row < 4; row++) {
            if (MissionScreen.subCursor == row) {
                drawBox(x + 14, y + 30 + row * 38, 148, 28, 16758802, 6920362, iconImages[0]);
            } else {
                drawBox(x + 14, y + 30 + row * 38, 148, 28, 16762514, 9919812, iconImages[2]);
            }
            spriteRenderer.draw(spriteFrames[13][row], x + 88, y + 30 + 8 + row * 38, 2, 1, 0, 16758802, true);
        }
        drawSwayingIcon(iconImages[13], 0, x + 20, y + 36 + 38 * MissionScreen.subCursor, 0, 4);
    }

    /**
     * Two rows labelled from table 14; choice picks the highlighted one and the arrow row.
     */
    public void drawSoundMenu(int x, int y, int choice) {
        drawWindow(x, y, 176, 204, 1780285, 2837614, true, true);
        drawBox(x + 14, y + 10, 148, 28, 16758802, 2837614, null);
        spriteRenderer.draw(spriteFrames[13][2], x + 88, y + 10 + 8, 2, 1, 0, 16041772, true);
        for (int row = 0; row < 2; row++) {
            if (choice == row) {
                drawBox(x + 14, y + 75 + row * 40, 148, 28, 16758802, 6920362, iconImages[0]);
            } else {
                drawBox(x + 14, y + 75 + row * 40, 148, 28, 16762514, 9919812, iconImages[2]);
            }
            spriteRenderer.draw(spriteFrames[14][row], x + 88, y + 75 + 8 + row * 40, 2, 1, 0, 16758802, true);
        }
        drawSwayingIcon(iconImages[13], 0, x + 20, y + 81 + 40 * choice, 0, 4);
    }

    /**
     * page selects both the title, entry page * 2 of table 16, and the body list number.
     */
    public void drawHelpMenu(int x, int y, byte page) {
        drawWindow(x, y, 176, 204, 1780285, 2837614, true, true);
        drawBox(x + 14, y + 10, 148, 28, 16758802, 2837614, null);
        spriteRenderer.draw(spriteFrames[16][page * 2], x + 88, y + 10 + 8, 2, 1, 0, 16041772, true);
        drawSwayingIcon(iconImages[12], 1, x + 88 - 50, y + 18, 100, 12);
        drawListEntry(x + 8 + 6, y + 43, 148, 136, page, 0, -1, 0, 16777215, true);
    }

    /**
     * Same message window as drawMessage with the side icons always shown.
     */
    public void drawInfoScreen(int[][] text) {
        drawPlainWindow(5, 142, 230, 36, 1780285, 9919812);
        spriteRenderer.draw(text, 120, 154, 2, -1, 0, 16777215, true);
        drawSmallIcon(0, 153, 0);
        drawSmallIcon(226, 153, 1);
    }

    /**
     * Two rows, labels 18 and 19 of table 20, with MissionScreen.subCursor highlighted.
     */
    public void drawSaveLoadMenu(int x, int y) {
        drawWindow(x, y, 176, 204, 1780285, 2837614, true, true);

        for (int row = 0; row < 2; ++row) {
            if (MissionScreen.subCursor == row) {
                drawBox(x + 14, y + 65 + row * 45, 148, 28, 16758802, 6920362, iconImages[0]);
            } else {
                drawBox(x + 14, y + 65 + row * 45, 148, 28, 16762514, 9919812, iconImages[2]);
            }

            spriteRenderer.draw(spriteFrames[20][18 + row], x + 88, y + 65 + 8 + row * 45, 2, 1, 0, 16758802, true);
        }

        drawSwayingIcon(iconImages[13], 0, x + 20, y + 71 + 45 * MissionScreen.subCursor, 0, 4);
    }

    /**
     * Title then a mode label: mode 0 state 9 uses label 19 and other states 18, and mode 1 always
     * 19. Each of the three slots shows its label and play time, and the selected slot's level and
     * location appear below when it holds a save.
     */
    public void drawSaveSlots(int x, int y) {
        drawWindow(x, y, 176, 204, 1780285, 2837614, true, true);
        fillRectCentered(1780285, x + 10, y + 10, 156, 10, 0);
        spriteRenderer.draw(spriteFrames[20][27], x + 88, y + 6, 2, 1, 0, 16765702, true);
        drawBox(x + 88 - 25, y + 26, 50, 20, 16758802, 2837614, null);
        if (mode == 0) {
            if (state == 9) {
                spriteRenderer.draw(spriteFrames[20][19], x + 88, y + 30, 2, 1, 0, 16765702, true);
            } else {
                spriteRenderer.draw(spriteFrames[20][18], x + 88, y + 30, 2, 1, 0, 16765702, true);
            }
        } else if (mode == 1) {
            spriteRenderer.draw(spriteFrames[20][19], x + 88, y + 30, 2, 1, 0, 16765702, true);
        }
        for (int slot = 0; slot < 3; slot++) {
            if (slot == selectedRow) {
                drawBox(x + 13, y + 51 + 32 * slot, 150, 27, 16758802, 6920362, iconImages[0]);
            } else {
                drawBox(x + 13, y + 51 + 32 * slot, 150, 27, 16762514, 9919812, iconImages[2]);
            }
            drawClippedImage(iconImages[20], x + 28, y + 57 + slot * 32, 40, 14, 0, 14 * slot);
            drawClippedImage(iconImages[22], x + 100, y + 61 + slot * 32, 4, 9, 0, 0);
            drawClippedImage(iconImages[22], x + 125, y + 61 + slot * 32, 4, 9, 0, 0);
            // play time counts 25 frames per second
            drawNumberPadded((int) (slotPlayTimes[slot] / 25L % 60L), x + 147, y + 60 + slot * 32, 1, iconImages[16]);
            // Example: 100000 frames give 100000 / 90000 = 1 hour, 100000 / 1500 % 60 = 6 minutes
            // and 100000 / 25 % 60 = 40 seconds, drawn as 01, 06 and 40.
            drawNumberPadded((int) (slotPlayTimes[slot] / 1500L % 60L), x + 122, y + 60 + slot * 32, 1, iconImages[16]);
            drawNumberPadded((int) (slotPlayTimes[slot] / 90000L), x + 97, y + 60 + slot * 32, 1, iconImages[16]);
        }
        drawSwayingIcon(iconImages[13], 0, x + 11, y + 56 + 32 * selectedRow, 0, 4);
        drawBox(x + 13, y + 204 - 57, 150, 40, 16758802, 2837614, null);
        // slotLevels is -1 for empty slots, so only saved slots show a level and location.
        if (slotLevels[selectedRow] > 0) {
            drawLevel(slotLevels[selectedRow], x + 88 - 20, y + 204 - 51);
            spriteRenderer.draw(spriteFrames[19][slotLocations[selectedRow]], x + 88, y + 204 - 34, 2, 0, 0, 16777215, true);
        }
    }

    /**
     * Rows are 18 px apart and centered in 166 px. Example: with one entry, row 0 starts at y + 18
     * + (166 - 18) / 2 = y + 92.
     */
    public void drawOptionMenu(int x, int y) {
        drawWindow(x, y, 176, 204, 1780285, 2837614, true, true);
        for (int row = 0; row < MissionScreen.menuEntries.length; row++) {
            if (row == listCursor) {
                fillRectCentered(5991574, x + 12, y + 18 + (166 - 18 * MissionScreen.menuEntries.length) / 2 + 18 * row + 1, 152, 16, 0);
                drawClippedImage(iconImages[12], x + 12 - game.frameCount / 3 % 2, y + 18 + (166 - 18 * MissionScreen.menuEntries.length) / 2 + 18 * row + 3, 9, 11, 0,
                        0);
            }
            spriteRenderer.draw(spriteFrames[21][row], x + 88, y + 18 + (166 - 18 * MissionScreen.menuEntries.length) / 2 + 18 * row + 1 + 2, 2, -1, 0, 16777215,
                    true);
        }
    }

    public void drawBlackScreen() {
        fillRectCentered(0, 0, 0, 240, 320, 0);
    }

    /**
     * game.blackout takes precedence over every mode and state.
     */
    public void drawTransition() {
        if (game.blackout) {
            fillRectCentered(0, 0, 0, 240, 320, 0);
        } else if (mode == 0 && state == 6) {
            // In mode 0, state 6 fills the screen red on even fadeTick values and leaves the
            // screen as it was on odd ones.
            if (fadeTick % 2 == 0) {
                fillRectCentered(16711680, 0, 0, 240, 320, 0);
            }
        } else {
            fillRectCentered(0, 0, 0, 240, 320, 0);
        }
    }

    // draws the digits leftwards from x, with a leading zero below ten
    public void drawNumberPadded(int value, int x, int y, int spacing, Image digits) {
        // The strip holds digits 1 to 9 then 0, so digit d is cut at (d - 1) * digitWidth and zero
        // at 9 * digitWidth. Example: value 7 with 8 px digits and spacing 1 draws the padding
        // zero at x - 16 and the 7 at x - 9; value 0 draws two zeros.
        int digitWidth = digits.getWidth() / 10;
        int height = digits.getHeight();
        if (value / 10 == 0) {
            drawClippedImage(digits, x - digitWidth - digitWidth, y, digitWidth, height, 9 * digitWidth, 0);
        }
        if (value == 0) {
            drawClippedImage(digits, x - digitWidth, y, digitWidth, height, 9 * digitWidth, 0);
        } else {
            // Peels digits from the lowest, moving left by digitWidth + spacing before each.
            while (value > 0) {
                int digit = value % 10;
                value /= 10;
                x -= digitWidth + spacing;
                if (digit != 0) {
                    drawClippedImage(digits, x, y, digitWidth, height, (digit - 1) * digitWidth, 0);
                } else {
                    drawClippedImage(digits, x, y, digitWidth, height, 9 * digitWidth, 0);
                }
            }
        }
    }

    // draws the digits leftwards from x
    public void drawNumberRight(int value, int x, int y, int spacing, Image digits) {
        // Right-aligned number ending at x with the strip layout of drawNumberPadded. Example: 305
        // with 8 px digits and spacing 0 puts 5 at x - 8, 0 at x - 16 and 3 at x - 24. Negative
        // values draw nothing.
        int digitWidth = digits.getWidth() / 10;
        int height = digits.getHeight();
        if (value == 0) {
            drawClippedImage(digits, x - digitWidth, y, digitWidth, height, 9 * digitWidth, 0);
        } else {
            while (value > 0) {
                int digit = value % 10;
                value /= 10;
                x -= digitWidth + spacing;
                if (digit != 0) {
                    drawClippedImage(digits, x, y, digitWidth, height, (digit - 1) * digitWidth, 0);
                } else {
                    drawClippedImage(digits, x, y, digitWidth, height, 9 * digitWidth, 0);
                }
            }
        }
    }

    // draws the digits rightwards from x
    public void drawNumberLeft(int value, int x, int y, int spacing, Image digits) {
        // Left-aligned number starting at x: the start position is pushed right by the digit
        // count, then digits are laid leftwards from there.
        int digitWidth = digits.getWidth() / 10;
        int height = digits.getHeight();
        int digitsCount = digitCount(value);
        if (value == 0) {
            drawClippedImage(digits, x, y, digitWidth, height, 9 * digitWidth, 0);
        } else {
            // Example: 305 with 8 px digits and spacing 0 starts at x + 24 and draws 5 at x + 16,
            // 0 at x + 8 and 3 at x. With spacing s the start is x + (digits + s) * digitWidth
            // while each step is digitWidth + s.
            int position = x + (digitsCount + spacing) * digitWidth;
            while (value > 0) {
                int digit = value % 10;
                value /= 10;
                position -= digitWidth + spacing;
                if (digit != 0) {
                    drawClippedImage(digits, position, y, digitWidth, height, (digit - 1) * digitWidth, 0);
                    continue;
                }
                drawClippedImage(digits, position, y, digitWidth, height, 9 * digitWidth, 0);
            }
        }
    }

    /**
     * Counts decimal digits of a positive value; 0 and negatives count as 1.
     */
    public int digitCount(int value) {
        int count = 0;
        while (value > 0) {
            value /= 10;
            count++;
        }
        if (count == 0) {
            count++;
        }
        return count;
    }

    // reveals the intro text line by line, the newest line blinking
    public void drawCredits() {
        fillRectCentered(0, 0, 0, 240, 320, 0);
        int colorIndex = frameTick % SpriteRenderer.blinkColors.length;
        for (int line = 0; line <= (frameTick < spriteFrames[17].length * 12 ? frameTick / 12 : spriteFrames[17].length - 1); line++) {
            spriteRenderer.draw(spriteFrames[17][line], 120, (320 - spriteFrames[17].length * 16) / 2 + 2 + line * 16, 2, -1, 0,
                    line == frameTick / 12 && frameTick < spriteFrames[17].length * 12 ? SpriteRenderer.blinkColors[colorIndex] : 16777215, true);
        }
        // Advanced on every draw, so the reveal speed follows the paint rate.
        frameTick++;
    }

    /**
     * Shows the current text page of game.mission.mapState, under the event's picture when the
     * event at MissionScreen.eventIndex has imageId 0 or above, otherwise centered on the screen.
     */
    public void drawCutsceneText() {
        fillRectCentered(0, 0, 0, 240, 320, 0);
        if (game.mission.events[MissionScreen.eventIndex].imageId >= 0) {
            // The picture is centered horizontally 16 px from the top, and the text is centered in
            // the 304 - picture height px left below it.
            drawClippedImage(sceneImages[game.mission.events[MissionScreen.eventIndex].imageId], (240 - sceneImages[game.mission.events[MissionScreen.eventIndex].imageId].getWidth()) / 2, 16,
                    sceneImages[game.mission.events[MissionScreen.eventIndex].imageId].getWidth(), sceneImages[game.mission.events[MissionScreen.eventIndex].imageId].getHeight(), 0, 0);
            int length = game.mission.mapState.pages[game.mission.mapState.page].length;
            for (int line = 0; line < length; line++) {
                spriteRenderer.draw(game.mission.mapState.pages[game.mission.mapState.page][line], 120,
                        16 + sceneImages[game.mission.events[MissionScreen.eventIndex].imageId].getHeight()
                        + (304 - sceneImages[game.mission.events[MissionScreen.eventIndex].imageId].getHeight() - length * 16) / 2 + line * 16, 2, -1, 0,
                        16777215, true);
            }
        } else {
            int length = game.mission.mapState.pages[game.mission.mapState.page].length;
            for (int line = 0; line < length; line++) {
                spriteRenderer.draw(game.mission.mapState.pages[game.mission.mapState.page][line], 120, (320 - length * 16) / 2 + line * 16, 2, -1, 0,
                        16777215, true);
            }
        }
    }

    /**
     * Slides two bars of letterboxHeight in from the top and bottom as letterboxStep goes from 0
     * to 10, each edge moving letterboxHeight * letterboxStep / 10 px with a 15 px overlap, plus a
     * border strip along each inner edge. Example: height 60 at step 10 puts the top bar at -15 to
     * 45 with its border from 45 to 90, and the bottom bar at 275 to 335 with its border from 230
     * to 275.
     */
    public void drawLetterbox() {
        // Multiplying before dividing keeps partial steps exact: height 60 at step 3 moves 18 px.
        fillRectCentered(0, 0, -game.mission.letterboxHeight + game.mission.letterboxHeight * game.mission.letterboxStep / 10 - 15, 240, game.mission.letterboxHeight, 0);
        fillRectCentered(0, 0, 320 - game.mission.letterboxHeight * game.mission.letterboxStep / 10 + 15, 240, game.mission.letterboxHeight, 0);
        for (int i = 0; i < 3; i++) {
            // Three 120 px border pieces at x 0, 120 and 240 span the width; the bottom ones use
            // transform 3 of the same image.
            drawClippedImage(iconImages[24], i * 120, game.mission.letterboxHeight * game.mission.letterboxStep / 10 - 15, 120, 45, 0, 0);
            graphics.setClip(0, 0, 240, 320);
            graphics.drawRegion(iconImages[24], 0, 0, 120, 45, 3, i * 120, 275 - game.mission.letterboxHeight * game.mission.letterboxStep / 10 + 15, 0);
        }
    }

    /**
     * Two rows from labels 2 and 3 of table 20, with MissionScreen.shopCursor highlighted.
     */
    public void drawShopMenu(int x, int y) {
        drawWindow(x, y, 176, 204, 1780285, 2837614, true, true);
        for (int row = 0; row < 2; row++) {
            if (MissionScreen.shopCursor == row) {
                drawBox(x + 14, y + 65 + row * 45, 148, 28, 16758802, 6920362, iconImages[0]);
            } else {
                drawBox(x + 14, y + 65 + row * 45, 148, 28, 16762514, 9919812, iconImages[2]);
            }
            spriteRenderer.draw(spriteFrames[20][row + 2], x + 88, y + 65 + 8 + row * 45, 2, 1, 0, 16758802, true);
        }
        drawSwayingIcon(iconImages[13], 0, x + 20, y + 71 + 45 * MissionScreen.shopCursor, 0, 4);
    }

    /**
     * Four rows from labels 2 to 5 of table 20 at 38 px spacing, using the same cursor as
     * drawShopMenu.
     */
    public void drawGuildMenu(int x, int y) {
        drawWindow(x, y, 176, 204, 1780285, 2837614, true, true);
        for (int row = 0; row < 4; row++) {
            if (MissionScreen.shopCursor == row) {
                drawBox(x + 14, y + 30 + row * 38, 148, 28, 16758802, 6920362, iconImages[0]);
            } else {
                drawBox(x + 14, y + 30 + row * 38, 148, 28, 16762514, 9919812, iconImages[2]);
            }
            spriteRenderer.draw(spriteFrames[20][row + 2], x + 88, y + 30 + 8 + row * 38, 2, 1, 0, 16758802, true);
        }
        drawSwayingIcon(iconImages[13], 0, x + 20, y + 36 + 38 * MissionScreen.shopCursor, 0, 4);
    }

    /**
     * Side 0 anchors the portrait at the left edge, and side 1 anchors it at the right edge with
     * the flip flag set. speakers[page][2] picks the animation.
     */
    public void drawDialogPortrait(short side, int x, int height) {
        switch (side) {
            case 0:
                {
                    // Both sides use y 320 - height; only the x and the last flag differ.
                    SpriteRenderer.cache.drawAnimation(0, 320 - height, game.mission.mapState.portrait, game.mission.mapState.speakers[game.mission.mapState.page][2], 0, false);
                    break;
                }
            case 1:
                {
                    SpriteRenderer.cache.drawAnimation(240, 320 - height, game.mission.mapState.portrait, game.mission.mapState.speakers[game.mission.mapState.page][2], 0, true);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * speakers[page][1] == 0 means no name is drawn. With a portrait shown, a side 0 speaker's
     * name moves 110 px right, past the portrait at the left.
     */
    public void drawSpeakerName(short side, int x, int y) {
        if (game.mission.mapState.speakers[game.mission.mapState.page][1] == 0) {
            return;
        }
        if (game.mission.mapState.portrait != -1) {
            spriteRenderer.draw(spriteFrames[7][game.mission.mapState.speakers[game.mission.mapState.page][1]], x + (side == 0 ? 110 : 0), y, 0, 1, 0, 16757760, true);
        } else {
            spriteRenderer.draw(spriteFrames[7][game.mission.mapState.speakers[game.mission.mapState.page][1]], x, y, 0, 1, 0, 16757760, true);
        }
    }

    /**
     * Without a speaker name the text moves up 8 px into the name line; with a portrait, side 0
     * (speakers[page][3] == 0) shifts the text 110 px right. The text is list 0 as built by
     * setListFrames.
     */
    public void drawDialogText() {
        int shift = 0;
        if (game.mission.mapState.speakers[game.mission.mapState.page][1] == 0) {
            shift = 8;
        }
        if (game.mission.mapState.portrait != -1) {
            spriteRenderer.draw(listFrames[0], listSizes[0], listOffsets[0], 8 + (game.mission.mapState.speakers[game.mission.mapState.page][3] == 0 ? 110 : 0), 282 - shift, 0, -1, 0,
                    16777215, true);
        } else {
            spriteRenderer.draw(listFrames[0], listSizes[0], listOffsets[0], 8, 282 - shift, 0, -1, 0, 16777215, true);
        }
    }

    /**
     * Paints back to front: window, portrait when mapState.portrait is set, name, text, then the
     * vertical arrow at (115, 313). Column 3 of the current speakers row chooses the side.
     */
    public void drawDialog() {
        drawPlainWindow(-4, 252, 248, 68, 1780285, 2837614);
        if (game.mission.mapState.portrait != -1) {
            drawDialogPortrait(game.mission.mapState.speakers[game.mission.mapState.page][3], 110, 130);
        }
        drawSpeakerName(game.mission.mapState.speakers[game.mission.mapState.page][3], 8, 266);
        drawDialogText();
        drawSwayingIcon(iconImages[12], 2, 115, 313, 0, 16);
    }

    /**
     * Lists one row per outcome of the trigger at MissionScreen.firedTrigger, drawn from the
     * listFrames rows built for them.
     */
    public void drawChoicePanel(int x, int y, int width, int height) {
        drawPlainWindow(x, y, width, height, 1780285, 9919812);
        drawBox(x + 10, y + 8, width - 20, 104, 16758802, 2837614, iconImages[0]);
        drawItemList(x + 11, y + 11, game.mission.triggers[MissionScreen.firedTrigger].outcomes.length, listCursor, listScroll);
    }

    /**
     * Renders the map into the off-screen buffer, draws quest markers and the player marker on it,
     * copies it centered into the window, and adds a scroll arrow for each direction still open.
     */
    public void drawMissionMap(int x, int y, Image buffer, Graphics bufferGraphics, int viewWidth, int viewHeight, int scrollX, int scrollY, int scrollMinX, int scrollMaxX,
            int scrollMinY, int scrollMaxY, int originX, int originY, int markerX, int markerY, Vector primaryMarkers, Vector secondaryMarkers) {
        drawWindow(x, y, 176, 204, 1780285, 2837614, true, true);
        drawBox(x + 14, y + 10, 148, 28, 16758802, 2837614, null);
        spriteRenderer.draw(spriteFrames[20][33], x + 88, y + 10 + 8, 2, 1, 0, 16041772, true);
        // Top-left of the view, centered in the window below the title box.
        int bufferX = x + (176 - viewWidth) / 2;
        int bufferY = y + 35 + (169 - viewHeight) / 2;
        bufferGraphics.setClip(0, 0, viewWidth, viewHeight);
        bufferGraphics.setColor(2837614);
        bufferGraphics.fillRect(0, 0, viewWidth, viewHeight);
        SpriteRenderer.cache.reset(0);
        SpriteRenderer.cache.prepare(396, 0, 0);
        // Translating puts the map origin at the view centre moved by origin and scroll; the wide
        // clip, in translated coordinates, lets render reach the whole map, and the reverse
        // translate restores plain buffer coordinates for the markers.
        bufferGraphics.translate(viewWidth / 2 + originX + scrollX, viewHeight / 2 + originY + scrollY);
        bufferGraphics.setClip(-480, -320, 960, 640);
        SpriteRenderer.cache.render(bufferGraphics, 396);
        bufferGraphics.translate(-(viewWidth / 2 + originX + scrollX), -(viewHeight / 2 + originY + scrollY));
        // Marker Vectors hold Integer x and y pairs, so each step takes two elements and the size
        // must be even.
        for (int i = 0; i < primaryMarkers.size(); i += 2) {
            int markerPosX = (Integer) primaryMarkers.elementAt(i);
            int markerPosY = (Integer) primaryMarkers.elementAt(i + 1);
            bufferGraphics.setClip(viewWidth / 2 + originX + scrollX + markerPosX - 3, viewHeight / 2 + originY + scrollY + markerPosY - 7, 6, 14);
            bufferGraphics.drawImage(iconImages[21], viewWidth / 2 + originX + scrollX + markerPosX - 3, viewHeight / 2 + originY + scrollY + markerPosY - 7, 0);
        }
        for (int i = 0; i < secondaryMarkers.size(); i += 2) {
            int markerPosX = (Integer) secondaryMarkers.elementAt(i);
            int markerPosY = (Integer) secondaryMarkers.elementAt(i + 1);
            bufferGraphics.setClip(viewWidth / 2 + originX + scrollX + markerPosX - 3, viewHeight / 2 + originY + scrollY + markerPosY - 7, 6, 14);
            // Secondary markers use the same 6 by 14 clip but draw the image 6 px further left, so
            // the strip's second 6 px frame shows instead of the first.
            bufferGraphics.drawImage(iconImages[21], viewWidth / 2 + originX + scrollX + markerPosX - 3 - 6, viewHeight / 2 + originY + scrollY + markerPosY - 7, 0);
        }
        bufferGraphics.setClip(viewWidth / 2 + markerX - 16 + scrollX, viewHeight / 2 + markerY - 20 + scrollY, 33, 33);
        // The player marker cycles 5 frames of 33 px, changing every 4 frames; it is offset 16 px
        // left and 20 px up from its point.
        bufferGraphics.drawImage(iconImages[6], viewWidth / 2 + markerX - 16 + scrollX - game.frameCount / 4 % 5 * 33, viewHeight / 2 + markerY - 20 + scrollY, 0);
        graphics.setClip(0, 0, 240, 320);
        // Anchor 3 is HCENTER | VCENTER, so the buffer is centered on (bufferX + viewWidth / 2,
        // bufferY + viewHeight / 2).
        graphics.drawImage(buffer, viewWidth / 2 + bufferX, viewHeight / 2 + bufferY, 3);
        // Each arrow end appears only while scroll can still move that way: LEFT (4) and RIGHT (8)
        // select the horizontal ends, TOP (16) and BOTTOM (32) the vertical ones.
        if (scrollMaxX > scrollX) {
            drawSwayingIcon(iconImages[13], 1, x + 4, y + 105, 168, 4);
        }
        if (scrollMinX < scrollX) {
            drawSwayingIcon(iconImages[13], 1, x + 4, y + 105, 168, 8);
        }
        if (scrollMaxY > scrollY) {
            drawSwayingIcon(iconImages[13], 3, x + 88 - 10, y + 40, 150, 16);
        }
        if (scrollMinY < scrollY) {
            drawSwayingIcon(iconImages[13], 3, x + 88 - 10, y + 40, 150, 32);
        }
    }

    /**
     * Keeps the frame drawAnimation returns so the animation advances on each call.
     */
    public void wavesEffect() {
        wavesFrame = SpriteRenderer.cache.drawAnimation(0, 0, 397, 0, wavesFrame, false);
    }

    /**
     * Two clouds move 1 px left per call in world coordinates and are drawn relative to
     * PartyMember.scrollX and scrollY. Cloud 0 stays in the upper 160 px band of the view and
     * cloud 1 in the lower band.
     */
    public void drawClouds() {
        if (cloudPositions == null) {
            cloudPositions = new int[2][2];
            for (int i = 0; i < cloudPositions.length; i++) {
                cloudPositions[i][0] = GameMain.random(PartyMember.scrollX, PartyMember.scrollX + 240);
                cloudPositions[i][1] = GameMain.random(PartyMember.scrollY + (i % 2 == 0 ? 0 : 160), PartyMember.scrollY + 160 + (i % 2 == 0 ? 0 : 160));
            }
        }
        for (int i = 0; i < cloudPositions.length; i++) {
            drawClippedImage(iconImages[7], cloudPositions[i][0] - PartyMember.scrollX, cloudPositions[i][1] - PartyMember.scrollY, 154, 49, 0, 0);
            cloudPositions[i][0]--;
            // A cloud respawns once wholly past the left edge, as it is 154 px wide, either at the
            // right edge or 120 px beyond it by a random pick, with a new height in its band.
            if (cloudPositions[i][0] < PartyMember.scrollX - 154) {
                if (GameMain.random(0, 1) % 2 == 0) {
                    cloudPositions[i][0] = PartyMember.scrollX + 360;
                } else {
                    cloudPositions[i][0] = PartyMember.scrollX + 240;
                }
                cloudPositions[i][1] = GameMain.random(PartyMember.scrollY + (i % 2 == 0 ? 0 : 160), PartyMember.scrollY + 160 + (i % 2 == 0 ? 0 : 160));
            }
        }
    }

    /**
     * Fifteen 17 px sparkles drift up and left in world coordinates; even-numbered ones step by
     * GameMain.random(1, 4) per axis and odd ones by random(1, 6).
     */
    public void drawSparkles() {
        if (sparklePositions == null) {
            sparklePositions = new int[15][2];
            for (int i = 0; i < sparklePositions.length; i++) {
                sparklePositions[i][0] = GameMain.random(PartyMember.scrollX + 80, PartyMember.scrollX + 400);
                sparklePositions[i][1] = GameMain.random(PartyMember.scrollY + 106, PartyMember.scrollY + 533);
            }
        }
        for (int i = 0; i < sparklePositions.length; i++) {
            // Each sparkle's frame is (frameCount / 8 + i) % 6, so all share one speed but start
            // at different frames.
            drawClippedImage(iconImages[9], sparklePositions[i][0] - PartyMember.scrollX, sparklePositions[i][1] - PartyMember.scrollY, 17, 17, (game.frameCount / 8 + i) % 6 * 17, 0);
            if (i % 2 == 0) {
                sparklePositions[i][0] -= GameMain.random(1, 4);
                sparklePositions[i][1] -= GameMain.random(1, 4);
            } else {
                sparklePositions[i][0] -= GameMain.random(1, 6);
                sparklePositions[i][1] -= GameMain.random(1, 6);
            }
            // A sparkle past the top or left edge respawns out of view: placed right of the screen
            // it gets a height from 106 to 320 below scroll, otherwise a height from 320 to 533,
            // below the screen.
            if (sparklePositions[i][0] - PartyMember.scrollX + 17 < 0 || sparklePositions[i][1] - PartyMember.scrollY + 17 < 0) {
                sparklePositions[i][0] = GameMain.random(PartyMember.scrollX + 80, PartyMember.scrollX + 400);
                if (sparklePositions[i][0] > PartyMember.scrollX + 240) {
                    sparklePositions[i][1] = GameMain.random(PartyMember.scrollY + 106, PartyMember.scrollY + 320);
                } else {
                    sparklePositions[i][1] = GameMain.random(PartyMember.scrollY + 320, PartyMember.scrollY + 533);
                }
            }
        }
    }

    // reads level, play time and location of the three save slots
    public void loadSlotSummaries() {
        // All three levels are reset to -1 first, so slots that cannot be read show as empty.
        for (int i = 0; i < slotLevels.length; i++) {
            slotLevels[i] = -1;
        }
        RecordStore store;
        try {
            // Opened with create true; a new store is seeded with three one-byte records holding
            // -1, so record ids 1 to 3 exist for setRecord and map to slots 0 to 2.
            store = RecordStore.openRecordStore("SRMSN73", true);
            if (store.getNumRecords() == 0) {
                for (int i = 0; i < 3; i++) {
                    byte[] empty = new byte[1];
                    empty[0] = -1;
                    store.addRecord(empty, 0, empty.length);
                }
                store.closeRecordStore();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            for (int i = 0; i < 3; i++) {
                byte[] record = store.getRecord(i + 1);
                slotLevels[i] = record[0];
                // A one-byte record is an empty slot; longer records carry the level byte followed
                // by play time and location, the same first fields saveGame writes. Play time and
                // location of empty slots keep their previous values.
                if (record.length != 1) {
                    ByteArrayInputStream input = new ByteArrayInputStream(record);
                    DataInputStream data = new DataInputStream(input);
                    data.skipBytes(1);
                    slotPlayTimes[i] = data.readLong();
                    slotLocations[i] = data.readShort();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Serializes the whole game into one byte array and stores it as record slot + 1. loadGame
     * reads the fields back in exactly this order, so any field added or moved here must change
     * there as well.
     */
    public void saveGame(int slot) {
        byte[] data = null;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        try {
            // The slot summary arrays are updated before writing, so drawSaveSlots shows the new
            // save at once; a failed write reloads them from the store.
            slotLevels[slot] = units[activeUnitId].level;
            slotPlayTimes[slot] = playTime;
            slotLocations[slot] = MissionScreen.worldState.currentMap.nameId;
            // Level, play time and location come first because loadSlotSummaries reads only these
            // for the slot list.
            output.writeByte(slotLevels[slot]);
            output.writeLong(slotPlayTimes[slot]);
            output.writeShort(slotLocations[slot]);
            output.writeShort(activeUnitId);
            output.writeShort(units[activeUnitId].tileX);
            output.writeShort(units[activeUnitId].tileY);
            output.writeByte(units[activeUnitId].direction);
            output.writeInt(PartyMember.gold);
            output.writeShort(MissionScreen.worldState.mapId);
            // storyFlags, partyIds, the Progress tables and the other arrays are written without a
            // length, so their sizes at load must equal their sizes here.
            for (int i = 0; i < GameData.storyFlags.length; i++) {
                output.writeBoolean(GameData.storyFlags[i]);
            }
            output.writeByte(partySize);
            output.writeByte(benchSize);
            for (int i = 0; i < partyIds.length; i++) {
                output.writeShort(partyIds[i]);
            }
            for (int i = 0; i < units.length; i++) {
                output.writeShort(units[i].portraitId);
                output.writeShort(units[i].spriteId);
                output.writeShort(units[i].animationId);
                output.writeShort(units[i].idleAnimationId);
                output.writeByte(units[i].level);
                // The whole skill table is written, empty rows included. loadGame reads it back as
                // GameData.limits[8] rows of two.
                for (int j = 0; j < units[i].skills.length; j++) {
                    for (int k = 0; k < units[i].skills[j].length; k++) {
                        output.writeShort(units[i].skills[j][k]);
                    }
                }
                output.writeByte(units[i].skillCount);
                output.writeShort(units[i].weaponId);
                output.writeShort(units[i].weapon.hpBonus);
                output.writeShort(units[i].weapon.mpBonus);
                output.writeShort(units[i].weapon.strengthBonus);
                output.writeShort(units[i].weapon.defenseBonus);
                output.writeShort(units[i].weapon.intellectBonus);
                output.writeShort(units[i].weapon.spiritBonus);
                output.writeShort(units[i].weapon.agilityBonus);
                output.writeShort(units[i].weapon.luckBonus);
                output.writeByte(units[i].weapon.magicPower);
                output.writeByte(units[i].weapon.magicBonus);
                output.writeByte(units[i].weapon.socketsUsed);
                // Socket ids follow only when the piece has a socket array, one short per socket
                // with -1 for an empty one; loadGame decides whether to read them from the socket
                // array setId builds for the same id.
                if (units[i].weapon.sockets != null) {
                    for (int j = 0; j < units[i].weapon.sockets.length; j++) {
                        if (units[i].weapon.sockets[j] != null) {
                            output.writeShort(units[i].weapon.sockets[j].id);
                        } else {
                            output.writeShort(-1);
                        }
                    }
                }
                output.writeShort(units[i].armorId);
                output.writeShort(units[i].armor.hpBonus);
                output.writeShort(units[i].armor.mpBonus);
                output.writeShort(units[i].armor.strengthBonus);
                output.writeShort(units[i].armor.defenseBonus);
                output.writeShort(units[i].armor.intellectBonus);
                output.writeShort(units[i].armor.spiritBonus);
                output.writeShort(units[i].armor.agilityBonus);
                output.writeShort(units[i].armor.luckBonus);
                output.writeByte(units[i].armor.magicPower);
                output.writeByte(units[i].armor.magicBonus);
                output.writeByte(units[i].armor.socketsUsed);
                if (units[i].armor.sockets != null) {
                    for (int j = 0; j < units[i].armor.sockets.length; j++) {
                        if (units[i].armor.sockets[j] != null) {
                            output.writeShort(units[i].armor.sockets[j].id);
                        } else {
                            output.writeShort(-1);
                        }
                    }
                }
                output.writeShort(units[i].accessoryId);
                output.writeShort(units[i].accessory.hpBonus);
                output.writeShort(units[i].accessory.mpBonus);
                output.writeShort(units[i].accessory.strengthBonus);
                output.writeShort(units[i].accessory.defenseBonus);
                output.writeShort(units[i].accessory.intellectBonus);
                output.writeShort(units[i].accessory.spiritBonus);
                output.writeShort(units[i].accessory.agilityBonus);
                output.writeShort(units[i].accessory.luckBonus);
                output.writeByte(units[i].accessory.magicPower);
                output.writeByte(units[i].accessory.magicBonus);
                output.writeByte(units[i].accessory.socketsUsed);
                if (units[i].accessory.sockets != null) {
                    for (int j = 0; j < units[i].accessory.sockets.length; j++) {
                        if (units[i].accessory.sockets[j] != null) {
                            output.writeShort(units[i].accessory.sockets[j].id);
                        } else {
                            output.writeShort(-1);
                        }
                    }
                }
                output.writeShort(units[i].magicId);
                output.writeShort(units[i].magic.hpBonus);
                output.writeShort(units[i].magic.mpBonus);
                output.writeShort(units[i].magic.strengthBonus);
                output.writeShort(units[i].magic.defenseBonus);
                output.writeShort(units[i].magic.intellectBonus);
                output.writeShort(units[i].magic.spiritBonus);
                output.writeShort(units[i].magic.agilityBonus);
                output.writeShort(units[i].magic.luckBonus);
                output.writeByte(units[i].magic.magicPower);
                output.writeByte(units[i].magic.magicBonus);
                output.writeByte(units[i].magic.socketsUsed);
                if (units[i].magic.sockets != null) {
                    for (int j = 0; j < units[i].magic.sockets.length; j++) {
                        if (units[i].magic.sockets[j] != null) {
                            output.writeShort(units[i].magic.sockets[j].id);
                        } else {
                            output.writeShort(-1);
                        }
                    }
                }
                output.writeByte(units[i].weaponType);
                output.writeByte(units[i].armorType);
                output.writeByte(units[i].accessoryType);
                output.writeByte(units[i].magicType);
                output.writeShort(units[i].baseWeaponId);
                output.writeShort(units[i].baseArmorId);
                output.writeShort(units[i].baseAccessoryId);
                output.writeShort(units[i].baseMagicId);
                // The saved stats already include all equipment bonuses, and loadGame restores
                // them as saved rather than recomputing.
                output.writeInt(units[i].hp);
                output.writeShort(units[i].mp);
                output.writeInt(units[i].maxHp);
                output.writeShort(units[i].maxMp);
                output.writeByte(units[i].magicPower);
                output.writeByte(units[i].magicBonus);
                output.writeShort(units[i].strength);
                output.writeShort(units[i].defense);
                output.writeShort(units[i].intellect);
                output.writeShort(units[i].spirit);
                output.writeShort(units[i].agility);
                output.writeShort(units[i].luck);
                output.writeInt(units[i].experience);
                output.writeInt(units[i].nextExperience);
                output.writeBoolean(units[i].inBattle);
                // PartyMember.partyStatus is static, so the same byte is repeated once per unit;
                // loadGame keeps the last one read.
                output.writeByte(PartyMember.partyStatus);
            }
            short itemCount = (short) bagItems.size();
            output.writeShort(itemCount);
            for (int i = 0; i < itemCount; i++) {
                Item item = (Item) bagItems.elementAt(i);
                output.writeShort(item.id);
                // Only the equippable types 0 to 7 carry a bonus and socket block; other items are
                // just id and count. The type at load comes from setId on the id, so it must match
                // the type here.
                switch (item.type) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        output.writeShort(item.hpBonus);
                        output.writeShort(item.mpBonus);
                        output.writeShort(item.strengthBonus);
                        output.writeShort(item.defenseBonus);
                        output.writeShort(item.intellectBonus);
                        output.writeShort(item.spiritBonus);
                        output.writeShort(item.agilityBonus);
                        output.writeShort(item.luckBonus);
                        output.writeByte(item.magicPower);
                        output.writeByte(item.magicBonus);
                        output.writeByte(item.socketsUsed);
                        if (item.sockets != null) {
                            for (int j = 0; j < item.sockets.length; j++) {
                                if (item.sockets[j] != null) {
                                    output.writeShort(item.sockets[j].id);
                                } else {
                                    output.writeShort(-1);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                output.writeByte(item.count);
            }
            for (int i = 0; i < Progress.enabled.length; i++) {
                output.writeBoolean(Progress.enabled[i]);
            }
            for (int i = 0; i < Progress.blocking.length; i++) {
                output.writeBoolean(Progress.blocking[i]);
            }
            for (int i = 0; i < Progress.masks.length; i++) {
                for (int j = 0; j < Progress.masks[i].length; j++) {
                    output.writeShort(Progress.masks[i][j]);
                }
            }
            // Only the ids of active quests are stored. loadGame replays them through
            // activateTrigger and then overwrites the progress of every quest.
            output.writeShort(game.mission.activeTriggers.size());
            // Each active trigger id is stored as an Integer in the Vector and written as an int.
            for (int i = 0; i < game.mission.activeTriggers.size(); i++) {
                output.writeInt((Integer) game.mission.activeTriggers.elementAt(i));
            }
            // One counter per trigger, in array order.
            for (int i = 0; i < game.mission.triggers.length; i++) {
                output.writeByte(game.mission.triggers[i].counter);
            }
            for (int i = 0; i < MissionScreen.slotMasks.length; i++) {
                output.writeInt(MissionScreen.slotMasks[i]);
            }
            // each mask holds 31 entries, the highest used bit first
            for (int i = 0; i < MissionScreen.objectSlots.length; i++) {
                int maskIndex = i / 31;
                int bit = i % 31;
                // 1073741824 is bit 30, so entry i tests bit 30 - i % 31 of slotMasks[i / 31].
                // Example: i 0 tests bit 30 of mask 0, i 30 bit 0, and i 31 bit 30 of mask 1. Only
                // flagged slots write their object id, row count and rows.
                if ((MissionScreen.slotMasks[maskIndex] & 1073741824 >>> bit) > 0) {
                    output.writeInt(MissionScreen.objectSlots[i].objectId);
                    output.writeInt(MissionScreen.objectSlots[i].rows.length);
                    for (int j = 0; j < MissionScreen.objectSlots[i].rows.length; j++) {
                        for (int k = 0; k < MissionScreen.objectSlots[i].rows[j].length; k++) {
                            output.writeShort(MissionScreen.objectSlots[i].rows[j][k]);
                        }
                    }
                }
            }
            // NPC positions go last because loadGame can read them only after gotoMap has built
            // the map's NPC list.
            for (int i = 0; i < MissionScreen.worldState.currentMap.npcs.length; i++) {
                output.writeShort(MissionScreen.worldState.currentMap.npcs[i].pixelX);
                output.writeShort(MissionScreen.worldState.currentMap.npcs[i].pixelY);
            }
            // If any write threw, data stays null and the store step below fails into the same
            // recovery path.
            data = buffer.toByteArray();
            output.close();
            buffer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("SRMSN73", true);
            // setRecord needs record slot + 1 to exist already; loadSlotSummaries creates all
            // three in a new store.
            store.setRecord(slot + 1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            // A failed write closes the store and reads the slot summaries back, so the slot list
            // shows what is stored.
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException closeError) {
                    closeError.printStackTrace();
                }
            }
            loadSlotSummaries();
            return;
        }
    }

    /**
     * Returns false when the store or the slot record cannot be read or the record does not parse;
     * on success the party, bag, flags, quests, map and NPC positions all come from the record.
     */
    public boolean loadGame(int slot) {
        RecordStore store = null;
        byte[] record = null;
        boolean found = false;
        try {
            // Opened with create false, so a store that was never created raises
            // RecordStoreException and counts as not found.
            store = RecordStore.openRecordStore("SRMSN73", false);
            // A store with no records also counts as not found. Otherwise the slot's record is
            // read even when it holds only the one-byte empty marker, which then fails at the play
            // time read and returns false.
            if (store.getNumRecords() != 0) {
                record = store.getRecord(slot + 1);
                found = true;
            }
        } catch (RecordStoreException e) {
            found = false;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreNotOpenException e) {
                    e.printStackTrace();
                } catch (RecordStoreException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!found) {
            return false;
        }
        ByteArrayInputStream buffer = new ByteArrayInputStream(record);
        DataInputStream input = new DataInputStream(buffer);
        // Fresh PartyMember objects are made before parsing because the active unit's tile and
        // direction are read into units[activeUnitId] among the first fields.
        for (int i = 0; i < units.length; i++) {
            units[i] = new PartyMember();
        }
        try {
            // The level byte is only a summary; each unit's level comes later in its own block.
            input.readByte();
            playTime = input.readLong();
            short locationId = input.readShort();
            activeUnitId = input.readShort();
            units[activeUnitId].tileX = input.readShort();
            units[activeUnitId].tileY = input.readShort();
            units[activeUnitId].direction = input.readByte();
            PartyMember.gold = input.readInt();
            short mapId = input.readShort();
            for (int i = 0; i < GameData.storyFlags.length; i++) {
                GameData.storyFlags[i] = input.readBoolean();
            }
            partySize = input.readByte();
            benchSize = input.readByte();
            for (int i = 0; i < partyIds.length; i++) {
                partyIds[i] = input.readShort();
            }
            for (int i = 0; i < units.length; i++) {
                // unitId and nameId come from the index, not from the record, so roster order
                // fixes identity.
                units[i].unitId = units[i].nameId = (short) i;
                units[i].portraitId = input.readShort();
                units[i].spriteId = input.readShort();
                units[i].animationId = input.readShort();
                units[i].idleAnimationId = input.readShort();
                units[i].level = input.readByte();
                // The table is sized as GameData.limits[8] rows of two. This must match the table
                // length that was saved.
                units[i].skills = new short[GameData.limits[8]][2];
                for (int j = 0; j < units[i].skills.length; j++) {
                    for (int k = 0; k < units[i].skills[j].length; k++) {
                        units[i].skills[j][k] = input.readShort();
                    }
                }
                units[i].skillCount = input.readByte();
                units[i].weaponId = input.readShort();
                // Each worn piece is rebuilt from its id by setId and then its saved bonuses
                // overwrite the defaults, so gem bonuses summed in by attachSubItem come back as
                // saved.
                units[i].weapon = new Item();
                units[i].weapon.setId(units[i].weaponId);
                units[i].weapon.hpBonus = input.readShort();
                units[i].weapon.mpBonus = input.readShort();
                units[i].weapon.strengthBonus = input.readShort();
                units[i].weapon.defenseBonus = input.readShort();
                units[i].weapon.intellectBonus = input.readShort();
                units[i].weapon.spiritBonus = input.readShort();
                units[i].weapon.agilityBonus = input.readShort();
                units[i].weapon.luckBonus = input.readShort();
                units[i].weapon.magicPower = input.readByte();
                units[i].weapon.magicBonus = input.readByte();
                units[i].weapon.socketsUsed = input.readByte();
                // The socket count comes from setId for this id and must match the saved piece;
                // each non-negative id becomes a fresh gem Item, and -1 leaves the socket empty.
                if (units[i].weapon.sockets != null) {
                    for (int j = 0; j < units[i].weapon.sockets.length; j++) {
                        short socketId = input.readShort();
                        if (socketId >= 0) {
                            units[i].weapon.sockets[j] = new Item();
                            units[i].weapon.sockets[j].id = socketId;
                            units[i].weapon.sockets[j].setId(units[i].weapon.sockets[j].id);
                        }
                    }
                }
                units[i].armorId = input.readShort();
                units[i].armor = new Item();
                units[i].armor.setId(units[i].armorId);
                units[i].armor.hpBonus = input.readShort();
                units[i].armor.mpBonus = input.readShort();
                units[i].armor.strengthBonus = input.readShort();
                units[i].armor.defenseBonus = input.readShort();
                units[i].armor.intellectBonus = input.readShort();
                units[i].armor.spiritBonus = input.readShort();
                units[i].armor.agilityBonus = input.readShort();
                units[i].armor.luckBonus = input.readShort();
                units[i].armor.magicPower = input.readByte();
                units[i].armor.magicBonus = input.readByte();
                units[i].armor.socketsUsed = input.readByte();
                if (units[i].armor.sockets != null) {
                    for (int j = 0; j < units[i].armor.sockets.length; j++) {
                        short socketId = input.readShort();
                        if (socketId >= 0) {
                            units[i].armor.sockets[j] = new Item();
                            units[i].armor.sockets[j].id = socketId;
                            units[i].armor.sockets[j].setId(units[i].armor.sockets[j].id);
                        }
                    }
                }
                units[i].accessoryId = input.readShort();
                units[i].accessory = new Item();
                units[i].accessory.setId(units[i].accessoryId);
                units[i].accessory.hpBonus = input.readShort();
                units[i].accessory.mpBonus = input.readShort();
                units[i].accessory.strengthBonus = input.readShort();
                units[i].accessory.defenseBonus = input.readShort();
                units[i].accessory.intellectBonus = input.readShort();
                units[i].accessory.spiritBonus = input.readShort();
                units[i].accessory.agilityBonus = input.readShort();
                units[i].accessory.luckBonus = input.readShort();
                units[i].accessory.magicPower = input.readByte();
                units[i].accessory.magicBonus = input.readByte();
                units[i].accessory.socketsUsed = input.readByte();
                if (units[i].accessory.sockets != null) {
                    for (int j = 0; j < units[i].accessory.sockets.length; j++) {
                        short socketId = input.readShort();
                        if (socketId >= 0) {
                            units[i].accessory.sockets[j] = new Item();
                            units[i].accessory.sockets[j].id = socketId;
                            units[i].accessory.sockets[j].setId(units[i].accessory.sockets[j].id);
                        }
                    }
                }
                units[i].magicId = input.readShort();
                units[i].magic = new Item();
                units[i].magic.setId(units[i].magicId);
                units[i].magic.hpBonus = input.readShort();
                units[i].magic.mpBonus = input.readShort();
                units[i].magic.strengthBonus = input.readShort();
                units[i].magic.defenseBonus = input.readShort();
                units[i].magic.intellectBonus = input.readShort();
                units[i].magic.spiritBonus = input.readShort();
                units[i].magic.agilityBonus = input.readShort();
                units[i].magic.luckBonus = input.readShort();
                units[i].magic.magicPower = input.readByte();
                units[i].magic.magicBonus = input.readByte();
                units[i].magic.socketsUsed = input.readByte();
                if (units[i].magic.sockets != null) {
                    for (int j = 0; j < units[i].magic.sockets.length; j++) {
                        short socketId = input.readShort();
                        if (socketId >= 0) {
                            units[i].magic.sockets[j] = new Item();
                            units[i].magic.sockets[j].id = socketId;
                            units[i].magic.sockets[j].setId(units[i].magic.sockets[j].id);
                        }
                    }
                }
                units[i].weaponType = input.readByte();
                units[i].armorType = input.readByte();
                units[i].accessoryType = input.readByte();
                units[i].magicType = input.readByte();
                units[i].baseWeaponId = input.readShort();
                units[i].baseArmorId = input.readShort();
                units[i].baseAccessoryId = input.readShort();
                units[i].baseMagicId = input.readShort();
                // applyEquipment runs before the stat fields are read, so the hp, mp and stat
                // values below end up exactly as saved whatever it changes in them.
                units[i].applyEquipment(units[i].weapon, units[i].armor, units[i].accessory, units[i].magic);
                units[i].hp = input.readInt();
                units[i].mp = input.readShort();
                units[i].maxHp = input.readInt();
                units[i].maxMp = input.readShort();
                units[i].magicPower = input.readByte();
                units[i].magicBonus = input.readByte();
                units[i].strength = input.readShort();
                units[i].defense = input.readShort();
                units[i].intellect = input.readShort();
                units[i].spirit = input.readShort();
                units[i].agility = input.readShort();
                units[i].luck = input.readShort();
                units[i].experience = input.readInt();
                units[i].nextExperience = input.readInt();
                units[i].inBattle = input.readBoolean();
                PartyMember.partyStatus = input.readByte();
            }
            // The bag is emptied first, so a load replaces rather than adds to it.
            bagItems.removeAllElements();
            short itemCount = input.readShort();
            for (int i = 0; i < itemCount; i++) {
                Item item = new Item();
                item.id = input.readShort();
                item.setId(item.id);
                // Whether a bonus block follows depends on the type setId gives this id, mirroring
                // saveGame's switch.
                switch (item.type) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        item.hpBonus = input.readShort();
                        item.mpBonus = input.readShort();
                        item.strengthBonus = input.readShort();
                        item.defenseBonus = input.readShort();
                        item.intellectBonus = input.readShort();
                        item.spiritBonus = input.readShort();
                        item.agilityBonus = input.readShort();
                        item.luckBonus = input.readShort();
                        item.magicPower = input.readByte();
                        item.magicBonus = input.readByte();
                        item.socketsUsed = input.readByte();
                        if (item.sockets != null) {
                            for (int j = 0; j < item.sockets.length; j++) {
                                short socketId = input.readShort();
                                if (socketId >= 0) {
                                    item.sockets[j] = new Item();
                                    item.sockets[j].id = socketId;
                                    item.sockets[j].setId(item.sockets[j].id);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                item.count = input.readByte();
                bagItems.addElement(item);
            }
            for (int i = 0; i < Progress.enabled.length; i++) {
                Progress.enabled[i] = input.readBoolean();
            }
            for (int i = 0; i < Progress.blocking.length; i++) {
                Progress.blocking[i] = input.readBoolean();
            }
            for (int i = 0; i < Progress.masks.length; i++) {
                for (int j = 0; j < Progress.masks[i].length; j++) {
                    Progress.masks[i][j] = input.readShort();
                }
            }
            // Quest states are reset and the lists cleared so that activateTrigger rebuilds them
            // from the saved ids alone.
            for (int i = 0; i < game.mission.triggers.length; i++) {
                game.mission.triggers[i].active = 0;
            }
            game.mission.activeTriggers.removeAllElements();
            game.mission.activeRegions.removeAllElements();
            game.mission.pendingIndex = -1;
            short questCount = input.readShort();
            for (int i = 0; i < questCount; i++) {
                game.mission.activateTrigger(input.readInt());
            }
            // Counters are read after activateTrigger has run for the saved ids, so the saved
            // values replace whatever activation set.
            for (int i = 0; i < game.mission.triggers.length; i++) {
                game.mission.triggers[i].counter = input.readByte();
            }
            for (int i = 0; i < MissionScreen.slotMasks.length; i++) {
                MissionScreen.slotMasks[i] = input.readInt();
            }
            // Every slot gets a fresh StageInfo; only slots flagged in slotMasks read an object id
            // and rows, and each row is read as five shorts, so saved rows must have five entries.
            for (int i = 0; i < MissionScreen.objectSlots.length; i++) {
                MissionScreen.objectSlots[i] = new StageInfo();
                int maskIndex = i / 31;
                int bit = i % 31;
                if ((MissionScreen.slotMasks[maskIndex] & 1073741824 >>> bit) > 0) {
                    MissionScreen.objectSlots[i].objectId = input.readInt();
                    int rowCount = input.readInt();
                    MissionScreen.objectSlots[i].rows = new short[rowCount][5];
                    for (int j = 0; j < rowCount; j++) {
                        for (int k = 0; k < MissionScreen.objectSlots[i].rows[j].length; k++) {
                            MissionScreen.objectSlots[i].rows[j][k] = input.readShort();
                        }
                    }
                }
            }
            // gotoMap must run before the NPC positions are read, since it builds currentMap.npcs
            // whose length decides how many pairs follow; the active unit is then placed at its
            // saved tile and facing.
            game.mission.gotoMap(mapId, locationId);
            units[activeUnitId].controlled = true;
            units[activeUnitId].spawnAt(units[activeUnitId].tileX, units[activeUnitId].tileY, units[activeUnitId].direction);
            for (int i = 0; i < MissionScreen.worldState.currentMap.npcs.length; i++) {
                MissionScreen.worldState.currentMap.npcs[i].pixelX = input.readShort();
                MissionScreen.worldState.currentMap.npcs[i].pixelY = input.readShort();
                // Tiles are 16 px, so pixel 100 gives tile 6.
                MissionScreen.worldState.currentMap.npcs[i].tileX = (short) (MissionScreen.worldState.currentMap.npcs[i].pixelX / 16);
                MissionScreen.worldState.currentMap.npcs[i].tileY = (short) (MissionScreen.worldState.currentMap.npcs[i].pixelY / 16);
            }
        } catch (Exception e) {
            // A record that does not parse to its end leaves the units blank, so the load fails.
            e.printStackTrace();
            return false;
        }
        // Bytes left after the last NPC are not checked.
        return true;
    }

    /**
     * Stops every started Player and leaves players in other states alone; an exception ends the
     * loop early without reporting.
     */
    public void stopMusic() {
        try {
            for (int i = 0; i < musicPlayers.length; i++) {
                // Only started players are stopped.
                if (musicPlayers[i] != null && musicPlayers[i].getState() == Player.STARTED) {
                    musicPlayers[i].stop();
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Does nothing while musicEnabled is false. Otherwise it stops all players, closes and drops
     * the current track's Player, then loads track if needed and starts it with the given loop
     * count.
     */
    public void playMusic(int track, int loops) {
        if (!musicEnabled) {
            return;
        }
        stopMusic();
        // The current Player is closed even when track is the same number, so asking for the
        // playing track restarts it from a newly loaded Player.
        if (currentTrack >= 0) {
            if (musicPlayers[currentTrack] != null) {
                musicPlayers[currentTrack].close();
            }
            musicPlayers[currentTrack] = null;
            currentTrack = -1;
            // loopCount changes only here, when a track was already current.
            loopCount = loops;
        }
        try {
            if (musicPlayers[track] == null) {
                loadTrack(track);
            }
            // The Player is realized and prefetched before start, and setLoopCount comes before
            // start because MMAPI rejects it on a started Player. A null Player from loadTrack
            // throws here and the catch below returns quietly, leaving currentTrack at -1.
            musicPlayers[track].realize();
            musicPlayers[track].prefetch();
            currentTrack = track;
            if (musicPlayers[track] != null) {
                musicPlayers[track].setLoopCount(loops);
                musicPlayers[track].start();
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Track n is read from /sound/n.mid as MIDI.
     */
    private void loadTrack(int track) {
        musicPlayers[track] = createPlayer("/sound/" + track + ".mid", "audio/midi");
    }

    /**
     * Returns null when Manager cannot create the Player; the error is only printed.
     */
    private Player createPlayer(String path, String contentType) {
        InputStream stream = getClass().getResourceAsStream(path);
        try {
            return Manager.createPlayer(stream, contentType);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (MediaException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only records column 2 of the area's GameData.mapInfo row in musicVariant; nothing is played
     * here.
     */
    public void loadMusic(int area) {
        musicVariant = GameData.mapInfo[area][2];
    }

    /**
     * Asks the MIDlet to hand a fixed web address to the platform; a ConnectionNotFoundException
     * is only printed.
     */
    public void openMoreGames() {
        try {
            game.midlet.platformRequest("http://games.example/more");
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }
}
