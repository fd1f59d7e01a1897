/*
 * Stand-in for the phone operator's billing service (paid by SMS), which the pay pages of
 * GameCore ask. It is not the real service and pays nothing: it answers unpaid, unless a
 * test sets paid with its own call. The game never sets it.
 */
public final class Billing {
    public static boolean paid;

    public static boolean pay(int page) {
        return paid;
    }
}
