/*
 * Drives the menus of one Midlet started once for the class, recording the launch-to-menu time and
 * the first selected item at start. Each test begins with New Game selected again, so slides and
 * openMenuItem run from a known item. Screens are reached with keys and soft keys and read back
 * through Harness's reflective field access.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Start, the main menu, High Scores, Help and About, driven with keys and soft keys. */
public class MenuJobsTest {
    private static long millisToMenu;
    private static int itemAtStart;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // Measured around Harness.start, so the time covers the splash and the wait for the menu;
        // the test accepts 2900 ms up to, but not including, 10000 ms.
        long t = System.currentTimeMillis();
        Harness.start();
        millisToMenu = System.currentTimeMillis() - t;
        itemAtStart = Harness.selectedItem();
    }

    @Before
    public void onNewGame() {
        MainMenu.getInstance().select(MainMenu.ITEM_NEW_GAME);
    }

    @Test
    public void startShowsTheSplashForAboutThreeSecondsThenTheMenuWithoutContinue() throws Exception {
        assertTrue("splash took " + millisToMenu, millisToMenu >= 2900 && millisToMenu < 10000);
        boolean[] enabled = (boolean[]) Harness.get(MainMenu.getInstance(), "enabled");
        assertFalse(enabled[MainMenu.ITEM_CONTINUE]);
        assertEquals(MainMenu.ITEM_NEW_GAME, itemAtStart);
    }

    @Test
    public void mainMenuSlidesAndWrapsOverEnabledItemsAndSelectOpensOne() throws Exception {
        GameCanvas c = GameCanvas.getInstance();
        // One right from New Game skips the disabled Continue to High Scores; two lefts pass New
        // Game and wrap to Exit, and one right wraps back.
        Harness.press(c, Canvas.KEY_NUM6);
        assertEquals("right skips the disabled Continue", MainMenu.ITEM_HIGH_SCORES, Harness.selectedItem());
        Harness.press(c, Canvas.KEY_NUM4);
        Harness.press(c, Canvas.KEY_NUM4);
        assertEquals("left wraps to Exit", MainMenu.ITEM_EXIT, Harness.selectedItem());
        Harness.press(c, Canvas.KEY_NUM6);
        assertEquals("right wraps to New Game", MainMenu.ITEM_NEW_GAME, Harness.selectedItem());
        // Two lefts from New Game reach Exit and then the item before it, which Select opens as
        // the About scene.
        Harness.press(c, Canvas.KEY_NUM4);
        Harness.press(c, Canvas.KEY_NUM4);
        Harness.softKey("Select");
        assertEquals(GameCanvas.STATE_ABOUT, Harness.scene());
        Harness.softKey("Menu");
        assertEquals(GameCanvas.STATE_MAIN_MENU, Harness.scene());
    }

    @Test
    public void slidesSkipEveryDisabledItemAndStayOnTheOnlyEnabledOne() throws Exception {
        MainMenu m = MainMenu.getInstance();
        m.select(MainMenu.ITEM_NEW_GAME);
        // With High Scores and Settings off, right from New Game jumps to Help and left comes
        // back; once every item from Help up is also off, both slides must stay on New Game.
        m.setEnabled(MainMenu.ITEM_HIGH_SCORES, false);
        m.setEnabled(MainMenu.ITEM_SETTINGS, false);
        m.slideRight();
        assertEquals(MainMenu.ITEM_HELP, Harness.selectedItem());
        m.slideLeft();
        assertEquals(MainMenu.ITEM_NEW_GAME, Harness.selectedItem());
        for (int i = MainMenu.ITEM_HELP; i <= MainMenu.STATE_LAST; i++) {
            m.setEnabled(i, false);
        }
        m.slideLeft();
        m.slideRight();
        assertEquals(MainMenu.ITEM_NEW_GAME, Harness.selectedItem());
        // Turns every item from High Scores up back on, as later tests share this menu; Continue
        // keeps its state.
        for (int i = MainMenu.ITEM_HIGH_SCORES; i <= MainMenu.STATE_LAST; i++) {
            m.setEnabled(i, true);
        }
    }

    @Test
    public void highScoresShowTheStoredTable() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Each entry is a UTF name and an int score of 800 - 100*i, so entry 7 scores 800 - 700 =
        // 100.
        for (int i = 0; i < GameCanvas.HIGH_SCORE_COUNT; i++) {
            out.writeUTF("P" + i);
            out.writeInt(800 - 100 * i);
        }
        // Harness starts MicroEmulator with an in-memory record store, so this table lasts only
        // for the run.
        RecordStore rs = RecordStore.openRecordStore(GameCanvas.HIGH_SCORES_STORE, true);
        rs.addRecord(bytes.toByteArray(), 0, bytes.size());
        rs.closeRecordStore();

        Harness.openMenuItem(MainMenu.ITEM_HIGH_SCORES);
        assertEquals(GameCanvas.STATE_HIGH_SCORES, Harness.scene());
        String[] names = (String[]) Harness.get(GameCanvas.getInstance(), "highScoreNames");
        int[] scores = (int[]) Harness.get(GameCanvas.getInstance(), "highScoreScores");
        assertEquals("P0", names[0]);
        assertEquals(100, scores[7]);
        Harness.softKey("Menu");
        assertEquals(GameCanvas.STATE_MAIN_MENU, Harness.scene());
    }

    @Test
    public void helpTurnsFourPagesStopsAtBothEndsAndNamesTheBonusesOnScreen() throws Exception {
        GameCanvas c = GameCanvas.getInstance();
        Harness.openMenuItem(MainMenu.ITEM_HELP);
        assertEquals(GameCanvas.STATE_HELP, Harness.scene());
        // Five downs stop at page 3 and five ups at page 0, so the pages run 0 to 3 and neither
        // end wraps.
        for (int i = 0; i < 5; i++) {
            Harness.press(c, Canvas.KEY_NUM8);
        }
        assertEquals(3, ((Integer) Harness.get(c, "helpPage")).intValue());
        for (int i = 0; i < 5; i++) {
            Harness.press(c, Canvas.KEY_NUM2);
        }
        assertEquals(0, ((Integer) Harness.get(c, "helpPage")).intValue());
        Harness.press(c, Canvas.KEY_NUM8);
        Harness.press(c, Canvas.KEY_NUM8);
        // Two downs show page 2; the sleep gives it time to be drawn before the buffer is read.
        Thread.sleep(300);
        // the names of the bonuses on the shared sheet are white text right of their 15 px icons
        int[] rgb = new int[70 * 38];
        // Copies the 70 by 38 area at x 25, y 72 of GameCanvas2's buffer with a scan length of 70;
        // masking with 0xffffff ignores alpha, so only pure white counts.
        GameCanvas2.getInstance().buffer.getRGB(rgb, 0, 70, 25, 72, 70, 38);
        int white = 0;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) == 0xffffff) {
                white++;
            }
        }
        assertTrue(white > 0);
        Harness.softKey("Menu");
        assertEquals(GameCanvas.STATE_MAIN_MENU, Harness.scene());
    }

    @Test
    public void aboutOpensWithTheFireKeyAndMenuGoesBack() throws Exception {
        Harness.openMenuItem(MainMenu.ITEM_ABOUT);
        assertEquals(GameCanvas.STATE_ABOUT, Harness.scene());
        Harness.softKey("Menu");
        assertEquals(GameCanvas.STATE_MAIN_MENU, Harness.scene());
    }
}
