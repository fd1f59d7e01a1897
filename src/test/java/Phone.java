import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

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
    private static final Map initialMenus = new HashMap();

    /** A new game core on the title screen, as GameMIDlet starts it. */
    static void start() throws Exception {
        // The emulator, the screen and the first core are built once per JVM. Later starts only
        // wipe the records and restart the game.
        if (screen == null) {
            Headless headless = new Headless();
            // Headless keeps its emulator in the private field "emulator". Reflection reaches it
            // so the default device can be set up without a window.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            List params = new ArrayList();
            // The "--rms memory" pair keeps record stores in memory, so nothing lasts past the
            // JVM.
            params.add("--rms");
            params.add("memory");
            ((Common) field.get(headless)).initParams(params,
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            screen = Image.createImage(GameCore.WIDTH, GameCore.HEIGHT);
            core = new GameCore(new GameMIDlet());
            // This snapshot holds MenuScreen's statics as the first core left them. Every restart
            // puts them back from it.
            copyMenus(initialMenus, false);
        }
        // a phone with no records
        String[] stores = RecordStore.listRecordStores();
        // MIDP's listRecordStores gives null, not an empty array, when there are no stores.
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        // Tests count from this purse. For example, ShopTest buys two 20-priced goods and expects
        // 1000 - 40 = 960.
        GameCore.savedMoney = 1000;
        restart();
    }

    /** The game started again on the same phone. */
    static void restart() throws Exception {
        // the menus as the first start left them, nothing pending
        copyMenus(initialMenus, true);
        GameCore.payMode = -1;
        GameCore.gameRunning = false;
        GameCore.inBattle = false;
        GameCore.entryMode = 0;
        KeyInput.clear();
        Billing.paid = false;
        core = new GameCore(new GameMIDlet());
        // Eight frames let the title screen come up before any key is pressed.
        frames(8);
    }

    // MenuScreen's static fields, each array copied: saved into values, or set back from them
    private static void copyMenus(Map values, boolean restore) throws Exception {
        Field[] fields = MenuScreen.class.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            // Final fields cannot be set back, so only static non-final ones are saved.
            if (Modifier.isStatic(fields[i].getModifiers()) && !Modifier.isFinal(fields[i].getModifiers())) {
                fields[i].setAccessible(true);
                Object value = restore ? values.get(fields[i].getName()) : fields[i].get(null);
                // Arrays are copied one level deep, both when saving and when restoring. A test
                // writing into an array therefore never changes the snapshot, but nested arrays
                // stay shared.
                if (value != null && value.getClass().isArray()) {
                    Object copy = Array.newInstance(value.getClass().getComponentType(), Array.getLength(value));
                    System.arraycopy(value, 0, copy, 0, Array.getLength(value));
                    value = copy;
                }
                if (restore) {
                    fields[i].set(null, value);
                } else {
                    values.put(fields[i].getName(), value);
                }
            }
        }
    }

    /** A new game in the play state. */
    static void newGame() throws Exception {
        start();
        press(SOFT_LEFT);
        frames(8);
    }

    /** From the play state: the main menu 101, its entry i (属性 装备 物品 技能 任务) confirmed. */
    static void openMenu(int i) {
        press(SOFT_LEFT);
        for (int j = 0; j < i; j++) {
            press(DOWN);
        }
        press(SOFT_LEFT);
    }

    /** In an open shop list: the quantity dialog on the current goods, count times down, confirmed. */
    static void buy(int count) {
        press(SOFT_LEFT);
        for (int i = 0; i < count; i++) {
            press(DOWN);
        }
        press(SOFT_LEFT);
    }

    static Hero hero(int i) {
        return (Hero) GameCore.units[i];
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
            // Each key takes two frames, so press(a, b) runs four.
            core.keyPressed(keys[i]);
            frames(1);
            core.keyReleased(keys[i]);
            frames(1);
        }
    }

    /** The screen's pixels in a rect. */
    static int[] pixels(int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        // The scan length is w, so row r of the rect starts at rgb[r * w].
        screen.getRGB(rgb, 0, w, x, y, w, h);
        return rgb;
    }
}
