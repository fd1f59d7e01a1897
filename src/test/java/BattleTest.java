/*
 * Drives the turn-based battle through key presses on the headless phone and checks its numbers:
 * who acts in which order, what skills, goods and defending cost or change, how fleeing, the
 * battle shop and the pause menus suspend or end a fight, what victory and defeat lead to, and how
 * one blow is worked out. Each test starts from the same fight, set up before it with crit and
 * dodge zeroed on all three units, so damage is fixed: the first hero deals 15, the second 17 and
 * the enemy 15 back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;

public class BattleTest {
    /**
     * Read from the unit table only after newGame has built the party; the asserts read HP, 内力,
     * exp and level straight from these references.
     */
    private Hero first;
    private Hero second;

    // a new game walked into its first battle; nobody crits or dodges
    @Before
    public void battle() throws Exception {
        Phone.newGame();
        first = Phone.hero(0);
        second = Phone.hero(1);
        // Each press is a down frame and an up frame; the eighth step is the one that starts the
        // battle, as the first test confirms.
        for (int i = 0; i < 8; i++) {
            Phone.press(Phone.DOWN);
        }
        // Stats 9 and 10 are crit and dodge; zeroing them on both heroes and the enemy removes
        // chance from every blow, so the HP numbers below are exact.
        Unit[] units = {first, second, ShopData.enemy};
        for (int i = 0; i < units.length; i++) {
            units[i].stats[9] = 0;
            units[i].stats[10] = 0;
        }
    }

    @Test
    public void everyEighthStepStartsABattleAgainstAnEnemyOfThePartysLevel() throws Exception {
        // The action menu, 120, is open as soon as the fight begins, and the enemy's level (stat
        // 16) copies the party's.
        assertEquals(GameCore.STATE_BATTLE, GameCore.state);
        assertEquals(1, ShopData.enemy.stats[16]);
        assertEquals(120, MenuScreen.menuId);
        // A fresh game with the lead at level 7: seven steps keep play state 4 and the eighth
        // turns it into a battle with a level 7 enemy, so the count runs on steps in any
        // direction, not only DOWN.
        Phone.newGame();
        Phone.hero(0).stats[16] = 7;
        for (int i = 0; i < 7; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(4, GameCore.state);
        Phone.press(Phone.RIGHT);
        assertEquals(GameCore.STATE_BATTLE, GameCore.state);
        assertEquals(7, ShopData.enemy.stats[16]);
    }

    @Test
    public void eachHeroActsThenTheEnemyHits() {
        // The first action entry attacks: the enemy's 90 HP loses the first hero's 15 and the turn
        // passes to hero 1 with no enemy blow yet.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(90 - 15, ShopData.enemy.stats[1]);
        assertEquals(1, ShopData.turn);
        // One more frame brings the action menu back for the second hero.
        Phone.frames(1);
        assertEquals(120, MenuScreen.menuId);
        // The second hero's 17 takes the enemy from 75 to 58; only then does the enemy strike,
        // taking 15 from the first hero's 120, and the turn wraps to 0.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(75 - 17, ShopData.enemy.stats[1]);
        assertEquals(120 - 15, first.stats[1]);
        assertEquals(0, ShopData.turn);
    }

    @Test
    public void skillsCostInnerForceAndHitHarder() {
        // RIGHT then confirm opens the skill list, 121; its first skill costs 5 of the first
        // hero's 40 内力 and deals 20 instead of the plain 15.
        Phone.press(Phone.RIGHT, Phone.SOFT_LEFT);
        assertEquals(121, MenuScreen.menuId);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(35, first.stats[3]);
        assertEquals(90 - 20, ShopData.enemy.stats[1]);
        // With only 4 内力 the second hero's skill is refused: the list stays open, nothing is
        // spent, and SOFT_RIGHT backs out to the action menu.
        second.stats[3] = 4;
        Phone.press(Phone.RIGHT, Phone.SOFT_LEFT, Phone.SOFT_LEFT);
        assertEquals(121, MenuScreen.menuId);
        assertEquals(4, second.stats[3]);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(120, MenuScreen.menuId);
    }

    @Test
    public void skillFourAfterTenUsesAsksToUnlockIt() {
        // Ten earlier uses is the threshold: picking the skill two rows down the list opens pay
        // page 39 instead of casting.
        MenuScreen.useCount4 = 10;
        Phone.press(Phone.RIGHT, Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.SOFT_LEFT);
        assertEquals(39, GameCore.payMode);
        // With Billing marked paid, confirming and FIRE unlock the skill; the next confirm casts
        // it, spending 25 内力 and counting an eleventh use.
        Billing.paid = true;
        Phone.press(Phone.SOFT_LEFT, Phone.FIRE);
        assertTrue(GameCore.skill4Unlocked);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(40 - 25, first.stats[3]);
        assertEquals(11, MenuScreen.useCount4);
    }

    @Test
    public void bagGoodsAreUsedOnTheActingHero() {
        // A fresh inventory holds one stack of goods 10 with count 2, since adding the same
        // template again raises the count.
        Hero.itemInventory = new Hashtable();
        Hero.addItem(Item.create(1, 10));
        Hero.addItem(Item.create(1, 10));
        // The bag, 122, is the third action entry; goods 10 heals the acting first hero by 50,
        // from 30 to 80, takes one from the stack and ends that hero's turn.
        first.stats[1] = 30;
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.SOFT_LEFT);
        assertEquals(122, MenuScreen.menuId);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(80, first.stats[1]);
        assertEquals(1, Hero.findItem("10").getCount());
        assertEquals(1, ShopData.turn);
    }

    @Test
    public void defendingHalvesTheBlowThisRound() {
        // Three LEFT presses from the first entry reach defend; the enemy's 15 is then halved with
        // integer division to 7.
        Phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.SOFT_LEFT);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(120 - 7, first.stats[1]);
        // Next round both heroes attack and the full 15 lands, so defending lasts only the round
        // it was chosen in.
        Phone.press(Phone.SOFT_LEFT, Phone.SOFT_LEFT);
        assertEquals(113 - 15, first.stats[1]);
    }

    @Test
    public void fleeingEndsTheBattleWithoutReward() {
        // Two LEFTs reach flee: back to play state 4 with the purse still 1000 and exp still 0.
        Phone.press(Phone.LEFT, Phone.LEFT, Phone.SOFT_LEFT);
        assertEquals(4, GameCore.state);
        assertEquals(1000, first.getMoney());
        assertEquals(0, first.stats[31]);
    }

    @Test
    public void battleShopSellsAndGoesBackToTheActionMenu() {
        // One LEFT reaches the battle shop, 113; one of goods 12 costs 200 of the 1000.
        Phone.press(Phone.LEFT, Phone.SOFT_LEFT);
        assertEquals(113, MenuScreen.menuId);
        Phone.buy(1);
        assertEquals(800, first.getMoney());
        assertEquals(1, Hero.findItem("12").getCount());
        Phone.frames(12);
        Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        assertEquals(120, MenuScreen.menuId);
        assertEquals(GameCore.STATE_BATTLE, GameCore.state);
    }

    @Test
    public void battleShopWithTooLittleMoneyOpensThePayPageThenTheShop() {
        // Six of goods 12 cost 1200 against 1000, so pay page 31 opens; backing out returns to the
        // battle shop, not the action menu.
        Phone.press(Phone.LEFT, Phone.SOFT_LEFT);
        Phone.buy(6);
        assertEquals(31, GameCore.payMode);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(113, MenuScreen.menuId);
    }

    @Test
    public void consumptionCenterPausesTheBattleAndItsBackKeyResumesIt() {
        // SOFT_RIGHT in battle opens the consumption center, 108, marking the battle paused and
        // inBattle set; its back key clears both and returns to the action menu with hero 0 still
        // to act.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(108, MenuScreen.menuId);
        assertTrue(ShopData.paused);
        assertTrue(GameCore.inBattle);
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(ShopData.paused);
        assertFalse(GameCore.inBattle);
        assertEquals(120, MenuScreen.menuId);
        assertEquals(0, ShopData.turn);
    }

    @Test
    public void starOpensTheStatusMenuPausedAndItsBackKeyResumes() {
        // STAR opens the main menu, 101, paused; status 102 and two backs return to the fight, and
        // the enemy's untouched 90 HP shows no blow landed while paused.
        Phone.press(Phone.STAR);
        assertEquals(101, MenuScreen.menuId);
        assertTrue(ShopData.paused);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(102, MenuScreen.menuId);
        Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        assertFalse(ShopData.paused);
        assertEquals(120, MenuScreen.menuId);
        assertEquals(90, ShopData.enemy.stats[1]);
    }

    @Test
    public void victoryGivesExpAndMoneyWithTheBoughtMultipliers() {
        // Worked: the 15 blow kills the 10 HP enemy; its 30 money times four gives 1120, and its
        // 20 exp doubled gives 40 to each hero.
        GameCore.doubleExp = true;
        GameCore.quadMoney = true;
        first.stats[31] = 20;
        ShopData.enemy.stats[1] = 10;
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(4, GameCore.state);
        assertEquals(1000 + 30 * 4, first.getMoney());
        // 20 + 40 exp: one level up, with a skill point
        assertEquals(2, first.stats[16]);
        // Level 1 used up 50 of the 60 exp, leaving 10, and skill points go from 3 to 4; the
        // second hero's exp simply stays at 40.
        assertEquals(10, first.stats[31]);
        assertEquals(4, first.stats[35]);
        assertEquals(40, second.stats[31]);
        // The victory message holds the screen until FIRE, after which no menu is open (-1).
        assertTrue(MenuScreen.showMessage);
        Phone.press(Phone.FIRE);
        assertFalse(MenuScreen.showMessage);
        assertEquals(-1, MenuScreen.menuId);
    }

    @Test
    public void defeatGoesBackToTheTitleWithoutSaving() {
        // With the second hero at 0 HP one press is enough: the first hero's 15 leaves the enemy
        // standing, its 15 blow ends the 1 HP lead, and the game goes to title state 2 with menu 0
        // and no RMS_GAME_HH record in the slot.
        second.stats[1] = 0;
        first.stats[1] = 1;
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(2, GameCore.state);
        assertEquals(0, MenuScreen.menuId);
        assertFalse(GameCore.hasRecord("RMS_GAME_HH", GameCore.saveSlot));
    }

    @Test
    public void buyListSellsAndAsksAboutGoldWhenMoneyIsShort() {
        // Menu 123 is pushed straight onto the stack; two of goods 10 cost 40 and raise the stack
        // from 5 to 7.
        MenuScreen.pushMenu(123);
        Phone.buy(2);
        assertEquals(960, first.getMoney());
        assertEquals(7, Hero.findItem("10").getCount());
        // At zero money a one-piece buy leaves the quantity dialog counting instead of charging;
        // SOFT_RIGHT backs out with the purse still 0, and two more backs reach the action menu.
        first.addMoney(-960);
        Phone.buy(1);
        assertTrue(MenuScreen.countingMode);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, first.getMoney());
        Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        assertEquals(120, MenuScreen.menuId);
    }

    @Test
    public void blowsAreDodgedDoubledByCritsAndNeverBelowOne() {
        Unit enemy = ShopData.enemy;
        // Worked: 15 at 100 percent and 33 at 200 fit an attack of 18 scaled before the enemy's
        // defence of 3 is taken off.
        assertEquals(15, ShopData.hit(first, enemy, 100));
        assertEquals(36 - 3, ShopData.hit(first, enemy, 200));
        // Defence 100 would push the blow below zero, yet it is held at 1; full crit doubles that
        // to 2, and full dodge on the enemy makes it 0.
        enemy.stats[6] = 100;
        assertEquals(1, ShopData.hit(first, enemy, 100));
        first.stats[9] = 100;
        assertEquals(2, ShopData.hit(first, enemy, 100));
        enemy.stats[10] = 100;
        assertEquals(0, ShopData.hit(first, enemy, 100));
        // Calling hit directly leaves no menu action pending.
        assertNull(MenuScreen.pendingAction);
    }
}
