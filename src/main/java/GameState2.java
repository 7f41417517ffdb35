/*
 * Base for game scenes: every lifecycle, input and drawing hook is an empty body for subclasses to
 * override, and the three final queries ask the GameCanvas2 singleton about display state. Each
 * hook declares Exception, so overrides may throw any exception and every caller of a hook has to
 * handle it.
 */
import javax.microedition.lcdui.Graphics;

public class GameState2 {

	public static final int BONUS_NONE = 0;
	public static final int BONUS_ONE = 1;
	public static final int BONUS_TWO = 2;
	public static final int BONUS_THREE = 3;

    /* Methods */
    public GameState2() {}
    public void onCreate() throws Exception {}
    public void onDestroy() throws Exception {}
    public void onPause() throws Exception {}
    public void onResume() throws Exception {}
    public void onUpdate() throws Exception {}
    public void onKeyPressed() throws Exception {}
    public void onKeyReleased() throws Exception {}
    public void onShow() throws Exception {}
    public void onHide() throws Exception {}
    public void onStart() throws Exception {}
    public void onStop() throws Exception {}
    public void onFinish() throws Exception {}
    public void onPointerPressed(int x, int y) throws Exception {}
    public void onPointerDragged(int x, int y) throws Exception {}
    public void onPointerReleased(int x, int y) throws Exception {}
    public void onLoad() throws Exception {}
    public void onReset() throws Exception {}
    public void onInit() throws Exception {}
    public void onTick() throws Exception {}
    public void onRender() throws Exception {}
    public void onResize() throws Exception {}
    public void onSave() throws Exception {}
    /**
     * Both drawing hooks receive a clip Rect and do nothing by default, so a subclass that
     * overrides only one leaves the other empty.
     */
    public void draw(Graphics g, Rect clip) throws Exception {}
    public void render(Graphics g, Rect clip) throws Exception {}
    public void onShowNotify() throws Exception {}
    public void onHideNotify() throws Exception {}
    public void onPainted() throws Exception {}
    public void returnToMenu() throws Exception {}
    public void togglePause() throws Exception {}
    /**
     * Key hooks get the raw key code and an action value; the defaults ignore both.
     */
    public void pressKey(int keyCode, int action) throws Exception {}
    public void releaseKey(int keyCode, int action) throws Exception {}
    public void repeatKey(int keyCode, int action) throws Exception {}
    public void moveUp() throws Exception {}
    public void moveDown() throws Exception {}
    public void moveLeft() throws Exception {}
    public void moveRight() throws Exception {}
    public void fire() throws Exception {}
    public void tick() throws Exception {}
    public void releaseLeftKey() throws Exception {}
    public void releaseRightKey() throws Exception {}
    public void stopVertical() throws Exception {}
    public void stopVerticalAlt() throws Exception {}

    public final boolean isActive() {
        // The scene check compares references, so it is true only for this exact instance, and
        // only while the canvas has shown it.
        return GameCanvas2.getInstance().isSceneShown() && GameCanvas2.getInstance().getScene() == this;
    }

    /**
     * Asks the canvas, not this scene, so every scene instance gets the same answer.
     */
    public final boolean isRepaintNeeded() {
        GameCanvas2 c = GameCanvas2.getInstance();
        return c.needsRepaint();
    }

    /**
     * Unlike isActive, this is true whenever the canvas is shown, even if another scene is
     * current.
     */
    public final boolean isShown() {
        GameCanvas2 c = GameCanvas2.getInstance();
        return c.isShown();
    }
}
