/**
 * Game balance tables kept as parallel arrays, using animations and sprites inherited from
 * GameAssets. Entries at the same index across related arrays describe one thing (a ship kind, a
 * player ammo slot, an enemy ammo item, a ground or flying enemy type, or a super boss), so their
 * lengths must stay in step.
 */
public interface GameConfig extends GameAssets
{
    int[] shipHp = {
        200, 300, 150
    };
    int[] shipSpeeds = {
        5, 3, 7
    };

    int kindA = 0;
    int kindB = 1;
    int kindC = 2;

    final Animation[] effectTypes = {
        blast1Animation, blast2Animation, blast3Animation
    };

    int slotA = 0;
    int slotB = 1;
    int slotC = 2;
    int slotD = 3;

    final Animation[] playerAmmoTypes = {
        fireAnimation, rocketAnimation, rocketTallAnimation, megaShootAnimation
    };

    /**
     * Four speeds, one per entry of playerAmmoTypes and per slotA to slotD.
     */
    int[] playerAmmoSpeeds = {
        5, 1, 10, 10
    };

    /**
     * Three rows, indexed 0 to 2 like shipHp, each with four damage values in ammo slot order; row
     * 1, column 3 is 600.
     */
    int[][] playerAmmoDamage = {
        {
            20, 40, 100, 400
        }, {
            30, 60, 150, 600
        }, {
            15, 30, 75, 300
        }
    };

    /**
     * -1 lies outside the 0 to 7 range of real items.
     */
    int itemNone = -1;
    int itemFire0 = 0;
    int itemFire1 = 1;
    int itemFire2 = 2;
    int itemFire3 = 3;
    int itemFire4 = 4;
    int itemFire5 = 5;
    int itemFire6 = 6;
    int itemFire7 = 7;
    /**
     * enemyAmmoTypes, enemyAmmoSpeeds and enemyAmmoDamage each hold eight entries for item indices
     * 0 to 7; adding an item means adding it to all three.
     */
    final Animation[] enemyAmmoTypes = {
        coreAnimation, blueFireballAnimation, fireballAnimation, toxicAnimation,
        bombAnimation, bombTallAnimation, bigRocketAnimation, bigRocketTallAnimation
    };

    int[] enemyAmmoSpeeds = {
        2, 2, 2, 2, 1, 2, 1, 2
    };

    int[] enemyAmmoDamage = {
        10, 10, 15, 20, 15, 25, 20, 30
    };

    final Animation[] groundEnemyTypes = {
        tank0Animation, tank1Animation, tank2Animation, tank3Animation,
        tank4Animation
    };

    int[] groundHp = {
        100, 150, 200, 250, 300
    };
    /**
     * Values here, in flyWeapons and in superBossWeapons all fall within 0 to 7, the index range
     * of the enemy ammo tables.
     */
    int[] groundWeapons = {0, 0, 0, 5, 5};

    int[] flyWeapons = {
        1, 1, 2, 3, 4
    };

    int[] flyHp = {
        75, 100, 100, 150, 200
    };

    int[] flySpeeds = {
        1, 1, 1, 1, 1
    };

    int[] enemyDamage = {
        2, 2, 2, 2, 2
    };

    final Animation[] flyEnemyTypes = {
        enemy0Animation, enemy1Animation, enemy2Animation, enemy3Animation, enemy4Animation
    };

    final Sprite[] superBossSprites = {
        boss1Frame, boss2Frame
    };

    int[] superBossHp = {
        30000, 40000
    };

    int[] superBossWeapons = {
        6, 7
    };
}
