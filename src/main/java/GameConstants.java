import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Shared constants that classes implement so they can use the names unqualified. The images and
 * sounds here are created when the interface is first initialized.
 */
public interface GameConstants {
    int FIRST_STATE = 1;
    int LEVEL_TWO = 2;
    int LEVEL_THREE = 3;
    int DEFAULT_DIFFICULTY = 1;
    int DEFAULT_SPEED = 1;
    int EXTRA_LIFE_SCORE = 5000;
    int SCREEN_WIDTH = 128;
    /**
     * SCREEN_RECT repeats 128 and 127 as literals; change it together with SCREEN_WIDTH and
     * SCREEN_HEIGHT.
     */
    int SCREEN_HEIGHT = 127;
    int HALF_WIDTH = SCREEN_WIDTH / 2;
    /**
     * 63, one less than HALF_WIDTH (64).
     */
    int CENTER_X = 63;
    /**
     * Equals SCREEN_HEIGHT, 127, so GROUND_Y is 126.
     */
    int BOTTOM_Y = SCREEN_HEIGHT / 1;
    int GROUND_Y = BOTTOM_Y - 1;
    Rect SCREEN_RECT = new Rect(0, 0, 128, 127);
    int COLOR_WHITE = 0xffffff;
    int COLOR_YELLOW = 0xffff00;
    int COLOR_SHADE_A = 0x40a0a0;
    int COLOR_SHADE_B = 0x202020;
    int COLOR_SHADE_C = 0x404040;
    /**
     * UP, LEFT, MENU and RIGHT are distinct single bits. These are this program's own codes, not
     * Canvas game action values.
     */
    int ACTION_UP = 1;
    int ACTION_LEFT = 2;
    int ACTION_MENU = 4;
    int ACTION_RIGHT = 8;
    int ACTION_FIRE = 5;
    /**
     * Used by GameCanvas2.toGameAction to map the numeric keys directly.
     */
    int KEY_4 = Canvas.KEY_NUM4;
    int KEY_6 = Canvas.KEY_NUM6;
    int KEY_2 = Canvas.KEY_NUM2;
    int KEY_8 = Canvas.KEY_NUM8;
    int KEY_5 = Canvas.KEY_NUM5;
    Font SMALL_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    Font BOLD_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    Font MEDIUM_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    Font BOLD_MEDIUM_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    Font LARGE_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    Font BOLD_LARGE_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    String[] ITEM_NAMES = {"Life or Energy", "Shield", "Rocket", "Mega Fire", "Multi Fire (x2)", "Multi Fire (x3)",
            "Multi Fire (x4)", "Multi Fire (x5)"};
    Image CHECKBOX_IMAGE = Log.loadImage("/checkboxes.png");
    /**
     * Three 15 x 14 frames placed side by side in one image, at x 0, 15 and 30.
     */
    Sprite[] CHECKBOX_FRAMES = {new Sprite(CHECKBOX_IMAGE, 0, 0, 15, 14),
            new Sprite(CHECKBOX_IMAGE, 15, 0, 15, 14),
            new Sprite(CHECKBOX_IMAGE, 30, 0, 15, 14)};
    /**
     * The only sound built without a file name.
     */
    Sound SOUND_CLICK = new Sound();
    Sound SOUND_BONUS = new Sound("bonus.mid");
    Sound SOUND_TICK = new Sound("click.mid");// click
    Sound SOUND_DIE = new Sound("diefish.mid");
    Sound SOUND_END_LEVEL = new Sound("endlevel.mid");
    Sound SOUND_EV = new Sound("ev.mid");
    Sound SOUND_JERTVA = new Sound("jertva.mid");
    Sound SOUND_START = new Sound("start.mid"); // - start.mid
    Sound SOUND_WIN_LEVEL = new Sound("winlevel.mid");
    Sound SOUND_FIRE0 = new Sound("fire0.mid");// fire0
    Sound SOUND_FIRE1 = new Sound("fire1.mid");
    Sound SOUND_FIRE2 = new Sound("fire2.mid");
    /**
     * Aliases share one Sound object, so changing the underlying sound changes every alias.
     * SOUND_STATE_CHANGE, for example, is SOUND_FIRE0.
     */
    Sound SOUND_NAV = SOUND_START;
    Sound SOUND_STATE_CHANGE = SOUND_FIRE0; // play FIRE0
    Sound SOUND_SELECT = SOUND_TICK; // play CLICK
    Sound SOUND_MENU_CLICK = SOUND_CLICK;
    Sound SOUND_WIN_SCREEN = SOUND_WIN_LEVEL;
    Sound SOUND_START_GAME = SOUND_START;
    Sound SOUND_CLICK_PAUSE = SOUND_CLICK;
    Sound SOUND_DIE_FISH = SOUND_DIE;
    Sound SOUND_END_LEVEL_2 = SOUND_END_LEVEL;
    Sound SOUND_WIN_LEVEL_2 = SOUND_WIN_LEVEL; // win level
    Sound SOUND_CLICK_ALT = SOUND_CLICK;
    Sound SOUND_BONUS_2 = SOUND_BONUS; // BONUS bonus
    Sound SOUND_TICK_2 = SOUND_TICK;
    Sound SOUND_CLICK_3 = SOUND_CLICK;
    Sound SOUND_CLICK_4 = SOUND_CLICK;
    Sound SOUND_TICK_3 = SOUND_TICK;
    Sound SOUND_TICK_4 = SOUND_TICK;
    Sound SOUND_CLICK_5 = SOUND_CLICK;
    Sound SOUND_TICK_5 = SOUND_TICK;
    /**
     * Four slots with SOUND_FIRE1 at both 1 and 2, so those indices play the same sound.
     */
    Sound[] FIRE_SOUNDS = {SOUND_FIRE0, SOUND_FIRE1, SOUND_FIRE1, SOUND_FIRE2};
    Sound SOUND_WIN_LEVEL_3 = SOUND_WIN_LEVEL;
    Sound SOUND_TICK_6 = SOUND_TICK;
    Sound SOUND_TICK_7 = SOUND_TICK;
    Sound SOUND_TICK_8 = SOUND_TICK;
    Sound SOUND_TICK_9 = SOUND_TICK;
    Sound SOUND_TICK_10 = SOUND_TICK;
    Sound SOUND_EV_2 = SOUND_EV; // EV
    Sound SOUND_TICK_11 = SOUND_TICK;
}
