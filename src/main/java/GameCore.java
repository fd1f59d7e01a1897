/*
 * Runs the game on its own thread: each frame of about 80 ms fixes this frame's key presses,
 * advances the current state, repaints and then sleeps for whatever time is left. Canvas key
 * events become bit masks in KeyInput, and tick reads those masks. The static state byte chooses
 * the path: state 2 with menu 0, play states 4 and 8, the battle, or quitting. An open pay page
 * takes over input and draws above everything except the transition. All game data lives in static
 * fields that MenuScreen, ShopData and Hero share. Saving and loading go through one record
 * layout, which writeGame writes and loadGame must read back in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/** The game loop: keys, the current state, the menus of MenuScreen and the pay pages. */
public final class GameCore extends Canvas implements Runnable {
    /**
     * The fixed drawing area: draw clips to it and drawBackdrop fills it.
     */
    public static final int WIDTH = 176;
    public static final int HEIGHT = 220;
    public static final byte STATE_BATTLE = 10;
    /**
     * The target frame length. run sleeps for whatever is left of it, but never less than 10 ms.
     */
    private static final int FRAME_MILLIS = 80;
    /**
     * Fill colours for drawBackdrop: index 0 is used for play and non-battle states, index 1 for
     * the battle.
     */
    private static final int[] BACKDROPS = {1053736, 2625552};
    private static final String HINT = "左软键:确定  右软键:返回";

    // the build in which the blank title entry is hidden unless Party.extraEnabled
    public static final int menuVariant = 2;
    // a blank menu: the shop inits push it on top of themselves, the next frame pops it
    public static final int nextMenuId = 99;
    /**
     * The record id used for the save made when setState returns to state 2 during a game.
     */
    public static final int saveSlot = 1;
    public static final Font numberFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * The box that drawPayPage lays the page text into.
     */
    public static int textBoxX = 8;
    public static int textBoxY = 24;
    public static int textBoxW = 112;
    public static int textBoxH = 72;

    public static MIDlet midlet;
    /**
     * The condition of the run loop, cleared by quit and by an interrupted sleep.
     */
    public static boolean running;
    /**
     * Read by both tick and draw: 4 and 8 are play, STATE_BATTLE is the fight, and 44 quits once
     * the transition ends.
     */
    public static byte state;
    /**
     * True from enterPlay until a return to state 2. setState(2) saves only while this is set, and
     * enemyTurn clears it on a lost fight so that fight is not saved.
     */
    static boolean gameRunning;

    /**
     * Built by newParty. Index 0 is the lead hero: it holds the money, and the play screen shows
     * its stats.
     */
    public static Unit[] units;
    public static int partySize;
    public static int[] partyIds;
    public static Hero selectedHero;
    // pairs: name, description
    public static final String[] questTexts = {"寻找玉佩", "在山中寻找村长失落的玉佩，交给村长。", "剿灭山贼", "击败山路上出没的山贼。"};
    // per quest: 1 未完成, 99 未交, 100 已交
    public static byte[] questStates;
    /**
     * Quest numbers kept as strings, the form Hero.quests stores. startGame also marks each one as
     * 1 in questStates.
     */
    private static final String[] OPENING_QUESTS = {"0", "1"};
    /**
     * Template ids of the starting kit. A repeated id is added once for each time it appears.
     */
    private static final int[] KIT_EQUIPMENT = {0, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6};
    private static final int[] KIT_GOODS = {10, 10, 10, 10, 10, 11, 11, 11, 13, 13, 14};

    // a menu was opened from a paused battle
    public static boolean inBattle;
    // 1 while a shop was opened from the consumption center
    public static int entryMode;
    // the shop that the shopkeeper runs
    public static int shopCategory = 1;
    /**
     * Purchased effects that are stored with the game. startGame resets them and loadGame reads
     * them back.
     */
    public static boolean skill4Unlocked;
    public static boolean skill5Unlocked;
    public static boolean doubleExp;
    public static boolean quadMoney;
    /**
     * The money a new game starts with. It is overwritten by the DS_RMS_SAVEMONEY record whenever
     * that record can be read.
     */
    public static int savedMoney = 1000;

    // the pay pages: their modes, the page each shows, and the gold that the gold pages pay
    private static final byte[] PAY_MODES = {16, 17, 33, 35, 31, 32, 37, 39, 41, 40, 42};
    /**
     * Parallel to PAY_MODES: mode 31 at index 4 and mode 32 at index 5 both open page 4, and modes
     * 37 and 42 both open page 9.
     */
    private static final int[] PAY_PAGES = {0, 1, 2, 3, 4, 4, 9, 6, 7, 8, 9};
    private static final int PAY_GOLD = 10000;
    /**
     * -1 while no page is open. Any other value makes tick and draw hand the frame to the pay
     * page.
     */
    static int payMode = -1;
    static int payPage;
    /**
     * Stored only for mode 40, so that payEffect knows which skill to unlock.
     */
    private static int paySkill;
    /**
     * Null while the page waits for a choice. Once set, the next key press closes the page.
     */
    private static String payResult;

    private static int hintX;
    private static int hintY;
    /**
     * Counts moves in play. Every eighth move starts a battle.
     */
    private static int steps;

    /**
     * The menus and resources are set up before setState(2) pushes menu 0. Because state starts at
     * 0, this first setState also starts a transition.
     */
    public GameCore(MIDlet m) {
        midlet = m;
        running = true;
        setFullScreenMode(true);
        // Party.extraEnabled is true exactly when the MIDlet declares a More-URL application
        // property.
        Party.extraEnabled = m.getAppProperty("More-URL") != null;
        MenuScreen.initMenus();
        MenuScreen.loadResources();
        setState((byte) 2);
    }

    /**
     * Example: if tick and paint take 5 ms, the sleep is 75 ms. If they take 120 ms, the wait is
     * -40 and the sleep falls back to 10 ms.
     */
    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            tick();
            repaint();
            // Blocks until paint has run, so the next tick does not change state while a frame is
            // being drawn.
            serviceRepaints();
            long wait = FRAME_MILLIS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 10 ? wait : 10);
            } catch (InterruptedException e) {
                running = false;
            }
        }
    }

    protected void paint(Graphics g) {
        draw(g);
    }

    protected void keyPressed(int keyCode) {
        // Key events arrive on the UI thread. KeyInput buffers them under a lock until the next
        // nextFrame.
        KeyInput.press(keyMask(keyCode));
    }

    protected void keyReleased(int keyCode) {
        KeyInput.release(keyMask(keyCode));
    }

    /**
     * Each digit key and its negative key code share one mask, so the keypad and the navigation
     * keys act alike. An unknown key gives 0, which changes no bits.
     */
    private static int keyMask(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2:
            case -1:
                return 1;
            case KEY_NUM8:
            case -2:
                return 2;
            case KEY_NUM4:
            case -3:
                return 4;
            case KEY_NUM6:
            case -4:
                return 8;
            case KEY_STAR:
                return 32768;
            case -6:
                return 65536;
            case -7:
                return 131072;
            case KEY_NUM5:
            case -5:
                return 262144;
            case KEY_POUND:
                return 524288;
            default:
                return 0;
        }
    }

    /**
     * Presses are fixed first. Next, the blank menu that a shop pushed during the last frame is
     * popped, and the transition advances. An open pay page then takes the rest of the frame, so
     * neither the state nor the menus see its keys.
     */
    static void tick() {
        KeyInput.nextFrame();
        if (MenuScreen.menuId == nextMenuId) {
            MenuScreen.popMenu();
        }
        Transition.update();
        if (payMode >= 0) {
            updatePayPage();
            return;
        }
        switch (state) {
            case 4:
            case 8:
                // Play reacts only when no menu is open; otherwise the menu stack owns the keys.
                if (MenuScreen.menuId == -1) {
                    updatePlay();
                }
                break;
            case STATE_BATTLE:
                ShopData.update();
                break;
            // Waits for the transition to finish so it is seen before the MIDlet is destroyed.
            case 44:
                if (!Transition.isActive()) {
                    quit();
                }
                break;
            default:
                break;
        }
        MenuScreen.updateMenu();
    }

    /**
     * Layers from bottom to top: the state's scene, the menus, a message, the hint, the pay page,
     * then the transition.
     */
    static void draw(Graphics g) {
        g.setClip(0, 0, WIDTH, HEIGHT);
        g.setFont(Fonts.font);
        if (state == 4 || state == 8) {
            drawPlay(g);
        } else if (state == STATE_BATTLE) {
            ShopData.draw(g);
        } else {
            drawBackdrop(g, 0);
        }
        MenuScreen.drawMenuStack(g);
        if (MenuScreen.showMessage) {
            MenuScreen.drawMessage(g);
        }
        // Resets the clip so the hint, pay page and transition draw on the full screen whatever
        // clip the menus left.
        g.setClip(0, 0, WIDTH, HEIGHT);
        if (MenuScreen.menuId != -1) {
            UiDraw.drawColorString(g, HINT, hintX, hintY, 17, 16777215, 0);
        }
        if (payMode >= 0) {
            drawPayPage(g);
        }
        Transition.draw(g);
    }

    public static DataInputStream openStream(String name) {
        // Resource names are resolved from the root of the JAR.
        return new DataInputStream(GameCore.class.getResourceAsStream(new StringBuffer().append('/').append(name).toString()));
    }

    public static void drawImageRegion(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y, int anchor, int transform) {
        // Reorders the arguments into drawRegion's order, where the transform comes before the
        // position.
        g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
    }

    // icon iconId of sheet sheet: frame 0/sheet/iconId of the UI data
    public static void drawIcon(Graphics g, byte sheet, int iconId, int x, int y) {
        // A negative id means no icon. The sheet goes in the high byte, so sheet 2, icon 5 becomes
        // frame 517.
        if (iconId >= 0) {
            MenuScreen.drawFrameRects(g, sheet << 8 | iconId, new int[]{-1, x, y, 0, 0});
        }
    }

    public static void drawBackdrop(Graphics g, int id) {
        g.setColor(BACKDROPS[id]);
        g.fillRect(0, 0, WIDTH, HEIGHT);
    }

    public static void setHintPosition(int x, int y) {
        hintX = x;
        hintY = y;
    }

    public static Unit getUnit(int id) {
        // Matches on attrs[1], not on array position. Returns null when no unit matches.
        for (int i = 0; i < units.length; i++) {
            if (units[i].attrs[1] == id) {
                return units[i];
            }
        }
        return null;
    }

    public static void quit() {
        running = false;
        midlet.notifyDestroyed();
    }

    public static void setState(byte s) {
        // A transition starts only on a real change. Setting the same state again still resets the
        // hint and reruns its case; for state 2 that means menu 0 is pushed again.
        if (s != state) {
            Transition.start();
        }
        state = s;
        setHintPosition(64, 130);
        switch (s) {
            case 2:
                // A game in progress is saved to slot 1 before battle and menu state are dropped,
                // leaving menu 0 as the only menu.
                if (gameRunning) {
                    saveRecord("RMS_GAME_HH", saveSlot);
                }
                gameRunning = false;
                inBattle = false;
                closeMenus();
                MenuScreen.pushMenu(0);
                break;
            case 4:
            case 8:
                MenuScreen.setCurrentHero((Hero) units[0]);
                break;
            default:
                break;
        }
    }

    static void closeMenus() {
        while (MenuScreen.menuId != -1) {
            MenuScreen.popMenu();
        }
    }

    public static void startGame(int slot) {
        // Order: a fresh party first, then the kit and quests, which need its bags and
        // questStates.
        newParty();
        for (int i = 0; i < KIT_EQUIPMENT.length; i++) {
            Hero.addEquipment(Item.create(0, KIT_EQUIPMENT[i]));
        }
        for (int i = 0; i < KIT_GOODS.length; i++) {
            Hero.addItem(Item.create(1, KIT_GOODS[i]));
        }
        for (int i = 0; i < OPENING_QUESTS.length; i++) {
            Hero.quests.addElement(OPENING_QUESTS[i]);
            questStates[Integer.parseInt(OPENING_QUESTS[i])] = 1;
        }
        try {
            // If the record is missing or unreadable, savedMoney keeps its current value.
            savedMoney = readRecord("DS_RMS_SAVEMONEY", 1).readInt();
        } catch (Exception e) {
            System.out.println("startGame() savedMoney");
        }
        // Adds the difference, so the lead ends with exactly savedMoney whatever amount a new Hero
        // starts with.
        units[0].addMoney(savedMoney - units[0].getMoney());
        skill4Unlocked = false;
        skill5Unlocked = false;
        doubleExp = false;
        quadMoney = false;
        enterPlay();
    }

    /**
     * Builds a new party, then reads the fields in writeGame's order. Any exception stops reading,
     * and play starts with whatever was read up to that point.
     */
    public static void loadGame(int slot) {
        try {
            DataInputStream in = readRecord("RMS_GAME_HH", slot);
            newParty();
            units[0].addMoney(in.readInt() - units[0].getMoney());
            skill4Unlocked = in.readBoolean();
            skill5Unlocked = in.readBoolean();
            doubleExp = in.readBoolean();
            quadMoney = in.readBoolean();
            for (int i = 0; i < partySize; i++) {
                Hero hero = (Hero) units[i];
                for (int j = 0; j < hero.stats.length; j++) {
                    hero.stats[j] = in.readInt();
                }
                for (int j = 0; j < hero.equipped.length; j++) {
                    hero.equipped[j] = in.readInt();
                }
                for (int j = 0; j < hero.skills.length; j++) {
                    hero.skills[j].count = in.readInt();
                }
            }
            for (int n = in.readInt(); n > 0; n--) {
                // Each piece is read as id then template. The Item constructor moves nextId past
                // every loaded id, so pieces made later get fresh ids.
                Hero.addEquipment(new Item(in.readInt(), in.readInt(), 1));
            }
            for (int n = in.readInt(); n > 0; n--) {
                // create gives goods their template id as their id, so each goods item is keyed in
                // the bag by its template id as a string.
                Item item = Item.create(1, in.readInt());
                item.count = in.readInt();
                Hero.itemInventory.put(String.valueOf(item.getId()), item);
            }
            for (int n = in.readInt(); n > 0; n--) {
                Hero.quests.addElement(in.readUTF());
            }
            // Fills the whole questStates array, which newParty sized to one byte per quest.
            in.readFully(questStates);
        } catch (Exception e) {
            System.out.println("loadGame()");
        }
        enterPlay();
    }

    /**
     * The layout: money, then four flags. Then, for each hero, its stats, equipped slots and skill
     * counts. Then the equipment count followed by (id, template) pairs, the goods count followed
     * by (template, count) pairs, the quest count followed by UTF strings, and finally the quest
     * state bytes. Any change here needs the same change in loadGame.
     */
    private static void writeGame(DataOutputStream out) throws IOException {
        out.writeInt(units[0].getMoney());
        out.writeBoolean(skill4Unlocked);
        out.writeBoolean(skill5Unlocked);
        out.writeBoolean(doubleExp);
        out.writeBoolean(quadMoney);
        for (int i = 0; i < partySize; i++) {
            Hero hero = (Hero) units[i];
            for (int j = 0; j < hero.stats.length; j++) {
                out.writeInt(hero.stats[j]);
            }
            for (int j = 0; j < hero.equipped.length; j++) {
                out.writeInt(hero.equipped[j]);
            }
            for (int j = 0; j < hero.skills.length; j++) {
                out.writeInt(hero.skills[j].getCount());
            }
        }
        out.writeInt(Hero.equipInventory.size());
        for (Enumeration e = Hero.equipInventory.elements(); e.hasMoreElements(); ) {
            Item item = (Item) e.nextElement();
            out.writeInt(item.getId());
            out.writeInt(item.getTemplateId());
        }
        out.writeInt(Hero.itemInventory.size());
        for (Enumeration e = Hero.itemInventory.elements(); e.hasMoreElements(); ) {
            Item item = (Item) e.nextElement();
            out.writeInt(item.getTemplateId());
            out.writeInt(item.getCount());
        }
        out.writeInt(Hero.quests.size());
        for (int i = 0; i < Hero.quests.size(); i++) {
            out.writeUTF((String) Hero.quests.elementAt(i));
        }
        out.write(questStates);
    }

    // the two heroes, empty bags, no quests
    private static void newParty() {
        partyIds = new int[]{0, 1};
        partySize = partyIds.length;
        units = new Unit[partySize];
        for (int i = 0; i < partySize; i++) {
            units[i] = new Hero(partyIds[i]);
        }
        Hero.equipInventory = new Hashtable();
        Hero.itemInventory = new Hashtable();
        Hero.quests = new Vector();
        // questTexts holds two texts per quest, so four texts give two state bytes.
        questStates = new byte[questTexts.length >> 1];
    }

    private static void enterPlay() {
        gameRunning = true;
        // The step counter restarts, so the next battle comes after eight more moves.
        steps = 0;
        setState((byte) 4);
    }

    /**
     * True when the store exists and holds at least id records. Ids start at 1, so id 1 needs one
     * record. Any exception, such as a missing store, gives false.
     */
    public static boolean hasRecord(String name, int id) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            boolean has = rs.getNumRecords() >= id;
            rs.closeRecordStore();
            return has;
        } catch (Exception e) {
            return false;
        }
    }

    // "RMS_GAME_HH" holds the whole game, "DS_RMS_SAVEMONEY" savedMoney
    public static void saveRecord(String name, int id) {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            if (name.equals("DS_RMS_SAVEMONEY")) {
                out.writeInt(savedMoney);
            } else {
                writeGame(out);
            }
            byte[] data = bytes.toByteArray();
            // For slot 1, an empty store gets record 1 by appending, and a store that already has
            // it gets it overwritten.
            rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() < id) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(id, data, 0, data.length);
            }
        } catch (Exception e) {
            // Failures are only logged. The finally block closes the store either way.
            System.out.println(new StringBuffer().append("saveRecord() ").append(name).toString());
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Throws if the store or the record is missing; its callers catch the exception.
     */
    private static DataInputStream readRecord(String name, int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, false);
        byte[] data = rs.getRecord(id);
        rs.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    // the play state: the world map is not part of the game yet, this stands in for it
    private static void updatePlay() {
        // An open message takes the first key press, and nothing else happens in that frame.
        if (MenuScreen.showMessage) {
            if (KeyInput.anyKeyPressed()) {
                MenuScreen.showMessage = false;
            }
            return;
        }
        // Priority follows this order: left soft key opens menu 101, right soft key opens the
        // consumption center, fire opens menu 107, and any direction (15 is 1|2|4|8) counts a
        // step.
        if (KeyInput.isPressed(65536)) {
            MenuScreen.pushMenu(101);
        } else if (KeyInput.isPressed(131072)) {
            enterMode((byte) 27);
        } else if (KeyInput.isPressed(262144)) {
            MenuScreen.pushMenu(107);
        } else if (KeyInput.isPressed(15)) {
            // Battles start on steps 8, 16, 24 and so on.
            if (++steps % 8 == 0) {
                ShopData.start();
            }
        } else {
            return;
        }
        // Clearing after a handled key keeps a menu pushed here from reading the same press in
        // updateMenu later in this tick.
        KeyInput.clear();
    }

    private static void drawPlay(Graphics g) {
        drawBackdrop(g, 0);
        Hero lead = (Hero) units[0];
        // stats[16] is shown as the level, and stats[1] and stats[2] as current and maximum 体.
        UiDraw.drawColorString(g, new StringBuffer().append(lead.getName()).append("  ").append(lead.stats[16]).append("级").toString(), 8, 8, 20, 16776960, 0);
        UiDraw.drawColorString(g, new StringBuffer().append("体：").append(lead.stats[1]).append('/').append(lead.stats[2]).toString(), 8, 26, 20, 16777215, 0);
        UiDraw.drawColorString(g, new StringBuffer().append("金钱：").append(lead.getMoney()).append("两").toString(), 8, 44, 20, 16777215, 0);
        UiDraw.drawColorString(g, new StringBuffer().append("行走：").append(steps).append("步").toString(), 8, 62, 20, 16777215, 0);
        // The control hints are drawn only when no menu covers the screen.
        if (MenuScreen.menuId == -1) {
            UiDraw.drawColorString(g, "2,4,6,8键:行走  5键:掌柜", 88, 150, 17, 65280, 0);
            UiDraw.drawColorString(g, "左软键:菜单  右软键:消费中心", 88, 166, 17, 65280, 0);
        }
    }

    public static void enterMode(byte mode) {
        // Modes 25 to 29 act on menus or the battle and return at once. Any other mode opens a
        // page only if it is listed in PAY_MODES, so an unknown mode does nothing.
        switch (mode) {
            case 25:
                MenuScreen.pushMenu(111);
                return;
            case 26:
                MenuScreen.pushMenu(112);
                return;
            case 27:
                entryMode = 1;
                MenuScreen.pushMenu(108);
                return;
            case 28:
                entryMode = 0;
                return;
            case 29:
                // Leaves the paused battle's menus: the battle runs again and every open menu is
                // popped.
                inBattle = false;
                ShopData.resume();
                closeMenus();
                return;
            default:
                break;
        }
        for (int i = 0; i < PAY_MODES.length; i++) {
            if (PAY_MODES[i] == mode) {
                payMode = mode;
                if (mode == 40) {
                    // Records the selected skill so that payEffect unlocks skill 4 when this is 4,
                    // and skill 5 otherwise.
                    paySkill = MenuScreen.currentIndex(MenuScreen.currentSkillState);
                }
                openPage(PAY_PAGES[i]);
            }
        }
    }

    public static void openPage(int n) {
        payPage = n;
        payResult = null;
    }

    /**
     * While a result shows, any key closes the page. Before that, 327680 (left soft key or fire)
     * tries Billing.pay, and the right soft key or '#' backs out without paying.
     */
    private static void updatePayPage() {
        if (payResult != null) {
            if (KeyInput.anyKeyPressed()) {
                closePayPage();
            }
            return;
        }
        if (KeyInput.isPressed(327680)) {
            // The effect applies only when Billing.pay reports success.
            if (Billing.pay(payPage)) {
                payEffect();
                payResult = "购买成功";
            } else {
                payResult = "购买失败";
            }
        } else if (KeyInput.isPressed(131072 | 524288)) {
            closePayPage();
        }
    }

    private static void payEffect() {
        // Modes 16, 37 and 42 level up every party member once. Modes 31, 32 and 35 add PAY_GOLD
        // to the lead.
        switch (payMode) {
            case 16:
            case 37:
            case 42:
                for (int i = 0; i < partySize; i++) {
                    ((Hero) units[i]).levelUp();
                }
                break;
            case 17:
                doubleExp = true;
                break;
            case 33:
                quadMoney = true;
                break;
            case 31:
            case 32:
            case 35:
                units[0].addMoney(PAY_GOLD);
                break;
            case 39:
                skill4Unlocked = true;
                break;
            case 41:
                skill5Unlocked = true;
                break;
            case 40:
                if (paySkill == 4) {
                    skill4Unlocked = true;
                } else {
                    skill5Unlocked = true;
                }
                break;
            default:
                break;
        }
    }

    // back where the page was opened: the shop that was left, or the menu that offered the level up
    private static void closePayPage() {
        // The mode is read before it is cleared, because the menu to reopen depends on it.
        int mode = payMode;
        payMode = -1;
        payResult = null;
        KeyInput.clear();
        if (mode == 31) {
            // The flags are checked in order: lowFunds gives 107, buyFailed gives 5,
            // lowFundsInBattle gives 113, and otherwise 112.
            MenuScreen.pushMenu(MenuScreen.lowFunds ? 107 : MenuScreen.buyFailed ? 5 : MenuScreen.lowFundsInBattle ? 113 : 112);
        } else if (mode == 32) {
            MenuScreen.pushMenu(MenuScreen.lowFundsEquip ? 107 : 111);
        } else if (mode == 42) {
            MenuScreen.pushMenu(MenuScreen.returnToItemMenu ? 103 : 104);
        }
        // Every return flag resets whichever mode closed, so none of them carries over to the next
        // page.
        MenuScreen.lowFunds = false;
        MenuScreen.lowFundsEquip = false;
        MenuScreen.buyFailed = false;
        MenuScreen.lowFundsInBattle = false;
        MenuScreen.returnToItemMenu = false;
        MenuScreen.quitPending = false;
    }

    private static void drawPayPage(Graphics g) {
        MenuScreen.drawSoftKeys(g);
        UiDraw.drawTextBox(g, Party.messages[payPage], 0, textBoxX, textBoxY, textBoxW, textBoxH, 20);
        if (payResult != null) {
            MenuScreen.drawMessageCenter(g, payResult);
        }
    }
}
