/*
 * Runs every screen outside actual play: a logo splash, the main menu, ship selection, high
 * scores, settings, help, about, and a game-over name entry. A single shared canvas starts a
 * background thread whose run method keeps the logo up for at least three seconds, switches to the
 * menu, then calls repaint while the canvas is visible. Key handlers send each press to move,
 * select or back methods that branch on the current scene; setScene runs leave and enter steps,
 * such as saving dirty scores or settings. Painting redraws fully after a scene change or
 * showNotify, otherwise only the changed rows or cursor. Settings and high scores each persist as
 * one record in a record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Runnable so the constructor can start a thread on run(), which drives the splash delay and the
 * repaint loop.
 */
public class MainCanvas extends FullCanvas implements Runnable, GameAssets {
	
	private static MainCanvas instance = null;
	
	/**
	 * Lazily creates the shared canvas on first call; constructing it also loads settings and
	 * starts the paint thread, so the first call has those side effects.
	 */
	public static MainCanvas getInstance() {
		if (MainCanvas.instance == null) {
			MainCanvas.instance = new MainCanvas();
		}
		return MainCanvas.instance;	
	}
	
	/**
	 * Scene ids. The logo and ship-select scenes are negative and are not reached through menu
	 * rows; selectItem maps menu rows to scenes explicitly rather than by value.
	 */
	public static final int SCENE_SHIP_SELECT = -2;
	public static final int SCENE_LOGO = -1;
	public static final int SCENE_MENU = 0;
	
	public static final int SCENE_GAME_OVER = 1;
	public static final int SCENE_HIGH_SCORES = 2;
	public static final int SCENE_SETTINGS = 3;
	public static final int SCENE_HELP = 4;
	public static final int SCENE_ABOUT = 5;
	public static final int SCENE_EXTRA = 6;
	
	/**
	 * Starts equal to SCENE_LOGO, so the constructor's first setScene(SCENE_LOGO) finds nothing to
	 * leave and paint can already show the logo.
	 */
	private int scene = -1;
	
	/**
	 * Lets the first entry into the menu, straight after the splash that already played the
	 * default sound, stay silent; later entries play it.
	 */
	private boolean firstRun = true;
	
	/**
	 * True until showNotify; paint returns at once and run only yields while it is set.
	 */
	private boolean hidden = true;
	
	/**
	 * Set by scene changes, showNotify, help paging and sound toggles; paint then redraws the
	 * whole scene and clears it, and other frames take the partial-update branches.
	 */
	private boolean needsRedraw = true;
	
	/**
	 * paintedShip is the row last drawn as highlighted and selectedShip the current one; moves
	 * copy selectedShip into paintedShip first so the partial paint knows which row to draw as
	 * unselected.
	 */
	public int paintedShip = 0;
	public int selectedShip = 0; //ShooterGame.initialLevel
	
	public static final int MENU_NONE = -1;
	public static final int MENU_CONTINUE = 0;
	public static final int MENU_NEW_GAME = 1;
	
	public static final int MENU_HIGH_SCORES = 2;
	public static final int MENU_SETTINGS = 3;
	public static final int MENU_HELP = 4;
	public static final int MENU_ABOUT = 5;
	
	public static final int MENU_EXIT = 6;
	
	/**
	 * Indexed by the MENU_* constants; the menu shows rows from menuOffset on.
	 */
	private static String[] menuLabels = {
		"Continue",
		"New Game", 
		"High Scores",
		"Settings",
		"Help",
		"About",
		"Exit",
	};
	
	/**
	 * With a saved game the offset is 0 and all 7 rows show; without one the offset is 1 and 6
	 * rows show, so on-screen row 0 is label 1, "New Game".
	 */
	private int menuOffset = 0;
	private int menuSize = 0;
	
	/**
	 * Same paired scheme as the ship fields: paintedMenuIndex trails menuIndex until the partial
	 * paint redraws the old row. scrollDirection is -1 after an up move and 1 after a down move.
	 */
	public int paintedMenuIndex = 0;
	public int menuIndex = 0;
	public int scrollDirection = 0;
	
	/**
	 * Set by up and down moves in the menu and ship select, cleared when the matching key is
	 * released; the menu paint uses them to brighten the row arrows.
	 */
	public boolean leftHeld = false;
	public boolean rightHeld = false;
	
	//Objects
	private Sprite logo = new Sprite(Utils.loadImage("/logo.png"), 0, 0, 128, 128);

	
	//High Scores
	
	public static final String HIGH_SCORES_STORE = "HIGHSCORES";
	
	/**
	 * highScoresLoaded stays false while no store exists, so each check or visit retries the load;
	 * highScoresDirty marks in-memory changes not yet saved.
	 */
	private boolean highScoresLoaded = false;
	private boolean highScoresDirty = false;
	
	/**
	 * Both arrays are static and kept sorted by score, highest in row 0; addHighScore preserves
	 * the order by shifting rows.
	 */
	public static final int HIGH_SCORE_COUNT = 5;
	private static String[] highScoreNames = new String[HIGH_SCORE_COUNT]; 
	private static int[] highScores = new int[HIGH_SCORE_COUNT]; 
	
	/**
	 * Row of the score just inserted, drawn in yellow with its own shade; -1 means none, and
	 * leaving the high scores scene resets it.
	 */
	private int newScoreRow = -1;
	/**
	 * Score carried from checkHighScore to addHighScore across the name entry.
	 */
	private int pendingScore = 0;
	
	//
	//Settings
	//
	
	private static String settingsStore = "SETTINGS";
	/**
	 * Set only after a successful read, so entering settings retries loading when the store was
	 * absent.
	 */
	private boolean settingsLoaded = false;
	
	private boolean settingsDirty = false;
	
	/**
	 * 0, 1 or 2, matching settings rows Easy, Medium and Hard, and saved as an int.
	 */
	private int difficulty = 0;
	
	/**
	 * Cursor row in the settings list, 0 to settingCount - 1, wrapping in both directions.
	 */
	private int settingsIndex = 0;
	private boolean autoFire = false;
	
	/**
	 * Rows 0 to 2 act as one choice group for difficulty, row 3 toggles sound and row 4 auto fire;
	 * selectItem and paintSettingRow depend on these positions.
	 */
	private static String[] settingLabels = {
		"Easy",
		"Medium",
		"Hard",
		"Sound",
		"Auto Fire",
	};
	
	private int settingCount = settingLabels.length;
	//Help
	
	
	private static Rect helpBounds = new Rect(5, 28, 126, 111);
	
	/**
	 * Help pages 0 to 3; up and down clamp to this range instead of wrapping.
	 */
	private static int helpPageCount = 4;
	private int helpPage = 0;
	
	//GameOver
	
	private String gameOverText = "";
	/**
	 * 28 cells drawn as 4 rows of 7, cell index col + 7 * row: index 26 is a space and index 27,
	 * the '<' at col 6 row 3, erases the last letter instead of being typed.
	 */
	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ <";
	
	/**
	 * prevCursorCol and prevCursorRow keep the cell before the last move so the partial paint can
	 * erase that cursor outline.
	 */
	private int cursorCol = 0;
	private int cursorRow = 0;
	private int prevCursorCol = 0;
	private int prevCursorRow = 0;
	
	/**
	 * Screen position of the typed name and of the top-left letter cell of the grid; cells are 14
	 * pixels apart.
	 */
	private final int nameX = 18;
	private final int nameY = 45;
	
	
	private final int gridX = 20;
	private final int gridY = 67;
	
	/**
	 * The name being typed, capped at MAX_NAME_LENGTH characters by every append path.
	 */
	private final StringBuffer playerName = new StringBuffer("");
	private final int MAX_NAME_LENGTH = 8;
	
	/**
	 * Multi-tap table indexed by digit key: 0 types a space, 1 has no letters and does nothing, 2
	 * to 9 cycle through their letters.
	 */
	private static final String[] keyGroups = {
		" ",
		"",
		"ABC",
		"DEF",
		"GHI",
		"JKL",
		"MNO",
		"PQRS",
		"TUV",
		"WXYZ",
	};	

	
	/**
	 * pendingKeyGroup is -1 when no multi-tap letter is waiting; otherwise it and pendingKeyIndex
	 * name the letter shown after the name. lastKeyTime is the time of the last digit press, used
	 * by paint to commit the letter after 500 ms.
	 */
	private int pendingKeyGroup = -1;
	private int pendingKeyIndex = -1;
	private long lastKeyTime = Long.MIN_VALUE;
	/**
	 * Reused on each game-over paint to join the committed name and the pending letter for
	 * display.
	 */
	final StringBuffer nameBuffer = new StringBuffer();
	
	/**
	 * Pool of 100 rectangles filled in the constructor; paintLogo redraws the logo clipped to each
	 * of the first dirtyCount of them and then resets the count.
	 */
	private int dirtyCount = 0;
	private final Rect[] dirtyRects = new Rect[100];
	
	/**
	 * Order matters: rectangles and empty score rows are set up before the thread starts so an
	 * early paint finds no nulls, and settings are loaded before play can read difficulty or auto
	 * fire.
	 */
	public MainCanvas() {
		try {
			for (int i = 0; i < dirtyRects.length; i++) {
				dirtyRects[i] = new Rect();
			}
			// Empty names and zero scores stand in until loadHighScores succeeds, so with no store
			// any score above 0 qualifies for the table.
			for (int i = 0; i < HIGH_SCORE_COUNT; i++) {
				highScoreNames[i] = "";
				highScores[i] = 0;
			}
			loadSettings();
			new Thread(this).start();
			setScene(SCENE_LOGO);
		} catch (Exception e) {
			Utils.log(e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs the leave step for the old scene, then the enter step for the new one, then switches;
	 * garbage collection and memory logging bracket the change.
	 */
	public void setScene(int newScene) {
		System.gc();
		Utils.log("mem: " + " " + Runtime.getRuntime().freeMemory() + "/" + Runtime.getRuntime().totalMemory());
		switch (scene) {
		case SCENE_SHIP_SELECT:
			break;
		case SCENE_LOGO:
			break;
		case SCENE_MENU:
			break;
		// Leaving high scores writes the table only if it changed and drops the new-row highlight,
		// so a later visit from the menu shows all rows alike.
		case SCENE_HIGH_SCORES:
			if (highScoresDirty) {
				saveHighScores();
			}
			newScoreRow = -1;
			break;
		case SCENE_SETTINGS:
			if (settingsDirty) {
				saveSettings();
			}
			break;
		}
					
		switch (newScene) {
		case SCENE_SHIP_SELECT:
			break;
		case SCENE_LOGO:
			Constants.defaultSound.play();
			break;
		// The menu's rows are recomputed on each entry because a saved game may have appeared or
		// gone since the last visit.
		case SCENE_MENU:
			if (ShooterGame.hasSavedGame()) {
				menuOffset = 0;
				menuSize = menuLabels.length;
			} else {
				menuOffset = 1;
				menuSize = menuLabels.length - 1;
			}
			if (!firstRun) {
				Constants.defaultSound.play();
			} else {
				firstRun = false;
			}
			break;	
		case SCENE_GAME_OVER:
			// Each name entry starts empty.
			playerName.setLength(0);
			break;
		case SCENE_HIGH_SCORES:
			if (!highScoresLoaded) {
				loadHighScores();
			}
			break;
		case SCENE_SETTINGS:
			if (!settingsLoaded) {
				loadSettings();
			}
			break;
		case SCENE_HELP:
			break;
		case SCENE_ABOUT:
			break;
		case SCENE_EXTRA:
			break;
		}
		// The scene changes only after the enter step, and needsRedraw forces a full paint of the
		// new scene.
		scene = newScene;
		needsRedraw = true;
		System.gc();
		Utils.log("mem: " + " " + Runtime.getRuntime().freeMemory() + "/" + Runtime.getRuntime().totalMemory());
	}
	
	protected void keyPressed(int a_code) {
		// The name entry reads raw codes so soft keys and digits keep their own meaning instead of
		// being mapped to game actions; digit keys 2, 4, 6 and 8 type letters rather than move the
		// cursor.
		if (scene == SCENE_GAME_OVER) {
			//raw key codes: -1 up, -2 down, -3 left, -4 right, -6 left soft key, -7 right soft key
			switch (a_code) {
			case -7:
				goBack();
				break;
			case -6:
				selectItem();
				break;
			case -4:
				moveRight();
				break;
			case -3:
				moveLeft();
				break;
			case -2:
				moveDown();
				break;
			case -1:
				moveUp();
				break;
			case KEY_POUND:
				if (playerName.length() > 0) {
					playerName.deleteCharAt(playerName.length() - 1);
				}
				break;
			case KEY_STAR:
				toggleSound();
				break;
			}
			
			// Multi-tap entry, only while the name has room. A first press opens its group at the
			// first letter; pressing 7 three times shows P, then Q, then R. Key 0 has a one-letter
			// group, so it commits its space at once; key 1 has none, and committing with nothing
			// pending does nothing.
			if (playerName.length() < MAX_NAME_LENGTH) {
				if (a_code >= '0' && a_code <= '9') {
					final int value = a_code - '0';
					if (pendingKeyGroup == -1) {
						final int length = keyGroups[value].length();
						if (length > 0) {
							pendingKeyGroup = value;
							pendingKeyIndex = 0;
							if (length == 1) {
								commitPendingKey();
							}
						} else {
							commitPendingKey();
						}
					} else {
						// With a letter pending, a further digit press advances the pending index,
						// wrapping from the group's last letter back to its first.
						final int length = keyGroups[pendingKeyGroup].length();
						if (length > 0) { 
							pendingKeyIndex = pendingKeyIndex == length - 1 ? 0 : pendingKeyIndex + 1;
						}
					}
					// Restarts the 500 ms window that paintGameOver checks before committing the
					// pending letter.
					lastKeyTime = System.currentTimeMillis();
				}
			}
		} else {
			// Other scenes use the mapped action; only keys with no directional or fire action
			// fall through to the raw soft-key and star checks.
			int action = Utils.mapKey(a_code, this);
			boolean delegated = true;
			switch (action) {
			case UP:
				moveUp();
				break;
			case LEFT:
				moveLeft();
				break;
			case RIGHT:
				moveRight();
				break;
			case DOWN:
				moveDown();
				break;
			case FIRE:
				selectItem();
				break;
			default:
				delegated = false;
			}
			if (!delegated) {
				switch (a_code) {
				case -7: //right soft key
					goBack();
					break;
				case KEY_STAR:
					toggleSound();
					break;
				}
			}
		}
	}
	
	/**
	 * Clears the held-arrow flag set by the matching move, but only in the menu and ship select,
	 * the scenes that set them.
	 */
	protected void keyReleased(int a_code) {
		final int action = Utils.mapKey(a_code, this);
		switch (scene) {
		case SCENE_SHIP_SELECT:
		case SCENE_MENU:
			switch (action) {
			case UP:
				leftHeld = false;
				break;
			case DOWN:
				rightHeld = false;
				break;
			}
			break;
		}
	}
	
	/**
	 * Appends the pending letter if the name has room, and clears the pending state even when it
	 * is full, so the letter is dropped rather than kept.
	 */
	private void commitPendingKey() {
		if (pendingKeyGroup != -1) {
			if (playerName.length() < MAX_NAME_LENGTH) {
				playerName.append(keyGroups[pendingKeyGroup].charAt(pendingKeyIndex));	
			}	
			pendingKeyGroup = -1;
		}
	}
	
	/**
	 * A held key repeats the press, so holding a digit in name entry keeps cycling its letters and
	 * holding a direction keeps moving.
	 */
	protected void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}
	
	/**
	 * Left and right only move the name-entry cursor, across columns 0 to 6 with wraparound; the
	 * old cell is saved first so paint can erase it.
	 */
	private void moveLeft() {
		Utils.log("press_left()");
		switch (scene) {
		case SCENE_GAME_OVER:
			prevCursorCol = cursorCol;
			prevCursorRow = cursorRow;
			if (cursorCol <= 0) {
				cursorCol = 6;
			} else {
				cursorCol--;
			}
			Constants.letterMoveSound.play();
			break;
		}
	}
	
	private void moveRight() {
		Utils.log("press_right()");
		switch (scene) {
		case SCENE_GAME_OVER:
			prevCursorCol = cursorCol;
			prevCursorRow = cursorRow;
			if (cursorCol == 6) {
				cursorCol = 0;
			} else {
				cursorCol++;
			}
			Constants.letterMoveSound.play();
			break;
		}
	}
	
	/**
	 * Up moves to the previous row or item, wrapping to the last in ship select, menu, grid and
	 * settings; help instead clamps at page 0. needsRedraw is set for help because its paint draws
	 * nothing on partial frames.
	 */
	private void moveUp() {
		switch (scene) {
		case SCENE_SHIP_SELECT:
			paintedShip = selectedShip;
			if (selectedShip > 0) {
				selectedShip--;
			} else {
				selectedShip = bodyImages.length - 1;
			}
			scrollDirection = -1;
			leftHeld = true;
			Constants.menuMoveSound.play();
			break;
		case SCENE_MENU:
			paintedMenuIndex = menuIndex;
			if (menuIndex > 0) {
				menuIndex--;
			} else {
				menuIndex = menuSize - 1;
			}
			scrollDirection = -1;
			leftHeld = true;
			Constants.menuMoveSound.play();
			break;
		case SCENE_GAME_OVER:
			prevCursorCol = cursorCol;
			prevCursorRow = cursorRow;
			if (cursorRow <= 0) {
				cursorRow = 3;
			} else {
				cursorRow--;
			}
			Constants.letterMoveSound.play();
			break;
		case SCENE_SETTINGS:
			if (settingsIndex <= 0) {
				settingsIndex = settingCount - 1;
			} else {
				settingsIndex--;
			}
			Constants.settingsMoveSound.play();
			break;
		case SCENE_HELP:
			needsRedraw = true;
			helpPage = Math.max(0, helpPage - 1);
			break;
		}
	}
	
	/**
	 * Mirror of moveUp: wraps to the first row or item at the end, and clamps help at the last
	 * page.
	 */
	private void moveDown() {
		switch (scene) {
		case SCENE_SHIP_SELECT:
			paintedShip = selectedShip;
			if (selectedShip < bodyImages.length - 1) {
				selectedShip++;
			} else {
				selectedShip = 0;
			}
			scrollDirection = 1;
			rightHeld = true;
			Constants.menuMoveSound.play();
			break;
		case SCENE_MENU:
			paintedMenuIndex = menuIndex;
			if (menuIndex < menuSize - 1) {
				menuIndex++;
			} else {
				menuIndex = 0;
			}
			scrollDirection = 1;
			rightHeld = true;
			Constants.menuMoveSound.play();
			break;
		case SCENE_GAME_OVER:
			prevCursorCol = cursorCol;
			prevCursorRow = cursorRow;
			if (cursorRow == 3) {
				cursorRow = 0;
			} else {
				cursorRow++;
			}		
			Constants.letterMoveSound.play();
			break;
		case SCENE_SETTINGS:
			if (settingsIndex == settingCount - 1) {
				settingsIndex = 0;
			} else {
				settingsIndex++;
			}
			Constants.settingsMoveSound.play();
			break;
		case SCENE_HELP:
			needsRedraw = true;
			helpPage = Math.min(helpPageCount - 1, helpPage + 1);
			break;
		}
	}
	
	private void selectItem() {
		switch (scene) {
		case SCENE_SHIP_SELECT:
			// getInstance is called before initialLevel is assigned, so the game instance exists
			// before the chosen ship is stored and a new game is started.
			ShooterGame.getInstance();
			ShooterGame.initialLevel = selectedShip;
			ShooterGame.getInstance().startNewGame();
			break;
		case SCENE_MENU:
			Constants.menuSelectSound.play();
			// Maps the visible row back to a MENU_* value; with no saved game, row 0 plus offset 1
			// gives MENU_NEW_GAME.
			switch (menuOffset + menuIndex) {
			case MENU_CONTINUE:
				ShooterGame.getInstance().continueGame();
				break;
			case MENU_NEW_GAME:
				setScene(SCENE_SHIP_SELECT);
				break;
			case MENU_HIGH_SCORES:
				setScene(SCENE_HIGH_SCORES);
				break;
			case MENU_SETTINGS:
				setScene(SCENE_SETTINGS);
				break;
			case MENU_HELP:
				setScene(SCENE_HELP);
				break;
			case MENU_ABOUT:
				setScene(SCENE_ABOUT);
				break;
			case MENU_EXIT:
				try {
					//Do save settings when exit
					if (settingsDirty) {
						saveSettings();
					}
					Midlet.getInstance().destroyApp(true);
				} catch (MIDletStateChangeException e) {
					Utils.log(e.toString());
					e.printStackTrace();
				}
				break;
			}
			break;
		case SCENE_GAME_OVER:
			// Col 6 row 3 is the '<' cell and deletes; any other cell appends ALPHABET at col + 7
			// * row, so col 2 row 1 gives index 9, 'J'.
			if (cursorCol == 6 && cursorRow == 3) {
				if (playerName.length() > 0) {
					playerName.deleteCharAt(playerName.length() - 1);
				}
			} else {
				if (playerName.length() < MAX_NAME_LENGTH) {
					playerName.append(ALPHABET.charAt(cursorCol + 7 * cursorRow));
				}
			}
			Constants.letterSelectSound.play();
			break;
		case SCENE_SETTINGS:
			// Rows 0 to 2 choose difficulty and mark settings dirty only when the choice changes;
			// rows 3 and 4 flip sound and auto fire.
			if (settingsIndex < 3) {
				if (difficulty != settingsIndex) {
					difficulty = settingsIndex;
					settingsDirty = true;
				}
			} else if (settingsIndex == 3) {
				toggleSound();
				settingsDirty = true;
			} else if (settingsIndex == 4) {
				autoFire = !autoFire;
				settingsDirty = true;
			}				
			Constants.settingsSelectSound.play();
			break;						
		}				
	}		
		
	/**
	 * Used by the star key in every scene and by the settings sound row; it marks settings dirty
	 * and forces a full redraw so a shown checkbox updates.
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
	 * Reads record 1 as a boolean sound flag, an int difficulty and a boolean auto fire, in that
	 * order, matching saveSettings. With no store, or on a read error, current values stay and
	 * settingsLoaded stays false. The store is closed on both paths once opened.
	 */
	public void loadSettings() {
		Utils.log("load_settings");
		RecordStore store = null;
		try {
			if (Utils.storeExists(settingsStore)) {	
				store = RecordStore.openRecordStore(settingsStore, false);
				ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(1));
				DataInputStream dis = new DataInputStream(bais);
				SoundPlayer.setEnabled(dis.readBoolean());
				difficulty = dis.readInt();
				autoFire = dis.readBoolean();
				settingsLoaded = true;		
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
				
			}
			store = null;
		}
	}
	
	/**
	 * Deletes and recreates the store so it holds only the new record, which becomes record 1 in a
	 * new store as loadSettings expects. The buffer size is an initial capacity and grows if
	 * needed. settingsDirty is cleared only on success, so a failed save is retried on the next
	 * leave or exit.
	 */
	public void saveSettings() {
		Utils.log("save_settings");
		RecordStore store = null;
		try {
			try {
				if (Utils.storeExists(settingsStore)) {
					RecordStore.deleteRecordStore(settingsStore);
				}
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
			store = RecordStore.openRecordStore(settingsStore, true);
			final int size = 5;
			ByteArrayOutputStream baos = new ByteArrayOutputStream(4 * size);
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeBoolean(SoundPlayer.isEnabled());
			dos.writeInt(difficulty);
			dos.writeBoolean(autoFire);
			store.addRecord(baos.toByteArray(), 0, baos.size());
			store.closeRecordStore();
			settingsDirty = false;
		} catch (Exception e) {
			try {
				if (store != null) store.closeRecordStore();
			} catch (RecordStoreException ignore) {
			}
			e.printStackTrace();
		}
	}
	
	/**
	 * In name entry the right soft key means done: a pending multi-tap letter is committed first
	 * so it is not lost, then the name is entered into the table. The logo and menu scenes ignore
	 * it.
	 */
	private void goBack() {
		switch (scene) {
		case SCENE_SHIP_SELECT:
			setScene(SCENE_MENU);
			break;
		case SCENE_ABOUT:
		case SCENE_HELP:
		case SCENE_SETTINGS:	
		case SCENE_HIGH_SCORES:
			setScene(SCENE_MENU);
			break;
		case SCENE_GAME_OVER:
			Constants.stillSound.play();
			commitPendingKey();
			addHighScore(playerName.toString());
			break;
		}				
	}
	
	//
	//High Scores
	//
	
	
	public void addHighScore(final String name) {
		// Inserts pendingScore at the first row it strictly beats and shifts lower rows down,
		// dropping the last. With scores 500, 400, 300, 200, 100 and 350 pending, row 2 is chosen,
		// 300 and 200 move to rows 3 and 4, and 100 is dropped. A tie goes below the equal score.
		// It relies on checkHighScore having found pendingScore above the last row.
		for (int i = 0; i < HIGH_SCORE_COUNT; i++) {
			if (pendingScore > highScores[i]) {
				newScoreRow = i;
				break;
			}
		}
		for (int i = HIGH_SCORE_COUNT - 1; i > newScoreRow; i--) {
			highScoreNames[i] = highScoreNames[i - 1];
			highScores[i] = highScores[i - 1];
		}
		highScoreNames[newScoreRow] = name;
		highScores[newScoreRow] = pendingScore;		
		highScoresDirty = true;
		setScene(SCENE_HIGH_SCORES);
	}
	
	
	/**
	 * Check if this score is a new highscore; if so, show the name entry
	 */
	public boolean checkHighScore(final int score) {
		// Compares only with the lowest row, since the table is sorted; a qualifying score is
		// kept, the game-over scene opens and this canvas becomes the current display. Otherwise
		// it returns false and leaves the display alone.
		boolean hiscore = false;
		if (!highScoresLoaded) {
			loadHighScores();
		}
		newScoreRow = -1;
		if (score > highScores[HIGH_SCORE_COUNT - 1]) {
			pendingScore = score;
			gameOverText = "your score is " + score;
			setScene(SCENE_GAME_OVER);
			Midlet.getDisplay().setCurrent(this);
			hiscore = true;
		}
		return hiscore;
	}
	
	/**
	 * The screen may have been covered, so the next paint redraws the whole scene.
	 */
	protected void showNotify() {
		super.showNotify();
		hidden = false;
		needsRedraw = true;
	}
	
	
	protected void hideNotify() {
		super.hideNotify();
		hidden = true;
	}

	
	//
	//High scores
	//
	
	private void loadHighScores() {
		// Each row is read as a UTF name then an int score from record 1, the layout
		// saveHighScores writes. With no store it returns early and loaded stays false.
		Utils.log("load_highscores()");
		if (!Utils.storeExists(HIGH_SCORES_STORE)) {
			return;
		}
		RecordStore store = null;
		try {			
			//Load highscores
			store = RecordStore.openRecordStore(HIGH_SCORES_STORE, false);
			ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(1));
			DataInputStream dis = new DataInputStream(bais);
			for (int i = 0; i < HIGH_SCORE_COUNT; i++) {
				highScoreNames[i] = dis.readUTF();
				highScores[i] = dis.readInt();
			}
			store.closeRecordStore();
			highScoresLoaded = true;			
		} catch (Exception e) {
			try {
				if (store != null) store.closeRecordStore();
			} catch (RecordStoreException ignore) {
			}
			Utils.log(e.toString());
			e.printStackTrace();
		}			
	}
	
	private void saveHighScores() {
		
		Utils.log("save_highscores()");
		// Deleting first leaves only the new record in the store, so it is record 1 for the next
		// load.
		Utils.deleteStore(HIGH_SCORES_STORE);
		RecordStore store = null;
		try {			
			// Save highscores
			store = RecordStore.openRecordStore(HIGH_SCORES_STORE, true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream(200);
			DataOutputStream dos = new DataOutputStream(baos);
			for (int i = 0; i < HIGH_SCORE_COUNT; i++) {
				dos.writeUTF(highScoreNames[i]);
				dos.writeInt(highScores[i]);
			}
			store.addRecord(baos.toByteArray(), 0, baos.size());
			store.closeRecordStore();
			highScoresDirty = false;
			
		} catch (Exception e) {
			try {
				if (store != null) store.closeRecordStore();
			} catch (RecordStoreException ignore) {
			}
			Utils.log(e.toString());
			e.printStackTrace();
		}
	}
	
	//
	//Painting
	//
	
	private void paintLogo(Graphics g) {
		// logo is set to null once the splash ends, and the menu also calls this for its backdrop,
		// so the menu gets the plain background after the splash.
		if (logo == null) {
			paintBackground(g);
			return;
		}
		if (needsRedraw) {
			Utils.resetClip(g);
			logo.draw(g, 0, 0, 0, 0, Constants.screenRect);
		} else {
			Utils.resetClip(g);
			for (int i = 0; i < dirtyCount; i++) {
				Utils.setClip(g, dirtyRects[i]);
				logo.draw(g, 0, 0, 0, 0, Constants.screenRect);
			}
			dirtyCount = 0;
		}
	}
	
	
	/**
	 * Rows are 28 pixels apart from y = 25, so ship 2 sits at y = 81. A full redraw draws every
	 * row; a partial one redraws the previously highlighted row as unselected, then the selected
	 * row with a brighter fill.
	 */
	private void paintShipSelect(Graphics g) {	
		final int inactiveFill = 0x202020;
		final int activeFill = 0x404040;
		final int inactiveBorder = 0xB0B0B0;
		final int activeBorder = 0xFFFFFF;
				
		if (needsRedraw) {
			
			paintBackground(g);
			
			Utils.drawText("Select a ship", g, 64, 3, 1, 0xffffff);
			Utils.drawText("Start", g, 1, 127, 8, 0xffffff);
			Utils.drawText("Menu", g, 125, 127, 10, 0xffffff);
			
			int y = 49 - 24;
			
			for (int i = 0; i < bodyImages.length; i++) {
				int fill = inactiveFill;
				int border = inactiveBorder;
				if (i == selectedShip) {
					fill = activeFill;
					border = activeBorder;
				}
				Utils.resetClip(g);
				g.setColor(border);
				g.fillRoundRect(36, y, 10, 27, 10, 25);
				g.setColor(border);
				g.fillRoundRect(82, y, 10, 27, 10, 25);
				g.setColor(fill);
				g.fillRoundRect(40, y, 48, 27, 10, 25);
				
				bodyImages[i].draw(g, 64, y + 12, 5, 0, Constants.screenRect);
				y += 28;
			}
		} else {
			if (paintedShip != selectedShip) {
				int i = paintedShip;
				// paintedShip is updated only here, after its old row has been redrawn, so the
				// next partial frame skips this step until another move.
				int y = 49 - 24 + i * 28;
				int fill = inactiveFill;
				int border = inactiveBorder;
				Utils.resetClip(g);
				g.setColor(border);
				g.fillRoundRect(36, y, 10, 27, 10, 25);
				g.setColor(border);
				g.fillRoundRect(82, y, 10, 27, 10, 25);
				g.setColor(fill);
				g.fillRoundRect(40, y, 48, 27, 10, 25);
				
				bodyImages[i].draw(g, 64, y + 12, 5, 0, Constants.screenRect);
				paintedShip = selectedShip; 
			}
			int i = selectedShip;
			int y = 49 - 24 + i * 28;
			int fill = 0x707070;
			int border = activeBorder;
			Utils.resetClip(g);
			g.setColor(border);
			g.fillRoundRect(36, y, 10, 27, 10, 25);
			g.setColor(border);
			g.fillRoundRect(82, y, 10, 27, 10, 25);
			g.setColor(fill);
			g.fillRoundRect(40, y, 48, 27, 10, 25);
			
			bodyImages[i].draw(g, 64, y + 12, 5, 0, Constants.screenRect);			
		}
	}
	
	/**
	 * Rows start at y = 20 and step by the small font's height plus 1. The partial branch repaints
	 * only the old and new highlighted rows, the same way as the ship list.
	 */
	protected void paintMenu(Graphics g) {
		int y = 20;
		if (needsRedraw) {
			paintLogo(g);
			g.setFont(Constants.fontMediumBold);
			Utils.drawText("Water Riches", g, 64, 1, 1, 0xffffff);
		}
		
		g.setFont(Constants.fontSmall);
		
		int yInc = g.getFont().getHeight() + 1;
		
		if (needsRedraw) {
			for (int i = 0; i < menuSize; i++) {
				int arrow;
				int heldArrow;
				int fill;
				int color;
				if (i == menuIndex) {
					arrow = 0xa0a0a0;
					heldArrow = 0xffffff;
					fill = 0x404080;
					color = 0xffffff;
				} else {
					arrow = 0x808080;
					heldArrow = 0xdfdfdf;
					fill = 0x202040;
					color = 0xdfdfdf;
				}
				
				g.setColor(leftHeld ? heldArrow : arrow);
				g.fillRoundRect(21, y, 10, g.getFont().getHeight() + 2, 10, 10);
				g.setColor(rightHeld ? heldArrow : arrow);
				g.fillRoundRect(97, y, 10, g.getFont().getHeight() + 2, 10, 10);

				g.setColor(fill);
				g.fillRoundRect(25, y, 78, g.getFont().getHeight() + 2, 10, 10);
				
				Utils.drawText(menuLabels[menuOffset + i], g, 64, y + 1, 1, color);
				y += yInc;
			}		
		} else {
			if (paintedMenuIndex != menuIndex) {
				int i = paintedMenuIndex;
				int rowY = y + i * yInc;
				
				g.setColor(leftHeld ? 0xdfdfdf : 0x808080);
				g.fillRoundRect(21, rowY, 10, g.getFont().getHeight() + 2, 10, 10);
				g.setColor(rightHeld ? 0xdfdfdf : 0x808080);
				g.fillRoundRect(97, rowY, 10, g.getFont().getHeight() + 2, 10, 10);

				g.setColor(0x202020);
				g.fillRoundRect(25, rowY, 78, g.getFont().getHeight() + 2, 10, 10);
				
				Utils.drawText(menuLabels[menuOffset + i], g, 64, rowY + 1, 1, 0xdfdfdf);
				paintedMenuIndex = menuIndex;
			}
			int i = menuIndex;
			int rowY = y + i * yInc;

			g.setColor(leftHeld ? 0xffffff : 0xb0b0b0);
			g.fillRoundRect(21, rowY, 10, g.getFont().getHeight() + 2, 10, 10);
			g.setColor(rightHeld ? 0xffffff : 0xb0b0b0);
			g.fillRoundRect(97, rowY, 10, g.getFont().getHeight() + 2, 10, 10);

			g.setColor(0x707070);
			g.fillRoundRect(25, rowY, 78, g.getFont().getHeight() + 2, 10, 10);

			Utils.drawText(menuLabels[menuOffset + i], g, 64, rowY + 1, 1, 0xffffff);
		}
	}
	
	/**
	 * Redrawn in full on every frame. The new row's gray is -10i + 15i, so row 2 gets 10, while
	 * other rows get 50 + 15i, so row 2 gets 80; a dotted line joins each name to its score.
	 */
	protected void paintHighScores(Graphics g) {
		paintBackground(g);
		
		Utils.drawSmallText("HIGH SCORES", g);
		Utils.drawRightText("MENU", g);
		
		g.setFont(Constants.fontSmallBold);
		
		final int x1 = 25;
		final int x3 = 121;
		
		final int margin = 5;
		final int height = g.getFont().getHeight() + 3;
		for (int i = 0; i < HIGH_SCORE_COUNT; i++) {
			int y = 20 + height * i;
			
			final String score = "" + highScores[i];
			String name = highScoreNames[i];
			
			int shade = -i * 10;
			if (i != newScoreRow) {
				shade = 50; 
			}
			g.setColor(shade + i * 15, shade + i * 15, shade + i * 15);
			
			g.fillRoundRect(margin, y - 1, 118, height - 1, 10, 10);
			
			g.setStrokeStyle(Graphics.SOLID);
			g.setColor(0x000000);
			g.drawRoundRect(margin, y - 1, 118, height - 1, 10, 10);
			g.setColor(100 + i * 15, 100 + i * 15, 100 + i * 15);
			g.drawRoundRect(margin - 1, y - 2, 118, height - 1, 10, 10);
			
			int color = 0xffffff;
			if (i == newScoreRow) {
				color = 0xffff00;
			}
			Utils.drawText("" + (i + 1), g, x1 - 5, y, 2, color);
			Utils.drawText(name, g, x1, y, 0, color);
			Utils.drawText(score, g, x3, y, 2, color);
			
			
			final int x2 = x1 + Constants.fontSmallBold.stringWidth(name) + 4;
			final int x4 = x3 - Constants.fontSmallBold.stringWidth(score) - 4;
			
			g.setStrokeStyle(Graphics.DOTTED);
			g.drawLine(x2, y + height - 4, x4, y + height - 4);
		}
	}
	
	/**
	 * The active row's gray is -10i + 30i = 20i and an inactive row's is 50 + 30i, so row 4 gets
	 * 80 or 170. Checkbox frame: difficulty rows use 1 when chosen and 2 when not; sound and auto
	 * fire use 1 for on and 0 for off.
	 */
	protected void paintSettingRow(Graphics g, final int i, final int y, final boolean active) {
		final int height = g.getFont().getHeight() + 5;
		int shade = -i * 10;
		if (!active) {
			shade = 50; 
		}
		g.setColor(shade + i * 30, shade + i * 30, shade + i * 30);
		
		g.fillRoundRect(20, y, 88, height - 2, 10, 10);
		
		g.setStrokeStyle(Graphics.SOLID);
		g.setColor(0x000000);
		g.drawRoundRect(20, y, 88, height - 2, 10, 10);
		g.setColor(100 + i * 30, 100 + i * 30, 100 + i * 30);
		g.drawRoundRect(19, y - 1, 88, height - 2, 10, 10);
		
		final int color = (i == settingsIndex) ? 0xffff00 : 0xffffff;
		int s = 0;
		if (i < 3) {
			s = (i == difficulty) ? 1 : 2;
		} else if (i == 3) {
			s = SoundPlayer.isEnabled() ? 1 : 0;
		} else {
			s = autoFire ? 1 : 0;	
		}
		final Sprite checkBox = Constants.checkboxFrames[s];
		final int x2 = 30;
		checkBox.draw(g, x2, y - 1, 0, 0, Constants.screenRect);
		Utils.resetClip(g);
		final int x3 = x2 + checkBox.drawRect.getWidth() + 10;
		Utils.drawText(settingLabels[i], g, x3, y + 1, 0, color);		
	}
	
	/**
	 * Both branches repaint every row, so checkbox and cursor changes show without needsRedraw;
	 * only the full branch redraws the background and titles.
	 */
	protected void paintSettings(Graphics g) {
		final int height = Constants.fontSmallBold.getHeight() + 5;
		
		if (needsRedraw) {
			paintBackground(g);
			Utils.drawSmallText("SETTINGS", g);
			Utils.drawRightText("MENU", g);
			
			g.setFont(Constants.fontSmallBold);		
			for (int i = 0; i < settingCount; i++) {
				final int y = 20 + i * height;
				
				final boolean active = i == settingsIndex;
				
				paintSettingRow(g, i, y, active);
			}
		} else {
			g.setFont(Constants.fontSmallBold);		
			for (int i = 0; i < settingCount; i++) {
				final int y = 20 + i * height;
				
				final boolean active = i == settingsIndex;
				paintSettingRow(g, i, y, active);
			}
		}		
	}
	
	protected void paintPanel(Graphics g) {
		Utils.resetClip(g);
		g.setColor(0x404040);
		// The panel's fill and outlines are offset by a pixel to draw a shadowed edge.
		g.fillRoundRect(2, 18 + 5 + 3, 122, 83, 10, 10);
		
		g.setColor(0x000000);
		g.drawRoundRect(3, 18 + 5 + 4, 122, 83, 10, 10);
		
		g.setColor(0x808080);
		g.drawRoundRect(2, 18 + 5 + 3, 122, 83, 10, 10);
	}
	
	protected void paintHelp(Graphics g) {
		// Help draws only on full redraws; moveUp and moveDown set needsRedraw when the page
		// changes.
		if (needsRedraw) {	
			paintBackground(g);
			paintPanel(g);
			Utils.drawSmallText("HELP", g);
			Utils.drawRightText("MENU", g);
			if (helpPage > 0) {
				Utils.resetClip(g);
				g.setFont(Constants.fontSmallBold);
				Utils.drawText("prev page", g, 64, 15, 1, 0xffff00);
			}
			if (helpPage < helpPageCount - 1) {
				Utils.resetClip(g);
				g.setFont(Constants.fontSmallBold);
				Utils.drawText("next page", g, 64, 117, 1, 0xffff00);
			}
			
			// Page text is clipped to helpBounds and starts at its top-left corner.
			Utils.setClip(g, helpBounds);
			final int x0 = helpBounds.left;
			int y = helpBounds.top;
			
			
			switch (helpPage) {
			case 0: 
				g.setFont(Constants.fontSmallBold);
				Utils.drawText("CONTROLS", g, 64, y, 1, 0xffffff);
				y += g.getFont().getHeight() + 2;			
				g.setFont(Constants.fontSmall);
				Utils.drawText("  LEFT - key left, 4", g, x0, y, 0, 0xffffff);
				y += g.getFont().getHeight() + 1;			
				Utils.drawText(" RIGHT - key right, 6", g, x0, y, 0, 0xffffff);
				y += g.getFont().getHeight() + 1;			
				Utils.drawText("    UP - key up, 2", g, x0, y, 0, 0xffffff);
				y += g.getFont().getHeight() + 1;			
				Utils.drawText("DOWN - key down, 8", g, x0, y, 0, 0xffffff);
				y += g.getFont().getHeight() + 1;			
				Utils.drawText("  FIRE - key fire, 5", g, x0, y, 0, 0xffffff);		
				y += g.getFont().getHeight() + 3;	
				break;			
			case 1:
				g.setFont(Constants.fontSmall);
				Utils.drawText("ERASE SYMBOL - #", g, x0, y, 0, 0xffffff);
				y += g.getFont().getHeight() + 6;		
		
				g.setFont(Constants.fontSmallBold);
				Utils.drawText("HOT KEYS", g, 64, y, 1, 0xffffff);
				y += g.getFont().getHeight() + 3;	
				g.setFont(Constants.fontSmall);
				Utils.drawText("SOUND ON/OFF - *", g, x0, y, 0, 0xffffff);
				y += g.getFont().getHeight() + 6;
				break;
			case 2:
				g.setFont(Constants.fontSmallBold);
				Utils.drawText("BONUSES", g, 64, y, 1, 0xffffff);
				y += g.getFont().getHeight() + 3;	
				g.setFont(Constants.fontSmall);
				int s = 0;
				try {
					// Page 2 lists the first four bonuses and page 3 the rest from index 4, so the
					// two pages split one list.
					for (int i = 0; i < 4; i++) {
						bonusFrames[i].draw(g, x0, y - 3, 0, 0, helpBounds);
						Utils.setClip(g, helpBounds);
						final int x1 = x0 + bonusFrames[i].drawRect.getWidth() + 5;
						Utils.drawText(bonusNames[i], g, x1, y, 0, 0xffffff);	
						y += g.getFont().getHeight() + 3;
					}
				} catch (Exception e) {
					Utils.log(e.toString() + " s=" + s);
					e.printStackTrace();
				}
				break;
			case 3:
				g.setFont(Constants.fontSmallBold);
				Utils.drawText("BONUSES", g, 64, y, 1, 0xffffff);
				y += g.getFont().getHeight() + 5;	
				g.setFont(Constants.fontSmall);
				for (int i = 4; i < bonusFrames.length; i++) {
					bonusFrames[i].draw(g, x0, y - 3, 0, 0, helpBounds);
					Utils.setClip(g, helpBounds);
					final int x1 = x0 + bonusFrames[i].drawRect.getWidth() + 5;
					Utils.drawText(bonusNames[i], g, x1, y, 0, 0xffffff);	
					y += g.getFont().getHeight() + 3;
				}
				break;
			}			
		}
	}
	
	protected void paintBackground(Graphics g) {
		Utils.resetClip(g);
		g.setColor(0xffff00);
		g.drawRect(1, 1, 127, 127);

		g.setColor(0x000000);
		g.drawRect(0, 0, 127, 127);

		for (int i = 1; i < 127; i += 2) {
    		g.setColor(i / 2, i / 2, i);
    		g.drawRect(0, i, 128, i);
		}
		for (int i = 2; i < 127; i += 2) {
    		g.setColor((i + 20) / 2, (i + 20) / 2, i + 20);
    		g.drawRect(0, i, 128, i);
		} 
        
	}
	
	/**
	 * True when a "/publisher" resource is packaged with the application; it picks which credits
	 * paintAbout shows.
	 */
	public final boolean publisherBuild = Utils.resourceExists(getClass(), "/publisher");
	
	protected void paintAbout(Graphics g) {
		paintBackground(g);
		paintPanel(g);
		
		Utils.drawSmallText("ABOUT", g);
		Utils.drawRightText("MENU", g);
		
		g.setFont(Constants.fontSmallBold);
		if (publisherBuild) {
			Utils.drawText("(c) Developer:", g, 64, 37, 5, 0xffffff);
			Utils.drawText("brightwave.example", g, 64, 52, 5, 0xffffff);
			
			Utils.drawText("(c) Publisher:", g, 64, 75, 5, 0xffffff);
			Utils.drawText("northgate.example", g, 64, 90, 5, 0xffffff);
		} else {
			Utils.drawText("(c) by Brightwave (TM)", g, 64, 64, 5, 0xffffff);
		}		
	}
	
	/**
	 * Both branches first commit a multi-tap letter left untouched for over 500 ms, then draw the
	 * name plus any still-pending letter. The full branch draws the panel and letter grid; the
	 * partial one clears only the name box and moves the cursor.
	 */
	protected void paintGameOver(Graphics g) {
		try {
			final int x1 = gridX;
	
			if (needsRedraw) {
				paintBackground(g);
				
				Utils.resetClip(g);
				
				Utils.drawSmallText("GAME OVER", g);
				
				if (gameOverText != null) {
					g.setFont(Constants.fontSmall);
					Utils.drawText(gameOverText, g, 64, 19, 1, 0xffffff);
				}
					
				g.setColor(0x404040);
				g.fillRect(5, 57, 118, 60);
				g.setFont(Constants.fontSmallBold);
				Utils.drawText("Player name", g, 64, 31, 1, 0xffffff);
				g.setColor(0x000000);
				g.fillRect(15, 42, 98, 14);
				g.setFont(Constants.fontSmallBold);
				
				try {
					if (pendingKeyGroup != -1) {
						if (System.currentTimeMillis() - lastKeyTime > 500) {
							commitPendingKey();		
						}
					}
				} catch (Exception e) {
					Utils.log(e.toString() + "1");
					e.printStackTrace();
				}
				nameBuffer.setLength(0);
				nameBuffer.append(playerName);
				try {
					if (pendingKeyGroup != -1) {
						nameBuffer.append(keyGroups[pendingKeyGroup].charAt(pendingKeyIndex));	
					}
				} catch (Exception e) {
					Utils.log(e.toString() + "2");
					e.printStackTrace();
				}
				
				Utils.drawText(nameBuffer.toString(), g, nameX, nameY, 0, 0xffffff);
				
				{
					// k walks ALPHABET in the same col + 7 * row order that selectItem uses to
					// pick a letter.
					int k = 0;
					for (int i = 0; i < 4; i++) {
						final int y = gridY + i * 14;
						for (int j = 0; j < 7; j++) {
							final int x = x1 + 14 * j;
							String key = ALPHABET.substring(k, k + 1);
						
							k++;
						
							Utils.drawText(key, g, x, y, 5, 0xffffff);
						}
					}
				}
		
				Utils.drawText("-", g, 107, 109, 5, 0xffffff);
				
				//Paint cursor
				final int sx = x1 + cursorCol * 14;
				final int sy = gridY + cursorRow * 14 - 2;
			
				g.setColor(0x000000);
				g.drawRoundRect(sx + 1 - 7, sy + 1 - 6, 13, 14, 4, 4);
		
				g.setColor(0xffffff);
				g.drawRoundRect(sx - 7, sy - 6, 13, 14, 4, 4);
				
				Utils.drawSmallText("GAME OVER", g);
				Utils.drawHudText("SELECT", g);
				Utils.drawRightText("DONE", g);
			} else {
				//Clear name
				g.setColor(0x000000);
				g.fillRect(15, 42, 98, 14);
				g.setFont(Constants.fontSmallBold);
				
				try {
					if (pendingKeyGroup != -1) {
						if (System.currentTimeMillis() - lastKeyTime > 500) {
							commitPendingKey();		
						}
					}
				} catch (Exception e) {
					Utils.log(e.toString() + "_1");
					e.printStackTrace();
				}
				nameBuffer.setLength(0);
				nameBuffer.append(playerName);
				try {
					if (pendingKeyGroup != -1) {
						nameBuffer.append(keyGroups[pendingKeyGroup].charAt(pendingKeyIndex));	
					}
				} catch (Exception e) {
					Utils.log(e.toString() + "_2");
					e.printStackTrace();
				}
				
				Utils.drawText(nameBuffer.toString(), g, nameX, nameY, 0, 0xffffff);
				
				//Clear previous cursor
				
				final int x2 = x1 + prevCursorCol * 14;
				final int y2 = gridY + prevCursorRow * 14 - 2;
				
				// The old cursor is erased by redrawing both outlines in the panel's fill color.
				g.setColor(0x404040);
				g.drawRoundRect(x2 + 1 - 7, y2 + 1 - 6, 13, 14, 4, 4);
				g.drawRoundRect(x2 - 7, y2 - 6, 13, 14, 4, 4);
				
				
				//Paint new cursor on top
				final int sx = x1 + cursorCol * 14;
				final int sy = gridY + cursorRow * 14 - 2;
			
				g.setColor(0x000000);
				g.drawRoundRect(sx + 1 - 7, sy + 1 - 6, 13, 14, 4, 4);
		
				g.setColor(0xffffff);
				g.drawRoundRect(sx - 7, sy - 6, 13, 14, 4, 4);
				
			}
		} catch (Exception e) {
			Utils.log(e.toString());
			e.printStackTrace();
		}
	}
	
	
	protected void paint(Graphics g) {
		if (hidden) { //checked also in run method
			return;
		}
		// Kept so needsRedraw is cleared only if the scene did not change during this paint.
		final int paintedScene = scene;
		try {
		switch (scene) {	
		case SCENE_MENU:
			paintMenu(g);
			break;
		case SCENE_ABOUT:
			paintAbout(g);
			break;
		case SCENE_HELP:
			paintHelp(g);
			break;
		case SCENE_HIGH_SCORES:
			paintHighScores(g);
			break;
		case SCENE_SETTINGS:
			paintSettings(g);
			break;
		case SCENE_GAME_OVER:
			paintGameOver(g);
			break;
		case SCENE_SHIP_SELECT:
			paintShipSelect(g);
			break;
		case SCENE_LOGO:
			paintLogo(g);
			break;
		}				
		// Cleared only after a scene paints without throwing, so a failed frame is retried as a
		// full redraw. Later frames take the partial-update branches. A scene switched in by
		// another thread during this paint keeps its full redraw.
		if (scene == paintedScene) {
			needsRedraw = false;
		}
		} catch (Exception e) {
			Utils.log(e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs the splash, then the paint loop until the MIDlet is destroyed.
	 */
	public void run() {
		
		try {
			
			repaint();
			Thread.yield();
			
			long time = System.currentTimeMillis();
			// Reading bodyImages initialises GameAssets, which loads the game's images while the
			// logo shows.
			int shipCount = bodyImages.length;
			//Ensures logo is drawn for min 3 secs
			final long elapsed = System.currentTimeMillis() - time;
			// Loading time counts toward the three seconds: if loading took 1200 ms, it sleeps
			// 1800 ms more; if it took longer than three seconds, there is no sleep.
			if (elapsed < 3000L) {
				Thread.sleep(3000L - elapsed);
			}
		} catch (Exception e) {
			Utils.log(e.toString());
			e.printStackTrace();
		}
		// Releasing the logo makes paintLogo fall back to the plain background from here on.
		logo = null;
		
		setScene(SCENE_MENU);
		Utils.log("set scene main menu");
		
		// Repaints as fast as the thread is scheduled while visible; while hidden it only yields,
		// matching paint's own hidden check.
		while (!Midlet.destroyed) {
			if (hidden) {
				Thread.yield();
				continue;
			}
			repaint();
			Thread.yield();
		}
	}
	
}
