/**
 * Arrays are parallel tables read at the same index. SPEEDS, COUNTS, LEVEL_IMAGES and the rows of
 * TIMINGS have three entries; STAGE_LEVELS, COSTS and each TIMINGS row have four. Keep lengths in
 * step when adding entries.
 */
public interface LevelConfig extends Resources {
    int[] SPEEDS = {200, 300, 150};
    int[] COUNTS = {5, 3, 7};
    int SLOT_0 = 0;
    int SLOT_1 = 1;
    int SLOT_2 = 2;
    Level[] LEVEL_IMAGES = {Resources.LEVEL_IMAGE_0, Resources.LEVEL_IMAGE_1, Resources.LEVEL_IMAGE_2};
    int STAGE_0 = 0;
    int STAGE_1 = 1;
    int STAGE_2 = 2;
    int STAGE_3 = 3;
    Level[] STAGE_LEVELS = {Resources.STAGE_LEVEL_0, Resources.STAGE_LEVEL_1, Resources.STAGE_LEVEL_2,
            Resources.STAGE_LEVEL_3};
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
    Level[] ENEMY_TYPES = {Resources.ENEMY_0, Resources.ENEMY_1, Resources.ENEMY_2, Resources.ENEMY_3,
            Resources.ENEMY_4, Resources.ENEMY_5, Resources.ENEMY_6, Resources.ENEMY_7};
    /**
     * ENEMY_HEALTH and ENEMY_SCORES run parallel to ENEMY_TYPES, eight entries each.
     */
    int[] ENEMY_HEALTH = {2, 2, 2, 2, 1, 2, 1, 2};
    int[] ENEMY_SCORES = {10, 10, 15, 20, 15, 25, 20, 30};
    Level[] BOSS_TYPES = {Resources.BOSS_0, Resources.BOSS_1, Resources.BOSS_2, Resources.BOSS_3,
            Resources.BOSS_4};
    /**
     * Each POWERUP_ table has five entries, parallel to POWERUP_TYPES.
     */
    int[] POWERUP_VALUES = {100, 150, 200, 250, 300};
    int[] POWERUP_STEPS = {0, 0, 0, 5, 5};
    int[] POWERUP_LEVELS = {1, 1, 2, 3, 4};
    int[] POWERUP_PRICES = {75, 100, 100, 150, 200};
    int[] POWERUP_MAX = {1, 1, 1, 1, 1};
    int[] POWERUP_STACKS = {2, 2, 2, 2, 2};
    Level[] POWERUP_TYPES = {Resources.POWERUP_0, Resources.POWERUP_1, Resources.POWERUP_2, Resources.POWERUP_3,
            Resources.POWERUP_4};
    /**
     * SOUND_CLIPS, DURATIONS and LEVEL_IDS each have two entries, read at the same index.
     */
    Sprite[] SOUND_CLIPS = {Resources.SOUND_CLIP_0, Resources.SOUND_CLIP_1};
    int[] DURATIONS = {30000, 40000};
    int[] LEVEL_IDS = {6, 7};
}
