/*
 * Checks that Exit ends the Midlet and its game loops. It starts the Midlet, slides left from the
 * first selected item onto Exit and holds the 5 key. It then expects Midlet.destroyed at once and
 * waits until no thread runs a GameCanvas or GameCanvas2 loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Exit, the last item of the main menu. */
public class ExitJobTest {
    private static boolean gameLoopsRunning() {
        // Ten spare slots cover threads started between activeCount and enumerate, which drops any
        // thread that does not fit.
        Thread[] threads = new Thread[Thread.activeCount() + 10];
        int n = Thread.enumerate(threads);
        for (int i = 0; i < n; i++) {
            StackTraceElement[] trace = threads[i].getStackTrace();
            for (int j = 0; j < trace.length; j++) {
                String name = trace[j].getClassName();
                if (trace[j].getMethodName().equals("run") && (name.equals("GameCanvas") || name.equals("GameCanvas2"))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void exitEndsTheMidletAndItsThreads() throws Exception {
        Harness.start();
        assertTrue(gameLoopsRunning());
        Harness.press(GameCanvas.getInstance(), Canvas.KEY_NUM4);
        assertEquals(MainMenu.ITEM_EXIT, Harness.selectedItem());
        Harness.hold(GameCanvas.getInstance(), Canvas.KEY_NUM5);
        assertTrue(Midlet.destroyed);
        Harness.waitFor(new Harness.Check() {
            public boolean holds() {
                return !gameLoopsRunning();
            }
        });
    }
}
