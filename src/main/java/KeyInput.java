/**
 * The phone keys as bit masks: 1 up, 2 down, 4 left, 8 right, 32768 '*', 65536 left soft key,
 * 131072 right soft key, 262144 fire / 5, 524288 '#'. Keys go down between frames and are seen
 * as pressed during the next frame.
 */
public final class KeyInput {
    private static int pending;
    private static int pressed;
    private static int held;

    public static synchronized void press(int mask) {
        pending |= mask;
        held |= mask;
    }

    public static synchronized void release(int mask) {
        held &= ~mask;
    }

    public static synchronized void nextFrame() {
        pressed = pending;
        pending = 0;
    }

    public static boolean isPressed(int mask) {
        return (pressed & mask) != 0;
    }

    public static boolean isHeld(int mask) {
        return (held & mask) != 0;
    }

    public static boolean anyKeyPressed() {
        return pressed != 0;
    }

    public static synchronized void clear() {
        pending = 0;
        pressed = 0;
        held = 0;
    }
}
