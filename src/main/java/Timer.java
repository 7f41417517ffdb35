import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Holds the whole game of GameScreen and turns it into a flat byte array and back. serialize and
 * deserialize must keep the same field order.
 */
public class Timer {
    public int gameState;
    public long accumulatedTime;
    public boolean paused;
    /**
     * 0 or 1; picks the background and the super boss.
     */
    public int world;
    public int difficulty;
    /**
     * Zero-based level index.
     */
    public int level;
    public int lives;
    public int score;
    public GameObject player = new GameObject();
    public int ammoCount;
    public int rapidCount;
    public GameObject bonus = new GameObject();
    public long bgOffset;
    public int scrollSpeed;
    public int speedDelta;
    public int shieldIndex;
    public long shieldStart;
    public Vector playerAmmo = new Vector();
    public Vector enemyAmmo = new Vector();
    public int groupCounter;
    public GameObject superBoss = new GameObject();
    public int groundSpawns;
    public Vector groundEnemies = new Vector();
    public int flySpawns;
    public Vector flyEnemies = new Vector();
    public Vector effects = new Vector();
    public int stage;

    public Timer() {
        reset();
    }

    /**
     * Clears per-level state only. gameState, level, score, lives, difficulty, world,
     * accumulatedTime, player.id, player.kind, player.type and player.timer keep their values.
     * player.id indexes LevelConfig.SHIP_HP, so it must already be a valid index when this runs.
     */
    public void resetLevel() {
        paused = false;
        bgOffset = 0;
        scrollSpeed = 50;
        speedDelta = 2;
        player.x = GameConstants.HALF_WIDTH;
        player.y = 96;
        player.dx = 0;
        player.dy = 0;
        player.maxHp = LevelConfig.SHIP_HP[player.id];
        // hp starts equal to maxHp.
        player.hp = player.maxHp;
        player.shotCount = 0;
        player.weapon = 0;
        player.weaponLevel = 1;
        player.lastSmokeTime = Long.MIN_VALUE;
        player.lastFireTime = Long.MIN_VALUE;
        player.spawnTime = Long.MIN_VALUE;
        // hp -1 marks the super boss as absent.
        superBoss.hp = -1;
        superBoss.lastSmokeTime = Long.MIN_VALUE;
        superBoss.lastFireTime = Long.MIN_VALUE;
        superBoss.spawnTime = Long.MIN_VALUE;
        ammoCount = 0;
        rapidCount = 0;
        shieldIndex = -1;
        shieldStart = 0;
        // Far below the screen, so the bonus respawns on the next updateBonus.
        bonus.y = Integer.MAX_VALUE;
        playerAmmo.removeAllElements();
        enemyAmmo.removeAllElements();
        groupCounter = 0;
        groundSpawns = 0;
        groundEnemies.removeAllElements();
        flySpawns = 0;
        flyEnemies.removeAllElements();
        effects.removeAllElements();
        stage = 0;
    }

    /**
     * Full restart. It sets the values that resetLevel leaves alone, then calls resetLevel.
     * player.id is set to 0 first because resetLevel reads it.
     */
    public void reset() {
        gameState = 0;
        accumulatedTime = 0L;
        world = 0;
        difficulty = 0;
        level = 0;
        lives = 3;
        score = 0;
        player.id = 0;
        player.kind = 0;
        player.type = 0;
        player.timer = 5;
        player.spawnTime = Long.MIN_VALUE;
        resetLevel();
    }

    /**
     * Reads fields in exactly the order serialize writes them. A field added to one method must go
     * in the other at the same position. If an IOException occurs partway, fields already read
     * keep their new values and the rest keep their old ones.
     */
    public void deserialize(byte[] data) {
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            gameState = dis.readInt();
            accumulatedTime = dis.readLong();
            paused = dis.readBoolean();
            world = dis.readInt();
            difficulty = dis.readInt();
            level = dis.readInt();
            lives = dis.readInt();
            score = dis.readInt();
            bgOffset = dis.readLong();
            scrollSpeed = dis.readInt();
            speedDelta = dis.readInt();
            player.readFrom(dis);
            // The ship's velocity is part of the stored player, but it always restarts from zero
            // after loading, as no key is held then.
            player.dx = 0;
            player.dy = 0;
            ammoCount = dis.readInt();
            rapidCount = dis.readInt();
            bonus.readFrom(dis);
            shieldIndex = dis.readInt();
            shieldStart = dis.readLong();
            loadList(dis, playerAmmo);
            loadList(dis, enemyAmmo);
            groupCounter = dis.readInt();
            superBoss.readFrom(dis);
            groundSpawns = dis.readInt();
            loadList(dis, groundEnemies);
            flySpawns = dis.readInt();
            loadList(dis, flyEnemies);
            loadList(dis, effects);
            stage = dis.readInt();
        } catch (IOException e) {
            Utils.log(e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Returns null if writing fails. 1000 is only the starting buffer size; the stream grows as
     * needed.
     */
    public byte[] serialize() {
        byte[] result = null;
        try {
            ByteArrayOutputStream bas = new ByteArrayOutputStream(1000);
            DataOutputStream dos = new DataOutputStream(bas);
            dos.writeInt(gameState);
            dos.writeLong(accumulatedTime);
            dos.writeBoolean(paused);
            dos.writeInt(world);
            dos.writeInt(difficulty);
            dos.writeInt(level);
            dos.writeInt(lives);
            dos.writeInt(score);
            dos.writeLong(bgOffset);
            dos.writeInt(scrollSpeed);
            dos.writeInt(speedDelta);
            player.writeTo(dos);
            dos.writeInt(ammoCount);
            dos.writeInt(rapidCount);
            bonus.writeTo(dos);
            dos.writeInt(shieldIndex);
            dos.writeLong(shieldStart);
            saveList(dos, playerAmmo);
            saveList(dos, enemyAmmo);
            dos.writeInt(groupCounter);
            superBoss.writeTo(dos);
            dos.writeInt(groundSpawns);
            saveList(dos, groundEnemies);
            dos.writeInt(flySpawns);
            saveList(dos, flyEnemies);
            saveList(dos, effects);
            dos.writeInt(stage);
            result = bas.toByteArray();
        } catch (IOException e) {
            Utils.log(e.toString());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Empties the list first, so loading replaces its contents instead of appending. Each entry is
     * a new GameObject.
     */
    private void loadList(DataInputStream dis, Vector v) throws IOException {
        v.removeAllElements();
        int count = dis.readInt();
        for (int i = 0; i < count; i++) {
            GameObject o = new GameObject();
            o.readFrom(dis);
            v.addElement(o);
        }
    }

    /**
     * Writes the element count before the elements so loadList knows how many to read. Every
     * element must be a GameObject or the cast fails.
     */
    private void saveList(DataOutputStream dos, Vector v) throws IOException {
        dos.writeInt(v.size());
        for (int i = 0; i < v.size(); i++) {
            ((GameObject) v.elementAt(i)).writeTo(dos);
        }
    }
}
