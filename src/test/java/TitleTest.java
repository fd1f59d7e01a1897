/*
 * Drives the title menu through the Phone helper, which starts the game, presses keys, advances
 * frames and reads screen pixels. Each test then checks the static fields GameCore.state,
 * GameCore.running and MenuScreen.menuId, or compares pixel snapshots. The last test reads
 * MenuScreen's frame tables directly instead of pressing keys.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class TitleTest {
    @Before
    public void title() throws Exception {
        // Runs before every test, so each key sequence below begins from the title screen that
        // startsOnTheTitleScreen checks.
        Phone.start();
    }

    @Test
    public void startsOnTheTitleScreen() {
        assertEquals(2, GameCore.state);
        assertEquals(0, MenuScreen.menuId);
        assertNotNull(MenuScreen.background);
        // the title picture fills the top of the screen
        assertTrue(Phone.pixels(64, 20, 1, 1)[0] != Phone.pixels(150, 20, 1, 1)[0]);
    }

    @Test
    public void rightSkipsTheHiddenEntry() {
        // 游戏开始 -> 继续游戏 -> (blank, hidden) -> 游戏关于
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.SOFT_LEFT);
        // Two RIGHT presses must land on entry 3 rather than 2, because the blank entry is stepped
        // over.
        assertEquals(3, MenuScreen.menuId);
    }

    @Test
    public void leftSkipsTheHiddenEntry() {
        // 游戏开始 <- 游戏退出 <- 游戏帮助 <- 游戏关于 <- (blank, hidden) <- 继续游戏
        Phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.FIRE);
        // Four LEFT presses from the first entry reach 继续游戏 only if the blank entry is skipped.
        // FIRE then enters state 4.
        assertEquals(4, GameCore.state);
    }

    @Test
    public void titleAfterAGameStandsOnTheEntryItWasLeftOn() {
        // 继续游戏 with no save, 属性's hero switch, then 退出游戏
        Phone.press(Phone.RIGHT, Phone.SOFT_LEFT);
        Phone.openMenu(0);
        Phone.press(Phone.RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.UP, Phone.SOFT_LEFT, Phone.SOFT_LEFT);
        // Back on the title, the list must stand on entry 0.
        assertEquals(0, MenuScreen.menuId);
        // still on 继续游戏, not on the blank entry
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(4, GameCore.state);
    }

    @Test
    public void helpScrollsUpAndGoesBack() {
        Phone.press(Phone.LEFT, Phone.LEFT, Phone.SOFT_LEFT);
        assertEquals(1, MenuScreen.menuId);
        // Snapshot of the help area; after three frames it must differ, which shows the text moves
        // on its own.
        int[] before = Phone.pixels(20, 20, 88, 88);
        Phone.frames(3);
        assertFalse(Arrays.equals(before, Phone.pixels(20, 20, 88, 88)));
        // POUND leaves help for the main list.
        Phone.press(Phone.POUND);
        assertEquals(0, MenuScreen.menuId);
    }

    @Test
    public void aboutShowsTheAboutTextAndGoesBack() {
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.SOFT_LEFT);
        int[] before = Phone.pixels(5, 5, 118, 118);
        Phone.frames(3);
        assertFalse(Arrays.equals(before, Phone.pixels(5, 5, 118, 118)));
        // SOFT_RIGHT leaves the about page.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, MenuScreen.menuId);
    }

    @Test
    public void exitWaitsForTheTransitionThenEndsTheMidlet() {
        // right after the title opens its transition still runs
        GameCore.setState((byte) 4);
        // Reopening the title from state 4 restarts its opening transition, so exit is chosen
        // while that transition still runs.
        GameCore.setState((byte) 2);
        Phone.press(Phone.LEFT, Phone.SOFT_LEFT);
        // Exit first moves to state 44 with the game still running; running turns false only after
        // the eight frames below.
        assertEquals(44, GameCore.state);
        assertTrue(GameCore.running);
        Phone.frames(8);
        assertFalse(GameCore.running);
    }

    @Test
    public void startLeavesTheTitleForThePlayState() {
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(4, GameCore.state);
        // Leaving the title sets menuId to -1.
        assertEquals(-1, MenuScreen.menuId);
        assertTrue(GameCore.running);
    }

    @Test
    public void everyFrameHasTheRectsItsScreenReads() {
        // Each pair holds a frame id and the number of rects that frame must return.
        int[][] needed = {{65536, 22}, {65792, 12}, {66048, 12}, {66304, 10}, {66560, 8}, {66816, 11}, {67072, 10},
                {67584, 10}, {68096, 10}, {68352, 8}, {131072, 2}, {131074, 7}, {131075, 9}, {131076, 7}, {131077, 11},
                {196610, 1}, {131328, 3}, {131329, 3}, {131330, 3}};
        for (int i = 0; i < needed.length; i++) {
            int[][] rects = MenuScreen.getFrameRects(needed[i][0]);
            assertEquals("frame " + needed[i][0], needed[i][1], rects.length);
            for (int j = 0; j < rects.length; j++) {
                assertEquals(-1, rects[j][0]);
                // Fields 3 and 4 of every rect must be positive.
                assertTrue("frame " + needed[i][0] + " rect " + j, rects[j][3] > 0 && rects[j][4] > 0);
            }
        }
        // the two arrow pictures
        assertArrayEquals(new short[]{0, 0, 0}, MenuScreen.frameTable[0][0][0]);
        assertEquals(0, MenuScreen.spriteRects[MenuScreen.frameTable[0][0][1][0]][0]);
    }
}
