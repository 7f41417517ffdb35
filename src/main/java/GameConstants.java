/*
 * Shared constants that classes pick up by implementing the interface: screen geometry, colours,
 * key codes, fonts, item names, checkbox sprites and sound aliases. Every field is implicitly
 * public static final. The image load, sprite creation, font lookups and reads from Constants
 * therefore run once, when the interface is first initialized, and a failure in any of them
 * surfaces there. Many sound names hold the same SoundPlayer object, so anything done through one
 * alias applies to every name sharing it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public interface GameConstants {
    int FIRST_STATE = 1;
    int LEVEL_TWO = 2;
    int LEVEL_THREE = 3;
    int DEFAULT_DIFFICULTY = 1;
    int DEFAULT_SPEED = 1;
    int EXTRA_LIFE_SCORE = 5000;
    int SCREEN_WIDTH = 128;
    int SCREEN_HEIGHT = 127;
    int HALF_WIDTH = SCREEN_WIDTH / 2;
    int CENTER_X = 63;
    int BOTTOM_Y = SCREEN_HEIGHT;
    /**
     * 126, the last row inside the 127-pixel-high screen, whose rows run 0 to 126.
     */
    int GROUND_Y = BOTTOM_Y - 1;
    /**
     * Rect takes left, top, right, bottom; because left and top are 0, passing the width and
     * height gives exclusive right and bottom edges of 128 and 127.
     */
    Rect SCREEN_RECT = new Rect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    int COLOR_WHITE = 0xffffff;
    int COLOR_YELLOW = 0xffff00;
    int COLOR_SHADE_A = 0x40a0a0;
    int COLOR_SHADE_B = 0x202020;
    int COLOR_SHADE_C = 0x404040;
    int ACTION_UP = 1;
    int ACTION_LEFT = 2;
    int ACTION_MENU = 4;
    int ACTION_RIGHT = 8;
    int ACTION_FIRE = 5;
    /**
     * Aliases of the MIDP keypad codes, which equal the digit characters' codes, e.g. KEY_NUM4 is
     * 52; GameCanvas2.toGameAction maps them to directions.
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
    /**
     * TITLE_FONT and NORMAL_FONT are the same Font object as BOLD_MEDIUM_FONT, not separate
     * lookups.
     */
    Font TITLE_FONT = BOLD_MEDIUM_FONT;
    Font NORMAL_FONT = BOLD_MEDIUM_FONT;
    String[] ITEM_NAMES = {"Life or Energy", "Shield", "Rocket", "Mega Fire", "Multi Fire (x2)", "Multi Fire (x3)",
            "Multi Fire (x4)", "Multi Fire (x5)"};
    Image CHECKBOX_IMAGE = Utils.loadImage("/checkboxes.png");
    Sprite[] CHECKBOX_FRAMES = {new Sprite(CHECKBOX_IMAGE, 0, 0, 15, 14),
            new Sprite(CHECKBOX_IMAGE, 15, 0, 15, 14),
            new Sprite(CHECKBOX_IMAGE, 30, 0, 15, 14)};
    /**
     * The only sound built without tone data.
     */
    SoundPlayer SOUND_SILENT = Constants.silentSound;
    /**
     * Each alias below copies the reference from a field declared above it; Java rejects forward
     * references by simple name in these initializers, so a new alias must come after its target.
     */
    SoundPlayer SOUND_BONUS = Constants.bonusSound;
    SoundPlayer SOUND_TICK = Constants.clickSound;// click
    SoundPlayer SOUND_DIE = Constants.dieSound;
    SoundPlayer SOUND_END_LEVEL = Constants.endLevelSound;
    SoundPlayer SOUND_EV = Constants.evSound;
    SoundPlayer SOUND_JERTVA = Constants.jertvaSound;
    SoundPlayer SOUND_START = Constants.startSound;
    SoundPlayer SOUND_WIN_LEVEL = Constants.winLevelSound;
    SoundPlayer SOUND_FIRE0 = Constants.fire0Sound;// fire0
    SoundPlayer SOUND_FIRE1 = Constants.fire1Sound;
    SoundPlayer SOUND_FIRE2 = Constants.fire2Sound;
    SoundPlayer SOUND_NAV = SOUND_START;
    SoundPlayer SOUND_STATE_CHANGE = SOUND_FIRE0; // play FIRE0
    SoundPlayer SOUND_SELECT = SOUND_TICK; // play CLICK
    SoundPlayer SOUND_LEVEL_START = SOUND_SILENT;
    SoundPlayer SOUND_LEVEL_COMPLETE = SOUND_WIN_LEVEL;
    SoundPlayer SOUND_READY = SOUND_START;
    SoundPlayer SOUND_PLAY = SOUND_SILENT;
    SoundPlayer SOUND_DEATH = SOUND_DIE;
    SoundPlayer SOUND_GAME_OVER = SOUND_END_LEVEL;
    SoundPlayer SOUND_VICTORY = SOUND_WIN_LEVEL; // win level
    SoundPlayer SOUND_SILENT_ALT = SOUND_SILENT;
    SoundPlayer SOUND_CATCH = SOUND_BONUS; // BONUS bonus
    SoundPlayer SOUND_HIT = SOUND_TICK;
    SoundPlayer SOUND_SILENT_3 = SOUND_SILENT;
    SoundPlayer SOUND_SILENT_4 = SOUND_SILENT;
    SoundPlayer SOUND_SHIELD_HIT = SOUND_TICK;
    SoundPlayer SOUND_TICK_4 = SOUND_TICK;
    SoundPlayer SOUND_SILENT_5 = SOUND_SILENT;
    SoundPlayer SOUND_TICK_5 = SOUND_TICK;
    /**
     * Four slots with FIRE1 at both index 1 and index 2, so those two indexes play the same
     * player; valid indexes are 0 to 3.
     */
    SoundPlayer[] FIRE_SOUNDS = {SOUND_FIRE0, SOUND_FIRE1, SOUND_FIRE1, SOUND_FIRE2};
    SoundPlayer SOUND_WIN_LEVEL_3 = SOUND_WIN_LEVEL;
    SoundPlayer SOUND_MOVE = SOUND_TICK;
    SoundPlayer SOUND_CHOICE = SOUND_TICK;
    SoundPlayer SOUND_LETTER = SOUND_TICK;
    SoundPlayer SOUND_TOGGLE = SOUND_TICK;
    SoundPlayer SOUND_SUBMIT = SOUND_TICK;
    SoundPlayer SOUND_ALERT = SOUND_EV; // EV
    SoundPlayer SOUND_TICK_11 = SOUND_TICK;
    SoundPlayer SOUND_PLAYER_DOWN = SOUND_DIE;
    SoundPlayer SOUND_GROUND_KILL = SOUND_JERTVA;
    SoundPlayer SOUND_EXPLODE = SOUND_JERTVA;
}
