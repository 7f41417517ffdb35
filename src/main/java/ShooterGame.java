/*
 * Runs a scrolling shooter session on a 128x128 play area. draw is called each frame and,
 * according to state.gameState, both renders and advances the scene, moving from the level intro
 * through the get-ready and play states to dying, level complete, game over or win. The wave
 * stages in state.flags, driven by updateWaveState, spawn ground, flying, boss and super-boss
 * enemies into the state's lists, and doWorldInteraction resolves hits between those lists, the
 * player's shots, the enemy bullets and the falling bonus. Key handlers only set velocities or
 * fire, and the update methods apply them. Timers for shots, shields, puffs and effects read the
 * game clock from getGameTime, which stops while paused and is saved with the state, while the
 * timers that end a state read the wall clock.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Game scene that runs one play session as a state machine kept in state.gameState, with its own
 * game clock. Most timers here read getGameTime(), which stops while paused, rather than the wall
 * clock.
 */
public class ShooterGame extends GameState2 implements GameConfig{

    
    /**
     * A single shared scene, created by getInstance on first use with no locking and reused after
     * that.
     */
    private static ShooterGame instance = null;
    
    public static ShooterGame getInstance() {
        if (instance==null)
            instance = new ShooterGame();
        return instance;
    }
    
    
    /**
     * The save exists exactly when the RECORD_NAME record store exists. saveGame deletes and
     * rebuilds that store, and the end states delete it.
     */
    public static boolean hasSavedGame() {
        return Utils.storeExists(RECORD_NAME);
    }
    
    /**
     * Called by saveGame before writing, by setState on entering STATE_GAME_OVER or STATE_WIN, and
     * by onExit from those states, so a finished game leaves no save behind.
     */
    public static void deleteSave() {
        Utils.deleteStore(RECORD_NAME);
    }
    
    
    /**
     * Restores the saved session, or starts a new one when there is no save (loadGame then calls
     * startNewGame), and puts this scene on the game canvas.
     */
    public void continueGame() {
        Utils.log("continueGame()");
        loadGame();
        // A restored state runs its timer from now, as setState would start it.
        stateStartTime = System.currentTimeMillis();
        // Runs after loadGame so the restored state.accumulatedTime, the game time accumulated
        // before saving, becomes the base the clock counts on from.
        continueGameTime();
        // Copies the score so the animated counter in renderScore starts at the loaded value
        // instead of climbing from whatever it last showed.
        displayedScore = state.score;
        // The display and scene are set only after the state is restored, so the first draw call
        // sees the loaded gameState.
        Midlet.getDisplay().setCurrent(GameCanvas.getInstance());
        GameCanvas2.getInstance().setScene(this);		
    }
    
    /**
     * Starts a fresh session at the level intro with a new game clock. The difficulty comes from
     * the menu and the player type from initialLevel.
     */
    public void startNewGame() {
        Utils.log("startNewGame()");
        // Must run before setState, because the STATE_LEVEL_START branch reads state.level and
        // state.world.
        state.init();
        setState(STATE_LEVEL_START);
        // Resets the game clock to zero. Shot intervals, shields and effect lifetimes all measure
        // from this point.
        startGameTime();
        // state.difficulty scales enemy health, bullet damage and the
        // enemy fire interval (see enemyFire and the spawn methods).
        state.difficulty = MainCanvas.getInstance().getDifficulty();
        // The cursor id picks the player animation, the shipHp/shipSpeeds entries and the
        // playerAmmoDamage row.
        state.cursor.id = initialLevel;
        // maxHp holds maximum health and tries current health, so the player starts at full
        // health.
        state.cursor.maxHp = GameConfig.shipHp[state.cursor.id];
        state.cursor.tries = state.cursor.maxHp;
        displayedScore = state.score;
        Midlet.getDisplay().setCurrent(GameCanvas.getInstance());
        GameCanvas2.getInstance().setScene(this);		
    }

    /**
     * Grants an extra life until lives reaches 3. After that it refills the player's health to
     * maximum instead.
     */
    private void advanceLevel() {
        if (state.lives < 3) {
            state.lives ++;
        } else {
            state.cursor.tries = GameConfig.shipHp[state.cursor.id];
        }
    }
    
    /**
     * Starts the game clock from zero. state.accumulatedTime holds the game time accumulated while
     * the clock is stopped.
     */
    private final void startGameTime() {
        Utils.log("startGameTime()");
        state.accumulatedTime = 0;
        gameTimeStart = System.currentTimeMillis();
        gameTimePaused = Long.MIN_VALUE;
    }
    
    /**
     * Restarts the wall-clock reference without touching state.accumulatedTime, so game time goes
     * on from the saved or paused value.
     */
    private final void continueGameTime() {
        Utils.log("continueGameTime()");
        gameTimeStart = System.currentTimeMillis();
        gameTimePaused = Long.MIN_VALUE;
    }
    
    /**
     * Folds the running time into state.accumulatedTime and stops the clock. Example: 5000 ms
     * accumulated and 3000 ms since the start give 8000 and a frozen clock.
     */
    private final void pauseGameTime() {
        Utils.log("pauseGameTime()");		
        // getGameTime has to be read before gameTimeStart is cleared. After that it would return
        // only the old accumulated value and drop the running part.
        state.accumulatedTime = getGameTime();
        gameTimeStart = Long.MIN_VALUE;
        gameTimePaused = Long.MIN_VALUE;
    }
    
    /**
     * Game time is state.accumulatedTime plus the time since gameTimeStart. While stopped
     * (gameTimeStart == Long.MIN_VALUE) it is just state.accumulatedTime.
     */
    private final long getGameTime() {
        // Example: with 4000 ms accumulated and a start at wall time 10000, a read at wall time
        // 12500 returns 2500 + 4000 = 6500.
        if (gameTimeStart == Long.MIN_VALUE)
            return state.accumulatedTime;
        if (gameTimePaused == Long.MIN_VALUE)
            return System.currentTimeMillis() - gameTimeStart + state.accumulatedTime;
        return gameTimePaused - gameTimeStart + state.accumulatedTime;
    }
    
    /**
     * Enters a new gameState and prepares the data that state expects. Each entry restarts the
     * wall-clock state timer and clears the timeout and deactivation latches. The switch then
     * resets level data, restores the player or deletes the save, and plays that state's sound.
     * Finally it reinstalls this scene on the canvas.
     */
    private final void setState(int newState) {
        Utils.log("Game.setState("+newState+")");			
        // Garbage collection runs before and after the switch, and free/total memory is logged
        // each time, so the log shows the memory cost of each state change.
        System.gc();
        Utils.log("mem:  "+Runtime.getRuntime().freeMemory()+"/"+Runtime.getRuntime().totalMemory());
        state.gameState = newState;
        // stateStartTime is wall-clock time, so the state timers in draw (1000, 2000, 1500 and
        // 3000 ms) keep running while state.paused is set.
        stateStartTime = System.currentTimeMillis();
        stateTimedOut = false;
        stateDeactivated = false;
        // playing gates the direction and fire handlers. Only STATE_PLAYING, STATE_PAUSED and
        // STATE_DYING set it back to true below, and loadGame derives it the same way for a
        // restored state.
        playing = false;
        switch(state.gameState) {
        case STATE_LEVEL_START:
            state.reset();
            // Giving the super boss tries -1 marks it absent. This keeps renderSuperBoss and
            // updateSuperBoss idle and lets stage 13 spawn it when it arrives.
            state.pointer.tries = -1;
            // Flips state.world between 0 and 1 on level index 5. That value picks the background
            // colour, the boss sprite and faster enemy bullets.
            if (state.level == 5) {
                state.world = (state.world + 1) & 1;
            }
            // Every level opens unpaused.
            state.paused = false;
            Constants.soundLevelStart.play();
            break;
        case STATE_LEVEL_COMPLETE:		
            state.reset();
            Constants.soundLevelComplete.play();
            break;
        // STATE_PLAYING is the GET READY screen. The player can already move and auto-fire here,
        // but doWorldInteraction is called without the player-hit checks.
        case STATE_PLAYING:
            playing = true;
            // Each life restarts with the weapon reset: no bonus or stepCount shots, weapon type
            // 0, a single-shot spread and full health.
            state.bonus = 0;
            state.stepCount = 0;
            state.cursor.maxHp = GameConfig.shipHp[state.cursor.id];
            state.cursor.tries = state.cursor.maxHp;
            state.cursor.charges = 0; 
            state.cursor.spread = 1;
            // hits counts the player's shots in flight, and playerFire refuses to fire while it is
            // above 0. Starting at -10 lets up to 11 shots be in flight before the limit applies,
            // spread copies included, because doPlayerFire counts each one. Example: after ten
            // single shots hits is 0, so the eleventh is allowed and raises it to 1.
            state.cursor.hits = -PLAYER_SPEED_LOW;
            Constants.soundGetReady.play();
            break;
        case STATE_PAUSED:
            playing = true;
            Constants.soundStart.play();
            break;
        case STATE_DYING:			
            playing = true;
            Constants.soundDying.play();
            break;
        case STATE_GAME_OVER:
            // Reaching an end state removes the save at once, so the finished session cannot be
            // continued.
            deleteSave();
            Constants.soundGameOver.play();
            break;
        case STATE_WIN:
            deleteSave();
            Constants.soundWin.play();
            break;
        }
		
        // The scene is reinstalled after every state change, whichever path called setState.
        GameCanvas2.getInstance().setScene(this);
        System.gc();
        Utils.log("mem:  "+Runtime.getRuntime().freeMemory()+"/"+Runtime.getRuntime().totalMemory());
    }
    
    /**
     * Wall-clock milliseconds since the last setState, or since continueGame for a restored state.
     */
    private final long getStateElapsed() {
        return System.currentTimeMillis() - stateStartTime;		
    }
    
    /**
     * Called from onTick. Once the current state is more than 750 ms old, it latches
     * stateTimedOut, which lets the level intro and level-complete screens end before their 1000
     * and 2000 ms limits. setState clears the latch.
     */
    private final void markStateTimedOut() {
        if (getStateElapsed() > 750) 
            stateTimedOut = true;
    }
    
    private final boolean isStateTimedOut() {
        return stateTimedOut;
    }
    
    private final boolean isStateDeactivated() {
        return stateDeactivated;
    }
    
    /**
     * Latches that the end-screen high-score check is finished, so draw stops calling
     * checkHighScore for this state.
     */
    private final void deactivateState() {
        Utils.log("Game.setStateDissactivated()");
        stateDeactivated = true;
    }
    
    public void onShow() {}
    public void onHide() {}
    
    /**
     * Sessions still in states 1 to 5 are saved for continueGame, while game over and win (6 and
     * 7) are deleted. Either way the menu canvas is shown at scene 0 with the first menu item
     * selected.
     */
    public void onExit() {
        if (state.gameState < STATE_GAME_OVER) {
            // saveGame stops the game clock, and it stays stopped until continueGame restarts it.
            saveGame();
        } else {
            deleteSave();
        }
        MainCanvas canvas = MainCanvas.getInstance();
        canvas.setScene( 0 );
        canvas.menuIndex = 0;
        Midlet.getDisplay().setCurrent(canvas);
    }

    /**
     * Pausing folds elapsed time into state.accumulatedTime, so shield duration, fire intervals and
     * effect lifetimes do not run while paused.
     */
    public void togglePause() {
        // state.paused also makes every direction and fire handler return early and stops the
        // update calls in draw. Drawing goes on.
        state.paused = !state.paused;
        if (state.paused) {
            pauseGameTime();
        } else {
            continueGameTime();
        }
    }
    
    
    public void onTick() {
        markStateTimedOut();		
    }
    
    /**
     * Reads the whole state from record 1 of the RECORD_NAME store. saveGame deletes the store and
     * adds a single record to a new one, and in a new record store the first record gets id 1, so
     * record 1 is that save. Without a save it starts a new game instead.
     */
    private void loadGame() {
        Utils.log("load_game()");
        if (!hasSavedGame()) {
            startNewGame();
        } else {
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore(RECORD_NAME, false);
                state.load(recordStore.getRecord(1));
                // playing is a field of this scene, not of the saved state, so it is rebuilt from
                // the restored gameState: true for the get-ready, play and dying states.
                playing = (state.gameState == STATE_PLAYING ||
                           state.gameState == STATE_PAUSED ||
                           state.gameState == STATE_DYING );
                recordStore.closeRecordStore();
            } catch (Exception ex) {
                // On failure the store is closed if it was opened. The error is logged and not
                // rethrown, so continueGame goes on with whatever the state then holds.
                try {
                    if (recordStore != null) recordStore.closeRecordStore();
                } catch (RecordStoreException ignore) {
                }
                Utils.log(ex.toString());
                ex.printStackTrace();
            }
        }
    }
	
    
    /**
     * Writes the state as the only record of a freshly created store. Errors are printed and
     * swallowed, so onExit still returns to the menu when saving fails.
     */
    private void saveGame() {
        
        Utils.log("save_game()");
        
        try {
            // Pausing first makes state.accumulatedTime hold the elapsed game time before it is
            // serialised.
            pauseGameTime();
            // Deleting first means that openRecordStore with create set to true makes an empty
            // store, and addRecord then places the save as record 1, which loadGame reads.
            deleteSave();
            
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore(RECORD_NAME, true);
                byte data[] = state.save();
                recordStore.addRecord( data, 0, data.length );
                recordStore.closeRecordStore();
            } catch (Exception ex) {
                try {
                    if (recordStore != null) recordStore.closeRecordStore();
                } catch (RecordStoreException ignore) {
                }
                ex.printStackTrace();
            }
            
        } catch (Exception t) {
            t.printStackTrace();
        }
        
    }
    
    /**
     * A press at exactly x 35 sets the wave stage to 15. updateWaveState treats any stage past 14
     * as the end of the level and moves to STATE_LEVEL_COMPLETE, or to STATE_WIN from level index
     * 9.
     */
    public void onPointerPressed(int x, int y) {
        if (x == 35) {
            state.flags = 15;
        }
    }

    /**
     * Direction keys set a per-frame velocity of the level's shipSpeeds entry: kills for x,
     * bombs for y. updatePlayer applies it, and the release handlers reset it to 0.
     */
    public void onLeftPressed() {
        // Like every direction handler, this ignores input while state.paused is set or while
        // playing is false.
        if (state.paused)
            return;
        
        if (!playing)
            return;
        // The speed comes from shipSpeeds by player type. With an entry of 3, for example, the
        // player moves 3 px left per frame until the key is released or updatePlayer stops it at
        // the edge.
        state.cursor.kills = -GameConfig.shipSpeeds[state.cursor.id];
    }

    public void onRightPressed() {
        if (state.paused)
            return;
        if (!playing)
            return;
        state.cursor.kills = GameConfig.shipSpeeds[state.cursor.id];
    }

    public void onUpPressed() {
        if (state.paused)
            return;
        if (!playing)
            return;
        state.cursor.bombs = -GameConfig.shipSpeeds[state.cursor.id];
    }

    public void onDownPressed() {
        if (state.paused)
            return;
        if (!playing)
            return;
        state.cursor.bombs = GameConfig.shipSpeeds[state.cursor.id];
    }

    /**
     * Manual fire works only in STATE_PAUSED, the state in which the waves run. In the get-ready
     * state only auto-fire from updatePlayer can shoot. Failures are rethrown with a prefix that
     * names this handler.
     */
    public void onFirePressed() throws Exception {
        if (state.gameState != STATE_PAUSED)
            return;
        if (state.paused)
            return;
        if (!playing)
            return;
        try {
            doPlayerFire();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new Exception(">onPressedFire " + ex.toString());
        }
    }

    /**
     * Releasing either horizontal key stops horizontal motion, even while the opposite key is
     * still held.
     */
    public void onLeftReleased() {
        if (state.paused)
            return;
        if (!playing)
            return;
        state.cursor.kills = 0;
    }

    public void onRightReleased() {
        if (state.paused)
            return;
        if (!playing)
            return;		
        state.cursor.kills = 0;
    }

    public void onUpReleased() {
        if (state.paused)
            return;
        if (!playing)
            return;		
        state.cursor.bombs = 0;
    }

    public void onDownReleased() {
        if (state.paused)
            return;
        if (!playing)
            return;		
        state.cursor.bombs = 0;
    }

    public void onFireReleased() {
        if (!playing)
            return;
    }
    
    /**
     * Called once per frame. Each state renders, then advances the world unless paused, then
     * checks its exit condition. Exceptions are rewrapped with the prefix >Game.render, so the
     * message records the chain of methods that failed.
     */
    public void draw(Graphics g, Rect screenRect) throws Exception {
        
        try {
            
            switch(state.gameState) {
            case STATE_LEVEL_START:
                renderLevelIntro(g, screenRect);
                // Leaves the intro after 1000 ms, or earlier once onTick has latched the 750 ms
                // timeout.
                if (getStateElapsed() > 1000 || isStateTimedOut()) {
                    setState(STATE_PLAYING);
                }
                break;
            case STATE_LEVEL_COMPLETE:
                renderLevelCompleted(g, screenRect);
                if (getStateElapsed() > 2000 || isStateTimedOut()) {
                    // state.level is the zero-based level index, advanced here before the next
                    // level's intro.
                    state.level ++;
                    // Each completed level grants a life while lives is below 3; at 3 or more it
                    // refills health instead. setState then shows the next intro.
                    advanceLevel();
                    setState(STATE_LEVEL_START);
                }
                break;
            case STATE_PLAYING:
                // Moving the bonus far below the screen hides it during GET READY. The first
                // updateBonus in STATE_PAUSED sees y at or past 128 and respawns it above the
                // screen.
                state.target.missiles = Integer.MAX_VALUE;
                renderReady(g, screenRect);
                if (!state.paused) {
                        // Same update order as play but without updateBonus.
                        // doWorldInteraction(false) skips the bonus pickup and enemy bullets
                        // hitting the player, so the player cannot be hurt during GET READY.
                        // updateWaveState acts here only in stage 0 or past stage 14.
                        updateWaveState();
                        updateScroll();
                        updateSlots();
                        updatePlayer();
                        updateShield();
                        updatePlayerAmmo();
                        updateEnemyAmmo();
                        updateGroundEnemies();
                        updateFlyEnemies();
                        updateSuperBoss();
                        updateEffects();
                        doWorldInteraction(false);
                }
                
                // After 1500 ms of wall-clock time (TIME_LIMIT_SHORT), play starts in
                // STATE_PAUSED.
                if (getStateElapsed() > TIME_LIMIT_SHORT ) {
                    setState(STATE_PAUSED);
                }
                break;
            case STATE_PAUSED:
                renderPlaying(g, screenRect);
                
                // STATE_PAUSED is the active play state; the separate state.paused flag is what
                // freezes it. This is the only state that calls doWorldInteraction(true), so only
                // here can the player catch the bonus or be hit.
                if (!state.paused) {
                        updateWaveState();
                        updateScroll();
                        updateSlots();
                        updatePlayer();
                        updateShield();
                        updatePlayerAmmo();
                        updateBonus();
                        updateEnemyAmmo();
                        updateEffects();
                        updateGroundEnemies();
                        updateFlyEnemies();
                        updateSuperBoss();
                        doWorldInteraction(true);
                }
                break;
            case STATE_DYING:
                renderOuch(g, screenRect);				
                // While dying the world keeps moving, but renderOuch does not draw the player, and
                // doWorldInteraction(false) keeps it from being hit again.
                if (!state.paused) {
                        updateWaveState();
                        updateScroll();
                        updateSlots();
                        updatePlayer();
                        updateShield();
                        updatePlayerAmmo();
                        updateBonus();
                        updateEnemyAmmo();
                        updateEffects();
                        updateGroundEnemies();
                        updateFlyEnemies();
                        updateSuperBoss();
                        doWorldInteraction(false);
                }
                // A remaining life is spent after 2000 ms and play resumes at "get ready". With
                // none left the game ends at once, and lives drops to -1.
                if (state.lives > 0) {
                    if (getStateElapsed() > 2000) {
                        state.lives --;
                        setState(STATE_PLAYING);
                    }
                } else {
                        state.lives --;
                        setState(STATE_GAME_OVER);
                }
                break;
            case STATE_GAME_OVER:
                renderGameOver(g, screenRect);
                if (!state.paused) {
                    updateScroll();
                    updateSlots();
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
                // After 3000 ms the high-score check runs each frame. While checkHighScore returns
                // true, draw returns without deactivating, so the check runs again next frame.
                // Once it returns false, the state is deactivated and the check stops.
                if (!isStateDeactivated() && getStateElapsed() >= STATE_TIMEOUT_MS) {
                    if (MainCanvas.getInstance().checkHighScore(state.score))
                        return;
                    deactivateState();
                }
                break;
            case STATE_WIN:
                renderWin(g, screenRect);
                if (!state.paused) {
                    updateScroll();
                    updateSlots();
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
                if (!isStateDeactivated() && getStateElapsed() >= STATE_TIMEOUT_MS) {
                    // break has the same effect as the return in the game-over branch, since only
                    // the end of the try follows the switch.
                    if (MainCanvas.getInstance().checkHighScore(state.score))
                        break;
                    deactivateState();
                }
                break;
            }
            
        } catch (Exception t) {
            throw new Exception(">Game.render " + t.toString());
        }
        
    }
    
    /**
     * Set by setState and loadGame. The direction and fire handlers return early while it is
     * false, which is in the intro, level-complete and end states.
     */
    private boolean playing = false;    
    
    private boolean isLiteMode() {
        return false;
    }
    
    /**
     * Fills the 128x128 play area with a dark green or dark blue colour, chosen by state.world,
     * and draws 10 drifting dots whose positions come from the scroll offset state.bgOffset.
     */
    private void renderBackground(Graphics graphics, Rect screenRect) throws Exception {
        try {
            
            if (isLiteMode()) {
                Utils.resetClip(graphics);
                if (state.world == 0) {
                    graphics.setColor(0x004000);
                } else {
                    graphics.setColor(0x000040);
                }
                graphics.fillRect(0, 0, 128, 128);
                
                for (int i = 0; i < 10; i ++ ) {
                    int shade = (69 + i*35) % 255;
                    graphics.setColor(0, shade, shade);
                    int size = 1 + i;        
                    int s = 128 + size*2;
                    graphics.drawRoundRect((int)((state.bgOffset / s + i * i * 13) % 128), (int)(state.bgOffset % s) - size, 2, size, 3, 3);
                }
                return;
            }
            
            graphics.setColor(0x202020);

            Utils.resetClip(graphics);

            if (state.world == 0) {
                graphics.setColor(0x004000);
            } else {
                graphics.setColor(0x000040);
            }
            graphics.fillRect(0, 0, 128, 128);


            // Dot i has the shade (69 + 35i) mod 255: 69 for i 0, 104 for i 1 and 24 for i 6.
            // World 0 uses it for green and blue, world 1 for blue only.
            for (int i = 0; i < 10; i ++ ) {
                int shade = (69 + i*35) % 255;
                if (state.world == 0) {
                    graphics.setColor(0, shade, shade);
                } else {
                    graphics.setColor(0, 0, shade);
                }
                int size = 1 + i;        
                int s = 128 + size*2;
                // Dot i is a bar 2 px wide and i + 1 px tall. Its y cycles over s = 128 + 2*size
                // pixels at i/2 px per unit of bgOffset, from -size to 127 + size, so it is fully
                // off screen before it wraps. Its x moves one column each time bgOffset passes a
                // multiple of s. Example: i 3 and bgOffset 100 give size 4, s 136, y (150 mod 136)
                // - 4 = 10 and x about 117.
                graphics.drawRoundRect((int)((state.bgOffset / s + i * i * 13 + Utils.randomInt(2) - 1) % 128), (int)(i * state.bgOffset / 2 % s) - size, 2, size, 3, 3);
            }

        } catch (Exception t) {
            t.printStackTrace();
            throw new Exception(">render_background " + t.toString());
        }
    }
    
    /**
     * Advances the scroll offset by state.speed. During active play speed is eased toward 1 by
     * state.speedDelta per frame, without overshooting.
     */
    private void updateScroll() {        
        if (state.gameState == STATE_PAUSED) {
                // A negative speedDelta makes speed - speedDelta grow, which is how wave stage 14
                // speeds up: from 2 by +2 per frame until it reaches 75.
                if (state.speed > 1)
                    state.speed = Math.max(1, state.speed - state.speedDelta);
                else if (state.speed < 1)
                    state.speed = Math.min(1, state.speed + state.speedDelta);    
        }
        // Wave stages that wait for state.speed == 1 therefore last about speed - 1 frames.
        // Example: speed 20 with speedDelta 1 takes 19 frames.
        state.bgOffset += state.speed;
    }
    
    private void renderLevelIntro(Graphics graphics, Rect screenRect) {
        try {
            renderBackground(graphics, screenRect);
            
            Utils.setClip(graphics, screenRect);
            // state.level is zero-based, so the first level shows as "Level 1".
            Utils.drawCenterLarge("Level "+(state.level+1), graphics);
            Utils.drawHudText( "MENU", graphics );
        } catch (Exception e) {
            Utils.log(e.toString());
            e.printStackTrace();
        }
    }
    
    private void renderLevelCompleted(Graphics graphics, Rect screenRect) {
        try {
            renderBackground(graphics, screenRect);
            
            Utils.setClip(graphics, screenRect);
            // Also shows the zero-based index plus one. state.level is raised only after this
            // screen ends.
            Utils.drawCenterLarge("Level "+(state.level+1)+" completed", graphics);
            Utils.drawHudText( "MENU", graphics );
        } catch (Exception e) {
            Utils.log(e.toString());
            e.printStackTrace();
        }
    }
    
    
    /**
     * Layers are drawn back to front, so later calls cover earlier ones: the backdrop, then
     * renderSlot under the ground enemies in world 0 or renderSlotOverlay over them in world 1,
     * then flying enemies, boss, bullets, shots, player, shield, effects and the HUD. The falling
     * bonus is not drawn here, because draw keeps it off screen in this state.
     */
    private void renderReady(Graphics graphics, Rect screenRect) {
        try {
            renderBackground(graphics, screenRect);
            if (state.world == 0)
                renderSlot(graphics, screenRect);
            renderGroundEnemies(graphics, screenRect);
            if (state.world == 1)
                renderSlotOverlay(graphics, screenRect);
            
            renderFlyEnemies(graphics, screenRect);
            renderSuperBoss(graphics, screenRect);
            renderEnemyAmmo(graphics, screenRect);
            renderAmmo(graphics, screenRect);
            renderPlayer(graphics, screenRect);
            renderShield(graphics, screenRect);
            renderEffects(graphics, screenRect);
            renderBonusInfo(graphics, screenRect);             
            renderLives(graphics, screenRect);
            renderScore(graphics, screenRect);
            renderNothing(graphics, screenRect);
            
            Utils.setClip(graphics, screenRect);
            Utils.drawCenterLarge("GET READY", graphics);
            Utils.setClip(graphics, screenRect);
            Utils.drawHudText( "MENU", graphics );
        } catch (Exception e) {
            Utils.log(e.toString());
            e.printStackTrace();
        }
    }
    
    
    /**
     * The other screens log and swallow their errors, but this one rethrows them, so a failure
     * during active play reaches draw. The PAUSED banner follows the state.paused flag, not the
     * STATE_PAUSED state.
     */
    private void renderPlaying(Graphics graphics, Rect screenRect) throws Exception {
        try {
            renderBackground(graphics, screenRect);
            if (state.world == 0)
                renderSlot(graphics, screenRect);
            renderGroundEnemies(graphics, screenRect);
            if (state.world == 1)
                renderSlotOverlay(graphics, screenRect);
            renderFlyEnemies(graphics, screenRect);
            renderSuperBoss(graphics, screenRect);
            renderEnemyAmmo(graphics, screenRect);
            renderAmmo(graphics, screenRect);
            renderPlayer(graphics, screenRect);
            renderShield(graphics, screenRect);
            renderEffects(graphics, screenRect);
            renderBonus(graphics, screenRect);
            renderBonusInfo(graphics, screenRect); 
            renderLives(graphics, screenRect);
            renderScore(graphics, screenRect);
            renderNothing(graphics, screenRect);
            
            if (state.paused) {
                Utils.drawCenterLarge("PAUSED", graphics);
            }
            
            Utils.setClip(graphics, screenRect);
            Utils.drawHudText( "MENU", graphics );
            Utils.drawRightText( "PAUSE", graphics );
        } catch (Exception e) {
            throw new Exception(">render_Playing " + e.toString());
        }
    }

    
    /**
     * While dying, the player sprite and shield are not drawn. Instead, frameParity toggles each
     * frame, and every second frame adds an explosion burst at the player. This rendering step
     * changes state, so it runs once per frame and before renderLives reads frameParity.
     */
    private void renderOuch(Graphics graphics, Rect screenRect) {
        try {
            renderBackground(graphics, screenRect);
            if (state.world == 0)
                renderSlot(graphics, screenRect);
            renderGroundEnemies(graphics, screenRect);
            if (state.world == 1)
                renderSlotOverlay(graphics, screenRect);
            renderFlyEnemies(graphics, screenRect);
            renderSuperBoss(graphics, screenRect);
            renderEnemyAmmo(graphics, screenRect);
            renderAmmo(graphics, screenRect);
            frameParity = (frameParity + 1) & 1;
            if (frameParity == 0) {
                spawnShotBurst(state.cursor);
            }
            renderEffects(graphics, screenRect);
            renderBonus(graphics, screenRect);
            renderBonusInfo(graphics, screenRect); 
            renderLives(graphics, screenRect);
            renderScore(graphics, screenRect);
            renderNothing(graphics, screenRect);
            
            Utils.setClip(graphics, screenRect);
            Utils.drawCenterLarge("Ouch!", graphics);
            Utils.drawHudText( "MENU", graphics );
        } catch (Exception e) {
            Utils.log(e.toString());
            e.printStackTrace();
        }
    }

    
    private void renderGameOver(Graphics graphics, Rect screenRect) {
        try {
            renderBackground(graphics, screenRect);
            if (state.world == 0)
                renderSlot(graphics, screenRect);
            renderGroundEnemies(graphics, screenRect);
            if (state.world == 1)
                renderSlotOverlay(graphics, screenRect);
            renderFlyEnemies(graphics, screenRect);
            renderSuperBoss(graphics, screenRect);
            renderEnemyAmmo(graphics, screenRect);
            renderAmmo(graphics, screenRect);
            renderPlayer(graphics, screenRect);
            renderShield(graphics, screenRect);
            renderEffects(graphics, screenRect);
            renderBonus(graphics, screenRect);
            renderBonusInfo(graphics, screenRect); 
            renderLives(graphics, screenRect);
            renderScore(graphics, screenRect);
            renderNothing(graphics, screenRect);
            
            Utils.setClip(graphics, screenRect);
            Utils.drawCenterLarge("Game Over", graphics);
            Utils.drawHudText( "MENU", graphics );
        } catch (Exception e) {
            Utils.log(e.toString());
            e.printStackTrace();
        }
    }
    
    
    private void renderWin(Graphics graphics, Rect screenRect) {
        try {
            renderBackground(graphics, screenRect);
            if (state.world == 0)
                renderSlot(graphics, screenRect);
            renderGroundEnemies(graphics, screenRect);
            if (state.world == 1)
                renderSlotOverlay(graphics, screenRect);
            renderFlyEnemies(graphics, screenRect);
            renderFlyEnemies(graphics, screenRect);
            renderEnemyAmmo(graphics, screenRect);
            renderAmmo(graphics, screenRect);
            renderPlayer(graphics, screenRect);
            renderShield(graphics, screenRect);
            renderEffects(graphics, screenRect);
            renderBonus(graphics, screenRect);
            renderBonusInfo(graphics, screenRect);  
            renderLives(graphics, screenRect);
            renderScore(graphics, screenRect);
            renderNothing(graphics, screenRect);
            
            Utils.setClip(graphics, screenRect);
            Utils.drawCenterLarge("YOU WIN", graphics);
            Utils.drawHudText( "MENU", graphics );
        } catch (Exception e) {
            Utils.log(e.toString());
            e.printStackTrace();
        }
    }
 
    private void renderNothing(Graphics graphics, Rect screenRect) {}

    /**
     * Values are stored in state.gameState and saved with the game. onExit relies on the two end
     * states being the highest.
     */
    public static final int STATE_LEVEL_START     = 1;
    public static final int STATE_LEVEL_COMPLETE  = 2;
    public static final int STATE_CONTINUE_PROMPT = 3;
    public static final int STATE_PAUSED          = 4;
    public static final int STATE_DYING           = 5;
    public static final int STATE_GAME_OVER       = 6;
    public static final int STATE_WIN             = 7;
    /**
     * STATE_PLAYING has the same value 3 as STATE_CONTINUE_PROMPT, so a state stored as 3 is
     * handled by the STATE_PLAYING branches of setState and draw.
     */
    public static final int STATE_PLAYING         = 3;
    public static final int ARMOR_NONE = 0;
    public static final int ARMOR_FIRST  = 1;
    public static final int ARMOR_SECOND  = 2;
    public static final int ARMOR_THIRD  = 3;
    public static final int ARMOR_FOURTH  = 4;
    public static final int ARMOR_FIFTH  = 5;
    public static final int ARMOR_SIXTH  = 6;
    public static final int ARMOR_SEVENTH  = 7;
    public static final int WEAPON_8  = 8;
    public static final int WEAPON_9  = 9;
    public static final int WEAPON_10  = 10;
    public static final int WEAPON_11  = 11;
    public static final int WEAPON_12  = 12;
    public static final int WEAPON_13  = 13;
    public static final int WEAPON_14  = 14;
    public static final int SCORE_STEP_SMALL  = 1000;
    public static final int SCORE_STEP_MEDIUM = 2000;
    /**
     * Length of the GET READY screen, in ms of wall-clock time.
     */
    public static final int TIME_LIMIT_SHORT = 1500;
    public static final int TIME_LIMIT_MEDIUM = 2000;
    public static final int TIME_LIMIT_LONG  = 3000;
    public static final int TIME_LIMIT_PAUSE = 3000;
    /**
     * Also used as bounds: the rockets jitter is clamped between 10 and 20, each new life starts
     * cursor.hits at -10, fly enemies move sideways at 10*5/10 = 5 and vertically at 20*5/10 = 10
     * px per frame, and type 3 shots set the scroll speed to 10 or 20.
     */
    public static final int PLAYER_SPEED_LOW = 10;
    public static final int PLAYER_SPEED_HIGH = 20;
    /**
     * ENEMY_LIMIT also tags the super boss. spawnSuperBoss gives it level 100, which enemyFire and
     * the boss collision check look for, and id 100*50 = 5000, above the ground ids from 0 and the
     * fly ids from 1000.
     */
    public static final int ENEMY_LIMIT = 100;
    public static final int ENEMY_SPAWN_LIMIT = 100;
    /**
     * Type 2 pickups add this many stepCount shots, and type 3 adds SHOT_BONUS_PER_PICKUP bonus
     * shots. Both are non-final, so they can change at run time.
     */
    public static int AMMO_BONUS_PER_PICKUP = 25;
    public static int SHOT_BONUS_PER_PICKUP = 1;
    public static final int FIRST_LEVEL = 1;
    /**
     * After this long on the game-over or win screen (3000 ms, wall clock), the high-score check
     * begins.
     */
    public static final int STATE_TIMEOUT_MS = 3000;
    public static final int SCREEN_WIDTH = 640;
    public static final int NO_SHIELD = 0;
    public static final int SHIELD_DURATION_SHORT = 1000;
    public static final int SHIELD_DURATION_MEDIUM = 2000;
    public static final int SHIELD_DURATION_LONG = 3000;
    public static final int SHIELD_DURATION_MAX = 5000;
    /**
     * Name of the record store that holds the save, with the whole state in one record.
     */
    public static final String RECORD_NAME = "GAME";
    public static final int MAX_OBJECTS = 10;
    
    /**
     * Toggled only by renderOuch. renderLives reads it to blink one heart, or the lives count,
     * while dying.
     */
    private int frameParity = 0;
    /**
     * The score shown on screen. It trails state.score and is set equal to it on start and on
     * continue.
     */
    private int displayedScore = 0;
    /**
     * Wall-clock start of the current gameState, set by setState and continueGame.
     */
    private long stateStartTime = Long.MIN_VALUE;
    /**
     * Latched by markStateTimedOut after 750 ms and cleared on each state change.
     */
    private boolean stateTimedOut = false;
    private boolean stateDeactivated = false;
    /**
     * Wall-clock time when the game clock last started, or Long.MIN_VALUE while it is stopped.
     */
    private long gameTimeStart = Long.MIN_VALUE;
    private long gameTimePaused = Long.MIN_VALUE;
    /**
     * Shield length in ms of game time, indexed by state.selectedIndex. The shield pickup (type 1)
     * sets index 0, which gives a 30000 ms shield.
     */
    public static long shieldDurations2[] = { 30000 };
    /**
     * Player type used by new games, as an index into shipHp, shipSpeeds, playerAmmoDamage rows
     * and player animations.
     */
    public static int initialLevel = 0;
    
    /**
     * Holds the per-session data that saveGame serialises with state.save, including gameState,
     * the player (cursor), the enemy and bullet lists and the wave counters.
     */
    private GameState state = new GameState();
    private int objectCount = 0;
    private final Rect[] rectPool = new Rect[200];
    /**
     * Wall-clock time of the last explosion. Fire, hit, bonus and shield sounds play only once 750
     * ms have passed since it, so they stay silent right after each explosion.
     */
    private long lastEffectTime = System.currentTimeMillis();
    
    
    /**
     * Up to 3 lives are shown as hearts 15 px apart, at x 1, 16 and 31. More lives are shown as
     * one heart with the count at x 25. While dying, odd frames show one heart fewer, or hide the
     * heart and count, so the display blinks.
     */
    private void renderLives(Graphics graphics, Rect screenRect) throws Exception {
        try {
            
            if (state.lives <= 3) {

                int lifes = state.lives;
                if (state.gameState == STATE_DYING) {
                        if (frameParity != 0) {
                            lifes--;
                        }
                }
                for (int i = 0; i < lifes; i ++) {
                        GameAssets.heartFrame.draw(graphics, 1+i*15, 0, 0, 0, Constants.screenRect);
                }
            } else {
                boolean show = true;
                if (state.gameState == STATE_DYING ) {
                        show = frameParity == 0;
                }
                if (show) {
                    GameAssets.heartFrame.draw(graphics, 1, 0, 0, 0, Constants.screenRect);
                    int lifes = state.lives;
                    Utils.setClip(graphics, screenRect);
                    graphics.setFont( Constants.fontSmallBold );
                    Utils.drawText( lifes+"", graphics, 25, 2, 0, 0xFFA0A0);
                }
            }
        } catch (Exception t) {
            throw new Exception(">render_lifes " + t.toString());
        }
    }

    
    /**
     * Adds a tenth of the amount, rounded up for non-negative values: 25 adds 3, 10 adds 1 and 0
     * adds 0.
     */
    private void addScore(int length) {
       state.score += (length + 9 ) / 10;
    }
   
    private void renderScore(Graphics graphics, Rect screenRect) throws Exception {
        try {
            // The shown score moves a quarter of the way to the real score each frame, and the
            // rounding always reaches it. Example: 0 toward 100 shows 25, then 44.
            displayedScore = state.score - (state.score - displayedScore) * 3 / 4;
            
            Utils.setClip(graphics, screenRect);
            String text = "" + displayedScore ;
            
            graphics.setFont(Constants.fontMediumBold);
            Utils.drawText(text, graphics, 127, 1, 2, 0xFFFFFF);
        } catch (Exception t) {
            throw new Exception(">render_scores " + t.toString());
        }
    }
    
    /**
     * playerHealthMax is maximum health and playerHealth current health (of any object, not only
     * the player), x/y are the bar's centre x and top y, and w is its full width.
     */
    private void drawHealthBar(Graphics graphics, Rect screenRect, int playerHealthMax, int playerHealth, int x, int y, int w) {
        
        if (playerHealthMax <= 0)
            return;
        if (playerHealth < 0)
            playerHealth = 0;
        int w2 = w/2;
        Utils.setClip(graphics, screenRect);
        // The dark 2 px backing is drawn only below maximum health, so a full bar is just the 1 px
        // coloured line.
        if (playerHealth < playerHealthMax) {
            graphics.setColor(0);
            graphics.fillRect(x - w2, y, w, 2);
        }
        if (playerHealth > 0) {
            int color;
            // Example: maximum 100, health 60 and width 20 give yellow (60 is not above 75 but is
            // above 50) and a fill of 60*20/100 = 12 px, starting at x - 10.
            if (playerHealth > playerHealthMax * 3 / 4) {
                color = 0x00FF00;
            } else if (playerHealth > playerHealthMax / 2) {
                color = 0xFFFF00;
            } else if (playerHealth > playerHealthMax / 4) {
                color = 0xFF8000;
            } else {
                color = 0xFF0000;
            }
            graphics.setColor(color);
            graphics.fillRect(x - w2, y, playerHealth * w / playerHealthMax, 1);
        }
    }
    
    /**
     * The player is drawn at cursor.shots and cursor.missiles. Its 20 px health bar sits 3 px
     * above the top of the current frame.
     */
    private void renderPlayer(Graphics graphics, Rect screenRect) throws Exception {
        try {
            int x = state.cursor.shots;
            int y = state.cursor.missiles;
            
            Animation animation = GameAssets.playerAnimations[state.cursor.id];
            animation.draw(graphics, x, y, 5, 0, Constants.screenRect);
            
            drawHealthBar(graphics, screenRect, state.cursor.maxHp, state.cursor.tries, x, y - animation.getCurrentHeight()/2 - 3, 20);
            
        } catch (Exception t) {
            throw new Exception(">render_player " + t.toString());
        }
    }
    
    /**
     * Applies the velocities the key handlers set, clamps the player into the play area, fires
     * when auto-fire is on, and emits damage puffs. s records how far it got, so the rethrown
     * message names the step that failed.
     */
    private void updatePlayer() throws Exception {
        int s = -1;
        try {
            s  = 0;
            
            Animation animation = GameAssets.playerAnimations[state.cursor.id];
            s  = 1;
            animation.advanceIfDue();
            
            s  = 2;
            
            int height = animation.getCurrentHeight();
            s  = 3;
            int width = animation.getCurrentWidth() / 2;
            
            s  = 4;
            int dt = height / 2;
            
            // The horizontal limits come from half the animation's getCurrentWidth value. Hitting
            // an edge also stops the horizontal motion.
            int minX = width;
            int maxX = 127 - width;
            state.cursor.shots += state.cursor.kills;
            if (state.cursor.shots > maxX ) {
                state.cursor.shots = maxX;
                state.cursor.kills = 0;
            } else if(state.cursor.shots < minX) {
                state.cursor.shots = minX;
                state.cursor.kills = 0;
            }
                    
            // Before stage 12 the player can rise to 10 px plus half its height from the top. In
            // stages 12 to 14 it is kept at y 64 and below. Example: a frame 16 px tall gives dt
            // 8, minY 18 and maxY 109.
            int minY = (state.flags < 12)    ? 10 + dt                : 64;
            int maxY = 127 - dt - 10;
            state.cursor.missiles += state.cursor.bombs;
            if (state.cursor.missiles > maxY) {
                state.cursor.missiles = maxY;
                state.cursor.bombs = 0;
            } else if (state.cursor.missiles < minY) {
                state.cursor.missiles = minY;
                state.cursor.bombs = 0;
            } 
            if (state.cursor.kills == 0 && state.cursor.bombs == 0) {
            }
            
            if (Utils.randomInt(3) == 3)
                state.cursor.rockets = Math.max(PLAYER_SPEED_LOW, Math.min(PLAYER_SPEED_HIGH, state.cursor.rockets + Utils.randomInt(2) - 1));
            
            s = 27;
            // With auto-fire, a shot is tried every frame. playerFire's 700 ms interval and
            // in-flight limit decide whether one actually leaves.
            if (MainCanvas.getInstance().isAutoFire()) {
                s = 28;
                doPlayerFire();
                s = 29;
            }
            s = 30;
            // Passes the player to the damage-puff routine, so the player gives off puffs more
            // often as its health drops, like the enemies.
            generateEnemyFire( state.cursor);
            s = 31;
        } catch (Exception t) {
            throw new Exception(">update_player s="+s+" " + t.toString());
        }
    }
    
    /**
     * Picks the shield animation to draw: set 0 throughout STATE_PLAYING, otherwise
     * state.selectedIndex, where -1 means no shield.
     */
    private int currentShieldIndex() {
        int shield = NO_SHIELD;
        if (state.gameState == STATE_PLAYING) {
            shield = ARMOR_NONE;
        } else {
            shield = state.selectedIndex;
        }
        return shield;
    }
    
    private void renderShield(Graphics graphics, Rect screenRect) throws Exception {
        try {
            int shield = currentShieldIndex();
            if (shield != -1) {
                int x = state.cursor.shots;
                int y = state.cursor.missiles;
                GameAssets.shieldAnimation[shield].draw(graphics, x, y, 5, 0, screenRect);
            }
        } catch (Exception t) {
            throw new Exception(">render_shield " + t.toString());
        }
    }
    
    
    
    /**
     * A shield ends once more game time than its duration has passed since pickup
     * (state.tickCount). Example: caught at game time 12000 with the 30000 ms entry, it ends when
     * game time passes 42000. Paused time does not count.
     */
    private void updateShield() throws Exception {
        try {
            
            if (state.selectedIndex != -1) {
                long duration2 = shieldDurations2[state.selectedIndex];
                long elapsed = getGameTime() - state.tickCount;
                if (elapsed > duration2) {
                    state.selectedIndex = -1;
                }
            }
            
            int shield = currentShieldIndex();
            if (shield != -1)
                GameAssets.shieldAnimation[shield].advanceIfDue();
        } catch (Exception t) {
            throw new Exception(">update_shield " + t.toString());
        }
    }

    

    
    private void renderAmmo(Graphics graphics, Rect screenRect) throws Exception {
        SaveData o = null;
        try {
            for (int i = 0; i < state.pendingItems.size(); i ++) {
                
                o = (SaveData ) state.pendingItems.elementAt(i); 
                
                int x = o.shots;
                int y = o.missiles;
                
                Animation animation = GameConfig.playerAmmoTypes[ o.ammo ];
                animation.draw(graphics, x, y, 5, 0, screenRect);
                
            }
        } catch (Exception t) {
            throw new Exception(">render_ammo " + t.toString() + " o.iType="+o.ammo);
        }
    }
       
    
    
    /**
     * Walks from the end, so removing shot i leaves the indices still to visit unchanged. Each
     * shot moves by its velocity and is dropped once fully outside x 0..128 or the band y 10..118,
     * which also frees its place in cursor.hits.
     */
    private void updatePlayerAmmo() throws Exception {
        try {
            for (int i = state.pendingItems.size() - 1; i >= 0; i -- ) {

                SaveData o = (SaveData ) state.pendingItems.elementAt(i);
                
                Animation animation = GameConfig.playerAmmoTypes[ o.ammo ];
                
                    
                animation.advanceIfDue();
                
                o.shots += o.kills;
                o.missiles += o.bombs;
                
                Sprite sprite = animation.getCurrentSprite();
                
                int halfWidth = (sprite.getWidth() + 1) / 2;
                int halfHeight = (sprite.getHeight() + 1) / 2;
                // Example: a sprite 7 px wide gives halfWidth 4, so the shot stays while x is
                // between -4 and 132.
                if (o.shots < -halfWidth || o.shots > 128 + halfWidth || o.missiles < -halfHeight + 10 || o.missiles > 118 + halfHeight) {
                    removePlayerAmmo(i);
                    continue;
                }
                
                switch (o.ammo) {
                case 1:
                    // Weapon type 1 counts rockets down by 4 each frame, then turns into type 2
                    // with type 2's speed and damage. Example: rockets 15 gives 11, 7, 3, 1, so
                    // the change happens on the fourth frame.
                    o.rockets = Math.max(1, o.rockets - 4);
                    if (o.rockets == 1) {
                        o.ammo = 2;
                        o.bombs = -GameConfig.playerAmmoSpeeds[ o.ammo ];
                        o.tries = GameConfig.playerAmmoDamage[ o.id ][ o.ammo ];
                    }
                    break;
                case 0:
                case 2:
                case 3:
                    if (Utils.randomInt(3) == 3)
                        state.cursor.rockets = Math.max(PLAYER_SPEED_LOW, Math.min(PLAYER_SPEED_HIGH, state.cursor.rockets + Utils.randomInt(2) - 1));
                    break;
                }
                
                
            }
        } catch (Exception t) {
            throw new Exception(">update_PlayerAmmo " + t.toString());
        }
    }
    
    
    
    
    
    /**
     * Creates one shot at the player with the current weapon type and returns it, or returns null
     * when firing is blocked. Two limits apply: no shot while cursor.hits is above 0, and at least
     * 700 ms of game time between shots, where savedAt Long.MIN_VALUE means never fired. It also
     * spends the weapon's ammunition and falls back to a lesser weapon when that runs out.
     */
    private SaveData playerFire() throws Exception {
        int s = -1;
        SaveData o = null;
        SaveData dbPlayer = null;
        try {
            s  = 0;
            dbPlayer = state.cursor;

            s  = 1;
            if (dbPlayer.hits > 0) {
                Utils.log("player fire: failed [count]");
                return null;
            }
                
            if (dbPlayer.savedAt != Long.MIN_VALUE &&
                getGameTime()  - dbPlayer.savedAt < 700) {
                Utils.log("player fire: failed [time interval]");
                return null;
            }
            
            
            // The interval restarts here, before the ammunition switch, so every call that passes
            // both checks counts as a shot.
            dbPlayer.savedAt = getGameTime();
            

            s  = 2;
            // Types 1 and 2 spend stepCount, one per shot, and at 0 the weapon returns to type 0
            // with spread 1 before this shot is built. Type 3 spends bonus first, then drops to
            // type 1 while stepCount remains, otherwise to type 0; that drop spends no stepCount.
            // Example: type 3 with bonus 0 and stepCount 25 fires a type 1 shot and leaves
            // stepCount at 25.
            switch (dbPlayer.charges) {
            case 1:            
            case 2:            
                s  = 3;
                if (state.stepCount > 0) {
                    s  = 4;
                    state.stepCount --;
                    s  = 5;
                } else {
                    s  = 6;
                    dbPlayer.charges = 0;
                    dbPlayer.spread = 1;
                    s  = 7;
                }
                s  = 8;
                break;
            case 3:
                s  = 9;
                if (state.bonus > 0) {
                    s  = 10;
                    state.bonus --;
                    s  = 11;
                } else if (state.stepCount > 0) {
                    s  = 12;
                    dbPlayer.charges = 1;
                    s  = 13;
                } else {
                    s  = 14;
                    dbPlayer.charges = 0;
                    s  = 15;
                }
                s  = 16;
                break;
            }
            
            s  = 17;
            Animation animation = GameAssets.playerAnimations[dbPlayer.id];
            
            s  = 18;
            o = new SaveData();
                    
            s  = 19;
            o.ammo = dbPlayer.charges;
            s  = 20;
            o.level = 1;
            s  = 21;
            o.shots = dbPlayer.shots;
            s  = 22;
            // The shot starts above the player by half the sprite height plus half the current
            // frame height plus 5 px, both read from the player's animation.
            o.missiles = dbPlayer.missiles - animation.getCurrentSprite().getHeight() / 2 - animation.getCurrentHeight() / 2 - 5;
            s  = 23;
            o.kills = 0;
            s  = 24;
            // A negative vertical speed moves the shot up the screen. Its speed comes from
            // playerAmmoSpeeds for the weapon type.
            o.bombs = - GameConfig.playerAmmoSpeeds[ dbPlayer.charges ];
            s  = 25;
            // Copies the player's rockets value. For weapon type 1, updatePlayerAmmo counts it
            // down to switch the shot to type 2.
            o.rockets = state.cursor.rockets;
            s  = 26;
            o.timeStamp = getGameTime();
            s  = 27;
            // Damage comes from the row for the player type and the column for the weapon. The hit
            // methods subtract it from the target's tries.
            o.tries = GameConfig.playerAmmoDamage[ state.cursor.id ][ o.ammo ];
            s  = 28;
            state.pendingItems.addElement(o);
            s  = 29;
            dbPlayer.hits ++;
            
            s  = 30;
            return o;
        } catch (Exception t) {
            t.printStackTrace();
            throw new Exception(">__player_fire s="+s+" " + t.toString());
        }
    }
    
    /**
     * The full firing step: it checks health and wave stage, builds the main shot with playerFire,
     * plays the sound, kicks the scroll speed, and for weapon types 0 and 1 adds spread - 1 extra
     * shots. Returns whether a shot was fired.
     */
    private boolean doPlayerFire() throws Exception {
        
        int s = -1;
        SaveData o = null;
        
        try {
            s  = 0;
            SaveData dbPlayer = state.cursor;
            s  = 1;
        
            if (dbPlayer.tries <= 0) {
                Utils.log("player fire: failed [player energy <= 0]");
                return false;
            }
            
            s  = 2;
            // No firing in stage 14 or the stages 0, 2, 4, 6, 8 and 12, the transitions in which
            // updateWaveState waits for the scroll speed to settle.
            switch (state.flags) {
            case 0:
            case 2:
            case 4:
            case 6:
            case 8:
            case 12:
            case 14:
                s  = 3;
                return false;
            }
        
            s  = 4;
            o  = playerFire();
            s  = 5;
            if (o == null) {
                Utils.log("player fire: failed [objFire == null]");
                return false;
            }
            
            s  = 6;
            if (System.currentTimeMillis() - lastEffectTime > 750) {
                s  = 7;
                Constants.soundFire[o.ammo].play();
                s  = 8;
            }
        
            
            // Each shot also sets the scroll speed, which updateScroll then eases back to 1. In
            // stages after 8, type 3 gives 20 and other types damage * spread / 20. Earlier, type
            // 3 gives 10 and others damage / 50. Example: damage 100 with spread 2 gives 10 in a
            // boss stage and 2 before one.
            if (state.flags > 8) {
                s  = 9;
                if (o.ammo == 3) {
                    s  = 10;
                    state.speed = PLAYER_SPEED_HIGH;
                    s  = 11;
                } else {
                    s  = 12;
                    state.speed = o.tries * dbPlayer.spread / 20;
                    s  = 13;
                }
                s  = 14;
            } else {
                s  = 15;
                if (o.ammo == 3) {
                    s  = 16;
                    state.speed = PLAYER_SPEED_LOW;
                    s  = 17;
                } else {
                    s  = 18;
                    state.speed = o.tries / 50;
                    s  = 19;
                }
                s  = 20;
            }
            
            s  = 21;
            // Spread adds n = spread - 1 copies of the main shot, each counted in cursor.hits. The
            // copies are placed relative to the main shot before it is shifted, and they start 5
            // px lower. Other weapon types ignore spread.
            if (dbPlayer.spread > 1) {
                s  = 22;
                int n = dbPlayer.spread - 1;
                s  = 23;
                switch (dbPlayer.charges) {
                // Type 0 copies sit 5 px apart and drift outward 1 px per frame per step. Example:
                // spread 4 (n 3) puts copies at x-5, x+5 and x+10 drifting -1, 1 and 2, and moves
                // the main shot to x-10 drifting -2. Spread 3 (n 2) gives x-5 and x+5, with the
                // main shot kept at x and 5 px ahead of them.
                case 0:
                    s  = 24;
                    for (int i = 0; i < n; i ++ ) {
                        s  = 25;
                        SaveData db2 = new SaveData();
                        o.copyTo(db2);
                        if ((n & 1) == 1) {
                            if (i < n/2) {
                                db2.kills = 1 * (i - n/2);
                            } else {
                                db2.kills = 1 * (i - n/2 + 1);
                            }
                        } else {
                            if (i < n/2) {
                                db2.kills = 1 * (i - n/2);
                            } else {
                                db2.kills = 1 * (i - n/2 + 1);
                            }
                        }
                        if ((n & 1) == 1) {
                            if (i < n/2) {
                                db2.shots = o.shots + 5 * (i - n/2);
                            } else {
                                db2.shots = o.shots + 5 * (i - n/2 + 1);
                            }
                        } else {
                            if (i < n/2) {
                                db2.shots = o.shots + 5 * (i - n/2);
                            } else {
                                db2.shots = o.shots + 5 * (i - n/2 + 1);
                            }
                        }
                        db2.missiles = o.missiles + 5;
                        state.pendingItems.addElement(db2);
                        dbPlayer.hits ++;
                    }
                    s  = 26;
                    if ((n & 1) == 1) {
                        s  = 27;
                        o.shots += 5 * (-1 - (n/2));
                        o.missiles += 5;
                        s  = 28;
                    }
                    s  = 29;
                    if ((n & 1) == 1) {
                        s  = 31;
                        o.kills = 1 * (-1 - (n/2));
                        s  = 32;
                    }
                    s  = 33;
                    s  = 34;
                    break;
                // Type 1 copies use 8 px spacing and no drift, so the shots fly in parallel.
                // Example: spread 2 (n 1) puts a copy at x+8 and moves the main shot to x-8.
                case 1:
                    s  = 35;
                    s  = 36;
                    for (int i = 0; i < n; i ++ ) {
                        s  = 37;
                        SaveData db2 = new SaveData();
                        o.copyTo(db2);
                        s  = 38;
                        if ((n & 1) == 1) {
                            if (i < n/2) {
                                db2.shots = o.shots + 8 * (i - n/2);
                            } else {
                                db2.shots = o.shots + 8 * (i - n/2 + 1);
                            }
                        } else {
                            if (i < n/2) {
                                db2.shots = o.shots + 8 * (i - n/2);
                            } else {
                                db2.shots = o.shots + 8 * (i - n/2 + 1);
                            }
                        }
                        db2.missiles = o.missiles + 5;
                        s  = 39;
                        state.pendingItems.addElement(db2);
                        dbPlayer.hits ++;
                        s  = 40;
                    }
                    s  = 41;
                    if ((n & 1) == 1) {
                        s  = 42;
                        o.shots += 8 * (-1 - (n/2));
                        o.missiles += 5;
                        s  = 43;
                    }
                    s  = 44;
                    s  = 45;
                    break;
                }
            }
            
            s  = 46;
            return true;
        } catch (Exception t) {
            t.printStackTrace();
            throw new Exception(">doPlayerFire s="+s+" " + t.toString());
        }
    }
    
    private void renderSlot(Graphics graphics, Rect screenRect) throws Exception {
    }
    
    private void renderSlotOverlay(Graphics graphics, Rect screenRect) throws Exception {
    }    

    private void updateSlots() throws Exception {
    }
    
    /**
     * Stacks status icons down the left edge from (1, 14), each row 1 px below the previous icon:
     * the shield with the whole seconds left, rounded up, then the spread level, the bonus shot
     * count and the stepCount ammunition. Example: 12001 ms left shows 13.
     */
    private void renderBonusInfo(Graphics graphics, Rect screenRect) throws Exception {
        try {
            
            int x = 1;
            int y = 14;
                        
            int index;
            
            if (state.selectedIndex != -1) {
                index = 1;
                
                Sprite sprite = GameAssets.bonusFrames[index];
                sprite.draw(graphics, x, y, 0, 0, Constants.screenRect);

                Utils.setClip(graphics, screenRect);
                graphics.setFont(Constants.fontSmall);
                long intervalSec = shieldDurations2[state.selectedIndex] - (getGameTime() - state.tickCount);

                Utils.drawText("" + ((intervalSec + 999) / 1000), graphics, x + 3 + sprite.getWidth(), y + 4, 0, 0xFFFFFF);                

                y += sprite.getHeight() + 1;
            }
            
            if (state.cursor.spread > 1) {
                // Spread 2 to 5 map to bonusFrames 4 to 7, the same indices as the pickups that
                // grant them in onBonusCaught.
                Sprite sprite = GameAssets.bonusFrames[4 + state.cursor.spread - 2];
                sprite.draw(graphics, x, y, 0, 0, Constants.screenRect);
                y += sprite.getHeight() + 1;
            }
            
            if (state.bonus > 0) {
                index = 3;
                
                Sprite sprite = GameAssets.bonusFrames[index];
                sprite.draw(graphics, x, y, 0, 0, Constants.screenRect);

                Utils.setClip(graphics, screenRect);
                graphics.setFont(Constants.fontSmall);
                Utils.drawText("" + state.bonus, graphics, x + 3 + sprite.getWidth(), y + 4, 0, 0xFFFFFF);                

                y += sprite.getHeight() + 1;
            }
            
            if (state.stepCount > 0) {
                index = 2;
                
                Sprite sprite = GameAssets.bonusFrames[index];
                sprite.draw(graphics, x, y, 0, 0, Constants.screenRect);

                Utils.setClip(graphics, screenRect);
                graphics.setFont(Constants.fontSmall);
                Utils.drawText("" + state.stepCount, graphics, x + 3 + sprite.getWidth(), y + 4, 0, 0xFFFFFF);                

                y += sprite.getHeight() + 1;
            }
            
        } catch (Exception t) {
            throw new Exception(">render_bonus_info " + t.toString());
        }
    }    

    
    /**
     * state.target is the single falling pickup, and its ammo indexes bonusFrames. An out-of-range
     * type, or a y outside the screen such as the Integer.MAX_VALUE set during GET READY, skips
     * the draw.
     */
    private void renderBonus(Graphics graphics, Rect screenRect) throws Exception {
        SaveData o = null;
        try {
                
                o = state.target;
                
                if (o.ammo < 0 || o.ammo >= GameAssets.bonusFrames.length)
                    return;
                
                Sprite sprite = GameAssets.bonusFrames[ o.ammo ];
                int h = sprite.getHeight();
                if (o.missiles >= -h/2 && o.missiles < 128 + h/2)
                    sprite.draw(graphics, o.shots, o.missiles, 5, 0, screenRect);
                
        } catch (Exception t) {
            throw new Exception(">render_bonus o.iType="+o.ammo+" " + t.toString());
        }
    }
   
    
    /**
     * While above y 128, the pickup falls by the scroll speed plus bombs (1 after a respawn) and
     * jitters sideways. At 128 or below, including right after a catch, it respawns with a type
     * from Utils.randomInt(bonusFrames.length - 1), an x that keeps the sprite within 128 px, and
     * a y up to 128 px above the top.
     */
    private void updateBonus() throws Exception {
        try {
            
            SaveData o = state.target;
            
            Sprite sprite = GameAssets.bonusFrames[ o.ammo ];                    
            
            int h = sprite.getHeight();
            
            int w = sprite.getWidth();
            if (o.missiles < 128) {
                o.missiles += state.speed + o.bombs; 
                o.shots += Utils.randomInt(2) - 1; 
            } else {
                o.ammo = Utils.randomInt(GameAssets.bonusFrames.length - 1);
                sprite = GameAssets.bonusFrames[o.ammo];
                w = sprite.getWidth();
                h = sprite.getHeight();

                o.shots = Utils.randomInt(128 - w) + w/2;
                o.missiles = -h/2-Utils.randomInt(128);
                o.bombs = 1;
            }
        } catch (Exception t) {
            throw new Exception(">update_bonus " + t.toString());
        }
    }
     
    
    /**
     * Applies a caught pickup by type: 0 grants a life or refills health, 1 starts a shield, 2
     * adds stepCount ammunition, 3 switches to weapon 3 with extra bonus shots, and 4 to 7 set
     * spread 2 to 5. The sound is muted for 750 ms after an explosion.
     */
    void onBonusCaught(int iType) throws Exception {
        try {
            
            switch (iType) {                
                case 3:
                    state.cursor.charges = 3 ;
                    state.bonus += SHOT_BONUS_PER_PICKUP;
                    break;
                case 2: 
                    // Switches to weapon 1 with spread 1 unless weapon 1 is already active or
                    // weapon 3 still has bonus shots. In every case it adds AMMO_BONUS_PER_PICKUP
                    // to stepCount.
                    if (state.cursor.charges == 3 && state.bonus > 0) {
                        
                    } else if (state.cursor.charges == 1) {
                        
                    } else {
                        state.cursor.spread = 1;
                        state.cursor.charges = 1 ;
                    }
                    state.stepCount += AMMO_BONUS_PER_PICKUP;
                    break;
                case 0:
                    advanceLevel();
                    break;
                case 1:
                    state.selectedIndex = 0;
                    state.tickCount = getGameTime();
                    break;

                case 4:
                    state.cursor.spread = 2 ;
                    break;

                case 5:
                    state.cursor.spread = 3 ;
                    break;

                case 6:
                    state.cursor.spread = 4 ;
                    break;


                case 7:
                    state.cursor.spread = 5 ;
                    break;
            }
            if (System.currentTimeMillis() - lastEffectTime > 750) {
                Constants.soundBonus.play();
            }
            
        } catch (Exception t) {
            throw new Exception(">bonus_catched "  + t.toString());
        }
    }
            
    /**
     * Treats both sprites as boxes centred on the given points. They overlap when the centre
     * distances are strictly below half the summed widths and half the summed heights. Example:
     * 10x10 at (50, 50) and 6x6 at (57, 52) give dx 7 < 8 and dy 2 < 8, a hit; at (58, 52), dx 8
     * is not below 8.
     */
    private boolean collides(int shots, int missiles, Sprite sprite, int shots2, int missiles2, Sprite sprite2) {
        
        boolean b = false;
        
        int w = sprite.getWidth();
        int h = sprite.getHeight();
        int w2 = sprite2.getWidth();
        int h2 = sprite2.getHeight();
        
        
        int dx = Math.abs(shots - shots2);
        int dy = Math.abs(missiles - missiles2);
        
        int sx = (w + w2)/2;
        int sy = (h + h2)/2;
        if (dx < sx && dy < sy) {
                b = true;
        }
        
        return b;
    }

    private void removeEffect(int i) {
        state.queueB.removeElementAt(i);
    }
    
    /**
     * Every shot removal goes through here, so cursor.hits moves down with the list.
     */
    private void removePlayerAmmo(int i) {
        state.cursor.hits --;
        state.pendingItems.removeElementAt(i);    
    }

    /**
     * Before dropping the bullet, gives its owner back a shot by lowering hits on the first ground
     * enemy, the first fly enemy and the super boss whose id matches ownerId. enemyFire waits
     * while hits is above 0, so each enemy has at most one bullet in flight. A bullet whose owner
     * died has ownerId Integer.MIN_VALUE, which matches none of the ids the spawn methods give.
     */
    private void removeEnemyAmmo(int iIndex) {
        SaveData o = (SaveData )state.doneItems.elementAt(iIndex);
        
        for (int i = 0; i < state.events.size(); i ++ ) {
            SaveData e = (SaveData )state.events.elementAt(i);
            if (e.id == o.ownerId) {
                e.hits --;
                break;
            }
        }
        
        for (int i = 0; i < state.queueA.size(); i ++ ) {
            SaveData e = (SaveData )state.queueA.elementAt(i);
            if (e.id == o.ownerId) {
                e.hits --;
                break;
            }
        }
        
        SaveData e = state.pointer;
        if (e.id == o.ownerId) {
            e.hits --;
        }
        
        state.doneItems.removeElementAt(iIndex);

    }
    
    /**
     * Detaches the bullets of an owner that is being removed. Without this, removeEnemyAmmo could
     * later lower hits on a new enemy with the same id, since wave ids restart at 0 and 1000.
     */
    private void clearTargetedBy(int id) {
        for (int i = 0; i < state.doneItems.size(); i ++ ) {
            SaveData o = (SaveData )state.doneItems.elementAt(i);
            if (o.ownerId == id)
                o.ownerId = Integer.MIN_VALUE;
        }
    }

    /**
     * Detaches the enemy's bullets before removing it, then scores its maximum health. Example:
     * maxHp 300 adds 150.
     */
    private void removeGroundEnemy(int iIndex) {
        SaveData o = (SaveData )state.events.elementAt(iIndex);
        clearTargetedBy(o.id);
        state.events.removeElementAt(iIndex);
        addScore(o.maxHp * 5);
    }

    /**
     * Scores the same way as removeGroundEnemy: a fly enemy with maxHp 60 adds (300 + 9) / 10 =
     * 30.
     */
    private void removeFlyEnemy(int iIndex) {
        SaveData o = (SaveData )state.queueA.elementAt(iIndex);
        clearTargetedBy(o.id);
        state.queueA.removeElementAt(iIndex);
        addScore(o.maxHp * 5);
    }
        
    /**
     * Adds 5 spreads of 15 type 0 effects, 75 in all, scattered by Utils.randomInt(80) - 40 on
     * each axis plus each spread's own offsets.
     */
    private void spawnShotBurst(SaveData o) {
        for (int i = 0; i < 5; i ++ ) {
            spawnAmmoSpread(0, o, o, Utils.randomInt(80) - 40, Utils.randomInt(80) - 40);
        }
    }
    
    /**
     * Subtracts the bullet's damage from the player's health. A player that survives gets one type
     * 0 effect and a hit sound. At 0 or below the player stops, explodes in a 75-effect burst, and
     * the true result tells doWorldInteraction to enter STATE_DYING.
     */
    private boolean hitPlayer(SaveData o) {
        boolean destroyed = false;
        SaveData e = state.cursor;
        
        e.tries -= o.tries;
            
        if (e.tries > 0) {
            spawnAmmo(0, e, o, 0, 0);
            if (System.currentTimeMillis() - lastEffectTime > 750) {
                Constants.soundHit.play();
            }
        } else {
            destroyed = true;
            e.kills = 0;
            e.bombs = 0;
            spawnShotBurst(e);
            // Restarting lastEffectTime mutes the shorter sounds for the next 750 ms, so the
            // explosion plays alone.
            lastEffectTime = System.currentTimeMillis();
            Constants.soundPlayerExplode.play();
        }
        
        
        return destroyed;
    }

    /**
     * iZ indexes state.events, and callers walk that list backwards, so removing iZ does not shift
     * entries still to be checked. A surviving enemy scores a tenth of the damage. A kill removes
     * the enemy, scores maxHp * 5 / 10 and scatters type 2 effects. In stages after 8, each effect
     * call is repeated three times with random offsets up to 20 px.
     */
    private boolean hitGroundEnemy(int iZ, SaveData o) {
        boolean destroyed = false;
        SaveData e = (SaveData )state.events.elementAt(iZ);
        
        e.tries -= o.tries;
            
        if (e.tries > 0) {
            addScore(o.tries);
            if (state.flags > 8) {
                for (int i = 0; i < 3; i ++) 
                    spawnAmmo(0, e, o, Utils.randomInt(20), Utils.randomInt(20));
            } else {
                spawnAmmo(0, e, o, 0, 0);
            }
            if (System.currentTimeMillis() - lastEffectTime > 750) {
                Constants.soundHit.play();
            }
        } else {
            removeGroundEnemy(iZ);
            destroyed = true;
            // The explosion is placed at the shot's position (o), with e recorded only as owner. e
            // is still usable after removal because it is a local reference.
            if (state.flags > 8) {
                for (int i = 0; i < 3; i ++) 
                    spawnAmmoSpread(2, e, o, Utils.randomInt(20), Utils.randomInt(20));
            } else {
                spawnAmmoSpread(2, e, o, 0, 0);
            }
            lastEffectTime = System.currentTimeMillis();
            Constants.soundGroundExplode.play();
        }
        return destroyed;
    }

    // adds one effect of the given type, owned by "owner", at "at" shifted by (dx, dy)
    private SaveData spawnAmmo(int type, SaveData owner, SaveData at, int dx, int dy) {
        SaveData o = new SaveData();
        o.ownerId = owner.id;
        o.ammo = type;
        o.shots = at.shots + dx;
        o.missiles = at.missiles + dy;
        o.timeStamp = getGameTime();
        state.queueB.addElement(o);
        return o;
    }

    /**
     * Returns the fixed count 15. Each effect gets a further random offset of Utils.randomInt(30)
     * - 15 on each axis.
     */
    private int spawnAmmoSpread(int type, SaveData owner, SaveData at, int dx, int dy) {
        int count = 15;
        for (int i = 0; i < count; i ++ ) {
            spawnAmmo(type, owner, at, dx + Utils.randomInt(30) - 15, dy + Utils.randomInt(30) - 15);
        }
        return count;
    }

    private boolean hitFlyEnemy(int iZ, SaveData o) {
        boolean destroyed = false;
        SaveData e = (SaveData )state.queueA.elementAt(iZ);
        
        e.tries -= o.tries;
            
        if (e.tries > 0) {
            addScore(o.tries);
            if (state.flags > 8) {
                for (int i = 0; i < 3; i ++) 
                    spawnAmmo(0, e, o, Utils.randomInt(20), Utils.randomInt(20));
            } else {
                spawnAmmo(0, e, o, 0, 0);
            }
            if (System.currentTimeMillis() - lastEffectTime > 750) {
                Constants.soundHit.play();
            }
        } else {
            removeFlyEnemy(iZ);
            destroyed = true;
            if (state.flags > 8) {
                for (int i = 0; i < 3; i ++) 
                    spawnAmmoSpread(2, e, o, Utils.randomInt(20), Utils.randomInt(20));
            } else {
                spawnAmmoSpread(2, e, o, 0, 0);
            }
            lastEffectTime = System.currentTimeMillis();
            Constants.soundAirExplode.play();
        }
        return destroyed;
    }

    private void removeSuperBoss() {
        state.pointer.tries = -1;
    }

    /**
     * In stages after 8, a kill scatters 8 spreads (120 effects) with offsets up to 30 px.
     * removeSuperBoss sets tries to -1, which hides the boss and lets stage 13 finish.
     */
    private boolean hitSuperBoss(SaveData o) {
        boolean destroyed = false;
        SaveData e = state.pointer;
        
        e.tries -= o.tries;
            
        if (e.tries > 0) {
            addScore(o.tries);
            if (state.flags > 8) {
                for (int i = 0; i < 3; i ++) 
                    spawnAmmo(0, e, o, Utils.randomInt(20), Utils.randomInt(20));
            } else {
                spawnAmmo(0, e, o, 0, 0);
            }
            if (System.currentTimeMillis() - lastEffectTime > 750) {
                Constants.soundHit.play();
            }
        } else {
            SaveData boss = state.pointer;
            if (state.flags > 8) {
                for (int i = 0; i < 8; i ++) 
                    spawnAmmoSpread(2, boss, o, Utils.randomInt(30), Utils.randomInt(30));
            } else {
                spawnAmmoSpread(2, boss, o, 0, 0);
            }
            removeSuperBoss();
            lastEffectTime = System.currentTimeMillis();
            Constants.soundAirExplode.play();
            destroyed = true;
        }
        return destroyed;
    }

    /**
     * Resolves contacts in a fixed order: player shots against ground and fly enemies, then
     * against the super boss, then enemy bullets against player shots, and, only when withBonus is
     * true, the bonus pickup and enemy bullets against the player. Every loop walks backwards so
     * removals skip nothing. A player shot that hits is removed and leaves a type 0 effect, except
     * weapon type 3, which passes through and can hit again on later frames.
     */
    private void doWorldInteraction(boolean withBonus) throws Exception {
        try {
            Sprite playerSprite = GameAssets.playerAnimations[state.cursor.id].getCurrentSprite();
            int px = state.cursor.shots;
            int py = state.cursor.missiles;
            
            for (int i = state.pendingItems.size() - 1; i >= 0; i -- ) {
                SaveData o = (SaveData ) state.pendingItems.elementAt(i);
                Sprite sprite = GameConfig.playerAmmoTypes[ o.ammo ].getCurrentSprite();
                boolean hit = false;
                // One shot can damage every enemy it overlaps in the same frame, and each takes
                // the full damage.
                for (int j = state.events.size() - 1; j >= 0; j -- ) {
                    SaveData e = (SaveData ) state.events.elementAt(j);
                    Sprite enemySprite = GameConfig.groundEnemyTypes[ e.ammo ].getCurrentSprite();
                    if (collides(e.shots, e.missiles, enemySprite, o.shots, o.missiles, sprite)) {
                        hit = true;
                        hitGroundEnemy(j, o);
                    }
                }
                for (int j = state.queueA.size() - 1; j >= 0; j -- ) {
                    SaveData e = (SaveData ) state.queueA.elementAt(j);
                    Sprite enemySprite = GameConfig.flyEnemyTypes[ e.ammo ].getCurrentSprite();
                    if (collides(e.shots, e.missiles, enemySprite, o.shots, o.missiles, sprite)) {
                        hit = true;
                        hitFlyEnemy(j, o);
                    }
                }
                // ammo of type 3 keeps flying after a hit
                if (hit && o.ammo != 3) {
                    removePlayerAmmo(i);
                    spawnAmmo(0, o, o, 0, 0);
                }
            }
            
            // Boss collisions run only in stage 13, with a live boss whose level is 100, the tag
            // spawnSuperBoss sets.
            if (state.pointer.tries > 0 && state.flags == 13) {
                for (int i = state.pendingItems.size() - 1; i >= 0; i -- ) {
                    SaveData o = (SaveData ) state.pendingItems.elementAt(i);
                    Sprite sprite = GameConfig.playerAmmoTypes[ o.ammo ].getCurrentSprite();
                    boolean hit = false;
                    int bossType = state.world;
                    SaveData boss = state.pointer;
                    if (boss.level == 100) {
                        Sprite bossSprite = GameConfig.superBossSprites[bossType];
                        if (collides(boss.shots, boss.missiles, bossSprite, o.shots, o.missiles, sprite)) {
                            hit = true;
                            hitSuperBoss(o);
                        }
                    }
                    if (hit && o.ammo != 3) {
                        removePlayerAmmo(i);
                        spawnAmmo(0, o, o, 0, 0);
                    }
                }
            }
            
            for (int i = state.doneItems.size() - 1; i >= 0; i -- ) {
                SaveData e = (SaveData ) state.doneItems.elementAt(i);
                Sprite sprite = GameConfig.enemyAmmoTypes[ e.ammo ].getCurrentSprite();
                boolean hit = false;
                for (int j = state.pendingItems.size() - 1; j >= 0; j -- ) {
                    SaveData o = (SaveData ) state.pendingItems.elementAt(j);
                    Sprite ammoSprite = GameConfig.playerAmmoTypes[ o.ammo ].getCurrentSprite();
                    if (collides(e.shots, e.missiles, sprite, o.shots, o.missiles, ammoSprite)) {
                        if (o.ammo != 3) {
                            removePlayerAmmo(j);
                            spawnAmmo(0, o, e, 0, 0);
                        }
                        hit = true;
                    }
                }
                // Shooting down a bullet scores a tenth of its damage, rounded up, and frees its
                // owner to fire again.
                if (hit) {
                    removeEnemyAmmo(i);
                    spawnAmmo(0, e, e, 0, 0);
                    addScore(e.tries);
                    if (System.currentTimeMillis() - lastEffectTime > 750) {
                        Constants.soundHit.play();
                    }
                }
            }
            
            if (!withBonus)
                return;
            
            // The pickup check runs only while the bonus is above y 128.
            if (state.target.missiles < 128) {
                if (collides(px, py, playerSprite, state.target.shots, state.target.missiles, GameAssets.bonusFrames[ state.target.ammo ])) {
                    // Setting y to 128 makes the next updateBonus respawn the pickup, so it cannot
                    // be caught twice.
                    state.target.missiles = 128;
                    onBonusCaught(state.target.ammo);
                }
            }
            for (int i = state.doneItems.size() - 1; i >= 0; i -- ) {
                SaveData e = (SaveData ) state.doneItems.elementAt(i);
                Sprite sprite = GameConfig.enemyAmmoTypes[ e.ammo ].getCurrentSprite();
                if (collides(px, py, playerSprite, e.shots, e.missiles, sprite)) {
                    removeEnemyAmmo(i);
                    // With a shield (selectedIndex not -1), the bullet is absorbed with a type 1
                    // effect and no damage. After a fatal hit the method returns at once, so
                    // bullets not yet checked wait for later frames.
                    if (state.selectedIndex == -1) {
                        if (hitPlayer(e)) {
                            setState(STATE_DYING);
                            return;
                        }
                    } else {
                        spawnAmmo(1, state.cursor, e, 0, 0);
                        if (System.currentTimeMillis() - lastEffectTime > 750) {
                            Constants.soundShieldHit.play();
                        }
                    }
                }
            }
        } catch (Exception t) {
            throw new Exception(">doWordlInteraction " + t.toString());
        }
    }

    /**
     * Fires one aimed bullet for a ground enemy, fly enemy or the boss, and returns it or null.
     * charges -1 means the object is unarmed. An owner with a bullet in flight (hits above 0)
     * waits. Otherwise the interval since its last shot, in game time, must have passed.
     */
    private SaveData enemyFire(SaveData e) {
        SaveData db = e;
        SaveData o;
        int height;
        if (db.charges == -1) {
                
        } else {
            if (db.hits > 0) {
                // enemy already firing
            } else if (db.savedAt != Long.MIN_VALUE &&
                getGameTime()  - db.savedAt < 2000 - state.difficulty * 500) {
                
            } else {
                // The interval is 2000 - 500*difficulty ms of game time. Example: difficulty 1
                // waits 1500 ms, and at 4 or more there is no wait.
                db.savedAt = getGameTime();
                o = new SaveData();
                o.ownerId = db.id;
                o.ammo = db.charges;
                o.level = 14;
                o.shots = db.shots;
                // level marks the kind: 11 fly, 12 ground, 100 super boss. Damage grows with
                // state.difficulty at 10, 5 and 15 per step.
                switch (db.level) {
                case 11:
                    height = GameConfig.flyEnemyTypes[db.ammo].getCurrentHeight();
                    o.tries = GameConfig.enemyAmmoDamage[o.ammo] + 10 * state.difficulty;
                    break;
                case 12:
                    height = GameConfig.groundEnemyTypes[db.ammo].getCurrentHeight();
                    o.tries = GameConfig.enemyAmmoDamage[o.ammo] + 5 * state.difficulty;
                    break;
                case 100:
                    height = GameConfig.superBossSprites[state.world].getHeight();                            
                    o.tries = GameConfig.enemyAmmoDamage[o.ammo] + 15 * state.difficulty;
                    break;                            
                default:
                    // Objects with any other level return null here, after savedAt has already
                    // been restarted.
                    return null;
                }
                int dx, dy;
                dx = state.cursor.shots - db.shots;
                dy = state.cursor.missiles - db.missiles;

                // Aims at the player's current position. The vertical speed is enemyAmmoSpeeds, and
                // the sideways speed is scaled by dx/dy. Example: dx 30, dy 60, size 4 gives 2
                // sideways.
                if (dy > 0) {
                    o.bombs = GameConfig.enemyAmmoSpeeds[db.charges];
                    o.kills = dx * o.bombs / dy;
                    o.missiles = db.missiles  +  height / 2 - 10;                    
                } else if (dy < 0) {
                    o.bombs = -GameConfig.enemyAmmoSpeeds[db.charges];
                    o.kills = dx * o.bombs / dy;
                    o.missiles = db.missiles  -  height / 2 - 10;
                } else if (dx > 0) {
                    // When the player is level with the shooter, the bullet moves sideways at a
                    // quarter of the speed, rounded up, and bombs becomes 0 since dy is 0.
                    // Example: speed 5 gives kills 2, or -(5 + 3) / 4 = -2 to the left. With dx
                    // also 0, the bullet falls straight down.
                    o.kills = (GameConfig.enemyAmmoSpeeds[db.charges] + 3) / 4;
                    o.bombs = dy * o.kills / dx;
                    o.missiles = db.missiles;
                } else if (dx < 0) {
                    o.kills = -(GameConfig.enemyAmmoSpeeds[db.charges] + 3) / 4;
                    o.bombs = dy * o.kills / dx;
                    o.missiles = db.missiles;
                } else {
                    o.bombs = GameConfig.enemyAmmoSpeeds[db.charges];
                    o.kills = 0;
                    o.missiles = db.missiles;
                }
                o.rockets = db.rockets;
                o.timeStamp = getGameTime();

                state.doneItems.addElement(o);
                db.hits ++;
                return o;
            }
        }
        return null;
    }

    /**
     * Skips enemies more than half a frame height outside the 0..127 range. The 0x4000 flag is
     * passed when the player is not below the enemy. Health bars are 20 px wide, 50 px in stages 9
     * to 12 and from 14 on, and 100 px in stage 13.
     */
    private void renderGroundEnemies(Graphics graphics, Rect screenRect) throws Exception {
        int iCount = state.events.size();
        for (int i = 0; i < iCount; i ++ ) {
            SaveData o = (SaveData ) state.events.elementAt(i);
            Animation animation = GameConfig.groundEnemyTypes[o.ammo];
            int radius = animation.getCurrentHeight();
            if (o.missiles < -radius/2 || o.missiles > 127 + radius/2)
                continue;
            int flags = (state.cursor.missiles - o.missiles > 0) ? 0 : 0x4000;
            animation.draw(graphics, o.shots, o.missiles, 5, flags, Constants.screenRect);
            
            int health = 20;
            if (state.flags == 13)
                health = 100;
            else if (state.flags >= 9)
                health = 50;
            drawHealthBar(graphics, screenRect, o.maxHp, o.tries, o.shots, o.missiles - animation.getCurrentHeight() / 2 - 3, health);
        }
    }
    
    /**
     * checked is set by the first enemy that actually fires in a frame, so this loop creates at
     * most one ground bullet per frame. Firing sets a vertical speed of 5 away from the player (dy
     * above 0 means the player is below, so the enemy moves up), which the rules below can
     * override.
     */
    private void updateGroundEnemies() throws Exception {
        try {
           
            if (GameConfig.groundEnemyTypes.length == 0)
                return;
            

            int iCount = state.events.size();
            boolean checked = false;
            for (int i = 0; i < iCount; i ++ ) {
                SaveData o = (SaveData ) state.events.elementAt(i);
                if (o.tries > 0) {
                    
                    Animation animation = GameConfig.groundEnemyTypes[o.ammo];
                    
                    int height = animation.getCurrentHeight();

                    int dy = state.cursor.missiles - o.missiles;
                    
                    int speed = (state.speed);
                    
                    if (!checked) {                        
                        SaveData e = enemyFire(o);
                        if (e != null) {
                            if (dy > 0) {
                                o.bombs = -5;
                            } else {
                                o.bombs = 5;
                            }
                            checked = true;
                        }
                    }
                    
                    // The first matching rule wins. An enemy in the same half as the player, split
                    // at y 64, moves toward the other half at 7 px per frame. Otherwise an enemy
                    // beyond the top or bottom is snapped to that edge and moved inward at the
                    // scroll speed, and one partly off screen moves inward at that speed. Example:
                    // an enemy at y 80 with the player at 100 gets bombs -7.
                    if (o.missiles > 64 && state.cursor.missiles > 64) {
                        o.bombs = -7;
                    } else if (o.missiles < 64 && state.cursor.missiles < 64) {
                        o.bombs = 7;
                    } else if (o.missiles < -height / 2) {
                        o.bombs = speed;
                        o.missiles = -height / 2;
                    } else if (o.missiles > 127 + height/2) {
                        o.bombs = -speed;
                        o.missiles = 127 + height/2;
                    } else if (o.missiles < height / 2) {
                        o.bombs = + speed;
                    } else if (o.missiles > 127 - height / 2) {
                        o.bombs = -speed;
                    } 
                    
                    o.shots += o.kills;
                    o.missiles += o.bombs;
                    
                    animation.advanceIfDue();
                    // Emits damage puffs, not bullets; bullets come only from enemyFire above.
                    generateEnemyFire(o);
                    
                }
            }
        } catch (Exception t) {
            throw new Exception(">update_ground_enemies " + t.toString());
        }
        
        
    }
    
    
    
    /**
     * Same culling, flip flag and bar widths as renderGroundEnemies, over the fly enemy list
     * queueA.
     */
    private void renderFlyEnemies(Graphics graphics, Rect screenRect) throws Exception {
        try {
        
            int iCount = state.queueA.size();
            for (int i = 0; i < iCount; i ++ ) {
                SaveData o = (SaveData ) state.queueA.elementAt(i);
                
                Animation animation = GameConfig.flyEnemyTypes[ o.ammo ];
                int radius = animation.getCurrentHeight();
                if (o.missiles < -radius/2 || o.missiles > 127 + radius / 2)
                    continue;
                int flag = (state.cursor.missiles - o.missiles > 0) ? 0 : 0x4000;
                
                animation.draw(graphics, o.shots, o.missiles, 5, flag, Constants.screenRect);
                int health = 20;
                if (state.flags == 13)
                    health = 100;
                else if (state.flags >= 9)
                    health = 50;
                drawHealthBar(graphics, screenRect, o.maxHp, o.tries, o.shots, o.missiles - animation.getCurrentHeight() / 2 - 3, health);
                
            }
        } catch (Exception t) {
            throw new Exception(">render_fly_enemies " + t.toString());
        }
    }

    
    
    
    
    
    /**
     * A phase has one more ground wave than level % groundEnemyTypes.length. Example: 4 types and
     * level 5 give 1, so the phase ends after 2 waves (progress 2 > 1).
     */
    private boolean groundPhaseDone() {
        return (state.progress > (state.level % GameConfig.groundEnemyTypes.length));
    }
    
    private boolean flyPhaseDone() {
        return (state.eventCount > (state.level % GameConfig.flyEnemyTypes.length));
    }
    
    public boolean allPhasesDone() {
        return groundPhaseDone() && flyPhaseDone();
    }
    
    /**
     * True on the last level of each cycle of n levels, where n is the larger of the two type
     * counts. Example: n 4 gives levels 3, 7 and 11.
     */
    public boolean isWaveEnd() {
        int n = Math.max(GameConfig.groundEnemyTypes.length, GameConfig.flyEnemyTypes.length);
        return (state.level % n) == n - 1;
    }
    
    /**
     * Spawns iSpawns ground enemies above the screen, spread across it, and counts the wave in
     * state.progress. Regular waves bring in kinds in order (kind = progress) until every kind up
     * to level % length has appeared, then pick one with Utils.randomInt(enemyType). A boss wave
     * uses the next kind, wrapping to 0.
     */
    private void spawnGroundWave(int iSpawns, boolean boss) {
        int enemyType = state.level % GameConfig.groundEnemyTypes.length; 
        int enemyKind;
        if (boss) {
            enemyKind = (enemyType + 1) % GameConfig.groundEnemyTypes.length;
        } else if (state.progress <= enemyType) {
            enemyKind = state.progress;
        } else {
            enemyKind = Utils.randomInt(enemyType);
        }
        Animation animation = GameConfig.groundEnemyTypes[enemyKind];
        int radius= animation.getCurrentHeight();
        for (int i = 0; i < iSpawns; i ++ ) {
            SaveData o = new SaveData();
            o.id = 0 + i;
            o.level = 12;
            o.ammo = enemyKind;
            // Example: 3 spawns give x 118/4 + 5 = 34, 236/4 + 5 = 64 and 354/4 + 5 = 93.
            o.shots = 118 * (i + 1) / (iSpawns + 1) + 5;
            // Each enemy starts fully above the top and up to 64 px higher, so the wave enters
            // staggered.
            o.missiles = -radius / 2 - Utils.randomInt(64);
            o.kills = 0;
            o.bombs = 1;
            o.rockets = 1;
            o.hits = 0;
            o.charges = GameConfig.groundWeapons[o.ammo];
            // Maximum health grows 100 per difficulty step. A boss has 20 times as much.
            o.maxHp = (GameConfig.groundHp[o.ammo] + 100 * state.difficulty) * (boss ? 20 : 1);
            o.tries = o.maxHp;
            o.timeStamp = getGameTime();
            state.events.addElement(o);
        }
        state.progress++;
    }
    
    /**
     * Same kind selection and spacing as spawnGroundWave, over flyEnemyTypes and state.eventCount.
     * Fly enemies get ids from 1000, a sideways speed from flySpeeds by kind, a rockets value of
     * 10 + Utils.randomInt(10), and a boss multiplier of 25 instead of 20.
     */
    private void spawnFlyWave(int iSpawns, boolean boss) {
        int enemyType = (state.level % GameConfig.flyEnemyTypes.length);
        int enemyKind;
        if (boss) {
            enemyKind = (enemyType + 1) % GameConfig.flyEnemyTypes.length;
        } else if (state.eventCount <= enemyType) {
            enemyKind = state.eventCount;
        } else {
            enemyKind = Utils.randomInt(enemyType);
        }
        Animation animation = GameConfig.flyEnemyTypes[enemyKind];
        int radius = animation.getCurrentHeight();
        for (int i = 0; i < iSpawns; i ++ ) {
            SaveData o = new SaveData();
            o.id = 1000 + i;
            o.level = 11;
            o.ammo = enemyKind;
            o.shots = 118 * (i + 1) / (iSpawns + 1) + 5;
            o.missiles = -radius / 2 - Utils.randomInt(64);
            o.kills = GameConfig.flySpeeds[ o.ammo ];
            o.bombs = 1;
            o.rockets = 10 + Utils.randomInt(10);
            o.hits = 0;
            o.charges = GameConfig.flyWeapons[ o.ammo ];
            o.maxHp = (GameConfig.flyHp[ o.ammo ] + 100 * state.difficulty) * (boss ? 25 : 1);
            o.tries = o.maxHp;
            o.timeStamp = getGameTime();
            state.queueA.addElement(o);
        }
        state.eventCount ++;
    }
    
    /**
     * Draws only in stage 13 while the boss is present (tries not negative). The sprite is drawn
     * twice, with anchors 6 and 4, the second time with flag 0x2000. The health bar is one and a
     * half sprite widths wide.
     */
    private void renderSuperBoss(Graphics graphics, Rect screenRect) throws Exception {
        if (state.flags != 13)
            return;
        if (state.pointer.tries < 0)
            return;
        try {
            int bossType = state.world;
            SaveData boss = state.pointer;
            Sprite sprite = GameConfig.superBossSprites[bossType];
            sprite.draw(graphics, boss.shots, boss.missiles, 6, 0, screenRect);
            sprite.draw(graphics, boss.shots, boss.missiles, 4, 0x2000, screenRect);
            drawHealthBar(graphics, screenRect, boss.maxHp, boss.tries, boss.shots, boss.missiles - sprite.getHeight() / 2 - 3, sprite.getWidth() * 3 / 2);
        } catch (Exception t) {
            throw new Exception(">render_super_boss " + t.toString());
        }
    }
    
    /**
     * Moves the boss by its velocity and bounces it. Within one sprite width of a side edge, the
     * horizontal speed steps by 1 toward the other side, up to 2. Above halfHeight the vertical
     * speed steps toward +1, and below y 42 toward -1, so the boss sways in the top band. It fires
     * through enemyFire but gives off no damage puffs.
     */
    private void updateSuperBoss() throws Exception {
        if (state.flags != 13)
            return;
        if (state.pointer.tries < 0)
            return;
        int s = -1;
        try {
            int bossType = state.world;
            s = 0;
            SaveData boss = state.pointer;
            boss.shots += boss.kills;
            boss.missiles += boss.bombs;
            s = 9;
            boss.rockets = Math.max(5, Math.min(40, boss.rockets + Utils.randomInt(2) - 1));
            s = 10;
            Sprite sprite = GameConfig.superBossSprites[bossType];
            int width = sprite.getWidth() * 2;
            int height = sprite.getHeight();
            int halfWidth = width / 2;
            int halfHeight = height / 2;
            if (boss.shots < halfWidth) {
                boss.kills = Math.min(2, boss.kills + 1);
            } else if (boss.shots > 127 - halfWidth) {
                boss.kills = Math.max(-2, boss.kills - 1);
            }
            s = 19;
            if (boss.missiles < halfHeight) {
                boss.bombs = Math.min(1, boss.bombs + 1);
            } else if (boss.missiles > 42) {
                boss.bombs = Math.max(-1, boss.bombs - 1);
            }
            s = 20;
            enemyFire(boss);
        } catch (Exception t) {
            throw new Exception(">update_super_boss s="+s+" " + t.toString());
        }
    }
    
    /**
     * Bullets moving down (bombs above 0) are drawn without the 0x4000 flag, all others with it.
     */
    private void renderEnemyAmmo(Graphics graphics, Rect screenRect) throws Exception {
        try {
        
            for (int i = 0; i < state.doneItems.size(); i ++ ) {
                SaveData o = (SaveData ) state.doneItems.elementAt(i);
                
                int x = o.shots;
                int y = o.missiles;
                int bullets = (o.bombs > 0) ? 0 : 0x4000;                    
                GameConfig.enemyAmmoTypes[ o.ammo ].draw(graphics, x, y, 5, bullets, screenRect);

            }
        } catch (Exception t) {
            throw new Exception(">render_enemy_ammo " + t.toString());
        }
    }
    
    
        
    /**
     * Moves each bullet and drops it once fully outside x 0..128 or y 10..118, returning its
     * owner's shot through removeEnemyAmmo. Types 4 and 6 count rockets down by 2 per frame, then
     * turn into types 5 and 7 with those types' speeds, keeping their vertical direction. Type 7
     * steers 1 px per frame toward the player's x.
     */
    private void updateEnemyAmmo() throws Exception {
        try {
            for (int i = state.doneItems.size() - 1; i >= 0; i -- ) {

                SaveData o = (SaveData ) state.doneItems.elementAt(i);
                
                Animation animation = GameConfig.enemyAmmoTypes[ o.ammo ];
                
                animation.advanceIfDue();

                o.shots += o.kills;
                o.missiles += o.bombs;
                // In the second palette (world 1), bullets move 1 px per frame faster vertically.
                if (state.world == 1) {
                    if (o.bombs > 0)
                        o.missiles ++;
                    else if (o.bombs < 0)
                        o.missiles --;
                }
    
                
                Sprite sprite = animation.getCurrentSprite();
                
                int halfWidth = (sprite.getWidth() + 1) / 2;
                int halfHeight = (sprite.getHeight() + 1) / 2;
                if (o.shots < -halfWidth || o.shots > 128 + halfWidth ||
                    o.missiles < (-halfHeight + 10) || 
                    o.missiles > (118 + halfHeight)) {
                    removeEnemyAmmo(i);
                }
                
                switch (o.ammo) {
                case 0:
                case 2:
                case 3:
                case 1:
                case 5:
                    if (Utils.randomInt(3) == 3)
                        o.rockets = Math.max(PLAYER_SPEED_LOW, Math.min(PLAYER_SPEED_HIGH, o.rockets + Utils.randomInt(2) - 1));
                    break;
                    
                case 4:
                    // Example: rockets 15 gives 13, 11, 9, 7, 5, 3, 1, so the change comes on the
                    // seventh frame.
                    o.rockets = Math.max(1, o.rockets - 2);
                    if (o.rockets == 1) {
                        o.ammo = 5;
                        o.bombs = o.bombs >= 0 ? GameConfig.enemyAmmoSpeeds[ o.ammo ] : -GameConfig.enemyAmmoSpeeds[ o.ammo ];
                    }
                    break;
                    
                case 6:
                    o.rockets = Math.max(1, o.rockets - 2);
                    if (o.rockets == 1) {
                        o.ammo = 7;
                        o.bombs = o.bombs >= 0 ? GameConfig.enemyAmmoSpeeds[ o.ammo ] : -GameConfig.enemyAmmoSpeeds[ o.ammo ];
                    }
                    break;

                case 7:
                    if (state.cursor.shots < (o.shots )) {
                        o.kills = -1;
                    } else if (state.cursor.shots > (o.shots )) {
                         o.kills = 1;
                    } else {
                        o.kills = 0;
                    }
                    if (Utils.randomInt(3) == 3)
                        o.rockets = Math.max(PLAYER_SPEED_LOW, Math.min(PLAYER_SPEED_HIGH, o.rockets + Utils.randomInt(2) - 1));
                    break;
                
                }
            }
        } catch (Exception t) {
            throw new Exception(">update_EnemyAmmo " + t.toString());
        }
    }
    
    
    
    
    /**
     * Fills state.pointer as the super boss for the current world. It starts at x 64 and a y equal
     * to the height of bonusFrames[world], with kills set from the local speedY (3) and bombs 2.
     * Health is superBossHp plus 10000 per difficulty step, and savedAt Long.MIN_VALUE lets it
     * fire at once. Raising itemCount makes stage 13 finish, not respawn, once the boss is gone.
     */
    private void spawnSuperBoss() {
        int ammo = state.world;
         
        int speedY = 3;
        int rockets = 10 + Utils.randomInt(10);
        
        SaveData db = state.pointer;
        
        db.id = ENEMY_LIMIT * 50;
        db.level = ENEMY_LIMIT;
        db.shots = 64;
        db.missiles = GameAssets.bonusFrames[ammo].getHeight();
        db.kills = speedY;
        db.bombs = 2; 
        db.rockets = rockets; 
        db.hits = 0;
        db.charges = GameConfig.superBossWeapons[ammo];
        db.spread = 1;
        db.maxHp = GameConfig.superBossHp[ammo] + state.difficulty * 10000;
        db.tries = state.pointer.maxHp;
        db.timeStamp = getGameTime();
        db.savedAt = Long.MIN_VALUE;
        db.lastSmokeTime = Long.MIN_VALUE;
        
        state.itemCount ++;
    }
    
    
    /**
     * Starts the next stage with a settling transition: speed 1, speedDelta 5, and wave counters
     * cleared.
     */
    private void nextWave() {
        state.flags++;
        state.speed = 1;
        state.speedDelta = 5;
        state.itemCount = 0;
        state.progress = 0;
        state.eventCount = 0;
    }
    
    /**
     * Advances the wave stage in state.flags each frame. Stages 0, 2, 4, 6, 8 and 12 wait for the
     * scroll speed to settle at 1. Stages 1, 3, 5 and 7 spawn ground, fly, alternating or combined
     * waves whenever their enemies and all enemy bullets are gone. Stage 8 branches to a boss
     * stage (9, 10 or 11). Stage 14 is the exit run, and any stage past 14 ends the level. Except
     * for stage 0 and the end, nothing happens outside STATE_PAUSED.
     */
    private void updateWaveState() {
        switch (state.flags) {
        case 0:
            if (state.speed == 1) 
                    nextWave();
            break;
        
        case 1:
            // ground enemy waves
        
            if (state.gameState != STATE_PAUSED)
                return;

            if (!(state.events.size() > 0 || (state.doneItems.size() > 0))) {

                // Leaving a phase sets speed 20 with speedDelta 1, so the following transition
                // lasts 19 frames.
                if (groundPhaseDone()) {
                    state.flags++;
                    state.speed = PLAYER_SPEED_HIGH;
                    state.speedDelta = 1;
                    
                } else {
                    // Each new wave restarts the scroll at 15, which eases down to 1 over 14
                    // frames.
                    state.speed = 15;
                    state.speedDelta = 1;
                    spawnGroundWave(2 + state.difficulty, false);
                }
            }
            break;

        case 2:
            if (state.gameState != STATE_PAUSED)
                return;
            if (state.speed == 1) 
                    nextWave();
            break;
        
        case 3:
            // fly enemy waves
            
            if (state.gameState != STATE_PAUSED)
                return;
            if (!((state.queueA.size()) > 0 || (state.doneItems.size() > 0))) {                                
                if (flyPhaseDone()) {
                    state.flags++;
                    state.speed = PLAYER_SPEED_HIGH;
                    state.speedDelta = 1;

                } else {
                    state.speed = 15;
                    state.speedDelta = 1;
                    spawnFlyWave(2 + state.difficulty, false);
                }
            }
            break;
        
        case 4:
            if (state.gameState != STATE_PAUSED)
                return;
            if (state.speed == 1) 
                    nextWave();
            break;
        
        case 5:
            // mixed enemies
            
            if (state.gameState != STATE_PAUSED)
                return;
            if (!((state.doneItems.size() > 0) || (state.events.size() > 0) || (state.queueA.size() > 0))) {
                
                if (allPhasesDone()) {

                    state.flags++;
                    state.speed = PLAYER_SPEED_HIGH;
                    state.speedDelta = 1;
                } else {
                    state.speed = 15;
                    state.speedDelta = 1;
                    // Alternates by count, spawning ground while progress is not above eventCount.
                    // Example: 0 and 0 give ground, 1 and 0 fly, 1 and 1 ground again. Spawning
                    // continues until both phases are done, even if one finished first.
                    if (state.progress <= state.eventCount) {
                        spawnGroundWave(2 + state.difficulty, false);
                    } else {
                        spawnFlyWave(2 + state.difficulty, false);
                    }
                }
            }
            break;
        
        case 6:
            if (state.gameState != STATE_PAUSED)
                return;
            if (state.speed == 1) 
                    nextWave();
            break;
        
        case 7:
            // ground and fly waves together

            if (state.gameState != STATE_PAUSED)
                return;
            if (!((state.doneItems.size() > 0) || (state.events.size() > 0) || (state.queueA.size() > 0))) {
                if (allPhasesDone()) {
                    
                    state.flags++;
                    // Speed 50 with speedDelta 1 makes stage 8 last 49 frames before the boss
                    // stage.
                    state.speed = 50;
                    state.speedDelta = 1;
                    Constants.soundAlarm.play();
                } else {
                    state.speed = 15;
                    state.speedDelta = 1;
                    spawnGroundWave(2 + state.difficulty, false);
                    spawnFlyWave(2 + state.difficulty, false);
                }
            }
            break;
        
        case 8:
            if (state.gameState != STATE_PAUSED)
                return;
            if (state.speed == 1) {
                Constants.soundAlarm.play();
                nextWave();
                // nextWave has raised the stage to 9 and cleared the counters, and the stage is
                // then overwritten by level: indices 4 and 9 get both bosses (11), lower ones the
                // ground boss (9), and the rest the fly boss (10). Example: level 2 gives 9 and
                // level 6 gives 10.
                if (state.level == 4 || state.level == 9) 
                    state.flags = 11;
                else if (state.level < 4) 
                    state.flags = 9;
                else 
                    state.flags = 10;
            }
            break;
        
        case 9:
            // ground boss
            
            if (state.gameState != STATE_PAUSED)
                return;

            if (!((state.doneItems.size() > 0) || (state.events.size() > 0))) {              
                // progress was zeroed by nextWave, so the first empty frame spawns the boss wave.
                // spawnGroundWave's increment then makes the next empty frame start the exit run.
                if (state.progress == 0) {
                    spawnGroundWave(2 + state.difficulty, true);
                } else {
                    state.flags = 14;
                    state.speed = 2;
                    state.speedDelta = -2;
                }
            }
            break;
        
        case 10:
            // fly boss
            
            if (state.gameState != STATE_PAUSED)
                return;

            if (!((state.doneItems.size() > 0) || (state.queueA.size() > 0))) {                
                if ( state.eventCount == 0) {
                    spawnFlyWave(2 + state.difficulty, true);
                } else {
                    state.flags = 14;
                    state.speed = 2;
                    state.speedDelta = -2;
                }
            }
            break;
        
        case 11:
            // ground and fly bosses
            
            if (state.gameState != STATE_PAUSED)
                return;

            if (!((state.doneItems.size() > 0) || (state.events.size() > 0) || (state.queueA.size() > 0))) {                
                // Both boss waves spawn together. eventCount, raised by spawnFlyWave, marks them
                // as spawned.
                if (state.eventCount == 0) {
                    spawnGroundWave(2 + state.difficulty, true);
                    spawnFlyWave(2 + state.difficulty, true);
                } else {
                    state.flags++;
                    state.speed = 50;
                    state.speedDelta = 1;
                    Constants.soundAlarm.play();
                }
            }
            break;
        
        case 12:
            if (state.gameState != STATE_PAUSED)
                return;
            if (state.speed == 1) {
                Constants.soundAlarm.play();
                nextWave();
                state.flags = 13 ;
            }
            break;
        
        case 13:
            // super boss
            
            if (state.gameState != STATE_PAUSED)
                return;

            // Waits until the boss is absent (tries below 0, as set by setState or
            // removeSuperBoss) and no enemy bullets remain. itemCount then decides between
            // spawning the boss and finishing the stage.
            if (!((state.doneItems.size() > 0) || (state.pointer.tries >= 0))) {
                if (state.itemCount == 0) {
                    Utils.log("[CALL _data._iEnemyGroup]");
                    spawnSuperBoss();
                } else {
                    state.flags = 14;
                    state.speed = 2;
                    state.speedDelta = -2;
                }
            }
            break;
        
        // The exit run: speed starts at 2 and grows by 2 each frame (speedDelta -2) until 75,
        // about 37 frames.
        case 14:
            if (state.gameState != STATE_PAUSED)
                return;
            if (state.speed >= 75) {
                state.flags++;
            }
            break;
        
        default:

            // Level indices 9 and above end the game with STATE_WIN. Earlier ones complete the
            // level, and draw then raises state.level.
            if (state.level >= 9) {
                setState( STATE_WIN );
            } else {
                setState( STATE_LEVEL_COMPLETE );
            }
            break;
        }
    }

    
    
    /**
     * Like updateGroundEnemies, but fly enemies also move sideways. Within half a frame width of a
     * side edge they get 5 px per frame (10*5/10) away from it, and the same-half rule moves them
     * vertically at 10 px per frame (20*5/10). Firing sets a vertical speed of 2 away from the
     * player.
     */
    private void updateFlyEnemies() throws Exception {
        try {
        
            if (GameConfig.flyEnemyTypes.length == 0)
                return;            
            
            int iCount = state.queueA.size();
            boolean checked = false;
            for (int i = 0; i < iCount; i ++ ) {
                SaveData o = (SaveData ) state.queueA.elementAt(i);
                if (o.tries > 0) {
                    
                    Animation animation = GameConfig.flyEnemyTypes[o.ammo];
                    int width = animation.getCurrentWidth();
                    int height = animation.getCurrentHeight();

                    int dy = state.cursor.missiles - o.missiles;
                    
                        if (!checked) {                        
                            SaveData e = enemyFire(o);
                            if (e != null) {
                                if (dy > 0) {
                                    o.bombs = - 2;
                                } else {
                                    o.bombs = + 2;
                                }
                                checked = true;
                            }
                        }
                        int speedX = (PLAYER_SPEED_LOW * 5 / 10);
                        if (o.shots < width/2) {
                            o.kills = speedX;
                        } else if (o.shots > 127 - width/2) {
                            o.kills = -speedX;
                        }

                    
                        if (o.missiles > 64 && state.cursor.missiles > 64) {
                            o.bombs = -PLAYER_SPEED_HIGH * 5 / 10;
                        } else if (o.missiles < 64 && state.cursor.missiles < 64) {
                            o.bombs = +PLAYER_SPEED_HIGH * 5 / 10;
                        } else if (o.missiles < -height / 2) {
                            o.bombs = +2;
                            o.missiles = -height / 2;
                        } else if (o.missiles > 127 + height/2) {
                            o.bombs = -2;
                            o.missiles = 127 + height/2;
                        } else if (o.missiles < height / 2) {
                            o.bombs = +2;
                        } else if (o.missiles > 127 - height / 2) {
                            o.bombs = -2;
                        } 
                    o.shots += o.kills;
                    o.missiles += o.bombs;
                    
                    animation.advanceIfDue();

                    generateEnemyFire(o);
                        
                }
            }
        } catch (Exception t) {
            throw new Exception(">update_fly_enemies " + t.toString());
        }
    }
    
    
    
    
    
    
    
    
    // emits smoke puffs more often as the object's health drops
    private void generateEnemyFire(SaveData o) throws Exception {
        int s = -1;
        try {
            s  = 0;
            // Thresholds compare tries with maxHp: above 3/4 no puffs, above 1/2 one per 500 ms,
            // above 1/4 one per 250 ms, otherwise one per 125 ms, all in game time. Example: maxHp
            // 400 and tries 150 fall in the 250 ms band (150 is above 100 but not above 200).
            if (o.tries > o.maxHp * 3 / 4) {
                s = 1;
            } else if (o.tries > o.maxHp / 2) {
                s = 2;
                    if (o.lastSmokeTime == Long.MIN_VALUE ||
                            getGameTime() - o.lastSmokeTime > 500) {
                        s = 3;
                        SaveData e = spawnAmmo(2, o, o, -10 + Utils.randomInt(20), -5 + Utils.randomInt(10) );                      
                        s = 4;
                        // Each puff is a type 2 effect within 10 px sideways and 5 px vertically
                        // of the object, falling at scroll speed plus 1, so it trails behind.
                        e.bombs = state.speed + 1;
                        s = 5;
                        o.lastSmokeTime = getGameTime();
                        s = 6;
                    }
                s = 7;
            } else if (o.tries > o.maxHp / 4) {
                s = 8;
                    if (o.lastSmokeTime == Long.MIN_VALUE ||
                            getGameTime() - o.lastSmokeTime > 250) {
                        s = 9;
                        SaveData e = spawnAmmo(2, o, o, -10 + Utils.randomInt(20), -5 + Utils.randomInt(10) );                      
                        s = 10;
                        e.bombs = state.speed + 1;
                        s = 11;
                        o.lastSmokeTime = getGameTime();
                        s = 12;
                    }
                s = 13;
            } else {
                s = 14;
                    if (o.lastSmokeTime == Long.MIN_VALUE ||
                            getGameTime() - o.lastSmokeTime > 125) {
                        s = 15;
                        SaveData e = spawnAmmo(2, o, o, -10 + Utils.randomInt(20), -5 + Utils.randomInt(10) );                      
                        s = 16;
                        e.bombs = state.speed + 1;
                        s = 17;
                        o.lastSmokeTime = getGameTime();
                        s = 18;
                    }
                s = 19;
            }
        } catch (Exception t) {
            t.printStackTrace();
            throw new Exception(">generateDiim s="+s+" " + t.toString());
        }
        s = 20;
    }
    		
    
    /**
     * Effects share one animation per type from effectTypes, so all effects of a type show the
     * same frame.
     */
    private void renderEffects(Graphics graphics, Rect screenRect) throws Exception {
        try {
            for (int i = 0; i < state.queueB.size(); i ++ ) {
                
                SaveData o = (SaveData ) state.queueB.elementAt(i); 
                
                int x = o.shots;
                int y = o.missiles;
                
                Animation animation = GameConfig.effectTypes[ o.ammo ];
                animation.draw(graphics, x, y, 5, 0, screenRect);
            }
        } catch (Exception t) {
            throw new Exception(">render_effects " + t.toString());
        }
    }
    
    private void updateEffects() throws Exception {
        try {
            // Each effect animation advances once per frame here, not once per effect, so the
            // shared frames move at one steady rate.
            for (int i = 0; i < GameConfig.effectTypes.length; i ++)
                GameConfig.effectTypes[i].advanceIfDue();
            for (int i = state.queueB.size() - 1; i >= 0; i -- ) {
                
                SaveData o = (SaveData ) state.queueB.elementAt(i);
                
                // Effects last 500 ms of game time from their timeStamp, so they stay frozen on
                // screen while paused. Those that leave x 0..128 or y 10..118 are dropped earlier.
                if ((getGameTime() - o.timeStamp) > 500) {
                    removeEffect(i);
                    continue;
                }
                
                Animation animation = GameConfig.effectTypes[ o.ammo ];
                
                o.shots += o.kills;
                o.missiles += o.bombs;
                
                Sprite sprite = animation.getCurrentSprite();
                
                int halfWidth = (sprite.getWidth() + 1) / 2;
                int halfHeight = (sprite.getHeight() + 1) / 2;
                if (o.shots < -halfWidth || o.shots > 128 + halfWidth ||
                    o.missiles < (-halfHeight + 10) || 
                    o.missiles > (118 + halfHeight)) {
                    removeEffect(i);
                    continue;
                }
                
                
            }
        } catch (Exception t) {
            throw new Exception(">update_PlayerAmmo " + t.toString());
        }
    }
    
}
