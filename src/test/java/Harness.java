import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Starts the real Midlet under MicroEmulator's headless host and drives it as the platform does:
 * key events on the shown canvas and soft keys through the commands it shows.
 */
class Harness {
    interface Check {
        boolean holds() throws Exception;
    }

    static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Midlet"});
        waitFor(new Check() {
            public boolean holds() throws Exception {
                return scene() == GameCanvas.STATE_MAIN_MENU && current() == GameCanvas.getInstance();
            }
        });
    }

    static void waitFor(Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    static Displayable current() {
        return Display.getDisplay(Midlet.getInstance()).getCurrent();
    }

    static Object get(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o.getClass(), name).set(o, value);
    }

    private static Field field(Class c, String name) throws Exception {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            return field(c.getSuperclass(), name);
        }
    }

    static int scene() throws Exception {
        return ((Integer) get(GameCanvas.getInstance(), "scene")).intValue();
    }

    static Timer state() throws Exception {
        return (Timer) get(GameScreen.getInstance(), "state");
    }

    static int selectedItem() throws Exception {
        return ((Integer) get(MainMenu.getInstance(), "selected")).intValue();
    }

    static void press(Displayable canvas, int keyCode) throws Exception {
        hold(canvas, keyCode);
        release(canvas, keyCode);
    }

    static void hold(Displayable canvas, int keyCode) throws Exception {
        key(canvas, "keyPressed", keyCode);
    }

    static void release(Displayable canvas, int keyCode) throws Exception {
        key(canvas, "keyReleased", keyCode);
    }

    private static void key(final Displayable canvas, final String event, final int keyCode) throws Exception {
        onEventThread(new Check() {
            public boolean holds() throws Exception {
                Method m = canvas.getClass().getDeclaredMethod(event, new Class[] {int.class});
                m.setAccessible(true);
                m.invoke(canvas, new Object[] {new Integer(keyCode)});
                return true;
            }
        });
    }

    /**
     * Presses the soft key labelled so once the shown screen has it (a canvas changing scenes
     * takes its soft keys away for a moment); fails if it never comes.
     */
    static void softKey(final String label) throws Exception {
        final Method commands = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
        final Method listener = Displayable.class.getDeclaredMethod("getCommandListener", new Class[0]);
        commands.setAccessible(true);
        listener.setAccessible(true);
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            boolean pressed = onEventThread(new Check() {
                public boolean holds() throws Exception {
                    Displayable d = current();
                    Vector v = (Vector) commands.invoke(d, new Object[0]);
                    for (int i = 0; i < v.size(); i++) {
                        Command c = (Command) v.elementAt(i);
                        if (c.getLabel().equals(label)) {
                            ((CommandListener) listener.invoke(d, new Object[0])).commandAction(c, d);
                            return true;
                        }
                    }
                    return false;
                }
            });
            if (pressed) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no soft key " + label + " on " + current());
    }

    /** Runs an event where the platform delivers keys and soft keys, and returns its result. */
    private static boolean onEventThread(final Check event) throws Exception {
        final Object[] result = new Object[1];
        Display.getDisplay(Midlet.getInstance()).callSerially(new Runnable() {
            public void run() {
                try {
                    result[0] = Boolean.valueOf(event.holds());
                } catch (Throwable t) {
                    result[0] = t;
                }
            }
        });
        waitFor(new Check() {
            public boolean holds() {
                return result[0] != null;
            }
        });
        if (result[0] instanceof Throwable) {
            throw new AssertionError(result[0]);
        }
        return ((Boolean) result[0]).booleanValue();
    }

    /** Slides the main menu right to the item and fires it with the 5 key. */
    static void openMenuItem(int item) throws Exception {
        for (int i = 0; i < 8 && selectedItem() != item; i++) {
            press(GameCanvas.getInstance(), Canvas.KEY_NUM6);
        }
        press(GameCanvas.getInstance(), Canvas.KEY_NUM5);
    }

    /** New Game, the chosen ship, Start; returns once the game is in PLAYING. */
    static Timer startGame() throws Exception {
        openMenuItem(MainMenu.ITEM_NEW_GAME);
        softKey("Start");
        waitFor(new Check() {
            public boolean holds() throws Exception {
                return current() == GameCanvas2.getInstance() && state().gameState == GameScreen.STATE_PLAYING;
            }
        });
        // the change to PLAYING hands the scene to the canvas again, which then shows it
        Thread.sleep(100);
        waitFor(new Check() {
            public boolean holds() {
                return GameCanvas2.getInstance().isSceneShown();
            }
        });
        return state();
    }

    /**
     * Holds the game loop between two frames, as GameScreen.saveGame does, so that what the test
     * sets until letLoopGo all lands before the next frame.
     */
    static void holdLoop() throws Exception {
        GameCanvas2.paused = true;
        waitFor(new Check() {
            public boolean holds() {
                return GameCanvas2.pauseAcknowledged;
            }
        });
    }

    /** Lets the held loop go and waits until it has left the hold, so that the next hold is new. */
    static void letLoopGo() throws Exception {
        GameCanvas2.paused = false;
        waitFor(new Check() {
            public boolean holds() {
                return !GameCanvas2.pauseAcknowledged;
            }
        });
    }

    /**
     * Lays an enemy shot with the given damage on the ship while the loop is held. The shield goes
     * off and the falling bonus goes back above the screen (the next frame respawns it there), so
     * the shot hits in the next frame whatever bonus the ship has caught or is about to catch.
     */
    static void shootShip(Timer s, int damage) {
        s.shieldIndex = -1;
        s.bonus.y = 127;
        GameObject shot = new GameObject();
        shot.x = s.player.x;
        shot.y = s.player.y;
        shot.hp = damage;
        s.enemyAmmo.addElement(shot);
    }

    /** Leaves a game with its Menu soft key and waits for the main menu. */
    static void backToMenu() throws Exception {
        softKey("Menu");
        waitFor(new Check() {
            public boolean holds() throws Exception {
                return scene() == GameCanvas.STATE_MAIN_MENU && current() == GameCanvas.getInstance();
            }
        });
    }
}
