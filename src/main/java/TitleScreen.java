/**
 * The title screen (mode 1). States 1 (at start and after the credits) and 13 (after a quit)
 * show the menu: new game, continue, more games, exit. State 2 lists the save slots to load.
 */
class TitleScreen extends GameScreen {
    TitleScreen() {
        // Mode 1 marks this screen as the title.
        mode = 1;
    }

    public void enter(GameMain main) {
        game = main;
    }

    public void tick() {
    }

    /**
     * The slot list needs the digit and slot images, which the field may have freed.
     */
    public void onTransition(byte oldState, byte newState) {
        // Reloaded only on entering state 2, not on every paint.
        if (newState == 2) {
            int[] ids = {16, 20, 22};
            loadImages(iconImages, ids, "n");
        }
    }

    public void onKeyPressed(int key) {
        switch (state) {
            case 1:
            case 13:
                // States 1 and 13 share the same menu keys.
                menuKey(key);
                break;
            case 2:
                slotKey(key);
                break;
            default:
                break;
        }
    }

    public void onKeyReleased(int key) {
    }

    public void onLeave() {
    }

    public void paint() {
        drawBlackScreen();
        if (state == 2) {
            // The slot list replaces the menu window at the same origin.
            drawSaveSlots(32, 58);
            return;
        }
        drawWindow(32, 58, 176, 204, 1780285, 2837614, false, false);
        for (int row = 0; row < 4; row++) {
            if (row == cursorPos) {
                // Boxes sit 38 px apart from y 88, 8 px above each row's text at 96 + row * 38.
                drawBox(46, 88 + row * 38, 148, 28, 16758802, 6920362, iconImages[0]);
            }
            // Rows of text table 8, centred on x 120 (align 2), bold and shadowed.
            spriteRenderer.draw(spriteFrames[8][row], 120, 96 + row * 38, 2, 1, 0, 16758802, true);
        }
    }

    private void menuKey(int key) {
        switch (key) {
            case -1:
                // Adding 3 mod 4 steps up with wrap-around: row 0 goes to row 3.
                cursorPos = (cursorPos + 3) % 4;
                break;
            case -2:
                cursorPos = (cursorPos + 1) % 4;
                break;
            // Keys -5 and -6 both confirm.
            case -5:
            case -6:
                switch (cursorPos) {
                    case 0:
                        newGame();
                        break;
                    case 1:
                        // Slot summaries are read before state 2 so slotLevels is filled when
                        // slotKey checks it; the cursor restarts on the first slot.
                        loadSlotSummaries();
                        selectedRow = 0;
                        changeState(state, (byte) 2);
                        break;
                    case 2:
                        openMoreGames();
                        break;
                    default:
                        // Row 3, the last, exits.
                        game.midlet.exit();
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * An empty slot, or one that cannot be read, is refused; a full one is loaded and the field
     * fades in from state 64.
     */
    private void slotKey(int key) {
        switch (key) {
            // Key -7 goes back to menu state 1.
            case -7:
                changeState(state, (byte) 1);
                break;
            case -1:
                // Adding 2 mod 3 moves up over the three slots with wrap-around.
                selectedRow = (byte) ((selectedRow + 2) % 3);
                break;
            case -2:
                selectedRow = (byte) ((selectedRow + 1) % 3);
                break;
            case -5:
            case -6:
                // A level of -1 or below marks an empty slot, which is ignored.
                if (slotLevels[selectedRow] > -1) {
                    // The world is reset to its start first, so loadGame writes over a fresh
                    // state. If loading fails, the list stays up with the world reset.
                    startGame();
                    if (loadGame(selectedRow)) {
                        game.screenManager.switchTo(this, game.mission, (byte) 64);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The first unit alone in the party on the first map; entering state 0 lets a start trigger
     * play the opening.
     */
    void newGame() {
        startGame();
        // GameData.start holds the first map id at 0 (used by startGame), the spawn arguments at
        // 1-3 and the starting gold at 4.
        units[0].spawnAt(GameData.start[1], GameData.start[2], (byte) GameData.start[3]);
        units[0].controlled = true;
        game.screenManager.switchTo(this, game.mission, (byte) 0);
    }

    /**
     * Sets the world as the data starts it: units with their gear and skills, party, gold, bag,
     * flags, object slots, NPC states, triggers and the first map.
     */
    void startGame() {
        MissionScreen mission = game.mission;
        // Every unit is rebuilt from its data row, dropping any earlier game's changes.
        for (int i = 0; i < units.length; i++) {
            units[i] = new PartyMember();
            units[i].setUnit(i);
        }
        // The party and the bench hold only unit 0, which is also marked as in battle.
        activeUnitId = 0;
        partyIds[0] = 0;
        partySize = 1;
        benchSize = 1;
        units[0].inBattle = true;
        PartyMember.gold = GameData.start[4];
        PartyMember.points = 0;
        playTime = 0;
        bagItems.removeAllElements();
        // Each startBag row {itemId, count} adds count copies of the item.
        for (int i = 0; i < GameData.startBag.length; i++) {
            for (int j = 0; j < GameData.startBag[i][1]; j++) {
                addItemById(GameData.startBag[i][0]);
            }
        }
        for (int i = 0; i < GameData.storyFlags.length; i++) {
            GameData.storyFlags[i] = false;
        }
        // Masks are cleared before the slots are bound, since setEvent sets their bits again.
        for (int i = 0; i < MissionScreen.slotMasks.length; i++) {
            MissionScreen.slotMasks[i] = 0;
        }
        for (short i = 0; i < MissionScreen.objectSlots.length; i++) {
            MissionScreen.objectSlots[i] = new StageInfo();
            // Slots past GameData.objects keep the unbound row of -1s and no mask bit.
            if (i < GameData.objects.length) {
                MissionScreen.objectSlots[i].setEvent(i, GameData.objects[i][0], GameData.objects[i][1], (byte) GameData.objects[i][2]);
            }
        }
        for (int m = 0; m < GameData.mapNpcs.length; m++) {
            for (int i = 0; i < GameData.mapNpcs[m].length; i++) {
                // Column 0 of a map NPC row is its NPC id; columns 7 and 8 give its starting
                // enabled and blocking flags.
                Progress.enabled[GameData.mapNpcs[m][i][0]] = GameData.mapNpcs[m][i][7] != 0;
                Progress.blocking[GameData.mapNpcs[m][i][0]] = GameData.mapNpcs[m][i][8] != 0;
            }
        }
        // Lists, pending index, step state and fired trigger are cleared so no script from an
        // earlier game carries over.
        mission.triggers = new Trigger[GameData.triggers.length];
        mission.activeTriggers.removeAllElements();
        mission.activeRegions.removeAllElements();
        mission.pendingIndex = -1;
        mission.stepState = -1;
        MissionScreen.firedTrigger = -1;
        for (short i = 0; i < mission.triggers.length; i++) {
            mission.triggers[i] = new Trigger(GameData.triggers[i]);
        }
        // A second pass, so that every trigger exists before any is activated.
        for (short i = 0; i < mission.triggers.length; i++) {
            Trigger trigger = mission.triggers[i];
            // Head column 9, which the Trigger constructor does not read, marks triggers active
            // from the start.
            if (GameData.triggers[i][0][0][9] != 0) {
                mission.activateTrigger(i);
                if (trigger.objectId >= 0) {
                    // The trigger's one-based emotion becomes the slot's zero-based icon, so 0
                    // there gives -1, no icon.
                    MissionScreen.objectSlots[trigger.objectId].setTrigger(trigger.objectId, trigger.mapId, i, (byte) (trigger.emotion - 1));
                }
            }
        }
        // Moves to the first map at entry 0 only once all the state above is set.
        mission.gotoMap(GameData.start[0], (short) 0);
    }
}
