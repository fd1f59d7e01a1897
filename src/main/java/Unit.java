/**
 * stats: 0 speed, 1/2 HP / max, 3/4 内力 / max, 5 attack, 6 defence, 9 crit, 10 dodge,
 * 11 exp to next level, 16 level, 31 exp, 32 job, 35 skill points. attrs[1] is the unit id.
 */
public class Unit {
    public int[] stats = new int[36];
    public int[] attrs = new int[2];
    // one purse, the lead's
    private static int money;

    public int getMoney() {
        return money;
    }

    public void addMoney(int n) {
        money += n;
    }
}
