/*
 * Builds an enemy scaled to the lead hero's level and switches GameCore to STATE_BATTLE, after
 * which GameCore.tick calls update each frame and draw paints the fight. Hero choices arrive as
 * MenuScreen.pendingAction arrays, and update applies one per frame. When no hero is left to act,
 * the enemy strikes, the guards reset and the round restarts from the first living hero. Winning
 * pays money and experience and returns to state 4. A wiped party goes to state 2 with
 * GameCore.gameRunning cleared.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The battle: the party against one enemy of the party's level. Each living hero in turn
 * chooses in the action menu 120; then the enemy hits a hero.
 */
public final class ShopData {
    // actions of kinds 0 attack, 3 defend, 4 flee, in the shape of the skill {1, ...} and item {2, ...} actions
    public static final int[] attackAction = {0, 0, 100, 0, 0, 0};
    public static final int[] defendAction = {3, 0, 0, 0, 0, 0};
    public static final int[] fleeAction = {4, 0, 0, 0, 0, 0};
    /**
     * Set while menus opened from the battle are on top. update does nothing until enterMode(29)
     * calls resume.
     */
    public static boolean paused;

    private static final String ENEMY_NAME = "山贼";
    /**
     * Layout ids for MenuScreen. Each hero card uses HERO_LAYOUT plus its party index.
     */
    private static final int HERO_LAYOUT = 131328;
    private static final int ENEMY_LAYOUT = 131330;
    static Random random = new Random();
    static Unit enemy;
    /**
     * Index of the hero whose action is awaited, or -1 when the enemy's turn is due.
     */
    static int turn;
    private static boolean[] guarding;

    /**
     * At level 3 the enemy gets 150 HP, stats[5] of 26 (attack), stats[6] of 10 (defence), and 5
     * in crit and dodge.
     */
    static void start() {
        int level = GameCore.units[0].stats[16];
        enemy = new Unit();
        enemy.stats[16] = level;
        enemy.stats[1] = enemy.stats[2] = 60 + level * 30;
        enemy.stats[5] = 14 + level * 4;
        enemy.stats[6] = 4 + level * 2;
        enemy.stats[9] = 5;
        enemy.stats[10] = 5;
        guarding = new boolean[GameCore.partySize];
        paused = false;
        // Clearing pendingAction keeps a choice left over from an earlier fight from being
        // applied.
        turn = nextHero(-1);
        MenuScreen.pendingAction = null;
        GameCore.setState(GameCore.STATE_BATTLE);
    }

    public static void resume() {
        paused = false;
    }

    static void update() {
        if (paused) {
            return;
        }
        // In the action menu, the right soft key or '*' pauses the battle and opens a menu over
        // it. Menu 120 handles every other key itself.
        if (MenuScreen.menuId == 120) {
            if (KeyInput.isPressed(131072)) {
                pause();
                GameCore.enterMode((byte) 27);
            } else if (KeyInput.isPressed(32768)) {
                pause();
                MenuScreen.pushMenu(101);
            }
            return;
        }
        if (MenuScreen.menuId != -1) {
            return;
        }
        Hero hero = (Hero) GameCore.units[turn];
        int[] action = MenuScreen.pendingAction;
        // No choice yet, so the action menu opens for this hero.
        if (action == null) {
            MenuScreen.setCurrentHero(hero);
            MenuScreen.pushMenu(120);
            return;
        }
        MenuScreen.pendingAction = null;
        switch (action[0]) {
            case 0:
                enemy.stats[1] = Math.max(0, enemy.stats[1] - hit(hero, enemy, action[2]));
                break;
            case 1:
                // A skill's power grows with its count. With action[2] 120, action[3] 10 and count
                // 3, the power is 150%.
                enemy.stats[1] = Math.max(0, enemy.stats[1] - hit(hero, enemy, action[2] + action[3] * hero.skills[action[5]].getCount()));
                break;
            case 2:
                hero.useItem(Hero.findItem(String.valueOf(action[1])), 1);
                break;
            case 3:
                guarding[turn] = true;
                break;
            // Kind 4 (flee) or any unknown kind returns to play without a reward.
            default:
                GameCore.setState((byte) 4);
                return;
        }
        if (enemy.stats[1] == 0) {
            win();
            return;
        }
        // After the last living hero has acted, nextHero gives -1 and the enemy acts.
        turn = nextHero(turn);
        if (turn == -1) {
            enemyTurn();
        }
    }

    private static void pause() {
        paused = true;
        GameCore.inBattle = true;
        KeyInput.clear();
    }

    // the next living hero after index i, or -1
    private static int nextHero(int i) {
        for (i++; i < GameCore.partySize; i++) {
            if (GameCore.units[i].stats[1] > 0) {
                return i;
            }
        }
        return -1;
    }

    // damage of one blow with power in %: dodged by the target's dodge, doubled by the attacker's crit
    static int hit(Unit attacker, Unit target, int power) {
        if (random.nextInt(100) < target.stats[10]) {
            return 0;
        }
        // Example: attack 26 at power 100 against defence 10 gives 26 - 5 = 21. The floor of 1
        // comes before the crit, so a crit hit deals at least 2.
        int damage = attacker.stats[5] * power / 100 - target.stats[6] / 2;
        if (damage < 1) {
            damage = 1;
        }
        if (random.nextInt(100) < attacker.stats[9]) {
            damage <<= 1;
        }
        return damage;
    }

    private static void enemyTurn() {
        // The enemy always strikes the first living hero. Guarding halves the damage, so 21
        // becomes 10.
        int target = nextHero(-1);
        int damage = hit(enemy, GameCore.units[target], 100);
        if (guarding[target]) {
            damage >>= 1;
        }
        GameCore.units[target].stats[1] = Math.max(0, GameCore.units[target].stats[1] - damage);
        guarding = new boolean[GameCore.partySize];
        turn = nextHero(-1);
        if (turn == -1) {
            // Cleared before setState(2) so the lost fight is not saved.
            GameCore.gameRunning = false;
            GameCore.setState((byte) 2);
        }
    }

    private static void win() {
        // At level 3 the reward is 60 exp and 90 money, or 120 exp with doubleExp and 360 money
        // with quadMoney. Only living heroes gain exp, and all the money goes to the lead.
        int exp = enemy.stats[16] * 20;
        int money = enemy.stats[16] * 30;
        if (GameCore.doubleExp) {
            exp <<= 1;
        }
        if (GameCore.quadMoney) {
            money <<= 2;
        }
        GameCore.units[0].addMoney(money);
        for (int i = 0; i < GameCore.partySize; i++) {
            if (GameCore.units[i].stats[1] > 0) {
                ((Hero) GameCore.units[i]).gainExp(exp);
            }
        }
        // The state changes before the message is shown, so updatePlay is the one that dismisses
        // the message with a key.
        GameCore.setState((byte) 4);
        MenuScreen.showMessage(new StringBuffer().append("胜利 经验+").append(exp).append(" 钱+").append(money).toString());
    }

    static void draw(Graphics g) {
        GameCore.drawBackdrop(g, 1);
        MenuScreen.drawBattleBackground(g);
        drawCard(g, ENEMY_LAYOUT, enemy, 2, false);
        drawStatus(g, ENEMY_NAME, enemy, 146);
        for (int i = 0; i < GameCore.partySize; i++) {
            Hero hero = (Hero) GameCore.units[i];
            drawCard(g, HERO_LAYOUT + i, hero, i, i == turn && MenuScreen.menuId == 120);
            drawStatus(g, hero.getName(), hero, 164 + i * 18);
        }
    }

    private static void drawCard(Graphics g, int layoutId, Unit unit, int iconId, boolean acting) {
        MenuScreen.drawUnitCard(g, layoutId, unit, iconId, acting);
        int[] card = MenuScreen.getLayout(layoutId)[0];
        // The HP number is centred under the card, using the layout's x, y, width and height at
        // indices 1 to 4.
        UiDraw.drawColorString(g, String.valueOf(unit.stats[1]), card[1] + card[3] / 2, card[2] + card[4], 33, 13369344, 0);
    }

    private static void drawStatus(Graphics g, String name, Unit unit, int y) {
        UiDraw.drawColorString(g, new StringBuffer().append(name).append("  体").append(unit.stats[1]).append('/').append(unit.stats[2])
                .append("  内").append(unit.stats[3]).append('/').append(unit.stats[4]).toString(), 4, y, 20, 16777215, 0);
    }
}
