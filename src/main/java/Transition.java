import javax.microedition.lcdui.Graphics;

/** The short fade that GameCore runs on a state change: black blinds that open. */
public final class Transition {
    private static int frames;

    static void start() {
        frames = 6;
    }

    public static boolean isActive() {
        return frames > 0;
    }

    static void update() {
        if (frames > 0) {
            frames--;
        }
    }

    static void draw(Graphics g) {
        g.setColor(0);
        for (int y = 0; y < GameCore.HEIGHT; y += 8) {
            g.fillRect(0, y, GameCore.WIDTH, frames);
        }
    }
}
