/*
 * Runs one play session of a vertically scrolling shooter as a scene on GameCanvas2. Each frame,
 * render draws the view for the current gameState and, unless paused, advances wave logic,
 * movement, shots, effects and collisions, then moves to another state through setState when that
 * state's time is up. Game time is kept apart from wall-clock time, in gameTimeStart plus
 * state.accumulatedTime, so pausing or saving freezes fire intervals, shield expiry, smoke and
 * effect lifetimes. All play data sits in the Timer object state; saveGame serializes it into the
 * GAME record store and loadGame restores it. Errors are rethrown as plain Exceptions whose
 * messages gather a tag from each method they pass through.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Constants and tables used here without qualification, such as SHIP_HP, GROUND_ENEMY_TYPES or
 * bonusFramesArray, are not declared in this class and so come from its supertypes.
 */
public class GameScreen extends GameState2 implements LevelConfig, GameConstants {
    private static GameScreen instance = null;

    public static final String GAME_RECORD_NAME = "GAME";

    /**
     * Has the value 3, the same as STATE_READY, so the two names match the same gameState in any
     * comparison.
     */
    public static final int STATE_READY_SHOWN = 3;

    /**
     * The numeric order matters: returnToMenu saves the game only while gameState <
     * STATE_GAME_OVER, so every in-play state must keep a value below GAME_OVER and WIN.
     */
    public static final int STATE_LEVEL_START = 1;
    public static final int STATE_LEVEL_DONE = 2;
    public static final int STATE_READY = 3;
    public static final int STATE_PLAYING = 4;
    public static final int STATE_DEATH = 5;
    public static final int STATE_GAME_OVER = 6;
    public static final int STATE_WIN = 7;

    public static final int TYPE_NONE = 0;
    public static final int TYPE_GROUND_ENEMY = 1;
    public static final int TYPE_FLY_ENEMY = 2;
    public static final int TYPE_BONUS_RAPID = 3;
    public static final int TYPE_BONUS_SHIELD = 4;
    public static final int TYPE_BONUS_LIFE = 5;
    public static final int TYPE_BONUS_AMMO = 6;
    public static final int TYPE_BONUS_SPREAD = 7;
    public static final int TYPE_BOSS_SHOT = 8;
    public static final int TYPE_BOSS_PART = 9;
    public static final int TYPE_SUPER_BOSS = 10;
    public static final int TYPE_EXPLOSION = 11;
    public static final int TYPE_SPARK = 12;
    public static final int TYPE_SMOKE = 13;
    public static final int TYPE_SHIELD_FX = 14;

    /**
     * Measured against lastFireKeyTime in wall-clock time. spawnPlayerShot adds its own separate
     * 700 ms gap in game time.
     */
    public static final int FIRE_DELAY_MS = 1000;

    public static final int SHOT_WINDOW_MS = 2000;
    /**
     * Least wall-clock gap between accepted fire presses and auto-fire attempts. Both share
     * lastFireKeyTime, so together they fire at most once per 1500 ms.
     */
    public static final int FIRE_REPEAT_MS = 1500;

    public static final int EXPLOSION_MS = 2000;

    public static final int LEVEL_TRANSITION_MS = 3000;
    /**
     * The game-over and win screens wait this long in their state before render first tries
     * GameCanvas.submitScore.
     */
    public static final int STATE_TIMEOUT_MS = 3000;

    public static final int MAX_LIVES_DISPLAY = 10;
    public static final int BOSS_HP_STEP = 20;
    public static final int MAX_SHOT_POOL = 100;
    public static final int MAX_ENEMY_POOL = 100;
    /**
     * Mutable statics. onBonusCaught adds ammoPerPickup to ammoCount on each ammo pickup, and
     * rapidShotsPerPickup to rapidCount on each rapid pickup.
     */
    public static int ammoPerPickup = 25;
    public static int rapidShotsPerPickup = 1;

    public static final int DIFFICULTY_EASY = 1;
    public static final int MESSAGE_DELAY_MS = 3000;
    public static final int BASE_OFFSET = 635;

    // Id bases of spawned objects.
    public static final int INDEX_GROUND_ENEMY = 0;
    /**
     * Each wave numbers its members from the base: ground enemies get 0..count-1 and flying ones
     * 1000+i. The same ids therefore come back in every wave, and shots find their owner by
     * ownerId.
     */
    public static final int INDEX_FLY_ENEMY = 1000;
    public static final int INDEX_GROUND_BOSS = 2000;
    public static final int INDEX_FLY_BOSS = 3000;
    public static final int INDEX_SUPER_BOSS = 5000;

    /**
     * Wall-clock stamp written by fire and by auto-fire in updatePlayer. It is set even when
     * tryPlayerFire refuses, so a refused press still restarts the 1500 ms wait.
     */
    private long lastFireKeyTime = 0;
    /**
     * Toggled between 0 and 1 on each renderDeath frame. It paces the death bursts, and
     * renderLives reads it to blink the life being lost.
     */
    private int blinkPhase = 0;
    /**
     * Score as shown on screen. renderScore moves it toward state.score a little each frame, and
     * loading or starting a game sets it equal to state.score.
     */
    private int displayScore = 0;
    /**
     * Wall-clock time of the last setState, or of a load. timeInState measures from here, so state
     * timers keep running while the game is paused.
     */
    private long stateChangeTime = Long.MIN_VALUE;
    /**
     * Set by tick once 750 ms have passed in the current state, and cleared by setState. It lets
     * the level intro and level-done screens end early.
     */
    private boolean stateTimedOut = false;
    /**
     * Set once submitScore returns false on the game-over or win screen, so render stops calling
     * it for the rest of that state.
     */
    private boolean deactivated = false;
    /**
     * Long.MIN_VALUE means the game clock is stopped and getGameTime returns state.accumulatedTime
     * alone.
     */
    private long gameTimeStart = Long.MIN_VALUE;
    private long gameTimeStop = Long.MIN_VALUE;
    /**
     * Wall-clock time of the last catch sound. Fire, hit and shield sounds stay silent for 750 ms
     * after it, so the catch sound can be heard.
     */
    private long lastCatchTime = System.currentTimeMillis();
    /**
     * Gates the movement keys and fire. setState sets it true only for READY, PLAYING and DEATH,
     * and loadGame recomputes it from the restored gameState.
     */
    private boolean playing = false;

    /**
     * Indexed by state.shieldIndex. onBonusCaught only ever sets index 0, which holds 30000 ms of
     * game time, so a paused game does not use up the shield.
     */
    public static long[] SHIELD_DURATIONS = {3000 * 10};

    /**
     * Copied into player.id by startNewGame2. It indexes the per-ship tables, so it must be a
     * valid ship index before a new game starts.
     */
    public static int selectedShip = 0;

    /**
     * The single holder of saved game data: level, stage, score, lives, the player, the enemy and
     * shot lists, the bonus and the super boss. Methods here read and write it directly.
     */
    private Timer state = new Timer();

    public static final int HIGH_PRIORITY = 10;
    public static boolean debug = false;
    private int frameCounter = 0;
    private final Rect[] dirtyRects = new Rect[200];
    /**
     * Wall-clock time of the last kill or player death. Fire, hit and catch sounds check it so
     * they do not cut across the kill sound within 750 ms.
     */
    private long lastKillTime = System.currentTimeMillis();

    /**
     * Creates the one instance on first use. The class keeps no other instance, so all scene
     * callbacks and the static helpers share this object's state.
     */
    public static GameScreen getInstance() {
        if (instance == null) {
            instance = new GameScreen();
        }

        return instance;
    }

    /**
     * True when the GAME record store exists. It does not check that the store holds a readable
     * record; loadGame handles that case.
     */
    public static boolean hasSavedGame() {
        return Utils.storeExists(GAME_RECORD_NAME);
    }

    public static void deleteSavedGame() {
        Utils.deleteStore(GAME_RECORD_NAME);
    }

    /**
     * Resumes a saved game. loadGame may itself fall back to startNewGame2 when there is no save
     * or it cannot be read; the steps below then run on that fresh game.
     */
    public void continueGame2() {
        Utils.log("continueGame()");
        loadGame();
        // A restored state times itself from now, as setState would start it.
        stateChangeTime = System.currentTimeMillis();
        // Restarts the game clock from now while keeping the accumulatedTime restored by
        // deserialize, so getGameTime continues from where saveGame's pauseGameTime2 froze it.
        continueGameTime2();

        // Starts the shown score at the real score, so renderScore does not count up from zero
        // after a load.
        displayScore = state.score;

        Midlet.getDisplay().setCurrent(GameCanvas2.getInstance());
        GameCanvas2.getInstance().setScene(this);
        System.out.println("END OF CONT");
    }

    public void startNewGame2() {
        try {
            GameCanvas2.paused = false;

            Utils.log("startNewGame()");
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        // reset must come before setState, because entering STATE_LEVEL_START calls resetLevel and
        // reads level and world from this freshly reset state.
        state.reset();
        try {
            setState(STATE_LEVEL_START);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        // Zeroes accumulatedTime, so fire gates, shields and effects of a new game count from
        // zero.
        startGameTime2();

        // Difficulty scales enemy hit points, shot damage, enemy fire interval and wave size
        // throughout the session.
        state.difficulty = GameCanvas.getInstance().getDifficulty();

        // player.id comes from the static selectedShip and indexes SHIP_HP, SHIP_SPEEDS,
        // PLAYER_AMMO_DAMAGE and playerAnimations, so it must stay within their bounds.
        state.player.id = selectedShip;
        state.player.maxHp = SHIP_HP[state.player.id];
        state.player.hp = state.player.maxHp;

        displayScore = state.score;

        Midlet.getDisplay().setCurrent(GameCanvas2.getInstance());
        GameCanvas2.getInstance().setScene(this);
    }

    /**
     * Called when a level is completed and when a life bonus is caught. Below 3 lives it adds one;
     * at 3 or more it refills hp to the ship's base instead. Example: 3 lives and hp 40 give hp =
     * SHIP_HP[id] and still 3 lives.
     */
    private void addLifeOrReset() {
        if (state.lives < 3) {
            state.lives++;
        } else {
            state.player.hp = SHIP_HP[state.player.id];
        }
    }

    /**
     * Full restart of the game clock: any time from an earlier session is dropped.
     */
    private final void startGameTime2() {
        Utils.log("startGameTime()");

        state.accumulatedTime = 0;
        gameTimeStart = System.currentTimeMillis();
        gameTimeStop = Long.MIN_VALUE;
    }

    /**
     * Resumes the clock without touching accumulatedTime. Used after a pause and after loading,
     * where accumulatedTime already holds the elapsed play time.
     */
    private final void continueGameTime2() {
        Utils.log("continueGameTime()");

        gameTimeStart = System.currentTimeMillis();
        gameTimeStop = Long.MIN_VALUE;
    }

    /**
     * Folds the running interval into accumulatedTime, then stops the clock. Calling it again
     * while stopped leaves accumulatedTime as it is, because getGameTime then returns
     * accumulatedTime itself.
     */
    private final void pauseGameTime2() {
        Utils.log("pauseGameTime()");

        state.accumulatedTime = getGameTime();
        gameTimeStart = Long.MIN_VALUE;
        gameTimeStop = Long.MIN_VALUE;
    }

    /**
     * Three cases: stopped returns accumulatedTime; running adds the time since gameTimeStart; the
     * third case uses gameTimeStop. Example: accumulatedTime 5000, started 2000 ms ago, running
     * gives 7000.
     */
    private final long getGameTime() {
        if (gameTimeStart == Long.MIN_VALUE) {
            return state.accumulatedTime;
        } else if (gameTimeStop == Long.MIN_VALUE) {
            return System.currentTimeMillis() - gameTimeStart + state.accumulatedTime;
        }

        return gameTimeStop - gameTimeStart + state.accumulatedTime;
    }

    /**
     * The parameter hides the field of the same name, so the Timer is reached as this.state
     * throughout. Every state entry resets the timer stamp, the timeout, the deactivated flag and
     * playing before the per-state setup.
     */
    private final void setState(int state) {
        Utils.log("Game.setState(" + state + ")");
        // Garbage is collected and memory logged before and after the switch, around the per-state
        // setup and sounds.
        System.gc();
        Utils.log("mem:  " + Runtime.getRuntime().freeMemory() + "/" +
            Runtime.getRuntime().totalMemory());

        this.state.gameState = state;

        stateChangeTime = System.currentTimeMillis();

        // Clearing these on every entry gives each state its own 750 ms timeout and its own
        // attempt at score submission.
        stateTimedOut = false;
        deactivated = false;
        playing = false;

        switch (this.state.gameState) {
        case STATE_DEATH:
            // playing stays true during DEATH, so movement keys still act; fire refuses anyway,
            // since it requires STATE_PLAYING.
            playing = true;
            GameConstants.SOUND_DEATH.play();
            break;

        case STATE_GAME_OVER:
            // A finished run deletes its save, so the menu cannot resume it. returnToMenu likewise
            // deletes instead of saving from these states.
            deleteSavedGame();
            GameConstants.SOUND_GAME_OVER.play();
            break;

        case STATE_WIN:
            deleteSavedGame();
            GameConstants.SOUND_VICTORY.play();
            break;

        case STATE_LEVEL_START:
            // superBoss.hp = -1 marks the boss as absent: updateSuperBoss and renderSuperBoss skip
            // it, and stage 13 spawns it once it sees hp below 0.
            this.state.resetLevel();
            this.state.superBoss.hp = -1;

            // Switch to the other world at level index 5.
            if (this.state.level == 5) {
                // & 1 keeps world at 0 or 1, which indexes BACKGROUNDS and SUPER_BOSS_SPRITES.
                this.state.world = (this.state.world + 1) & 1;
            }

            this.state.paused = false;
            getInstance();
            GameConstants.SOUND_LEVEL_START.play();
            break;

        case STATE_LEVEL_DONE:
            // Resets the level's data while the completed screen shows. render increments level
            // only when this state ends.
            this.state.resetLevel();
            getInstance();
            GameConstants.SOUND_LEVEL_COMPLETE.play();

            break;

        case STATE_READY:
            // Entered after a level intro and after each lost life, so a death always costs weapon
            // upgrades, ammo and rapid shots, and restores full hp.
            playing = true;
            this.state.rapidCount = 0;
            this.state.ammoCount = 0;
            this.state.player.maxHp = SHIP_HP[this.state.player.id];
            this.state.player.hp = this.state.player.maxHp;
            this.state.player.weapon = 0;
            this.state.player.weaponLevel = 1;
            // spawnPlayerShot refuses only when shotCount > 0. Each shot or clone adds 1 and each
            // removal subtracts 1, so starting at -10 lets eleven more shots be live than have
            // been removed.
            this.state.player.shotCount = -10;
            getInstance();
            GameConstants.SOUND_READY.play();
            break;

        case STATE_PLAYING:
            playing = true;
            getInstance();
            GameConstants.SOUND_PLAY.play();
            break;
        }
        // Hands this scene to the canvas again on every state change.
        GameCanvas2.getInstance().setScene(this);
        System.gc();
        Utils.log("mem:  " + Runtime.getRuntime().freeMemory() + "/" +
            Runtime.getRuntime().totalMemory());
    }

    /**
     * Wall-clock time, not game time: it keeps growing while paused, so READY still turns into
     * PLAYING after 1500 ms even if paused.
     */
    private final long timeInState() {
        return System.currentTimeMillis() - stateChangeTime;
    }

    private final void checkStateTimeout() {
        // 50 * 15 = 750 ms. Since this is below the 1000 and 2000 ms limits render checks, the
        // flag lets the level intro and level-done screens end at 750 ms once tick has run.
        if (timeInState() > 50 * 15) {
            stateTimedOut = true;
        }
    }

    private final boolean isStateTimedOut() {
        return stateTimedOut;
    }

    private final boolean isDeactivated() {
        return deactivated;
    }

    private final void setDeactivated() {
        Utils.log("Game.setStateDissactivated()");
        deactivated = true;
    }

    /**
     * Restores the last saved session, or starts a new one when the store is missing or cannot be
     * read.
     */
    private void loadGame() {
        System.out.println("NACHALO VOST");
        Utils.log("load_game()");

        if (!hasSavedGame()) {
            startNewGame2();
            return;
        }

        // Runs the record store read at maximum thread priority; finally restores normal priority
        // on every path.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        RecordStore file = null;
        try {
            file = RecordStore.openRecordStore(GAME_RECORD_NAME, false);
            // saveGame deletes the store before adding, so the single record has id 1, and record
            // ids in a record store start at 1; getNumRecords therefore names the newest record.
            state.deserialize(file.getRecord(file.getNumRecords()));
            file.closeRecordStore();

            // setState is not called on load, so playing must be rebuilt here from the restored
            // gameState, with the same three states setState enables.
            playing = state.gameState == STATE_READY ||
                state.gameState == STATE_PLAYING ||
                state.gameState == STATE_DEATH;
        } catch (RecordStoreException rse) {
            try {
                if (file != null) file.closeRecordStore();
            } catch (RecordStoreException ignore) {
            }
            Utils.log(rse.toString());
            rse.printStackTrace();
            // An unreadable save falls back to a fresh game, as a missing one does.
            startNewGame2();
        } finally {
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        }
        System.out.println("KONEC vost" + GameCanvas2.paused);
        // Clears the canvas pause flag that saveGame or returnToMenu set before the switch.
        GameCanvas2.paused = false;
    }

    /**
     * Stops the canvas, freezes the game clock, then replaces the GAME store with one record
     * holding the serialized state.
     */
    private void saveGame() {
        GameCanvas2.paused = true;
        // Wait until the canvas thread confirms the pause.
        while (!GameCanvas2.pauseAcknowledged) {
        }

        System.out.println("NACHALO ZAPISI");
        Utils.log("save_game()");

        // Folds the running time into accumulatedTime before serializing, so the save carries the
        // current game time. The clock stays stopped afterwards.
        pauseGameTime2();
        // Drop the old record before adding the new one.
        deleteSavedGame();
        RecordStore file = null;
        try {
            // If opening or adding fails, the old save is already deleted, so loadGame later finds
            // no readable record and starts a new game.
            file = RecordStore.openRecordStore(GAME_RECORD_NAME, true);
            byte[] data = state.serialize();
            file.addRecord(data, 0, data.length);
            file.closeRecordStore();
        } catch (RecordStoreException rse) {
            try {
                if (file != null) file.closeRecordStore();
            } catch (RecordStoreException ignore) {
            }
            Utils.log(rse.toString());
            rse.printStackTrace();
        }
        System.out.println("KONEC ZAPISI");
    }

    public void onShowNotify() {
    }

    public void onHideNotify() {
    }

    /**
     * From a live state (gameState below GAME_OVER) the game is saved to be continued; after game
     * over or a win the save is deleted.
     */
    public void returnToMenu() {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        if (state.gameState < STATE_GAME_OVER) {
            saveGame();
        } else {
            deleteSavedGame();
        }

        GameCanvas2.paused = true;

        GameCanvas canvas = GameCanvas.getInstance();

        // Switches the menu canvas to scene 0 and selects and moves the main menu to entry 1
        // before showing it.
        canvas.setScene(0);
        canvas.menuIndex = 0;

        MainMenu menu = MainMenu.getInstance();
        menu.select(1);
        menu.moveTo(1);

        Midlet.getDisplay().setCurrent(canvas);

        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        GameCanvas2.paused = false;
    }

    /**
     * Besides the flag, it stops or restarts the game clock, so shield time, fire gates, smoke
     * timing and effect lifetimes freeze during a pause. Wall-clock timers such as timeInState
     * keep running.
     */
    public void togglePause() {
        this.state.paused = !this.state.paused;
        if (this.state.paused) {
            pauseGameTime2();
        } else {
            continueGameTime2();
        }
    }

    /**
     * Only flags the state timeout; all movement and drawing happen in render.
     */
    public void tick() {
        checkStateTimeout();
    }

    public void onSizeChanged(int width, int height) {
    }

    /**
     * Movement keys set a per-frame velocity of SHIP_SPEEDS[player.id], ignored while paused
     * or while input is gated off by setState.
     */
    public void moveLeft() {
        if (state.paused) { return; }
        if (!playing) { return; }
        // The velocity is applied once per frame in updatePlayer, which clamps the position and
        // zeroes it at the edges.
        state.player.dx = -SHIP_SPEEDS[state.player.id];
    }

    public void moveRight() {
        if (state.paused) { return; }
        if (!playing) { return; }
        state.player.dx = SHIP_SPEEDS[state.player.id];
    }

    public void moveUp() {
        if (state.paused) { return; }
        if (!playing) { return; }
        state.player.dy = -SHIP_SPEEDS[state.player.id];
    }

    public void moveDown() {
        if (state.paused) { return; }
        if (!playing) { return; }
        state.player.dy = SHIP_SPEEDS[state.player.id];
    }

    public void fire() throws Exception {
        if (state.gameState != STATE_PLAYING) {
            return;
        }
        if (state.paused) {
            return;
        }

        if (!playing) {
            return;
        }
        try {
            // Fires only when more than 1500 ms of wall-clock time have passed since the last
            // accepted press or auto-fire. The stamp is taken whether or not a shot was made.
            if (System.currentTimeMillis() - lastFireKeyTime > FIRE_REPEAT_MS) {
                tryPlayerFire();
                lastFireKeyTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Wraps the cause's text with this method's tag; the original stack trace is printed
            // but not chained.
            throw new Exception(">onPressedFire " + e.toString());
        }
    }

    /**
     * Releasing either horizontal key zeroes dx, even while the opposite key is still held.
     */
    public void releaseLeftKey() {
        if (state.paused) { return; }
        if (!playing) { return; }
        state.player.dx = 0;
    }

    public void releaseRightKey() {
        if (state.paused) { return; }
        if (!playing) { return; }
        state.player.dx = 0;
    }

    /**
     * Zeroes only the vertical velocity; stopVerticalAlt has the same effect.
     */
    public void stopVertical() {
        if (state.paused) { return; }
        if (!playing) { return; }
        this.state.player.dy = 0;
    }

    public void stopVerticalAlt() {
        if (state.paused) { return; }
        if (!playing) { return; }
        this.state.player.dy = 0;
    }

    public void onKeyReleased() {
        if (!playing) { return; }
    }

    /**
     * Per-frame driver: draws the view for gameState, advances the world unless paused, then
     * checks the condition for leaving the state. setState may run inside an update call, so the
     * rest of that frame's updates already see the new state.
     */
    public void render(Graphics g, Rect renderRect) throws Exception {
        try {
            switch (state.gameState) {
            case STATE_LEVEL_START:
                renderLevelIntro(g, renderRect);
                // The intro ends after 1000 ms of wall-clock time, or after 750 ms once tick has
                // set the timeout flag.
                if (timeInState() > 1000 || isStateTimedOut()) {
                    setState(STATE_READY);
                }
                break;
            case STATE_LEVEL_DONE:
                renderLevelCompleted(g, renderRect);
                if (timeInState() > 2000 || isStateTimedOut()) {
                    // level is increased and lives or hp topped up before entering LEVEL_START, so
                    // the intro shows the new level number and the world switch at level 5 sees
                    // the new value.
                    state.level++;
                    addLifeOrReset();

                    setState(STATE_LEVEL_START);
                }
                break;
            case STATE_READY:
                // Parks the bonus far below the screen: renderBonus's range check hides it, and
                // the first updateBonus in PLAYING sees y >= 127 and respawns it with a fresh
                // type.
                state.bonus.y = Integer.MAX_VALUE;
                renderReady(g, renderRect);
                if (!state.paused) {
                    // READY advances the world like PLAYING but without updateBonus.
                    // checkCollisions(false) lets shots hit enemies, while the player cannot be
                    // hit or collect anything.
                    updateWaveLogic();
                    scrollBackground();
                    updateNothing();
                    updatePlayer();
                    updateShield();
                    updatePlayerAmmo();
                    updateEnemyAmmo();
                    updateGroundEnemies();
                    updateFlyEnemies();
                    updateSuperBoss();
                    updateEffects();
                    checkCollisions(false);
                }
                // READY lasts 1500 ms of wall-clock time, paused or not.
                if (timeInState() > 1500) {
                    setState(STATE_PLAYING);
                }
                break;
            case STATE_PLAYING:
                renderPlaying(g, renderRect);
                if (!state.paused) {
                    updateWaveLogic();
                    scrollBackground();
                    updateNothing();
                    updatePlayer();
                    updateShield();
                    updatePlayerAmmo();
                    updateBonus();
                    updateEnemyAmmo();
                    updateEffects();
                    updateGroundEnemies();
                    updateFlyEnemies();
                    updateSuperBoss();
                    // true is the only setting under which enemy shots reach the player and the
                    // bonus can be caught.
                    checkCollisions(true);
                }
                break;
            case STATE_DEATH:
                renderDeath(g, renderRect);
                if (!state.paused) {
                    updateWaveLogic();
                    scrollBackground();
                    updateNothing();
                    updatePlayer();
                    updateShield();
                    updatePlayerAmmo();
                    updateBonus();
                    updateEnemyAmmo();
                    updateEffects();
                    updateGroundEnemies();
                    updateFlyEnemies();
                    updateSuperBoss();
                    checkCollisions(false);
                }
                // Lives are checked every frame: at 0 or fewer the game ends at once, leaving
                // lives at -1. Otherwise, after 2000 ms, one life is taken and READY starts again.
                // Example: lives 1 gives READY with 0, and the next death ends the game at once.
                if (state.lives <= 0) {
                    state.lives--;
                    setState(STATE_GAME_OVER);
                } else if (timeInState() > 2000) {
                    state.lives--;
                    setState(STATE_READY);
                }
                break;
            case STATE_GAME_OVER:
                renderGameOver(g, renderRect);
                // After the game ends the world keeps moving, but wave logic and collisions no
                // longer run.
                if (!state.paused) {
                    scrollBackground();
                    updateNothing();
                    updatePlayer();
                    updateShield();
                    updatePlayerAmmo();
                    updateBonus();
                    updateEnemyAmmo();
                    updateGroundEnemies();
                    updateFlyEnemies();
                    updateSuperBoss();
                    updateEffects();
                }
                // After 3000 ms in the state the score is offered to the menu canvas. A false
                // result sets deactivated, so the offer is not repeated in this state.
                if (!isDeactivated() && timeInState() >= STATE_TIMEOUT_MS) {
                    if (!GameCanvas.getInstance().submitScore(state.score)) {
                        setDeactivated();
                    } else {
                        return;
                    }
                }
                break;
            case STATE_WIN:
                renderWin(g, renderRect);
                if (!state.paused) {
                    scrollBackground();
                    updateNothing();
                    updatePlayer();
                    updateShield();
                    updatePlayerAmmo();
                    updateBonus();
                    updateEnemyAmmo();
                    updateGroundEnemies();
                    updateFlyEnemies();
                    updateSuperBoss();
                    updateEffects();
                }
                if (!isDeactivated() && timeInState() >= STATE_TIMEOUT_MS) {
                    if (!GameCanvas.getInstance().submitScore(state.score)) {
                        setDeactivated();
                    } else {
                        return;
                    }
                }
                break;
            }
        } catch (Exception e) {
            // Any failure in drawing or updating surfaces here with the state machine's tag
            // prepended.
            throw new Exception(">Game.render " + e.toString());
        }
    }

    /**
     * Tiles the background image for the current world vertically, shifting with bgOffset as it
     * grows.
     */
    private void renderBackground(Graphics g, Rect r) throws Exception {
        try {
            Sprite bg = BACKGROUNDS[state.world];

            int h = bg.getHeight();

            // The offset within one tile, then moved into (-h, 0] so the first tile starts at or
            // above the top. Example: h 100, bgOffset 250 gives 50, then -50; tiles are drawn at
            // -50 and 50.
            int y = (int) (state.bgOffset % h);

            y = y + (y > 0 ? -h : 0);

            while (y < 127) {
                // Skips tiles that end above the redraw area, and the loop stops once a tile would
                // start below its bottom or at y 127.
                if ((y + h) >= r.top) {
                    bg.draw(g, 0, y, 0, 0, r);
                }
                y += h;
                if (y > r.bottom) {
                    break;
                }
            }
        } catch (Exception e) {
            throw new Exception(">render_background " + e.toString());
        }
    }

    /**
     * In PLAYING, scrollSpeed eases toward 1 by speedDelta per frame and stops at 1. Example:
     * speed 20, delta 1 reaches 1 after 19 frames, which the transit stages wait for.
     */
    private void scrollBackground() {
        if (state.gameState == STATE_PLAYING) {
            if (state.scrollSpeed > 1) {
                // With a negative speedDelta this branch speeds up instead. Stage 14 sets speed 2,
                // delta -2, giving 4, 6, ... and 76 after 37 frames, which passes stage 14's 75
                // limit.
                state.scrollSpeed = Math.max(1, state.scrollSpeed - state.speedDelta);
            } else if (state.scrollSpeed < 1) {
                state.scrollSpeed = Math.min(1, state.scrollSpeed + state.speedDelta);
            }
        }

        // bgOffset moves on in every state that calls this, including READY and DEATH, where the
        // speed itself stays as it is.
        state.bgOffset += state.scrollSpeed;
    }

    private void renderLevelIntro(Graphics g, Rect r) {
        try {
            renderBackground(g, r);

            Utils.setClip(g, r);
            // level counts from 0, so the banner shows it counting from 1.
            Utils.drawCenterLarge("Level " + (state.level + 1), g);
        } catch (Exception e) {
            Utils.log(e.toString());
            e.printStackTrace();
        }
    }

    private void renderLevelCompleted(Graphics g, Rect r) {
        try {
            renderBackground(g, r);
            Utils.setClip(g, r);
            Utils.drawCenterLarge("Level " + (state.level + 1) + " completed", g);
        } catch (Exception e) {
            Utils.log(e.toString());
            e.printStackTrace();
        }
    }

    private void renderReady(Graphics g, Rect r) {
        try {
            // Draws the same layers as renderPlaying except the falling bonus, then puts the GET
            // READY banner on top.
            renderBackground(g, r);

            // Sky layer
            if (state.world == 0) {
                renderSkyLayer(g, r);
            }
            renderGroundEnemies(g, r);
            // Ground layer
            if (state.world == 1) {
                renderGroundLayer(g, r);
            }
            renderFlyEnemies(g, r);
            renderSuperBoss(g, r);

            renderEnemyAmmo(g, r);

            renderAmmo(g, r);

            renderPlayer(g, r);
            renderShield(g, r);

            renderEffects(g, r);

            renderBonusInfo(g, r);

            renderLives(g, r);
            renderScore(g, r);

            renderEmpty(g, r);

            Utils.setClip(g, r);
            Utils.drawCenterLarge("GET READY", g);

            Utils.setClip(g, r);
        } catch (Exception e) {
            Utils.log(e.toString());
            e.printStackTrace();
        }
    }

    private void renderPlaying(Graphics g, Rect r) throws Exception {
        try {
            // Drawing order sets the layering: background, ground enemies, flying enemies, boss,
            // enemy shots, player shots, player, shield, effects, bonus, then the HUD on top.
            renderBackground(g, r);

            // Sky layer
            if (state.world == 0) {
                renderSkyLayer(g, r);
            }
            renderGroundEnemies(g, r);
            // Ground layer
            if (state.world == 1) {
                renderGroundLayer(g, r);
            }
            renderFlyEnemies(g, r);
            renderSuperBoss(g, r);

            renderEnemyAmmo(g, r);

            renderAmmo(g, r);

            renderPlayer(g, r);
            renderShield(g, r);

            renderEffects(g, r);

            renderBonus(g, r);
            renderBonusInfo(g, r);

            renderLives(g, r);
            renderScore(g, r);

            renderEmpty(g, r);

            if (state.paused) {
                Utils.drawCenterLarge("PAUSED", g);
            }

            Utils.setClip(g, r);
        } catch (Exception e) {
            throw new Exception(">render_Playing " + e.toString());
        }
    }

    /**
     * The player ship is not drawn while dying; explosion bursts at its position stand in for it.
     */
    private void renderDeath(Graphics g, Rect r) {
        try {
            renderBackground(g, r);

            // Sky layer
            if (state.world == 0) {
                renderSkyLayer(g, r);
            }
            renderGroundEnemies(g, r);
            // Ground layer
            if (state.world == 1) {
                renderGroundLayer(g, r);
            }
            renderFlyEnemies(g, r);
            renderSuperBoss(g, r);

            renderEnemyAmmo(g, r);

            renderAmmo(g, r);

            // On every second frame, spawnDeathBurst adds 75 effects at the player's position.
            blinkPhase = (blinkPhase + 1) & 1;
            if (blinkPhase == 0) {
                spawnDeathBurst(state.player);
            }

            renderEffects(g, r);

            renderBonus(g, r);
            renderBonusInfo(g, r);

            renderLives(g, r);
            renderScore(g, r);

            renderEmpty(g, r);

            Utils.setClip(g, r);
            Utils.drawCenterLarge("Ouch!", g);
        } catch (Exception e) {
            Utils.log(e.toString());
            e.printStackTrace();
        }
    }

    private void renderGameOver(Graphics g, Rect r) {
        try {
            renderBackground(g, r);

            // Sky layer
            if (state.world == 0) {
                renderSkyLayer(g, r);
            }
            renderGroundEnemies(g, r);
            // Ground layer
            if (state.world == 1) {
                renderGroundLayer(g, r);
            }
            renderFlyEnemies(g, r);
            renderSuperBoss(g, r);

            renderEnemyAmmo(g, r);

            renderAmmo(g, r);

            renderPlayer(g, r);
            renderShield(g, r);

            renderEffects(g, r);

            renderBonus(g, r);
            renderBonusInfo(g, r);

            renderLives(g, r);
            renderScore(g, r);

            renderEmpty(g, r);

            Utils.setClip(g, r);
            Utils.drawCenterLarge("Game Over", g);
        } catch (Exception e) {
            Utils.log(e.toString());
            e.printStackTrace();
        }
    }

    private void renderWin(Graphics g, Rect r) {
        try {
            renderBackground(g, r);

            // Sky layer
            if (state.world == 0) {
                renderSkyLayer(g, r);
            }
            renderGroundEnemies(g, r);
            // Ground layer
            if (state.world == 1) {
                renderGroundLayer(g, r);
            }
            renderFlyEnemies(g, r);
            renderFlyEnemies(g, r);

            renderEnemyAmmo(g, r);

            renderAmmo(g, r);

            renderPlayer(g, r);
            renderShield(g, r);

            renderEffects(g, r);

            renderBonus(g, r);
            renderBonusInfo(g, r);

            renderLives(g, r);
            renderScore(g, r);

            renderEmpty(g, r);

            Utils.setClip(g, r);
            Utils.drawCenterLarge("YOU WIN", g);
        } catch (Exception e) {
            Utils.log(e.toString());
            e.printStackTrace();
        }
    }

    private void renderEmpty(Graphics g, Rect r) {
    }

    /**
     * Up to 3 lives it draws one heart per life, 15 px apart. Above 3 it draws one heart and the
     * count.
     */
    private void renderLives(Graphics g, Rect r) throws Exception {
        try {
            if (state.lives <= 3) {
                int lifeCount = state.lives;
                // During DEATH one heart is dropped on every other frame, so the life being lost
                // blinks. Example: lives 2 and blinkPhase 1 draw one heart.
                if ((state.gameState == STATE_DEATH) && (blinkPhase != 0)) {
                    --lifeCount;
                }

                for (int i = 0; i < lifeCount; i++) {
                    heartFrame.draw(g, 1 + i * 15, 0, 0, 0, SCREEN_RECT);
                }
            } else {
                // In the numeric form, the whole heart and count blink during DEATH instead.
                boolean lifeVisible = true;
                if (state.gameState == STATE_DEATH) {
                    lifeVisible = (blinkPhase == 0);
                }
                if (lifeVisible) {
                    heartFrame.draw(g, 1, 0, 0, 0, SCREEN_RECT);
                    int lives = state.lives;
                    Utils.setClip(g, r);
                    getInstance();
                    g.setFont(BOLD_FONT);
                    Utils.drawText("" + lives, g, 25, 2, 0, 0xFFA0A0);
                }
            }
        } catch (Exception e) {
            throw new Exception(">render_lifes " + e.toString());
        }
    }

    private void addScore(int toAdd) {
        // Adds a tenth of toAdd, rounded up. Example: 25 adds 3, 1000 adds 100, 0 adds 0.
        state.score += (toAdd + 9) / 10;
    }

    private void renderScore(Graphics g, Rect r) throws Exception {
        try {
            // Each frame the shown score closes a quarter of the gap, and the rounding always
            // reaches it. Example: from 0 toward 100 it shows 25, 44, 58...
            displayScore = state.score - (state.score - displayScore) * 3 / 4;
            Utils.setClip(g, r);

            String scoreString = "" + displayScore;
            getInstance();
            g.setFont(NORMAL_FONT);
            getInstance();
            Utils.drawText(scoreString, g, 127, 1, 2, COLOR_WHITE);
        } catch (Exception e) {
            throw new Exception(">render_scores " + e.toString());
        }
    }

    /**
     * Draws a bar centred on x whose filled length is hp/maxHp of width. A maxHp of 0 or less
     * draws nothing, which also keeps the division below from dividing by zero.
     */
    private void drawHealthBar(Graphics g, Rect r, int maxHp, int hp, int x, int y, int width) {
        if (maxHp <= 0) {
            return;
        }

        if (hp < 0) {
            hp = 0;
        }

        int w = width;
        int x2 = w / 2;

        Utils.setClip(g, r);

        // The black backing, 2 px tall, appears only once the object is damaged, so full-health
        // objects show just the coloured line.
        if (hp < maxHp) {
            g.setColor(0x000000);
            g.fillRect(x - x2, y, w, 2);
        }

        // Display health
        if (hp > 0) {
            int color;
            if (hp > (maxHp * 3 / 4)) {
                color = 0x00FF00;
            } else if (hp > maxHp / 2) {
                color = 0xFFFF00;
            } else if (hp > maxHp / 4) {
                color = 0xFF8000;
            } else {
                color = 0xFF0000;
            }

            g.setColor(color);
            g.fillRect(x - x2, y, (hp * w) / maxHp, 1);
        }
    }

    private void renderPlayer(Graphics g, Rect r) throws Exception {
        try {
            int playerX = state.player.x;
            int playerY = state.player.y;

            Animation level = playerAnimations[state.player.id];

            level.draw(g, playerX, playerY, 5, 0, SCREEN_RECT);
            // The bar sits 3 px above the top of the ship's current frame and is 20 px wide.
            drawHealthBar(g, r, state.player.maxHp, state.player.hp, playerX, playerY - level.getCurrentHeight() / 2 - 3, 20);
        } catch (Exception e) {
            throw new Exception(">render_player " + e.toString());
        }
    }

    /**
     * Moves the ship by its velocity inside fixed bounds, lets it auto-fire, and makes smoke when
     * damaged.
     */
    private void updatePlayer() throws Exception {
        try {
            Animation level = playerAnimations[state.player.id];

            level.advanceIfDue();

            int h = level.getCurrentHeight();
            int w = level.getCurrentWidth() / 2;
            int halfHeight = h / 2;

            // setting clamped x.
            state.player.x += state.player.dx;
            // w is half the frame width, so x stays within [w, 127 - w]. Example: width 16 keeps x
            // in 8..119. Hitting an edge zeroes dx, so the ship stays there until a key sets a new
            // velocity.
            if (state.player.x > (127 - w)) {
                state.player.x = 127 - w;
                state.player.dx = 0;
            } else if (state.player.x < w) {
                state.player.x = w;
                state.player.dx = 0;
            }

            // Vertical range: y from 73 down to 126 minus half the frame height minus 10; reaching
            // either limit zeroes dy.
            int lowThreshold = 73;
            int highThreshold = 126 - halfHeight - 10;

            // setting clamped y.
            state.player.y += state.player.dy;
            if (state.player.y > highThreshold) {
                state.player.y = highThreshold;
                state.player.dy = 0;
            } else if (state.player.y < lowThreshold) {
                state.player.y = lowThreshold;
                state.player.dy = 0;
            }

            // Wanders the player's timer within 10..20; each new shot copies it into its own
            // timer.
            if (Utils.randomInt(3) == 3) {
                state.player.timer = Math.max(10, Math.min(20, state.player.timer + Utils.randomInt(2) - 1));
            }
            // Auto-fire shares lastFireKeyTime with fire(), so keys and auto-fire together try at
            // most once per 1500 ms.
            if (GameCanvas.getInstance().isAutoFire() && System.currentTimeMillis() - lastFireKeyTime > FIRE_REPEAT_MS) {
                tryPlayerFire();
                lastFireKeyTime = System.currentTimeMillis();
            }
            updateSmoke(state.player);
        } catch (Exception e) {
            throw new Exception(">update_player s= " + e.toString());
        }
    }

    private int getShieldIndex() {
        // During READY shield image 0 is shown whatever shieldIndex holds; -1 from
        // state.shieldIndex means no shield is drawn.
        return state.gameState == STATE_READY ? 0 : state.shieldIndex;
    }

    private void renderShield(Graphics g, Rect r) throws Exception {
        try {
            int shieldIndex = getShieldIndex();
            if (shieldIndex != -1) {
                int x = state.player.x;
                int y = state.player.y;
                shieldAnimation[shieldIndex].draw(g, x, y, 5, 0, r);
            }
        } catch (Exception e) {
            throw new Exception(">render_shield " + e.toString());
        }
    }

    private void updateShield() throws Exception {
        try {
            // The shield ends once game time since shieldStart exceeds its duration; pausing stops
            // game time, so pauses do not shorten it.
            if (state.shieldIndex != -1 &&
                getGameTime() - state.shieldStart > SHIELD_DURATIONS[state.shieldIndex]) {
                state.shieldIndex = -1;
            }

            int index = getShieldIndex();
            if (index != -1) {
                shieldAnimation[index].advanceIfDue();
            }
        } catch (Exception e) {
            throw new Exception(">update_shield " + e.toString());
        }
    }

    /**
     * o is kept outside the loop so the error message can name the type of the shot being drawn.
     */
    private void renderAmmo(Graphics g, Rect r) throws Exception {
        GameObject o = null;
        try {
            for (int i = 0; i < state.playerAmmo.size(); ++i) {
                o = (GameObject) state.playerAmmo.elementAt(i);

                int x = o.x;
                int y = o.y;

                PLAYER_AMMO_TYPES[o.type].draw(g, x, y, 5, 0, r);
            }
        } catch (Exception e) {
            throw new Exception(">render_ammo " + e.toString() + " o.iType=" + o.type);
        }
    }

    private void updatePlayerAmmo() throws Exception {
        try {
            Animation level = null;
            GameObject o = null;
            // Walks backwards so removeElementAt does not shift entries not yet visited.
            for (int i = state.playerAmmo.size() - 1; i >= 0; --i) {
                o = (GameObject) state.playerAmmo.elementAt(i);

                level = PLAYER_AMMO_TYPES[o.type];
                level.advanceIfDue();

                o.x += o.dx;
                o.y += o.dy;

                Sprite sprite = level.getCurrentSprite();
                int textureWidth = (sprite.getWidth() + 1) / 2;
                int textureHeight = (sprite.getHeight() + 1) / 2;
                // A shot is dropped once its centre passes a half sprite beyond x 0..128, or
                // beyond y 10..117; removePlayerAmmo keeps player.shotCount in step.
                if (o.x < -textureWidth || o.x > 128 + textureWidth || o.y < -textureHeight + 10 || o.y > 117 + textureHeight) {
                    removePlayerAmmo(i);
                    continue;
                }

                switch (o.type) {
                case 0:
                case 2:
                case 3:
                    if (Utils.randomInt(3) == 3) {
                        state.player.timer = Math.max(10, Math.min(20, state.player.timer + Utils.randomInt(2) - 1));
                    }
                    break;
                case 1:
                    // Type 1 shots count their timer down by 4 per frame, then turn into type 2
                    // with that type's speed and damage. Example: timer 15 goes 11, 7, 3, 1 and
                    // switches on the fourth frame.
                    o.timer = Math.max(1, o.timer - 4);
                    if (o.timer == 1) {
                        o.type = 2;
                        o.dy = -PLAYER_AMMO_SPEEDS[o.type];
                        o.hp = PLAYER_AMMO_DAMAGE[o.id][o.type];
                    }
                    break;
                }
            }
        } catch (Exception e) {
            throw new Exception(">update_PlayerAmmo " + e.toString());
        }
    }

    /**
     * Creates one shot for the current weapon, or returns null when the live-shot count or the 700
     * ms game-time gap refuses. subStep records how far it got, for the rethrown message.
     */
    private GameObject spawnPlayerShot() throws Exception {
        int subStep = -1;
        GameObject objShot = null;
        GameObject objPlayer = null;
        Animation levelPlayer = null;
        try {
            subStep = 0;
            objPlayer = state.player;
            subStep = 1;

            if (objPlayer.shotCount > 0) {
                Utils.log("player fire: failed [count]");
                return null;
            }
            // 700 ms of game time since the last accepted shot, stamped before the weapon is
            // checked; tryPlayerFire's stage gate runs before this and does not stamp it.
            if (objPlayer.lastFireTime != Long.MIN_VALUE && getGameTime() - objPlayer.lastFireTime < 700) {
                Utils.log("player fire: failed [time interval]");
                return null;
            }
            objPlayer.lastFireTime = getGameTime();

            subStep = 2;
            // Weapons 1 and 2 use one ammo per shot and fall back to weapon 0 at level 1 when
            // empty. Weapon 3 uses rapid shots, then falls back to weapon 1 if ammo is left,
            // otherwise to weapon 0.
            switch (objPlayer.weapon) {
                case 1:
                case 2:
                    subStep = 3;
                    if (state.ammoCount > 0) {
                        subStep = 4;
                        --state.ammoCount;
                        subStep = 5;
                    } else {
                        subStep = 6;
                        objPlayer.weapon = 0;
                        objPlayer.weaponLevel = 1;
                        subStep = 7;
                    }
                    subStep = 8;
                    break;

                case 3:
                    subStep = 9;
                    if (state.rapidCount > 0) {
                        subStep = 10;
                        --state.rapidCount;
                        subStep = 11;
                    } else if (state.ammoCount > 0) {
                        subStep = 12;
                        objPlayer.weapon = 1;
                        subStep = 13;
                    } else {
                        subStep = 14;
                        objPlayer.weapon = 0;
                        subStep = 15;
                    }
                    subStep = 16;
                    break;
            }

            subStep = 17;
            levelPlayer = playerAnimations[objPlayer.id];

            subStep = 18;
            objShot = new GameObject();

            subStep = 19;
            objShot.type = objPlayer.weapon;

            subStep = 20;
            objShot.kind = 1;
            subStep = 21;
            objShot.x = objPlayer.x;
            subStep = 22;
            // Starts the shot above the ship, using the ship's current frame height.
            objShot.y = objPlayer.y - levelPlayer.getCurrentSprite().getHeight() / 2 - levelPlayer.getCurrentHeight() / 2 - 5;
            subStep = 23;
            objShot.dx = 0;
            subStep = 24;
            objShot.dy = -PLAYER_AMMO_SPEEDS[objPlayer.weapon];
            subStep = 25;
            objShot.timer = state.player.timer;
            subStep = 26;
            objShot.spawnTime = getGameTime();

            subStep = 27;
            // hp on a shot holds its damage: hit methods subtract it from the target's hp and
            // score a tenth of it.
            objShot.hp = PLAYER_AMMO_DAMAGE[state.player.id][objShot.type];
            subStep = 28;
            state.playerAmmo.addElement(objShot);
            subStep = 29;
            ++objPlayer.shotCount;
            subStep = 30;
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(">__player_fire s=" + subStep + " " + e.toString());
        }

        return objShot;
    }

    /**
     * Refuses when the player is down, during transit stages, or when spawnPlayerShot refuses.
     * Otherwise it adds one shot plus, above weapon level 1, extra spread or parallel shots, and
     * kicks the scroll speed.
     */
    private boolean tryPlayerFire() throws Exception {
        int subStep = -1;
        GameObject objPlayer = null;
        try {
            subStep = 0;
            objPlayer = state.player;

            subStep = 1;
            if (objPlayer.hp <= 0) {
                Utils.log("player fire: failed [player energy <= 0]");
                return false;
            }

            subStep = 2;
            // Stages 0, 2, 4, 6, 8 and 12 wait for scrollSpeed == 1, and stage 14 waits for it to
            // climb.
            switch (state.stage) {
            case 0:
            case 2:
            case 4:
            case 6:
            case 8:
            case 12:
            case 14:
                // No firing during stage transitions.
                subStep = 3;
                return false;
            default:
                subStep = 4;
                GameObject lpObjShot = spawnPlayerShot();
                subStep = 5;
                if (lpObjShot == null) {
                    Utils.log("player fire: failed [objFire == null]");
                    return false;
                }

                subStep = 6;
                // The fire sound is skipped within 750 ms of a kill or a catch.
                if (System.currentTimeMillis() - lastKillTime > 750 && System.currentTimeMillis() - lastCatchTime > 750) {
                    subStep = 7;
                    FIRE_SOUNDS[lpObjShot.type].play();
                    subStep = 8;
                }

                // Each shot boosts scrollSpeed, which scrollBackground then eases back to 1.
                // Example: damage 100 at level 2 gives 10 after stage 8, or 100/50 = 2 before.
                // Transit stages refuse fire, so these boosts never hold up a wait for speed 1.
                if (state.stage > 8) {
                    subStep = 9;
                    if (lpObjShot.type == 3) {
                        subStep = 10;
                        state.scrollSpeed = 10 << 1;
                        subStep = 11;
                    } else {
                        subStep = 12;
                        state.scrollSpeed = lpObjShot.hp * objPlayer.weaponLevel / 20;
                        subStep = 13;
                    }
                    subStep = 14;
                } else {
                    subStep = 15;
                    if (lpObjShot.type == 3) {
                        subStep = 16;
                        state.scrollSpeed = 10;
                        subStep = 17;
                    } else {
                        subStep = 18;
                        state.scrollSpeed = lpObjShot.hp / 50;
                        subStep = 19;
                    }
                    subStep = 20;
                }

                subStep = 21;
                // Level 1 fires the single shot; each level above adds one extra shot.
                if (objPlayer.weaponLevel <= 1) {
                    return true;
                }

                subStep = 22;
                // Number of extra shots to add.
                int levelPlayer = objPlayer.weaponLevel - 1;

                subStep = 23;
                switch (objPlayer.weapon) {
                case 0:
                {
                    subStep = 24;
                    // Weapon 0 fans out: extra shots get dx -n..n skipping 0, and sit 5 px apart
                    // per step. Example: 2 extras get dx -1 and +1 around the centre shot; 3
                    // extras get -1, +1, +2, and the original moves to -2.
                    for (int i = 0; i < levelPlayer; ++i) {
                        subStep = 25;
                        GameObject objClone = new GameObject();

                        lpObjShot.copyTo(objClone);

                        if ((levelPlayer & 1) == 1) {
                            if (i < (levelPlayer / 2)) {
                                objClone.dx = (i - levelPlayer / 2) * 1;
                            } else {
                                objClone.dx = (i - levelPlayer / 2 + 1) * 1;
                            }
                        } else {
                            if (i < (levelPlayer / 2)) {
                                objClone.dx = (i - levelPlayer / 2) * 1;
                            } else {
                                objClone.dx = (i - levelPlayer / 2 + 1) * 1;
                            }
                        }

                        if ((levelPlayer & 1) == 1) {
                            if (i < (levelPlayer / 2)) {
                                objClone.x = lpObjShot.x + (i - levelPlayer / 2) * 5;
                            } else {
                                objClone.x = lpObjShot.x + (i - levelPlayer / 2 + 1) * 5;
                            }
                        } else {
                            if (i < (levelPlayer / 2)) {
                                objClone.x = lpObjShot.x + (i - levelPlayer / 2) * 5;
                            } else {
                                objClone.x = lpObjShot.x + (i - levelPlayer / 2 + 1) * 5;
                            }
                        }

                        objClone.y = lpObjShot.y + 5;

                        state.playerAmmo.addElement(objClone);
                        ++objPlayer.shotCount;
                    }

                    subStep = 26;

                    // With an odd number of extras the original shot moves to the left end of the
                    // fan. Example: 1 extra gives the original dx -1, x - 5, and the extra dx +1,
                    // x + 5.
                    if ((levelPlayer & 1) == 1) {
                        subStep = 27;
                        lpObjShot.x += (-1 - levelPlayer / 2) * 5;
                        lpObjShot.y = lpObjShot.y + 5;
                        subStep = 28;
                    }

                    subStep = 29;
                    if ((levelPlayer & 1) == 1) {
                        subStep = 31;
                        lpObjShot.dx = (-1 - levelPlayer / 2) * 1;
                        subStep = 32;
                    }

                    subStep = 34;
                    break;
                }
                case 1:
                {
                    subStep = 36;
                    // Weapon 1 adds parallel shots 8 px apart with no sideways motion; with an odd
                    // count the original moves to the left end, as for weapon 0. Other weapons add
                    // no extra shots.
                    for (int i = 0; i < levelPlayer; ++i) {
                        subStep = 37;
                        GameObject objClone = new GameObject();

                        lpObjShot.copyTo(objClone);

                        subStep = 38;
                        if ((levelPlayer & 1) == 1) {
                            if (i < (levelPlayer / 2)) {
                                objClone.x = lpObjShot.x + (i - levelPlayer / 2) * 8;
                            } else {
                                objClone.x = lpObjShot.x + (i - levelPlayer / 2 + 1) * 8;
                            }
                        } else {
                            if (i < (levelPlayer / 2)) {
                                objClone.x = lpObjShot.x + (i - levelPlayer / 2) * 8;
                            } else {
                                objClone.x = lpObjShot.x + (i - levelPlayer / 2 + 1) * 8;
                            }
                        }

                        objClone.y = lpObjShot.y + 5;

                        subStep = 39;
                        state.playerAmmo.addElement(objClone);
                        ++objPlayer.shotCount;
                        subStep = 40;
                    }

                    subStep = 41;
                    if ((levelPlayer & 1) == 1) {
                        subStep = 42;
                        lpObjShot.x += (-1 - levelPlayer / 2) * 8;
                        lpObjShot.y = lpObjShot.y + 5;
                        subStep = 43;
                    }

                    subStep = 45;
                    break;
                }
                default:
                    break;
                }
                break;
            }

            subStep = 46;
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(">doPlayerFire s=" + subStep + " " + e.toString());
        }

        return true;
    }

    private void renderSkyLayer(Graphics g, Rect r) throws Exception {
    }

    private void renderGroundLayer(Graphics g, Rect r) throws Exception {
    }

    private void updateNothing() throws Exception {
    }

    private void renderBonusInfo(Graphics g, Rect r) throws Exception {
        try {
            int x = 1;
            int y = 14;

            if (state.shieldIndex != -1) {
                // HUD column at x 1 from y 14 downward; each visible row pushes the next down by
                // its icon height plus 1. Each icon is the bonus frame that grants that effect in
                // onBonusCaught.
                Sprite sprite = bonusFramesArray[1];
                sprite.draw(g, x, y, 0, 0, SCREEN_RECT);

                Utils.setClip(g, r);
                g.setFont(SMALL_FONT);
                // Seconds of shield left, rounded up. Example: 30000 - 12300 = 17700 ms shows 18.
                long secondsLeft = (SHIELD_DURATIONS[state.shieldIndex] - (getGameTime() - state.shieldStart) + 999) / 1000;
                Utils.drawText("" + secondsLeft, g, x + 3 + sprite.getWidth(), y + 4, 0, COLOR_WHITE);

                y += sprite.getHeight() + 1;
            }

            if (state.player.weaponLevel > 1) {
                // Weapon levels 2..5 map to bonus frames 4..7, the same types that set those
                // levels when caught.
                Sprite sprite = bonusFramesArray[4 + state.player.weaponLevel - 2];
                sprite.draw(g, x, y, 0, 0, SCREEN_RECT);

                y += sprite.getHeight() + 1;
            }

            if (state.rapidCount > 0) {
                Sprite sprite = bonusFramesArray[3];
                sprite.draw(g, x, y, 0, 0, SCREEN_RECT);
                Utils.setClip(g, r);
                g.setFont(SMALL_FONT);
                Utils.drawText("" + state.rapidCount, g, x + 3 + sprite.getWidth(), y + 4, 0, COLOR_WHITE);

                y += sprite.getHeight() + 1;
            }

            if (state.ammoCount > 0) {
                Sprite sprite = bonusFramesArray[2];
                sprite.draw(g, x, y, 0, 0, SCREEN_RECT);
                Utils.setClip(g, r);
                g.setFont(SMALL_FONT);
                Utils.drawText("" + state.ammoCount, g, x + 3 + sprite.getWidth(), y + 4, 0, COLOR_WHITE);

                y += sprite.getHeight() + 1;
            }
        } catch (Exception e) {
            throw new Exception(">render_bonus_info " + e.toString());
        }
    }

    private void renderBonus(Graphics g, Rect r) throws Exception {
        GameObject o = null;

        try {
            o = state.bonus;

            // A type outside the frame array draws nothing instead of failing.
            if (o.type < 0 || o.type >= bonusFramesArray.length) {
                return;
            }

            Sprite sprite = bonusFramesArray[o.type];

            int h = sprite.getHeight();

            // Drawn only while its centre lies within half a sprite of the 0..127 band, so a bonus
            // waiting above the screen stays hidden.
            if (!(o.y < -h / 2 || o.y >= 127 + h / 2)) {
                sprite.draw(g, o.x, o.y, 5, 0, r);
            }
        } catch (Exception e) {
            throw new Exception(">render_bonus o.iType=" + o.type + " " + e.toString());
        }
    }

    /**
     * The single bonus falls while above y 127. Once it reaches 127, whether missed, caught or
     * parked there by READY, it is given a new random type and placed above the screen.
     */
    private void updateBonus() throws Exception {
        try {
            GameObject o = state.bonus;

            Sprite sprite = bonusFramesArray[o.type];

            int h = sprite.getHeight();
            int w = sprite.getWidth();

            // Falls one pixel per frame faster than the scroll, with a random horizontal wobble.
            if (o.y < 127) {
                o.y += state.scrollSpeed + o.dy;
                o.x += Utils.randomInt(2) - 1;
            } else {
                o.type = Utils.randomInt(bonusFramesArray.length - 1);

                sprite = bonusFramesArray[o.type];
                w = sprite.getWidth();
                h = sprite.getHeight();

                // Keeps the whole sprite inside the width. The random height above the top delays
                // its next appearance by a varying amount.
                o.x = Utils.randomInt(SCREEN_WIDTH - w) + w / 2;
                o.y = -h / 2 - Utils.randomInt(SCREEN_HEIGHT);
                o.dy = 1;
            }
        } catch (Exception e) {
            throw new Exception(">update_bonus " + e.toString());
        }
    }

    void onBonusCaught(int type) throws Exception {
        try {
            // Types: 0 life or hp refill, 1 shield, 2 ammo, 3 rapid shot, 4..7 weapon level 2..5.
            // Level bonuses set the level outright, so a lower one can replace a higher one.
            switch (type) {
            case 0:
                addLifeOrReset();
                break;
            case 1:
                state.shieldIndex = 0;
                state.shieldStart = getGameTime();
                break;
            case 2:
                // Ammo switches to weapon 1 at level 1 unless already on weapon 1, or on rapid
                // weapon 3 with rapid shots left. Ammo is always added. Example: weapon 0 level 3
                // becomes weapon 1 level 1 with 25 ammo.
                if (state.player.weapon != 3 || state.rapidCount <= 0) {
                    if (state.player.weapon != 1) {
                        state.player.weaponLevel = 1;
                        state.player.weapon = 1;
                    }
                }
                state.ammoCount += ammoPerPickup;
                break;
            case 3:
                state.player.weapon = 3;
                state.rapidCount += rapidShotsPerPickup;
                break;
            case 4:
                state.player.weaponLevel = 2;
                break;
            case 5:
                state.player.weaponLevel = 3;
                break;
            case 6:
                state.player.weaponLevel = 4;
                break;
            case 7:
                state.player.weaponLevel = 5;
                break;
            }
            // Setting lastCatchTime holds back fire and hit sounds for 750 ms so the catch sound is
            // heard.
            if (System.currentTimeMillis() - lastKillTime > 750) {
                GameConstants.SOUND_CATCH.play();
                lastCatchTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
            throw new Exception(">bonus_catched " + e.toString());
        }
    }

    private boolean intersects(int px, int py, Sprite ptexture, int x, int y, Sprite texture) {
        boolean intersects = false;

        int pw = ptexture.getWidth();
        int ph = ptexture.getHeight();
        int w = texture.getWidth();
        int h = texture.getHeight();

        // Centre-based box test: the two overlap when the centres are closer than half the summed
        // sizes on both axes. Example: widths 10 and 6 give 8, so dx 7 hits and dx 8 misses.
        int dx = Math.abs(px - x);
        int dy = Math.abs(py - y);

        int sw = (pw + w) / 2;
        int sh = (ph + h) / 2;

        if (dx < sw && dy < sh) {
            intersects = true;
        }

        return intersects;
    }

    private void removeEffect(int i) {
        state.effects.removeElementAt(i);
    }

    private void removePlayerAmmo(int i) {
        // Keeps player.shotCount equal to the live shots counted since READY, which
        // spawnPlayerShot checks.
        --state.player.shotCount;
        state.playerAmmo.removeElementAt(i);
    }

    private void removeEnemyAmmo(int i) {
        GameObject o = (GameObject) state.enemyAmmo.elementAt(i);

        // Gives the owner back its shot by decrementing shotCount; tryEnemyShoot lets an enemy
        // fire only at 0. Each list stops at its first id match. Detached shots with ownerId
        // Integer.MIN_VALUE match none.
        for (int j = 0; j < state.groundEnemies.size(); ++j) {
            GameObject op = (GameObject) state.groundEnemies.elementAt(j);
            if (op.id == o.ownerId) {
                --op.shotCount;
                break;
            }
        }
        for (int j = 0; j < state.flyEnemies.size(); ++j) {
            GameObject op = (GameObject) state.flyEnemies.elementAt(j);
            if (op.id == o.ownerId) {
                --op.shotCount;
                break;
            }
        }

        GameObject op = state.superBoss;
        if (op.id == o.ownerId) {
            --op.shotCount;
        }

        state.enemyAmmo.removeElementAt(i);
    }

    private void clearAmmoOwner(int id) {
        GameObject op;

        // Run when an enemy dies, so later removal of its shots cannot decrement the shotCount of
        // another enemy that carries the same id.
        for (int i = 0; i < state.enemyAmmo.size(); ++i) {
            op = (GameObject) state.enemyAmmo.elementAt(i);
            if (op.ownerId == id) {
                op.ownerId = Integer.MIN_VALUE;
            }
        }
    }

    private void killGroundEnemy(int i) {
        GameObject o = (GameObject) state.groundEnemies.elementAt(i);

        clearAmmoOwner(o.id);
        state.groundEnemies.removeElementAt(i);
        // A kill scores maxHp / 2 rounded up through addScore. Example: maxHp 200 gives 1000 / 10
        // = 100.
        addScore(o.maxHp * 5);
    }

    private void killFlyEnemy(int i) {
        GameObject o = (GameObject) state.flyEnemies.elementAt(i);

        clearAmmoOwner(o.id);
        state.flyEnemies.removeElementAt(i);
        addScore(o.maxHp * 5);
    }

    private void spawnDeathBurst(GameObject o) {
        int vibrateX = 0, vibrateY = 0;

        // Five bursts of 15 effects each, 75 in all, spread about 40 px around the object.
        for (int i = 0; i < 5; ++i) {
            vibrateX = Utils.randomInt(80) - 40;
            vibrateY = Utils.randomInt(80) - 40;
            spawnEffectBurst(0, o, o, vibrateX, vibrateY);
        }
    }

    private boolean hitPlayer(GameObject enemyObj) {
        boolean killed = false;

        GameObject playerObj = state.player;

        // The enemy shot's hp is its damage. True is returned once hp is 0 or below; the caller
        // then enters STATE_DEATH.
        playerObj.hp -= enemyObj.hp;
        if (playerObj.hp > 0) {
            spawnEffect(0, playerObj, enemyObj, 0, 0);

            if (System.currentTimeMillis() - lastKillTime > 750 && System.currentTimeMillis() - lastCatchTime > 750) {
                GameConstants.SOUND_HIT.play();
            }
        } else {
            playerObj.dx = 0;
            playerObj.dy = 0;
            spawnDeathBurst(playerObj);

            lastKillTime = System.currentTimeMillis();
            GameConstants.SOUND_PLAYER_DOWN.play();
            killed = true;
        }

        return killed;
    }

    private boolean hitGroundEnemy(int i, GameObject playerObj) {
        boolean killed = false;

        GameObject enemyObj = (GameObject) state.groundEnemies.elementAt(i);
        // Damage is the player shot's hp. A non-fatal hit scores a tenth of it; after stage 8
        // three sparks with random offsets mark the hit instead of one.
        enemyObj.hp -= playerObj.hp;
        if (enemyObj.hp > 0) {
            addScore(playerObj.hp);

            if (state.stage > 8) {
                for (int j = 0; j < 3; ++j) {
                    spawnEffect(0, enemyObj, playerObj, Utils.randomInt(20), Utils.randomInt(20));
                }
            } else {
                spawnEffect(0, enemyObj, playerObj, 0, 0);
            }

            if (System.currentTimeMillis() - lastKillTime > 750 && System.currentTimeMillis() - lastCatchTime > 750) {
                GameConstants.SOUND_HIT.play();
            }
        } else {
            // Removes the enemy and detaches its shots first; enemyObj is still held, so the
            // explosion is placed where it was.
            killGroundEnemy(i);
            if (state.stage > 8) {
                for (int j = 0; j < 3; ++j) {
                    spawnEffectBurst(2, enemyObj, playerObj, Utils.randomInt(20), Utils.randomInt(20));
                }
            } else {
                spawnEffectBurst(2, enemyObj, playerObj, 0, 0);
            }
            lastKillTime = System.currentTimeMillis();
            GameConstants.SOUND_GROUND_KILL.play();
            killed = true;
        }

        return killed;
    }

    private boolean hitFlyEnemy(int i, GameObject playerObj) {
        boolean killed = false;

        GameObject enemyObj = (GameObject) state.flyEnemies.elementAt(i);
        enemyObj.hp -= playerObj.hp;
        if (enemyObj.hp > 0) {
            addScore(playerObj.hp);

            if (state.stage > 8) {
                for (int j = 0; j < 3; ++j) {
                    spawnEffect(0, enemyObj, playerObj, Utils.randomInt(20), Utils.randomInt(20));
                }
            } else {
                spawnEffect(0, enemyObj, playerObj, 0, 0);
            }
            if (System.currentTimeMillis() - lastKillTime > 750 && System.currentTimeMillis() - lastCatchTime > 750) {
                GameConstants.SOUND_HIT.play();
            }
        } else {
            killFlyEnemy(i);
            if (state.stage > 8) {
                for (int j = 0; j < 3; ++j) {
                    spawnEffectBurst(2, enemyObj, playerObj, Utils.randomInt(20), Utils.randomInt(20));
                }
            } else {
                spawnEffectBurst(2, enemyObj, playerObj, 0, 0);
            }
            lastKillTime = System.currentTimeMillis();
            GameConstants.SOUND_EXPLODE.play();
            killed = true;
        }

        return killed;
    }

    private boolean hitSuperBoss(GameObject playerObj) {
        boolean killed = false;

        GameObject lpBoss = state.superBoss;
        // Same damage and scoring as the other hits; at stage 8 and above a kill gives 8 bursts
        // with wider offsets.
        lpBoss.hp -= playerObj.hp;
        if (lpBoss.hp > 0) {
            addScore(playerObj.hp);

            if (state.stage > 8) {
                for (int j = 0; j < 3; ++j) {
                    spawnEffect(0, lpBoss, playerObj, Utils.randomInt(20), Utils.randomInt(20));
                }
            } else {
                spawnEffect(0, lpBoss, playerObj, 0, 0);
            }
            if (System.currentTimeMillis() - lastKillTime > 750 && System.currentTimeMillis() - lastCatchTime > 750) {
                GameConstants.SOUND_HIT.play();
            }
        } else {
            if (state.stage > 8) {
                for (int j = 0; j < 8; ++j) {
                    spawnEffectBurst(2, lpBoss, playerObj, Utils.randomInt(30), Utils.randomInt(30));
                }
            } else {
                spawnEffectBurst(2, lpBoss, playerObj, 0, 0);
            }

            // Sets hp to -1, so stage 13 sees the boss as gone and moves on, since groupCounter is
            // already 1.
            resetSuperBoss();

            lastKillTime = System.currentTimeMillis();
            GameConstants.SOUND_EXPLODE.play();
            killed = true;
        }

        return killed;
    }

    private void resetSuperBoss() {
        // Mark super boss as dead.
        state.superBoss.hp = -1;
    }

    /**
     * Runs four passes in order: player shots against enemies, player shots against the boss,
     * enemy shots against player shots, and, when collectible is true, bonus pickup and enemy
     * shots against the player.
     */
    private void checkCollisions(boolean collectible) throws Exception {
        try {
            Animation playerLevel = playerAnimations[state.player.id];

            Sprite playerSprite = playerLevel.getCurrentSprite();

            int px = state.player.x;
            int py = state.player.y;

            GameObject ammoObj = null;
            GameObject enemyObj = null;
            GameObject bossObj = null;

            // Player ammo against ground and flying enemies.
            for (int i = state.playerAmmo.size() - 1; i >= 0; --i) {
                ammoObj = (GameObject) state.playerAmmo.elementAt(i);

                Animation ammoLevel = PLAYER_AMMO_TYPES[ammoObj.type];
                Sprite ammoSprite = ammoLevel.getCurrentSprite();

                boolean destroy = false;

                // Enemy lists are walked backwards, so a kill removing index j leaves the
                // unvisited lower indexes valid. One shot can hit several enemies in the same
                // frame.
                for (int j = state.groundEnemies.size() - 1; j >= 0; --j) {
                    enemyObj = (GameObject) state.groundEnemies.elementAt(j);

                    Animation enemyLevel = GROUND_ENEMY_TYPES[enemyObj.type];
                    Sprite enemySprite = enemyLevel.getCurrentSprite();
                    if (intersects(enemyObj.x, enemyObj.y, enemySprite, ammoObj.x, ammoObj.y, ammoSprite)) {
                        destroy = true;
                        hitGroundEnemy(j, ammoObj);
                    }
                }

                for (int j = state.flyEnemies.size() - 1; j >= 0; --j) {
                    enemyObj = (GameObject) state.flyEnemies.elementAt(j);

                    Animation enemyLevel = FLY_ENEMY_TYPES[enemyObj.type];
                    Sprite enemySprite = enemyLevel.getCurrentSprite();
                    if (intersects(enemyObj.x, enemyObj.y, enemySprite, ammoObj.x, ammoObj.y, ammoSprite)) {
                        destroy = true;
                        hitFlyEnemy(j, ammoObj);
                    }
                }
                // Type 3 shots pass through what they hit; all other types are removed, with a
                // spark left where they were.
                if (destroy && ammoObj.type != 3) {
                    removePlayerAmmo(i);
                    spawnEffect(0, ammoObj, ammoObj, 0, 0);
                }
            }

            // Player ammo against the super boss.
            if (state.superBoss.hp > 0 && state.stage == 13) {
                // The boss takes hits only in stage 13, while alive, and only once spawnSuperBoss
                // has set its kind to 100.
                for (int i = state.playerAmmo.size() - 1; i >= 0; --i) {
                    ammoObj = (GameObject) state.playerAmmo.elementAt(i);

                    Animation ammoLevel = PLAYER_AMMO_TYPES[ammoObj.type];
                    Sprite ammoSprite = ammoLevel.getCurrentSprite();

                    boolean destroy = false;

                    int iWorld = state.world;
                    bossObj = state.superBoss;
                    if (bossObj.kind == 100) {
                        Sprite enemySprite = SUPER_BOSS_SPRITES[iWorld];
                        if (intersects(bossObj.x, bossObj.y, enemySprite, ammoObj.x, ammoObj.y, ammoSprite)) {
                            destroy = true;
                            hitSuperBoss(ammoObj);
                        }
                    }

                    if (destroy && ammoObj.type != 3) {
                        removePlayerAmmo(i);
                        spawnEffect(0, ammoObj, ammoObj, 0, 0);
                    }
                }
            }

            Animation ammoLevel = null;
            Sprite ammoSprite = null;

            // Enemy ammo against player ammo.
            for (int i = state.enemyAmmo.size() - 1; i >= 0; --i) {
                ammoObj = (GameObject) state.enemyAmmo.elementAt(i);
                ammoLevel = ENEMY_AMMO_TYPES[ammoObj.type];
                ammoSprite = ammoLevel.getCurrentSprite();
                boolean destroy = false;

                // Any overlap destroys the enemy shot and scores a tenth of its damage; the player
                // shot survives only when it is type 3.
                for (int j = state.playerAmmo.size() - 1; j >= 0; --j) {
                    GameObject playerAmmoObj = (GameObject) state.playerAmmo.elementAt(j);

                    Animation playerAmmoLevel = PLAYER_AMMO_TYPES[playerAmmoObj.type];
                    Sprite playerAmmoSprite = playerAmmoLevel.getCurrentSprite();
                    if (intersects(ammoObj.x, ammoObj.y, ammoSprite, playerAmmoObj.x, playerAmmoObj.y, playerAmmoSprite)) {
                        if (playerAmmoObj.type != 3) {
                            removePlayerAmmo(j);
                            spawnEffect(0, playerAmmoObj, ammoObj, 0, 0);
                        }
                        destroy = true;
                    }
                }
                if (destroy) {
                    removeEnemyAmmo(i);
                    spawnEffect(0, ammoObj, ammoObj, 0, 0);
                    addScore(ammoObj.hp);
                    if (System.currentTimeMillis() - lastKillTime > 750 && System.currentTimeMillis() - lastCatchTime > 750) {
                        GameConstants.SOUND_HIT.play();
                    }
                }
            }

            // READY and DEATH stop here, so the player cannot be hit or collect the bonus then.
            if (!collectible) {
                return;
            }

            if (state.bonus.y < 127) {
                if (intersects(px, py, playerSprite, state.bonus.x, state.bonus.y, bonusFramesArray[state.bonus.type])) {
                    // Moves the caught bonus to y 127, so updateBonus respawns it on its next
                    // call.
                    state.bonus.y = 127;
                    onBonusCaught(state.bonus.type);
                }
            }
            for (int i = state.enemyAmmo.size() - 1; i >= 0; --i) {
                ammoObj = (GameObject) state.enemyAmmo.elementAt(i);

                ammoLevel = ENEMY_AMMO_TYPES[ammoObj.type];
                ammoSprite = ammoLevel.getCurrentSprite();

                if (intersects(px, py, playerSprite, ammoObj.x, ammoObj.y, ammoSprite)) {
                    // The shot is removed first, so its owner may fire again whether the player or
                    // the shield takes it.
                    removeEnemyAmmo(i);

                    // An active shield absorbs the whole shot, leaving a shield effect and sound.
                    if (state.shieldIndex == -1) {
                        if (hitPlayer(ammoObj)) {
                            setState(STATE_DEATH);
                            // Stops at once on death, so no further shots are checked in the frame
                            // that entered STATE_DEATH.
                            return;
                        }
                    } else {
                        spawnEffect(1, state.player, ammoObj, 0, 0);
                        if (System.currentTimeMillis() - lastKillTime > 750 && System.currentTimeMillis() - lastCatchTime > 750) {
                            GameConstants.SOUND_SHIELD_HIT.play();
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new Exception(">doWordlInteraction " + e.toString());
        }
    }

    private void renderEnemyAmmo(Graphics g, Rect r) throws Exception {
        try {
            for (int i = 0; i < state.enemyAmmo.size(); ++i) {
                GameObject o = (GameObject) state.enemyAmmo.elementAt(i);

                int x = o.x;
                int y = o.y;

                // Shots moving up are drawn flipped.
                int flip = o.dy > 0 ? 0 : 1;

                ENEMY_AMMO_TYPES[o.type].draw(g, x, y, 5, flip, r);
            }
        } catch (Exception e) {
            throw new Exception(">render_enemy_ammo " + e.toString());
        }
    }

    private void updateEnemyAmmo() throws Exception {
        try {
            for (int i = state.enemyAmmo.size() - 1; i >= 0; --i) {
                GameObject o = (GameObject) state.enemyAmmo.elementAt(i);

                Animation level = ENEMY_AMMO_TYPES[o.type];
                level.advanceIfDue();

                o.x += o.dx;
                o.y += o.dy;

                // In world 1 enemy shots gain one extra pixel per frame in their vertical
                // direction.
                if (state.world == 1) {
                    if (o.dy > 0) {
                        o.y++;
                    } else if (o.dy < 0) {
                        o.y--;
                    }
                }

                Sprite sprite = level.getCurrentSprite();
                int textureWidth = (sprite.getWidth() + 1) / 2;
                int textureHeight = (sprite.getHeight() + 1) / 2;
                // Same bounds as player shots; removeEnemyAmmo also returns the owner's shot.
                if (o.x < -textureWidth || o.x > 128 + textureWidth || o.y < -textureHeight + 10 || o.y > 117 + textureHeight) {
                    removeEnemyAmmo(i);
                }

                switch (o.type) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 5:
                    if (Utils.randomInt(3) == 3) {
                        o.timer = Math.max(10, Math.min(20, o.timer + Utils.randomInt(2) - 1));
                    }
                    break;
                case 4:
                    // Types 4 and 6 count their timer down by 2 per frame, then turn into types 5
                    // and 7 with the new type's speed, keeping the direction's sign. Example:
                    // timer 15 reaches 1 after 7 frames.
                    o.timer = Math.max(1, o.timer - 2);
                    if (o.timer == 1) {
                        o.type = 5;
                        o.dy = o.dy >= 0 ? ENEMY_AMMO_SPEEDS[o.type] : -ENEMY_AMMO_SPEEDS[o.type];
                    }
                    break;
                case 6:
                    o.timer = Math.max(1, o.timer - 2);
                    if (o.timer == 1) {
                        o.type = 7;
                        o.dy = o.dy >= 0 ? ENEMY_AMMO_SPEEDS[o.type] : -ENEMY_AMMO_SPEEDS[o.type];
                    }
                    break;
                case 7:
                    // Homing shot follows the player horizontally.
                    if (state.player.x < o.x) {
                        // Type 7 steers one pixel per frame toward the player's x.
                        o.dx = -1;
                    } else if (state.player.x > o.x) {
                        o.dx = 1;
                    } else {
                        o.dx = 0;
                    }
                    if (Utils.randomInt(3) == 3) {
                        o.timer = Math.max(10, Math.min(20, o.timer + Utils.randomInt(2) - 1));
                    }
                    break;
                }
            }
        } catch (Exception e) {
            throw new Exception(">update_EnemyAmmo " + e.toString());
        }
    }

    /**
     * Damage is ENEMY_AMMO_DAMAGE[weapon] plus, per difficulty, 10 for flying (kind 11), 5 for
     * ground (kind 12), 15 for the boss (kind 100). The interval is 2000 - 500 * difficulty ms of
     * game time, e.g. 1500 ms at difficulty 1. lastFireTime is updated before the kind check.
     */
    private GameObject tryEnemyShoot(GameObject enemy) {
        // Returns null without firing when the enemy has no weapon, still has a live shot, or is
        // within its fire interval.
        if (enemy.weapon == NO_WEAPON) {
            return null;
        }

        if (enemy.shotCount > 0) {
            return null;
        }

        // Example: difficulty 2 gives 2000 - 1000 = 1000 ms between shots.
        if (enemy.lastFireTime != Long.MIN_VALUE && getGameTime() - enemy.lastFireTime < 2000 - state.difficulty * 500) {
            return null;
        }
        enemy.lastFireTime = getGameTime();

        GameObject shot = new GameObject();

        shot.ownerId = enemy.id;
        shot.type = enemy.weapon;
        shot.kind = 14;
        shot.x = enemy.x;

        int w;
        // w holds the shooter's height, used below to start the shot past its top or bottom edge;
        // unknown kinds fire nothing.
        switch (enemy.kind) {
            case 11:
                w = FLY_ENEMY_TYPES[enemy.type].getCurrentHeight();
                shot.hp = ENEMY_AMMO_DAMAGE[shot.type] + 10 * state.difficulty;
                break;
            case 12:
                w = GROUND_ENEMY_TYPES[enemy.type].getCurrentHeight();
                shot.hp = ENEMY_AMMO_DAMAGE[shot.type] + 5 * state.difficulty;
                break;
            case 100:
                int iWorld = state.world;
                w = SUPER_BOSS_SPRITES[iWorld].getHeight();
                shot.hp = ENEMY_AMMO_DAMAGE[shot.type] + 15 * state.difficulty;
                break;
            default:
                return null;
        }
        // Aim the shot at the player.
        int dx = state.player.x - enemy.x;
        int dy = state.player.y - enemy.y;
        if (dy > 0) {
            shot.dy = ENEMY_AMMO_SPEEDS[enemy.weapon];
            // Vertical speed is fixed and dx scaled to keep the slope. Example: dx 30, dy 60,
            // speed 4 gives dy 4, dx 30*4/60 = 2. Integer division makes shallow slopes come out
            // as dx 0.
            shot.dx = (dx * shot.dy) / dy;
            shot.y = enemy.y + w / 2 - 10;
        } else if (dy < 0) {
            shot.dy = -ENEMY_AMMO_SPEEDS[enemy.weapon];
            shot.dx = (dx * shot.dy) / dy;
            shot.y = enemy.y - w / 2 - 10;
        } else if (dx > 0) {
            // When level with the player the shot goes sideways at a quarter of its speed, rounded
            // up, and dy works out to 0. Example: speed 6 gives dx 2.
            shot.dx = (ENEMY_AMMO_SPEEDS[enemy.weapon] + 3) / 4;
            shot.dy = (dy * shot.dx) / dx;
            shot.y = enemy.y;
        } else if (dx < 0) {
            shot.dx = -(ENEMY_AMMO_SPEEDS[enemy.weapon] + 3) / 4;
            shot.dy = (dy * shot.dx) / dx;
            shot.y = enemy.y;
        } else {
            // With the player exactly at the shooter's centre, the shot goes straight down.
            shot.dy = ENEMY_AMMO_SPEEDS[enemy.weapon];
            shot.dx = 0;
            shot.y = enemy.y;
        }

        shot.timer = enemy.timer;
        shot.spawnTime = getGameTime();

        state.enemyAmmo.addElement(shot);

        // Blocks further shots from this enemy until removeEnemyAmmo returns this one.
        enemy.shotCount++;

        return shot;
    }

    /**
     * Adds an effect drawn with EFFECT_TYPES[type] at dest plus the offset. updateEffects drops
     * it after 500 ms of game time.
     */
    private GameObject spawnEffect(int type, GameObject source, GameObject dest, int offsetX, int offsetY) {
        GameObject effect = new GameObject();

        // Effects record their source's id in ownerId; the effect list itself never reads it back.
        effect.ownerId = source.id;
        effect.type = type;

        effect.x = dest.x + offsetX;
        effect.y = dest.y + offsetY;

        effect.spawnTime = getGameTime();

        state.effects.addElement(effect);

        return effect;
    }

    private int spawnEffectBurst(int type, GameObject source, GameObject dest, int offsetX, int offsetY) {
        // Adds 15 effects, each with an extra random offset of Utils.randomInt(30) - 15 on both
        // axes, and returns that count.
        int count = 15;
        for (int i = 0; i < count; ++i) {
            spawnEffect(type, source, dest, offsetX + Utils.randomInt(30) - 15, offsetY + Utils.randomInt(30) - 15);
        }
        return count;
    }

    private void renderGroundEnemies(Graphics g, Rect r) throws Exception {
        GameObject e;
        int count = state.groundEnemies.size();
        for (int i = 0; i < count; ++i) {
            e = (GameObject) state.groundEnemies.elementAt(i);

            Animation level = GROUND_ENEMY_TYPES[e.type];
            int textureHeight = level.getCurrentHeight();

            // Enemies outside the vertical band, by more than half their height, are not drawn.
            if (e.y >= -textureHeight / 2 && e.y <= 126 + textureHeight / 2) {
                int flip;
                // Flip is chosen by which side of the player the enemy is on.
                if (state.player.y - e.y > 0) { // enemy above the player on screen
                    flip = 0;
                } else {
                    flip = 1;
                }
                level.draw(g, e.x, e.y, 5, flip, SCREEN_RECT);

                int value;
                // Health bar width grows with the stage: 20 px normally, 50 from stage 9, 100 in
                // stage 13.
                if (state.stage == 13) {
                    value = 100;
                } else if (state.stage >= 9) {
                    value = 50;
                } else {
                    value = 20;
                }
                drawHealthBar(g, r, e.maxHp, e.hp, e.x, e.y - level.getCurrentHeight() / 2 - 3, value);
            }
        }
    }

    private void updateGroundEnemies() throws Exception {
        try {
            if (GROUND_ENEMY_TYPES.length == 0) {
                return;
            }

            GameObject ed;
            Animation edl;

            int count = state.groundEnemies.size();
            // At most one ground enemy opens fire per frame: after the first success the rest are
            // not asked.
            boolean hasFired = false;
            for (int i = 0; i < count; ++i) {
                ed = (GameObject) state.groundEnemies.elementAt(i);

                // Enemies at 0 hp or below are skipped but not removed here.
                if (ed.hp <= 0) {
                    continue;
                }

                edl = GROUND_ENEMY_TYPES[ed.type];

                int w = edl.getCurrentHeight();

                int dy = state.player.y - ed.y;
                // Edge movement uses the current scroll speed, so enemies at the edges move with
                // the scrolling ground.
                int nFallRate = state.scrollSpeed;

                // After firing, the enemy jumps 5 px per frame away from the player; the rules
                // below may override this.
                if (!hasFired && tryEnemyShoot(ed) != null) {
                    if (dy > 0) {
                        ed.dy = -5;
                    } else {
                        ed.dy = 5;
                    }
                    hasFired = true;
                }

                // The first matching rule sets dy: an enemy in the same half as the player (split
                // at 63) leaves it at 7 px per frame; otherwise enemies past the edges are pulled
                // back and clamped.
                if (ed.y > 63 && state.player.y > 63) {
                    ed.dy = -7;
                } else if (ed.y < 63 && state.player.y < 63) {
                    ed.dy = 7;
                } else if (ed.y < (-w / 2)) {
                    ed.dy = nFallRate;
                    ed.y = -w / 2;
                } else if (ed.y > (126 + w / 2)) {
                    ed.dy = -nFallRate;
                    ed.y = 126 + w / 2;
                } else if (ed.y < (w / 2)) {
                    ed.dy = nFallRate;
                } else if (ed.y > (126 - w / 2)) {
                    ed.dy = -nFallRate;
                }

                ed.x += ed.dx;
                ed.y += ed.dy;

                edl.advanceIfDue();

                updateSmoke(ed);
            }
        } catch (Exception e) {
            throw new Exception(">update_ground_enemies " + e.toString());
        }
    }

    private void renderFlyEnemies(Graphics g, Rect r) throws Exception {
        try {
            GameObject e = null;

            Animation level;

            int count = state.flyEnemies.size();
            for (int i = 0; i < count; ++i) {
                e = (GameObject) state.flyEnemies.elementAt(i);

                level = FLY_ENEMY_TYPES[e.type];
                int textureHeight = level.getCurrentHeight();

                if (e.y >= -textureHeight / 2 && e.y <= 126 + textureHeight / 2) {
                    int flip;
                    if (state.player.y - e.y > 0) { // enemy above the player on screen
                        flip = 0;
                    } else {
                        flip = 1;
                    }
                    level.draw(g, e.x, e.y, 5, flip, SCREEN_RECT);

                    int value;
                    if (state.stage == 13) {
                        value = 100;
                    } else if (state.stage >= 9) {
                        value = 50;
                    } else {
                        value = 20;
                    }
                    drawHealthBar(g, r, e.maxHp, e.hp, e.x, e.y - level.getCurrentHeight() / 2 - 3, value);
                }
            }
        } catch (Exception e) {
            throw new Exception(">render_fly_enemies " + e.toString());
        }
    }

    /**
     * True once more waves have been spawned than level % GROUND_ENEMY_TYPES.length. Example: at
     * level 2 with 4 types, true after the third wave. GROUND_ENEMY_TYPES must not be empty or the
     * modulo throws.
     */
    private boolean groundWavesDone() {
        // Compares the waves spawned in the current stage, reset by advanceWave, with this level's
        // type count.
        return state.groundSpawns > (state.level % GROUND_ENEMY_TYPES.length);
    }

    private boolean flyWavesDone() {
        // Same as groundWavesDone, for flying waves and FLY_ENEMY_TYPES.
        return state.flySpawns > (state.level % FLY_ENEMY_TYPES.length);
    }

    public boolean isWaveComplete() {
        // Used by stages 5 and 7, which need both kinds of wave finished.
        return groundWavesDone() && flyWavesDone();
    }

    public boolean isBossLevel() {
        // True on the last level of each cycle of the longer type table. Example: 4 types give
        // levels 3, 7, 11.
        int max = Math.max(GROUND_ENEMY_TYPES.length, FLY_ENEMY_TYPES.length);
        return (state.level % max) == max - 1;
    }

    private void spawnGroundWave(int count, boolean isBossWave) {
        // This level's highest normal type. A boss wave uses the next type, wrapping to 0. A
        // normal wave k uses type k while k is at most that, otherwise a random type from
        // Utils.randomInt(availableBlocks).
        int availableBlocks = state.level % GROUND_ENEMY_TYPES.length;

        int type;
        if (isBossWave) {
            type = (availableBlocks + 1) % GROUND_ENEMY_TYPES.length;
        } else {
            type = state.groundSpawns <= availableBlocks ? state.groundSpawns : Utils.randomInt(availableBlocks);
        }

        int h = GROUND_ENEMY_TYPES[type].getCurrentHeight();

        for (int i = 0; i < count; ++i) {
            GameObject o = new GameObject();
            o.id = INDEX_GROUND_ENEMY + i;
            o.kind = 12;
            o.type = type;
            // Spreads count enemies evenly across the width. Example: count 3 gives x 34, 64, 93.
            int ox = ((i + 1) * (128 - 10)) / (count + 1) + 5;
            o.x = ox;
            // Starts above the screen at a random height, so members of a wave arrive one after
            // another.
            o.y = -h / 2 - Utils.randomInt(63);
            o.dx = 0;
            o.dy = 1;
            o.timer = 1;
            o.shotCount = 0;
            o.weapon = GROUND_WEAPONS[o.type];
            // Example: GROUND_HP 100 at difficulty 1 gives 200, or 4000 for a boss wave (x20).
            // Flying bosses use x25.
            o.maxHp = (GROUND_HP[o.type] + 100 * state.difficulty) * (isBossWave ? 20 : 1);
            o.hp = o.maxHp;
            o.spawnTime = getGameTime();
            state.groundEnemies.addElement(o);
        }
        ++state.groundSpawns;
    }

    private void spawnFlyWave(int count, boolean isBossWave) {
        int availableBlocks = state.level % FLY_ENEMY_TYPES.length;

        int type;
        if (isBossWave) {
            type = (availableBlocks + 1) % FLY_ENEMY_TYPES.length;
        } else {
            // Same choice of type as spawnGroundWave, using flySpawns and FLY_ENEMY_TYPES.
            type = state.flySpawns <= availableBlocks ? state.flySpawns : Utils.randomInt(availableBlocks);
        }

        int h = FLY_ENEMY_TYPES[type].getCurrentHeight();

        for (int i = 0; i < count; ++i) {
            GameObject o = new GameObject();
            o.id = INDEX_FLY_ENEMY + i;
            o.kind = 11;
            o.type = type;
            int ox = ((i + 1) * (128 - 10)) / (count + 1) + 5;
            o.x = ox;
            o.y = -h / 2 - Utils.randomInt(63);
            // Flying enemies start with sideways speed from FLY_SPEEDS and a random timer; boss
            // waves multiply hp by 25.
            o.dx = FLY_SPEEDS[o.type];
            o.dy = 1;
            o.timer = 10 + Utils.randomInt(10);
            o.shotCount = 0;
            o.weapon = FLY_WEAPONS[o.type];
            o.maxHp = (FLY_HP[o.type] + 100 * state.difficulty) * (isBossWave ? 25 : 1);
            o.hp = o.maxHp;
            o.spawnTime = getGameTime();
            state.flyEnemies.addElement(o);
        }
        ++state.flySpawns;
    }

    private void renderSuperBoss(Graphics g, Rect r) throws Exception {
        // Drawn only in stage 13 and while hp is not negative; -1 marks it absent.
        if (state.stage != 13) {
            return;
        }

        if (state.superBoss.hp < 0) {
            return;
        }

        try {
            int iWorld = state.world;
            GameObject e = state.superBoss;
            Sprite sprite = SUPER_BOSS_SPRITES[iWorld];
            sprite.draw(g, e.x, e.y, 5, 0, r);
            // The boss's health bar is as wide as its sprite.
            drawHealthBar(g, r, e.maxHp, e.hp, e.x, e.y - sprite.getHeight() / 2 - 3, sprite.getWidth());
        } catch (Exception e) {
            throw new Exception(">render_super_boss " + e.toString());
        }
    }

    private void updateSuperBoss() throws Exception {
        if (state.stage != 13) {
            return;
        }

        if (state.superBoss.hp < 0) {
            return;
        }

        int s = -1;
        try {
            int iWorld = state.world;
            s = 0;

            GameObject e = state.superBoss;

            // Moves by its velocity, then nudges that velocity by 1 when past an edge, so it turns
            // gradually: horizontal speed is capped at 2 and vertical at 1 on the way back.
            e.x += e.dx;
            e.y += e.dy;

            s = 9;
            e.timer = Math.max(5, Math.min(40, e.timer + Utils.randomInt(2) - 1));

            s = 10;
            Sprite sprite = SUPER_BOSS_SPRITES[iWorld];
            // w is twice the sprite width, so the turning zone is one sprite width from each side.
            // Example: width 30 turns when x < 30 or x > 97.
            int w = sprite.getWidth() * 2;
            int h = sprite.getHeight();

            int x2 = w / 2;
            int y2 = h / 2;

            if (e.x < x2) {
                e.dx = Math.min(2, e.dx + 1);
            } else if (e.x > (127 - x2)) {
                e.dx = Math.max(-2, e.dx - 1);
            }
            s = 19;
            // Vertically it stays between half its height and y 42.
            if (e.y < y2) {
                e.dy = Math.min(1, e.dy + 1);
            } else if (e.y > 42) {
                e.dy = Math.max(-1, e.dy - 1);
            }
            s = 20;

            // Fires with its world's weapon; kind 100 gives 15 extra damage per difficulty level.
            tryEnemyShoot(e);
        } catch (Exception e) {
            throw new Exception(">update_super_boss s=" + s + " " + e.toString());
        }
    }

    /**
     * Reuses the single superBoss object. Incrementing groupCounter is what stops stage 13 from
     * spawning it a second time. Health is SUPER_BOSS_HP[world] plus 10000 per difficulty level.
     */
    private void spawnSuperBoss() {
        int iWorld = state.world;
        int iSpawnSpeed = 10 + Utils.randomInt(10);

        GameObject o = state.superBoss;

        o.id = INDEX_SUPER_BOSS;
        o.kind = 100;

        o.x = 64;
        o.y = bonusFramesArray[iWorld].getHeight();

        o.dx = 3;
        o.dy = 2;
        o.timer = iSpawnSpeed;
        o.shotCount = 0;
        o.weapon = SUPER_BOSS_WEAPONS[iWorld];
        o.weaponLevel = 1;
        // Example: difficulty 1 adds 10000 to SUPER_BOSS_HP[world].
        o.maxHp = SUPER_BOSS_HP[iWorld] + state.difficulty * 10000;
        o.hp = state.superBoss.maxHp;
        o.spawnTime = getGameTime();
        o.lastFireTime = Long.MIN_VALUE;
        o.lastSmokeTime = Long.MIN_VALUE;
        ++state.groupCounter;
    }

    private void advanceWave() {
        // Moves to the next stage and clears the per-stage counters, leaving the scroll at speed 1
        // with easing step 5.
        ++state.stage;
        state.scrollSpeed = 1;
        state.speedDelta = 5;
        state.groupCounter = 0;
        state.groundSpawns = 0;
        state.flySpawns = 0;
    }

    private void updateWaveLogic() {
        // Odd stages fight; even stages wait for the scroll to settle at 1. Stage 8 picks a boss
        // stage, bosses lead to stage 14, whose speed-up ends the level. Only stage 11 goes on
        // through 12 and 13 to the super boss.
        switch (state.stage) {
        case 0:
            // Stage 0 does not check gameState; in READY the speed is not eased, so it advances
            // only if scrollSpeed is already 1.
            if (state.scrollSpeed == 1) {
                advanceWave();
            }
            break;
        case 1: // Ground enemies only.
            if (state.gameState != STATE_PLAYING) {
                return;
            }
            // A new wave comes only when no ground enemy and no enemy shot is left; each spawn
            // gives a 15-speed scroll push. Example: difficulty 1 gives waves of 3.
            if (!(state.groundEnemies.size() > 0 || state.enemyAmmo.size() > 0)) {
                if (groundWavesDone()) {
                    state.stage++;
                    // A speed of 20 easing by 1 reaches 1 after 19 frames, which stage 2 waits
                    // for.
                    state.scrollSpeed = 20;
                    state.speedDelta = 1;
                } else {
                    state.scrollSpeed = 15;
                    state.speedDelta = 1;
                    int count = 2 + 1 * state.difficulty;
                    spawnGroundWave(count, false);
                }
            }
            break;
        case 2:
            if (state.gameState != STATE_PLAYING) {
                return;
            }
            if (state.scrollSpeed == 1) {
                advanceWave();
            }
            break;
        case 3: // Flying enemies only.
            if (state.gameState != STATE_PLAYING) {
                return;
            }
            if (!(state.flyEnemies.size() > 0 || state.enemyAmmo.size() > 0)) {
                if (flyWavesDone()) {
                    state.stage++;
                    state.scrollSpeed = 20;
                    state.speedDelta = 1;
                } else {
                    state.scrollSpeed = 15;
                    state.speedDelta = 1;
                    int count = 2 + 1 * state.difficulty;
                    spawnFlyWave(count, false);
                }
            }
            break;
        case 4:
            if (state.gameState != STATE_PLAYING) {
                return;
            }
            if (state.scrollSpeed == 1) {
                advanceWave();
            }
            break;
        case 5: // Ground and flying waves in turn.
            if (state.gameState != STATE_PLAYING) {
                return;
            }
            if (!(state.enemyAmmo.size() > 0 || state.groundEnemies.size() > 0 || state.flyEnemies.size() > 0)) {
                if (isWaveComplete()) {
                    state.stage++;
                    state.scrollSpeed = 20;
                    state.speedDelta = 1;
                } else {
                    state.scrollSpeed = 15;
                    state.speedDelta = 1;
                    int count = 2 + 1 * state.difficulty;
                    // Ground waves go first and the two kinds alternate: ground whenever it has
                    // spawned no more waves than flying.
                    if (state.groundSpawns <= state.flySpawns) {
                        spawnGroundWave(count, false);
                    } else {
                        spawnFlyWave(count, false);
                    }
                }
            }
            break;
        case 6:
            if (state.gameState != STATE_PLAYING) {
                return;
            }
            if (state.scrollSpeed == 1) {
                advanceWave();
            }
            break;
        case 7: // Ground and flying waves together.
            if (state.gameState != STATE_PLAYING) {
                return;
            }
            if (!(state.enemyAmmo.size() > 0 || state.groundEnemies.size() > 0 || state.flyEnemies.size() > 0)) {
                if (isWaveComplete()) {
                    state.stage++;
                    // A stronger push of 50, about 49 frames of easing, plus the alert sound
                    // before the boss stages.
                    state.scrollSpeed = 50;
                    state.speedDelta = 1;
                    GameConstants.SOUND_ALERT.play();
                } else {
                    state.scrollSpeed = 15;
                    state.speedDelta = 1;
                    int count = 2 + 1 * state.difficulty;
                    spawnGroundWave(count, false);
                    spawnFlyWave(count, false);
                }
            }
            break;
        case 8:
            if (state.gameState != STATE_PLAYING) {
                return;
            }
            if (state.scrollSpeed == 1) {
                GameConstants.SOUND_ALERT.play();
                advanceWave();

                // advanceWave first resets the counters, then the stage is replaced: levels 4 and
                // 9 get both boss kinds (11), earlier levels the ground boss (9), later levels the
                // flying boss (10).
                if (state.level != 4 && state.level != 9) {
                    if (state.level < 4) {
                        state.stage = 9;
                    } else {
                        state.stage = 10;
                    }
                } else {
                    state.stage = 11;
                }
            }
            break;
        case 9: // Ground boss wave.
            if (state.gameState != STATE_PLAYING) {
                return;
            }
            if (state.enemyAmmo.size() > 0 || state.groundEnemies.size() > 0) {
                break;
            }
            // The boss wave spawns once; after it and all enemy shots are gone, stage 14 starts at
            // speed 2 with step -2, so the scroll speeds up.
            if (state.groundSpawns == 0) {
                int count = 2 + 1 * state.difficulty;
                spawnGroundWave(count, true);
            } else {
                state.stage = 14;

                state.scrollSpeed = 2;
                state.speedDelta = -2;
            }
            break;
        case 10: // Flying boss wave.
            if (state.gameState != STATE_PLAYING) {
                return;
            }
            if (state.enemyAmmo.size() > 0 || state.flyEnemies.size() > 0) {
                break;
            }
            {
                if (state.flySpawns == 0) {
                    int count = 2 + 1 * state.difficulty;
                    spawnFlyWave(count, true);
                } else {
                    state.stage = 14;

                    state.scrollSpeed = 2;
                    state.speedDelta = -2;
                }
            }
            break;
        case 11: // Ground and flying boss waves.
            if (state.gameState != STATE_PLAYING) {
                return;
            }
            if (state.enemyAmmo.size() > 0 || state.groundEnemies.size() > 0 || state.flyEnemies.size() > 0) {
                break;
            }
            {
                // flySpawns, set together with groundSpawns by the paired spawn, tells whether the
                // double boss wave has already come.
                if (state.flySpawns == 0) {
                    int count = 2 + 1 * state.difficulty;
                    spawnGroundWave(count, true);
                    spawnFlyWave(count, true);
                } else {
                    state.stage++;
                    state.scrollSpeed = 50;
                    state.speedDelta = 1;
                    GameConstants.SOUND_ALERT.play();
                }
            }
            break;
        case 12: // Initiating super boss.
            if (state.gameState != STATE_PLAYING) {
                return;
            }
            // advanceWave already moves 12 to 13; the explicit set keeps the target clear.
            if (state.scrollSpeed == 1) {
                GameConstants.SOUND_ALERT.play();
                advanceWave();
                state.stage = 13;
            }
            break;
        case 13:
            if (state.gameState != STATE_PLAYING) {
                return;
            }
            // Waits until no enemy shot is left and the boss's hp is negative. groupCounter 0
            // means it has not spawned yet; afterwards it means the boss was defeated.
            if (!(state.enemyAmmo.size() > 0 || state.superBoss.hp >= 0)) {
                if (state.groupCounter == 0) {
                    Utils.log("spawnSuperBoss()");
                    spawnSuperBoss();
                } else {
                    state.stage = 14;

                    state.scrollSpeed = 2;
                    state.speedDelta = -2;
                }
            }
            break;
        case 14: // Speed up before leaving the level.
            if (state.gameState != STATE_PLAYING) {
                return;
            }
            // Ends the climb begun at speed 2 with step -2, when the speed reaches 75.
            if (state.scrollSpeed >= 75) {
                state.stage++;
            }
            break;
        default: // Stage sequence finished.
            // Past stage 14, level 9 or above wins and lower levels complete; setState(LEVEL_DONE)
            // resets the level, and render increments it when that screen ends.
            if (state.level >= 9) {
                setState(STATE_WIN);
            } else {
                setState(STATE_LEVEL_DONE);
            }
            break;
        }
    }

    private void updateFlyEnemies() throws Exception {
        try {
            if (FLY_ENEMY_TYPES.length == 0) {
                return;
            }

            GameObject ed;
            Animation edl;
            boolean hasFired = false;

            int count = state.flyEnemies.size();
            for (int i = 0; i < count; ++i) {
                ed = (GameObject) state.flyEnemies.elementAt(i);

                // Same update pattern as the ground enemies, with faster vertical moves and
                // sideways bouncing.
                if (ed.hp <= 0) {
                    continue;
                }

                edl = FLY_ENEMY_TYPES[ed.type];

                int w = edl.getCurrentWidth();
                int h = edl.getCurrentHeight();

                int dy = state.player.y - ed.y;

                // At most one flying enemy fires per frame; the shooter then moves 2 px per frame
                // away from the player.
                if (!hasFired && tryEnemyShoot(ed) != null) {
                    if (dy > 0) {
                        ed.dy = -2;
                    } else {
                        ed.dy = 2;
                    }
                    hasFired = true;
                }

                // Bounces off the side edges at 5 px per frame.
                if (ed.x < w / 2) {
                    ed.dx = 5;
                } else if (ed.x > 127 - w / 2) {
                    ed.dx = -5;
                }

                // Leaves the player's half at 10 px per frame, otherwise it is held inside the
                // vertical band at 2 px per frame.
                if (ed.y > 63 && state.player.y > 63) {
                    ed.dy = -10;
                } else if (ed.y < 63 && state.player.y < 63) {
                    ed.dy = 10;
                } else if (ed.y < (-h / 2)) {
                    ed.dy = 2;
                    ed.y = -h / 2;
                } else if (ed.y > (126 + h / 2)) {
                    ed.dy = -2;
                    ed.y = 126 + h / 2;
                } else if (ed.y < (h / 2)) {
                    ed.dy = 2;
                } else if (ed.y > (126 - h / 2)) {
                    ed.dy = -2;
                }

                ed.x += ed.dx;
                ed.y += ed.dy;

                edl.advanceIfDue();

                updateSmoke(ed);
            }
        } catch (Exception e) {
            throw new Exception(">update_fly_enemies " + e.toString());
        }
    }

    // Emits smoke more often the more damaged the object is.
    private void updateSmoke(GameObject o) throws Exception {
        // s records the branch reached, for the rethrown message.
        int s = -1;
        try {
            s = 0;
            // Smoke interval by health: none above 3/4 of maxHp, every 500 ms above 1/2, every 250
            // ms above 1/4, every 125 ms below. Example: maxHp 200, hp 120 gives 500 ms.
            if (o.hp > o.maxHp * 3 / 4) {
                s = 1;
            } else if (o.hp > o.maxHp / 2) {
                s = 2;
                if (o.lastSmokeTime == Long.MIN_VALUE || getGameTime() - o.lastSmokeTime > 100 * 5) {
                    s = 3;
                    GameObject smoke = spawnEffect(2, o, o, Utils.randomInt(20) - 10, Utils.randomInt(10) - 5);
                    s = 4;
                    // Smoke falls one pixel per frame faster than the scroll, so it trails behind
                    // the object.
                    smoke.dy = state.scrollSpeed + 1;
                    s = 5;
                    o.lastSmokeTime = getGameTime();
                    s = 6;
                }
                s = 7;
            } else if (o.hp > o.maxHp / 4) {
                s = 8;
                if (o.lastSmokeTime == Long.MIN_VALUE || getGameTime() - o.lastSmokeTime > 100 * 2 + 50) {
                    s = 9;
                    GameObject smoke = spawnEffect(2, o, o, Utils.randomInt(20) - 10, Utils.randomInt(10) - 5);
                    s = 10;
                    smoke.dy = state.scrollSpeed + 1;
                    s = 11;
                    o.lastSmokeTime = getGameTime();
                    s = 12;
                }
                s = 13;
            } else {
                s = 14;
                if (o.lastSmokeTime == Long.MIN_VALUE || getGameTime() - o.lastSmokeTime > 100 * 1 + 25) {
                    s = 15;
                    GameObject smoke = spawnEffect(2, o, o, Utils.randomInt(20) - 10, Utils.randomInt(10) - 5);
                    s = 16;
                    smoke.dy = state.scrollSpeed + 1;
                    s = 17;
                    o.lastSmokeTime = getGameTime();
                    s = 18;
                }
                s = 19;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(">generateDiim s=" + s + " " + e.toString());
        }
    }

    private void renderEffects(Graphics g, Rect r) throws Exception {
        try {
            for (int i = 0; i < state.effects.size(); ++i) {
                GameObject o = (GameObject) state.effects.elementAt(i);

                int x = o.x;
                int y = o.y;

                // Each effect is drawn with the shared animation for its type.
                EFFECT_TYPES[o.type].draw(g, x, y, 5, 0, r);
            }
        } catch (Exception e) {
            throw new Exception(">render_effects " + e.toString());
        }
    }

    /**
     * Every EFFECT_TYPES animation advances once per frame, shared by all effects of that image.
     */
    private void updateEffects() throws Exception {
        try {
            Animation level = null;
            GameObject o = null;
            // Effects of one type share a single animation, so they all show the same frame.
            for (int j = 0; j < EFFECT_TYPES.length; j++) {
                EFFECT_TYPES[j].advanceIfDue();
            }
            for (int i = state.effects.size() - 1; i >= 0; --i) {
                o = (GameObject) state.effects.elementAt(i);
                // Effects live 500 ms of game time, so they freeze during a pause. The loop runs
                // backwards so removals do not skip entries.
                if (getGameTime() - o.spawnTime > 500) {
                    removeEffect(i);
                    continue;
                }

                level = EFFECT_TYPES[o.type];

                o.x += o.dx;
                o.y += o.dy;

                Sprite sprite = level.getCurrentSprite();
                int textureWidth = (sprite.getWidth() + 1) / 2;
                int textureHeight = (sprite.getHeight() + 1) / 2;
                // Effects that drift past the same bounds used for shots are dropped early.
                if (o.x < -textureWidth || o.x > 128 + textureWidth || o.y < -textureHeight + 10 || o.y > 117 + textureHeight) {
                    removeEffect(i);
                    continue;
                }
            }
        } catch (Exception e) {
            throw new Exception(">update_PlayerAmmo " + e.toString());
        }
    }
}
