/*
 * Plays a new game through the play-state menus on the headless phone and checks what each screen
 * changes: the starting party, kit, goods and quests, the main menu's routes, status paging,
 * wearing and removing equipment, using and selling goods, spending skill points, the task list,
 * and saving then continuing. Every test starts from Phone.newGame, so state and inventories are
 * those of a fresh game. Helpers at the end find kit pieces by name and job, move list cursors by
 * pressing DOWN, and flatten an inventory into comparable counts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;

public class PlayTest {
    @Before
    public void newGame() throws Exception {
        // A wiped phone, menus reset to their first state, and a new game in play state 4.
        Phone.newGame();
    }

    @Test
    public void newGameHasTwoHeroesTheirKitQuestsAndTheSavedPurse() throws Exception {
        // The purse comes from the DS_RMS_SAVEMONEY record, not the field: 1234 is written to slot
        // 1, the field zeroed, and after a restart the new game's lead still has 1234.
        GameCore.savedMoney = 1234;
        GameCore.saveRecord("DS_RMS_SAVEMONEY", 1);
        GameCore.savedMoney = 0;
        Phone.restart();
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(4, GameCore.state);
        assertEquals(1234, GameCore.units[0].getMoney());
        assertEquals(2, GameCore.partySize);
        // Each hero's job (stat 32) is its party index, it starts at full HP, and for each of the
        // five slots the shared equipment inventory holds a piece of that category it can wear.
        for (int i = 0; i < GameCore.partySize; i++) {
            Hero hero = (Hero) GameCore.getUnit(GameCore.partyIds[i]);
            assertEquals(i, hero.stats[32]);
            assertTrue(hero.stats[1] > 0 && hero.stats[1] == hero.stats[2]);
            for (int slot = 0; slot < 5; slot++) {
                boolean found = false;
                for (Enumeration e = Hero.equipInventory.elements(); e.hasMoreElements(); ) {
                    Item item = (Item) e.nextElement();
                    found |= item.getCategory() == slot && item.suitsJob(hero.stats[32]);
                }
                assertTrue("hero " + i + " slot " + slot, found);
            }
            // Skill 0 starts at level 1; the goods cover categories 0, 1 and 2, and the first
            // quest is "0" with state 1.
            assertEquals(1, hero.skills[0].getCount());
        }
        boolean[] categories = new boolean[3];
        for (Enumeration e = Hero.itemInventory.elements(); e.hasMoreElements(); ) {
            categories[((Item) e.nextElement()).getCategory()] = true;
        }
        assertArrayEquals(new boolean[]{true, true, true}, categories);
        assertEquals("0", Hero.quests.elementAt(0));
        assertEquals(1, GameCore.questStates[0]);
    }

    @Test
    public void mainMenuOpensEachScreenAndGoesBack() {
        // The main menu's rows open status 102, equipment 104, items 103, skills 105 and tasks 106
        // in that order; each back returns to 101 and DOWN moves on, and a last back closes it to
        // -1 in play state.
        int[] screens = {102, 104, 103, 105, 106};
        Phone.press(Phone.SOFT_LEFT);
        for (int i = 0; i < screens.length; i++) {
            assertEquals(101, MenuScreen.menuId);
            Phone.press(Phone.SOFT_LEFT);
            assertEquals(screens[i], MenuScreen.menuId);
            Phone.press(Phone.SOFT_RIGHT, Phone.DOWN);
        }
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(-1, MenuScreen.menuId);
        assertEquals(4, GameCore.state);
    }

    @Test
    public void statusSwitchesHeroes() {
        // LEFT and RIGHT page the status screen between heroes, kept in heroCursor[0].
        Phone.openMenu(0);
        assertEquals(0, MenuScreen.heroCursor[0]);
        Phone.press(Phone.RIGHT);
        assertEquals(1, MenuScreen.heroCursor[0]);
        Phone.press(Phone.LEFT);
        assertEquals(0, MenuScreen.heroCursor[0]);
    }

    @Test
    public void equipmentWearsASuitablePieceAndTakesItOff() {
        Hero hero = Phone.hero(0);
        int attack = hero.stats[5];
        Phone.openMenu(1);
        assertEquals(104, MenuScreen.menuId);
        String sword = pieceKey(0, "铁剑");
        Phone.press(Phone.SOFT_LEFT);
        // Row 0 of the equipment list takes off the worn piece, so a piece at list index i is row
        // i + 1; the iron sword adds 8 attack.
        pick(MenuScreen.equipLists[0][0].indexOf(sword) + 1);
        assertEquals(Integer.parseInt(sword), hero.equipped[0]);
        assertEquals(attack + 8, hero.stats[5]);
        // the list holds only what suits the hero's job and is not worn
        assertEquals(-1, MenuScreen.equipLists[0][0].indexOf(pieceKey(1, "钢刀")));
        assertEquals(-1, MenuScreen.equipLists[0][0].indexOf(sword));
        // Picking row 0 again restores attack and leaves slot 0 empty, shown as -1.
        Phone.press(Phone.SOFT_LEFT);
        pick(0);
        assertEquals(-1, hero.equipped[0]);
        assertEquals(attack, hero.stats[5]);
    }

    @Test
    public void equipmentWearsThePieceOnTheHeroItLists() {
        Phone.openMenu(0);
        // Status is paged to hero 1 before backing out and opening equipment, yet the list and the
        // worn piece are hero 0's, with hero 1 left bare.
        Phone.press(Phone.RIGHT, Phone.SOFT_RIGHT, Phone.DOWN, Phone.SOFT_LEFT);
        assertEquals(104, MenuScreen.menuId);
        String sword = pieceKey(0, "铁剑");
        Phone.press(Phone.SOFT_LEFT);
        pick(MenuScreen.equipLists[0][0].indexOf(sword) + 1);
        assertEquals(Integer.parseInt(sword), Phone.hero(0).equipped[0]);
        assertEquals(-1, Phone.hero(1).equipped[0]);
    }

    @Test
    public void equipmentAboveTheHerosLevelIsRefused() {
        Hero hero = Phone.hero(0);
        Phone.openMenu(1);
        Phone.press(Phone.SOFT_LEFT);
        // 精钢剑 is above level 1, so picking it wears nothing and leaves a message pending.
        pick(MenuScreen.equipLists[0][0].indexOf(pieceKey(0, "精钢剑")) + 1);
        assertEquals(-1, hero.equipped[0]);
        assertTrue(MenuScreen.messagePending);
        // The next confirm offers pay page 42; backing out returns to equipment, and with the
        // level raised to 5 the same pick is worn.
        hero.stats[16] = 5;
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(42, GameCore.payMode);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(104, MenuScreen.menuId);
        Phone.press(Phone.SOFT_LEFT);
        pick(MenuScreen.equipLists[0][0].indexOf(pieceKey(0, "精钢剑")) + 1);
        assertEquals(Integer.parseInt(pieceKey(0, "精钢剑")), hero.equipped[0]);
    }

    @Test
    public void itemsAreUsedOnAHeroAndSold() {
        Hero hero = Phone.hero(1);
        hero.stats[1] = 10;
        Phone.openMenu(2);
        assertEquals(103, MenuScreen.menuId);
        selectItem("10");
        // Confirming goods 10 gives a choice where DOWN selects the second hero, healed by 50 from
        // 10 to 60; the stack of 5 drops to 4.
        Phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.SOFT_LEFT);
        assertEquals(60, hero.stats[1]);
        assertEquals(4, Hero.findItem("10").getCount());
        int money = hero.getMoney();
        selectItem("10");
        // UP in the same choice sells one: the stack falls to 3 and the purse gains 10, half the
        // shop price of 20.
        Phone.press(Phone.SOFT_LEFT, Phone.UP, Phone.SOFT_LEFT);
        assertEquals(3, Hero.findItem("10").getCount());
        assertEquals(money + 10, hero.getMoney());
    }

    @Test
    public void battleOnlyGoodsAreNotUsedOutsideBattle() {
        // Goods 13 is for battle only: confirming it shows a message, leaves equipMode off and
        // keeps both pieces.
        Phone.openMenu(2);
        selectItem("13");
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(MenuScreen.showMessage);
        assertFalse(MenuScreen.equipMode);
        assertEquals(2, Hero.findItem("13").getCount());
    }

    @Test
    public void skillsSpendAPointALevelUpToTheirMaximum() {
        Hero hero = Phone.hero(0);
        Phone.openMenu(3);
        assertEquals(105, MenuScreen.menuId);
        // Each confirm raises skill 0 one level for one point: 1 to 2 leaves 2 of 3 points; of the
        // next three presses two spend the rest and the third does nothing at 0.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(2, hero.skills[0].getCount());
        assertEquals(2, hero.stats[35]);
        Phone.press(Phone.SOFT_LEFT, Phone.SOFT_LEFT, Phone.SOFT_LEFT);
        assertEquals(4, hero.skills[0].getCount());
        assertEquals(0, hero.stats[35]);
        // With 5 points the first press reaches level 5 and the second is refused at the cap, so
        // only one point goes.
        hero.stats[35] = 5;
        Phone.press(Phone.SOFT_LEFT, Phone.SOFT_LEFT);
        assertEquals(5, hero.skills[0].getCount());
        assertEquals(4, hero.stats[35]);
    }

    @Test
    public void tasksListTheQuestsWithTheirDescriptions() {
        // Two quests make two rows; row 0 begins with the quest key and a text, the second column
        // of each row holds another text, and row 1's third column reads 未完成.
        Phone.openMenu(4);
        assertEquals(106, MenuScreen.menuId);
        assertEquals(2, MenuScreen.taskRows.length);
        assertEquals("0 " + GameCore.questTexts[0], MenuScreen.taskRows[0][0]);
        assertEquals(" " + GameCore.questTexts[1], MenuScreen.taskRows[0][1]);
        assertEquals(" " + GameCore.questTexts[3], MenuScreen.taskRows[1][1]);
        assertEquals("未完成", MenuScreen.taskRows[1][2]);
    }

    @Test
    public void continueRestoresTheSavedGame() throws Exception {
        Hero hero = Phone.hero(1);
        // The second hero gets a piece, a skill level, lost HP and money, the bag gets goods 12,
        // and skill four is unlocked; all of it is snapshotted before the title state and a
        // restart.
        hero.equip(Hero.findItem(pieceKey(1, "钢刀")));
        hero.upgradeSkill(2);
        hero.stats[1] = 77;
        hero.addMoney(55);
        Hero.addItem(Item.create(1, 12));
        GameCore.skill4Unlocked = true;
        int[] stats = (int[]) hero.stats.clone();
        int[] equipped = (int[]) hero.equipped.clone();
        Hashtable items = counts(Hero.itemInventory);
        Hashtable pieces = counts(Hero.equipInventory);
        GameCore.setState((byte) 2);
        // Restart, unlike start, leaves the phone's records in place, so continue (RIGHT then
        // confirm on the title) reads back what this game stored.
        Phone.restart();
        Phone.press(Phone.RIGHT, Phone.SOFT_LEFT);
        hero = Phone.hero(1);
        assertEquals(4, GameCore.state);
        assertArrayEquals(stats, hero.stats);
        assertArrayEquals(equipped, hero.equipped);
        assertEquals(2, hero.skills[2].getCount());
        assertEquals(items, counts(Hero.itemInventory));
        assertEquals(pieces, counts(Hero.equipInventory));
        // 1000 plus the 55 added; the quest list still holds its 2 entries.
        assertEquals(1055, hero.getMoney());
        assertTrue(GameCore.skill4Unlocked);
        assertEquals(2, Hero.quests.size());
    }

    @Test
    public void continueWithoutASaveStartsANewGame() throws Exception {
        // start deletes every record store, so continue has nothing to load and begins a new game
        // at level 1 with the 11 starting pieces.
        Phone.start();
        Phone.press(Phone.RIGHT, Phone.SOFT_LEFT);
        assertEquals(4, GameCore.state);
        assertEquals(1, Phone.hero(0).stats[16]);
        assertEquals(11, Hero.equipInventory.size());
    }

    // the key of a kit piece by name that suits the job
    private static String pieceKey(int job, String name) {
        // Returns the first match in the Hashtable's enumeration order, or null when no piece
        // matches.
        for (Enumeration e = Hero.equipInventory.keys(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            Item item = Hero.findItem(key);
            if (item.getName().equals(name) && item.suitsJob(job)) {
                return key;
            }
        }
        return null;
    }

    // in the open equipment list: row i (0 = 卸下当前装备) confirmed
    private static void pick(int row) {
        // Each DOWN is a full press of two frames; row 0 needs none.
        for (int i = 0; i < row; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SOFT_LEFT);
    }

    private static void selectItem(String key) {
        // Keeps pressing DOWN while the items cursor's row holds another key, so the key must be
        // in itemKeys.
        while (!MenuScreen.itemKeys.elementAt(MenuScreen.currentIndex(MenuScreen.itemCursor)).equals(key)) {
            Phone.press(Phone.DOWN);
        }
    }

    private static Hashtable counts(Hashtable inventory) {
        // Maps each key to "templateIdxcount", so two inventories compare equal by content rather
        // than by Item instances.
        Hashtable counts = new Hashtable();
        for (Enumeration e = inventory.keys(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            Item item = (Item) inventory.get(key);
            counts.put(key, item.getTemplateId() + "x" + item.getCount());
        }
        return counts;
    }
}
