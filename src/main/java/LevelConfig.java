/**
 * Arrays are parallel tables read at the same index. SHIP_HP, SHIP_SPEEDS and PLAYER_AMMO_DAMAGE
 * have one entry per ship, three; PLAYER_AMMO_TYPES, PLAYER_AMMO_SPEEDS and each
 * PLAYER_AMMO_DAMAGE row one per player ammo type, four. EFFECT_TYPES has three. Keep lengths in
 * step when adding entries.
 */
public interface LevelConfig extends GameAssets {
    int[] SHIP_HP = {200, 300, 150};
    int[] SHIP_SPEEDS = {5, 3, 7};
    int SLOT_0 = 0;
    int SLOT_1 = 1;
    int SLOT_2 = 2;
    Animation[] EFFECT_TYPES = {blast1Animation, blast2Animation, blast3Animation};
    int STAGE_0 = 0;
    int STAGE_1 = 1;
    int STAGE_2 = 2;
    int STAGE_3 = 3;
    Animation[] PLAYER_AMMO_TYPES = {fireAnimation, rocketAnimation, rocketTallAnimation,
            megaShootAnimation};
    int[] PLAYER_AMMO_SPEEDS = {5, 1, 10, 10};
    int[][] PLAYER_AMMO_DAMAGE = {{20, 40, 100, 400}, {30, 60, 150, 600}, {15, 30, 75, 300}};
    /**
     * An enemy whose weapon is NO_WEAPON never shoots; -1 is no ENEMY_AMMO_TYPES index.
     */
    int NO_WEAPON = -1;
    int ENEMY_TYPE_0 = 0;
    int ENEMY_TYPE_1 = 1;
    int ENEMY_TYPE_2 = 2;
    int ENEMY_TYPE_3 = 3;
    int ENEMY_TYPE_4 = 4;
    int ENEMY_TYPE_5 = 5;
    int ENEMY_TYPE_6 = 6;
    int ENEMY_TYPE_7 = 7;
    Animation[] ENEMY_AMMO_TYPES = {coreAnimation, blueFireballAnimation, fireballAnimation,
            toxicAnimation, bombAnimation, bombTallAnimation, bigRocketAnimation,
            bigRocketTallAnimation};
    /**
     * ENEMY_AMMO_SPEEDS and ENEMY_AMMO_DAMAGE run parallel to ENEMY_AMMO_TYPES, eight entries
     * each.
     */
    int[] ENEMY_AMMO_SPEEDS = {2, 2, 2, 2, 1, 2, 1, 2};
    int[] ENEMY_AMMO_DAMAGE = {10, 10, 15, 20, 15, 25, 20, 30};
    Animation[] GROUND_ENEMY_TYPES = {tank0Animation, tank1Animation, tank2Animation,
            tank3Animation, tank4Animation};
    /**
     * GROUND_HP and GROUND_WEAPONS run parallel to GROUND_ENEMY_TYPES; FLY_WEAPONS, FLY_HP and
     * FLY_SPEEDS to FLY_ENEMY_TYPES. Five entries each. A weapon is an ENEMY_AMMO_TYPES index.
     */
    int[] GROUND_HP = {100, 150, 200, 250, 300};
    int[] GROUND_WEAPONS = {0, 0, 0, 5, 5};
    int[] FLY_WEAPONS = {1, 1, 2, 3, 4};
    int[] FLY_HP = {75, 100, 100, 150, 200};
    int[] FLY_SPEEDS = {1, 1, 1, 1, 1};
    int[] POWERUP_STACKS = {2, 2, 2, 2, 2};
    Animation[] FLY_ENEMY_TYPES = {enemy0Animation, enemy1Animation, enemy2Animation,
            enemy3Animation, enemy4Animation};
    /**
     * SUPER_BOSS_SPRITES, SUPER_BOSS_HP and SUPER_BOSS_WEAPONS each have two entries, one per
     * world, read at the same index.
     */
    Sprite[] SUPER_BOSS_SPRITES = {boss1Frame, boss2Frame};
    int[] SUPER_BOSS_HP = {30000, 40000};
    int[] SUPER_BOSS_WEAPONS = {6, 7};
}
