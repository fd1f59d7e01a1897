/*
 * Exercises the ways play reaches a shop or pay page: the shopkeeper, the items menu's shop tab,
 * the consumption center with its gold and jewel shops, and STAR from equipment and items. Each
 * test checks money, stacks and pieces after a buy through the quantity dialog, where each DOWN
 * adds one, and which menu id a back key lands on. Pay pages are run with Billing.paid set, where
 * each has its effect, and unset, where nothing changes. Helpers at the end open a page directly
 * and scroll to goods by name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ShopTest {
    @Before
    public void newGame() throws Exception {
        Phone.newGame();
    }

    @Test
    public void shopkeeperSellsGoodsThroughTheQuantityDialog() {
        // FIRE is held by hand to see the switch mid-way: on release the target sits only in
        // nextMenuId, and the shop, 107, opens on the next frame.
        Phone.core.keyPressed(Phone.FIRE);
        Phone.frames(1);
        Phone.core.keyReleased(Phone.FIRE);
        assertEquals(GameCore.nextMenuId, MenuScreen.menuId);
        Phone.frames(1);
        assertEquals(107, MenuScreen.menuId);
        // Each goods row is key and name, then price; goods 10 costs 20.
        assertEquals("10 金创药", MenuScreen.goodsRows[0][0]);
        assertEquals(" 20", MenuScreen.goodsRows[0][1]);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(MenuScreen.countingMode);
        // a held key repeats
        Phone.core.keyPressed(Phone.DOWN);
        // Three held frames count as three steps, quantity 3; UP brings it to 2, so 40 is paid and
        // the stack of 5 becomes 7.
        Phone.frames(3);
        Phone.core.keyReleased(Phone.DOWN);
        Phone.frames(1);
        assertEquals(3, MenuScreen.quantity);
        Phone.press(Phone.UP, Phone.SOFT_LEFT);
        assertEquals(960, GameCore.units[0].getMoney());
        assertEquals(7, Hero.findItem("10").getCount());
        assertTrue(MenuScreen.bought);
        // After ten frames two backs close the shop to -1 and leave state 8.
        Phone.frames(10);
        Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        assertEquals(-1, MenuScreen.menuId);
        assertEquals(8, GameCore.state);
    }

    @Test
    public void shopkeeperSellsEquipmentAsNewPieces() {
        // Two 布鞋 at 60 each cost 120 and add two separate pieces, none keyed by the selected
        // goods' own id.
        int pieces = Hero.equipInventory.size();
        Phone.press(Phone.FIRE);
        selectGoods("布鞋");
        Phone.buy(2);
        assertEquals(pieces + 2, Hero.equipInventory.size());
        assertEquals(880, GameCore.units[0].getMoney());
        assertTrue(Hero.findItem(String.valueOf(MenuScreen.selectedItem.getId())) == null);
    }

    @Test
    public void tooLittleMoneyOpensThePayPageThenTheShopAgain() {
        // Money is cut to 10, below the 20 of the first goods, so a one-piece buy opens pay page
        // 31.
        GameCore.units[0].addMoney(10 - GameCore.units[0].getMoney());
        Phone.press(Phone.FIRE);
        Phone.buy(1);
        assertEquals(31, GameCore.payMode);
        // Unpaid, confirming leaves the page up; FIRE closes it back into the shop's quantity
        // dialog with lowFunds cleared and the 10 untouched.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(31, GameCore.payMode);
        Phone.press(Phone.FIRE);
        assertEquals(-1, GameCore.payMode);
        assertEquals(107, MenuScreen.menuId);
        assertTrue(MenuScreen.countingMode);
        assertFalse(MenuScreen.lowFunds);
        assertEquals(10, GameCore.units[0].getMoney());
        // equipment: the same, without leaving the shop
        Phone.press(Phone.SOFT_RIGHT);
        // 精钢剑 on 10 money opens page 32 instead, and back lands in the shop.
        selectGoods("精钢剑");
        Phone.buy(1);
        assertEquals(32, GameCore.payMode);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(107, MenuScreen.menuId);
    }

    @Test
    public void shopLeftWithTheMainMenuOnItemsGoesBackToTheMainMenu() {
        // With the main menu cursor on items, leaving the shopkeeper goes to main menu 101 rather
        // than play.
        MenuScreen.mainCursor[0] = 2;
        Phone.press(Phone.FIRE, Phone.SOFT_RIGHT);
        assertEquals(101, MenuScreen.menuId);
    }

    @Test
    public void itemMenuSwitchesToItsShopTab() {
        // RIGHT in items opens shop tab 5, whose first goods 12 costs 200; after the buy, back
        // then LEFT return to items 103.
        Phone.openMenu(2);
        Phone.press(Phone.RIGHT);
        assertEquals(5, MenuScreen.menuId);
        assertEquals("12 大还丹", MenuScreen.goodsRows[0][0]);
        Phone.buy(1);
        assertEquals(800, GameCore.units[0].getMoney());
        assertEquals(1, Hero.findItem("12").getCount());
        Phone.frames(10);
        Phone.press(Phone.SOFT_RIGHT, Phone.LEFT);
        assertEquals(103, MenuScreen.menuId);
    }

    @Test
    public void consumptionCenterOpensItsShopsAndPayPages() {
        // SOFT_RIGHT in play opens the center, 108, with entryMode 1; rows 0 and 1 open the gold
        // shop 111 and jewel shop 112, each backing out to 108.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(108, MenuScreen.menuId);
        assertEquals(1, GameCore.entryMode);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(111, MenuScreen.menuId);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(108, MenuScreen.menuId);
        Phone.press(Phone.DOWN, Phone.SOFT_LEFT);
        assertEquals(112, MenuScreen.menuId);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(108, MenuScreen.menuId);
        // Row 2 is passed over; rows 3 to 6 open pay pages 16, 17, 33 and 35, and POUND closes
        // each back to the center.
        Phone.press(Phone.DOWN);
        int[] pages = {16, 17, 33, 35};
        for (int i = 0; i < pages.length; i++) {
            Phone.press(Phone.DOWN, Phone.SOFT_LEFT);
            assertEquals(pages[i], GameCore.payMode);
            Phone.press(Phone.POUND);
            assertEquals(108, MenuScreen.menuId);
        }
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(-1, MenuScreen.menuId);
        assertEquals(4, GameCore.state);
    }

    @Test
    public void quickLevelUpAtLevelSixtySaysTheLevelIsFull() {
        // Row 2 at level 60 shows a level-full notice with no pay page; confirming dismisses it.
        GameCore.units[0].stats[16] = 60;
        Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.SOFT_LEFT);
        assertTrue(MenuScreen.levelFull);
        assertEquals(-1, GameCore.payMode);
        Phone.press(Phone.SOFT_LEFT);
        assertFalse(MenuScreen.levelFull);
        assertEquals(108, MenuScreen.menuId);
    }

    @Test
    public void leavingTheGameKeepsThePurseAndSavesTheGame() {
        // UP from row 0 wraps to the leave row; two confirms send the game to title 2, keep the
        // 1500 purse in savedMoney and write the save record.
        GameCore.units[0].addMoney(500);
        Phone.press(Phone.SOFT_RIGHT, Phone.UP, Phone.SOFT_LEFT, Phone.SOFT_LEFT);
        assertEquals(2, GameCore.state);
        assertEquals(0, MenuScreen.menuId);
        assertEquals(1500, GameCore.savedMoney);
        assertTrue(GameCore.hasRecord("RMS_GAME_HH", GameCore.saveSlot));
        // Zeroing the field shows the next new game takes 1500 from the stored record.
        GameCore.savedMoney = 0;
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(1500, GameCore.units[0].getMoney());
    }

    @Test
    public void goldShopSellsOncePieceAndEquipsItOnTheHeroItSuits() {
        // The gold shop's first piece costs 2000 of 11000: buying asks to confirm, then offers to
        // equip; yes wears it on hero 0, and twelve frames later the prompt is gone.
        GameCore.units[0].addMoney(10000);
        Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_LEFT);
        assertEquals(111, MenuScreen.menuId);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(MenuScreen.buyConfirm);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(MenuScreen.askEquip);
        assertEquals(9000, GameCore.units[0].getMoney());
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(MenuScreen.equipDone);
        assertEquals(MenuScreen.selectedItem.getId(), Phone.hero(0).equipped[0]);
        Phone.frames(12);
        assertFalse(MenuScreen.askEquip);
        assertEquals(111, MenuScreen.menuId);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(108, MenuScreen.menuId);
    }

    @Test
    public void goldShopOffersQuickLevelUpForAPieceAboveTheLevel() {
        // The second piece is not worn on hero 1 straight away: a confirm prompt appears instead,
        // and yes opens pay page 37 at page 9.
        GameCore.units[0].addMoney(10000);
        Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_LEFT, Phone.DOWN, Phone.SOFT_LEFT, Phone.SOFT_LEFT, Phone.SOFT_LEFT);
        assertTrue(MenuScreen.askConfirm);
        assertEquals(-1, Phone.hero(1).equipped[0]);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(37, GameCore.payMode);
        assertEquals(9, GameCore.payPage);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(111, MenuScreen.menuId);
    }

    @Test
    public void goldShopSaysWhenNoMemberSuitsThePiece() {
        // The third piece suits no party member, which is reported and dismissed back to the gold
        // shop.
        GameCore.units[0].addMoney(10000);
        Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.SOFT_LEFT, Phone.SOFT_LEFT, Phone.SOFT_LEFT);
        assertTrue(MenuScreen.notInParty);
        Phone.press(Phone.SOFT_LEFT);
        assertFalse(MenuScreen.notInParty);
        assertEquals(111, MenuScreen.menuId);
    }

    @Test
    public void goldShopWithTooLittleMoneyOpensThePayPageThenTheShop() {
        // 1000 is too little for the first piece: pay page 32, then back to the shop with money
        // unchanged.
        Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_LEFT, Phone.SOFT_LEFT, Phone.SOFT_LEFT);
        assertEquals(32, GameCore.payMode);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(111, MenuScreen.menuId);
        assertEquals(1000, GameCore.units[0].getMoney());
    }

    @Test
    public void goldShopOpenedFromTheEquipmentMenuGoesBackThere() {
        // STAR in equipment opens the gold shop, whose back key returns to 104.
        Phone.openMenu(1);
        Phone.press(Phone.STAR);
        assertEquals(111, MenuScreen.menuId);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(104, MenuScreen.menuId);
    }

    @Test
    public void jewelShopOpenedFromTheItemMenuSellsAndGoesBackThere() {
        // STAR in items opens the jewel shop; two 雪参丸 at 100 each raise stack 13 from 2 to 4, and
        // back returns to 103.
        Phone.openMenu(2);
        Phone.press(Phone.STAR);
        assertEquals(112, MenuScreen.menuId);
        selectGoods("雪参丸");
        Phone.buy(2);
        assertEquals(800, GameCore.units[0].getMoney());
        assertEquals(4, Hero.findItem("13").getCount());
        Phone.frames(12);
        Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        assertEquals(103, MenuScreen.menuId);
    }

    @Test
    public void jewelShopWithTooLittleMoneyOpensThePayPageThenTheShop() {
        // Six of the jewel shop's first goods open pay page 31; back returns to 112.
        Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.SOFT_LEFT);
        Phone.buy(6);
        assertEquals(31, GameCore.payMode);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(112, MenuScreen.menuId);
    }

    @Test
    public void skillFourAfterTenUsesAsksToUnlockItAndSpendsNoPoint() {
        // In the skills menu the fifth row at ten uses opens page 40, not the battle's 39; backing
        // out spends none of the 3 points and unlocks nothing.
        MenuScreen.useCount4 = 10;
        Phone.openMenu(3);
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(40, GameCore.payMode);
        assertEquals(3, Phone.hero(0).stats[35]);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(105, MenuScreen.menuId);
        assertFalse(GameCore.skill4Unlocked);
    }

    @Test
    public void paidPagesHaveTheirEffect() {
        // Paid, each page takes effect: 16 lifts both heroes to level 2, 35 adds 10000, and 42
        // lifts hero 1 from 2 to 3 while the lead stays at 60, ending in menu 104.
        Billing.paid = true;
        pay((byte) 16);
        assertEquals(2, Phone.hero(0).stats[16]);
        assertEquals(2, Phone.hero(1).stats[16]);
        pay((byte) 17);
        assertTrue(GameCore.doubleExp);
        pay((byte) 33);
        assertTrue(GameCore.quadMoney);
        pay((byte) 35);
        assertEquals(11000, GameCore.units[0].getMoney());
        pay((byte) 39);
        assertTrue(GameCore.skill4Unlocked);
        pay((byte) 41);
        assertTrue(GameCore.skill5Unlocked);
        Phone.hero(0).stats[16] = 60;
        pay((byte) 42);
        assertEquals(60, Phone.hero(0).stats[16]);
        assertEquals(3, Phone.hero(1).stats[16]);
        assertEquals(104, MenuScreen.menuId);
    }

    @Test
    public void unpaidPagesChangeNothing() {
        // Unpaid, page 35 adds no money and 16 no level.
        pay((byte) 35);
        assertEquals(1000, GameCore.units[0].getMoney());
        pay((byte) 16);
        assertEquals(1, Phone.hero(0).stats[16]);
    }

    /**
     * Opens the page directly, checks it is still open after a confirm, then closes it with FIRE;
     * the assertNotSame form fails only when payMode no longer equals mode.
     */
    private static void pay(byte mode) {
        GameCore.enterMode(mode);
        Phone.press(Phone.SOFT_LEFT);
        assertNotSame(null, GameCore.payMode == mode ? "open" : null);
        Phone.press(Phone.FIRE);
        assertEquals(-1, GameCore.payMode);
    }

    /**
     * Presses DOWN until the goods cursor's row name ends with the given name.
     */
    private static void selectGoods(String name) {
        while (!MenuScreen.goodsRows[MenuScreen.currentIndex(MenuScreen.goodsCursor)][0].endsWith(name)) {
            Phone.press(Phone.DOWN);
        }
    }
}
