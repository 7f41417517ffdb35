/**
 * Arrays are parallel tables read at the same index. SPEEDS, COUNTS, LEVEL_IMAGES and the rows of
 * TIMINGS have three entries; STAGE_LEVELS, COSTS and each TIMINGS row have four. Keep lengths in
 * step when adding entries.
 */
public interface LevelConfig extends GameAssets {
    int[] SPEEDS = {200, 300, 150};
    int[] COUNTS = {5, 3, 7};
    int SLOT_0 = 0;
    int SLOT_1 = 1;
    int SLOT_2 = 2;
    Animation[] LEVEL_IMAGES = {blast1Animation, blast2Animation, blast3Animation};
    int STAGE_0 = 0;
    int STAGE_1 = 1;
    int STAGE_2 = 2;
    int STAGE_3 = 3;
    Animation[] STAGE_LEVELS = {fireAnimation, rocketAnimation, rocketAnimationWide,
            megaShootAnimation};
    int[] COSTS = {5, 1, 10, 10};
    int[][] TIMINGS = {{20, 40, 100, 400}, {30, 60, 150, 600}, {15, 30, 75, 300}};
    /**
     * -1 lies outside every ENEMY_TYPES index, so check for it before indexing.
     */
    int NO_ENEMY = -1;
    int ENEMY_TYPE_0 = 0;
    int ENEMY_TYPE_1 = 1;
    int ENEMY_TYPE_2 = 2;
    int ENEMY_TYPE_3 = 3;
    int ENEMY_TYPE_4 = 4;
    int ENEMY_TYPE_5 = 5;
    int ENEMY_TYPE_6 = 6;
    int ENEMY_TYPE_7 = 7;
    Animation[] ENEMY_TYPES = {coreAnimation, blueFireballAnimation, fireballAnimation, toxicAnimation,
            bombAnimation, bombTallAnimation, bigRocketAnimation, bigRocketTallAnimation};
    /**
     * ENEMY_HEALTH and ENEMY_SCORES run parallel to ENEMY_TYPES, eight entries each.
     */
    int[] ENEMY_HEALTH = {2, 2, 2, 2, 1, 2, 1, 2};
    int[] ENEMY_SCORES = {10, 10, 15, 20, 15, 25, 20, 30};
    Animation[] BOSS_TYPES = {tank0Animation, tank1Animation, tank2Animation, tank3Animation,
            tank4Animation};
    /**
     * Each POWERUP_ table has five entries, parallel to POWERUP_TYPES.
     */
    int[] POWERUP_VALUES = {100, 150, 200, 250, 300};
    int[] POWERUP_STEPS = {0, 0, 0, 5, 5};
    int[] POWERUP_LEVELS = {1, 1, 2, 3, 4};
    int[] POWERUP_PRICES = {75, 100, 100, 150, 200};
    int[] POWERUP_MAX = {1, 1, 1, 1, 1};
    int[] POWERUP_STACKS = {2, 2, 2, 2, 2};
    Animation[] POWERUP_TYPES = {enemy0Animation, enemy1Animation, enemy2Animation, enemy3Animation,
            enemy4Animation};
    /**
     * SOUND_CLIPS, DURATIONS and LEVEL_IDS each have two entries, read at the same index.
     */
    Sprite[] SOUND_CLIPS = {boss1Frame, boss2Frame};
    int[] DURATIONS = {30000, 40000};
    int[] LEVEL_IDS = {6, 7};
}
