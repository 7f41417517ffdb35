/*
 * Plays the game jobs on one Midlet started once for the class, through Harness keys and soft keys
 * on GameCanvas and GameCanvas2. Because the tests share that Midlet, leaveTheGame returns to the
 * main menu after each one and reselects New Game. A test that changes the live Timer during play
 * does so between holdLoop and letLoopGo, so the whole change lands before the loop's next frame.
 * Only the serialize test builds its own Timer objects.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** New Game, playing, Pause, Menu and Continue, driven on GameCanvas and GameCanvas2. */
public class GameJobsTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        Harness.start();
    }

    @After
    public void leaveTheGame() throws Exception {
        // A test that ends on GameCanvas is already in the menus, so only a shown game is left
        // with Menu.
        if (Harness.current() == GameCanvas2.getInstance()) {
            Harness.backToMenu();
        }
        MainMenu.getInstance().select(MainMenu.ITEM_NEW_GAME);
    }

    /**
     * Reads the game clock through GameScreen's private getGameTime by reflection, for the pause
     * test to compare around a sleep.
     */
    private static long gameTime() throws Exception {
        Method m = GameScreen.class.getDeclaredMethod("getGameTime", new Class[0]);
        m.setAccessible(true);
        return ((Long) m.invoke(GameScreen.getInstance(), new Object[0])).longValue();
    }

    @Test
    public void newGameChoosesAShipWithWrapAndStartsWithIt() throws Exception {
        GameCanvas c = GameCanvas.getInstance();
        Harness.openMenuItem(MainMenu.ITEM_NEW_GAME);
        assertEquals(GameCanvas.STATE_PLAYER_SELECT, Harness.scene());
        // Up wraps round to ship 2, the last; one down then wraps to 0 and a second reaches 1, the
        // ship the second pass starts with.
        Harness.press(c, Canvas.KEY_NUM2);
        assertEquals("up wraps to the last ship", 2, c.selectedPlayer);
        Harness.press(c, Canvas.KEY_NUM8);
        Harness.press(c, Canvas.KEY_NUM8);
        assertEquals("down wraps to the first ship and goes on", 1, c.selectedPlayer);
        Harness.softKey("Menu");
        assertEquals(GameCanvas.STATE_MAIN_MENU, Harness.scene());

        Harness.openMenuItem(MainMenu.ITEM_NEW_GAME);
        // Fire starts with the chosen ship, and state is read only once GameCanvas2 is shown;
        // maxHp must match what Timer.resetLevel sets for player.id 1.
        Harness.press(c, Canvas.KEY_NUM5);
        Harness.waitFor(new Harness.Check() {
            public boolean holds() throws Exception {
                return Harness.current() == GameCanvas2.getInstance();
            }
        });
        assertEquals(1, Harness.state().player.id);
        assertEquals(LevelConfig.SHIP_HP[1], Harness.state().player.maxHp);
        // A started game opens in STATE_LEVEL_START rather than PLAYING, which is why
        // Harness.startGame waits further.
        assertEquals(GameScreen.STATE_LEVEL_START, Harness.state().gameState);
    }

    @Test
    public void keysMoveTheShipUntilReleasedAndFireShoots() throws Exception {
        final Timer s = Harness.startGame();
        final GameCanvas2 c = GameCanvas2.getInstance();
        final int x = s.player.x;
        // A held 4 must move the ship more than 4 px left; after release, an x unchanged for 300
        // ms shows the ship does not keep drifting.
        Harness.hold(c, Canvas.KEY_NUM4);
        Harness.waitFor(new Harness.Check() {
            public boolean holds() {
                return s.player.x < x - 4;
            }
        });
        Harness.release(c, Canvas.KEY_NUM4);
        int stopped = s.player.x;
        Thread.sleep(300);
        assertEquals("the ship stops when the key is released", stopped, s.player.x);

        final int left = s.player.x;
        // getKeyCode maps the RIGHT game action to this canvas's key code, so the arrow path is
        // checked as well as the number keys.
        Harness.hold(c, c.getKeyCode(Canvas.RIGHT));
        Harness.waitFor(new Harness.Check() {
            public boolean holds() {
                return s.player.x > left + 4;
            }
        });
        Harness.release(c, c.getKeyCode(Canvas.RIGHT));
        stopped = s.player.x;
        Thread.sleep(300);
        assertEquals(stopped, s.player.x);

        // Waits for stage 1 with no player shot in flight, so a shot found after the 5 press can
        // only come from that press.
        Harness.waitFor(new Harness.Check() {
            public boolean holds() {
                return s.stage == 1 && s.playerAmmo.isEmpty();
            }
        });
        Harness.press(c, Canvas.KEY_NUM5);
        assertFalse(s.playerAmmo.isEmpty());
    }

    @Test
    public void enemyHitsCostHealthAndTheLastOneALife() throws Exception {
        final Timer s = Harness.startGame();
        Harness.holdLoop();
        // The first hit must only cost health: hp falls by at least 10, another shot in the same
        // frames being allowed for, and the game stays in PLAYING.
        final int hp = s.player.hp;
        Harness.shootShip(s, 10);
        Harness.letLoopGo();
        Harness.waitFor(new Harness.Check() {
            public boolean holds() {
                return s.player.hp <= hp - 10;
            }
        });
        assertEquals(GameScreen.STATE_PLAYING, s.gameState);

        Harness.holdLoop();
        int lives = s.lives;
        // With hp 1 the same 10-damage shot takes hp to at most -9, which must lead through
        // STATE_DEATH to STATE_READY with one life fewer and hp refilled to maxHp.
        s.player.hp = 1;
        Harness.shootShip(s, 10);
        Harness.letLoopGo();
        Harness.waitFor(new Harness.Check() {
            public boolean holds() {
                return s.gameState == GameScreen.STATE_DEATH;
            }
        });
        Harness.waitFor(new Harness.Check() {
            public boolean holds() {
                return s.gameState == GameScreen.STATE_READY;
            }
        });
        assertEquals(lives - 1, s.lives);
        assertEquals(s.player.maxHp, s.player.hp);
    }

    @Test
    public void aFinishedLevelLeadsToTheNextAndTheLastOneWins() throws Exception {
        final Timer s = Harness.startGame();
        Harness.holdLoop();
        // Stage 15 must end level index 0: LEVEL_DONE, then READY with level 1 and stage back to
        // 0.
        s.stage = 15;
        Harness.letLoopGo();
        Harness.waitFor(new Harness.Check() {
            public boolean holds() {
                return s.gameState == GameScreen.STATE_LEVEL_DONE;
            }
        });
        Harness.waitFor(new Harness.Check() {
            public boolean holds() {
                return s.gameState == GameScreen.STATE_READY;
            }
        });
        assertEquals(1, s.level);
        assertEquals(0, s.stage);

        Harness.waitFor(new Harness.Check() {
            public boolean holds() {
                return s.gameState == GameScreen.STATE_PLAYING;
            }
        });
        Harness.holdLoop();
        // Finishing level index 9 must give STATE_WIN instead of another level, and a won game
        // leaves no saved game for Continue.
        s.level = 9;
        s.stage = 15;
        Harness.letLoopGo();
        Harness.waitFor(new Harness.Check() {
            public boolean holds() {
                return s.gameState == GameScreen.STATE_WIN;
            }
        });
        assertFalse(GameScreen.hasSavedGame());
    }

    @Test
    public void pauseStopsTheGameClockAndMenuSavesTheGameForContinue() throws Exception {
        Timer s = Harness.startGame();
        // While paused, neither the game clock nor bgOffset may move over 300 ms; a second Pause
        // resumes, and 100 ms later the clock must have advanced.
        Harness.softKey("Pause");
        assertTrue(s.paused);
        long t = gameTime();
        long offset = s.bgOffset;
        Thread.sleep(300);
        assertEquals(t, gameTime());
        assertEquals(offset, s.bgOffset);
        Harness.softKey("Pause");
        assertFalse(s.paused);
        Thread.sleep(100);
        assertTrue(gameTime() > t);

        // Leaving by Menu saves the game, and the main menu then selects Continue.
        Harness.backToMenu();
        assertTrue(GameScreen.hasSavedGame());
        assertEquals("Continue is offered", MainMenu.ITEM_CONTINUE, Harness.selectedItem());
    }

    @Test
    public void continueBringsBackTheSavedGame() throws Exception {
        final Timer s = Harness.startGame();
        // A ground enemy keeps the saved lists from being empty, and a short hold of 4 moves the
        // ship off its start x, so the restored x is not just the default.
        Harness.waitFor(new Harness.Check() {
            public boolean holds() {
                return s.groundEnemies.size() > 0;
            }
        });
        Harness.hold(GameCanvas2.getInstance(), Canvas.KEY_NUM4);
        Thread.sleep(100);
        Harness.release(GameCanvas2.getInstance(), Canvas.KEY_NUM4);
        Harness.holdLoop();
        s.score = 777;
        s.lives = 2;
        int x = s.player.x;
        int hp = s.player.hp;
        int enemies = s.groundEnemies.size();
        int firstEnemy = ((GameObject) s.groundEnemies.elementAt(0)).id;
        // saves the game while the loop is still held; returnToMenu lets it go
        Harness.backToMenu();

        // reset wipes the same Timer the game uses, so the values asserted after Continue can only
        // come back from the save.
        s.reset();
        Harness.openMenuItem(MainMenu.ITEM_CONTINUE);
        assertEquals(777, s.score);
        assertEquals(2, s.lives);
        assertEquals(x, s.player.x);
        assertEquals(hp, s.player.hp);
        assertEquals(enemies, s.groundEnemies.size());
        assertEquals(firstEnemy, ((GameObject) s.groundEnemies.elementAt(0)).id);
        Harness.waitFor(new Harness.Check() {
            public boolean holds() {
                return Harness.current() == GameCanvas2.getInstance();
            }
        });

        // a game saved while getting ready, continued after a restart of the phone
        Harness.holdLoop();
        s.gameState = GameScreen.STATE_READY;
        Harness.backToMenu();
        // Long.MIN_VALUE is the unset-time mark Timer also uses; even with it, Continue must still
        // go on from READY to PLAYING.
        Harness.set(GameScreen.getInstance(), "stateChangeTime", new Long(Long.MIN_VALUE));
        Harness.openMenuItem(MainMenu.ITEM_CONTINUE);
        Harness.waitFor(new Harness.Check() {
            public boolean holds() {
                return s.gameState == GameScreen.STATE_PLAYING;
            }
        });
    }

    @Test
    public void everyPartOfTheGameSurvivesSerializeAndDeserialize() throws Exception {
        Timer a = new Timer();
        a.gameState = GameScreen.STATE_DEATH;
        a.accumulatedTime = 123456789L;
        a.paused = true;
        a.world = 1;
        a.difficulty = 2;
        a.level = 7;
        a.lives = 1;
        a.score = 4242;
        a.bgOffset = 99999L;
        a.scrollSpeed = 15;
        a.speedDelta = -2;
        a.player.x = 40;
        a.player.hp = 77;
        a.player.weaponLevel = 3;
        a.ammoCount = 25;
        a.rapidCount = 1;
        a.bonus.type = 4;
        a.shieldIndex = 0;
        a.shieldStart = 5000L;
        a.groupCounter = 1;
        a.superBoss.hp = 40000;
        a.groundSpawns = 2;
        a.flySpawns = 3;
        a.stage = 13;
        // List i gets i+1 objects with id 1000*i+j, ownerId j and lastSmokeTime 10*i; so effects
        // (i 4) holds 5 objects, the last with id 4004, and element 2 of flyEnemies (i 3) has
        // ownerId 2 and lastSmokeTime 30.
        Vector[] lists = {a.playerAmmo, a.enemyAmmo, a.groundEnemies, a.flyEnemies, a.effects};
        for (int i = 0; i < lists.length; i++) {
            for (int j = 0; j <= i; j++) {
                GameObject o = new GameObject();
                o.id = 1000 * i + j;
                o.ownerId = j;
                o.lastSmokeTime = 10L * i;
                lists[i].addElement(o);
            }
        }

        Timer b = new Timer();
        b.deserialize(a.serialize());
        // Equal bytes on a second serialize show that every field came back in the right order;
        // this holds because player.dx and player.dy stay 0 here, the values deserialize forces.
        assertTrue(Arrays.equals(a.serialize(), b.serialize()));
        assertEquals(GameScreen.STATE_DEATH, b.gameState);
        assertEquals(123456789L, b.accumulatedTime);
        assertTrue(b.paused);
        assertEquals(4242, b.score);
        assertEquals(40, b.player.x);
        assertEquals(40000, b.superBoss.hp);
        assertEquals(13, b.stage);
        assertEquals(5, b.effects.size());
        assertEquals(4004, ((GameObject) b.effects.elementAt(4)).id);
        assertEquals(2, ((GameObject) b.flyEnemies.elementAt(2)).ownerId);
        assertEquals(30L, ((GameObject) b.flyEnemies.elementAt(2)).lastSmokeTime);
    }

    @Test
    public void starTogglesSoundInTheMenusAndInTheGame() throws Exception {
        // Star toggles sound in the menu and again in the game, so the two presses leave sound as
        // the test found it.
        boolean on = SoundPlayer.isEnabled();
        Harness.press(GameCanvas.getInstance(), Canvas.KEY_STAR);
        assertEquals(!on, SoundPlayer.isEnabled());
        Harness.startGame();
        Harness.press(GameCanvas2.getInstance(), Canvas.KEY_STAR);
        assertEquals(on, SoundPlayer.isEnabled());
    }
}
