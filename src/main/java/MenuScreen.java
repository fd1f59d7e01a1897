/*
 * Runs every menu screen of the game from one static class. Screens are numeric ids on a stack:
 * pushMenu runs a screen's setup, updateMenu sends input only to the top id, and drawMenuStack
 * paints every stacked id from the bottom up. Layout comes from a binary frame file, whose
 * rectangle-only sprites are cached as five-int rects keyed by type<<16|state<<8|frame, and sprite
 * images come from a second file loaded once. Lists are driven by small byte arrays that hold
 * page, cursor and size data. handleMenuInput or handleSelectorInput move these arrays, and
 * updatePager refits them after contents change. Most screens share static state (the bound hero,
 * the goods rows and cursor, the buy quantity and many mode flags), so flags set on one screen
 * decide where another returns.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so all screens read and write one shared set of cursors, lists and
 * flags; initMenus and loadResources must run before any screen is pushed or drawn.
 */
public final class MenuScreen {
    /**
     * Indices into the five-int rects used throughout: slot 0 holds a flag (negative for
     * cache-built rects, -1 for the item menu's option rects), 1 and 2 the top-left corner, 3 and
     * 4 width and height.
     */
    private static final int RECT_X = 1;
    private static final int RECT_Y = 2;
    private static final int RECT_W = 3;
    private static final int RECT_H = 4;
    private static final int RECT_SIZE = 5;

    /**
     * Graphics anchor value 65 is HCENTER|BASELINE (1|64); computeAnchor pairs it with
     * Fonts.baselineOffset so a single line sits vertically centred in its rect.
     */
    private static final int ANCHOR_TEXT_CENTER = 65;

    /**
     * Byte positions in an eight-byte pager: 0 is the cursor row on the current page, 1 the page
     * number; 2 holds the page count, 3 the page size, 4 the size of the last page, 5 a marker, 6
     * the row style and 7 the column count.
     */
    private static final int PAGER_CURSOR_X = 0;
    private static final int PAGER_CURSOR_Y = 1;

    /**
     * Reused by drawScrollBar for the track and then the thumb, so no array is made per frame; it
     * is overwritten on every call.
     */
    private static final int[] scratchRect = new int[RECT_SIZE];
    /**
     * Decoded UI images indexed by the slot number stored in the resource file; slots the file
     * never lists stay null.
     */
    private static Image[] pictures;
    /**
     * Per-sprite short records from the frame file. Image sprites hold image slot, source x, y,
     * width, height and an optional transform; a negative first value marks a rectangle-only
     * sprite, whose width and height sit at positions 4 and 5.
     */
    public static short[][] spriteRects;
    /**
     * Frames indexed [type][state][frame], each a flat run of (sprite index, x offset, y offset)
     * triples measured from the frame's centre.
     */
    public static short[][][][] frameTable;
    /**
     * Maps the decimal string of type<<16|state<<8|frame to that frame's rectangle-only sprites as
     * {flag, x, y, w, h} screen rects; frames without any are absent, so getFrameRects returns
     * null for them.
     */
    private static Hashtable frameCache;
    /**
     * Scratch rect for drawFrameXY; width and height are set to zero there so the frame centre is
     * exactly the given point.
     */
    private static int[] offsetRect = new int[RECT_SIZE];
    /**
     * A 128 by 128 area at the origin; drawFrameRects centres on its midpoint 64,64, the same
     * point buildFrameCache adds to every cached rect, so art drawn with it lines up with the
     * cached layout.
     */
    private static final int[] defaultRect = new int[]{0, 0, 0, 128, 128};
    /**
     * prevMenuId is normally the id below the top; popMenu instead sets it to the id just removed.
     * menuId is the top id, -1 when the stack is empty.
     */
    public static int prevMenuId;
    public static int menuId;
    /**
     * Room for 15 nested menu ids; menuStackTop indexes the topmost live entry and is -1 when none
     * is live.
     */
    private static int[] menuStack = new int[15];
    private static int menuStackTop = -1;
    /**
     * Hero whose money, stats and skills the screens display; every draw method that shows money
     * reads it without a null check, so it must be bound before those screens draw.
     */
    private static Hero hero;
    /**
     * Title-screen labels indexed by menuCursor; index 2 is blank and handleSelectorInput steps
     * over it in one configuration.
     */
    public static final String[] menuLabels;
    /**
     * Three-byte selector laid out by resetPager: current index, entry count, orientation.
     */
    private static byte[] menuCursor;
    /**
     * Set by the last title entry; while it is true updateTitleScreen runs its exit path every
     * frame instead of reading the selector.
     */
    private static boolean waitingConfirm;
    public static Image background;
    /**
     * Help text box: x 20, y 20, 88 wide and 88 high; the height is also where help and about
     * scrolling restart.
     */
    public static int[] scrollBounds;
    /**
     * Shared vertical offset for the help and about screens; each draw lowers it by 3 pixels.
     */
    private static int scrollY;
    /**
     * Pager for the five main-menu entries at four per page, so entry 4 sits alone on page 1.
     */
    public static byte[] mainCursor;
    private static String[][] mainMenuItems;
    public static boolean showMessage;
    private static String message;
    private static int messageX;
    private static int messageY;
    /**
     * Scroll offset for wrapped messages in drawMessageAt; it carries over from one message to the
     * next.
     */
    private static int textScroll;
    public static byte[] heroCursor;
    /**
     * One pager per party member over the five equipment slots at two per page, so slot 4 is alone
     * on page 2.
     */
    public static byte[][] heroStates;
    /**
     * Per member and per slot, a pager over that slot's candidate rows, whose row 0 is the unequip
     * row.
     */
    public static byte[][][] categoryStates;
    /**
     * Per member and per slot, inventory keys that suit the member's job and are not worn by that
     * member; rebuilt by rebuildEquipLists after every change.
     */
    public static Vector[][] equipLists;
    private static String[][][] equipNames;
    private static byte[] gridState;
    /**
     * Popup rows per member and slot: the unequip label first, then names in equipLists order, so
     * row n maps to equipLists entry n-1.
     */
    private static String[][][][] equipItemNames;
    private static byte[] listState;
    /**
     * Aliases into heroStates and categoryStates for the member and slot on screen; moving them
     * moves the stored pagers directly.
     */
    public static byte[] currentHeroState;
    public static byte[] currentSlotState;
    private static String[][] equipLabels;
    public static byte heroIndex;
    public static byte categoryIndex;
    /**
     * Vertical offset of the scrolling description box; every screen with a description shares it,
     * so they set it to 0 when the cursor moves.
     */
    public static int detailScroll;
    private static int animFrame;
    /**
     * Checked when leaving the gold shop: if set, the equipment panel (104) is opened again and
     * the flag cleared.
     */
    public static boolean confirmPending;
    /**
     * Draws counted before the equipment description starts to scroll.
     */
    private static int scrollTicks;
    /**
     * Keeps the equipment panel's level message up until mask 327680 is pressed; it takes priority
     * over every other state there.
     */
    public static boolean messagePending;
    /**
     * True while the candidate popup for the chosen equipment slot is open.
     */
    private static boolean selectingItem;
    /**
     * Item-menu pager: one column, two rows per page, label-only rows.
     */
    public static byte[] itemCursor;
    /**
     * Inventory keys in item-menu order; itemNames and itemCursor are kept parallel to it by
     * rebuildItemList.
     */
    public static Vector itemKeys;
    public static String[][] itemNames;
    /**
     * True while the item menu's use/sell popup is open.
     */
    public static boolean equipMode;
    public static boolean quitPending;
    public static byte[] equipCursor;
    private static String[] equipOptions;
    private static int[][] optionRects;
    /**
     * Set when an equip from the item menu is refused; the item menu then waits for mask 327680.
     */
    public static boolean levelLocked;
    public static boolean returnToItemMenu;
    public static boolean fromItemMenu;
    /**
     * Set when the item menu switches to the shop tab, so leaving the shop tab returns to the main
     * menu (101).
     */
    public static boolean inShopTab;
    public static int tickCounter;
    /**
     * Per-member skill pagers and rows for the skill screen; skillLists holds the matching skill
     * slot numbers in the same order.
     */
    public static byte[][] skillStates;
    public static Vector[] skillLists;
    public static byte[] currentSkillState;
    public static String[][][] skillLabels;
    public static int chosenSkill;
    /**
     * Times skill slots 4 and 5 were cast from the battle skill list; from 10 on, choosing them
     * while the matching GameCore flag is off opens a GameCore mode instead.
     */
    public static int useCount4;
    public static int useCount5;
    private static int skillScroll;
    /**
     * Task-list pager, two rows per page with a value column.
     */
    public static byte[] listCursor;
    public static String[][] taskRows;
    private static byte[] subCursor;
    public static boolean itemUsed;
    public static boolean buyDone;
    /**
     * Frame counter shared by the post-purchase banners; each path sets it back to 0 once it
     * passes its limit.
     */
    public static int timer;
    public static boolean buyFailed;
    public static byte[] pageState;
    public static Item[] itemSlots;
    public static boolean askEquip;
    public static boolean purchaseDone;
    public static boolean equipDone;
    public static boolean askConfirm;
    public static boolean notInParty;
    public static boolean alreadyEquipped;
    public static boolean buyConfirm;
    public static boolean fromEquipMenu;
    /**
     * Draws counted before a shop description starts to scroll; reset together with detailScroll
     * on cursor movement.
     */
    public static int shopScrollTicks;
    public static String[][] goodsRows;
    public static byte[] goodsCursor;
    public static boolean lowFunds;
    public static boolean lowFundsEquip;
    public static boolean bought;
    public static int descScrollTicks;
    /**
     * Main-shop pager over seven options; several shop exits read its row to decide where to
     * return.
     */
    public static byte[] shopMenuCursor;
    private static boolean saveRequested;
    private static boolean fromMainShop;
    public static boolean tradeOpen;
    public static boolean levelFull;
    private static String[][] shopMenuOptions;
    public static int buttonY;
    /**
     * Battle action picked in menus 120 to 122, null until one is chosen. Arrays built here hold a
     * kind (1 from the skill list, 2 from the bag), ids and params copied from the item, and the
     * skill slot.
     */
    public static int[] pendingAction;
    private static final String[] actionNames;
    private static byte[] actionState;
    public static String[] actionLabels;
    private static String[][] skillRows;
    private static byte[] skillCursor;
    public static int skillId;
    private static String[][] bagRows;
    private static byte[] bagState;
    private static String[][] costRows;
    private static byte[] costState;
    /**
     * Items behind the current goods rows; row i of goodsRows or costRows describes
     * currentItems[i], so a cursor index picks the item directly.
     */
    private static Item[] currentItems;
    public static Item selectedItem;
    /**
     * True while a quantity dialog is open; some shops also set it again after a purchase or a
     * failed one.
     */
    public static boolean countingMode;
    /**
     * Copies to buy; the shops keep it between 0 and 99.
     */
    public static int quantity;
    /**
     * Low-gold prompt shared by the equipment shop and the battle buy menu; while set it takes
     * every frame of those screens.
     */
    private static boolean insufficientGold;
    public static boolean boughtInBattle;
    public static boolean lowFundsInBattle;
    public static boolean fromBattleShop;

    static {
        // Six title labels, matching the six cases of updateTitleScreen.
        menuLabels = new String[]{"游戏开始", "继续游戏", "", "游戏关于", "游戏帮助", "游戏退出"};
        menuCursor = new byte[3];
        // Six entries, orientation 0, so the title selector moves with masks 4 and 8.
        resetPager(menuCursor, menuLabels.length, 0);
        scrollBounds = new int[]{-1, 20, 20, 88, 88};
        mainMenuItems = new String[][]{{"属性"}, {"装备"}, {"物品"}, {"技能"}, {"任务"}};
        mainCursor = new byte[8];
        // Five entries at four per page: 2 pages, last page of 1, row style 1 (label only).
        setupPager(mainCursor, mainMenuItems.length, 4, (byte) -1, (byte) 1);
        heroCursor = new byte[3];
        gridState = new byte[8];
        setupPager(gridState, 5, 4, (byte) -1, (byte) 2);
        listState = new byte[8];
        // An empty pager (0 pages, last page 0) until updatePager refits it to real contents.
        setupPager(listState, 0, 4, (byte) -1, (byte) 2);
        equipLabels = new String[][]{{"武器:"}, {"身体:"}, {"足部:"}, {"头部:"}, {"饰品:"}};
        equipOptions = new String[]{"某主角使用", "卖掉"};
        itemCursor = new byte[8];
        // One column, two rows per page; rebuildItemList refits it to the inventory size.
        setupPagerColumns(itemCursor, 0, 2, (byte) -1, (byte) 1, 1);
        equipCursor = new byte[3];
        // No entries yet, so the selector ignores movement until updateItemMenu resets it with the
        // party size plus one.
        resetPager(equipCursor, 0, 1);
        tickCounter = 0;
        chosenSkill = 0;
        useCount4 = 0;
        useCount5 = 0;
        skillScroll = 0;
        listCursor = new byte[8];
        // Two rows per page with style 2, so a value column shows beside each label.
        setupPager(listCursor, 0, 2, (byte) -1, (byte) 2);
        subCursor = new byte[8];
        setupPager(subCursor, 0, 4, (byte) -1, (byte) 2);
        pageState = new byte[8];
        setupPager(pageState, 0, 2, (byte) -1, (byte) 2);
        goodsCursor = new byte[8];
        setupPager(goodsCursor, 0, 2, (byte) -1, (byte) 2);
        descScrollTicks = 0;
        // Seven main-shop options, indexed by the switch in updateMainShop.
        shopMenuOptions = new String[][]{{"仙神装备"}, {"珍宝阁"}, {"快速升级"}, {"双倍经验"}, {"四倍金钱"}, {"通宝钱庄"}, {"退出游戏"}};
        buttonY = 204;
        actionNames = new String[]{"攻", "技", "物", "防", "逃", "商"};
        actionState = new byte[3];
        // Six battle actions, orientation 0, matched by the six cases of updateActionMenu.
        resetPager(actionState, actionNames.length, 0);
        actionLabels = new String[]{"攻", "技", "物", "防", "逃", "商"};
        skillCursor = new byte[8];
        // Two columns of four entries per page, a 2 by 2 grid for handleMenuInput's grid movement.
        setupPagerColumns(skillCursor, 0, 4, (byte) -1, (byte) 2, 2);
        skillId = 0;
        bagState = new byte[8];
        setupPagerColumns(bagState, 0, 4, (byte) -1, (byte) 2, 2);
        costState = new byte[8];
        setupPager(costState, 0, 4, (byte) -1, (byte) 2);
    }

    /**
     * Same as setupPager but stores a column count afterwards; above 1 it switches handleMenuInput
     * to grid movement.
     */
    private static void setupPagerColumns(byte[] state, int total, int pageSize, byte marker, byte rowStyle, int columns) {
        setupPager(state, total, pageSize, marker, rowStyle);
        state[7] = (byte) columns;
    }

    /**
     * Fills an eight-byte pager: cursor and page to 0, page count as total over page size rounded
     * up, page size, size of the last page, marker, row style for drawCursorPanel and one column.
     * Example: 5 entries at 4 per page give 2 pages with a last page of 1; 8 entries give 2 pages
     * with a last page of 4; 0 entries give 0 pages and a last page of 0. Every field is a byte,
     * so counts must stay within byte range.
     */
    public static final void setupPager(byte[] state, int total, int pageSize, byte marker, byte rowStyle) {
        state[0] = 0;
        state[1] = 0;
        byte pages = (byte) (total / pageSize);
        if (total % pageSize != 0) {
            pages++;
        }
        state[2] = pages;
        state[3] = (byte) pageSize;
        byte lastPageSize = (byte) (total % pageSize);
        // An exact multiple fills the last page; the non-zero test keeps an empty list at a last
        // size of 0.
        if (total != 0 && total % pageSize == 0) {
            lastPageSize = state[3];
        }
        state[4] = lastPageSize;
        state[5] = marker;
        state[6] = rowStyle;
        state[7] = 1;
    }

    /**
     * Refits a pager to a new entry count while keeping the user's place where it can. An empty
     * list zeroes cursor, page, page count and last size. Otherwise the cursor on the final entry
     * steps back one if the list shrank, the page steps back if the page count fell, and if the
     * cursor still points past the end the pager is rebuilt at the top. Example at 2 per page: 5
     * entries, cursor on entry 4 (page 2, row 0), new count 4: row wraps to 1, page drops to 1,
     * cursor lands on entry 3.
     */
    private static void updatePager(byte[] state, int total) {
        if (total == 0) {
            state[0] = 0;
            state[1] = 0;
            state[2] = 0;
            state[4] = 0;
            return;
        }
        byte oldPages = state[2];
        // Only a cursor on the very last entry is moved here; other positions are caught by the
        // range test at the end.
        if (state[1] == state[2] - 1 && total < (state[2] - 1) * state[3] + state[4] && state[0] == state[4] - 1) {
            // Pre-decrement: row 0 becomes -1 and wraps to the last row of a full page, ready for
            // the page step below.
            state[0] = --state[0] < 0 ? (byte) (state[3] - 1) : state[0];
        }
        byte pages = (byte) (total / state[3]);
        if (total % state[3] != 0) {
            pages++;
        }
        state[2] = pages;
        // oldPages is the page count from before the refit, so this compares the new total with
        // the old entry count.
        if (pages < oldPages && total < (oldPages - 1) * state[3] + state[4]) {
            state[1] = --state[1] < 0 ? (byte) 0 : state[1];
        }
        byte lastPageSize = (byte) (total % state[3]);
        if (total % state[3] == 0) {
            lastPageSize = state[3];
        }
        state[4] = lastPageSize;
        // Full reset when the cursor still points past the end, which happens when many entries
        // vanish at once.
        if (currentIndex(state) >= (state[2] - 1) * state[3] + state[4]) {
            setupPager(state, total, state[3], state[5], state[6]);
        }
    }

    /**
     * Moves a pager for one input frame and reports an action: -1 for mask 327680, -2 for 131072,
     * else 0. With more than one column, masks 8, 4, 2 and 1 move within the row, back one, down a
     * row and up a row, and each returns 0 at once, so an action key in that frame is not
     * reported. With one column only masks 2 and 1 move it, and the action keys are still read in
     * the same frame.
     */
    public static final int handleMenuInput(byte[] state) {
        int result = 0;
        if (state[7] > 1) {
            if (KeyInput.isPressed(8)) {
                if (state[2] <= 0) {
                    return 0;
                }
                // Mask 8 wraps inside the current row: with 2 columns, cursor 1 (row 0) becomes 2,
                // whose column 0 puts it back at 0.
                int row = state[0] / state[7];
                state[0]++;
                int column = state[0] % state[7];
                state[0] = (byte) (row * state[7] + column);
                // Going past the page's last entry moves to the first entry of the next page, and
                // from the last page back to page 0.
                if (state[0] > pageItemCount(state) - 1) {
                    state[0] = 0;
                    state[1]++;
                    if (state[1] > state[2] - 1) {
                        state[1] = 0;
                    }
                }
                return 0;
            }
            if (KeyInput.isPressed(4)) {
                if (state[2] <= 0) {
                    return 0;
                }
                // Mask 4 steps back one; below 0 it jumps to pageSize % columns, e.g. 0 for 4
                // entries in 2 columns, and the page does not change.
                int wrapTo = state[3] % state[7];
                state[0]--;
                if (state[0] < 0) {
                    state[0] = (byte) wrapTo;
                }
                return 0;
            }
            if (KeyInput.isPressed(2)) {
                if (state[2] <= 0) {
                    return 0;
                }
                // Mask 2 moves down one row in the same column, e.g. 2 columns, cursor 1 becomes
                // 3; past the page end it goes to the next page.
                int column = state[0] % state[7];
                state[0] += state[7];
                state[0] = (byte) (state[0] / state[7] * state[7] + column);
                if (state[0] > pageItemCount(state) - 1) {
                    state[0] = 0;
                    state[1]++;
                    if (state[1] > state[2] - 1) {
                        state[1] = 0;
                    }
                }
                return 0;
            }
            if (KeyInput.isPressed(1)) {
                // Mask 1 steps back one entry per column through moveCursorBack, which crosses to
                // the previous page, or from page 0 to the last page, when needed.
                for (int i = 0; i < state[7]; i++) {
                    moveCursorBack(state);
                }
                if (state[2] <= 0) {
                    return 0;
                }
                int column = state[0] % state[7];
                int row;
                if ((row = state[0] / state[7]) < 0) {
                    row = 0;
                }
                state[0] = (byte) (row * state[7] + column);
                if (state[0] < 0) {
                    state[1]--;
                    if (state[1] < 0) {
                        state[1] = (byte) (state[2] - 1);
                        state[0] = (byte) (state[4] - 1);
                    } else {
                        state[0] = (byte) (state[3] - 1);
                    }
                }
                return 0;
            }
        } else if (KeyInput.isPressed(2)) {
            result = moveCursorForward(state);
        } else if (KeyInput.isPressed(1)) {
            result = moveCursorBack(state);
        }
        // Checked after single-column movement, so one frame can both move and report; -1 wins
        // when both action masks are down.
        if (KeyInput.isPressed(327680)) {
            return -1;
        }
        if (KeyInput.isPressed(131072)) {
            return -2;
        }
        return result;
    }

    /**
     * Steps back one entry across page borders, wrapping from the very first entry to the last.
     * Example: 4 per page, 2 pages, last page of 1: from page 0 row 0 it goes to page 1 row 0, the
     * only entry there. An empty pager is left alone.
     */
    private static int moveCursorBack(byte[] state) {
        if (state[2] <= 0) {
            return 0;
        }
        state[0]--;
        if (state[0] < 0) {
            state[1]--;
            if (state[1] < 0) {
                state[1] = (byte) (state[2] - 1);
                state[0] = (byte) (state[4] - 1);
            } else {
                state[0] = (byte) (state[3] - 1);
            }
        }
        return 0;
    }

    /**
     * Steps forward one entry; past the page's last entry it goes to the next page's first, and
     * past the end back to entry 0. The result is always 0.
     */
    private static int moveCursorForward(byte[] state) {
        if (state[2] <= 0) {
            return 0;
        }
        state[0]++;
        if (state[0] > pageItemCount(state) - 1) {
            state[0] = 0;
            state[1]++;
            if (state[1] > state[2] - 1) {
                state[1] = 0;
            }
        }
        return 0;
    }

    /**
     * Entries on the current page: the last-page size on the final page, the full page size
     * elsewhere.
     */
    private static byte pageItemCount(byte[] state) {
        if (state[1] == state[2] - 1) {
            return state[4];
        }
        return state[3];
    }

    /**
     * Absolute entry index: page × page size + row, e.g. page 1, row 1 at 2 per page is entry 3.
     * The result is a byte, so lists must stay within 127 entries for it to be exact.
     */
    public static final byte currentIndex(byte[] state) {
        return (byte) (state[1] * state[3] + state[0]);
    }

    /**
     * Draws a track at the right edge of rect, width pixels wide, and a thumb whose height divides
     * the usable height by the entry count and whose position follows the cursor. Example: height
     * 50 and 5 entries give a thumb of 48/5 = 9 and a step of (48 - 9)/4 = 9, so entry 4 starts 36
     * pixels below the track top plus 1. An empty pager counts as one entry and gets a fixed
     * 10-pixel thumb.
     */
    private static final void drawScrollBar(Graphics g, int[] rect, byte[] state, int width) {
        int x = rect[1] + rect[3] - width;
        int y = rect[2];
        int height = rect[4];
        int total;
        if (state[2] <= 0) {
            total = 1;
        } else {
            // Entry count from full pages plus the last page, e.g. 3 pages of 2 with a last page
            // of 1 is 5.
            total = (state[2] - 1) * state[3] + state[4];
        }
        scratchRect[1] = x;
        scratchRect[2] = y;
        scratchRect[3] = width;
        scratchRect[4] = height;
        drawPanel(g, scratchRect, 10813439, new int[]{561296}, false, false, false, false, 0);
        int thumbHeight = (rect[4] - 2) / total;
        int step;
        if (total > 1) {
            step = (rect[4] - 2 - thumbHeight) / (total - 1);
        } else {
            step = thumbHeight;
        }
        x += 2;
        y++;
        int thumbOffset = currentIndex(state) * step;
        int innerWidth = width - 2;
        scratchRect[1] = x;
        scratchRect[2] = y;
        scratchRect[3] = innerWidth - 1;
        if (state[2] <= 0) {
            scratchRect[3] = innerWidth - 1;
            scratchRect[4] = 10;
        } else {
            scratchRect[2] += thumbOffset;
            scratchRect[4] = thumbHeight;
        }
        drawPanel(g, scratchRect, 16101389, null, false, false, false, false, 0);
    }

    /**
     * Lays out a three-byte selector rather than a pager: index 0, entry count and orientation,
     * where 0 moves with masks 4 and 8 and 1 with masks 1 and 2. On an eight-byte array only the
     * first three bytes change.
     */
    private static void resetPager(byte[] state, int count, int orientation) {
        state[0] = 0;
        state[1] = (byte) count;
        state[2] = (byte) orientation;
    }

    /**
     * Moves a selector one step with wrap-around and returns -1 for mask 327680, -2 for 131072,
     * else 0; a move and an action can both happen in one frame. With no entries movement is
     * ignored but the action masks are still reported.
     */
    private static int handleSelectorInput(byte[] state) {
        int result = 0;
        if (state[1] > 0) {
            if (state[2] == 0 && KeyInput.isPressed(4) || state[2] == 1 && KeyInput.isPressed(1)) {
                // skip the blank title entry while it is hidden
                if (state == menuCursor && GameCore.menuVariant == 2 && menuCursor[0] == 3 && !Party.extraEnabled) {
                    menuCursor[0] = 2;
                }
                // Pre-decrement then wrap: from 0 with 6 entries it becomes 5.
                state[0] = --state[0] < 0 ? (byte) (state[1] - 1) : state[0];
            }
            if (state[2] == 0 && KeyInput.isPressed(8) || state[2] == 1 && KeyInput.isPressed(2)) {
                // Counterpart of the check above for moving forward: from entry 1 the index is
                // first set to 2, so the increment lands on 3 and the blank entry is not shown.
                if (state == menuCursor && GameCore.menuVariant == 2 && menuCursor[0] == 1 && !Party.extraEnabled) {
                    menuCursor[0] = 2;
                }
                state[0] = ++state[0] > state[1] - 1 ? (byte) 0 : state[0];
            }
        }
        if (KeyInput.isPressed(327680)) {
            result = -1;
        } else if (KeyInput.isPressed(131072)) {
            result = -2;
        }
        return result;
    }

    /**
     * Reads the frame file, marks every stack slot free with -1 and builds the rect cache that
     * every getFrameRects call depends on; without it layouts come back null.
     */
    public static final void initMenus() {
        loadFrameData("uidata_ns60.bin");
        menuId = -1;
        prevMenuId = -1;

        for (int i = menuStack.length - 1; i >= 0; i--) {
            menuStack[i] = -1;
        }

        buildFrameCache();
    }

    /**
     * Loads the UI image pack; once pictures is set, later calls return at once.
     */
    public static final void loadResources() {
        loadImages("uires.bin");
    }

    /**
     * Reads big-endian shorts through DataInputStream: a count of sprite records, each a length
     * followed by that many values, then the frame table as three nested levels of length-prefixed
     * short arrays. Any exception is caught and a short note printed, leaving the arrays as far as
     * they were filled.
     */
    private static void loadFrameData(String fileName) {
        try {
            DataInputStream dis = GameCore.openStream(fileName);
            spriteRects = new short[dis.readShort()][];

            int i;
            for (i = 0; i < spriteRects.length; ++i) {
                spriteRects[i] = new short[dis.readShort()];

                for (int j = 0; j < spriteRects[i].length; ++j) {
                    spriteRects[i][j] = dis.readShort();
                }
            }

            frameTable = new short[dis.readShort()][][][];

            for (i = 0; i < frameTable.length; ++i) {
                frameTable[i] = new short[dis.readShort()][][];

                for (int j = 0; j < frameTable[i].length; ++j) {
                    frameTable[i][j] = new short[dis.readShort()][];

                    for (int k = 0; k < frameTable[i][j].length; ++k) {
                        frameTable[i][j][k] = new short[dis.readShort()];

                        for (int l = 0; l < frameTable[i][j][k].length; ++l) {
                            frameTable[i][j][k][l] = dis.readShort();
                        }
                    }
                }
            }

            dis.close();
        } catch (Exception e) {
            System.out.println("readDataInfo()");
        }
    }

    /**
     * Reads the number of image slots, then the number of stored images, each as a slot index, a
     * byte length and encoded bytes handed to Image.createImage; only listed slots are filled. On
     * failure a note is printed, and because pictures is already non-null a later call does not
     * retry.
     */
    private static void loadImages(String fileName) {
        if (pictures != null) {
            return;
        }

        try {
            DataInputStream dis = GameCore.openStream(fileName);
            pictures = new Image[dis.readShort()];
            short num = dis.readShort();

            for (int i = 0; i < num; ++i) {
                short imgType = dis.readShort();
                byte[] imgData = new byte[dis.readInt()];
                dis.readFully(imgData);
                pictures[imgType] = Image.createImage(imgData, 0, imgData.length);
            }

            dis.close();
        } catch (Exception e) {
            System.out.println("readPicInfo()");
        }
    }

    /**
     * Returns the cached rects for a packed frame id, or null when that frame has no
     * rectangle-only sprites. Example: 66816 = 1<<16 | 5<<8 | 0, frame 0 of state 5 of type 1.
     */
    public static final int[][] getFrameRects(int frameId) {
        return (int[][]) frameCache.get(String.valueOf(frameId));
    }

    /**
     * Turns every rectangle-only sprite placed in a frame into a screen rect, so layouts can be
     * read as plain numbers. A sprite counts as rectangle-only when its first value is negative.
     * Each placement becomes {flag, x, y, w, h}, where x and y are the top-left corner after
     * centring the sprite on its offset and moving the frame centre to 64,64. Frames with none are
     * left out, and when no sprite is rectangle-only the cache stays empty.
     */
    private static void buildFrameCache() {
        frameCache = new Hashtable();
        Hashtable rectSprites = new Hashtable();

        int i;
        for (i = 0; i < spriteRects.length; ++i) {
            if (spriteRects[i][0] < 0) {
                rectSprites.put(String.valueOf(i), spriteRects[i]);
            }
        }

        if (rectSprites.size() == 0) {
            return;
        }

        for (i = 0; i < frameTable.length; ++i) {
            for (int j = 0; j < frameTable[i].length; ++j) {
                for (int k = 0; k < frameTable[i][j].length; ++k) {
                    Vector vec = new Vector();
                    // Entries come in triples of sprite index and x, y offset; values left over
                    // after the last full triple are not read.
                    int allNum = frameTable[i][j][k].length / 3;
                    if (allNum == 0) {
                        allNum = 1;
                    }

                    for (int l = 0; l < allNum; ++l) {
                        String key = String.valueOf(frameTable[i][j][k][l * 3]);
                        if (rectSprites.containsKey(key)) {
                            short[] rect = (short[]) rectSprites.get(key);
                            short flag = rect[0];
                            short width = rect[4];
                            short height = rect[5];
                            short offsetX = frameTable[i][j][k][l * 3 + 1];
                            short offsetY = frameTable[i][j][k][l * 3 + 2];
                            // Example: offsets -20, 10 with a 30 by 12 rect give x = -20 - 15 + 64
                            // = 29 and y = 10 - 6 + 64 = 68.
                            vec.addElement(new int[]{flag, offsetX - (width >> 1) + 64, offsetY - (height >> 1) + 64, width, height});
                        }
                    }

                    if (vec.size() != 0) {
                        int[][] res = new int[vec.size()][5];

                        for (int m = 0; m < res.length; ++m) {
                            res[m] = (int[]) vec.elementAt(m);
                        }

                        // State and frame each get 8 bits of the key, so both must stay below 256
                        // for keys to stay distinct.
                        frameCache.put(String.valueOf(i << 16 | j << 8 | k), res);
                    }
                }
            }
        }
    }

    /**
     * Draws a frame centred on x, y by zeroing the scratch rect's size, since drawFrameRects
     * centres on x + w/2, y + h/2.
     */
    private static void drawFrameXY(Graphics g, int id, int x, int y) {
        offsetRect[RECT_X] = x;
        offsetRect[RECT_Y] = y;
        offsetRect[RECT_W] = 0;
        offsetRect[RECT_H] = 0;
        drawFrameRects(g, id, offsetRect);
    }

    /**
     * Draws the image sprites of one frame centred on the middle of rect. The id is unpacked as
     * type, state and frame bytes, and the frame's triples are walked in order, so later sprites
     * paint over earlier ones. Rectangle-only sprites are skipped because they are layout data
     * read through getFrameRects. Each image piece is drawn from its source region with the
     * optional transform, its centre placed at the frame centre plus its offset.
     */
    public static final void drawFrameRects(Graphics g, int id, int[] rect) {
        int type = id >> 16 & 255;
        int curS = id >> 8 & 255;
        int curF = id & 255;
        int x = rect[RECT_X] + (rect[RECT_W] >> 1);
        int y = rect[RECT_Y] + (rect[RECT_H] >> 1);
        int length = frameTable[type][curS][curF].length;
        int pos = 0;

        while (pos < length) {
            int subimgIdx = frameTable[type][curS][curF][pos++];
            short[] subimgRect = spriteRects[subimgIdx];
            short transform;
            if (subimgRect[0] < 0) {
                pos += 2;
            } else {
                if (subimgRect.length > 5) {
                    transform = subimgRect[5];
                } else {
                    transform = 0;
                }

                short offset_x = frameTable[type][curS][curF][pos++];
                short offset_y = frameTable[type][curS][curF][pos++];
                // Logs the sprite and frame ids when the image slot was never filled; the draw
                // call below still follows.
                if (pictures[subimgRect[0]] == null) {
                    System.out.println(new StringBuffer().append("UI image=null! subImgID=").append(subimgIdx).toString());
                    System.out.println(new StringBuffer().append("\tid=").append(type).append("  state=").append(curS).append("  frameID=").append(curF).toString());
                }

                // Anchor 20 is TOP|LEFT, which is why half the source size is subtracted to centre
                // the piece.
                GameCore.drawImageRegion(g, pictures[subimgRect[0]], subimgRect[1], subimgRect[2], subimgRect[3], subimgRect[4], x + offset_x - (subimgRect[3] >> 1), y + offset_y - (subimgRect[4] >> 1), 20, transform);
            }
        }
    }

    /**
     * Draws a frame centred on 64,64, the same centre the cached layout rects are built around.
     */
    public static final void drawFrameId(Graphics g, int id) {
        drawFrameRects(g, id, defaultRect);
    }

    /**
     * Returns the point of rect that a MIDP Graphics anchor refers to: 3 centre, 6 left middle, 10
     * right middle, 17 top centre, 20 top-left, 24 top-right, 33 bottom centre, 36 bottom-left, 40
     * bottom-right. For 65 the centre is shifted by Fonts.baselineOffset so baseline-anchored text
     * looks centred. Any other anchor gives 0,0.
     */
    private static int[] computeAnchor(int[] rect, int anchor) {
        int[] resPt = new int[2];
        switch (anchor) {
            case 3:
                resPt[0] = rect[1] + (rect[3] >> 1);
                resPt[1] = rect[2] + (rect[4] >> 1);
                break;
            case 6:
                resPt[0] = rect[1];
                resPt[1] = rect[2] + (rect[4] >> 1);
                break;
            case 10:
                resPt[0] = rect[1] + rect[3];
                resPt[1] = rect[2] + (rect[4] >> 1);
                break;
            case 17:
                resPt[0] = rect[1] + (rect[3] >> 1);
                resPt[1] = rect[2];
                break;
            case 20:
                resPt[0] = rect[1];
                resPt[1] = rect[2];
                break;
            case 24:
                resPt[0] = rect[1] + rect[3];
                resPt[1] = rect[2];
                break;
            case 33:
                resPt[0] = rect[1] + (rect[3] >> 1);
                resPt[1] = rect[2] + rect[4];
                break;
            case 36:
                resPt[0] = rect[1];
                resPt[1] = rect[2] + rect[4];
                break;
            case 40:
                resPt[0] = rect[1] + rect[3];
                resPt[1] = rect[2] + rect[4];
                break;
            case ANCHOR_TEXT_CENTER:
                resPt[0] = rect[1] + (rect[3] >> 1);
                resPt[1] = rect[2] + (rect[4] >> 1) + Fonts.baselineOffset;
        }

        return resPt;
    }

    /**
     * A null string draws nothing. The same anchor goes to drawString, so the string's matching
     * edge or corner sits on the point computeAnchor picked.
     */
    public static final void drawAlignedString(Graphics g, String str, int[] rect, int anchor) {
        if (str != null) {
            int[] resPt = computeAnchor(rect, anchor);
            g.drawString(str, resPt[0], resPt[1], anchor);
        }
    }

    /**
     * Draws str in a w by h box, breaking at '&' or before the character that would make the line
     * wider than w, and returns the height used: one font height plus 1 per line. offset shifts
     * every line, which callers lower over time to scroll. Each line is clipped to the box, then
     * the clip is reset to the 128 by 128 screen. Anchor 17 centres lines and 20 left-aligns them;
     * other anchors draw nothing but still count lines. Example: w 20, 12-pixel characters, "abc":
     * each next character overflows, giving lines a, b, c.
     */
    public static final int drawWrappedText(Graphics g, String str, int offset, int x, int y, int w, int h, int anchor) {
        String line = null;
        int wordStartIdx = 0;
        int lineWidth = 0;
        int lineX = x;
        int lineY = y;
        int lineBottom = 0;

        for (int wordEndIdx = 0; wordEndIdx < str.length(); ++wordEndIdx) {
            lineWidth += g.getFont().charWidth(str.charAt(wordEndIdx));
            if (str.charAt(wordEndIdx) == '&') {
                line = str.substring(wordStartIdx, wordEndIdx);
                wordStartIdx = wordEndIdx + 1;
                lineWidth = 0;
            } else if (lineWidth > w) {
                // Stepping the index back makes the loop measure the overflowing character again
                // as the first one of the next line.
                line = str.substring(wordStartIdx, --wordEndIdx + 1);
                lineWidth = 0;
                wordStartIdx = wordEndIdx + 1;
            } else if (wordEndIdx == str.length() - 1) {
                line = str.substring(wordStartIdx, wordEndIdx + 1);
                lineWidth = 0;
            }
            if (line != null) {
                g.setClip(x, y, w, h);

                switch (anchor) {
                    case 17:
                        lineX = x + w / 2;
                        g.drawString(line, lineX, lineY + offset, anchor);
                        break;
                    case 20:

                        g.drawString(line, lineX, lineY + offset, anchor);
                }

                // The running y gives the result: its distance from y is returned, 0 when no line
                // was drawn, as for an empty string.
                lineBottom = lineY += g.getFont().getHeight() + 1;
                line = null;
                g.setClip(0, 0, 128, 128);
            }
        }
        return lineBottom - y;
    }

    /**
     * Unpacks rect positions 1 to 4 into x, y, width and height.
     */
    public static final int drawWrappedTextIn(Graphics g, String str, int offset, int[] rect, int anchor) {
        return drawWrappedText(g, str, offset, rect[RECT_X], rect[RECT_Y], rect[RECT_W], rect[RECT_H], anchor);
    }

    public static final void setCurrentHero(Hero unit) {
        hero = unit;
    }

    /**
     * Only the top menu gets input; menus below it are drawn but frozen.
     */
    public static final void updateMenu() {
        dispatchUpdate(menuId);
    }

    /**
     * Draws from the bottom entry up, so a popup pushed over a screen is painted on top of it.
     */
    public static final void drawMenuStack(Graphics g) {
        for (int i = 0; i <= menuStackTop; ++i) {
            dispatchDraw(g, menuStack[i]);
        }
    }

    /**
     * If mid is already on the stack, every entry above it is dropped and it becomes the top
     * again; otherwise it is pushed above the current top. Both paths run its setup through
     * dispatchInit, so pushing a screen again rebuilds it. Example: stack 101, 103, 5;
     * pushMenu(103) leaves 101, 103 and reruns 103's setup. At most 15 distinct entries fit in
     * menuStack.
     */
    public static final void pushMenu(int mid) {
        boolean isReused = false;

        for (int i = 0; i <= menuStackTop; ++i) {
            if (menuStack[i] != mid) continue;
            isReused = true;
            menuStackTop = i;
            menuId = menuStack[menuStackTop];
            if (menuStackTop > 0) {
                prevMenuId = menuStack[menuStackTop - 1];
            } else {
                prevMenuId = -1;
            }
            break;
        }

        if (!isReused) {
            prevMenuId = menuId;
            menuId = mid;
            ++menuStackTop;
            menuStack[menuStackTop] = menuId;
        }

        dispatchInit(menuId);
    }

    /**
     * Re-pushes the remembered previous id; when it is still on the stack this truncates back to
     * it and reruns its setup.
     */
    public static final void restorePrevMenu() {
        pushMenu(prevMenuId);
    }

    /**
     * Drops the top entry without running any setup, so the new top keeps the state it had.
     * Popping an empty stack leaves menuStackTop at -1 and menuId at -1.
     */
    public static final void popMenu() {
        prevMenuId = menuId;
        --menuStackTop;
        if (menuStackTop >= 0) {
            menuId = menuStack[menuStackTop];
        } else {
            menuId = -1;
            if (menuStackTop < -1) {
                menuStackTop = -1;
            }

        }
    }

    /**
     * Setup for the title: the background image is loaded only when not already held, and the
     * money record in slot 1 is saved once if GameCore reports it missing.
     */
    private static final void loadBackground() {
        if (background == null) {
            background = UiDraw.loadImage("fenmian");
        }

        if (!GameCore.hasRecord("DS_RMS_SAVEMONEY", 1)) {
            GameCore.saveRecord("DS_RMS_SAVEMONEY", 1);
        }
    }

    /**
     * While waitingConfirm is set this runs every frame: GameCore state 44 while Transition is
     * active, otherwise the title is popped and GameCore.quit called; mask 131072 clears the flag.
     * Otherwise an action on the selector starts a new game (0), loads the save slot or starts
     * fresh (1), calls Party.openExtra (2), or swaps the title for menu 3, which shows
     * Party.aboutText (3), or menu 1, which shows a built-in text (4); entry 5 sets
     * waitingConfirm.
     */
    private static final void updateTitleScreen() {
        if (waitingConfirm) {
            if (Transition.isActive()) {
                GameCore.setState((byte) 44);
            } else {
                popMenu();
                GameCore.quit();

            }
            if (KeyInput.isPressed(131072)) {
                waitingConfirm = false;
            }

            return;
        }

        switch (handleSelectorInput(menuCursor)) {
            case -1:
                switch (menuCursor[0]) {
                    case 0:
                        popMenu();
                        GameCore.startGame(0);
                        break;
                    case 1:
                        popMenu();
                        if (GameCore.hasRecord("RMS_GAME_HH", GameCore.saveSlot)) {
                            GameCore.loadGame(GameCore.saveSlot);
                        } else {
                            GameCore.startGame(0);
                        }
                        break;
                    case 2:
                        Party.openExtra();
                        break;
                    case 3:
                        popMenu();
                        pushMenu(3);
                        break;
                    case 4:
                        popMenu();
                        pushMenu(1);
                        break;
                    case 5:
                        waitingConfirm = true;
                }
                break;
            default:
                break;
        }
        // Leaving the title drops the background image reference; loadBackground loads it again
        // the next time menu 0 is set up.
        if (menuId != 0) {
            background = null;
        }

    }

    /**
     * Only the selected label is drawn, bottom-centred (anchor 33) at 64,128, over the background
     * centred (anchor 3) on 64,64.
     */
    private static final void drawTitleScreen(Graphics g) {
        g.drawImage(background, 64, 64, 3);
        g.setColor(16777215);
        UiDraw.drawColorString(g, menuLabels[menuCursor[0]], 64, 128, 33, 16776960, 0);
    }

    /**
     * Starts the help text 88 pixels down, at the bottom of scrollBounds, so it scrolls up into
     * view.
     */
    private static final void resetScrollPosition() {
        scrollY = scrollBounds[4];
    }

    /**
     * Masks 131072 or 524288 leave the help screen for a freshly set-up title.
     */
    private static final void goBackToTitle() {
        if (KeyInput.isPressed(131072) || KeyInput.isPressed(524288)) {
            popMenu();
            pushMenu(0);
            KeyInput.clear();
        }
    }

    /**
     * Lines are separated by '&'; each draw moves the text up 3 pixels before drawing.
     */
    private static final void drawHelpText(Graphics g) {
        g.setColor(16777215);
        String str = "　　　主菜单操作&方向键：移动选项&左软键：确定&右软键：返回&　　　战斗菜单操作&方向键：移动选项&左软键：确定&右软键：返回&　　　游戏操作&2,4,6,8键及方向键：&四方向移动&5键及中间键：对话&左软键：人物状态&右软键：消费中心&";
        int num = drawWrappedTextIn(g, str, scrollY -= 3, scrollBounds, 20);
        // Once the negative offset exceeds the text height the last line has passed the top, so
        // the text restarts from the bottom.
        if (-scrollY > num) {
            scrollY = scrollBounds[4];
        }

    }

    /**
     * Setup for menu 3; shares scrollY with the help screen.
     */
    private static final void resetTextScroll() {
        scrollY = scrollBounds[4];
    }

    /**
     * Same exit as the help screen: masks 131072 or 524288 return to the title.
     */
    private static final void goBackToTitleMenu() {
        if (KeyInput.isPressed(131072) || KeyInput.isPressed(524288)) {
            popMenu();
            pushMenu(0);
            KeyInput.clear();
        }

    }

    /**
     * Draws Party.aboutText[0] centred in a 118 by 118 box at 5,5, using the same 3-pixel scroll
     * and restart as the help text.
     */
    private static final void drawAboutText(Graphics g) {
        g.setColor(16777215);
        int num = UiDraw.drawScrollText(g, Party.aboutText[0], scrollY -= 3, new int[]{0, 5, 5, 118, 118}, 17);
        if (-scrollY > num) {
            scrollY = scrollBounds[4];
        }

    }

    /**
     * Back (-2) in battle switches GameCore to mode 28, resumes ShopData, clears inBattle and pops
     * twice in total; outside battle it sets GameCore state 4 and pops once. An action (-1)
     * replaces the main menu with the screen for the chosen entry: 0 hero stats (102), 1 equipment
     * (104), 2 items (103), 3 skills (105), 4 tasks (106).
     */
    public static final void handleMainMenuInput() {
        switch (handleMenuInput(mainCursor)) {
            case -2:
                if (GameCore.inBattle) {
                    GameCore.enterMode((byte) 28);
                    ShopData.resume();
                    ShopData.paused = false;
                    GameCore.inBattle = false;
                    popMenu();
                } else {
                    GameCore.setState((byte) 4);
                }

                popMenu();
                break;
            case -1:
                popMenu();

                switch (currentIndex(mainCursor)) {
                    case 0:
                        pushMenu(102);
                        break;
                    case 1:
                        pushMenu(104);
                        break;
                    case 2:
                        pushMenu(103);
                        break;
                    case 3:
                        pushMenu(105);
                        break;
                    case 4:
                        pushMenu(106);
                }

                return;
            default:
                return;
        }
    }

    /**
     * Layout from frame 66816 (type 1, state 5, frame 0): rect 0 is the panel, 1 an outline, 2 to
     * 5 the four entry cells, 6 to 9 the label rects, 10 where frame id 1 is drawn. Cells are
     * highlighted by row on the page, so on page 1 the single entry lights the first cell.
     */
    public static final void drawMainMenu(Graphics g) {
        int[][] framePack = getFrameRects(66816);
        int[] ir = framePack[0];
        g.setColor(1582187);
        g.fillRect(ir[RECT_X], ir[RECT_Y], ir[RECT_W], ir[RECT_H]);
        g.setColor(16777215);
        g.drawRect(ir[RECT_X], ir[RECT_Y], ir[RECT_W], ir[RECT_H]);
        ir = framePack[1];
        g.setColor(16777215);
        g.drawRect(ir[RECT_X], ir[RECT_Y], ir[RECT_W], ir[RECT_H]);
        int num = 4;

        for (int i = 0; i < num; ++i) {
            if (i == mainCursor[PAGER_CURSOR_X]) {
                ir = framePack[2 + i];
                g.setColor(16769924);
                g.fillRect(ir[RECT_X], ir[RECT_Y], ir[RECT_W], ir[RECT_H]);
                g.setColor(15111481);
                g.drawRect(ir[RECT_X], ir[RECT_Y], ir[RECT_W], ir[RECT_H]);
            } else {
                g.setColor(0);
                ir = framePack[2 + i];
                g.fillRect(ir[RECT_X], ir[RECT_Y], ir[RECT_W], ir[RECT_H]);
            }
        }

        int[][] rv = new int[num][];

        for (int i = 0; i < num; ++i) {
            rv[i] = framePack[6 + i];
        }

        drawCursorPanel(g, mainCursor, mainMenuItems, rv, framePack[0], -1, -1, -1);
        drawFrameRects(g, 1, framePack[10]);
    }

    /**
     * A message at 64,64 uses the framed, wrapping style of drawMessageAt.
     */
    public static final void showMessage(String msg) {
        showMessageAt(msg, 64, 64);
    }

    /**
     * Only stores the message and its position; drawMessage is what shows it, and callers clear
     * showMessage to hide it.
     */
    public static final void showMessageAt(String msg, int x, int y) {
        message = null;
        message = msg;
        showMessage = true;
        messageX = x;
        messageY = y;
    }

    public static final void drawMessage(Graphics g) {
        drawMessageAt(g, message, messageX, messageY);
    }

    public static final void drawMessageCenter(Graphics g, String msg) {
        drawMessageAt(g, msg, 64, 64);
    }

    /**
     * At exactly 64,64, draws the framed box from frame 196610 (type 3, state 0, frame 2): one
     * centred line when the text fits, else wrapped text that scrolls 3 pixels per draw when
     * taller than the box and restarts from its bottom. Any other point draws one unframed line
     * centred on the baseline there.
     */
    public static final void drawMessageAt(Graphics g, String msg, int x, int y) {
        if (x == 64 && y == 64) {
            int[] rct = getFrameRects(196610)[0];
            drawFrameId(g, 196610);
            int[] colors = new int[]{604242, 10878975, 4414433};
            drawPanel(g, rct, 1319269, colors, false, false, false, false, 0);
            if (Fonts.font.stringWidth(msg) < rct[RECT_W]) {
                g.drawString(msg, rct[RECT_X] + (rct[RECT_W] >> 1), rct[RECT_Y] + (rct[RECT_H] >> 1) + Fonts.baselineOffset, ANCHOR_TEXT_CENTER);
            } else {
                int height;
                if ((height = drawWrappedTextIn(g, msg, textScroll, rct, 17)) > rct[RECT_H]) {
                    textScroll -= 3;
                }

                if (-textScroll > height) {
                    textScroll = rct[RECT_H];
                }

            }
        } else {
            g.setColor(16777215);
            g.drawString(msg, x, y + Fonts.baselineOffset, ANCHOR_TEXT_CENTER);
        }
    }

    /**
     * Setup for the stats screen: one selector entry per party member, moved with masks 4 and 8.
     */
    private static final void resetHeroCursor() {
        resetPager(heroCursor, GameCore.partySize, 0);
    }

    /**
     * Re-binds hero to the selected member every frame, so drawHeroStats always shows the current
     * choice; back (-2) returns to the main menu.
     */
    private static final void handleHeroSelect() {
        int result = handleSelectorInput(heroCursor);
        bindHero((Hero) GameCore.getUnit(GameCore.partyIds[heroCursor[PAGER_CURSOR_X]]));
        switch (result) {
            case -2:
                popMenu();
                pushMenu(101);
                KeyInput.clear();
            default:
        }
    }

    /**
     * Layout from frame 65536 (type 1, state 0, frame 0); each caption rect is followed by the
     * rect for its number, and values come straight from the Unit stats array by index.
     */
    private static final void drawHeroStats(Graphics g) {
        Unit unit = hero;
        int[][] framePack = getFrameRects(65536);
        int[] ir = framePack[0];
        g.setColor(1582187);
        g.fillRect(ir[RECT_X], ir[RECT_Y], ir[RECT_W], ir[RECT_H]);
        ir = framePack[3];
        UiDraw.drawColorString(g, new StringBuffer().append(hero.getMoney()).append("两").toString(), ir[RECT_X] + ir[RECT_W] / 2, ir[RECT_Y] + ir[RECT_H] / 2 - 8, 17, 16777215, 0);
        g.setColor(16776960);
        ir = framePack[4];
        UiDraw.drawColorString(g, "级", ir[RECT_X] + ir[RECT_W] / 2, ir[RECT_Y], 17, 16776960, 0);
        ir = framePack[5];
        UiDraw.drawNumber(g, GameCore.numberFont, new StringBuffer().append("").append(unit.stats[16]).toString(), ir);
        ir = framePack[6];
        UiDraw.drawColorString(g, "经验", ir[RECT_X] + ir[RECT_W] / 2, ir[RECT_Y], 17, 16776960, 0);
        ir = framePack[7];
        // Entries 31 and 11 are shown as a current/max pair, as are 1/2 and 3/4 below.
        UiDraw.drawNumber(g, GameCore.numberFont, new StringBuffer().append("").append(unit.stats[31]).append('/').append(unit.stats[11]).toString(), ir);
        ir = framePack[8];
        UiDraw.drawColorString(g, "体：", ir[RECT_X] + ir[RECT_W] / 2, ir[RECT_Y], 17, 16776960, 0);
        ir = framePack[9];
        UiDraw.drawNumber(g, GameCore.numberFont, new StringBuffer().append("").append(unit.stats[1]).append('/').append(unit.stats[2]).toString(), ir);
        ir = framePack[12];
        UiDraw.drawColorString(g, "内：", ir[RECT_X] + ir[RECT_W] / 2, ir[RECT_Y], 17, 16776960, 0);
        ir = framePack[13];
        UiDraw.drawNumber(g, GameCore.numberFont, new StringBuffer().append("").append(unit.stats[3]).append('/').append(unit.stats[4]).toString(), ir);
        ir = framePack[10];
        UiDraw.drawColorString(g, "攻：", ir[RECT_X] + ir[RECT_W] / 2, ir[RECT_Y], 17, 16776960, 0);
        ir = framePack[11];
        UiDraw.drawNumber(g, GameCore.numberFont, new StringBuffer().append("").append(unit.stats[5]).toString(), ir);
        ir = framePack[14];
        UiDraw.drawColorString(g, "防：", ir[RECT_X] + ir[RECT_W] / 2, ir[RECT_Y], 17, 16776960, 0);
        ir = framePack[15];
        UiDraw.drawNumber(g, GameCore.numberFont, new StringBuffer().append("").append(unit.stats[6]).toString(), ir);
        ir = framePack[16];
        UiDraw.drawColorString(g, "闪:", ir[RECT_X] + ir[RECT_W] / 2, ir[RECT_Y], 17, 16776960, 0);
        ir = framePack[17];
        UiDraw.drawNumber(g, GameCore.numberFont, new StringBuffer().append("").append(unit.stats[10]).toString(), ir);
        ir = framePack[18];
        UiDraw.drawColorString(g, "速：", ir[RECT_X] + ir[RECT_W] / 2, ir[RECT_Y], 17, 16776960, 0);
        ir = framePack[19];
        UiDraw.drawNumber(g, GameCore.numberFont, new StringBuffer().append("").append(unit.stats[0]).toString(), ir);
        ir = framePack[21];
        UiDraw.drawNumber(g, GameCore.numberFont, new StringBuffer().append("").append(unit.stats[9]).toString(), ir);
        ir = framePack[20];
        UiDraw.drawColorString(g, "暴：", ir[RECT_X] + ir[RECT_W] / 2, ir[RECT_Y], 17, 16776960, 0);
    }

    /**
     * Setup for the equipment panel. Builds one slot pager per member and one candidate pager per
     * member and slot, rebuilds the candidate lists, then points the screen at member 0, slot 0.
     * rebuildEquipLists fills slots 0 to 4 and refits their pagers, so Config.slotNames needs at
     * least five entries.
     */
    public static final void initHeroStates() {
        heroStates = null;
        categoryStates = null;
        equipLists = null;
        currentHeroState = new byte[8];
        resetPager(heroCursor, GameCore.partySize, 0);
        heroStates = new byte[GameCore.partySize][8];
        for (int i = 0; i < heroStates.length; ++i) {
            resetPager(heroStates[i], Config.slotNames.length, 1);
            // setupPager rewrites every byte resetPager set: 5 slots at 2 per page give 3 pages, a
            // last page of 1, style 1.
            setupPager(heroStates[i], equipLabels.length, 2, (byte) -1, (byte) 1);
        }

        categoryStates = new byte[GameCore.partySize][Config.slotNames.length][8];

        for (int i = 0; i < categoryStates.length; ++i) {
            for (int slot = 0; slot < categoryStates[i].length; ++slot) {
                // Provisional size; rebuildEquipLists refits each pager with updatePager to the
                // real row count.
                setupPager(categoryStates[i][slot], 5, 2, (byte) -1, (byte) 1);
            }
        }

        equipLists = new Vector[GameCore.partySize][Config.slotNames.length];
        rebuildEquipLists();
        heroIndex = 0;
        categoryIndex = 0;
        heroCursor[PAGER_CURSOR_X] = heroIndex;
        currentHeroState = heroStates[heroIndex];
        currentHeroState[PAGER_CURSOR_X] = 0;
        currentSlotState = categoryStates[heroIndex][categoryIndex];
        currentSlotState[PAGER_CURSOR_X] = 0;
        bindHero((Hero) GameCore.getUnit(GameCore.partyIds[heroIndex]));
    }

    /**
     * Handles one frame in the first state that applies: a pending message waits for mask 327680,
     * then enters GameCore mode 42; a plain message closes on any key; with the popup open the
     * candidate pager moves and picks; otherwise the slot pager moves and mask 32768 opens the
     * goods screen in mode 25. In both browsing states masks 4 and 8 step to the next member,
     * wrapping, and reset that member's candidate cursors.
     */
    public static final void updateEquipPanel() {
        if (messagePending) {
            if (KeyInput.isPressed(327680)) {
                GameCore.enterMode((byte) 42);
                messagePending = false;
                showMessage = false;
                quitPending = false;
                KeyInput.clear();
            }

        } else if (showMessage) {
            if (KeyInput.anyKeyPressed()) {
                showMessage = false;
            }

        } else if (selectingItem) {
            if (KeyInput.isPressed(4) || KeyInput.isPressed(8)) {
                ++heroCursor[PAGER_CURSOR_X];
                if (heroCursor[PAGER_CURSOR_X] >= heroCursor[1]) {
                    heroCursor[PAGER_CURSOR_X] = 0;
                }

                bindHero((Hero) GameCore.getUnit(GameCore.partyIds[heroCursor[PAGER_CURSOR_X]]));
                heroIndex = heroCursor[PAGER_CURSOR_X];
                currentHeroState = heroStates[heroIndex];

                for (int i = 0; i < categoryStates[heroIndex].length; ++i) {
                    categoryStates[heroIndex][i][PAGER_CURSOR_X] = 0;
                }

                currentSlotState = categoryStates[heroIndex][categoryIndex];
                currentSlotState[PAGER_CURSOR_X] = 0;
            }

            // Back (-2) only closes the popup; an action (-1) always closes it after trying the
            // chosen row.
            switch (handleMenuInput(currentSlotState)) {
                case -2:
                    selectingItem = false;
                    return;
                case -1:
                    int item_id;
                    Hero me;
                    // Row 0 is the unequip row; it acts only when the slot holds an item id.
                    if (currentIndex(currentSlotState) == 0) {
                        if ((item_id = (me = (Hero) GameCore.getUnit(GameCore.partyIds[heroIndex])).equipped[categoryIndex]) != -1) {
                            me.unequip(item_id);
                            rebuildEquipLists();
                        }
                    } else if (equipLists[heroIndex][categoryIndex].size() > 0) {
                        // Popup row n is equipLists entry n-1 because row 0 is the unequip row.
                        String item_key = (String) equipLists[heroIndex][categoryIndex].elementAt(currentIndex(currentSlotState) - 1);
                        Item item_obj;
                        // Equip is tried only while fewer members wear the item than copies owned.
                        // If equip returns false, the level from param 2 goes into a message held
                        // by messagePending rather than showMessage, so it stays up until mask
                        // 327680.
                        if (countEquipped(item_obj = (Item) Hero.equipInventory.get(item_key)) < item_obj.getCount() && !hero.equip(item_obj)) {
                            short level = item_obj.getParam(2);
                            showMessage(new StringBuffer().append("等级不够，").append(level).append("等级可穿").toString());
                            showMessage = false;
                            messagePending = true;
                        }

                        // Rebuilt after every attempt, so a newly worn item leaves the candidate
                        // lists and its name appears in the slot.
                        rebuildEquipLists();
                    }

                    selectingItem = false;
                default:
            }
        } else {
            if (KeyInput.isPressed(32768)) {
                goodsCursor[1] = 0;
                goodsCursor[0] = 0;
                GameCore.enterMode((byte) 25);
                fromEquipMenu = true;
            }

            if (KeyInput.isPressed(4) || KeyInput.isPressed(8)) {
                ++heroCursor[PAGER_CURSOR_X];
                if (heroCursor[PAGER_CURSOR_X] >= heroCursor[1]) {
                    heroCursor[PAGER_CURSOR_X] = 0;
                }

                bindHero((Hero) GameCore.getUnit(GameCore.partyIds[heroCursor[PAGER_CURSOR_X]]));
                heroIndex = heroCursor[PAGER_CURSOR_X];
                currentHeroState = heroStates[heroIndex];

                for (int i = 0; i < categoryStates[heroIndex].length; ++i) {
                    categoryStates[heroIndex][i][PAGER_CURSOR_X] = 0;
                }

                currentSlotState = categoryStates[heroIndex][categoryIndex];
                currentSlotState[PAGER_CURSOR_X] = 0;
            }

            // The chosen slot follows the slot cursor every frame and its candidate cursor is put
            // back at row 0 of page 0, so the popup always opens on the unequip row.
            int result = handleMenuInput(currentHeroState);
            categoryIndex = currentIndex(currentHeroState);
            currentSlotState = categoryStates[heroIndex][categoryIndex];
            currentSlotState[PAGER_CURSOR_X] = 0;
            currentSlotState[PAGER_CURSOR_Y] = 0;
            switch (result) {
                case -2:
                    popMenu();
                    pushMenu(101);
                    KeyInput.clear();
                    return;
                case -1:
                    selectingItem = true;
                    return;
                default:
            }
        }
    }

    /**
     * Layout from frame 65792 (type 1, state 1, frame 0). Highlight bars step 23 pixels per
     * visible row of currentHeroState. Labels and equipped names are two columns drawn with the
     * same pager, so each row pairs a slot with its item. The description box shows the selected
     * slot's item, scrolling 1 pixel per draw once scrollTicks passes 10.
     */
    public static final void drawEquipPanel(Graphics g) {
        int[][] framePack = getFrameRects(65792);
        int[] ir = framePack[0];
        g.setColor(1582187);
        g.fillRect(ir[RECT_X], ir[RECT_Y], ir[RECT_W], ir[RECT_H]);
        ir = framePack[3];
        UiDraw.drawColorString(g, new StringBuffer().append(hero.getMoney()).append("两").toString(), ir[RECT_X] + ir[RECT_W] / 2, ir[RECT_Y] + 3, 24, 16777215, 0);
        ir = framePack[4];
        g.setColor(16777215);
        g.drawRect(ir[RECT_X], ir[RECT_Y], ir[RECT_W], ir[RECT_H]);
        ir = framePack[7];
        g.setColor(16769924);
        g.fillRect(ir[RECT_X] - 33, ir[RECT_Y] + currentHeroState[PAGER_CURSOR_X] * 23, ir[RECT_W] + 33, ir[RECT_H]);
        g.setColor(65535);
        g.drawRect(ir[RECT_X] - 34, ir[RECT_Y] - 1 + currentHeroState[PAGER_CURSOR_X] * 23, ir[RECT_W] + 34, ir[RECT_H] + 1);
        int[][] rv = new int[][]{framePack[5], framePack[6]};
        drawCursorPanel(g, currentHeroState, equipLabels, rv, framePack[0], -1, -1, -1);
        rv = new int[][]{framePack[7], framePack[8]};
        drawCursorPanel(g, currentHeroState, equipNames[heroIndex], rv, framePack[0], -1, -1, -1);
        ir = framePack[9];
        g.setColor(16777215);
        g.drawRect(ir[RECT_X], ir[RECT_Y], ir[RECT_W], ir[RECT_H]);
        ir = framePack[11];
        g.setColor(16776960);
        g.fillRect(ir[RECT_X], ir[RECT_Y] + currentHeroState[PAGER_CURSOR_X] * 23, ir[RECT_W], ir[RECT_H]);
        Item item = null;
        // equipped holds item ids, -1 for an empty slot; the id's string form is the lookup key.
        if (hero.equipped[currentIndex(currentHeroState)] != -1) {
            item = Hero.findItem(new StringBuffer().append(hero.equipped[currentIndex(currentHeroState)]).append("").toString());
        }

        ir = framePack[10];
        drawPanel(g, ir, 198955, new int[]{10878975}, false, false, false, false, 0);
        g.setColor(16777215);
        if (item != null) {
            int height;
            if ((height = drawWrappedText(g, new StringBuffer().append(item.getName()).append('&').append(item.getDescription()).toString(), detailScroll, ir[RECT_X], ir[RECT_Y], ir[RECT_W], ir[RECT_H], 20)) > ir[RECT_H] && scrollTicks++ > 10) {
                detailScroll -= 1;
            }

            if (-detailScroll > height) {
                detailScroll = ir[RECT_H];
            }
        } else {
            g.setColor(16777215);
            drawAlignedString(g, "空", ir, ANCHOR_TEXT_CENTER);
        }

        if (showMessage) {
            drawMessage(g);
        }

        if (selectingItem) {
            drawEquipPopup(g);
        }

        if (messagePending) {
            drawMessage(g);
        }

    }

    /**
     * Lists the candidates of the slot chosen on the panel with that slot's own pager, so the
     * cursor and page kept in categoryStates carry over. Bars step 23 pixels per row like the
     * panel.
     */
    private static final void drawEquipPopup(Graphics g) {
        int[][] framePack = getFrameRects(67584);
        int[] ir = framePack[0];
        g.setColor(1582187);
        g.fillRect(ir[RECT_X], ir[RECT_Y], ir[RECT_W], ir[RECT_H]);
        ir = framePack[1];
        g.setColor(16777215);
        g.drawRect(ir[RECT_X], ir[RECT_Y], ir[RECT_W], ir[RECT_H]);
        g.setColor(16777215);
        ir = framePack[5];
        g.drawRect(ir[RECT_X], ir[RECT_Y], ir[RECT_W], ir[RECT_H]);
        ir = framePack[2];
        g.setColor(65535);
        g.drawRect(ir[RECT_X] - 1, ir[RECT_Y] - 1 + currentSlotState[PAGER_CURSOR_X] * 23, ir[RECT_W] + 1, ir[RECT_H] + 1);
        g.setColor(16766720);
        g.fillRect(ir[RECT_X], ir[RECT_Y] + currentSlotState[PAGER_CURSOR_X] * 23, ir[RECT_W], ir[RECT_H]);
        int[][] rv = new int[][]{framePack[2], framePack[3]};
        drawCursorPanel(g, categoryStates[heroIndex][currentIndex(currentHeroState)], equipItemNames[heroIndex][currentIndex(currentHeroState)], rv, framePack[0], -1, -1, -1);
        g.setColor(16776960);
        ir = framePack[9];
        UiDraw.drawColorString(g, new StringBuffer().append(hero.getMoney()).append("两").toString(), ir[RECT_X] + ir[RECT_W] / 2, ir[RECT_Y] + 3, 24, 16777215, 0);
        ir = framePack[6];
        g.setColor(16776960);
        g.fillRect(ir[RECT_X], ir[RECT_Y] + currentSlotState[PAGER_CURSOR_X] * 23, ir[RECT_W], ir[RECT_H]);
        ir = framePack[4];
        drawPanel(g, ir, 198955, new int[]{10878975}, false, false, false, false, 0);
        g.setColor(16777215);
        drawAlignedString(g, "空", ir, ANCHOR_TEXT_CENTER);
    }

    /**
     * For every equipment key and every member, adds the key to the member's list for the item's
     * category (0 to 4) when the item suits the member's job (stats 32) and that member is not
     * wearing it. Order within a list follows Hashtable enumeration, which has no set order. Then
     * refreshes the slot names and popup rows and refits every candidate pager to its row count,
     * list size plus one.
     */
    private static final void rebuildEquipLists() {
        Vector[] weapon = new Vector[GameCore.partySize];
        Vector[] clothes = new Vector[GameCore.partySize];
        Vector[] shoes = new Vector[GameCore.partySize];
        Vector[] helmet = new Vector[GameCore.partySize];
        Vector[] trinket = new Vector[GameCore.partySize];

        int i;
        for (i = 0; i < weapon.length; ++i) {
            weapon[i] = new Vector();
        }

        for (i = 0; i < clothes.length; ++i) {
            clothes[i] = new Vector();
        }

        for (i = 0; i < shoes.length; ++i) {
            shoes[i] = new Vector();
        }

        for (i = 0; i < helmet.length; ++i) {
            helmet[i] = new Vector();
        }

        for (i = 0; i < trinket.length; ++i) {
            trinket[i] = new Vector();
        }

        Enumeration enumeration = Hero.equipInventory.keys();

        while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            Item item = (Item) Hero.equipInventory.get(key);

            int j;
            for (j = 0; j < GameCore.partySize; ++j) {
                Unit me = GameCore.getUnit(GameCore.partyIds[j]);
                // A worn item is left out only for its wearer; other members with a suitable job
                // still see it.
                if (item.suitsJob(me.stats[32])) {
                    switch (item.getCategory()) {
                        case 0:
                            if (!isEquippedBy((Hero) me, item)) {
                                weapon[j].addElement(key);
                            }
                            break;
                        case 1:
                            if (!isEquippedBy((Hero) me, item)) {
                                clothes[j].addElement(key);
                            }
                            break;
                        case 2:
                            if (!isEquippedBy((Hero) me, item)) {
                                shoes[j].addElement(key);
                            }
                            break;
                        case 3:
                            if (!isEquippedBy((Hero) me, item)) {
                                helmet[j].addElement(key);
                            }
                            break;
                        case 4:
                            if (!isEquippedBy((Hero) me, item)) {
                                trinket[j].addElement(key);
                            }
                    }
                }
            }
        }

        for (i = 0; i < equipLists.length; ++i) {
            for (int j = 0; j < equipLists[i].length; ++j) {
                switch (j) {
                    case 0:
                        equipLists[i][j] = weapon[i];
                        break;
                    case 1:
                        equipLists[i][j] = clothes[i];
                        break;
                    case 2:
                        equipLists[i][j] = shoes[i];
                        break;
                    case 3:
                        equipLists[i][j] = helmet[i];
                        break;
                    case 4:
                        equipLists[i][j] = trinket[i];
                }
            }
        }

        equipNames = new String[GameCore.partySize][5][1];

        for (i = 0; i < GameCore.partySize; ++i) {
            Hero me = (Hero) GameCore.getUnit(GameCore.partyIds[i]);

            for (int j = 0; j < 5; ++j) {
                int item_id;
                String item_key = String.valueOf(item_id = me.equipped[j]);
                if (item_id != -1) {
                    // Equipped ids are looked up by their string form, so every equipped id must
                    // be found by Hero.findItem.
                    equipNames[i][j][0] = Hero.findItem(item_key).getName();
                } else {
                    equipNames[i][j][0] = "空";
                }
            }
        }

        equipItemNames = new String[GameCore.partySize][5][][];

        for (i = 0; i < GameCore.partySize; ++i) {
            for (int k = 0; k < 5; ++k) {
                // One extra row for the unequip entry, so an empty list still gives a one-row
                // popup.
                equipItemNames[i][k] = new String[equipLists[i][k].size() + 1][1];

                for (int j = 0; j < equipLists[i][k].size() + 1; ++j) {
                    if (j == 0) {
                        equipItemNames[i][k][j][0] = "卸下当前装备";
                    } else {
                        String item_key;
                        if ((item_key = (String) equipLists[i][k].elementAt(j - 1)) != null) {
                            equipItemNames[i][k][j][0] = Hero.findItem(item_key).getName();
                        } else {
                            equipItemNames[i][k][j][0] = "空";
                        }
                    }
                }

                // Keeps each candidate cursor inside its list after items are worn or removed.
                updatePager(categoryStates[i][k], equipItemNames[i][k].length);
            }
        }

    }

    /**
     * True if any party member has the item's id in any of the five slots.
     */
    public static final boolean hasEquipped(Item item) {
        int item_id = item.getId();

        for (int i = 0; i < GameCore.partySize; ++i) {
            Hero me;
            if ((me = (Hero) GameCore.getUnit(GameCore.partyIds[i])).equipped[0] == item_id || me.equipped[1] == item_id || me.equipped[2] == item_id || me.equipped[3] == item_id || me.equipped[4] == item_id) {
                return true;
            }
        }

        return false;
    }

    /**
     * True if the id is in any of the hero's five slots.
     */
    public static final boolean isEquippedBy(Hero h, Item item) {
        int item_id = item.getId();
        if (h.equipped[0] != item_id && h.equipped[1] != item_id && h.equipped[2] != item_id && h.equipped[3] != item_id && h.equipped[4] != item_id) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Counts members wearing the item, one per member even if it sat in two of their slots.
     * Callers compare this with getCount: with 2 copies and 2 wearers no further member may take
     * it and it cannot be sold.
     */
    public static final int countEquipped(Item item) {
        int cnt = 0;
        int item_id = item.getId();

        for (int i = 0; i < GameCore.partySize; ++i) {
            Hero me;
            if ((me = (Hero) GameCore.getUnit(GameCore.partyIds[i])).equipped[0] == item_id || me.equipped[1] == item_id || me.equipped[2] == item_id || me.equipped[3] == item_id || me.equipped[4] == item_id) {
                ++cnt;
            }
        }

        return cnt;
    }

    /**
     * Setup for the item menu: rebuilds the list, then pushes whatever GameCore.nextMenuId names,
     * whose own setup runs inside this call.
     */
    private static final void reopenItemMenu() {
        rebuildItemList();
        pushMenu(GameCore.nextMenuId);
    }

    /**
     * Masks 8 and 4 always switch to the shop tab (menu 5), replacing this menu. Otherwise the
     * first active state handles the frame: a refused-equip state waits for mask 327680 and then
     * enters mode 42 and closes the popup; a message closes on any key; the use/sell popup moves
     * and acts; else the item list moves. In the popup and list states mask 32768 also enters mode
     * 26.
     */
    private static final void updateItemMenu() {
        if (!KeyInput.isPressed(8) && !KeyInput.isPressed(4)) {
            if (levelLocked) {
                if (KeyInput.isPressed(327680)) {
                    GameCore.enterMode((byte) 42);
                    quitPending = true;
                    returnToItemMenu = true;
                    levelLocked = false;
                    showMessage = false;
                    equipMode = false;
                    KeyInput.clear();
                }
                return;
            }
            if (showMessage) {
                if (KeyInput.anyKeyPressed()) {
                    showMessage = false;
                }
                return;
            }
            if (KeyInput.isPressed(32768)) {
                goodsCursor[1] = 0;
                goodsCursor[0] = 0;
                GameCore.enterMode((byte) 26);
                fromItemMenu = true;
            }
            if (equipMode) {
                switch (handleSelectorInput(equipCursor)) {
                    case -2:
                        equipMode = false;
                        break;
                    case -1:
                        if (itemKeys.size() > 0) {
                            Item item = Hero.findItem((String) itemKeys.elementAt(currentIndex(itemCursor)));
                            // The last option sells one copy for half the price, rounded down
                            // (price 25 pays 12), and only while not every copy is worn.
                            if (equipCursor[0] == equipOptions.length - 1) {
                                if (countEquipped(item) < item.getCount()) {
                                    Hero.removeItem(item, 1);
                                    GameCore.units[0].addMoney(item.getPrice() / 2);
                                    rebuildItemList();
                                    equipMode = false;
                                } else {
                                    showMessage("不可买，已经被使用了！");
                                }
                            } else {
                                // Options 0 to partySize-1 are party members in partyIds order.
                                Hero target = (Hero) GameCore.getUnit(GameCore.partyIds[equipCursor[0]]);
                                // Type 0 items are equipment: the job must match, the target must
                                // not already wear it and a spare copy must exist before equip is
                                // tried; a refused equip reports the level from param 2 and
                                // switches to levelLocked.
                                if (item.getType() == 0) {
                                    if (item.suitsJob(target.stats[32])) {
                                        if (isEquippedBy(target, item)) {
                                            showMessage("此装备已经穿上了！");
                                        } else if (countEquipped(item) < item.getCount()) {
                                            if (!target.equip(item)) {
                                                short level = item.getParam(2);
                                                showMessage(new StringBuffer().append("等级不够，").append(level).append("等级可穿").toString());
                                                levelLocked = true;
                                                showMessage = false;
                                            } else {
                                                showMessage("成功穿上装备！");
                                                equipMode = false;
                                            }
                                        } else {
                                            showMessage("此装备已被使用！");
                                        }
                                    } else {
                                        showMessage("角色不匹配");
                                    }
                                } else if (item.getType() == 1 && item.getCategory() != 1) {
                                    if (item.getCount() <= 0) {
                                        popMenu();
                                        itemUsed = true;
                                        GameCore.enterMode((byte) 26);
                                        KeyInput.clear();
                                    } else {
                                        target.useItem(item, 1);
                                        rebuildItemList();
                                        equipMode = false;
                                    }
                                }
                            }
                            return;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            // Any movement restarts the description from the top and restarts its scroll delay.
            if (KeyInput.isPressed(4) || KeyInput.isPressed(8) || KeyInput.isPressed(1) || KeyInput.isPressed(2)) {
                detailScroll = 0;
                tickCounter = 0;
            }
            switch (handleMenuInput(itemCursor)) {
                case -2:
                    popMenu();
                    pushMenu(101);
                    break;
                case -1: {
                    Item item;
                    // The key at the absolute cursor index names the item; nothing happens on an
                    // empty list or an unknown key.
                    if (itemKeys.size() > 0 && (item = Hero.findItem((String) itemKeys.elementAt(currentIndex(itemCursor)))) != null) {
                        boolean usable = false;
                        // Equipment always opens the popup; a type 1 item opens it only in
                        // category 0, and one with no copies sends the player to mode 26 instead.
                        if (item.getType() == 0) {
                            usable = true;
                        } else if (item.getType() == 1) {
                            if (item.getCount() <= 0) {
                                popMenu();
                                itemUsed = true;
                                GameCore.enterMode((byte) 26);
                                KeyInput.clear();
                                usable = false;
                            } else if (item.getCategory() == 0) {
                                usable = true;
                            }
                        }
                        if (usable) {
                            equipMode = true;
                            // One option per party member plus the sell option at the end.
                            int optionCount = GameCore.partySize + 1;
                            resetPager(equipCursor, optionCount, 1);
                            equipOptions = new String[optionCount];
                            for (int i = 0; i < GameCore.partySize; i++) {
                                Hero member = (Hero) GameCore.getUnit(GameCore.partyIds[i]);
                                equipOptions[i] = new StringBuffer().append("给[").append(member.getName()).append("]使用").toString();
                            }
                            equipOptions[equipOptions.length - 1] = "卖掉";
                            // One rect per option plus a last rect for the surrounding frame, all
                            // centred on 64,64. Example: 3 options, line height 12, widest text
                            // 40: rows are 13 high from y 45 (64 - 39/2), x 44 (64 - 20), and the
                            // frame starts at y 33 with height 39 + 24 = 63.
                            optionRects = new int[equipOptions.length + 1][5];
                            int maxWidth = -1;
                            for (int i = 0; i < equipOptions.length; i++) {
                                int stringWidth;
                                if ((stringWidth = Fonts.font.stringWidth(equipOptions[i])) > maxWidth) {
                                    maxWidth = stringWidth;
                                }
                            }
                            int listHeight = equipOptions.length * (Fonts.lineHeight + 1);
                            int left = 64 - maxWidth / 2;
                            int top = 64 - listHeight / 2;
                            for (int i = 0; i < equipOptions.length; i++) {
                                optionRects[i][0] = -1;
                                optionRects[i][1] = left;
                                optionRects[i][2] = top + (Fonts.lineHeight + 1) * i;
                                optionRects[i][3] = maxWidth;
                                optionRects[i][4] = Fonts.lineHeight + 1;
                            }
                            int frameX = left - Fonts.padding;
                            int frameY = top - Fonts.lineHeight;
                            int frameW = maxWidth + Fonts.padding * 2;
                            int frameH = listHeight + Fonts.lineHeight * 2;
                            optionRects[optionRects.length - 1][0] = -1;
                            optionRects[optionRects.length - 1][1] = frameX;
                            optionRects[optionRects.length - 1][2] = frameY;
                            optionRects[optionRects.length - 1][3] = frameW;
                            optionRects[optionRects.length - 1][4] = frameH;
                            break;
                        }
                        // Reached when the popup did not open; an item with copies gets a message
                        // instead.
                        if (item.getCount() <= 0) {
                            return;
                        }
                        showMessage("战斗外不可使用");
                    }
                    break;
                }
                default:
                    break;
            }
            // With an empty list (no pages) mask 327680 goes straight to mode 26.
            if (itemCursor[2] == 0 && KeyInput.isPressed(327680)) {
                itemUsed = true;
                popMenu();
                GameCore.enterMode((byte) 26);
                KeyInput.clear();
            }
            return;
        }
        popMenu();
        pushMenu(5);
        inShopTab = true;
        KeyInput.clear();
    }

    /**
     * Layout from frame 66048 (type 1, state 2, frame 0). The item tab is highlighted and the shop
     * tab is not, the reverse of drawShopTab. Counts are drawn beside the two visible rows for
     * type 1 items only.
     */
    private static final void drawItemMenu(Graphics g) {
        int[][] framePack = getFrameRects(66048);
        int[] ir = framePack[0];
        g.setColor(1582187);
        g.fillRect(ir[1], ir[2], ir[3], ir[4]);
        int[] itemTab = framePack[1];
        g.setColor(16776960);
        g.fillRect(itemTab[1], itemTab[2], itemTab[3] - 3, itemTab[4] - 2);
        g.setColor(65535);
        g.drawRect(itemTab[1], itemTab[2], itemTab[3] - 3, itemTab[4] - 2);
        UiDraw.drawColorString(g, "物品", itemTab[1] + itemTab[3] / 2, itemTab[2] + itemTab[4] / 2 - 8, 17, 16776960, 0);
        int[] shopTab = framePack[2];
        UiDraw.drawColorString(g, "商店", shopTab[1] + shopTab[3] / 2, shopTab[2] + itemTab[4] / 2 - 8, 17, 16776960, 0);
        int[] moneyRect = framePack[3];
        UiDraw.drawColorString(g, new StringBuffer().append(hero.getMoney()).append("两").toString(), moneyRect[1] + moneyRect[3] / 2, moneyRect[2] + moneyRect[4] / 2 - 8, 17, 16777215, 0);
        ir = framePack[4];
        g.setColor(16777215);
        g.drawRect(ir[1], ir[2], ir[3], ir[4]);
        ir = framePack[9];
        g.setColor(16777215);
        g.drawRect(ir[1], ir[2], ir[3], ir[4]);
        ir = framePack[10];
        g.setColor(16777215);
        g.drawRect(ir[1], ir[2], ir[3], ir[4]);
        g.setColor(16776960);
        ir = framePack[11];
        g.fillRect(ir[1], ir[2] + itemCursor[0] * 25, ir[3], ir[4]);
        int[][] nameRects = {framePack[5], framePack[6]};
        drawItemTable(g, itemCursor, itemNames, nameRects, null, null);
        int[][] countRects = {framePack[7], framePack[8]};
        int row = 0;
        // Absolute index of the page's first row: page × page size.
        int index = itemCursor[1] * itemCursor[3];
        while (row < countRects.length) {
            Item shown;
            if (index < itemKeys.size() && (shown = Hero.findItem((String) itemKeys.elementAt(index))).getType() == 1) {
                UiDraw.drawNumber(g, GameCore.numberFont, new StringBuffer().append("").append(shown.getCount()).toString(), countRects[row]);
            }
            row++;
            index++;
        }
        Item item = null;
        if (itemKeys.size() > 0) {
            item = Hero.findItem((String) itemKeys.elementAt(currentIndex(itemCursor)));
        }
        int[] descRect = framePack[10];
        if (item != null) {
            StringBuffer buffer = new StringBuffer();
            // The leading '&' makes drawWrappedText start with an empty line.
            buffer.append('&');
            Item selected;
            if ((selected = Hero.findItem((String) itemKeys.elementAt(currentIndex(itemCursor)))).getType() == 1) {
                buffer.append(new StringBuffer().append("数量:").append(selected.getCount()).append('&').toString());
            }
            buffer.append(item.getDescription());
            // When any party member wears the item, a marker is put before the text.
            if (hasEquipped(selected)) {
                int height;
                // Scrolls 1 pixel per draw once tickCounter passes 45, which updateItemMenu resets
                // on every cursor move.
                if ((height = drawWrappedTextIn(g, new StringBuffer().append(" 【    此物已装备    】 ").append(buffer.toString()).toString(), detailScroll, descRect, 20)) > descRect[4] && tickCounter++ > 45) {
                    detailScroll--;
                }
                if (-detailScroll > height) {
                    detailScroll = descRect[4];
                }
            } else {
                int height;
                if ((height = drawWrappedTextIn(g, buffer.toString(), detailScroll, descRect, 20)) > descRect[4] && tickCounter++ > 45) {
                    detailScroll--;
                }
                if (-detailScroll > height) {
                    detailScroll = descRect[4];
                }
            }
        } else {
            g.setColor(16777215);
            drawAlignedString(g, "空", descRect, ANCHOR_TEXT_CENTER);
        }
        // The popup is drawn last so it covers the list; the selected option gets an outline.
        if (equipMode) {
            drawPanel(g, optionRects[optionRects.length - 1], 1319269, new int[]{604242, 10878975, 4414433}, false, false, false, false, 0);
            for (int i = 0; i < equipOptions.length; i++) {
                int[] optionRect = optionRects[i];
                if (equipCursor[0] == i) {
                    g.setColor(10878975);
                    g.drawRect(optionRect[1], optionRect[2], optionRect[3], optionRect[4]);
                }
                g.setColor(16777215);
                drawAlignedString(g, equipOptions[i], optionRect, ANCHOR_TEXT_CENTER);
            }
        }
        if (showMessage) {
            drawMessage(g);
        }
    }

    /**
     * Lists inventory keys of categories 0 and 2 first, then category 1; other categories are left
     * out. Order within each group follows Hashtable enumeration. itemNames is rebuilt parallel to
     * itemKeys and the cursor refitted so it cannot point past the new end.
     */
    public static final void rebuildItemList() {
        Vector usableKeys = new Vector();
        Vector otherKeys = new Vector();
        Enumeration enumeration = Hero.itemInventory.keys();
        while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            Item item;
            short category;
            if ((category = (item = (Item) Hero.itemInventory.get(key)).getCategory()) != 0 && category != 2) {
                if (category == 1) {
                    otherKeys.addElement(key);
                }
                continue;
            }
            usableKeys.addElement(key);
        }
        itemKeys = null;
        itemKeys = new Vector();
        Vector[] groups = {usableKeys, otherKeys};
        for (int i = 0; i < groups.length; i++) {
            Vector group = groups[i];
            for (int j = 0; j < group.size(); j++) {
                itemKeys.addElement(group.elementAt(j));
            }
        }
        itemNames = new String[itemKeys.size()][1];
        for (int i = 0; i < itemNames.length; i++) {
            itemNames[i][0] = Hero.findItem((String) itemKeys.elementAt(i)).getName();
        }
        updatePager(itemCursor, itemKeys.size());
    }

    /**
     * Setup for the skill screen. For each member, lists skills with a level (getCount) above 0 as
     * name and level rows, two per page with style 2 so the level is right-aligned. skillLists
     * holds the matching skill slots in the same order, so list position n maps to slot
     * skillLists[n]. The screen starts on member 0.
     */
    private static final void initSkillStates() {
        skillStates = new byte[GameCore.partySize][8];
        skillLabels = new String[GameCore.partySize][][];
        for (int i = 0; i < GameCore.partySize; i++) {
            Vector learned = new Vector();
            Hero member = (Hero) GameCore.getUnit(GameCore.partyIds[i]);
            for (int j = 0; j < member.skills.length; j++) {
                if (member.skills[j] != null && member.skills[j].getCount() > 0) {
                    learned.addElement(Integer.toString(j));
                }
            }
            skillLabels[i] = new String[learned.size()][2];
            for (int j = 0; j < skillLabels[i].length; j++) {
                skillLabels[i][j][0] = member.skills[Integer.parseInt((String) learned.elementAt(j))].getName();
                skillLabels[i][j][1] = new StringBuffer().append("")
                        .append(member.skills[Integer.parseInt((String) learned.elementAt(j))].getCount()).toString();
            }
            setupPager(skillStates[i], skillLabels[i].length, 2, (byte) -1, (byte) 2);
        }
        skillLists = new Vector[GameCore.partySize];
        for (int i = 0; i < GameCore.partySize; i++) {
            skillLists[i] = new Vector();
            Hero member = (Hero) GameCore.getUnit(GameCore.partyIds[i]);
            for (int j = 0; j < member.skills.length; j++) {
                if (member.skills[j] != null && member.skills[j].getCount() > 0) {
                    skillLists[i].addElement(String.valueOf(j));
                }
            }
        }
        resetPager(heroCursor, GameCore.partySize, 0);
        heroCursor[0] = 0;
        currentSkillState = skillStates[heroCursor[0]];
        bindHero((Hero) GameCore.getUnit(GameCore.partyIds[heroCursor[0]]));
    }

    /**
     * The member selector moves with masks 4 and 8 and re-binds hero and GameCore.selectedHero
     * every frame; the skill pager is swapped when the selector lands on member 0 or 1. Picking a
     * skill calls hero.upgradeSkill with its slot.
     */
    private static final void updateSkillMenu() {
        handleSelectorInput(heroCursor);
        bindHero((Hero) GameCore.getUnit(GameCore.partyIds[heroCursor[0]]));
        GameCore.selectedHero = hero;
        if (KeyInput.isPressed(4) || KeyInput.isPressed(8)) {
            if (heroCursor[0] == 0) {
                GameCore.selectedHero = (Hero) GameCore.getUnit(GameCore.partyIds[0]);
                currentSkillState = skillStates[heroCursor[0]];
                detailScroll = 0;
            } else if (heroCursor[0] == 1) {
                GameCore.selectedHero = (Hero) GameCore.getUnit(GameCore.partyIds[1]);
                currentSkillState = skillStates[heroCursor[0]];
                detailScroll = 0;
            }
        }
        if (KeyInput.isPressed(1) || KeyInput.isPressed(2)) {
            detailScroll = 0;
            skillScroll = 0;
        }
        // List position 4 or 5 with 10 or more battle uses while the matching GameCore flag is off
        // sends mask 327680 to mode 40.
        if (currentIndex(currentSkillState) == 4 && useCount4 >= 10 && !GameCore.skill4Unlocked && KeyInput.isPressed(327680)) {
            GameCore.enterMode((byte) 40);
            KeyInput.clear();
            detailScroll = 0;
        }
        if (currentIndex(currentSkillState) == 5 && useCount5 >= 10 && !GameCore.skill5Unlocked && KeyInput.isPressed(327680)) {
            GameCore.enterMode((byte) 40);
            KeyInput.clear();
            detailScroll = 0;
        }
        switch (handleMenuInput(currentSkillState)) {
            case -2:
                popMenu();
                pushMenu(101);
                break;
            case -1: {
                Vector skills;
                if ((skills = skillLists[heroCursor[0]]).size() > 0) {
                    // Turns the list position into the skill slot through skillLists.
                    chosenSkill = Integer.parseInt((String) skills.elementAt(currentIndex(currentSkillState)));
                    hero.upgradeSkill(chosenSkill);
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Layout from frame 66304 (type 1, state 3, frame 0). Shows the skill points from stats 35,
     * highlight bars stepping 22 pixels per row, and the selected skill's name, level and text,
     * scrolling 1 pixel per draw once skillScroll passes 10.
     */
    private static final void drawSkillMenu(Graphics g) {
        int[][] framePack = getFrameRects(66304);
        int[] ir = framePack[0];
        g.setColor(1582187);
        g.fillRect(ir[1], ir[2], ir[3], ir[4]);
        int[] pointsRect = framePack[3];
        UiDraw.drawColorString(g, new StringBuffer().append("技能点:").append(hero.stats[35]).toString(),
                pointsRect[1] + pointsRect[3] / 2 - 5, pointsRect[2] + pointsRect[4] / 2 - 8, 17, 16777215, 0);
        ir = framePack[4];
        g.setColor(16777215);
        g.drawRect(ir[1], ir[2], ir[3], ir[4]);
        ir = framePack[7];
        g.setColor(16777215);
        g.drawRect(ir[1], ir[2], ir[3], ir[4]);
        ir = framePack[9];
        g.setColor(16776960);
        g.fillRect(ir[1], ir[2] + currentSkillState[0] * 22, ir[3], ir[4]);
        int[] descRect = framePack[8];
        g.setColor(16777215);
        g.drawRect(descRect[1], descRect[2], descRect[3], descRect[4]);
        ir = framePack[5];
        g.setColor(16776960);
        g.fillRect(ir[1], ir[2] + currentSkillState[0] * 22, ir[3], ir[4]);
        g.setColor(65535);
        g.drawRect(ir[1], ir[2] + currentSkillState[0] * 22, ir[3], ir[4]);
        int[][] rows = {framePack[5], framePack[6]};
        Vector skills = skillLists[heroCursor[0]];
        Item skill = null;
        if (skills.size() > 0) {
            skill = hero.skills[Integer.parseInt((String) skills.elementAt(currentIndex(currentSkillState)))];
        }
        if (skill != null) {
            String levelText = new StringBuffer().append("等级").append(skill.getCount()).append('&').toString();
            // A skill at or above getMaxLevel gets a prefix before its level line.
            if (skill.getCount() >= skill.getMaxLevel()) {
                levelText = new StringBuffer().append("已达最高").append(levelText).toString();
            }
            g.setColor(16777215);
            int height;
            if ((height = drawWrappedTextIn(g, new StringBuffer().append(skill.getName()).append('&').append(levelText).append(skill.getDescription()).toString(),
                    detailScroll, descRect, 20)) > descRect[4] && skillScroll++ > 10) {
                detailScroll--;
            }
            if (-detailScroll > height) {
                detailScroll = descRect[4];
            }
        } else {
            drawAlignedString(g, "空", descRect, ANCHOR_TEXT_CENTER);
        }
        drawCursorPanel(g, currentSkillState, skillLabels[heroCursor[0]], rows, framePack[0], -1, -1, -1);
    }

    /**
     * Each quest in Hero.quests gives a row of three strings: list number and title, description,
     * status. Texts come in pairs, title at questId×2 and description at questId×2+1, so quest 3
     * uses entries 6 and 7. States 1, 99 and 100 map to three labels; any other state leaves the
     * status blank.
     */
    private static final void buildTaskList() {
        Vector rows = new Vector();
        for (int i = 0; i < Hero.quests.size(); i++) {
            int questId = Integer.parseInt((String) Hero.quests.elementAt(i));
            Vector row = new Vector();
            row.addElement(new StringBuffer().append(String.valueOf(i)).append(" ").append(GameCore.questTexts[questId << 1]).toString());
            row.addElement(new StringBuffer().append(" ").append(GameCore.questTexts[(questId << 1) + 1]).toString());
            String status = "";
            switch (GameCore.questStates[questId]) {
                case 1:
                    status = new StringBuffer().append(status).append("未完成").toString();
                    break;
                case 99:
                    status = new StringBuffer().append(status).append("未交").toString();
                    break;
                case 100:
                    status = new StringBuffer().append(status).append("已交").toString();
                    break;
                default:
                    break;
            }
            row.addElement(status);
            rows.addElement(row);
        }
        taskRows = toStringTable(rows);
        updatePager(listCursor, taskRows.length);
    }

    /**
     * Either action returns to the main menu; the list only scrolls.
     */
    private static final void updateTaskMenu() {
        switch (handleMenuInput(listCursor)) {
            case -2:
            case -1:
                popMenu();
                pushMenu(101);
                KeyInput.clear();
                break;
            default:
                break;
        }
    }

    /**
     * Layout from frame 66560 (type 1, state 4, frame 0); three row backgrounds are cleared, two
     * rows of tasks drawn, and rect 7 always gets the placeholder.
     */
    private static final void drawTaskMenu(Graphics g) {
        int[][] framePack = getFrameRects(66560);
        int[] ir = framePack[0];
        g.setColor(1319269);
        g.fillRect(ir[1], ir[2], ir[3], ir[4]);
        ir = framePack[1];
        g.setColor(16777215);
        g.drawRect(ir[1], ir[2], ir[3], ir[4]);
        ir = framePack[7];
        g.setColor(16777215);
        g.drawRect(ir[1], ir[2], ir[3], ir[4]);
        ir = framePack[2];
        g.setColor(16777215);
        drawAlignedString(g, "任务列表", ir, 17);
        for (int i = 0; i < 3; i++) {
            int[] rowRect = framePack[3 + i];
            g.setColor(0);
            g.fillRect(rowRect[1], rowRect[2], rowRect[3], rowRect[4]);
        }
        int[][] rows = {framePack[3], framePack[4]};
        drawItemTable(g, listCursor, taskRows, rows, null, null);
        ir = framePack[7];
        g.setColor(16777215);
        drawAlignedString(g, "空", ir, ANCHOR_TEXT_CENTER);
    }

    /**
     * Builds the rows for shop list 9, resets the description scroll, sets a GameCore hint
     * position, then pushes GameCore.nextMenuId, whose setup runs at once.
     */
    public static final void openJewelShop() {
        buildJewelRows();
        detailScroll = 0;
        GameCore.setHintPosition(98, 170);
        pushMenu(GameCore.nextMenuId);
    }

    /**
     * Row layout shared by all shop lists: "id name", " price", " summary". drawItemTable and
     * drawCursorPanel drop the id before the first space, and row i describes currentItems[i].
     */
    public static final void buildJewelRows() {
        Vector rows = new Vector();
        currentItems = Item.listForShop(9);
        for (int i = 0; i < currentItems.length; i++) {
            Item item = currentItems[i];
            Vector row = new Vector();
            row.addElement(new StringBuffer().append(String.valueOf(item.getId())).append(" ").append(item.getName()).toString());
            row.addElement(new StringBuffer().append(" ").append(String.valueOf(item.getPrice())).toString());
            row.addElement(new StringBuffer().append(" ").append(item.getSummary()).toString());
            rows.addElement(row);
        }
        goodsRows = toStringTable(rows);
        updatePager(goodsCursor, goodsRows.length);
    }

    /**
     * Three states: a success banner, the quantity dialog and the goods list. The banner ends
     * after 10 frames or on mask 327680, moving GameCore to mode 26 with countingMode left set.
     */
    public static final void updateJewelShop() {
        if (buyDone) {
            if (timer++ > 10 || KeyInput.isPressed(327680)) {
                countingMode = true;
                GameCore.enterMode((byte) 26);
                buyDone = false;
                timer = 0;
            }
            return;
        }
        if (countingMode) {
            // Masks 2 and 1, pressed or held, raise and lower the quantity by one per frame within
            // 0 to 99; 2 wins when both are down.
            if (!KeyInput.isPressed(2) && !KeyInput.isHeld(2)) {
                if (KeyInput.isPressed(1) || KeyInput.isHeld(1)) {
                    quantity--;
                    if (quantity < 0) {
                        quantity = 0;
                    }
                }
            } else {
                quantity++;
                if (quantity > 99) {
                    quantity = 99;
                }
            }
            if (KeyInput.isPressed(327680) && quantity > 0) {
                int cost;
                // Cost is price × quantity, e.g. 30 × 4 = 120, checked against GameCore.units[0];
                // the whole amount is taken before any item is added.
                if ((cost = selectedItem.getPrice() * quantity) <= GameCore.units[0].getMoney()) {
                    GameCore.units[0].addMoney(-cost);
                    for (int i = 0; i < quantity; i++) {
                        if (selectedItem.getType() == 0) {
                            // Equipment gets a new Item from its template for every copy; other
                            // items pass the same selectedItem to Hero.addItem once per copy.
                            Hero.addEquipment(Item.create(selectedItem.getType(), selectedItem.getTemplateId()));
                        } else if (selectedItem.getType() == 1) {
                            Hero.addItem(selectedItem);
                        }
                    }
                    countingMode = false;
                    buyDone = true;
                } else {
                    // Not enough money: this shop is popped and GameCore mode 31 entered.
                    buyDone = false;
                    popMenu();
                    GameCore.enterMode((byte) 31);
                    countingMode = true;
                    KeyInput.clear();
                }
                KeyInput.clear();
                return;
            }
            if (KeyInput.isPressed(131072)) {
                countingMode = false;
                buyDone = false;
            }
            return;
        }
        if (KeyInput.isPressed(1) || KeyInput.isPressed(2)) {
            detailScroll = 0;
            shopScrollTicks = 0;
        }
        switch (handleMenuInput(goodsCursor)) {
            case -2:
                popMenu();
                // Exit targets are tried in order: battle with entry mode 1, then the item menu,
                // battle shop and used-item flags (each cleared when taken), then shop-menu row 1,
                // and finally GameCore state 8.
                if (GameCore.inBattle && GameCore.entryMode == 1) {
                    GameCore.enterMode((byte) 27);
                    return;
                }
                if (fromItemMenu) {
                    GameCore.enterMode((byte) 28);
                    pushMenu(103);
                    fromItemMenu = false;
                    return;
                }
                if (fromBattleShop) {
                    GameCore.enterMode((byte) 28);
                    popMenu();
                    pushMenu(120);
                    fromBattleShop = false;
                    KeyInput.clear();
                    return;
                }
                if (itemUsed) {
                    GameCore.enterMode((byte) 28);
                    popMenu();
                    pushMenu(103);
                    itemUsed = false;
                    KeyInput.clear();
                    return;
                }
                if (shopMenuCursor[0] == 1) {
                    GameCore.enterMode((byte) 27);
                    return;
                }
                GameCore.enterMode((byte) 28);
                GameCore.setState((byte) 8);
                break;
            case -1:
                if (goodsRows.length > 0) {
                    quantity = 0;
                    countingMode = true;
                    selectedItem = currentItems[currentIndex(goodsCursor)];
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Layout from frame 68096 (type 1, state 10, frame 0). Highlight bars step 24 pixels per row;
     * the description scrolls 2 pixels per draw once shopScrollTicks passes 5.
     */
    public static final void drawJewelPanel(Graphics g) {
        drawSoftKeys(g);
        int[][] framePack = getFrameRects(68096);
        int[] ir = framePack[0];
        g.setColor(1582187);
        g.fillRect(ir[1], ir[2], ir[3], ir[4]);
        int[] titleRect = framePack[1];
        UiDraw.drawColorString(g, "珍宝阁", titleRect[1] + titleRect[3] / 2 + 60, titleRect[2], 24, 16776960, 0);
        int[] emptyRect = framePack[2];
        int[] moneyRect = framePack[3];
        UiDraw.drawColorString(g, new StringBuffer().append(hero.getMoney()).append("两").toString(), moneyRect[1] + moneyRect[3] / 2 + 20,
                moneyRect[2] + moneyRect[4] / 2 - 8, 24, 16777215, 0);
        ir = framePack[4];
        g.setColor(16777215);
        g.drawRect(ir[1], ir[2], ir[3], ir[4]);
        int[] descRect = framePack[7];
        g.drawRect(descRect[1], descRect[2], descRect[3], descRect[4]);
        int[][] rows = {framePack[5], framePack[6]};
        drawCursorPanel(g, goodsCursor, goodsRows, rows, framePack[0], -1, -1, -1);
        ir = framePack[8];
        g.setColor(16777215);
        g.drawRect(ir[1], ir[2], ir[3], ir[4]);
        g.setColor(16776960);
        ir = framePack[9];
        g.fillRect(ir[1], ir[2] + goodsCursor[0] * 24, ir[3], ir[4]);
        Item item = null;
        if (currentItems.length > 0) {
            item = currentItems[currentIndex(goodsCursor)];
        }
        if (item != null) {
            int height;
            if ((height = drawWrappedTextIn(g, item.getDescription(), detailScroll, descRect, 20)) > descRect[4] && shopScrollTicks++ > 5) {
                detailScroll -= 2;
            }
            if (-detailScroll > height) {
                detailScroll = descRect[4];
            }
        } else {
            g.setColor(16777215);
            drawAlignedString(g, "空", emptyRect, ANCHOR_TEXT_CENTER);
        }
        if (countingMode) {
            drawBuyDialog(g);
        }
        if (buyDone) {
            g.setColor(16777215);
            drawMessageCenter(g, "购买成功");
        }
    }

    /**
     * Setup for the shop tab: a fresh subCursor, then the jewel-shop rows and its nextMenuId push.
     */
    private static void openShopTab() {
        subCursor = new byte[8];
        setupPager(subCursor, 0, 4, (byte) -1, (byte) 2);
        openJewelShop();
    }

    /**
     * Masks 4 and 8 switch back to the item menu. Otherwise it works like updateJewelShop, but the
     * banner re-pushes menu 5, which truncates the stack to it and runs openShopTab again, and a
     * failed purchase also sets buyFailed.
     */
    private static void updateShopTab() {
        if (!KeyInput.isPressed(4) && !KeyInput.isPressed(8)) {
            if (buyDone) {
                if (timer++ > 10 || KeyInput.isPressed(327680)) {
                    countingMode = true;
                    pushMenu(5);
                    buyDone = false;
                    timer = 0;
                }
                return;
            }
            if (countingMode) {
                if (!KeyInput.isPressed(2) && !KeyInput.isHeld(2)) {
                    if (KeyInput.isPressed(1) || KeyInput.isHeld(1)) {
                        quantity--;
                        if (quantity < 0) {
                            quantity = 0;
                        }
                    }
                } else {
                    quantity++;
                    if (quantity > 99) {
                        quantity = 99;
                    }
                }
                if (KeyInput.isPressed(327680) && quantity > 0) {
                    int cost;
                    if ((cost = selectedItem.getPrice() * quantity) <= GameCore.units[0].getMoney()) {
                        GameCore.units[0].addMoney(-cost);
                        for (int i = 0; i < quantity; i++) {
                            if (selectedItem.getType() == 0) {
                                Hero.addEquipment(Item.create(selectedItem.getType(), selectedItem.getTemplateId()));
                            } else if (selectedItem.getType() == 1) {
                                Hero.addItem(selectedItem);
                            }
                        }
                        countingMode = false;
                        buyDone = true;
                    } else {
                        buyDone = false;
                        buyFailed = true;
                        popMenu();
                        GameCore.enterMode((byte) 31);
                        countingMode = true;
                        KeyInput.clear();
                    }
                    KeyInput.clear();
                    return;
                }
                if (KeyInput.isPressed(131072)) {
                    countingMode = false;
                    buyDone = false;
                }
                return;
            }
            if (KeyInput.isPressed(1) || KeyInput.isPressed(2)) {
                detailScroll = 0;
                shopScrollTicks = 0;
            }
            switch (handleMenuInput(goodsCursor)) {
                case -2:
                    popMenu();
                    if (GameCore.inBattle && GameCore.entryMode == 1) {
                        GameCore.enterMode((byte) 27);
                        return;
                    }
                    if (GameCore.entryMode == 1) {
                        GameCore.enterMode((byte) 27);
                        return;
                    }
                    if (fromItemMenu) {
                        GameCore.enterMode((byte) 28);
                        pushMenu(103);
                        fromItemMenu = false;
                        return;
                    }
                    if (fromBattleShop) {
                        GameCore.enterMode((byte) 28);
                        popMenu();
                        pushMenu(120);
                        fromBattleShop = false;
                        KeyInput.clear();
                        return;
                    }
                    if (itemUsed) {
                        GameCore.enterMode((byte) 28);
                        popMenu();
                        pushMenu(103);
                        itemUsed = false;
                        KeyInput.clear();
                        return;
                    }
                    // Reached when the tab was opened from the item menu; leaving goes back to the
                    // main menu.
                    if (inShopTab) {
                        popMenu();
                        pushMenu(101);
                        inShopTab = false;
                        KeyInput.clear();
                        return;
                    }
                    GameCore.enterMode((byte) 28);
                    GameCore.setState((byte) 8);
                    break;
                case -1:
                    if (goodsRows.length > 0) {
                        quantity = 0;
                        countingMode = true;
                        selectedItem = currentItems[currentIndex(goodsCursor)];
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        popMenu();
        pushMenu(103);
        KeyInput.clear();
    }

    /**
     * Layout from frame 67072 (type 1, state 6, frame 0), with the shop tab highlighted. Highlight
     * bars step 25 pixels per row and the description scrolls 1 pixel per draw once
     * descScrollTicks passes 10.
     */
    private static void drawShopTab(Graphics g) {
        int[][] framePack = getFrameRects(67072);
        int[] ir = framePack[0];
        g.setColor(1319269);
        g.fillRect(ir[1], ir[2], ir[3], ir[4]);
        ir = framePack[1];
        g.setColor(16777215);
        g.drawRect(ir[1], ir[2], ir[3], ir[4]);
        int[] itemTab = framePack[7];
        UiDraw.drawColorString(g, "物品", itemTab[1] + itemTab[3] / 2, itemTab[2] + itemTab[4] / 2 - 8, 17, 16776960, 0);
        int[] shopTab = framePack[8];
        g.setColor(16776960);
        g.fillRect(shopTab[1], shopTab[2], shopTab[3] - 3, shopTab[4] - 2);
        g.setColor(65535);
        g.drawRect(shopTab[1], shopTab[2], shopTab[3] - 3, shopTab[4] - 2);
        UiDraw.drawColorString(g, "商店", shopTab[1] + shopTab[3] / 2, shopTab[2] + itemTab[4] / 2 - 8, 17, 16776960, 0);
        int[] moneyRect = framePack[9];
        UiDraw.drawColorString(g, new StringBuffer().append(hero.getMoney()).append("两").toString(), moneyRect[1] + moneyRect[3] / 2,
                moneyRect[2] + moneyRect[4] / 2 - 8, 17, 16777215, 0);
        g.setColor(16777215);
        ir = framePack[4];
        g.drawRect(ir[1], ir[2], ir[3], ir[4]);
        ir = framePack[5];
        g.drawRect(ir[1], ir[2], ir[3], ir[4]);
        ir = framePack[6];
        g.setColor(16776960);
        g.fillRect(ir[1], ir[2] + goodsCursor[0] * 25, ir[3], ir[4]);
        int[][] rows = {framePack[2], framePack[3]};
        drawCursorPanel(g, goodsCursor, goodsRows, rows, framePack[0], -1, -1, -1);
        Item item = null;
        if (currentItems.length > 0) {
            item = currentItems[currentIndex(goodsCursor)];
        }
        int[] descRect = framePack[5];
        if (item != null) {
            int height;
            if ((height = drawWrappedTextIn(g, new StringBuffer().append(item.getName()).append('&').append(item.getDescription()).toString(), detailScroll, descRect,
                    20)) > descRect[4] && descScrollTicks++ > 10) {
                detailScroll--;
            }
            if (-detailScroll > height) {
                detailScroll = descRect[4];
            }
        } else {
            g.setColor(16777215);
            drawAlignedString(g, "空", descRect, ANCHOR_TEXT_CENTER);
        }
        if (countingMode) {
            drawBuyDialog(g);
        }
        if (buyDone) {
            g.setColor(16777215);
            drawMessageCenter(g, "购买成功");
            // The draw path also counts timer and, past 7, re-pushes menu 5 itself.
            if (timer++ > 7) {
                KeyInput.clear();
                countingMode = true;
                pushMenu(5);
                buyDone = false;
                timer = 0;
            }
        }
    }

    /**
     * Builds the rows for shop list 8 and pushes GameCore.nextMenuId; the quantity is reset after
     * that push.
     */
    public static final void openGoldShop() {
        buildGoldRows();
        detailScroll = 0;
        pushMenu(GameCore.nextMenuId);
        quantity = 0;
    }

    public static final void buildGoldRows() {
        Vector rows = new Vector();
        currentItems = Item.listForShop(8);
        for (int i = 0; i < currentItems.length; i++) {
            Item item = currentItems[i];
            Vector row = new Vector();
            row.addElement(new StringBuffer().append(String.valueOf(item.getId())).append(" ").append(item.getName()).toString());
            row.addElement(new StringBuffer().append(" ").append(String.valueOf(item.getPrice())).toString());
            row.addElement(new StringBuffer().append(" ").append(item.getSummary()).toString());
            rows.addElement(row);
        }
        goodsRows = toStringTable(rows);
        updatePager(goodsCursor, goodsRows.length);
    }

    /**
     * A chain of modal flags checked in this order, each taking the whole frame: buyConfirm,
     * purchaseDone, alreadyEquipped, askConfirm, notInParty, equipDone, askEquip. With none set,
     * mask 327680 opens buyConfirm for one copy; otherwise the list moves.
     */
    public static final void updateGoldShop() {
        if (buyConfirm) {
            if (KeyInput.isPressed(327680)) {
                // Re-reads the item from the cursor, so the confirm always buys the highlighted
                // row.
                selectedItem = currentItems[currentIndex(goodsCursor)];
                int cost;
                if ((cost = selectedItem.getPrice() * quantity) <= GameCore.units[0].getMoney()) {
                    GameCore.units[0].addMoney(-cost);
                    for (int i = 0; i < quantity; i++) {
                        if (selectedItem.getType() == 0) {
                            // selectedItem is replaced by each new copy, leaving the last one made
                            // for askEquip to equip.
                            selectedItem = Item.create(selectedItem.getType(), selectedItem.getTemplateId());
                            Hero.addEquipment(selectedItem);
                        } else if (selectedItem.getType() == 1) {
                            Hero.addItem(selectedItem);
                        }
                    }
                    buyConfirm = false;
                    askEquip = true;
                } else {
                    askEquip = false;
                    buyConfirm = false;
                    popMenu();
                    GameCore.enterMode((byte) 32);
                }
                return;
            }
            if (KeyInput.isPressed(131072) || KeyInput.isPressed(524288)) {
                // Cancelling pushes 111 again, which truncates the stack to this shop and reruns
                // its setup.
                pushMenu(111);
                buyConfirm = false;
            }
            return;
        }
        if (purchaseDone) {
            if (KeyInput.isPressed(327680)) {
                pushMenu(111);
                purchaseDone = false;
                popMenu();
                KeyInput.clear();
            }
            return;
        }
        if (alreadyEquipped) {
            if (KeyInput.isPressed(327680)) {
                pushMenu(111);
                popMenu();
                KeyInput.clear();
                alreadyEquipped = false;
            }
            return;
        }
        if (askConfirm) {
            // Mask 65536 moves to GameCore mode 37 and page 9, clearing every dialog flag.
            if (KeyInput.isPressed(65536)) {
                GameCore.enterMode((byte) 37);
                GameCore.openPage(9);
                alreadyEquipped = false;
                askConfirm = false;
                equipDone = false;
                askEquip = false;
                return;
            }
            if (KeyInput.isPressed(131072) || KeyInput.isPressed(524288)) {
                pushMenu(111);
                askConfirm = false;
                popMenu();
            }
            return;
        }
        if (notInParty) {
            if (KeyInput.isPressed(327680)) {
                pushMenu(111);
                popMenu();
                KeyInput.clear();
                notInParty = false;
            }
            return;
        }
        if (equipDone) {
            if (timer++ > 10 || KeyInput.isPressed(327680)) {
                pushMenu(111);
                equipDone = false;
                askEquip = false;
                popMenu();
                KeyInput.clear();
                timer = 0;
            }
            return;
        }
        if (askEquip) {
            if (KeyInput.isPressed(327680)) {
                int[] wearer;
                // findWearer answers -2 when no member's job fits, -1 when the first fitting
                // member's level is below param 2, and 0 with that member's unit id when they can
                // wear it.
                if ((wearer = findWearer(selectedItem)) != null) {
                    switch (wearer[0]) {
                        case -2:
                            notInParty = true;
                            break;
                        case -1:
                            askConfirm = true;
                            System.out.println("------------职业匹配但是级别不足");
                            break;
                        case 0:
                            ((Hero) GameCore.getUnit(wearer[1])).equip(selectedItem);
                            equipDone = true;
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
            if (KeyInput.isPressed(131072) || KeyInput.isPressed(524288)) {
                askEquip = false;
                pushMenu(111);
                popMenu();
                KeyInput.clear();
            }
            return;
        }
        // Checked before handleMenuInput, so mask 327680 opens the confirm here rather than
        // reaching the list's -1 case.
        if (KeyInput.isPressed(327680)) {
            buyConfirm = true;
            quantity = 1;
            KeyInput.clear();
            return;
        }
        if (KeyInput.isPressed(1) || KeyInput.isPressed(2)) {
            detailScroll = 0;
            shopScrollTicks = 0;
        }
        switch (handleMenuInput(goodsCursor)) {
            case -2:
                popMenu();
                // Exit targets in order: battle with shop-menu row 0, then the main shop, then the
                // pending-confirm and equipment-menu flags (both back to 104), and finally
                // GameCore state 8.
                if (GameCore.inBattle && shopMenuCursor[0] == 0) {
                    GameCore.enterMode((byte) 27);
                    return;
                }
                if (fromMainShop) {
                    GameCore.enterMode((byte) 28);
                    GameCore.enterMode((byte) 27);
                    fromMainShop = false;
                    return;
                }
                if (confirmPending) {
                    GameCore.enterMode((byte) 28);
                    popMenu();
                    pushMenu(104);
                    KeyInput.clear();
                    confirmPending = false;
                    return;
                }
                if (fromEquipMenu) {
                    GameCore.enterMode((byte) 28);
                    popMenu();
                    pushMenu(104);
                    KeyInput.clear();
                    fromEquipMenu = false;
                    return;
                }
                GameCore.enterMode((byte) 28);
                GameCore.setState((byte) 8);
                break;
            case -1:
                if (goodsRows.length > 0) {
                    quantity = 1;
                    if (currentIndex(goodsCursor) != 0 && currentIndex(goodsCursor) != 1) {
                        selectedItem = currentItems[currentIndex(goodsCursor)];
                    }
                    KeyInput.clear();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Same layout as the jewel panel (frame 68096), with the purchase and equip dialogs drawn on
     * top as text boxes while their flags are set.
     */
    public static final void drawGoldShop(Graphics g) {
        drawSoftKeys(g);
        int[][] framePack = getFrameRects(68096);
        int[] ir = framePack[0];
        g.setColor(1582187);
        g.fillRect(ir[1], ir[2], ir[3], ir[4]);
        int[] titleRect = framePack[1];
        UiDraw.drawColorString(g, "黄金装备", titleRect[1] + 60, titleRect[2], 24, 16776960, 0);
        int[] emptyRect = framePack[2];
        int[] moneyRect = framePack[3];
        UiDraw.drawColorString(g, new StringBuffer().append(hero.getMoney()).append("两").toString(), moneyRect[1] + moneyRect[3] / 2, moneyRect[2], 24,
                16777215, 0);
        ir = framePack[4];
        g.setColor(16777215);
        g.drawRect(ir[1], ir[2], ir[3], ir[4]);
        int[] descRect = framePack[7];
        g.drawRect(descRect[1], descRect[2], descRect[3], descRect[4]);
        ir = framePack[8];
        g.setColor(16777215);
        g.drawRect(ir[1], ir[2], ir[3], ir[4]);
        ir = framePack[9];
        g.setColor(16776960);
        g.fillRect(ir[1], ir[2] + goodsCursor[0] * 24, ir[3], ir[4]);
        int[][] rows = {framePack[5], framePack[6]};
        drawCursorPanel(g, goodsCursor, goodsRows, rows, null, -1, -1, -1);
        g.setColor(16777215);
        Item item = null;
        if (currentItems.length > 0) {
            item = currentItems[currentIndex(goodsCursor)];
        }
        if (item != null) {
            int height;
            if ((height = drawWrappedTextIn(g, new StringBuffer().append(item.getName()).append('&').append(item.getDescription()).toString(), detailScroll, descRect, 20))
                    > descRect[4] && shopScrollTicks++ > 5) {
                detailScroll -= 2;
            }
            if (-detailScroll > height) {
                detailScroll = descRect[4];
            }
        } else {
            g.setColor(16777215);
            drawAlignedString(g, "空", emptyRect, ANCHOR_TEXT_CENTER);
        }
        if (askEquip) {
            drawSoftKeys(g);
            g.setColor(16777215);
            // The name is the first column after its id and space, e.g. "12 name" gives "name".
            int indexOf = goodsRows[currentIndex(goodsCursor)][0].indexOf(" ");
            int length = goodsRows[currentIndex(goodsCursor)][0].length();
            String name = goodsRows[currentIndex(goodsCursor)][0].substring(indexOf + 1, length);
            UiDraw.drawTextBox(g,
                    new StringBuffer().append("恭喜您已拥有【").append(name)
                    .append("】。现在是否装备？").toString(), 10, GameCore.textBoxX, GameCore.textBoxY, GameCore.textBoxW,
                    GameCore.textBoxH, 20);
        }
        if (equipDone) {
            drawMessageCenter(g, "装备成功");
        }
        if (askConfirm) {
            drawSoftKeys(g);
            g.setColor(16777215);
            UiDraw.drawTextBox(g, Party.messages[5], 20, GameCore.textBoxX, GameCore.textBoxY, GameCore.textBoxW, GameCore.textBoxH, 20);
        }
        if (buyConfirm) {
            drawSoftKeys(g);
            if (currentItems.length > 0) {
                item = currentItems[currentIndex(goodsCursor)];
            }
            if (item != null) {
                g.setColor(16777215);
                UiDraw.drawTextBox(g,
                        new StringBuffer().append(item.getName()).append('&')
                        .append("古代传说中龙风化身而熔炼成的超级装备.")
                        .toString(), 1, GameCore.textBoxX, GameCore.textBoxY, GameCore.textBoxW, GameCore.textBoxH, 20);
            }
        }
        if (purchaseDone) {
            g.setColor(16777215);
            drawMessageCenter(g, "购买成功");
        }
        if (notInParty) {
            g.setColor(16777215);
            drawMessageCenter(g, "女主角不在队伍中");
        }
        if (alreadyEquipped) {
            g.setColor(16777215);
            drawMessageCenter(g, "此装备已穿上");
        }
    }

    /**
     * Builds rows for GameCore.shopCategory and pushes GameCore.nextMenuId.
     */
    private static final void openEquipShop() {
        buildEquipRows();
        pushMenu(GameCore.nextMenuId);
    }

    private static void buildEquipRows() {
        Vector rows = new Vector();
        currentItems = Item.listForShop(GameCore.shopCategory);
        for (int i = 0; i < currentItems.length; i++) {
            Item item = currentItems[i];
            Vector row = new Vector();
            row.addElement(new StringBuffer().append(String.valueOf(item.getId())).append(" ").append(item.getName()).toString());
            row.addElement(new StringBuffer().append(" ").append(String.valueOf(item.getPrice())).toString());
            row.addElement(new StringBuffer().append(" ").append(item.getSummary()).toString());
            rows.addElement(row);
        }
        goodsRows = toStringTable(rows);
        updatePager(goodsCursor, goodsRows.length);
    }

    /**
     * A pending low-gold prompt takes the frame first; mask 327680 or 131072 just clears it. In
     * the quantity dialog a frame with mask 2 (pressed or held) raises the quantity, else mask 1
     * lowers it, and only a frame with neither can confirm or cancel.
     */
    private static final void updateEquipShop() {
        if (insufficientGold) {
            if (KeyInput.isPressed(327680)) {
                insufficientGold = false;
                return;
            }
            if (KeyInput.isPressed(131072)) {
                insufficientGold = false;
            }
            return;
        }
        if (countingMode) {
            if (!KeyInput.isPressed(2) && !KeyInput.isHeld(2)) {
                if (!KeyInput.isPressed(1) && !KeyInput.isHeld(1)) {
                    if (KeyInput.isPressed(327680) && quantity > 0) {
                        int cost;
                        if ((cost = selectedItem.getPrice() * quantity) <= GameCore.units[0].getMoney()) {
                            GameCore.units[0].addMoney(-cost);
                            for (int i = 0; i < quantity; i++) {
                                if (selectedItem.getType() == 0) {
                                    Hero.addEquipment(Item.create(selectedItem.getType(), selectedItem.getTemplateId()));
                                } else if (selectedItem.getType() == 1) {
                                    Hero.addItem(selectedItem);
                                }
                            }
                            countingMode = false;
                            bought = true;
                        } else {
                            // Short of money: equipment enters mode 32 with lowFundsEquip;
                            // anything else pops this shop, sets lowFunds and enters mode 31.
                            if (selectedItem.getType() == 0) {
                                lowFundsEquip = true;
                                GameCore.enterMode((byte) 32);
                                countingMode = true;
                                bought = false;
                            } else {
                                bought = false;
                                popMenu();
                                lowFunds = true;
                                GameCore.enterMode((byte) 31);
                                countingMode = true;
                            }
                            KeyInput.clear();
                        }
                        return;
                    }
                    if (KeyInput.isPressed(131072)) {
                        countingMode = false;
                    }
                } else {
                    quantity--;
                    if (quantity < 0) {
                        quantity = 0;
                        return;
                    }
                }
            } else {
                quantity++;
                if (quantity > 99) {
                    quantity = 99;
                    return;
                }
            }
            return;
        }
        if (KeyInput.isPressed(1) || KeyInput.isPressed(2)) {
            detailScroll = 0;
            descScrollTicks = 0;
        }
        switch (handleMenuInput(goodsCursor)) {
            case -2:
                popMenu();
                // Leaving returns to the main menu when the main-menu cursor is on entry 2,
                // otherwise to GameCore state 8.
                if (currentIndex(mainCursor) == 2) {
                    pushMenu(101);
                    return;
                }
                GameCore.setState((byte) 8);
                break;
            case -1:
                if (goodsRows.length > 0) {
                    quantity = 0;
                    countingMode = true;
                    selectedItem = currentItems[currentIndex(goodsCursor)];
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Uses the shop-tab layout (frame 67072) without the tabs; highlight bars step 25 pixels per
     * row and the description scrolls 1 pixel per draw once descScrollTicks passes 10.
     */
    private static final void drawEquipShop(Graphics g) {
        int[][] framePack = getFrameRects(67072);
        int[] ir = framePack[0];
        g.setColor(1319269);
        g.fillRect(ir[1], ir[2], ir[3], ir[4]);
        ir = framePack[1];
        g.setColor(16777215);
        g.drawRect(ir[1], ir[2], ir[3], ir[4]);
        int[] moneyRect = framePack[9];
        UiDraw.drawColorString(g, new StringBuffer().append(hero.getMoney()).append("两").toString(), moneyRect[1] + moneyRect[3] / 2 - 50,
                moneyRect[2] + moneyRect[4] / 2 - 8, 17, 16777215, 0);
        ir = framePack[4];
        g.drawRect(ir[1], ir[2], ir[3], ir[4]);
        g.setColor(16777215);
        int[][] rows = {framePack[2], framePack[3]};
        drawItemTable(g, goodsCursor, goodsRows, rows, null, null);
        ir = framePack[6];
        g.setColor(16776960);
        g.fillRect(ir[1], ir[2] + goodsCursor[0] * 25, ir[3] + 1, ir[4] + 7);
        Item item = null;
        if (currentItems.length > 0) {
            item = currentItems[currentIndex(goodsCursor)];
        }
        int[] descRect = framePack[5];
        g.setColor(16777215);
        g.drawRect(descRect[1], descRect[2], descRect[3], descRect[4]);
        if (item != null) {
            int height;
            if ((height = drawWrappedTextIn(g, new StringBuffer().append(item.getName()).append('&').append(item.getDescription()).toString(), detailScroll, descRect, 20))
                    > descRect[4] && descScrollTicks++ > 10) {
                detailScroll--;
            }
            if (-detailScroll > height) {
                detailScroll = descRect[4];
            }
        } else {
            g.setColor(16777215);
            drawAlignedString(g, "空", descRect, ANCHOR_TEXT_CENTER);
        }
        if (countingMode) {
            drawBuyDialog(g);
        }
        if (bought) {
            g.setColor(16777215);
            drawMessageCenter(g, "购买成功");
            // After more than 7 draws the banner re-pushes 107, truncating the stack to this shop
            // and rebuilding its rows.
            if (timer++ > 7) {
                KeyInput.clear();
                countingMode = true;
                pushMenu(107);
                bought = false;
                timer = 0;
            }
        }
    }

    /**
     * A fresh cursor over 7 options at 4 per page: 2 pages, last page of 3.
     */
    public static final void openMainShop() {
        shopMenuCursor = new byte[8];
        setupPager(shopMenuCursor, shopMenuOptions.length, 4, (byte) -1, (byte) 1);
        pushMenu(GameCore.nextMenuId);
    }

    /**
     * The level-full notice and the exit prompt are modal. Otherwise masks 131072 or 524288 leave
     * (in battle through modes 28 then 29, else mode 28, state 4 and a pop), the cursor moves, and
     * mask 327680 runs the highlighted option.
     */
    public static final void updateMainShop() {
        if (levelFull) {
            if (KeyInput.isPressed(327680)) {
                GameCore.enterMode((byte) 27);
                levelFull = false;
            }
            return;
        }
        if (saveRequested) {
            if (KeyInput.isPressed(327680)) {
                GameCore.enterMode((byte) 28);
                // Stores the hero's money in GameCore.savedMoney and saves record slot 1 before
                // leaving to state 2.
                GameCore.savedMoney = hero.getMoney();
                GameCore.saveRecord("DS_RMS_SAVEMONEY", 1);
                popMenu();
                GameCore.setState((byte) 2);
                saveRequested = false;
            }
            if (KeyInput.isPressed(131072)) {
                saveRequested = false;
            }
            return;
        }
        if (KeyInput.isPressed(131072) || KeyInput.isPressed(524288)) {
            if (GameCore.inBattle) {
                GameCore.enterMode((byte) 28);
                GameCore.enterMode((byte) 29);
                KeyInput.clear();
            } else {
                GameCore.enterMode((byte) 28);
                GameCore.setState((byte) 4);
                popMenu();
                KeyInput.clear();
            }
        }
        handleMenuInput(shopMenuCursor);
        if (KeyInput.isPressed(327680)) {
            switch (currentIndex(shopMenuCursor)) {
                case 0:
                    goodsCursor[1] = 0;
                    goodsCursor[0] = 0;
                    GameCore.enterMode((byte) 25);
                    fromMainShop = true;
                    break;
                case 1:
                    goodsCursor[1] = 0;
                    goodsCursor[0] = 0;
                    GameCore.enterMode((byte) 26);
                    fromMainShop = true;
                    break;
                case 2:
                    // Option 2 opens only while units[0].stats[16] is below 60; at 60 or more the
                    // level-full notice shows instead.
                    if (GameCore.units[0].stats[16] < 60) {
                        GameCore.enterMode((byte) 16);
                        break;
                    }
                    levelFull = true;
                    break;
                case 3:
                    GameCore.enterMode((byte) 17);
                    break;
                case 4:
                    GameCore.enterMode((byte) 33);
                    break;
                case 5:
                    GameCore.enterMode((byte) 35);
                    break;
                case 6:
                    saveRequested = true;
                    break;
                default:
                    break;
            }
            KeyInput.clear();
        }
    }

    /**
     * Layout from frame 68352 (type 1, state 11, frame 0); highlight bars step 26 pixels per row,
     * with two soft-key labels and the money line on buttonY.
     */
    public static final void drawMainShop(Graphics g) {
        int[][] framePack = getFrameRects(68352);
        int[] ir = framePack[0];
        g.setColor(16777215);
        g.drawRect(ir[1], ir[2], ir[3], ir[4]);
        g.setColor(1582187);
        g.fillRect(ir[1], ir[2], ir[3], ir[4]);
        ir = framePack[1];
        g.setColor(16777215);
        g.drawRect(ir[1], ir[2], ir[3], ir[4]);
        ir = framePack[6];
        g.setColor(16777215);
        g.drawRect(ir[1], ir[2], ir[3], ir[4]);
        ir = framePack[7];
        g.setColor(16776960);
        g.fillRect(ir[1], ir[2] + shopMenuCursor[0] * 26, ir[3], ir[4]);
        int[][] rows = {framePack[2], framePack[3], framePack[4], framePack[5]};
        drawCursorPanel(g, shopMenuCursor, shopMenuOptions, rows, framePack[0], -1, -1, -1);
        UiDraw.drawColorString(g, "确认", 10, buttonY, 36, 16776960, 0);
        UiDraw.drawColorString(g, "取消", 170, buttonY, 40, 16776960, 0);
        UiDraw.drawColorString(g, new StringBuffer().append("剩余").append(hero.getMoney()).append("金币").toString(), 64,
                buttonY, 33, 65280, 0);
        if (showMessage) {
            drawMessage(g);
        }
        if (saveRequested) {
            g.setColor(16777215);
            drawMessageCenter(g, "确认退出游戏吗？");
        }
        if (levelFull) {
            g.setColor(16777215);
            drawMessageCenter(g, "等级已满");
        }
    }

    public static final void bindHero(Hero cur_unit) {
        hero = cur_unit;
    }

    /**
     * Setup for the battle action bar: no action chosen and the cursor on the first entry.
     */
    private static final void resetActionState() {
        pendingAction = null;
        actionState[0] = 0;
    }

    /**
     * Entries 0, 3 and 4 take a ready-made action from ShopData and close the menu; 1 and 2
     * replace it with the skill list (121) or the bag (122); 5 replaces it with the battle jewel
     * shop (113).
     */
    private static final void updateActionMenu() {
        switch (handleSelectorInput(actionState)) {
            case -1:
                switch (actionState[0]) {
                    case 0:
                        pendingAction = ShopData.attackAction;
                        popMenu();
                        return;
                    case 1:
                        popMenu();
                        pushMenu(121);
                        return;
                    case 2:
                        popMenu();
                        pushMenu(122);
                        return;
                    case 3:
                        pendingAction = ShopData.defendAction;
                        popMenu();
                        return;
                    case 4:
                        pendingAction = ShopData.fleeAction;
                        popMenu();
                        return;
                    case 5:
                        popMenu();
                        pushMenu(113);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    private static final void drawActionMenuScreen(Graphics g) {
        drawActionMenu(g);
    }

    /**
     * Fills rect, adds a band for style 1, then draws one outline per border colour, each ring one
     * pixel further out. Colours are read back to front, so the last colour is the innermost ring.
     * Example with three colours on a rect at 10,10 sized 20×8: ring 0 at 10,10 20×8, ring 1 at
     * 9,9 22×10, ring 2 at 8,8 24×12. The caller's colour is restored at the end.
     */
    public static final void drawPanel(Graphics g, int[] rect, int fillColor, int[] borderColors, boolean edgeLeft, boolean edgeTop, boolean edgeRight,
            boolean edgeBottom, int style) {
        int color = g.getColor();
        g.setColor(fillColor);
        g.fillRect(rect[1], rect[2], rect[3], rect[4]);
        if (style == 1) {
            g.setColor(2176408);
            // Band inset by a quarter of the height top and bottom, e.g. height 40 gives a band
            // from 10 to 30.
            int inset = rect[4] / 4;
            g.fillRect(rect[1], rect[2] + inset, rect[3], rect[4] - inset * 2);
        }
        if (borderColors != null) {
            int length = borderColors.length;
            for (int i = 0; i < length; i++) {
                g.setColor(borderColors[length - i - 1]);
                g.drawRect(rect[1] - i, rect[2] - i, rect[3] + i * 2, rect[4] + i * 2);
            }
        }
        g.setColor(color);
    }

    /**
     * Text goes at rect 8 of frame 131075 (type 2, state 0, frame 3), anchored top centre.
     */
    public static final void drawCostText(Graphics g, String text) {
        int[] rect = getFrameRects(131075)[8];
        g.setColor(16777215);
        UiDraw.drawColorString(g, text, rect[1], rect[2], 17, 16777215, 0);
    }

    /**
     * Battle panel from rect 0 of frame 131072 (type 2, state 0, frame 0) with the band style and
     * a final dark outline.
     */
    private static final void drawBattleFrame(Graphics g) {
        int[] rect = getFrameRects(131072)[0];
        drawPanel(g, rect, 1319269, new int[]{604242, 10878975, 4414433}, false, false, false, false, 1);
        g.setColor(0);
        g.drawRect(rect[1], rect[2], rect[3], rect[4]);
    }

    private static final void drawBattleInfoFrame(Graphics g) {
        drawPanel(g, getFrameRects(131072)[1], 1319269, new int[]{604242, 10878975, 4414433}, false, true, false, true, 0);
    }

    public static final void drawBattleBackground(Graphics g) {
        drawBattleFrame(g);
        drawBattleInfoFrame(g);
    }

    /**
     * Layout from frame 131074 (type 2, state 0, frame 2): rect 0 is the bar, rects 1 to 6 the
     * action cells; the selected cell gets its own panel, and every label is anchored top-right 15
     * pixels into its cell.
     */
    public static final void drawActionBar(Graphics g, byte[] state, int layoutId) {
        int[][] framePack;
        drawPanel(g, (framePack = getFrameRects(131074))[0], 16698459, new int[]{604244, 10092543, 11886857, 15111481}, false, false, false,
                false, 0);
        for (int i = 0; i < 6; i++) {
            int[] cell = framePack[1 + i];
            if (i == state[0]) {
                drawPanel(g, cell, 10092543, new int[]{1012142, 16777215, 11886857, 15111481}, false, false, false, false,
                        0);
                UiDraw.drawColorString(g, actionLabels[i], cell[1] + 15, cell[2], 24,
                        16776960, 0);
            } else {
                UiDraw.drawColorString(g, actionLabels[i], cell[1] + 15, cell[2], 24,
                        16776960, 0);
            }
        }
    }

    /**
     * Four rows per page in a 2 by 2 grid with icons; the selected row's cost column and
     * description are shown below.
     */
    public static final void drawSkillList(Graphics g) {
        int[][] framePack = getFrameRects(131075);
        int[][] rows = {framePack[0], framePack[1], framePack[2], framePack[3]};
        int[][] icons = {framePack[4], framePack[5], framePack[6], framePack[7]};
        drawItemTableCompact(g, skillCursor, skillRows, rows, icons, null);
        if (skillRows.length > 0) {
            String[] row = skillRows[currentIndex(skillCursor)];
            String cost = row[1];
            drawCostText(g, new StringBuffer().append("耗气：").append(cost).toString());
            drawDescription(g, row[2]);
        }
    }

    /**
     * Same layout as the skill list, showing the count column for bag rows.
     */
    public static final void drawBagList(Graphics g) {
        int[][] framePack = getFrameRects(131075);
        int[][] rows = {framePack[0], framePack[1], framePack[2], framePack[3]};
        int[][] icons = {framePack[4], framePack[5], framePack[6], framePack[7]};
        drawItemTableCompact(g, bagState, bagRows, rows, icons, null);
        if (bagRows.length > 0) {
            String[] row = bagRows[currentIndex(bagState)];
            String count = row[1];
            drawCostText(g, new StringBuffer().append("数量：").append(count).toString());
            drawDescription(g, row[2]);
        }
    }

    /**
     * Layout from frame 131076 (type 2, state 0, frame 4). Arrow frame 0 is drawn on the last row,
     * frame 1 elsewhere, and the selected row's summary is drawn in rect 6.
     */
    public static final void drawBuyList(Graphics g) {
        int[][] framePack;
        drawPanel(g, (framePack = getFrameRects(131076))[0], 1319269, new int[]{604242, 10878975, 4414433}, false, true, false, true, 0);
        int[][] rows = {framePack[1], framePack[2], framePack[3], framePack[4]};
        drawItemTable(g, costState, costRows, rows, null, null);
        int[] arrowRect = framePack[5];
        if (currentIndex(costState) == costRows.length - 1) {
            drawFrameRects(g, 0, arrowRect);
        } else {
            drawFrameRects(g, 1, arrowRect);
        }
        int[] descRect = framePack[6];
        if (costRows.length > 0) {
            String desc = costRows[currentIndex(costState)][2];
            g.setColor(16777215);
            UiDraw.drawParagraph(g, desc, descRect[1], descRect[2], descRect[3], Fonts.lineHeight);
        }
    }

    /**
     * Needs selectedItem set, since its name and price are read directly. The owned count comes
     * from the inventory entry with the same id, 0 if there is none. The total is quantity ×
     * price, e.g. 3 × 50 = 150.
     */
    public static final void drawBuyDialog(Graphics g) {
        int[][] framePack = getFrameRects(131077);
        Item item = selectedItem;
        int[] frame = framePack[0];
        g.setColor(1319269);
        g.fillRect(frame[1], frame[2], frame[3], frame[4]);
        g.setColor(16777215);
        g.drawRect(frame[1], frame[2], frame[3], frame[4]);
        int[] titleRect = framePack[1];
        drawPanel(g, titleRect, 198955, null, false, false, false, false, 0);
        g.setColor(16777215);
        drawAlignedString(g, "购买", titleRect, 20);
        drawAlignedString(g, item.getName(), titleRect, 24);
        int[] unitRect = framePack[2];
        drawPanel(g, unitRect, 198955, null, false, false, false, false, 0);
        g.setColor(16777215);
        drawAlignedString(g, "个", unitRect, 24);
        int[] totalRect = framePack[3];
        drawPanel(g, totalRect, 198955, null, false, false, false, false, 0);
        g.setColor(16777215);
        drawAlignedString(g, new StringBuffer().append("总价:").append(quantity * item.getPrice()).toString(), totalRect, 20);
        int[] ownedRect = framePack[4];
        drawPanel(g, ownedRect, 198955, null, false, false, false, false, 0);
        int owned = 0;
        g.setColor(16777215);
        Item held;
        if ((held = Hero.findItem(String.valueOf(item.getId()))) != null) {
            owned = held.getCount();
        }
        drawAlignedString(g, new StringBuffer().append("现有:").append(owned).toString(), ownedRect, 20);
        int[] countRect = framePack[5];
        drawAlignedString(g, String.valueOf(quantity), countRect, 20);
        drawFrameRects(g, 0, framePack[9]);
        drawFrameRects(g, 1, framePack[10]);
        int[] moneyRect = framePack[6];
        drawPanel(g, moneyRect, 198955, null, false, false, false, false, 0);
        g.setColor(16777215);
        drawAlignedString(g, String.valueOf(GameCore.units[0].getMoney()), moneyRect, 17);
        drawAlignedString(g, "确定", framePack[7], 17);
        drawAlignedString(g, "取消", framePack[8], 17);
    }

    /**
     * Draws the visible page of rows: the selected row gets an outline and dark fill wider than
     * its rect, an optional icon, the text after the id and, for goods and buy lists, the price on
     * the right. Icons are chosen by which pager is passed: skill rows by skill slot, bag rows by
     * inventory key, item rows through itemKeys. arrowRect, when given, shows quantity arrows if
     * under two lines tall, else a scroll bar. An empty pager shows the placeholder in the first
     * rect. The caller's colour is restored.
     */
    private static void drawItemTable(Graphics g, byte[] state, String[][] rows, int[][] textRects, int[][] iconRects, int[] arrowRect) {
        int color = g.getColor();
        if (state == listCursor && textRects != null) {
            for (int i = 0; i < textRects.length; i++) {
                drawPanel(g, textRects[i], 198955, null, false, false, false, false, 0);
            }
        }
        if (state[2] <= 0) {
            if (textRects != null) {
                g.setColor(16777215);
                drawAlignedString(g, "空", textRects[0], 20);
            }
        } else {
            // Range of absolute indices on this page: from page × page size through the page's
            // last entry.
            int first = state[1] * state[3];
            int last = first + pageItemCount(state) - 1;
            int slot = 0;
            int index = first;
            while (index <= last) {
                if (currentIndex(state) == index) {
                    g.setColor(10878975);
                    if (textRects != null) {
                        int[] rowRect = textRects[slot];
                        g.drawRect(rowRect[1] - 1, rowRect[2] - 1, rowRect[3] + 31, rowRect[4] + 1);
                        g.setColor(0);
                        g.fillRect(rowRect[1], rowRect[2], rowRect[3] + 30, rowRect[4]);
                    }
                }
                if (iconRects != null) {
                    int[] center = computeAnchor(iconRects[slot], 3);
                    short iconId = -1;
                    if (state == skillCursor) {
                        int id = parseLeadingId(rows[index][0]);
                        iconId = hero.skills[id].getIconId();
                    } else if (state == bagState) {
                        int id = parseLeadingId(rows[index][0]);
                        iconId = ((Item) Hero.itemInventory.get(String.valueOf(id))).getIconId();
                    } else if (state == itemCursor) {
                        iconId = Hero.findItem((String) itemKeys.elementAt(index)).getIconId();
                    }
                    GameCore.drawIcon(g, (byte) 2, iconId, center[0], center[1]);
                }
                if (textRects != null) {
                    int[] rowRect = textRects[slot];
                    String text;
                    int indexOf;
                    if ((indexOf = (text = rows[index][0]).indexOf(" ")) != -1) {
                        // substring(indexOf) keeps the space, so the text starts with one space.
                        text = text.substring(indexOf);
                    }
                    g.setColor(16777215);
                    UiDraw.drawColorString(g, text, rowRect[1] + rowRect[3] / 2, rowRect[2] + 2, 17, 16777215, 0);
                    if (state == goodsCursor || state == costState) {
                        drawAlignedString(g, rows[index][1], rowRect, 24);
                    }
                }
                index++;
                slot++;
            }
            // Frame 0 shows once the quantity is above 0 and frame 1 once it reaches 99.
            if (arrowRect != null && arrowRect[4] < Fonts.lineHeight * 2) {
                if (quantity > 0) {
                    drawFrameRects(g, 0, arrowRect);
                }
                if (quantity >= 99) {
                    drawFrameRects(g, 1, arrowRect);
                }
            }
        }
        if (arrowRect != null && arrowRect[4] >= Fonts.lineHeight * 2 && (state == goodsCursor || state == listCursor || state == itemCursor)) {
            drawScrollBar(g, arrowRect, state, 6);
        }
        g.setColor(color);
    }

    /**
     * Same as drawItemTable except that the selection outline and fill match the row rect instead
     * of reaching 30 pixels further right.
     */
    private static void drawItemTableCompact(Graphics g, byte[] state, String[][] rows, int[][] textRects, int[][] iconRects, int[] arrowRect) {
        int color = g.getColor();
        if (state == listCursor && textRects != null) {
            for (int i = 0; i < textRects.length; i++) {
                drawPanel(g, textRects[i], 198955, null, false, false, false, false, 0);
            }
        }
        if (state[2] <= 0) {
            if (textRects != null) {
                g.setColor(16777215);
                drawAlignedString(g, "空", textRects[0], 20);
            }
        } else {
            int first = state[1] * state[3];
            int last = first + pageItemCount(state) - 1;
            int slot = 0;
            int index = first;
            while (index <= last) {
                if (currentIndex(state) == index) {
                    g.setColor(10878975);
                    if (textRects != null) {
                        int[] rowRect = textRects[slot];
                        g.drawRect(rowRect[1] - 1, rowRect[2] - 1, rowRect[3] + 1, rowRect[4] + 1);
                        g.setColor(0);
                        g.fillRect(rowRect[1], rowRect[2], rowRect[3], rowRect[4]);
                    }
                }
                if (iconRects != null) {
                    int[] center = computeAnchor(iconRects[slot], 3);
                    short iconId = -1;
                    if (state == skillCursor) {
                        int id = parseLeadingId(rows[index][0]);
                        iconId = hero.skills[id].getIconId();
                    } else if (state == bagState) {
                        int id = parseLeadingId(rows[index][0]);
                        iconId = ((Item) Hero.itemInventory.get(String.valueOf(id))).getIconId();
                    } else if (state == itemCursor) {
                        iconId = Hero.findItem((String) itemKeys.elementAt(index)).getIconId();
                    }
                    GameCore.drawIcon(g, (byte) 2, iconId, center[0], center[1]);
                }
                if (textRects != null) {
                    int[] rowRect = textRects[slot];
                    String text;
                    int indexOf;
                    if ((indexOf = (text = rows[index][0]).indexOf(" ")) != -1) {
                        text = text.substring(indexOf);
                    }
                    g.setColor(16777215);
                    UiDraw.drawColorString(g, text, rowRect[1] + rowRect[3] / 2, rowRect[2] + 2, 17, 16777215, 0);
                    if (state == goodsCursor || state == costState) {
                        drawAlignedString(g, rows[index][1], rowRect, 24);
                    }
                }
                index++;
                slot++;
            }
            if (arrowRect != null && arrowRect[4] < Fonts.lineHeight * 2) {
                if (quantity > 0) {
                    drawFrameRects(g, 0, arrowRect);
                }
                if (quantity >= 99) {
                    drawFrameRects(g, 1, arrowRect);
                }
            }
        }
        if (arrowRect != null && arrowRect[4] >= Fonts.lineHeight * 2 && (state == goodsCursor || state == listCursor || state == itemCursor)) {
            drawScrollBar(g, arrowRect, state, 6);
        }
        g.setColor(color);
    }

    /**
     * Wraps text into rect 0 of frame 131072, the battle panel.
     */
    public static final void drawDescription(Graphics g, String text) {
        int[] rect = getFrameRects(131072)[0];
        g.setColor(16777215);
        UiDraw.drawParagraph(g, text, rect[1], rect[2], rect[3], Fonts.lineHeight);
    }

    /**
     * Draws the six-cell action bar for the battle action selector.
     */
    public static final void drawActionMenu(Graphics g) {
        drawActionBar(g, actionState, 1536);
    }

    public static final void drawSkillScreen(Graphics g) {
        drawBattleBackground(g);
        drawSkillList(g);
    }

    public static final void drawBagScreen(Graphics g) {
        drawBattleBackground(g);
        drawBagList(g);
    }

    /**
     * The list, then the quantity dialog and the low-gold prompt on top while their flags are set.
     */
    public static final void drawBuyScreen(Graphics g) {
        drawBuyList(g);
        if (countingMode) {
            drawBuyDialog(g);
        }
        if (insufficientGold) {
            drawMessageAt(g, "是否要购买金币?", 64, 64);
        }
    }

    /**
     * Setup for menu 121: any previous action is cleared so closing without a choice leaves
     * pendingAction null.
     */
    private static final void openSkillList() {
        pendingAction = null;
        buildSkillRows();
    }

    /**
     * Rows for the current hero's skills with a level above 0: "slot name", " param 9", "
     * summary". The leading number is the skill slot, which parseLeadingId turns back into an
     * index into hero.skills.
     */
    private static void buildSkillRows() {
        Vector rows = new Vector();
        Item[] skills = hero.skills;
        for (int i = 0; i < skills.length; i++) {
            Item skill;
            if ((skill = skills[i]) != null && skill.getCount() > 0) {
                Vector row = new Vector();
                row.addElement(new StringBuffer().append(i).append(" ").append(skill.getName()).toString());
                row.addElement(new StringBuffer().append(" ").append(skill.getParam(9)).toString());
                row.addElement(new StringBuffer().append(" ").append(skill.getSummary()).toString());
                rows.addElement(row);
            }
        }
        skillRows = toStringTable(rows);
        updatePager(skillCursor, skillRows.length);
    }

    /**
     * Cursor moves reset UiDraw.scrollOffset. Picking a skill first checks slots 4 and 5 for the
     * locked state, which enters mode 39 or 41; otherwise castSkill decides. On success the array
     * {1, template id, params 3 to 5, slot} is stored, the use counter for slot 4 or 5 goes up and
     * the menu closes; on failure the menu stays.
     */
    private static final void updateSkillList() {
        if (KeyInput.isPressed(4) || KeyInput.isPressed(8) || KeyInput.isPressed(1) || KeyInput.isPressed(2)) {
            UiDraw.scrollOffset = 0;
        }
        switch (handleMenuInput(skillCursor)) {
            case -2:
                popMenu();
                pushMenu(120);
                break;
            case -1:
                if (skillRows.length > 0) {
                    byte index = currentIndex(skillCursor);
                    skillId = parseLeadingId(skillRows[index][0]);
                    if (skillId == 4 && useCount4 >= 10 && !GameCore.skill4Unlocked) {
                        GameCore.enterMode((byte) 39);
                        KeyInput.clear();
                    } else if (skillId == 5 && useCount5 >= 10 && !GameCore.skill5Unlocked) {
                        GameCore.enterMode((byte) 41);
                    } else if (hero.castSkill(skillId)) {
                        Item skill = hero.skills[skillId];
                        pendingAction = new int[]{1, skill.getTemplateId(), skill.getParam(3), skill.getParam(4), skill.getParam(5), skillId};
                        if (skillId == 4) {
                            useCount4++;
                        }
                        if (skillId == 5) {
                            useCount5++;
                        }
                        popMenu();
                    }
                    return;
                }
                break;
            default:
                break;
        }
    }

    private static final void drawSkillListScreen(Graphics g) {
        drawSkillScreen(g);
    }

    /**
     * Setup for menu 122: clears any previous action and builds the bag rows.
     */
    private static final void openBagMenu() {
        pendingAction = null;
        buildBagRows();
    }

    /**
     * Rows "key name", " count", " summary" for inventory items of categories 0 and 2 only; the
     * key before the space is how updateBagMenu and the icon lookup find the item again.
     */
    private static void buildBagRows() {
        Vector usableRows = new Vector();
        Vector otherRows = new Vector();
        Enumeration enumeration = Hero.itemInventory.keys();
        while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            Item item = (Item) Hero.itemInventory.get(key);
            Vector row = new Vector();
            row.addElement(new StringBuffer().append(key).append(" ").append(item.getName()).toString());
            row.addElement(new StringBuffer().append(" ").append(String.valueOf(item.getCount())).toString());
            row.addElement(new StringBuffer().append(" ").append(item.getSummary()).toString());
            short category;
            if ((category = item.getCategory()) != 0 && category != 2) {
                if (category == 1) {
                    otherRows.addElement(row);
                }
                continue;
            }
            usableRows.addElement(row);
        }
        bagRows = toStringTable(usableRows);
        updatePager(bagState, bagRows.length);
    }

    /**
     * Back returns to the action bar; choosing an item stores {2, id, params 2, 4 and 5, 0} as the
     * pending action and closes the bag.
     */
    private static final void updateBagMenu() {
        if (KeyInput.isPressed(4) || KeyInput.isPressed(8) || KeyInput.isPressed(1) || KeyInput.isPressed(2)) {
            UiDraw.scrollOffset = 0;
        }
        switch (handleMenuInput(bagState)) {
            case -2:
                popMenu();
                pushMenu(120);
                KeyInput.clear();
                break;
            case -1:
                if (bagRows.length > 0) {
                    byte index = currentIndex(bagState);
                    Item item = (Item) Hero.itemInventory.get(String.valueOf(parseLeadingId(bagRows[index][0])));
                    pendingAction = new int[]{2, item.getId(), item.getParam(2), item.getParam(4), item.getParam(5), 0};
                    popMenu();
                    return;
                }
                break;
            default:
                break;
        }
    }

    private static final void drawBagMenuScreen(Graphics g) {
        drawBagScreen(g);
    }

    /**
     * Setup for menu 123: rows for shop list 0.
     */
    private static final void openBuyMenu() {
        buildBuyRows();
    }

    private static void buildBuyRows() {
        Vector rows = new Vector();
        currentItems = Item.listForShop(0);
        for (int i = 0; i < currentItems.length; i++) {
            Item item = currentItems[i];
            Vector row = new Vector();
            row.addElement(new StringBuffer().append(String.valueOf(item.getId())).append(" ").append(item.getName()).toString());
            row.addElement(new StringBuffer().append(" ").append(String.valueOf(item.getPrice())).toString());
            row.addElement(new StringBuffer().append(" ").append(item.getSummary()).toString());
            rows.addElement(row);
        }
        costRows = toStringTable(rows);
        updatePager(costState, costRows.length);
    }

    /**
     * insufficientGold here is a prompt: mask 327680 adds 10000 money to units[0] and closes it,
     * 131072 only closes it. The quantity moves on presses only, not held keys, and a purchase
     * short of money raises the prompt and keeps the dialog open.
     */
    private static final void updateBuyMenu() {
        if (insufficientGold) {
            if (KeyInput.isPressed(327680)) {
                GameCore.units[0].addMoney(10000);
                insufficientGold = false;
                return;
            }
            if (KeyInput.isPressed(131072)) {
                insufficientGold = false;
            }
            return;
        }
        if (countingMode) {
            if (KeyInput.isPressed(2)) {
                quantity++;
                if (quantity > 99) {
                    quantity = 99;
                    return;
                }
            } else if (KeyInput.isPressed(1)) {
                quantity--;
                if (quantity < 0) {
                    quantity = 0;
                    return;
                }
            } else {
                if (KeyInput.isPressed(327680) && quantity > 0) {
                    int cost;
                    if ((cost = selectedItem.getPrice() * quantity) <= GameCore.units[0].getMoney()) {
                        GameCore.units[0].addMoney(-cost);
                        for (int i = 0; i < quantity; i++) {
                            if (selectedItem.getType() == 0) {
                                Hero.addEquipment(Item.create(selectedItem.getType(), selectedItem.getTemplateId()));
                            } else if (selectedItem.getType() == 1) {
                                Hero.addItem(selectedItem);
                            }
                        }
                        countingMode = false;
                    } else {
                        insufficientGold = true;
                    }
                    return;
                }
                if (KeyInput.isPressed(131072)) {
                    countingMode = false;
                }
            }
            return;
        }
        switch (handleMenuInput(costState)) {
            case -2:
                popMenu();
                pushMenu(120);
                KeyInput.clear();
                break;
            case -1:
                if (costRows.length > 0) {
                    quantity = 0;
                    countingMode = true;
                    selectedItem = currentItems[currentIndex(costState)];
                    return;
                }
                break;
            default:
                break;
        }
    }

    private static final void drawBuyMenuScreen(Graphics g) {
        drawBuyScreen(g);
    }

    /**
     * Copies a vector of strings into an array of the same length and order.
     */
    public static final String[] toStringArray(Vector vector) {
        String[] strings = new String[vector.size()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = (String) vector.elementAt(i);
        }
        return strings;
    }

    /**
     * Copies a vector of row vectors into a table and then empties the source vector, so it holds
     * no rows afterwards.
     */
    public static final String[][] toStringTable(Vector vector) {
        String[][] table = new String[vector.size()][];
        for (int i = 0; i < table.length; i++) {
            table[i] = toStringArray((Vector) vector.elementAt(i));
        }
        vector.removeAllElements();
        return table;
    }

    /**
     * Parses the decimal number before the first space of a row, returning 0 when it is not a
     * number. Rows must contain a space: without one substring(0, -1) throws
     * StringIndexOutOfBoundsException, which this catch does not cover.
     */
    private static int parseLeadingId(String row) {
        try {
            return Integer.parseInt(row.substring(0, row.indexOf(" ")), 10);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Rect 0 of the layout is the card panel; when the layout has more rects, rect 1 gives the
     * icon centre and, with animate, rect 2 the spot for a bobbing sprite. animFrame runs 0, 1, 2,
     * 3, 4 and back to 0, so the sprite moves down one pixel per draw and jumps back. The caller's
     * colour is restored.
     */
    public static final void drawUnitCard(Graphics g, int layoutId, Unit unit, int iconId, boolean animate) {
        int color = g.getColor();
        int[][] framePack;
        drawPanel(g, (framePack = getLayout(layoutId))[0], 16180407, new int[]{5591367, 11511437}, false, false, false, false, 0);
        if (framePack.length > 1) {
            int[] center = computeAnchor(framePack[1], ANCHOR_TEXT_CENTER);
            GameCore.drawIcon(g, (byte) 1, iconId, center[0], center[1]);
            if (animate) {
                int[] arrowRect = framePack[2];
                drawFrameXY(g, 1, arrowRect[1], arrowRect[2] + animFrame);
                if (animFrame++ > 3) {
                    animFrame = 0;
                }
            }
        }
        g.setColor(color);
    }

    /**
     * Layouts are cached frame rects, so a layout id is a packed type<<16|state<<8|frame value.
     */
    public static final int[][] getLayout(int layoutId) {
        return getFrameRects(layoutId);
    }

    /**
     * Setup run by pushMenu for each menu id; ids without a case need none. Several setups push
     * GameCore.nextMenuId themselves, so one push can chain into another.
     */
    private static void dispatchInit(int menu) {
        switch (menu) {
            case 0:
                loadBackground();
                return;
            case 1:
                resetScrollPosition();
                return;
            case 3:
                resetTextScroll();
                return;
            case 5:
                openShopTab();
                break;
            case 101:
                return;
            case 102:
                resetHeroCursor();
                return;
            case 103:
                reopenItemMenu();
                return;
            case 104:
                initHeroStates();
                return;
            case 105:
                initSkillStates();
                return;
            case 106:
                buildTaskList();
                return;
            case 107:
                openEquipShop();
                return;
            case 108:
                openMainShop();
                return;
            case 111:
                openGoldShop();
                return;
            case 112:
                openJewelShop();
                return;
            case 113:
                prepareJewelShop();
                return;
            case 120:
                resetActionState();
                return;
            case 121:
                openSkillList();
                return;
            case 122:
                openBagMenu();
                return;
            case 123:
                openBuyMenu();
                return;
            default:
                break;
        }
    }

    /**
     * Per-frame input for the top menu only; the ids match dispatchInit and dispatchDraw.
     */
    private static void dispatchUpdate(int menu) {
        switch (menu) {
            case 0:
                updateTitleScreen();
                return;
            case 1:
                goBackToTitle();
                return;
            case 3:
                goBackToTitleMenu();
                return;
            case 5:
                updateShopTab();
                break;
            case 101:
                handleMainMenuInput();
                return;
            case 102:
                handleHeroSelect();
                return;
            case 103:
                updateItemMenu();
                return;
            case 104:
                updateEquipPanel();
                return;
            case 105:
                updateSkillMenu();
                return;
            case 106:
                updateTaskMenu();
                return;
            case 107:
                updateEquipShop();
                return;
            case 108:
                updateMainShop();
                return;
            case 111:
                updateGoldShop();
                return;
            case 112:
                updateJewelShop();
                return;
            case 113:
                updateBattleJewelShop();
                return;
            case 120:
                updateActionMenu();
                return;
            case 121:
                updateSkillList();
                return;
            case 122:
                updateBagMenu();
                return;
            case 123:
                updateBuyMenu();
                return;
            default:
                break;
        }
    }

    /**
     * Draws one stacked menu; drawMenuStack calls it for every entry from the bottom up.
     */
    private static void dispatchDraw(Graphics g, int menu) {
        switch (menu) {
            case 0:
                drawTitleScreen(g);
                return;
            case 1:
                drawHelpText(g);
                return;
            case 3:
                drawAboutText(g);
                return;
            case 5:
                drawShopTab(g);
                break;
            case 101:
                drawMainMenu(g);
                return;
            case 102:
                drawHeroStats(g);
                return;
            case 103:
                drawItemMenu(g);
                return;
            case 104:
                drawEquipPanel(g);
                return;
            case 105:
                drawSkillMenu(g);
                return;
            case 106:
                drawTaskMenu(g);
                return;
            case 107:
                drawEquipShop(g);
                return;
            case 108:
                drawMainShop(g);
                return;
            case 111:
                drawGoldShop(g);
                return;
            case 112:
                drawJewelPanel(g);
                return;
            case 113:
                drawBattleJewelShop(g);
                return;
            case 120:
                drawActionMenuScreen(g);
                return;
            case 121:
                drawSkillListScreen(g);
                return;
            case 122:
                drawBagMenuScreen(g);
                return;
            case 123:
                drawBuyMenuScreen(g);
                return;
            default:
                break;
        }
    }

    /**
     * Entries across all pages, e.g. 3 pages of 2 with a last page of 1 is 5. It is negative for
     * an empty pager, so callers check the page count first.
     */
    private static int totalItemCount(byte[] state) {
        return (state[2] - 1) * state[3] + state[4];
    }

    /**
     * Draws the labels of the visible page into rects, stopping at the end of the list. Row style
     * (byte 6) picks the columns: 1 shows the text after the first space, 2 and 3 add the second
     * column right-aligned. The selected row uses UiDraw.drawColorString, the others plain
     * drawString. Optional sprite frames go behind selected or other rows unless their id is -1.
     * rects needs one entry per row of a full page.
     */
    private static final void drawCursorPanel(Graphics g, byte[] state, String[][] rows, int[][] rects, int[] frame, int selectedFrame, int normalFrame,
            int extraFrame) {
        if (state[2] <= 0) {
            return;
        }
        byte page = state[1];
        byte pageSize = state[3];
        String label = null;
        String value = null;
        g.setFont(Fonts.font);
        for (int i = 0; i < state[3]; i++) {
            int[] rowRect = rects[i];
            int index;
            if ((index = pageSize * page + i) >= totalItemCount(state)) {
                return;
            }
            if (state[6] == 1) {
                String row;
                // With no space indexOf gives -1, so the whole string is used.
                label = (row = rows[index][0]).substring(row.indexOf(" ") + 1);
            } else if (state[6] == 2) {
                String row;
                label = (row = rows[index][0]).substring(row.indexOf(" ") + 1);
                value = rows[index][1];
            } else if (state[6] == 3) {
                String row;
                label = (row = rows[index][0]).substring(row.indexOf(" ") + 1);
                value = rows[index][1];
            }
            if (i == state[0]) {
                if (selectedFrame != -1) {
                    drawFrameRects(g, selectedFrame, rects[i]);
                }
                if (label != null) {
                    UiDraw.drawColorString(g, label, rowRect[1] + 3, rowRect[2] + (rowRect[4] - g.getFont().getHeight()) / 2, 20, 16576559,
                            0);
                }
                if (value != null) {
                    UiDraw.drawColorString(g, value, rowRect[1] + rowRect[3] - 3, rowRect[2] + (rowRect[4] - g.getFont().getHeight()) / 2, 24,
                            16576559, 0);
                }
            } else {
                g.setColor(16777215);
                if (normalFrame != -1) {
                    drawFrameRects(g, normalFrame, rects[i]);
                }
                if (label != null) {
                    g.drawString(label, rowRect[1] + 3, rowRect[2] + (rowRect[4] - g.getFont().getHeight()) / 2, 20);
                }
                if (value != null) {
                    g.drawString(value, rowRect[1] + rowRect[3] - 3, rowRect[2] + (rowRect[4] - g.getFont().getHeight()) / 2,
                            24);
                }
            }
        }
    }

    /**
     * Setup for menu 113: rows for shop list 9 and a fresh description scroll, without pushing
     * another menu.
     */
    private static void prepareJewelShop() {
        buildJewelRows();
        detailScroll = 0;
    }

    /**
     * Works like updateJewelShop, but the banner enters mode 26 with fromBattleShop set, a failure
     * sets lowFundsInBattle, and leaving goes back to the action bar (120) and mode 28.
     */
    private static void updateBattleJewelShop() {
        if (boughtInBattle) {
            if (timer++ > 10 || KeyInput.isPressed(327680)) {
                countingMode = true;
                fromBattleShop = true;
                GameCore.enterMode((byte) 26);
                boughtInBattle = false;
                timer = 0;
            }
            return;
        }
        if (countingMode) {
            if (!KeyInput.isPressed(2) && !KeyInput.isHeld(2)) {
                if (KeyInput.isPressed(1) || KeyInput.isHeld(1)) {
                    quantity--;
                    if (quantity < 0) {
                        quantity = 0;
                    }
                }
            } else {
                quantity++;
                if (quantity > 99) {
                    quantity = 99;
                }
            }
            if (KeyInput.isPressed(327680) && quantity > 0) {
                int cost;
                if ((cost = selectedItem.getPrice() * quantity) <= GameCore.units[0].getMoney()) {
                    GameCore.units[0].addMoney(-cost);
                    for (int i = 0; i < quantity; i++) {
                        if (selectedItem.getType() == 0) {
                            Hero.addEquipment(Item.create(selectedItem.getType(), selectedItem.getTemplateId()));
                        } else if (selectedItem.getType() == 1) {
                            Hero.addItem(selectedItem);
                        }
                    }
                    countingMode = false;
                    boughtInBattle = true;
                } else {
                    popMenu();
                    boughtInBattle = false;
                    GameCore.enterMode((byte) 31);
                    lowFundsInBattle = true;
                    KeyInput.clear();
                }
                KeyInput.clear();
                return;
            }
            if (KeyInput.isPressed(131072)) {
                countingMode = false;
            }
            return;
        }
        if (KeyInput.isPressed(1) || KeyInput.isPressed(2)) {
            detailScroll = 0;
            shopScrollTicks = 0;
        }
        switch (handleMenuInput(goodsCursor)) {
            case -2:
                popMenu();
                pushMenu(120);
                KeyInput.clear();
                GameCore.enterMode((byte) 28);
                break;
            case -1:
                if (goodsRows.length > 0) {
                    quantity = 0;
                    countingMode = true;
                    selectedItem = currentItems[currentIndex(goodsCursor)];
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Same layout as the jewel panel (frame 68096), plus a money line on buttonY.
     */
    private static void drawBattleJewelShop(Graphics g) {
        drawSoftKeys(g);
        int[][] framePack = getFrameRects(68096);
        int[] ir = framePack[0];
        g.setColor(1582187);
        g.fillRect(ir[1], ir[2], ir[3], ir[4]);
        int[] titleRect = framePack[1];
        UiDraw.drawColorString(g, "珍宝阁", titleRect[1] + 60, titleRect[2], 24, 16776960, 0);
        int[] moneyRect = framePack[3];
        UiDraw.drawColorString(g, new StringBuffer().append(hero.getMoney()).append("两").toString(), moneyRect[1] + moneyRect[3] / 2, moneyRect[2], 24,
                16777215, 0);
        ir = framePack[4];
        g.setColor(16777215);
        g.drawRect(ir[1], ir[2], ir[3], ir[4]);
        int[] descRect = framePack[7];
        g.drawRect(descRect[1], descRect[2], descRect[3], descRect[4]);
        int[][] rows = {framePack[5], framePack[6]};
        drawCursorPanel(g, goodsCursor, goodsRows, rows, framePack[0], -1, -1, -1);
        ir = framePack[8];
        g.setColor(16777215);
        g.drawRect(ir[1], ir[2], ir[3], ir[4]);
        g.setColor(16776960);
        ir = framePack[9];
        g.fillRect(ir[1], ir[2] + goodsCursor[0] * 24, ir[3], ir[4]);
        UiDraw.drawColorString(g, new StringBuffer().append(hero.getMoney()).append("银两").toString(), 64, buttonY, 33, 65280, 0);
        g.setColor(16777215);
        Item item = null;
        if (currentItems.length > 0) {
            item = currentItems[currentIndex(goodsCursor)];
        }
        if (item != null) {
            int height;
            if ((height = drawWrappedTextIn(g, new StringBuffer().append(item.getName()).append('&').append(item.getDescription()).toString(), detailScroll, descRect, 20))
                    > descRect[4] && shopScrollTicks++ > 5) {
                detailScroll -= 2;
            }
            if (-detailScroll > height) {
                detailScroll = descRect[4];
            }
        } else {
            g.setColor(16777215);
            drawAlignedString(g, "空", descRect, ANCHOR_TEXT_CENTER);
        }
        if (countingMode) {
            drawBuyDialog(g);
        }
        if (boughtInBattle) {
            g.setColor(16777215);
            drawMessageCenter(g, "购买成功");
        }
    }

    /**
     * Searches GameCore.units in party order for the first member whose job suits the item and
     * checks only that member's level against param 2. Returns {0, unit id} when it fits, {-1,
     * unit id} when the level is too low, and {-2, 0} when no member's job suits. The unit id
     * comes from attrs[1], which updateGoldShop passes to GameCore.getUnit.
     */
    public static final int[] findWearer(Item item) {
        int[] result = new int[2];
        boolean jobMatches = false;
        boolean levelOk = false;
        Unit wearer = null;
        int i = 0;
        while (i < GameCore.partySize) {
            Unit member = GameCore.units[i];
            if (!item.suitsJob(member.stats[32])) {
                i++;
                continue;
            }
            jobMatches = true;
            if (item.getParam(2) <= member.stats[16]) {
                levelOk = true;
            }
            wearer = member;
            break;
        }
        if (jobMatches && levelOk) {
            result[0] = 0;
            result[1] = wearer.attrs[1];
            return result;
        }
        if (!jobMatches) {
            result[0] = -2;
            return result;
        }
        if (!levelOk) {
            result[0] = -1;
            result[1] = wearer.attrs[1];
            return result;
        }
        return null;
    }

    /**
     * Draws backdrop 0, then two labels at y 125 anchored bottom-left (36) and bottom-right (40).
     */
    public static final void drawSoftKeys(Graphics g) {
        GameCore.drawBackdrop(g, 0);
        UiDraw.drawColorString(g, "确认", 10, 125, 36, 16776960, 0);
        UiDraw.drawColorString(g, "取消", 120, 125, 40, 16776960, 0);
    }
}
