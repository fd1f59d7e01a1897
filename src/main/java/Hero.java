/*
 * Builds a hero from a row of base stats, and holds the party-wide equipment and goods
 * inventories, keyed by item id as a string, plus the quest list. Equipping adds an item's params
 * 3..7 into stats through BONUS_STATS, and unequipping subtracts them again, so the two must stay
 * paired. Goods restore HP and 内力 and leave the inventory through removeItem. Skills gain levels
 * by spending skill points and cost 内力 to cast. gainExp spends experience level by level through
 * levelUp.
 */
import java.util.Hashtable;
import java.util.Vector;

public final class Hero extends Unit {
    private static final String[] NAMES = {"萧剑", "唐风"};
    // per hero: job, speed, HP, 内力, attack, defence, crit, dodge
    private static final int[][] BASE = {{0, 12, 120, 40, 18, 6, 5, 5}, {1, 9, 150, 30, 20, 8, 8, 3}};
    // the stat that equipment params 3..7 raise
    private static final int[] BONUS_STATS = {5, 6, 0, 9, 10};
    /**
     * The six skills are Item templates 15..20, one per entry of skills.
     */
    private static final int SKILL_COUNT = 6;
    private static final int FIRST_SKILL = 15;

    // key = String.valueOf(item.getId())
    public static Hashtable equipInventory = new Hashtable();
    public static Hashtable itemInventory = new Hashtable();
    public static Vector quests = new Vector();

    /**
     * Holds the item id worn in each slot, or -1 when the slot is empty; an item's slot is its
     * template category.
     */
    public int[] equipped = {-1, -1, -1, -1, -1};
    public Item[] skills = new Item[SKILL_COUNT];

    public Hero(int id) {
        // id picks both the BASE row and the name in NAMES, so only 0 and 1 are valid.
        int[] base = BASE[id];
        attrs[1] = id;
        stats[32] = base[0];
        stats[0] = base[1];
        stats[1] = stats[2] = base[2];
        stats[3] = stats[4] = base[3];
        stats[5] = base[4];
        stats[6] = base[5];
        stats[9] = base[6];
        stats[10] = base[7];
        // A new hero starts at level 1, needs 50 exp for level 2 and has 3 skill points.
        stats[16] = 1;
        stats[11] = 50;
        stats[35] = 3;
        // Each skill starts with count 1, which upgradeSkill treats as its level.
        for (int i = 0; i < skills.length; i++) {
            skills[i] = Item.create(2, FIRST_SKILL + i);
        }
    }

    public String getName() {
        return NAMES[attrs[1]];
    }

    public static Item findItem(String key) {
        Item item = (Item) equipInventory.get(key);
        if (item == null) {
            item = (Item) itemInventory.get(key);
        }
        return item;
    }

    public static void addEquipment(Item item) {
        equipInventory.put(String.valueOf(item.getId()), item);
    }

    /**
     * A new stack is a fresh Item of the same template with count 1, not the object passed in; a
     * repeat adds one, whatever the passed item's count.
     */
    public static void addItem(Item item) {
        String key = String.valueOf(item.getId());
        Item held = (Item) itemInventory.get(key);
        if (held == null) {
            itemInventory.put(key, Item.create(1, item.getTemplateId()));
        } else {
            held.count++;
        }
    }

    /**
     * Equipment is dropped whole whatever n is. For goods, n is taken from the passed object's
     * count, and the entry is removed at zero or below.
     */
    public static void removeItem(Item item, int n) {
        String key = String.valueOf(item.getId());
        if (item.getType() == 0) {
            equipInventory.remove(key);
            return;
        }
        item.count -= n;
        if (item.count <= 0) {
            itemInventory.remove(key);
        }
    }

    public boolean equip(Item item) {
        // Param 2 is the level the item needs; too high a requirement returns false with nothing
        // changed.
        if (item.getParam(2) > stats[16]) {
            return false;
        }
        int slot = item.getCategory();
        // The piece already in the slot is taken off first, so its bonus is subtracted before the
        // new one is added.
        if (equipped[slot] != -1) {
            unequip(equipped[slot]);
        }
        equipped[slot] = item.getId();
        addBonus(item, 1);
        return true;
    }

    public void unequip(int id) {
        for (int slot = 0; slot < equipped.length; slot++) {
            if (equipped[slot] == id) {
                addBonus(findItem(String.valueOf(id)), -1);
                equipped[slot] = -1;
            }
        }
    }

    /**
     * Example: template 0 has params 3..7 = 8,0,0,2,0, which gives attack (stats 5) +8 and crit
     * (stats 9) +2; a sign of -1 undoes this.
     */
    private void addBonus(Item item, int sign) {
        for (int i = 0; i < BONUS_STATS.length; i++) {
            stats[BONUS_STATS[i]] += sign * item.getParam(3 + i);
        }
    }

    public void useItem(Item item, int n) {
        // Example: template 10 has param 4 = 50; used twice at 100/120 HP, it gives min(120, 200)
        // = 120.
        stats[1] = Math.min(stats[2], stats[1] + item.getParam(4) * n);
        stats[3] = Math.min(stats[4], stats[3] + item.getParam(5) * n);
        removeItem(item, n);
    }

    public void upgradeSkill(int i) {
        if (stats[35] > 0 && skills[i].count < skills[i].getMaxLevel()) {
            skills[i].count++;
            stats[35]--;
        }
    }

    public boolean castSkill(int i) {
        int cost = skills[i].getParam(9);
        if (stats[3] < cost) {
            return false;
        }
        stats[3] -= cost;
        return true;
    }

    // one level up, to 60 at most: stronger, healed, one more skill point
    void levelUp() {
        if (stats[16] >= 60) {
            return;
        }
        stats[16]++;
        stats[11] = stats[16] * 50;
        // Maximum HP rises by 20 and current HP is set to the new maximum, so a level-up fully
        // heals; 内力 works the same way with 10.
        stats[1] = stats[2] += 20;
        stats[3] = stats[4] += 10;
        stats[5] += 3;
        stats[6] += 2;
        stats[35]++;
    }

    void gainExp(int exp) {
        stats[31] += exp;
        // Example: at level 1 (needs 50), gaining 170 reaches level 2 with 120 left, then level 3
        // (needs 100) with 20 left. At level 60 the loop stops and exp keeps piling up.
        while (stats[31] >= stats[11] && stats[16] < 60) {
            stats[31] -= stats[11];
            levelUp();
        }
    }
}
