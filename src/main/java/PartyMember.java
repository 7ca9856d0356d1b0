/**
 * A unit of the party: a fighter with equipment and experience, and the actor that walks the
 * map when it is the controlled unit. Gold, points and the camera are shared by the party.
 */
class PartyMember extends Fighter {
    /**
     * Shared by the whole party, not kept per unit.
     */
    static int gold;
    static int points;
    static byte partyStatus;
    /**
     * Camera origin in world pixels. It follows the controlled unit within the map.
     */
    static short scrollX;
    static short scrollY;
    short unitId;
    short idleAnimationId; // sprite played in battle
    short weaponId;
    short armorId;
    short accessoryId;
    short magicId;
    Item weapon;
    Item armor;
    Item accessory;
    Item magic;
    byte weaponType;
    byte armorType;
    byte accessoryType;
    byte magicType;
    short baseWeaponId; // starting gear
    short baseArmorId;
    short baseAccessoryId;
    short baseMagicId;
    byte magicPower;
    byte magicBonus;
    int nextExperience;
    boolean controlled;
    boolean inBattle;
    boolean visible;
    /**
     * 1 when facing an adjacent NPC, 2 when walking into one, -1 when there is none.
     */
    byte contact = -1;
    /**
     * A turn taken between tiles, -1 when there is none. It waits for the step in progress to
     * reach its tile.
     */
    byte nextDirection = -1;
    /**
     * Event 8 marker: sprite 399 plays animation markerState + markerType for markerTimer frames.
     */
    byte markerType;
    byte markerState;
    short markerTimer;

    /**
     * Sets up unit id of GameData for a new game, wearing its starting gear.
     */
    void setUnit(int id) {
        short[] info = GameData.unitInfo[id];
        short[] base = GameData.baseStats[id];
        // The unit id also serves as the name id.
        unitId = nameId = (short) id;
        portraitId = info[0];
        spriteId = info[1];
        idleAnimationId = info[2];
        animationId = info[3];
        weaponType = (byte) info[4];
        armorType = (byte) info[5];
        accessoryType = (byte) info[6];
        magicType = (byte) info[7];
        baseWeaponId = info[8];
        baseArmorId = info[9];
        baseAccessoryId = info[10];
        baseMagicId = info[11];
        level = 1;
        maxHp = base[0];
        maxMp = base[1];
        strength = base[2];
        defense = base[3];
        intellect = base[4];
        spirit = base[5];
        agility = base[6];
        luck = base[7];
        nextExperience = 20;
        // One row per skill slot, sized by GameData.limits[8]. Only column 0, the skill id, is set
        // here. Skills whose learn level is 1 or lower are added in table order.
        skills = new short[GameData.limits[8]][2];
        for (int i = 0; i < GameData.learnedSkills[id].length; i++) {
            if (GameData.learnedSkills[id][i][0] <= level) {
                skills[skillCount++][0] = GameData.learnedSkills[id][i][1];
            }
        }
        // The starting gear is built from the same info columns 8 to 11 that fill the base ids.
        Item[] gear = new Item[4];
        for (int i = 0; i < 4; i++) {
            gear[i] = new Item();
            gear[i].setId(info[8 + i]);
        }
        // The gear bonuses are added onto the base stats first, so restore then fills hp and mp to
        // the raised maxima.
        applyEquipment(gear[0], gear[1], gear[2], gear[3]);
        restore();
    }

    /**
     * Wears the four items and adds their bonuses. Magic power comes from the magic slot alone.
     */
    public void applyEquipment(Item weapon, Item armor, Item accessory, Item magic) {
        Item[] gear = {weapon, armor, accessory, magic};
        this.weapon = weapon;
        this.armor = armor;
        this.accessory = accessory;
        this.magic = magic;
        weaponId = weapon.id;
        armorId = armor.id;
        accessoryId = accessory.id;
        magicId = magic.id;
        // Bonuses are added onto the current stats. A caller changing gear must take off the old
        // item's bonuses first, or they count twice.
        for (int i = 0; i < 4; i++) {
            maxHp += gear[i].hpBonus;
            maxMp += gear[i].mpBonus;
            strength += gear[i].strengthBonus;
            defense += gear[i].defenseBonus;
            intellect += gear[i].intellectBonus;
            spirit += gear[i].spiritBonus;
            agility += gear[i].agilityBonus;
            luck += gear[i].luckBonus;
        }
        // Magic power is replaced by the magic item's value, while magic bonus accumulates.
        magicPower = magic.magicPower;
        magicBonus += magic.magicBonus;
    }

    /**
     * Keeps hp and mp within 0 and the maxima after the stats changed.
     */
    public void recalcStats() {
        // hp of 120 with a maxHp of 100 becomes 100; a negative value becomes 0.
        hp = Math.max(0, Math.min(hp, maxHp));
        mp = (short) Math.max(0, Math.min(mp, maxMp));
    }

    public void restore() {
        hp = maxHp;
        mp = maxMp;
    }

    /**
     * Raises the level and the stats by GameData.growth, and the experience needed for the next
     * level. True when a skill is learned at the new level; it becomes the last skill row.
     */
    boolean levelUp() {
        short[] gain = GameData.growth[unitId];
        level++;
        maxHp += gain[0];
        maxMp += gain[1];
        strength += gain[2];
        defense += gain[3];
        intellect += gain[4];
        spirit += gain[5];
        agility += gain[6];
        luck += gain[7];
        // The threshold grows by 20 times the new level. From 20, reaching level 2 makes it 60 and
        // level 3 makes it 120.
        nextExperience += 20 * level;
        boolean learned = false;
        for (int i = 0; i < GameData.learnedSkills[unitId].length; i++) {
            // A skill is added only while there is a free row; any beyond the table size are
            // skipped without notice.
            if (GameData.learnedSkills[unitId][i][0] == level && skillCount < skills.length) {
                skills[skillCount++][0] = GameData.learnedSkills[unitId][i][1];
                learned = true;
            }
        }
        return learned;
    }

    /**
     * Shows the unit on a tile facing direction and centres the camera on it.
     */
    public void spawnAt(short tileX, short tileY, byte direction) {
        placeAt(tileX, tileY);
        this.direction = direction;
        // Clears any pending turn and movement so the unit stands still on the new tile.
        nextDirection = -1;
        moveState = 0;
        visible = true;
        follow();
    }

    /**
     * Per frame in the field: finishes a step cut short by a key release, finds the NPC faced
     * (MissionScreen.nearbyNpc and contact) and moves the camera.
     */
    public void update() {
        // When no step is driving movement (moveState is not 1) and the unit sits between tiles,
        // one 2 px step per frame carries it on to the next tile.
        if (moveState != 1 && !aligned()) {
            step();
        }
        MissionScreen.nearbyNpc = null;
        contact = -1;
        if (aligned()) {
            // Looks at the tile directly ahead. dirX and dirY are both indexed by direction.
            Progress npc = MissionScreen.worldState.currentMap.npcAt(tileX + GameData.dirX[direction], tileY + MissionScreen.game.mission.dirY[direction]);
            if (npc != null) {
                MissionScreen.nearbyNpc = npc;
                // Contact is 2 when moveState is 1, which means walking into the NPC, and 1
                // otherwise.
                contact = (byte) (moveState == 1 ? 2 : 1);
            }
        }
        follow();
    }

    /**
     * Between tiles a turn waits for the tile, except along an event's path.
     */
    public void setDirection(byte direction) {
        // A set path lets the turn happen at once even between tiles.
        if (aligned() || path != null) {
            this.direction = direction;
        } else {
            nextDirection = direction;
        }
    }

    /**
     * Between tiles the step always goes on. On a tile the next one must be open and free of
     * blocking NPCs.
     */
    public boolean canStep() {
        // Mid-step always continues, so the unit is never left between tiles.
        if (!aligned()) {
            return true;
        }
        int x = tileX + GameData.dirX[direction];
        int y = tileY + MissionScreen.game.mission.dirY[direction];
        GameMap map = MissionScreen.worldState.currentMap;
        return map.isOpen(x, y) && map.blockerAt(x, y, this) == null;
    }

    /**
     * Moves 2 px. On reaching a tile, a waiting turn is taken and an active region there fires
     * its trigger, or else a map with monsters may start a random battle.
     */
    public void step() {
        // Each call moves 2 px along the facing, so 8 calls cross one 16 px tile.
        pixelX += 2 * GameData.dirX[direction];
        pixelY += 2 * MissionScreen.game.mission.dirY[direction];
        if (!aligned()) {
            return;
        }
        // Tile coordinates are updated only once both pixel coordinates are exact multiples of 16.
        tileX = (short) (pixelX / 16);
        tileY = (short) (pixelY / 16);
        if (nextDirection >= 0) {
            direction = nextDirection;
            nextDirection = -1;
        }
        MissionScreen mission = MissionScreen.game.mission;
        for (int i = 0; i < mission.activeRegions.size(); i++) {
            int[] region = (int[]) mission.activeRegions.elementAt(i);
            // A region row is map id, left, top, right and bottom in pixels (right and bottom
            // excluded), then a trigger. The first matching region wins, and pendingIndex records
            // which one it is.
            if (region[0] == MissionScreen.worldState.mapId && pixelX >= region[1] && pixelX < region[3] && pixelY >= region[2] && pixelY < region[4]) {
                mission.pendingIndex = i;
                mission.tryTrigger(region[5]);
                // Returning here means a region tile never also rolls for a random battle.
                return;
            }
        }
        short[] monsters = MissionScreen.worldState.currentMap.monsters;
        // On a map that has monsters, each tile reached has a 1 in 16 chance (random 0 to 15 being
        // 0) to start a battle.
        if (monsters.length > 0 && GameMain.random(0, 15) == 0) {
            mission.startBattle(false, 0, monsters);
        }
    }

    /**
     * Draws the unit when visible, with its emotion icon and its marker.
     */
    public void animate() {
        if (!visible) {
            return;
        }
        // Converts to screen coordinates with the same +8, +16 offset that NPCs and map sprites
        // use.
        int x = pixelX - scrollX + 8;
        int y = pixelY - scrollY + 16;
        drawAt(x, y, true);
        if (markerTimer > 0) {
            markerTimer--;
            // The marker is drawn 40 px above the unit, always at frame 0, for as long as its
            // timer runs.
            SpriteRenderer.cache.drawAnimation(x, y - 40, 399, markerState + markerType, 0, false);
        }
    }

    boolean aligned() {
        // Aligned means both pixel coordinates are exact multiples of 16.
        return pixelX % 16 == 0 && pixelY % 16 == 0;
    }

    void follow() {
        GameMap map = MissionScreen.worldState.currentMap;
        // Centres the unit and clamps the camera to the map. On a 480 px wide map with pixelX 400,
        // 400 + 8 - 120 = 288 is capped at 480 - 240 = 240. A map narrower than 240 px gives 0.
        scrollX = (short) Math.max(0, Math.min(pixelX + 8 - 120, map.width - 240));
        scrollY = (short) Math.max(0, Math.min(pixelY + 8 - 160, map.height - 320));
    }
}
