/**
 * An item of the bag, of a shop list or of an equipment slot. setId fills it from
 * GameData.items.
 */
class Item {
    short id;
    byte type; // 0-2 weapons, 3-4 armor, 5-6 accessories, 7 magic, 8-11 usable and materials, 12 key items, 13-16 gems, 17 other
    byte iconIndex;
    int price;
    short hpBonus;
    short mpBonus;
    short strengthBonus;
    short defenseBonus;
    short intellectBonus;
    short spiritBonus;
    short agilityBonus;
    short luckBonus;
    byte magicPower;
    byte magicBonus;
    byte socketCount;
    byte socketsUsed;
    Item[] sockets; // gems, only for items with sockets
    byte slotType; // a gem fits a host with socket type 0 or with the same slot type
    byte socketType;
    int forgeCost;
    byte descriptionMode; // 0 lists the bonuses, otherwise the description text
    byte count;

    public void setId(short id) {
        // id must index a row of GameData.items; columns 0 to 17 map to the fields in the order
        // shown.
        short[] row = GameData.items[id];
        this.id = id;
        type = (byte) row[0];
        iconIndex = (byte) row[1];
        // price widens a short table value to int.
        price = row[2];
        hpBonus = row[3];
        mpBonus = row[4];
        strengthBonus = row[5];
        defenseBonus = row[6];
        intellectBonus = row[7];
        spiritBonus = row[8];
        agilityBonus = row[9];
        luckBonus = row[10];
        magicPower = (byte) row[11];
        magicBonus = (byte) row[12];
        socketCount = (byte) row[13];
        // A fresh socket array and a used count of 0 mean that calling setId again drops any gems
        // the item held.
        socketsUsed = 0;
        sockets = socketCount > 0 ? new Item[socketCount] : null;
        slotType = (byte) row[14];
        socketType = (byte) row[15];
        forgeCost = row[16];
        descriptionMode = (byte) row[17];
        // A freshly set item always counts as one.
        count = 1;
    }
}
