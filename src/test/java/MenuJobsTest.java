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
        long t = System.currentTimeMillis();
        Harness.start();
        millisToMenu = System.currentTimeMillis() - t;
        itemAtStart = Harness.selectedItem();
    }

    @Before
    public void onNewGame() {
        MainMenu.getInstance().select(MainMenu.STATE_LIFE);
    }

    @Test
    public void startShowsTheSplashForAboutThreeSecondsThenTheMenuWithoutContinue() throws Exception {
        assertTrue("splash took " + millisToMenu, millisToMenu >= 2900 && millisToMenu < 10000);
        boolean[] enabled = (boolean[]) Harness.get(MainMenu.getInstance(), "enabled");
        assertFalse(enabled[MainMenu.STATE_DEFAULT]);
        assertEquals(MainMenu.STATE_LIFE, itemAtStart);
    }

    @Test
    public void mainMenuSlidesAndWrapsOverEnabledItemsAndSelectOpensOne() throws Exception {
        GameCanvas c = GameCanvas.getInstance();
        Harness.press(c, Canvas.KEY_NUM6);
        assertEquals("right skips the disabled Continue", MainMenu.STATE_ROCKET, Harness.selectedItem());
        Harness.press(c, Canvas.KEY_NUM4);
        Harness.press(c, Canvas.KEY_NUM4);
        assertEquals("left wraps to Exit", MainMenu.STATE_MULTI_FIRE_4, Harness.selectedItem());
        Harness.press(c, Canvas.KEY_NUM6);
        assertEquals("right wraps to New Game", MainMenu.STATE_LIFE, Harness.selectedItem());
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
        m.select(MainMenu.STATE_LIFE);
        m.setEnabled(MainMenu.STATE_ROCKET, false);
        m.setEnabled(MainMenu.STATE_MEGA_FIRE, false);
        m.slideRight();
        assertEquals(MainMenu.STATE_MULTI_FIRE_2, Harness.selectedItem());
        m.slideLeft();
        assertEquals(MainMenu.STATE_LIFE, Harness.selectedItem());
        for (int i = MainMenu.STATE_MULTI_FIRE_2; i <= MainMenu.STATE_LAST; i++) {
            m.setEnabled(i, false);
        }
        m.slideLeft();
        m.slideRight();
        assertEquals(MainMenu.STATE_LIFE, Harness.selectedItem());
        for (int i = MainMenu.STATE_ROCKET; i <= MainMenu.STATE_LAST; i++) {
            m.setEnabled(i, true);
        }
    }

    @Test
    public void highScoresShowTheStoredTable() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < GameCanvas.HIGH_SCORE_COUNT; i++) {
            out.writeUTF("P" + i);
            out.writeInt(800 - 100 * i);
        }
        RecordStore rs = RecordStore.openRecordStore(GameCanvas.HIGH_SCORES_STORE, true);
        rs.addRecord(bytes.toByteArray(), 0, bytes.size());
        rs.closeRecordStore();

        Harness.openMenuItem(MainMenu.STATE_ROCKET);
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
        Harness.openMenuItem(MainMenu.STATE_MULTI_FIRE_2);
        assertEquals(GameCanvas.STATE_HELP, Harness.scene());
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
        Thread.sleep(300);
        // the names of the bonuses on the shared sheet are white text right of their 15 px icons
        int[] rgb = new int[70 * 38];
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
        Harness.openMenuItem(MainMenu.STATE_MULTI_FIRE_3);
        assertEquals(GameCanvas.STATE_ABOUT, Harness.scene());
        Harness.softKey("Menu");
        assertEquals(GameCanvas.STATE_MAIN_MENU, Harness.scene());
    }
}
