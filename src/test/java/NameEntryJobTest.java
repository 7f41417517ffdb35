/*
 * Drives the running midlet through game overs to check name entry and the high score table.
 * gameOver plants a score and a hit on the last life in a started game, then waits for the game to
 * end. The tests then press keys and soft keys and read or write the canvas's private fields
 * through Harness. All three tests share the midlet started once for the class, and each presses
 * the Menu soft key to leave the table screen before it ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Game over, name entry and the high score table. */
public class NameEntryJobTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        Harness.start();
    }

    private static String[] names() throws Exception {
        // Reflection hands back the game's own array, so writes through it change the live table.
        return (String[]) Harness.get(GameCanvas.getInstance(), "highScoreNames");
    }

    private static int[] scores() throws Exception {
        return (int[]) Harness.get(GameCanvas.getInstance(), "highScoreScores");
    }

    private static String typedName() throws Exception {
        return Harness.get(GameCanvas.getInstance(), "playerName").toString();
    }

    /** Waits past the 500 ms after which name entry commits a pending multi-tap letter. */
    private static void pauseTyping() throws Exception {
        Thread.sleep(700);
    }

    /** Plays a game that ends with the given score: its last life is hit at once. */
    private static Timer gameOver(int score) throws Exception {
        final Timer s = Harness.startGame();
        // Score, lives and hp are set between holdLoop and letLoopGo, so the loop resumes with all
        // of them in place.
        Harness.holdLoop();
        s.score = score;
        s.lives = 0;
        s.player.hp = 1;
        Harness.shootShip(s, 10);
        Harness.letLoopGo();
        Harness.waitFor(new Harness.Check() {
            public boolean holds() throws Exception {
                // Either condition ends the wait: the canvas turns current when the score reaches
                // the table, and the deactivated flag covers a game over that does not hand over
                // to it.
                return Harness.current() == GameCanvas.getInstance()
                        || ((Boolean) Harness.get(GameScreen.getInstance(), "deactivated")).booleanValue();
            }
        });
        return s;
    }

    @Test
    public void aGameOverAboveTheTableGoesThroughNameEntryIntoTheStoredTable() throws Exception {
        Harness.startGame();
        // A game is started and left before this one, so the later hasSavedGame and Continue
        // checks come after an unfinished game.
        Harness.backToMenu();
        Timer s = gameOver(4321);
        assertEquals(GameCanvas.STATE_NAME_ENTRY, Harness.scene());
        assertEquals(GameScreen.STATE_GAME_OVER, s.gameState);
        assertFalse(GameScreen.hasSavedGame());

        GameCanvas c = GameCanvas.getInstance();
        assertEquals("name entry starts blank", "", typedName());
        // Directional keys move over the letter cells, and FIRE or the Select soft key types the
        // cell under the cursor, giving "IH" here.
        Harness.press(c, c.getKeyCode(Canvas.RIGHT));
        Harness.press(c, c.getKeyCode(Canvas.DOWN));
        Harness.press(c, c.getKeyCode(Canvas.FIRE));
        Harness.press(c, c.getKeyCode(Canvas.LEFT));
        Harness.softKey("Select");
        assertEquals("IH", typedName());
        Harness.press(c, c.getKeyCode(Canvas.LEFT));
        Harness.press(c, c.getKeyCode(Canvas.UP));
        Harness.press(c, c.getKeyCode(Canvas.UP));
        Harness.press(c, c.getKeyCode(Canvas.FIRE));
        assertEquals("the < cell erases", "I", typedName());
        // Read before Done, since the new row must carry this score.
        int score = ((Integer) Harness.get(c, "currentScore")).intValue();
        Harness.softKey("Done");

        assertEquals(GameCanvas.STATE_HIGH_SCORES, Harness.scene());
        int rank = ((Integer) Harness.get(c, "newScoreRank")).intValue();
        assertTrue("the new row is highlighted", rank >= 0);
        assertEquals("I", names()[rank]);
        assertEquals(score, scores()[rank]);
        Harness.softKey("Menu");

        // a restart starts with a blank table and reads it from the store
        names()[rank] = "";
        scores()[rank] = 0;
        Harness.set(c, "highScoresLoaded", Boolean.FALSE);
        Harness.openMenuItem(MainMenu.ITEM_HIGH_SCORES);
        assertEquals("I", names()[rank]);
        assertEquals(score, scores()[rank]);
        Harness.softKey("Menu");
        boolean[] enabled = (boolean[]) Harness.get(MainMenu.getInstance(), "enabled");
        assertFalse("the ended game left nothing to continue", enabled[MainMenu.ITEM_CONTINUE]);
    }

    @Test
    public void onlyAScoreAboveTheLastRowQualifiesAndATieRanksBelow() throws Exception {
        GameCanvas c = GameCanvas.getInstance();
        // Opening the table first gets it loaded, so the rows planted below are the ones the next
        // game overs are ranked against.
        Harness.openMenuItem(MainMenu.ITEM_HIGH_SCORES);
        Harness.softKey("Menu");
        // Rows hold 800, 700 and so on down by 100, so row 5 holds 300 and row 7 holds 100.
        for (int i = 0; i < GameCanvas.HIGH_SCORE_COUNT; i++) {
            names()[i] = "R" + i;
            scores()[i] = 800 - 100 * i;
        }

        gameOver(100);
        assertEquals("equal to the last row stays on the game over screen", GameCanvas2.getInstance(), Harness.current());
        Harness.backToMenu();
        // 300 ties row 5 and goes in below it at row 6; the rows under it shift down one, the old
        // 100 falls off, and row 7 now holds the old 200.
        gameOver(300);
        assertEquals(GameCanvas.STATE_NAME_ENTRY, Harness.scene());
        assertEquals("", typedName());
        // One press of 8, committed by the pause, gives the T expected in row 6.
        Harness.press(c, Canvas.KEY_NUM8);
        pauseTyping();
        Harness.softKey("Done");
        assertEquals(6, ((Integer) Harness.get(c, "newScoreRank")).intValue());
        assertEquals("R5", names()[5]);
        assertEquals("T", names()[6]);
        assertEquals("the last row drops out", 200, scores()[7]);
        Harness.softKey("Menu");
    }

    @Test
    public void multiTapCyclesTheKeysLettersAndCommitsAfterHalfASecond() throws Exception {
        GameCanvas c = GameCanvas.getInstance();
        // Half the largest int outranks the rows the other tests write, so this game reaches name
        // entry.
        gameOver(Integer.MAX_VALUE / 2);
        assertEquals("", typedName());

        Harness.press(c, Canvas.KEY_NUM2);
        Harness.press(c, Canvas.KEY_NUM2);
        assertEquals("a pending letter is not yet typed", "", typedName());
        pauseTyping();
        assertEquals("B", typedName());
        for (int i = 0; i < 4; i++) {
            Harness.press(c, Canvas.KEY_NUM7);
        }
        pauseTyping();
        assertEquals("the fourth press of 7 is its last letter", "BS", typedName());
        for (int i = 0; i < 4; i++) {
            Harness.press(c, Canvas.KEY_NUM2);
        }
        pauseTyping();
        assertEquals("past the last letter it wraps", "BSA", typedName());
        Harness.press(c, Canvas.KEY_NUM0);
        assertEquals("0 types a space at once", "BSA ", typedName());
        // The first # removes the space, the second the A.
        Harness.press(c, Canvas.KEY_POUND);
        Harness.press(c, Canvas.KEY_POUND);
        assertEquals("# erases", "BS", typedName());
        for (int i = 0; i < 4; i++) {
            Harness.press(c, Canvas.KEY_NUM7);
        }
        // S is still pending, so this press is a fifth press of 7, which wraps to 7's first letter
        // and types P.
        Harness.press(c, Canvas.KEY_NUM2);
        pauseTyping();
        assertEquals("another digit goes on through the pending key's letters", "BSP", typedName());
        Harness.softKey("Done");
        Harness.softKey("Menu");
    }
}
