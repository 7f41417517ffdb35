/*
 * Main-menu scene that shows one item image in a centre slot between fixed left and right images.
 * Left and right input step selected through the enabled items with wraparound and start a
 * two-frame slide that render draws across the centre rect; the Menu and Pause commands also reach
 * this path through returnToMenu and togglePause. fire acts on the selected item or exits the app.
 * Continue is enabled only while GameScreen.hasSavedGame is true, which is checked again on each
 * onShowNotify; the single instance keeps its selection between visits.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMenu extends GameState2 implements GameAssets, GameConstants {
    public static final int ITEM_NEW_GAME = 0;
    public static final int ITEM_CONTINUE = 1;
    public static final int ITEM_HIGH_SCORES = 2;
    public static final int ITEM_SETTINGS = 3;
    public static final int ITEM_HELP = 4;
    public static final int ITEM_ABOUT = 5;
    public static final int ITEM_EXIT = 6;
    public static final int STATE_LAST = 6;
    public static final int STATE_COUNT = 7;
    public static final int LEFT_ITEM_X = 33;
    public static final int ITEM_Y = 110;
    public static final int RIGHT_ITEM_X = 82;
    public static final int ITEM_Y_ALT = 110;
    public static final int SWIPE_STEPS = 2;
    private int animStep = 0;
    private int animSteps = 0;
    /**
     * Kept equal to the number of true entries in enabled, because setEnabled changes it only when
     * an entry really flips; it starts at 7 to match the all-true loop in the constructor.
     */
    private int enabledCount = STATE_COUNT;
    private boolean[] enabled = new boolean[STATE_COUNT];
    private Rect leftItemRect = new Rect();
    private Rect rightItemRect = new Rect();
    private Rect centerItemRect = new Rect();
    private Rect leftClip = new Rect();
    private Rect rightClip = new Rect();
    private Rect centerClip = new Rect();
    public boolean pressedLeft = false;
    public boolean pressedRight = false;
    private int selected = 0;
    private int previous = 0;
    /**
     * -1 after a left slide, 1 after a right one, 0 otherwise. If slideLeft or slideRight returns
     * early, it stays 0 while startAnimation still runs, and render then draws only the background
     * in the centre for those frames.
     */
    private int slideDirection = 0;
    private long lastTapTime = System.currentTimeMillis();

    private static MainMenu instance = null;

    public static MainMenu getInstance() {
        if (instance == null) {
            instance = new MainMenu();
        }
        return instance;
    }

    private MainMenu() {
        instance = this;

        try {
            for (int i = 0; i < STATE_COUNT; i++) {
                enabled[i] = true;
            }

            leftItemRect.setFromSize(LEFT_ITEM_X, ITEM_Y, MENU_LEFT.getWidth(), MENU_LEFT.getHeight());
            rightItemRect.setFromSize(RIGHT_ITEM_X, ITEM_Y, MENU_RIGHT.getWidth(), MENU_RIGHT.getHeight());

            int imgWidth = MENU_ITEMS[0].getWidth();
            int imgHeight = MENU_ITEMS[0].getHeight();
            // centered between the left and right items
            centerItemRect.setFromSize(
                    leftItemRect.right + (rightItemRect.left - leftItemRect.right - imgWidth) / 2,
                    ITEM_Y + (MENU_LEFT.getHeight() - imgHeight) / 2,
                    imgWidth, imgHeight);
            // Falls back to New Game (0) when there is no saved game.
            select(ITEM_CONTINUE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getItemCount() {
        return 0;
    }

    public void onShowNotify() {
        // If Continue was selected and the save has since gone, select moves the selection back to
        // item 0.
        setEnabled(ITEM_CONTINUE, GameScreen.hasSavedGame());
        select(selected);
        SOUND_NAV.play();
    }

    public void onHideNotify() {
        animSteps = 0;
        animStep = 0;
    }

    public void onShow() {
    }

    public void onPainted() throws Exception {
    }

    public void select(int index) {
        if (index == ITEM_CONTINUE) {
            boolean saved = GameScreen.hasSavedGame();
            setEnabled(ITEM_CONTINUE, saved);
            if (saved) {
                selected = ITEM_CONTINUE;
                previous = ITEM_CONTINUE;
                return;
            }
            selected = 0;
            previous = 0;
            return;
        }
        selected = index;
        previous = index;
    }

    /**
     * previous is updated only when the item being left is enabled, so a slide skipping disabled
     * items remembers where it started. Example with Continue disabled, sliding left from High
     * Scores (2): moveTo(1) saves previous = 2; item 1 is disabled, so moveTo(0) keeps previous at
     * 2, and render slides item 2 out and item 0 in.
     */
    public void moveTo(int i) {
        int prev = selected;
        if (enabled[prev]) {
            previous = prev;
        }
        selected = i;
        slideDirection = 0;
    }

    public void setEnabled(int state, boolean enable) {
        if (enabled[state] != enable) {
            if (enable) {
                enabledCount++;
            } else {
                enabledCount--;
            }
            enabled[state] = enable;
        }
    }

    public void slideLeft() {
        slideDirection = 0;

        // With no enabled item, the do-while below would never stop. With one enabled item that is
        // already selected, there is nowhere to move.
        if (enabledCount <= 0) {
            return;
        }
        if (enabledCount == 1 && enabled[selected]) {
            return;
        }

        do {
            if (selected > 0) {
                moveTo(selected - 1);
            } else {
                moveTo(STATE_LAST);
            }
        } while (!enabled[selected]);
        slideDirection = -1;
    }

    public void slideRight() {
        slideDirection = 0;

        if (enabledCount <= 0) {
            return;
        }
        if (enabledCount == 1 && enabled[selected]) {
            return;
        }

        do {
            if (selected < STATE_LAST) {
                moveTo(selected + 1);
            } else {
                moveTo(0);
            }
        } while (!enabled[selected]);
        slideDirection = 1;
    }

    public void moveLeft() {
        pressLeft();
    }

    /**
     * The Menu command arrives here via GameCanvas2.commandAction and behaves as a left press; the
     * Pause command reaches togglePause, a right press.
     */
    public void returnToMenu() {
        pressLeft();
    }

    public void moveRight() {
        pressRight();
    }

    public void togglePause() {
        pressRight();
    }

    public void releaseLeftKey() {
        releaseLeft();
    }

    public void releaseLeftAlt() {
        releaseLeft();
    }

    public void releaseRightKey() {
        releaseRight();
    }

    public void releaseRightAlt() {
        releaseRight();
    }

    private void releaseLeft() {
        pressedLeft = false;
    }

    private void releaseRight() {
        pressedRight = false;
    }

    /**
     * ITEM_EXIT calls destroyApp(true), which sets Midlet.destroyed and so ends GameCanvas2's
     * loop; the other items hand over to GameCanvas or GameScreen.
     */
    public void fire() {
        SOUND_SELECT.play();
        switch (selected) {
            case ITEM_NEW_GAME:
                GameCanvas.getInstance().setScene(GameCanvas.STATE_PLAYER_SELECT);
                break;
            case ITEM_CONTINUE:
                GameScreen.getInstance().continueGame2();
                break;
            case ITEM_HIGH_SCORES:
                GameCanvas.getInstance().setScene(GameCanvas.STATE_HIGH_SCORES);
                break;
            case ITEM_SETTINGS:
                GameCanvas.getInstance().setScene(GameCanvas.STATE_SETTINGS);
                break;
            case ITEM_HELP:
                GameCanvas.getInstance().setScene(GameCanvas.STATE_HELP);
                break;
            case ITEM_ABOUT:
                GameCanvas.getInstance().setScene(GameCanvas.STATE_ABOUT);
                break;
            case ITEM_EXIT:
                try {
                    Midlet.getInstance().destroyApp(true);
                } catch (MIDletStateChangeException ex) {
                    Utils.log(ex.toString());
                    ex.printStackTrace();
                }
                break;
        }
    }

    private void pressLeft() {
        // The sound plays once on every press and a second time when more than 2000 ms have passed
        // since lastTapTime, which is updated only then.
        if (System.currentTimeMillis() - lastTapTime > 2000) {
            SOUND_STATE_CHANGE.play();
            lastTapTime = System.currentTimeMillis();
        }
        SOUND_STATE_CHANGE.play();
        pressedLeft = true;
        pressedRight = false;
        slideLeft();
        startAnimation();
    }

    private void pressRight() {
        if (System.currentTimeMillis() - lastTapTime > 2000) {
            SOUND_STATE_CHANGE.play();
            lastTapTime = System.currentTimeMillis();
        }
        SOUND_STATE_CHANGE.play();
        pressedLeft = false;
        pressedRight = true;
        slideRight();
        startAnimation();
    }

    /**
     * render advances one step per call, so a slide lasts SWIPE_STEPS rendered frames.
     */
    private void startAnimation() {
        animSteps = SWIPE_STEPS;
        animStep = 0;
    }

    public void render(Graphics g, Rect r) {
        Rect.intersect(r, leftItemRect, leftClip);
        Rect.intersect(r, rightItemRect, rightClip);
        Rect.intersect(r, centerItemRect, centerClip);
        MENU_BACKGROUND.draw(g, 0, 0, 0, 0, r);

        if (animStep < animSteps) {
            Sprite prevSprite = MENU_ITEMS[previous];
            Sprite currentSprite = MENU_ITEMS[selected];

            int imgWidth = currentSprite.getWidth();
            // Both sprites move by the same shift, taken from the new item's width. With width 30
            // and two steps, frame 0 shifts by 0 and frame 1 by 15, then the item is drawn static.
            int shift = imgWidth * animStep / animSteps;
            if (slideDirection < 0) {
                prevSprite.draw(
                        g,
                        centerItemRect.left + shift,
                        centerItemRect.top,
                        0, 0, centerClip);
                currentSprite.draw(
                        g,
                        centerItemRect.left - imgWidth + shift,
                        centerItemRect.top,
                        0, 0, centerClip);
            } else if (slideDirection > 0) {
                prevSprite.draw(
                        g,
                        centerItemRect.left - shift,
                        centerItemRect.top,
                        0, 0, centerClip);
                currentSprite.draw(
                        g,
                        centerItemRect.left + imgWidth - shift,
                        centerItemRect.top,
                        0, 0, centerClip);
            }
            // Advances once per render call, not by time, so the slide's speed follows the loop's
            // frame rate.
            animStep++;
        } else {
            MENU_ITEMS[selected].draw(
                    g,
                    centerItemRect.left,
                    centerItemRect.top,
                    0, 0, centerClip);
        }
    }
}
