/*
 * MIDlet entry point. The constructor stores the instance and its Display in statics for
 * getInstance and getDisplay, and startApp shows the GameCanvas singleton. destroyApp sets the
 * static destroyed flag, which ends GameCanvas2's run loop, before notifying the platform.
 * pauseApp only reports the paused state and leaves both paused fields alone.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Midlet extends MIDlet implements GameConstants {
    public static boolean started = false;
    public static int counter = 0;
    public static boolean destroyed = false;
    public static boolean paused = false;
    private static Midlet instance = null;
    private static Display display = null;

    /**
     * Constructor
     */
    public Midlet() {
        Utils.log("akim.Midlet()");
        instance = this;
        display = Display.getDisplay(this);
    }

    public static Midlet getInstance() {
        return instance;
    }

    public static Display getDisplay() {
        return display;
    }

    public static void onShown() {
    }

    /**
     * MIDlet#startApp
     */
    protected void startApp() throws MIDletStateChangeException {
        Utils.log("startApp()");
        try {
            Utils.log("_dispaly=" + display);
            // Any Exception while getting or showing the canvas is logged, and startApp returns
            // without throwing.
            display.setCurrent(GameCanvas.getInstance());
        } catch (Exception ex) {
            Utils.log(ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * MIDlet#pauseApp
     */
    protected void pauseApp() {
        Utils.log("pauseApp()");
        notifyPaused();
    }

    /**
     * MIDlet#destroyApp
     */
    protected void destroyApp(boolean force) throws MIDletStateChangeException {
        Utils.log("destroyApp(" + force + ")");
        destroyed = true;
        notifyDestroyed();
    }
}
