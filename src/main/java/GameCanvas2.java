/*
 * Runs the game on one full-screen Canvas, driving a GameState2 scene from its own thread. The
 * constructor registers Menu and Pause commands and starts run(). On each pass while the canvas is
 * shown, the loop calls the scene's onShow on the first pass after setScene and onPainted on the
 * second. It then renders the scene and the heap overlay into the off-screen buffer and requests a
 * repaint, so paint copies the buffer to the screen. Key events are mapped by toGameAction and
 * reach the scene only once the loop has set sceneShown. The static paused and pauseAcknowledged
 * flags let another thread hold the loop at two points and see when it has stopped.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A game canvas that implements backbuffering.
 */
class GameCanvas2 extends Canvas implements Runnable, CommandListener, GameConstants {
    /**
     * Set after an error in the game loop.
     */
    private boolean hadError = false;
    private static GameCanvas2 instance = null;
    /**
     * The current scene.
     */
    private GameState2 scene = null;
    /**
     * Is the canvas visible?
     */
    private boolean visible = true;
    /**
     * Does the canvas need to be repainted?
     */
    public static boolean repaintNeeded = true;
    /**
     * Has onShow been called?
     */
    private boolean sceneShown = false;
    /**
     * Has onPainted been called?
     */
    private boolean scenePainted = false;
    /**
     * The time of the last showHeapInfo request (or Long.MIN_VALUE)
     */
    private long pressTime = Long.MIN_VALUE;
    /**
     * The time when the heap info display started (or Long.MIN_VALUE)
     */
    private long infoTime = Long.MIN_VALUE;
    /**
     * The buffer image.
     */
    public Image buffer = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
    /**
     * Buffer's graphics
     */
    Graphics bufferGraphics = buffer.getGraphics();
    public Command menuCommand;
    public Command pauseCommand;
    private int frameCounter = 0;
    /**
     * Used to stop things from running in background.
     */
    public static volatile boolean paused = false;
    /**
     * Set true by the loop thread just before it spins while paused, and back to false at the top
     * of the next pass once paused has cleared.
     */
    public static volatile boolean pauseAcknowledged = false;
    public static Timer timer = new Timer();

    /**
     * Menu maps to returnToMenu and Pause to togglePause. Any exception, including a null scene,
     * is logged here.
     */
    @Override
    public void commandAction(final Command command, final Displayable d) {
        try {
            if (command == menuCommand) scene.returnToMenu();
            else if (command == pauseCommand) scene.togglePause();
        } catch (final Exception e) {
            Utils.log(e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Field initializers have already created buffer and bufferGraphics when this body runs, so
     * the thread started below can render at once; it draws nothing until setScene supplies a
     * scene.
     */
    public GameCanvas2() {
        menuCommand = new Command("Menu", Command.OK, 1);
        pauseCommand = new Command("Pause", Command.BACK, 1);
        addCommand(menuCommand);
        addCommand(pauseCommand);
        setCommandListener(this);

        // A new thread inherits its creator's priority, so the loop starts at maximum priority and
        // drops to the minimum only after start returns.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        final Thread th = new Thread(this);
        th.start();

        th.setPriority(Thread.MIN_PRIORITY);
    }

    public static synchronized GameCanvas2 getInstance() {
        if (instance == null) {
            instance = new GameCanvas2();
        }
        return instance;
    }

    public void setActive(final boolean is) {
    }

    /**
     * Starts the heap display, which renderHeapInfo shows for 1000 ms, and records the request
     * time. updateHeapInfoTimeout clears it 500 ms later.
     */
    public void showHeapInfo() {
        infoTime = pressTime = System.currentTimeMillis();
        repaintNeeded = true;
    }

    public boolean isVisibleFlag() {
        return visible;
    }

    public boolean needsRepaint() {
        return repaintNeeded;
    }

    public boolean isSceneShown() {
        return sceneShown;
    }

    public boolean isScenePainted() {
        return scenePainted;
    }

    public GameState2 getScene() {
        return scene;
    }

    /**
     * Removes both commands, then hides the old scene, then clears sceneShown and scenePainted so
     * the loop calls onShow and then onPainted on the new one. A failure in either scene callback
     * is logged and the swap still completes. setScene(null) leaves the canvas without commands,
     * and the finally logs memory figures whatever happens.
     */
    public void setScene(final GameState2 s) {
        try {
            removeCommand(menuCommand);
            removeCommand(pauseCommand);
            Runtime.getRuntime().gc();
            if (scene != null) {
                try {
                    scene.onHideNotify();
                } catch (final Exception e) {
                    Utils.log(e.toString());
                    e.printStackTrace();
                }
            }
            scene = s;
            // Clearing sceneShown also makes the key handlers drop input until the loop has begun
            // showing the new scene.
            sceneShown = false;
            scenePainted = false;

            Utils.log("setScene " + scene);
            repaintNeeded = true;
            Runtime.getRuntime().gc();
            if (scene != null) {
                try {
                    addCommand(menuCommand);
                    addCommand(pauseCommand);
                    scene.onShowNotify();
                } catch (final Exception e) {
                    Utils.log(e.toString());
                    e.printStackTrace();
                }
            }
        } finally {
            Utils.log(" free=" + Runtime.getRuntime().freeMemory() + " total=" + Runtime.getRuntime().totalMemory());
        }
    }

    /**
     * Keypad 4, 6, 2, 8 and 5 become LEFT, RIGHT, UP, DOWN and FIRE whatever the device mapping.
     * Star becomes 0, which matches no action case, so it acts only through the KEY_STAR keyCode
     * branch. Other codes go to getGameAction, which throws IllegalArgumentException for an
     * invalid code; the handlers catch and log it.
     */
    private int toGameAction(final int keyCode) {
        return keyCode == KEY_4 ? Canvas.LEFT
                : keyCode == KEY_6 ? Canvas.RIGHT
                : keyCode == KEY_2 ? Canvas.UP
                : keyCode == KEY_8 ? Canvas.DOWN
                : keyCode == KEY_5 ? Canvas.FIRE
                : keyCode == KEY_STAR ? 0
                : getGameAction(keyCode);
    }

    protected void showNotify() {
        visible = true;
    }

    protected void hideNotify() {
        visible = false;
    }

    /**
     * sceneShown is checked again after each scene call, because a setScene during that call
     * clears it; the rest of the event is then dropped instead of reaching the new scene before
     * its onShow. Each press ends with one scene.tick on top of the loop's frames.
     */
    protected void keyPressed(final int keyCode) {
        if (!sceneShown) return;
        try {
            final int action = toGameAction(keyCode);
            scene.pressKey(keyCode, action);
            if (sceneShown) switch (action) {
                case Canvas.UP:
                    scene.moveUp();
                    break;
                case Canvas.LEFT:
                    scene.moveLeft();
                    break;
                case Canvas.RIGHT:
                    scene.moveRight();
                    break;
                case Canvas.FIRE:
                    scene.fire();
                    break;
                case Canvas.DOWN:
                    scene.moveDown();
                    break;
            }
            if (sceneShown) switch (keyCode) {
                case KEY_STAR:
                    SoundPlayer.toggle();
                    break;
            }
            if (sceneShown) scene.tick();
        } catch (final Exception e) {
            Utils.log(e.toString());
            e.printStackTrace();
        }
    }

    protected void keyReleased(final int keyCode) {
        if (!sceneShown) return;
        try {
            final int action = toGameAction(keyCode);
            scene.releaseKey(keyCode, action);
            if (sceneShown) switch (action) {
                case Canvas.UP:
                    scene.stopVertical();
                    break;
                case Canvas.LEFT:
                    scene.releaseLeftKey();
                    break;
                case Canvas.RIGHT:
                    scene.releaseRightKey();
                    break;
                case Canvas.FIRE:
                    scene.onKeyReleased();
                    break;
                case Canvas.DOWN:
                    scene.stopVerticalAlt();
                    break;
            }
            if (sceneShown) switch (keyCode) {
                case KEY_STAR:
            }
        } catch (final Exception e) {
            Utils.log(e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Reports the repeat, then replays the whole press path, so each repeat event also re-sends
     * the move or fire call and one tick.
     */
    protected void keyRepeated(final int keyCode) {
        if (!sceneShown) return;
        try {
            final int action = toGameAction(keyCode);
            scene.repeatKey(keyCode, action);
            if (sceneShown) keyPressed(keyCode);
        } catch (final Exception e) {
            Utils.log(e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Copies the back buffer to the screen.
     */
    protected void paint(final Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private void renderFrame(final Graphics g) throws Exception {
        renderHeapInfo(g);
    }

    private void updateHeapInfoTimeout() throws Exception {
        // The MIN_VALUE test comes first because now minus Long.MIN_VALUE overflows to a negative
        // number. Example: a request at 10000 ms is cleared on the first pass after 10500 ms,
        // which also asks for a repaint.
        if (pressTime != Long.MIN_VALUE && System.currentTimeMillis() - pressTime > 500) {
            pressTime = Long.MIN_VALUE;
            repaintNeeded = true;
            repaint();
        }
    }

    private void renderHeapInfo(final Graphics g) throws Exception {
        try {
            // The MIN_VALUE test is required: now minus Long.MIN_VALUE overflows to a negative
            // value, never above 1000, and without the test the overlay would be drawn forever.
            // While idle, this branch runs every frame.
            if (infoTime == Long.MIN_VALUE || System.currentTimeMillis() - infoTime > 1000) {
                infoTime = Long.MIN_VALUE;
                repaintNeeded = true;
                repaint();
                return;
            }

            Utils.resetClip(g);
            g.setFont(SMALL_FONT);
            g.setColor(0);
            g.fillRect(54, 0, 55, 15);
            g.setColor(COLOR_WHITE);
            // Sizes round up to whole kilobytes, total first and free second: 2,000,000 bytes
            // gives (2,000,000 + 1023) / 1024 = 1954.
            Utils.drawText(Long.toString((Runtime.getRuntime().totalMemory() + 1023) / 1024) + "K/"
                    + Long.toString((Runtime.getRuntime().freeMemory() + 1023) / 1024) + "K    ", g, 57, 0, 0, COLOR_WHITE);
        } catch (final Exception e) {
            throw new Exception(">render_heap_info " + e.toString());
        }
    }

    /**
     * Main game loop.
     */
    public void run() {
        // Runs until destroyApp sets Midlet.destroyed. A return below ends the thread for good;
        // after an error the loop waits a second and carries on.
        while (!Midlet.destroyed) {
            // First pause point: the loop reports pauseAcknowledged and spins until paused clears;
            // both fields are volatile, so the spinning thread sees the other thread's writes.
            if (paused) pauseAcknowledged = true;
            while (paused) {}
            pauseAcknowledged = false;
            if (isShown()) {
                if (hadError) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        Utils.log(ex.toString());
                        ex.printStackTrace();
                    }
                    hadError = false;
                }

                try {
                    // Stop the loop when there is no scene
                    if (scene == null) return;

                    // Update the heap info
                    try {
                        // This continue still runs the finally's repaint but skips the 25 ms sleep
                        // at the bottom; the one-second wait triggered by hadError takes its
                        // place.
                        updateHeapInfoTimeout();
                    } catch (final Exception e) {
                        hadError = true;
                        e.printStackTrace();
                        continue;
                    }

                    // Handle onShow
                    try {
                        // The first pass after setScene calls onShow and renders; the second calls
                        // onPainted, so onPainted follows one full pass that tried to render. Each
                        // flag is set before its callback, so a callback that throws is logged and
                        // not retried.
                        if (!sceneShown) {
                            sceneShown = true;
                            Utils.log("onShow " + scene);
                            scene.onShow();
                        } else if (!scenePainted) {
                            scenePainted = true;
                            final GameState2 oldScene = scene;
                            Utils.log("onPainted " + scene);
                            scene.onPainted();
                            // if the scene changed when we painted it, the next pass shows it
                            if (scene != oldScene) continue;
                        }
                    } catch (final Exception e) {
                        Utils.log(e.toString());
                        e.printStackTrace();
                    }

                    // Render the scene
                    try {
                        // Second pause point, just before drawing into the buffer, so a pause
                        // raised during onShow or onPainted still holds the loop before rendering.
                        if (paused) pauseAcknowledged = true;
                        while (paused) {}
                        scene.render(bufferGraphics, SCREEN_RECT);
                        renderFrame(bufferGraphics);
                    } catch (final Exception e) {
                        hadError = true;
                        e.printStackTrace();
                        continue;
                    }

                    // Cleared only after a frame has rendered without error; showHeapInfo, the
                    // heap timeout and setScene set it again.
                    if (sceneShown) {
                        repaintNeeded = false;
                    }
                } finally {
                    // Runs on every exit from the block, including the return and continue paths,
                    // so the last buffer reaches the screen.
                    repaint();
                    Thread.yield();
                }
                repaint();
            }

            // Give a little time to other threads
            try {
                Thread.yield();
                // The sleep bounds the loop: with 15 ms of rendering, a pass takes about 40 ms,
                // roughly 25 frames per second.
                Thread.sleep(25);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
