/*
 * Builds every sprite and animation the game draws as constants, loading each image once and
 * cutting fixed-size cells out of it with Sprite. Fields initialize in declaration order when the
 * interface is first initialized, so all images load together and each initializer can use only
 * fields above it. Several animations share their index, time and angle arrays, but each Animation
 * keeps its own current frame. A single Animation field is one shared object, so every user of it
 * sees the same step state.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Image;

public interface GameAssets extends Constants {

    //########## PLAYER ##########
    final static int[] playerFrameIndexes = {0};
    /**
     * A lone frame with a 100000 ms duration: nextFrame wraps 0 back to 0, so the image stays the
     * same, and advanceIfDue reports a step only when that much time has passed.
     */
    final static long[] playerFrameTimes = {100000};

    // player 1
    Image playerImage = Utils.loadImage("/player.png");
    Sprite[] playerFrames = {
            new Sprite(playerImage, 0, 0, 26, 15)};
    // player 2
    Image player2Image = Utils.loadImage("/player2.png");
    Sprite[] player2Frames = {
            new Sprite(player2Image, 0, 0, 23, 23)};
    // player 3
    Image player3Image = Utils.loadImage("/player3.png");
    Sprite[] player3Frames = {
            new Sprite(player3Image, 0, 0, 21, 17)};
    /**
     * Three ship choices, each with its own Animation but the same index and time arrays; the
     * position in this array selects the ship.
     */
    Animation[] playerAnimations = {
            new Animation(playerFrames, playerFrameIndexes,
                    playerFrameTimes),
            new Animation(player2Frames, playerFrameIndexes,
                    playerFrameTimes),
            new Animation(player3Frames, playerFrameIndexes,
                    playerFrameTimes)};

    // shield
    Image shieldImage = Utils.loadImage("/shield.png");
    /**
     * Eight steps alternate the two shield cells; at 10 ms each, one full cycle takes at least 80
     * ms of polling.
     */
    int[] shieldFrameIndexes = { 0, 1, 0, 1, 0, 1, 0, 1 };
    long[] shieldFrameTimes = { 10, 10, 10, 10, 10, 10, 10, 10 };
    /**
     * Read at the same step as the indexes, so it needs at least eight entries; each pair of steps
     * shares an angle that Animation passes to Utils.combineTransform.
     */
    int[] shieldFrameAngle = {
            0,
            0, 
            270,
            270,
            180, 
            180,
            90,
            90
    };
    /**
     * The two 29x29 cells sit side by side at x 0 and x 29 in one image.
     */
    Sprite[] shieldFrames = {new Sprite(shieldImage, 0, 0, 29, 29),
            new Sprite(shieldImage, 29, 0, 29, 29)};
    Animation[] shieldAnimation = {
            new Animation(shieldFrames, shieldFrameIndexes, shieldFrameTimes,
                    shieldFrameAngle)};

    // ammo
    // regular
    Image fireImage = Utils.loadImage("/ammo/fire1.png");
    int[] fireFrameIndexes = {0};
    long[] fireFrameTimes = {100000};
    Sprite[] fireframes = {
            new Sprite(fireImage, 0, 0, 6, 6)};
    /**
     * One shared instance, so every user draws from the same frame state; with one frame this has
     * no visible effect.
     */
    Animation fireAnimation = new Animation(fireframes, fireFrameIndexes,
            fireFrameTimes);
    // rockets
    Image rocketImage = Utils.loadImage("/ammo/rocket1.png");
    int[] rocketFireFrameIndexes = {0};
    long[] rocketFireFrameTimes = {100000};
    Sprite[] rocketframes = {
            new Sprite(rocketImage, 0, 0, 7, 19)};
    /**
     * Same image origin as rocketframes but 28 rows tall instead of 19, so the tall variant shows
     * more of the picture below.
     */
    Sprite[] rocketframesTall = {
            new Sprite(rocketImage, 0, 0, 7, 28)};
    Animation rocketAnimation = new Animation(rocketframes,
            rocketFireFrameIndexes, rocketFireFrameTimes);
    Animation rocketTallAnimation = new Animation(rocketframesTall,
            rocketFireFrameIndexes, rocketFireFrameTimes);
    /**
     * Passed in the angle position, so drawFrame hands FLIP_VERTICAL to Utils.combineTransform
     * together with the caller's transform. With one index, only the first entry is ever read.
     */
    int[] rocketFrameFlips = {DirectGraphics.FLIP_VERTICAL, DirectGraphics.FLIP_VERTICAL,
            DirectGraphics.FLIP_VERTICAL};
    /**
     * Uses the same sprite arrays as the unflipped pair, so the flip comes only from
     * rocketFrameFlips.
     */
    Animation rocketFlippedAnimation = new Animation(rocketframes,
            rocketFireFrameIndexes, rocketFireFrameTimes, rocketFrameFlips);
    Animation rocketTallFlippedAnimation = new Animation(rocketframesTall,
            rocketFireFrameIndexes, rocketFireFrameTimes, rocketFrameFlips);
    // mega shot
    Image megaShootImage = Utils.loadImage("/ammo/megashoot.png");
    int[] megaShootFrameIndexes = {0};
    long[] megaShootFrameTimes = {100000};
    Sprite[] megaShootframes = {
            new Sprite(megaShootImage, 0, 0, 60, 10)};
    Animation megaShootAnimation = new Animation(megaShootframes,
            megaShootFrameIndexes, megaShootFrameTimes);
    // bonus display sprite
    Sprite heartFrame = new Sprite(Utils.loadImage("/heart.png"), 0, 0, 12, 11);
    // bonuses
    final static int bonusLife = 0;
    final static int bonusShield = 1;
    final static int bonusRocket = 2;
    final static int bonusMega = 3;
    final static int bonusMulti2 = 4;
    final static int bonusMulti3 = 5;
    final static int bonusMulti4 = 6;
    final static int bonusMulti5 = 7;
    // bonus names
    final static String[] bonusNames = {"Life or Energy", "Shield", "Rocket", 
        "Mega Fire", "Multi Fire (x2)", "Multi Fire (x3)", "Multi Fire (x4)", 
        "Multi Fire (x5)"};
    // bonus image
    Image bonusImage = Utils.loadImage("/bonuses.png");
    /**
     * Cells are 15 pixels apart along one row: id n above 0 uses x = 15 * (n - 1), so Multi Fire
     * (x5), id 7, starts at x 90.
     */
    Sprite[] bonusFramesArray = { heartFrame, // Life or Energy
        new Sprite(bonusImage, 0, 0, 15, 15), // Shield
        new Sprite(bonusImage, 15, 0, 15, 15), // Rocket
        new Sprite(bonusImage, 30, 0, 15, 15), // Mega Fire
        new Sprite(bonusImage, 45, 0, 15, 15), // Multi Fire (x2)
        new Sprite(bonusImage, 60, 0, 15, 15), // Multi Fire (x3)
        new Sprite(bonusImage, 75, 0, 15, 15), // Multi Fire (x4)
        new Sprite(bonusImage, 90, 0, 15, 15), // Multi Fire (x5)
    };

    // Enemy ammo //
    // core
    int[] coreFrameIndexes = {0};
    long[] coreFrameTimes = {100000};
    Image coreImage = Utils.loadImage("/enemy_ammo/core.png");
    Sprite[] coreFrames = {new Sprite(coreImage, 0, 0, 5, 5)};
    Animation coreAnimation = new Animation(coreFrames, coreFrameIndexes,
            coreFrameTimes);
    // toxic
    int[] toxicFireFrameIndexes = {0, 0, 0, 0};
    long[] toxicFireFrameTimes = {25, 25, 25, 25};
    int[] toxicFrameAngle = {0, 90, 180, 270};
    Image toxicImage = Utils.loadImage("/enemy_ammo/Toxic_fire.png");
    Sprite[] toxicframes = {
        new Sprite(toxicImage, 0, 0, 10, 10)};
    Animation toxicAnimation = new Animation(toxicframes, toxicFireFrameIndexes,
        toxicFireFrameTimes, toxicFrameAngle);
    // fireball
    Image fireballImage = Utils.loadImage("/enemy_ammo/Fireball.png");
    Sprite[] fireballFrames = {
            new Sprite(fireballImage, 0, 0, 5, 10)};
    Animation fireballAnimation = new Animation(fireballFrames, coreFrameIndexes,
            coreFrameTimes);
    // blue fireball
    Image blueFireballImage = Utils.loadImage("/enemy_ammo/Fireball_blue.png");
    Sprite[] blueFireballFrames = {
            new Sprite(blueFireballImage, 0, 0, 5, 10)};
    Animation blueFireballAnimation = new Animation(blueFireballFrames, coreFrameIndexes,
            coreFrameTimes);
    // bomb
    Image bombImage = Utils.loadImage("/enemy_ammo/bomb.png");
    /**
     * Cut from y 6 with height 11, so it is the bottom 11 rows of the 17-row cell used by
     * bombFramesTall.
     */
    Sprite[] bombFrames = new Sprite[] {
        new Sprite(bombImage, 0, 6, 9, 11)};
    Animation bombAnimation = new Animation(bombFrames, coreFrameIndexes,
            coreFrameTimes);
    // bomb tall
    Sprite[] bombFramesTall = new Sprite[] {
        new Sprite(bombImage, 0, 0, 9, 17)};
    Animation bombTallAnimation = new Animation(bombFramesTall, coreFrameIndexes,
            coreFrameTimes);
    // rocket
    Image bigRocketImage = Utils.loadImage("/enemy_ammo/big_rocket.png");
    /**
     * Starts at y 9 and is 18 tall, so it matches the lower 18 rows of the 27-row tall cell below.
     */
    Sprite[] bigRocketFrames = new Sprite[] {
        new Sprite(bigRocketImage, 0, 9, 11, 18)};
    Animation bigRocketAnimation = new Animation(bigRocketFrames, coreFrameIndexes,
            coreFrameTimes);
    // rocket tall
    Sprite[] bigRocketFramesTall = new Sprite[] {
        new Sprite(bigRocketImage, 0, 0, 11, 27)};
    Animation bigRocketTallAnimation = new Animation(bigRocketFramesTall, coreFrameIndexes,
            coreFrameTimes);

    // enemies
    int[] enemyFrameIndexes = {0};
    long[] enemyFrameTimes = {100000};
    Image enemy0Image = Utils.loadImage("/enemy0.png");
    Sprite[] enemy0Frames = {new Sprite(enemy0Image, 0, 0, 10, 14)};
    Animation enemy0Animation = new Animation(enemy0Frames, enemyFrameIndexes,
            enemyFrameTimes);
    Image enemy1Image = Utils.loadImage("/enemy1.png");
    Sprite[] enemy1Frames = {new Sprite(enemy1Image, 0, 0, 14, 13)};
    Animation enemy1Animation = new Animation(enemy1Frames, enemyFrameIndexes,
            enemyFrameTimes);
    Image enemy2Image = Utils.loadImage("/enemy2.png");
    Sprite[] enemy2Frames = {new Sprite(enemy2Image, 0, 0, 17, 16)};
    Animation enemy2Animation = new Animation(enemy2Frames, enemyFrameIndexes,
            enemyFrameTimes);
    Image enemy3Image = Utils.loadImage("/enemy3.png");
    Sprite[] enemy3Frames = {new Sprite(enemy3Image, 0, 0, 16, 14)};
    Animation enemy3Animation = new Animation(enemy3Frames, enemyFrameIndexes,
            enemyFrameTimes);
    Image enemy4Image = Utils.loadImage("/enemy4.png");
    Sprite[] enemy4Frames = {new Sprite(enemy4Image, 0, 0, 16, 19)};
    Animation enemy4Animation = new Animation(enemy4Frames, enemyFrameIndexes,
            enemyFrameTimes);
    /**
     * Five 18x17 tank cells in one row, at x 0, 18, 36, 54 and 72.
     */
    Image tanksImage = Utils.loadImage("/tanks.png");
    Sprite[] tank0Frames = {new Sprite(tanksImage, 0, 0, 18, 17)};
    Animation tank0Animation = new Animation(tank0Frames, enemyFrameIndexes,
            enemyFrameTimes);
    Sprite[] tank1Frames = {new Sprite(tanksImage, 18, 0, 18, 17)};
    Animation tank1Animation = new Animation(tank1Frames, enemyFrameIndexes,
            enemyFrameTimes);
    Sprite[] tank2Frames = {new Sprite(tanksImage, 36, 0, 18, 17)};
    Animation tank2Animation = new Animation(tank2Frames, enemyFrameIndexes,
            enemyFrameTimes);
    Sprite[] tank3Frames = {new Sprite(tanksImage, 54, 0, 18, 17)};
    Animation tank3Animation = new Animation(tank3Frames, enemyFrameIndexes,
            enemyFrameTimes);
    Sprite[] tank4Frames = {new Sprite(tanksImage, 72, 0, 18, 17)};
    Animation tank4Animation = new Animation(tank4Frames, enemyFrameIndexes,
            enemyFrameTimes);

    // blast effects
    int[] blastFireFrameIndexes = {0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0};
    long[] blastFireFrameTimes = {25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25};
    int[] blastFrameAngle = {0, 270, 180, 90,
            0, 270, 180, 90,
        0, 270, 180, 90};
    Image blast1Image = Utils.loadImage("/fx/blast1.png");
    /**
     * A 12x11 cell at x 0 and a 15x15 cell at x 12, so bounds becomes 15 by 15.
     */
    Sprite[] blast1frames = {
            new Sprite(blast1Image, 0, 0, 12, 11), new Sprite(blast1Image, 12, 0, 15, 15)};
    Animation blast1Animation = new Animation(blast1frames, blastFireFrameIndexes,
            blastFireFrameTimes, blastFrameAngle);
    Image blast2Image = Utils.loadImage("/fx/blast2.png");
    Sprite[] blast2frames = {
            new Sprite(blast2Image, 0, 0, 12, 11), new Sprite(blast2Image, 12, 0, 15, 15)};
    Animation blast2Animation = new Animation(blast2frames, blastFireFrameIndexes,
            blastFireFrameTimes, blastFrameAngle);
    Image blast3Image = Utils.loadImage("/fx/blast3.png");
    Sprite[] blast3frames = {
            new Sprite(blast3Image, 0, 0, 12, 11), new Sprite(blast3Image, 12, 0, 15, 15)};
    Animation blast3Animation = new Animation(blast3frames, blastFireFrameIndexes,
            blastFireFrameTimes, blastFrameAngle);

    // boss
    Image boss1Image = Utils.loadImage("/boss1.png");
    /**
     * Bosses get a bare Sprite rather than an Animation.
     */
    Sprite boss1Frame = new Sprite(boss1Image, 0, 0, 39, 17);
    Image boss2Image = Utils.loadImage("/boss2.png");
    Sprite boss2Frame = new Sprite(boss2Image, 0, 0, 38, 17);

    // the other version's names for the same objects
    Animation[] bodyImages = playerAnimations;
    Sprite[] bonusFrames = bonusFramesArray;

    // main menu: seven 36x13 items one below the other (New Game, Continue, High Scores,
    // Settings, Help, About, Exit), and the 13x13 left and right arrows beside them
    Image menuImage = Utils.loadImage("/menu.png");
    Sprite[] MENU_ITEMS = {new Sprite(menuImage, 0, 0, 36, 13), new Sprite(menuImage, 0, 13, 36, 13),
            new Sprite(menuImage, 0, 26, 36, 13), new Sprite(menuImage, 0, 39, 36, 13),
            new Sprite(menuImage, 0, 52, 36, 13), new Sprite(menuImage, 0, 65, 36, 13),
            new Sprite(menuImage, 0, 78, 36, 13)};
    /**
     * The arrows share the column at x 36, with left at y 0 and right at y 13.
     */
    Sprite MENU_LEFT = new Sprite(menuImage, 36, 0, 13, 13);
    Sprite MENU_RIGHT = new Sprite(menuImage, 36, 13, 13, 13);
    /**
     * The menu and game backgrounds are all cut as 128x127 from their own images.
     */
    Sprite MENU_BACKGROUND = new Sprite(Utils.loadImage("/menu_background.png"), 0, 0, 128, 127);
    // game backgrounds, one per world
    Sprite[] BACKGROUNDS = {new Sprite(Utils.loadImage("/background0.png"), 0, 0, 128, 127),
            new Sprite(Utils.loadImage("/background1.png"), 0, 0, 128, 127)};
}
