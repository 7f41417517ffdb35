/*
 * Changes the settings through keys and soft keys, leaves the screen to save them, and then checks
 * that loadSettings reads them back and that a new game takes them up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Settings: difficulty, sound and auto fire, saved on leaving and read back, used by the game. */
public class SettingsJobTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        Harness.start();
    }

    @Test
    public void settingsAreSavedOnLeavingReadBackAndReachTheGame() throws Exception {
        GameCanvas c = GameCanvas.getInstance();
        boolean sound = SoundPlayer.isEnabled();
        Harness.openMenuItem(MainMenu.ITEM_SETTINGS);
        assertEquals(GameCanvas.STATE_SETTINGS, Harness.scene());
        // Two presses of 8 move down to the difficulty row and 5 picks Hard, read back as 2.
        Harness.press(c, Canvas.KEY_NUM8);
        Harness.press(c, Canvas.KEY_NUM8);
        Harness.press(c, Canvas.KEY_NUM5);
        assertEquals("Hard", 2, c.getDifficulty());
        Harness.press(c, Canvas.KEY_NUM8);
        Harness.softKey("Change");
        assertEquals(!sound, SoundPlayer.isEnabled());
        // After three moves down, four moves up pass the first row once and land on row 4.
        Harness.press(c, Canvas.KEY_NUM2);
        Harness.press(c, Canvas.KEY_NUM2);
        Harness.press(c, Canvas.KEY_NUM2);
        Harness.press(c, Canvas.KEY_NUM2);
        assertEquals("up from the first row wraps to Auto Fire", 4, ((Integer) Harness.get(c, "settingsSelection")).intValue());
        Harness.press(c, Canvas.KEY_NUM5);
        assertTrue(c.isAutoFire());
        Harness.softKey("Menu");

        // the start reads them back from the store
        Harness.set(c, "difficulty", new Integer(0));
        Harness.set(c, "autoFire", Boolean.FALSE);
        SoundPlayer.setEnabled(sound);
        c.loadSettings();
        assertEquals(2, c.getDifficulty());
        assertTrue(c.isAutoFire());
        assertEquals(!sound, SoundPlayer.isEnabled());

        final Timer s = Harness.startGame();
        assertEquals(2, s.difficulty);
        // No key is pressed during the game, so a shot showing up in playerAmmo can only come from
        // auto fire.
        Harness.waitFor(new Harness.Check() {
            public boolean holds() {
                return !s.playerAmmo.isEmpty();
            }
        });
        assertFalse("auto fire shoots with no key pressed", s.playerAmmo.isEmpty());
    }
}
