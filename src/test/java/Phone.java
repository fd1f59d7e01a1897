import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** The game on MicroEmulator's default phone without a window: keys go in, frames run as the loop runs them. */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int STAR = '*', POUND = '#';
    static GameCore core;
    static Image screen;

    /** A new game core on the title screen, as GameMIDlet starts it. */
    static void start() throws Exception {
        if (screen == null) {
            Headless headless = new Headless();
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            List params = new ArrayList();
            params.add("--rms");
            params.add("memory");
            ((Common) field.get(headless)).initParams(params,
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            screen = Image.createImage(GameCore.WIDTH, GameCore.HEIGHT);
        }
        // a new start: the title on its first entry, nothing pending
        GameCore.closeMenus();
        GameCore.payMode = -1;
        ((byte[]) field("menuCursor").get(null))[0] = 0;
        field("waitingConfirm").setBoolean(null, false);
        KeyInput.clear();
        Billing.paid = false;
        core = new GameCore(new GameMIDlet());
        frames(8);
    }

    /** A new game in the play state. */
    static void newGame() throws Exception {
        start();
        press(SOFT_LEFT);
        frames(8);
    }

    static Field field(String name) throws Exception {
        Field field = MenuScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static void frames(int n) {
        Graphics g = screen.getGraphics();
        for (int i = 0; i < n; i++) {
            GameCore.tick();
            GameCore.draw(g);
        }
    }

    /** Each key down for one frame, then up for one frame. */
    static void press(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            core.keyPressed(keys[i]);
            frames(1);
            core.keyReleased(keys[i]);
            frames(1);
        }
    }

    /** The screen's pixels in a rect. */
    static int[] pixels(int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        screen.getRGB(rgb, 0, w, x, y, w, h);
        return rgb;
    }
}
