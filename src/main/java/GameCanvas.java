/*
 * Drives every non-gameplay screen of a MIDP game on one Canvas: splash, main menu, player select,
 * name entry, high scores, settings, help and about. The constructor starts a thread whose run()
 * holds the splash for at least 3 s while assets load, then calls render, repaint and
 * serviceRepaints roughly every 25 ms until Midlet.destroyed. Key events and soft commands are
 * routed by the current scene to the press* methods and goBack, which change per-scene state and
 * may set needsRedraw. render() then paints into GameCanvas2's shared buffer, either in full or
 * only the changed items, and paint() copies that buffer to the screen. setScene swaps soft
 * commands and, when leaving high scores or settings, writes dirty data to RecordStores that each
 * hold a single record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Used through getInstance; it is its own CommandListener for soft keys and its own Runnable,
 * whose run() is the splash-then-render loop.
 */
public class GameCanvas extends Canvas implements Runnable, GameAssets,
		CommandListener {

	private static GameCanvas instance = null;

	// Game states
	public static final int STATE_PLAYER_SELECT = -2;
	/**
	 * Scene ids are compared in the switches of setScene, the key handlers and render; the field
	 * scene holds the current one.
	 */
	public static final int STATE_SPLASH = -1;
	public static final int STATE_MAIN_MENU = 0;
	public static final int STATE_NAME_ENTRY = 1;
	public static final int STATE_HIGH_SCORES = 2;
	public static final int STATE_SETTINGS = 3;
	public static final int STATE_HELP = 4;
	public static final int STATE_ABOUT = 5;
	public static final int STATE_GAME = 6;

	// Game state
	private int scene = STATE_SPLASH;

	// Game flow
	private boolean ready = true;
	/**
	 * Starts true, is cleared by showNotify and set again by hideNotify; render() paints nothing
	 * but the splash while it is true.
	 */
	private boolean hidden = true;
	/**
	 * Requests a full repaint of the current scene; render() clears it only when it was already
	 * set before that frame's painting began.
	 */
	private boolean needsRedraw = true;

	/**
	 * selectedPlayer indexes playerAnimations; previousPlayer is the row paintPlayerSelect must
	 * repaint as unselected on an incremental frame.
	 */
	public int selectedPlayer = 0;
	public int previousPlayer = 0;

	// Main menu

	// Main menu items
	public static final int MENU_NONE = -1;
	/**
	 * Rows are drawn with MENU_LABELS[menuOffset + row], so with menuOffset 1 and menuCount 6,
	 * rows 0..5 show "New Game" through "Exit" and the Continue label is never reached.
	 */
	public static final int MENU_CONTINUE = 0;
	public static final int MENU_NEW_GAME = 1;
	public static final int MENU_HIGH_SCORES = 2;
	public static final int MENU_SETTINGS = 3;
	public static final int MENU_HELP = 4;
	public static final int MENU_ABOUT = 5;
	public static final int MENU_EXIT = 6;

	// Labels
	private static String[] MENU_LABELS = { "Continue", "New Game",
			"High Scores", "Settings", "Help", "About", "Exit", };
	
	// if paused game is present - grants ability to contine.
	public int menuOffset = 0;
	// Number of valid menu items
	private int menuCount = 0;

	// Need to know for redraw
	public int previousMenuIndex = 0;
	// Selected menu item
	public int menuIndex = MENU_CONTINUE;

	/**
	 * Set to -1 by pressUp and to 1 by a down press in player select.
	 */
	public int playerDirection = 0;

	// Highlight box
	public boolean leftHeld = false;
	/**
	 * Set when up or down moves the player selection and cleared by keyReleased; paintMenu uses
	 * them to pick the lit colour for the side boxes.
	 */
	public boolean rightHeld = false;

	// High Scores

	// High scores store
	public static final String HIGH_SCORES_STORE = "HIGHSCORES";
	/**
	 * highScoresLoaded stops repeated store reads once a load succeeds. highScoresDirty is set by
	 * insertHighScore, checked when leaving the high-score scene, and cleared only by a successful
	 * save.
	 */
	private boolean highScoresLoaded = false;
	private boolean highScoresDirty = false;

	// Number of high score entries
	public static final int HIGH_SCORE_COUNT = 8;

	// High score names {8}
	private static String[] highScoreNames = new String[HIGH_SCORE_COUNT];

	// High score values {8}
	private static int[] highScoreScores = new int[HIGH_SCORE_COUNT];

	// New high score index
	private int newScoreRank = -1;
	/**
	 * newScoreRank is the row paintHighScores highlights, with -1 meaning none; it is reset by
	 * submitScore and when leaving the high-score scene. currentScore is set by submitScore and
	 * stored by insertHighScore.
	 */
	private int currentScore = 0;

	// Settings

	// Settings store
	private static String SETTINGS_STORE = "SETTINGS";
	/**
	 * Becomes true only after a full read of an existing store, so entering the settings scene
	 * retries the load while it is false.
	 */
	private boolean settingsLoaded = false;

	/**
	 * Set by any settings change, including toggleSound; saveSettings clears it on success.
	 */
	private boolean settingsDirty = false;

	// Current difficulty
	private int difficulty = 0; // 0, 1, 2 = easy, medium, hard
	// Current selection
	private int settingsSelection = 0;

	private boolean autoFire = false;

	// Settings labels
	private static String[] SETTINGS_LABELS = { "Easy", "Medium", "Hard",
			"Sound", "Auto Fire" };
	/**
	 * Five rows in a fixed order: 0 to 2 select the difficulty, 3 is sound and 4 is auto fire.
	 * Both pressSelect and paintSettingsRow depend on that order.
	 */
	private int settingsCount = SETTINGS_LABELS.length;

	// Help

	// Help frame
	private static Rect helpFrame = new Rect(5, 33, 126, 110);

	// Help pages
	private static int helpPageCount = 4;

	// Current page
	private int helpPage = 0;

	// Name entry

	// Game over message
	private String gameOverMessage = "";

	// Enterable characters
	private static final String NAME_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ <";

	// Cursor position
	private int cursorColumn = 0;
	/**
	 * The name grid is 7 columns by 4 rows over NAME_CHARS, with character index column + row * 7.
	 * For example, column 2, row 1 gives index 9, 'J'. The last cell (6,3) holds '<' and erases
	 * instead of typing.
	 */
	private int cursorRow = 0;

	// Previous position
	private int lastCursorColumn = 0;
	/**
	 * Where the highlight was before the last move, so an incremental paint can draw over the old
	 * box.
	 */
	private int lastCursorRow = 0;

	// Text location
	private final int textX = 18;
	/**
	 * Left edge and top of the typed name line inside the black strip paintNameEntry clears.
	 */
	private final int textY = 45;

	// Grid location
	private final int gridX = 20;
	/**
	 * Centre of the top-left grid cell; cells are 14 px apart in both directions.
	 */
	private final int gridY = 67;

	// Player name
	private final StringBuffer playerName = new StringBuffer("");

	// Name length cap
	private final int maxNameLength = 8;

	public boolean busy = false;

	/**
	 * Indexed by digit key; a digit with a letter group cycles through it. "0" yields a single
	 * space and "1" has no letters.
	 */
	private static final String[] KEYPAD_LETTERS = { " ", "", "ABC", "DEF",
			"GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ" };

	// Pending key
	private int pendingKey = -1;
	/**
	 * pendingKey is -1 when no letter is being cycled; otherwise pendingLetter indexes
	 * KEYPAD_LETTERS[pendingKey].
	 */
	private int pendingLetter = -1;

	// Last key time
	private long lastKeyTime = Long.MIN_VALUE;

	// Utility buffer
	final StringBuffer nameBuffer = new StringBuffer();

	// Canvas graphics

	// Mutable image for back buffer
	private Image backBuffer;

	// Dirty sprites
	private int dirtyCount = 0;
	/**
	 * One hundred Rects preallocated by the constructor. paintLogo redraws the logo clipped to the
	 * first dirtyCount of them, then resets the count.
	 */
	private final Rect[] dirtySprites = new Rect[100];

	// Splash logo
	private Sprite logoSprite = new Sprite(Utils.loadImage("/logo.png"), 0, 0, 128, 127);


	/**
	 * Decided once at construction by whether the "/publisher" resource exists; paintAbout chooses
	 * its layout from it.
	 */
	public final boolean showPublisher = Utils.resourceExists(getClass(),
			"/publisher");

	// Commands
	private Command menuCommand = new Command("Menu", Command.BACK, 1);
	/**
	 * Menu and Done are BACK commands routed to goBack; Start, Select and Change are OK commands
	 * routed to pressSelect.
	 */
	private Command startCommand = new Command("Start", Command.OK, 1);
	private Command selectCommand = new Command("Select", Command.OK, 1);
	private Command changeCommand = new Command("Change", Command.OK, 1);
	private Command doneCommand = new Command("Done", Command.BACK, 1);

	/**
	 * Commands are matched by identity, so any command other than menuCommand or doneCommand acts
	 * as a select.
	 */
	@Override
	public void commandAction(Command c, Displayable d) {
		if (c == menuCommand || c == doneCommand) {
			goBack();
		} else {
			pressSelect();
		}
	}

	/**
	 * Initialisation order matters: buffers and score arrays are set up and settings are read
	 * before the loading thread starts. Any exception is logged and leaves a partly initialised
	 * canvas.
	 */
	public GameCanvas() {
		super();
		setCommandListener(this); // For software keys
		try {
			backBuffer = Image.createImage(128, 127);
			// Initialize dirty rectangles
			for (int i = 0; i < dirtySprites.length; i++) {
				dirtySprites[i] = new Rect();
			}
			// Initialize scores
			for (int i = 0; i < HIGH_SCORE_COUNT; i++) {
				// The score arrays are static, so building a canvas resets them to empty names and
				// zeros; until a store is loaded, any positive score beats the eighth slot.
				highScoreNames[i] = "";
				highScoreScores[i] = 0;
			}
			
			// Init settings
			loadSettings();
			setScene(STATE_SPLASH);

			
			// Init loading thread
			new Thread(this).start(); // Start loading thread
			setScene(STATE_SPLASH);
		} catch (Exception e) {
			Utils.log(e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Creates the canvas on first call, which also starts its loading thread; later calls return
	 * the same object.
	 */
	public static GameCanvas getInstance() {
		if (instance == null) {
			instance = new GameCanvas();
		}
		return instance;
	}

	// State management

	public void setScene(int newScene) {
		// Remove previous commands
		try {
			// Every scene change first strips all five commands and then adds only the ones the
			// new scene needs; MIDP ignores removing a command that is not present.
			removeCommand(menuCommand);
			removeCommand(startCommand);
			removeCommand(selectCommand);
			removeCommand(changeCommand);
			removeCommand(doneCommand);
		} catch (Exception e) {
		}

		// Collects garbage and logs free and total memory before and after each transition.
		System.gc();
		Utils.log("mem:  " + Runtime.getRuntime().freeMemory() + "/"
				+ Runtime.getRuntime().totalMemory());

		// Check if state is unloading
		switch (scene) {
		// This switch reads the outgoing scene, so it must run before scene is overwritten below;
		// it saves dirty high scores or settings on the way out.
		case STATE_HIGH_SCORES:
			if (highScoresDirty) {
				saveHighScores();
			}
			newScoreRank = -1;
			break;
		case STATE_SETTINGS:
			if (settingsDirty) {
				saveSettings();
			}
			break;
		}

		// Change scene
		switch (newScene) {
		case STATE_PLAYER_SELECT:
			addCommand(startCommand);
			addCommand(menuCommand);
			break;
			
		case STATE_SPLASH:
			GameConstants.SOUND_NAV.play();
			break;
		case STATE_MAIN_MENU:
			// With a saved game the list starts at Continue and shows all seven labels; without
			// one it starts at New Game and shows six.
			if (GameScreen.hasSavedGame()) {
				// Show continue option
				menuOffset = MENU_CONTINUE;
				menuCount = MENU_LABELS.length;
			} else {
				// Skip continue option
				menuOffset = MENU_NEW_GAME;
				menuCount = MENU_LABELS.length - 1;
			}
			addCommand(selectCommand);
			MainMenu.getInstance().onShowNotify();

			break;
		case STATE_NAME_ENTRY:
			// Every entry into name entry begins with an empty name; the cursor position is kept
			// from the last visit.
			playerName.setLength(0);
			addCommand(selectCommand);
			addCommand(doneCommand);
			break;
		case STATE_HIGH_SCORES:
			// Loads from the store only until a load has succeeded.
			if (!highScoresLoaded) {
				loadHighScores();
			}
			addCommand(menuCommand);
			break;
		case STATE_SETTINGS:
			if (!settingsLoaded) {
				loadSettings();
			}
			addCommand(changeCommand);
			addCommand(menuCommand);
			break;
		case STATE_HELP:
			addCommand(menuCommand);
			break;
		case STATE_ABOUT:
			addCommand(menuCommand);
			break;
		}
		// Update state
		scene = newScene;

		// Invalidate filed graphics
		needsRedraw = true;

		// idle GC
		System.gc();

		Utils.log("mem:  " + Runtime.getRuntime().freeMemory() + "/"
				+ Runtime.getRuntime().totalMemory());

	}

	protected void keyPressed(int keyCode) {
		// Name entry compares raw key codes against getKeyCode so that digit keys still arrive as
		// digits for multi-tap input; other scenes go through Utils.mapKey.
		if (scene == STATE_NAME_ENTRY) {
			// Cursor left
			if (keyCode == getKeyCode(LEFT)) {
				pressLeft();
			} else if (keyCode == getKeyCode(RIGHT)) {
				// Cursor right
				pressRight();
			} else if (keyCode == getKeyCode(UP)) {
				pressUp();
			} else if (keyCode == getKeyCode(DOWN)) {
				pressDown();
				// Select
			} else if (keyCode == getKeyCode(FIRE)) {
				pressSelect();
			} else {
				switch (keyCode) {
				case '#': // Erase
					if (playerName.length() > 0) {
						playerName.deleteCharAt(playerName.length() - 1);
					}
					break;
				case '*': // Toggle sound
					toggleSound();
					break;
				}
			}

			// Player name length cap
			if (playerName.length() < maxNameLength) {
				// Roll input for numeric pad
				if (keyCode >= '0' && keyCode <= '9') {
					// Start new pending key
					if (pendingKey == -1) {
						// First digit of a new letter. For example, "2" sets pendingKey 2 and
						// pendingLetter 0 ('A') and waits; "0" has one character and commits the
						// space at once; "1" has none and calls commitPendingKey with nothing
						// pending, so nothing is typed.
						int i = keyCode - '0';
						int keyValueCount = KEYPAD_LETTERS[i].length();
						// Set pending key
						if (keyValueCount > 0) {
							pendingKey = i;
							// Set current letter index
							pendingLetter = 0;
							// Commit single character
							if (keyValueCount == 1) {
								commitPendingKey();
							}
						} else {
							// Immediate commit
							commitPendingKey();
						}
					} else
					// Next letter for pending key
					{
						// A further digit while a letter is pending advances the pending letter.
						// It wraps to 0 after the last letter of the pending key's group.
						int keyValueCount = KEYPAD_LETTERS[pendingKey]
								.length();
						// Example: with "7" pending at 'S' (index 3, the last of PQRS), another
						// digit wraps back to 'P'.
						if (keyValueCount > 0) {
							// Rool letter for pending key
							if (pendingLetter == keyValueCount - 1) {
								// Start over
								pendingLetter = 0;
							} else {
								// Move to next letter
								pendingLetter++;
							}
						}
					}
					// Restarts the 500 ms window after which paintNameEntry commits the pending
					// letter.
					lastKeyTime = System.currentTimeMillis();
				}
			}
		} else {
			// Figure logical key
			boolean handled = true;
			// The other scenes act on logical keys. DOWN is handled inline here rather than
			// through pressDown, and its settings branch does not force an immediate render the
			// way pressDown does.
			switch (Utils.mapKey(keyCode, this)) {
			case UP:
				pressUp();
				break;
			case DOWN:
				switch (scene) {
				case STATE_PLAYER_SELECT:
					previousPlayer = selectedPlayer;
					// Next option
					if (selectedPlayer < playerAnimations.length - 1) {
						selectedPlayer++;
					} else {
						// Jump to first
						selectedPlayer = 0;
					}
					playerDirection = 1;
					rightHeld = true;
					GameConstants.SOUND_STATE_CHANGE.play();
					break;

				case STATE_NAME_ENTRY:
					lastCursorColumn = cursorColumn;
					lastCursorRow = cursorRow;
					if (cursorRow == 3) {
						// Jump to first row
						cursorRow = 0;
					} else {
						// Next row
						cursorRow++;
					}
					GameConstants.SOUND_MOVE.play();
					break;
				case STATE_SETTINGS:
					// Next option
					if (settingsSelection == settingsCount - 1) {
						// Jump to first
						settingsSelection = 0;
					} else {
						settingsSelection += 1;
					}
					GameConstants.SOUND_CHOICE.play();
					System.out.println("selct in press" + settingsSelection);
					break;
				case STATE_HELP:
					needsRedraw = true;
					// Help pages clamp rather than wrap, so with four pages, page 3 stays on 3.
					helpPage = Math.min(helpPageCount - 1, helpPage + 1);
					break;
				}
				// down
				break;
			case LEFT:
				pressLeft();
				break;
			case RIGHT:
				pressRight();
				break;
			case FIRE:
				pressSelect();
				break;
			// Only keys with no logical mapping reach the '*' sound toggle below.
			default:
				handled = false;
				break;
			}
			// Game keys
			if (!handled) {
				switch (keyCode) {
				case '*':
					toggleSound();
					break;
				}
			}
		}

		System.out.println("key pressed");
	}

	/**
	 * Releasing up or down in player select or the main menu clears the held flags, which returns
	 * the side boxes to their unlit colour.
	 */
	protected void keyReleased(int keyCode) {
		int key = Utils.mapKey(keyCode, this);

		switch (scene) {
		case STATE_PLAYER_SELECT:
		case STATE_MAIN_MENU:
			switch (key) {
			case DOWN:
				rightHeld = false;

				break;
			case UP:
				leftHeld = false;
				break;
			}
			break;
		}

	}
	
	/**
	 * Appends the pending letter only while the name is under eight characters, but clears
	 * pendingKey either way, so a letter pending at the cap is dropped. pendingLetter is left as
	 * is and reset by the next first press.
	 */
	private void commitPendingKey() {
		
		if (pendingKey != -1) {
			
			if (playerName.length() < maxNameLength) {
			playerName.append(KEYPAD_LETTERS[pendingKey]
					.charAt(pendingLetter));
		}
				// Clear pending for next round
		pendingKey = -1;
	}
	}

	/**
	 * A held key repeats the whole press handling; in name entry a held digit keeps cycling
	 * letters and pushes back the commit timeout.
	 */
	protected void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	/**
	 * In the main menu, movement is delegated to MainMenu; in name entry the column wraps from 0
	 * to 6.
	 */
	private void pressLeft() {
		Utils.log("press_left()");
		switch (scene) {

		case STATE_MAIN_MENU:
			MainMenu.getInstance().moveLeft();
			break;
		case STATE_NAME_ENTRY:
			lastCursorColumn = cursorColumn;
			lastCursorRow = cursorRow;
			// Previous column
			if (cursorColumn <= 0) {
				cursorColumn = 6;
			} else {
				cursorColumn--;
			}
			GameConstants.SOUND_MOVE.play();
			break;
		}
	}
	/**
	 * Column 6 wraps to 0; the previous cell is remembered for the incremental highlight erase.
	 */
	private void pressRight() {
		Utils.log("press_right()");
		switch (scene) {
		case STATE_MAIN_MENU:
			MainMenu.getInstance().moveRight();
			break;
		case STATE_NAME_ENTRY:
			lastCursorColumn = cursorColumn;
			lastCursorRow = cursorRow;
			if (cursorColumn == 6) {
				cursorColumn = 0;
			} else {
				// Move right
				cursorColumn += 1;
			}

			GameConstants.SOUND_MOVE.play();
			break;

		}
	}

	/**
	 * In player select, index 0 wraps to the last animation; rows wrap from 0 to 3 in name entry
	 * and from the first to the last option in settings.
	 */
	private void pressUp() {
		switch (scene) {
		case STATE_PLAYER_SELECT:
			previousPlayer = selectedPlayer;
			if (selectedPlayer > 0) {
				selectedPlayer--;
			} else {
				// Jump to last option
				selectedPlayer = playerAnimations.length - 1;
			}
			playerDirection = -1;
			leftHeld = true;
			GameConstants.SOUND_STATE_CHANGE.play();
			break;
		case STATE_NAME_ENTRY:
			lastCursorColumn = cursorColumn;
			lastCursorRow = cursorRow;
			// Previous row
			if (cursorRow <= 0) {
				cursorRow = 3;
			} else {
				cursorRow--;
			}
			GameConstants.SOUND_MOVE.play();
			break;
		case STATE_SETTINGS:
			// Previous option
			if (settingsSelection <= 0) {
				// Jump to last option
				settingsSelection = settingsCount - 1;
			} else {
				settingsSelection -= 1;
			}
			GameConstants.SOUND_CHOICE.play();
			break;
		case STATE_HELP:
			needsRedraw = true;
			helpPage = Math.max(0, helpPage - 1);
			break;
		}
	}

	/**
	 * The settings branch renders and flushes a frame immediately instead of waiting for the
	 * loop's next frame.
	 */
	private void pressDown() {
		switch (scene) {
		case STATE_PLAYER_SELECT:
			previousPlayer = selectedPlayer;
			// Next option
			if (selectedPlayer < playerAnimations.length - 1) {
				selectedPlayer++;
			} else {
				// Jump to first
				selectedPlayer = 0;
			}
			playerDirection = 1;
			rightHeld = true;
			GameConstants.SOUND_STATE_CHANGE.play();
			break;
		case STATE_NAME_ENTRY:
			lastCursorColumn = cursorColumn;
			lastCursorRow = cursorRow;
			if (cursorRow == 3) {
				// Jump to first row
				cursorRow = 0;
			} else {
				// Next row
				cursorRow++;
			}
			GameConstants.SOUND_MOVE.play();
			break;
		case STATE_SETTINGS:
			// Next option
			if (settingsSelection == settingsCount - 1) {
				// Jump to first
				settingsSelection = 0;
			} else {
				settingsSelection += 1;
			}
			GameConstants.SOUND_CHOICE.play();
			System.out.println("selct in press" + settingsSelection);
			render();
			repaint();
			serviceRepaints();
			break;
		case STATE_HELP:
			needsRedraw = true;
			helpPage = Math.min(helpPageCount - 1, helpPage + 1);
			break;
		}

	}


	/**
	 * Player select stores the row in GameScreen.selectedShip after GameScreen.getInstance() has
	 * run, then starts the game. In name entry the '<' cell erases and other cells append while
	 * under the cap. In settings, rows 0 to 2 mark dirty only if the difficulty actually changes.
	 */
	private void pressSelect() {
		switch (scene) {
		
		case STATE_PLAYER_SELECT:
			GameScreen.getInstance();
			GameScreen.selectedShip = selectedPlayer;
			GameScreen.getInstance().startNewGame2();
			break;
		case STATE_MAIN_MENU:
			MainMenu.getInstance().fire();
			break;
		case STATE_NAME_ENTRY:
			if (cursorColumn == 6 && cursorRow == 3) {
				if (playerName.length() > 0) {
					playerName.deleteCharAt(playerName.length() - 1);
				}
			} else {
				if (playerName.length() < maxNameLength) {
					// Append grid character
					playerName.append(NAME_CHARS.charAt(cursorColumn + cursorRow
							* 7));
				}
			}
			GameConstants.SOUND_LETTER.play();
			break;
		case STATE_SETTINGS:
			// Toggle setting
			if (settingsSelection < 3) {
				if (difficulty != settingsSelection) {
					difficulty = settingsSelection;
					settingsDirty = true;
				}
			} else if (settingsSelection == 3) {
				toggleSound();
				settingsDirty = true;
			} else if (settingsSelection == 4) {
				autoFire = !autoFire;
				settingsDirty = true;
			}
			GameConstants.SOUND_TOGGLE.play();
			break;
		}
	}


	/**
	 * Flips SoundPlayer, marks settings for saving and forces a full redraw so checkbox and state
	 * reflect the change.
	 */
	public void toggleSound() {
		SoundPlayer.toggle();
		settingsDirty = true;
		needsRedraw = true;
		repaint();

	}

	public int getDifficulty() {
		return difficulty;
	}

	public boolean isAutoFire() {
		return autoFire;
	}

	/**
	 * Record 1 holds a boolean sound flag, an int difficulty and a boolean autoFire, in the same
	 * order saveSettings writes them. With no store, the defaults stay and settingsLoaded stays
	 * false. On failure the store is closed and the values read so far are kept.
	 */
	public void loadSettings() {
		Utils.log("load_settings");
		RecordStore rs = null;
		try {
			// Load or create
			if (Utils.storeExists(SETTINGS_STORE)) {
				rs = RecordStore.openRecordStore(SETTINGS_STORE, false);
				ByteArrayInputStream bais = new ByteArrayInputStream(rs
						.getRecord(1));
				DataInputStream dis = new DataInputStream(bais);
				SoundPlayer.setEnabled(dis.readBoolean());
				difficulty = dis.readInt();
				autoFire = dis.readBoolean();
				rs.closeRecordStore();
				settingsLoaded = true;
			}
		} catch (Exception e) {
			try {
				if (rs != null) rs.closeRecordStore();
			} catch (RecordStoreException ignore) {
			}
			e.printStackTrace();
		}
	}

	/**
	 * Deletes and recreates the store so that the single addRecord gets record id 1, the id
	 * loadSettings reads. The stream holds 1 + 4 + 1 = 6 bytes.
	 */
	public void saveSettings() {
		Utils.log("save_settings");
		RecordStore rs = null;
		try {
			// Remove old settings
			try {
				if (Utils.storeExists(SETTINGS_STORE)) {
					RecordStore.deleteRecordStore(SETTINGS_STORE);
				}
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
			// Create setting recordstore
			rs = RecordStore.openRecordStore(SETTINGS_STORE, true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream(20);
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeBoolean(SoundPlayer.isEnabled());
			dos.writeInt(difficulty);
			dos.writeBoolean(autoFire);
			rs.addRecord(baos.toByteArray(), 0, baos.size());
			rs.closeRecordStore();
			settingsDirty = false;
		} catch (Exception e) {
			try {
				if (rs != null) rs.closeRecordStore();
			} catch (RecordStoreException ignore) {
			}
			e.printStackTrace();
		}
	}

	/**
	 * Name entry commits a still-pending multi-tap letter before storing the name; every other
	 * handled scene returns to the main menu.
	 */
	private void goBack() {
	
		
		switch (scene) {
		case STATE_PLAYER_SELECT:
			setScene(STATE_MAIN_MENU);
			break;
		case STATE_NAME_ENTRY:
			GameConstants.SOUND_SUBMIT.play();
			// Enter name, with the letter still pending
			commitPendingKey();
			insertHighScore(playerName.toString());

			break;
		case STATE_HIGH_SCORES:
			setScene(STATE_MAIN_MENU);

			break;
		case STATE_HELP:
			setScene(STATE_MAIN_MENU);

			break;
		case STATE_ABOUT:
			setScene(STATE_MAIN_MENU);
			break;
		case STATE_SETTINGS:
			setScene(STATE_MAIN_MENU);

			break;
		}
	}

	/**
	 * The new entry goes to the first slot holding a strictly lower score, and later slots shift
	 * down with the eighth dropped. Example: with [900, 500, 300, 0…] and currentScore 500, the
	 * rank is 2, behind the equal 500, and 300 moves to slot 3. The save happens when the
	 * high-score scene is later left.
	 */
	public void insertHighScore(String s) {
		for (int i = 0; i < HIGH_SCORE_COUNT; i++) {
			// Score is higher
			if (currentScore > highScoreScores[i]) {
				newScoreRank = i;
				break;
			}
		}
		// Shift
		for (int i = HIGH_SCORE_COUNT - 1; i > newScoreRank; i--) {
			highScoreNames[i] = highScoreNames[i - 1];
			highScoreScores[i] = highScoreScores[i - 1];
		}
		// Insert
		highScoreNames[newScoreRank] = s;
		highScoreScores[newScoreRank] = currentScore;
		// Update store
		highScoresDirty = true;
		// Go to high scores
		setScene(STATE_HIGH_SCORES);
	}

	/**
	 * Loads stored scores first so the comparison uses them. A score qualifies only by beating the
	 * eighth entry strictly; it then opens name entry and makes this canvas current. Otherwise it
	 * returns false and changes nothing on screen.
	 */
	public boolean submitScore(int score) {
		boolean qualified = false;

		if (!highScoresLoaded) {
			loadHighScores();
		}

		newScoreRank = -1;
		if (score > highScoreScores[HIGH_SCORE_COUNT - 1]) {
			currentScore = score;
			gameOverMessage = "your score is " + score;
			setScene(STATE_NAME_ENTRY);
			
			Midlet.getDisplay().setCurrent(this);
			qualified = true;
		}

		return qualified;
	}

	/**
	 * Becoming visible forces a full repaint, because the shared buffer may hold another screen's
	 * pixels, and tells Midlet it is shown and unpaused.
	 */
	protected void showNotify() {
		super.showNotify();
		hidden = false;
		needsRedraw = true;
		Midlet.onShown();
		Midlet.paused = false;
	}

	protected void hideNotify() {
		super.hideNotify();
		// While hidden, render() skips every scene except the splash.
		hidden = true;
	}



	/**
	 * The record is eight pairs of readUTF name and readInt score. A missing store returns with
	 * highScoresLoaded still false. On a failed read, entries before the failure are already
	 * overwritten.
	 */
	private void loadHighScores() {
		Utils.log("load_highscores()");
		if (!Utils.storeExists(HIGH_SCORES_STORE)) {
			return;
		}
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(HIGH_SCORES_STORE, false);
			ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
			DataInputStream dis = new DataInputStream(bais);
			for (int i = 0; i < HIGH_SCORE_COUNT; i++) {
				highScoreNames[i] = dis.readUTF();
				highScoreScores[i] = dis.readInt();
			}
			rs.closeRecordStore();
			highScoresLoaded = true;
		} catch (Exception e) {
			try {
				if (rs != null) rs.closeRecordStore();
			} catch (RecordStoreException ignore) {
			}
			Utils.log(e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Deletes and recreates the store, then writes all eight pairs as one record in the layout
	 * loadHighScores reads; the stream grows past 200 bytes if needed.
	 */
	private void saveHighScores() {
		Utils.log("save_highscores()");
		Utils.deleteStore(HIGH_SCORES_STORE);
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(HIGH_SCORES_STORE, true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream(200);
			DataOutputStream dos = new DataOutputStream(baos);
			
			for (int i = 0; i < HIGH_SCORE_COUNT; i++) {
				dos.writeUTF(highScoreNames[i]);
				dos.writeInt(highScoreScores[i]);
			}
			rs.addRecord(baos.toByteArray(), 0, baos.size());
			rs.closeRecordStore();
			highScoresDirty = false;
		} catch (Exception e) {
			try {
				if (rs != null) rs.closeRecordStore();
			} catch (RecordStoreException ignore) {
			}
			Utils.log(e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * A full redraw paints the whole logo; otherwise only the dirty rectangles are repainted. Once
	 * run() has nulled logoSprite, only the background is drawn.
	 */
	private void paintLogo(Graphics g) {
		// Without the logo only the background is painted
		if (logoSprite == null) {
			paintBackground(g);
		} else if (needsRedraw) {
			// Draw the entire screen
			Utils.resetClip(g);
			logoSprite.draw(g, 0, 0, 0, 0, GameConstants.SCREEN_RECT);
		} else {
			// Draw dirty sprites
			Utils.resetClip(g);
			for (int i = 0; i < dirtyCount; i++) {
				Utils.setClip(g, dirtySprites[i]);
				logoSprite.draw(g, 0, 0, 0, 0, GameConstants.SCREEN_RECT);

			}
			dirtyCount = 0;
		}
	}

	/**
	 * Rows start at y 30 with a 28 px pitch (27 px box plus 1), so row 2 sits at 86. An
	 * incremental frame repaints the old row as unselected, then repaints the selected row.
	 */
	private void paintPlayerSelect(Graphics g) {
		final int boxSize = 27;
		int y = 30;

		if (this.needsRedraw) {
			paintBackground(g);
			Utils.drawText("Select Player", g, 64, 3,
					1, 16777215);

			// Paint all items
			for (int i = 0; i < playerAnimations.length; i++) {
				// Setup colors
				int boxColor;
				int grooveColor;
				if (i == this.selectedPlayer) {
					boxColor = 4210752;
					grooveColor = 16777215;
				} else {
					boxColor = 2105376;
					grooveColor = 11579568;
				}
				// Paint item
				Utils.resetClip(g);
				g.setColor(grooveColor);
				g.fillRoundRect(36, y, 10, boxSize, 10, 25);
				g.setColor(grooveColor);
				g.fillRoundRect(82, y, 10, boxSize, 10, 25);
				g.setColor(boxColor);
				g.fillRoundRect(40, y, 48, boxSize, 10, 25);
				// draw main menu item.
				playerAnimations[i].draw(g, 64, y + 12, 5, 0, GameConstants.SCREEN_RECT);
				// Next y position
				y += (boxSize + 1);
			}
		} else {
			if (this.previousPlayer != selectedPlayer) {
				int oldi;
				// Unpaint previous
				oldi = previousPlayer;
				y = 30 + oldi * (boxSize + 1);
				// Paint unselected item
				Utils.resetClip(g);
				g.setColor(11579568);
				g.fillRoundRect(36, y, 10, boxSize, 10, 25);
				g.setColor(11579568);
				g.fillRoundRect(82, y, 10, boxSize, 10, 25);
				g.setColor(2105376);
				g.fillRoundRect(40, y, 48, boxSize, 10, 25);
				// Paint main menu item
				playerAnimations[oldi].draw(g, 64, y + 12, 5, 0,
						GameConstants.SCREEN_RECT);
				// Recording the change means later incremental frames repaint only the selected
				// row.
				previousPlayer = selectedPlayer;

			}

			// Paint current
			int i = selectedPlayer;
			y = 30 + i * (boxSize + 1);
			// Paint selected item
			Utils.resetClip(g);
			g.setColor(16777215);
			g.fillRoundRect(36, y, 10, boxSize, 10, 25);
			g.setColor(16777215);
			g.fillRoundRect(82, y, 10, boxSize, 10, 25);
			g.setColor(7368816);
			g.fillRoundRect(40, y, 48, boxSize, 10, 25);

			// Paint main menu item
			playerAnimations[i].draw(g, 64, y + 12, 5, 0, GameConstants.SCREEN_RECT);
		}

	}

	/**
	 * Rows start at y 24 with a pitch of font height plus 3; if the bold font is 12 px high, row 2
	 * is at 54. A full paint draws every row; an incremental one repaints the previous and current
	 * rows.
	 */
	protected void paintMenu(Graphics g) {
		final int boxSize = 25;
		int y = 24;
		if (this.needsRedraw) {
			paintLogo(g);
			g.setFont(GameConstants.TITLE_FONT);
			Utils.drawText("Deep Patrool", g, 64, 3,
					1, 16777215);
			g.setFont(GameConstants.BOLD_FONT);

			// Paint all items
			for (int i = 0; i < menuCount; i++) {
				// Setup colors
				int boxColor;
				int textColor;
				int arrowColor;
				int arrowHeldColor;
				if (i == menuIndex) {
					arrowColor = 10526880;
					arrowHeldColor = 16777215;
					boxColor = 4210752;
					textColor = 16777215;
				} else {
					arrowColor = 8421504;
					arrowHeldColor = 14671839;
					boxColor = 2105376;
					textColor = 14671839;
				}
				// Paint item
				g.setColor(leftHeld ? arrowHeldColor : arrowColor);
				g.fillRoundRect(21, y, 10, g.getFont().getHeight() + 2, 10, 10);

				g.setColor(rightHeld ? arrowHeldColor : arrowColor);
				g.fillRoundRect(97, y, 10, g.getFont().getHeight() + 2, 10, 10);

				g.setColor(boxColor);
				g.fillRoundRect(21 + 4, y, boxSize * 3 + 3, g.getFont()
						.getHeight()
						+ 2, 10, 10);

				// draw main menu item.
				Utils.drawText(MENU_LABELS[menuOffset + i], g,
						64, y + 1,
						1,
						textColor);
				// Next y position
				y += (g.getFont().getHeight() + 3);
			}
		} else {
			g.setFont(GameConstants.BOLD_FONT);
			if (this.previousMenuIndex != menuIndex) {
				int oldi;
				// Unpaint previous
				oldi = this.previousMenuIndex;
				y = 24 + oldi * (g.getFont().getHeight() + 3);

				// Setup colors
				int arrowLeftColor;
				int arrowRightColor;

				arrowLeftColor = leftHeld ? 14671839
						: 8421504;
				arrowRightColor = rightHeld ? 14671839
						: 8421504;
				// Paint unselected item

				g.setColor(arrowLeftColor);
				g.fillRoundRect(21, y, 10, g.getFont().getHeight() + 2, 10, 10);

				g.setColor(arrowRightColor);
				g.fillRoundRect(97, y, 10, g.getFont().getHeight() + 2, 10, 10);

				g.setColor(2105376);
				g.fillRoundRect(21 + 4, y, boxSize * 3 + 3, g.getFont()
						.getHeight()
						+ 2, 10, 10);

				// Paint main menu item
				Utils.drawText(MENU_LABELS[menuOffset + oldi], g,
						64, y + 1,
						1,
						14671839);
				// After this, only the current row is repainted on each frame until the index
				// changes again.
				previousMenuIndex = menuIndex;
			}

			int i;
			// Paint current
			i = menuIndex;
			y = 24 + i * (g.getFont().getHeight() + 3);
			// Setup colors
			int arrowLeftColor2;
			int arrowRightColor2;

			arrowLeftColor2 = leftHeld ? 16777215
					: 11579568;
			arrowRightColor2 = rightHeld ? 16777215
					: 11579568;
			// Paint selected item

			g.setColor(arrowLeftColor2);
			g.fillRoundRect(21, y, 10, g.getFont().getHeight() + 2, 10, 10);

			g.setColor(arrowRightColor2);
			g.fillRoundRect(97, y, 10, g.getFont().getHeight() + 2, 10, 10);

			g.setColor(7368816);
			g.fillRoundRect(21 + 4, y, boxSize * 3 + 3, g.getFont().getHeight()
					+ 2, 10, 10);

			// Paint main menu item
			Utils.drawText(MENU_LABELS[menuOffset + i], g,
					64, y + 1, 1, 16777215);

		}
	}

	/**
	 * Redrawn in full on every frame. Row y is 19 + i * (font height + 2), and each row's grey
	 * level rises by 15 per rank. The highlighted row uses a base of -i * 10, giving i * 5; for
	 * rank 2 that is 10 instead of the normal 80.
	 */
	protected void paintHighScores(Graphics g) {
		// Score positions
		final int spacing = 2;

		
		paintBackground(g);
		Utils.drawSmallText("HIGH SCORES", g);
		// High score keys
		g.setFont(GameConstants.BOLD_FONT);
		int scoreHeight = g.getFont().getHeight() + spacing;

		int scoreColor;
		int backColor;
		int x1 = 25;
		int x4 = 115;

		for (int i = 0; i < HIGH_SCORE_COUNT; i++) {
			int y = 19 + i * scoreHeight;
			String score = "" + highScoreScores[i];
			String name = highScoreNames[i];

			// Highlighted
			if (i == newScoreRank) {
				scoreColor = 16776960;
				backColor = -i * 10;
			} else {
				// Normal
				scoreColor = 16777215;
				backColor = 50;
			}
			// Paint score tick
			g.setColor(backColor + i * 15, backColor + i * 15, backColor + i * 15);
			g.fillRoundRect(5, y - 1, 118, scoreHeight - 1, 10, 10);
			g.setStrokeStyle(Graphics.SOLID);

			g.setColor(0);
			g.drawRoundRect(5, y - 1, 118, scoreHeight - 1, 10, 10);
			g.setColor(100 + i * 15, 100 + i * 15, 100 + i * 15);
			g.drawRoundRect(4, y - 2, 118, scoreHeight - 1, 10, 10);


			// Paint index number at right
			Utils.drawText("" + (i + 1), g, 20, y, 2, scoreColor);
			// Paint name at left
			Utils.drawText(name, g, x1, y, 0,
					scoreColor);
			// Paint score
			Utils.drawText(score, g, x4, y, 2,
					scoreColor);
			// The dotted leader runs from 4 px after the name to 4 px before the right-aligned
			// score, along the bottom of the row.
			int x2 = x1 + GameConstants.BOLD_FONT.stringWidth(name) + spacing * 2;
			int x3 = x4 - GameConstants.BOLD_FONT.stringWidth(score) - spacing * 2;
			g.setStrokeStyle(1);
			int ty = y + scoreHeight - spacing * 2;
			g.drawLine(x2, ty, x3, ty);
		}
	}

	/**
	 * Grey level is i * 20 for the selected row and 50 + i * 30 otherwise. Difficulty rows use
	 * checkbox frame 1 for the current difficulty and 2 for the others; toggle rows use 1 when on
	 * and 0 when off. The label starts 7 px after the checkbox image.
	 */
	protected void paintSettingsRow(Graphics g, int i, int y, boolean selected) {
		int optionHeight = g.getFont().getHeight() + 8;

		int tickColor;
		int middleColor;
		int backColor;
		if (selected) {
			tickColor = -i * 10;
			middleColor = -i * 10;
			backColor = -i * 10;
		} else {
			tickColor = 50;
			middleColor = 50;
			backColor = 50;
		}
		g.setColor(backColor + i * 30, middleColor + i * 30, tickColor + i * 30);
		g.fillRoundRect(14 + 1, y - 0, 100 - 2, optionHeight - 2, 10, 10);
		g.setStrokeStyle(Graphics.SOLID);
		g.setColor(0);
		g.drawRoundRect(14 + 1, y - 0, 100 - 2, optionHeight - 2, 10, 10);
		g.setColor(100 + i * 30, 100 + i * 30, 100 + i * 30);
		g.drawRoundRect(14, y - 1, 100 - 2, optionHeight - 2, 10, 10);

		// Color
		int color;
		if (i == settingsSelection) {
			color = 16776960;
		} else {
			color = 16777215;
		}
		// Checkbox frame
		int frame;
		if (i < 3) {
			frame = i == difficulty ? 1 : 2;
		} else if (i == 3) {
			frame = SoundPlayer.isEnabled() ? 1 : 0;
		} else {
			frame = autoFire ? 1 : 0;
		}
		// Paint checkbox
		GameConstants.CHECKBOX_FRAMES[frame].draw(g, 22, y - 1, 0, 0,
				GameConstants.SCREEN_RECT);
		// Paint text
		Utils.resetClip(g);
		Utils.drawText(SETTINGS_LABELS[i], g, 22 + GameConstants.CHECKBOX_FRAMES[frame].image.getWidth() + 7,
				y + 3, 0,	color);

	}

	/**
	 * Both branches repaint all five rows with a pitch of font height plus 8 from y 22; a full
	 * redraw also repaints the background and title. It then flushes a repaint from inside render.
	 */
	protected void paintSettings(Graphics g) {
		if (this.needsRedraw) {
		paintBackground(g);
		Utils.drawSmallText("SETTINGS", g);
		g.setFont(GameConstants.BOLD_FONT);
		int optionHeight = g.getFont().getHeight() + 8;
		int y = 24 - 2;
		// Paint items
		for (int i = 0; i < settingsCount; i++) {
			paintSettingsRow(g, i, y, i == settingsSelection);
			y += optionHeight;
		}
		} else {
			g.setFont(GameConstants.BOLD_FONT);
			int y = 24 - 2;
			// Paint items
			int optionHeight = g.getFont().getHeight() + 8;
			for (int i = 0; i < settingsCount; i++) {
				paintSettingsRow(g, i, y, (i == settingsSelection));
				y += optionHeight;
			}
			System.out.println("selected in rend" + settingsSelection);
		}
		
		repaint();
		serviceRepaints();

	}

	/**
	 * A filled box with a dark outline offset by 1 px and a lighter outline on top; paintHelp and
	 * paintAbout draw their text over it.
	 */
	protected void paintHelpFrame(Graphics g) {
		Utils.resetClip(g);
		g.setColor(4210752);
		g.fillRoundRect(2, 30, 122, 83, 10, 10);
		g.setColor(0);
		g.drawRoundRect(2 + 1, 30 + 1, 122, 83, 10, 10);
		g.setColor(8421504);
		g.drawRoundRect(2, 30, 122, 83, 10, 10);

	}

	/**
	 * Paints only when needsRedraw is set, which paging and scene changes do, so a page stays
	 * static between key presses. The "prev page" and "next page" hints appear only when such a
	 * page exists. Page text is clipped to helpFrame.
	 */
	protected void paintHelp(Graphics graphics) {
		
		if (this.needsRedraw) {
		// General variables
		final int left = helpFrame.left;
		int y = helpFrame.top;

		paintBackground(graphics);
		paintHelpFrame(graphics);
		Utils.drawSmallText("HELP", graphics);


		if (helpPage > 0) {
			Utils.resetClip(graphics);
			graphics.setFont(GameConstants.BOLD_FONT);
			Utils.drawText("prev page", graphics, 64, 25 - 6, 1, 16776960);
		}
		if (helpPage < helpPageCount - 1) {
			Utils.resetClip(graphics);
			graphics.setFont(GameConstants.BOLD_FONT);
			Utils.drawText("next page", graphics, 64, 110 + 6, 1, 16776960);
		}
		Utils.setClip(graphics, helpFrame);
		// Paint page
		switch (helpPage) {
		case 0:
			// Controls
			graphics.setFont(GameConstants.BOLD_FONT);
			Utils.drawText("CONTROLS", graphics, 64, y, 1, 16777215);
			y += graphics.getFont().getHeight() + 5;
				graphics.setFont(GameConstants.SMALL_FONT);
			Utils.drawText("LEFT", graphics, left + 30, y, 2, 16777215);
			Utils.drawText("key left, 4", graphics, left + 36, y, 0, 16777215);

			y += graphics.getFont().getHeight() + 0;
			Utils.drawText("RIGHT", graphics, left + 30, y, 2, 16777215);
			Utils.drawText("key right, 6", graphics, left + 36, y, 0, 16777215);

				y += graphics.getFont().getHeight() + 0;
			Utils.drawText("UP", graphics, left + 30, y, 2, 16777215);
			Utils.drawText("key up, 2", graphics, left + 36, y, 0, 16777215);

			y += graphics.getFont().getHeight() + 0;
			Utils.drawText("DOWN", graphics, left + 30, y, 2, 16777215);
			Utils.drawText("key down, 8", graphics, left + 36, y, 0, 16777215);

			y += graphics.getFont().getHeight() + 0;
			Utils.drawText("FIRE", graphics, left + 30, y, 2, 16777215);
			Utils.drawText("key fire, 5", graphics, left + 36, y, 0, 16777215);

			y += graphics.getFont().getHeight() + 10;

			break;
			
			
		case 1:
			graphics.setFont(GameConstants.SMALL_FONT);
			Utils.drawText("ERASE SYMBOL - #", graphics, left, y, 0, 16777215);
			y += graphics.getFont().getHeight() + 10;
			graphics.setFont(GameConstants.BOLD_FONT);
			Utils.drawText("HOT KEYS", graphics, 64, y, 1, 16777215);
				y += graphics.getFont().getHeight() + 5;
			graphics.setFont(GameConstants.SMALL_FONT);
			Utils.drawText("SOUND ON/OFF - *", graphics, left, y, 0, 16777215);
			y += graphics.getFont().getHeight() + 10;

			break;
		case 2:
			graphics.setFont(GameConstants.BOLD_FONT);
			Utils.drawText("BONUSES", graphics, 64, y, 1, 16777215);
			y += graphics.getFont().getHeight() + 8;
			graphics.setFont(GameConstants.SMALL_FONT);
			// Progress marker for error logging
			int s = 0;
			try {
				s = 1;
				for (int i = 0; i < 4; i++) {
					s = 2;
					bonusFramesArray[i].draw(graphics, left, y, 0, 0, helpFrame);
					s = 3;
					Utils.setClip(graphics, helpFrame);
					s = 4;
					int x = left + bonusFramesArray[i].getWidth() + 5;
					s = 5;
					Utils.drawText(bonusNames[i], graphics, x, y + (i * 1),
							0, 16777215);
					s = 6;
					y += graphics.getFont().getHeight() + 8;
					s = 7;
				}
			} catch (Exception e) {
				Utils.log(e.toString() + " s=" + s);
				e.printStackTrace();
			}
			break;
		case 3:
			graphics.setFont(GameConstants.BOLD_FONT);
			Utils.drawText("BONUSES", graphics, 64, y, 1, 16777215);
			y += graphics.getFont().getHeight() + 8;
			graphics.setFont(GameConstants.SMALL_FONT);
			// Page 3 lists the bonuses from index 4 onward, and page 2 lists the first four.
			for (int i = 4; i < bonusFramesArray.length; i++) {
				bonusFramesArray[i].draw(graphics, left, y, 0, 0, helpFrame);
				Utils.setClip(graphics, helpFrame);
				int x = left + bonusFramesArray[i].getWidth() + 5;
				Utils.drawText(bonusNames[i], graphics, x, y + (i - 1),
						0, 16777215);
				y += graphics.getFont().getHeight() + 8;
			}
			break;

		}
		}
	}

	/**
	 * Clears the clip, draws two border rectangles, then covers the screen with rectangles from
	 * each odd y and then each even y; their grey level rises with y, with even rows 20 brighter.
	 */
	protected void paintBackground(Graphics g) {
		Utils.resetClip(g);
		g.setColor(16776960);
		g.drawRect(1, 1, 127, 126);
		g.setColor(0);
		g.drawRect(0, 0, 127, 126);

		for (int i = 1; i < 126; i += 2) {
			// Fill the rectangle's line 1 by 1
			g.setColor(i, i, i);
			g.drawRect(0, i, 128, i);
		}

		for (int i = 2; i < 126; i += 2) {
			// Fill the rectangle's line 1 by 1
			g.setColor(i + 20, i + 20, i + 20);
			g.drawRect(0, i, 128, i);
		}
	}

	protected void paintAbout(Graphics g) {
		
		paintBackground(g);
		paintHelpFrame(g);

		Utils.drawSmallText("ABOUT", g);
		g.setFont(GameConstants.BOLD_FONT);
		// With the "/publisher" resource present, two credit blocks are drawn; otherwise a single
		// centred line is drawn.
		if (showPublisher) {
			Utils.drawText("(c) Developer:", g, 64, 43, 5, 16777215);

			Utils.drawText("devstudio.example", g, 64, 43 + 15, 5, 16777215);
			Utils.drawText("(c) Publisher:", g, 64, 88, 5, 16777215);

			Utils.drawText("pubhouse.example", g, 64, 103, 5, 16777215);

		} else {
			Utils.drawText("(c) by Devstudio (TM)", g, 64, 63, 5, 16777215);

		}
	}


	/**
	 * Both branches commit a pending multi-tap letter older than 500 ms, then draw the name with
	 * any still-pending letter appended so the candidate shows. The 25 ms render loop therefore
	 * drives the timeout. A full paint also draws the frame, prompt, all 28 grid cells and the
	 * highlight.
	 */
	protected void paintNameEntry(Graphics g) {
		try {


			if (this.needsRedraw) {


				paintBackground(g);
				// Reset clip
				Utils.resetClip(g);
				// Draw game over
				Utils.drawSmallText("GAME OVER", g);

				// Game over message
				if (gameOverMessage != null) {
					g.setFont(GameConstants.SMALL_FONT);
					Utils.drawText(gameOverMessage, g, 64, 19,
							1, 16777215);
				}
				// Name grid frame
				g.setColor(4210752);
				g.fillRect(5, 57, 118, 59);
				// Prompt
				g.setFont(GameConstants.BOLD_FONT);
				Utils.drawText("Player name", g, 64, 31, 1,
						16777215);

				// Erase the background for the typed name
				g.setColor(0);
				g.fillRect(15, 42, 98, 14);

				// Setup font
				g.setFont(GameConstants.BOLD_FONT);

				// Commit pending character
				try {

					if (pendingKey != -1) {
						// Example: a letter cycled at t = 1000 ms is committed on the first frame
						// after t = 1500.
						if (System.currentTimeMillis() - lastKeyTime > 500) {
							commitPendingKey();
						}
					}

				} catch (Exception e) {
					Utils.log(e.toString() + "1");
					e.printStackTrace();
				}

				// Paint player's name

				nameBuffer.setLength(0);
				nameBuffer.append(playerName);

				try {
					if (pendingKey != -1) {
						nameBuffer.append(KEYPAD_LETTERS[pendingKey]
								.charAt(pendingLetter));
					}
				} catch (Exception e) {
					Utils.log(e.toString() + "2");
					e.printStackTrace();
				}
				Utils.drawText(nameBuffer.toString(), g, textX, textY,
						0, 16777215);

				// Draw grid
				int index = 0;
				// index walks NAME_CHARS in row-major order, matching the column + row * 7 lookup
				// in pressSelect.
				for (int y = 0; y < 4; y++) {
					for (int x = 0; x < 7; x++) {
						String letter = NAME_CHARS.substring(index, index + 1);
						index += 1;
						Utils.drawText(letter, g, gridX + x * 14,
								gridY + y * 14, 5, 16777215);
					}
				}
				Utils.drawText("-", g, 107, 109, 5, 16777215);

				// Paint highlight
				int x = gridX + cursorColumn * 14;
				int y = gridY + cursorRow * 14 - 2;
				g.setColor(0);
				// The highlight is a 13 by 14 box around the cell centre, with a black copy offset
				// by 1 px as a shadow.
				g.drawRoundRect(x + 1 - 7, y + 1 - 6, 13, 14, 4, 4);
				g.setColor(16777215);
				g.drawRoundRect(x - 7, y - 6, 13, 14, 4, 4);
				// Draw game over
				Utils.drawSmallText("GAME OVER", g);

			} else {
								// Erase the background for the typed name
								g.setColor(0);
								g.fillRect(15, 42, 98, 14);

								// Setup font
								g.setFont(GameConstants.BOLD_FONT);

								// Commit pending character
								try {

									if (pendingKey != -1) {
										if (System.currentTimeMillis() - lastKeyTime > 500) {
											commitPendingKey();
										}
									}

								} catch (Exception e) {
									Utils.log(e.toString() + "_1");
									e.printStackTrace();
								}

								// Paint player's name

								nameBuffer.setLength(0);
								nameBuffer.append(playerName);

								try {
									if (pendingKey != -1) {
										nameBuffer.append(KEYPAD_LETTERS[pendingKey]
												.charAt(pendingLetter));
									}
								} catch (Exception e) {
									Utils.log(e.toString() + "_2");
									e.printStackTrace();
								}
								Utils.drawText(nameBuffer.toString(), g, textX, textY,
										0, 16777215);
							
							
				// Erase previous
				int previousX = gridX + lastCursorColumn * 14;
				int previousY = gridY + lastCursorRow * 14 - 2;
				// Redraws the old box in the grid frame's fill colour to erase it before drawing
				// the new one.
				g.setColor(4210752);
				g.drawRoundRect(previousX + 1 - 7, previousY + 1 - 6, 13, 14,
						4, 4);
				g.drawRoundRect(previousX - 7, previousY - 6, 13, 14, 4, 4);

				// Paint highlight
				int x = gridX + cursorColumn * 14;
				int y = gridY + cursorRow * 14 - 2;
				g.setColor(0);
				g.drawRoundRect(x + 1 - 7, y + 1 - 6, 13, 14, 4, 4);
				g.setColor(16777215);
				g.drawRoundRect(x - 7, y - 6, 13, 14, 4, 4);

			}
		} catch (Exception e) {
			Utils.log(e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Draws into GameCanvas2's shared buffer, not this class's backBuffer. The splash is painted
	 * even while hidden. Reading needsRedraw before painting means a request raised during an
	 * incremental frame survives to the next frame.
	 */
	public void render() {
		// Use new buffered image to reduce flickering
		Graphics g = GameCanvas2.getInstance().buffer.getGraphics();

		// Paint the splash logo and return
		if (scene == STATE_SPLASH) {
			paintLogo(g);
			return;
		} else if (hidden) {
			return;
		}
		// Paint current state
		boolean redraw = needsRedraw;
		try {
			switch (scene) {
			case STATE_PLAYER_SELECT:
				paintPlayerSelect(g);
				break;

			case STATE_SPLASH:
				paintLogo(g);
				break;
			case STATE_MAIN_MENU:
				MainMenu.getInstance().render(g, GameConstants.SCREEN_RECT);
				break;
			case STATE_NAME_ENTRY:
				paintNameEntry(g);
				break;
			case STATE_HIGH_SCORES:
				paintHighScores(g);
				break;
			case STATE_SETTINGS:
				paintSettings(g);
				break;
			case STATE_HELP:
				paintHelp(g);
				break;
			case STATE_ABOUT:
				paintAbout(g);
				break;
			}

			// Full redraw done
			if (redraw) {
				needsRedraw = false;
			}
		} catch (Exception e) {
			Utils.log(e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Only copies the shared buffer; all drawing happens in render().
	 */
	protected void paint(Graphics g) {
		// Draw back buffer
		g.drawImage(GameCanvas2.getInstance().buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Runs on the thread started by the constructor and executes the render loop for the canvas's
	 * lifetime.
	 */
	public void run() {
		try {

			// Paint first splash frame
			render();
			repaint();
			serviceRepaints();

			// Splash delay
			Thread.currentThread().sleep(10);

			long t = System.currentTimeMillis();

			// Reading playerAnimations initialises GameAssets, which loads the game's images while
			// the splash shows.
			int total = playerAnimations.length;

			// Enforces a 3 s minimum splash; if reading the assets took 1200 ms, the thread sleeps
			// a further 1800 ms.
			long elapsed = System.currentTimeMillis() - t;
			if (elapsed < 3000) {
				Thread.currentThread().sleep(3000 - elapsed);
			}
		} catch (Exception e) {
			Utils.log(e.toString());
			e.printStackTrace();
		}
		// Initialization complete
		logoSprite = null;
		// Releasing the logo first lets it be collected. The scene change runs on this thread, so
		// commands and menu state switch from here.
		setScene(STATE_MAIN_MENU);
		Utils.log("set scene main menu");
		// Frames are rendered roughly every 25 ms until the midlet asks to exit. render() itself
		// skips drawing while hidden.
		while (!Midlet.destroyed) {
			render();
			repaint();
			serviceRepaints();

						Thread.currentThread().yield();
			try {
				Thread.currentThread().sleep(25);
			} catch (Exception e) {
			}
		}
	}
}
