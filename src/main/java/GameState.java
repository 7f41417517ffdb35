/*
 * Holds the values of a game session in public fields and turns them into a byte array and back.
 * The constructor builds the fixed tile slot arrays and then calls init. init sets the long-lived
 * values and ends in reset, which clears only per-round state. save writes the fields through a
 * DataOutputStream, and load reads them back in exactly the same order with the same types, so a
 * field added to one must be added at the same place in the other. Cell arrays and Vectors go
 * through the four helpers, and each helper writes an int count before its items.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class GameState implements GameConfig {
    public static final int MODE_IDLE = 0;
    public static final int MODE_RUNNING = 1;
    public static final int MODE_PAUSED = 2;
    public static final int MODE_OVER = 3;
    public static final int SUBMODE_START = 11;
    public static final int SUBMODE_MAIN = 12;
    public static final int SUBMODE_END = 13;
    public static final int SUBMODE_EXIT = 14;
    public static final int SCREEN_MENU = 100;
    public static final int SCREEN_GAME = 200;
    /**
     * These counts equal the lengths given to tileSlotsA through tileSlotsE below.
     */
    public static final int SLOT_COUNT_A = 1;
    public static final int SLOT_COUNT_B = 1;
    public static final int SLOT_COUNT_C = 4;
    public static final int SLOT_COUNT_D = 10;
    public static final int SLOT_COUNT_E = 3;
    public Rect viewport = new Rect();
    public int gameState;
    public long accumulatedTime;
    public boolean paused;
    public int world;
    public int difficulty;
    public int level;
    public int lives;
    public int score;
    public SaveData cursor = new SaveData();
    public int stepCount;
    public int bonus;
    public SaveData target = new SaveData();
    public long bgOffset;
    public long elapsed;
    public int speed;
    public int speedDelta;
    public int selectedIndex;
    public long tickCount;
    /**
     * The Vectors hold SaveData elements: saveCellList casts each element to SaveData, and
     * loadCellList only adds SaveData.
     */
    public Vector pendingItems = new Vector();
    public Vector doneItems = new Vector();
    /**
     * The code here never replaces the slot arrays or their SaveData objects; load and reset only
     * change fields of the existing objects.
     */
    public SaveData[] tileSlotsA = new SaveData[1];
    public SaveData[] tileSlotsB = new SaveData[1];
    public SaveData[] tileSlotsC = new SaveData[4];
    public SaveData[] tileSlotsD = new SaveData[10];
    public SaveData[] tileSlotsE = new SaveData[3];
    public int itemCount;
    public SaveData pointer = new SaveData();
    public int progress;
    public Vector events = new Vector();
    public int eventCount;
    public Vector queueA = new Vector();
    public Vector queueB = new Vector();
    public long stamp;
    public int flags;

    /**
     * Each slot starts with id equal to its index; for example, tileSlotsD[7].id is 7.
     * reset does not change id, so this numbering survives restarts.
     */
    public GameState() {
        for (int i = 0; i < tileSlotsA.length; i++) {
            SaveData e = new SaveData();
            e.id = i;
            e.missiles = Integer.MAX_VALUE;
            tileSlotsA[i] = e;
        }
        for (int i = 0; i < tileSlotsB.length; i++) {
            SaveData e = new SaveData();
            e.id = i;
            e.missiles = Integer.MAX_VALUE;
            tileSlotsB[i] = e;
        }
        for (int i = 0; i < tileSlotsC.length; i++) {
            SaveData e = new SaveData();
            e.id = i;
            e.missiles = Integer.MAX_VALUE;
            tileSlotsC[i] = e;
        }
        for (int i = 0; i < tileSlotsD.length; i++) {
            SaveData e = new SaveData();
            e.id = i;
            e.missiles = Integer.MAX_VALUE;
            tileSlotsD[i] = e;
        }
        for (int i = 0; i < tileSlotsE.length; i++) {
            SaveData e = new SaveData();
            e.id = i;
            e.missiles = Integer.MAX_VALUE;
            tileSlotsE[i] = e;
        }
        // init must come after the slot loops, since it ends in reset, which writes ammo and
        // missiles on every slot and would throw on a null entry.
        init();
    }

    /**
     * Clears per-round state only. gameState, accumulatedTime, world, difficulty, level, lives,
     * score, cursor.id, cursor.level, cursor.ammo and cursor.rockets keep their values. cursor.id
     * indexes GameConfig.shipHp, so it must already be a valid index when this runs.
     */
    public void reset() {
        paused = false;
        elapsed = 0;
        bgOffset = 0;
        speed = 50;
        speedDelta = 2;
        cursor.shots = 64;
        cursor.missiles = 96;
        cursor.kills = 0;
        cursor.bombs = 0;
        cursor.maxHp = GameConfig.shipHp[cursor.id];
        // tries starts equal to maxHp.
        cursor.tries = cursor.maxHp;
        cursor.hits = 0;
        cursor.charges = 0;
        cursor.spread = 1;
        cursor.lastSmokeTime = Long.MIN_VALUE;
        cursor.savedAt = Long.MIN_VALUE;
        cursor.timeStamp = Long.MIN_VALUE;
        pointer.tries = -1;
        pointer.lastSmokeTime = Long.MIN_VALUE;
        pointer.savedAt = Long.MIN_VALUE;
        pointer.timeStamp = Long.MIN_VALUE;
        stepCount = 0;
        bonus = 0;
        selectedIndex = -1;
        tickCount = 0;
        target.missiles = Integer.MAX_VALUE;
        // removeAllElements empties the existing Vectors in place, so any other holder of these
        // same Vector objects sees them emptied too.
        pendingItems.removeAllElements();
        doneItems.removeAllElements();
        // Each slot's ammo goes back to 0 and its missiles to Integer.MAX_VALUE, the same missiles
        // value the constructor gives.
        for (int i = 0; i < tileSlotsA.length; i++) {
            tileSlotsA[i].ammo = 0;
            tileSlotsA[i].missiles = Integer.MAX_VALUE;
        }
        for (int i = 0; i < tileSlotsB.length; i++) {
            tileSlotsB[i].ammo = 0;
            tileSlotsB[i].missiles = Integer.MAX_VALUE;
        }
        for (int i = 0; i < tileSlotsC.length; i++) {
            tileSlotsC[i].ammo = 0;
            tileSlotsC[i].missiles = Integer.MAX_VALUE;
        }
        for (int i = 0; i < tileSlotsD.length; i++) {
            tileSlotsD[i].ammo = 0;
            tileSlotsD[i].missiles = Integer.MAX_VALUE;
        }
        for (int i = 0; i < tileSlotsE.length; i++) {
            tileSlotsE[i].ammo = 0;
            tileSlotsE[i].missiles = Integer.MAX_VALUE;
        }
        itemCount = 0;
        progress = 0;
        events.removeAllElements();
        eventCount = 0;
        queueA.removeAllElements();
        queueB.removeAllElements();
        stamp = Long.MIN_VALUE;
        flags = 0;
    }

    /**
     * Full restart. It sets the values that reset leaves alone, then calls reset. cursor.id is
     * set to 0 first because reset reads it.
     */
    public void init() {
        int hy = Constants.fontSmallBold.getHeight();
        // The viewport starts hy + 2 pixels from the top and is 2 * (hy + 2) shorter than 128,
        // leaving equal bands above and below; with a 10-pixel font it spans y 12 to 116 at width
        // 512.
        viewport.setFromSize(0, hy + 2, 512, 128 - 2 * (hy + 2));
        gameState = 0;
        accumulatedTime = 0L;
        world = 0;
        difficulty = 0;
        level = 0;
        lives = 3;
        score = 0;
        cursor.id = 0;
        cursor.level = 0;
        cursor.ammo = 0;
        cursor.rockets = 5;
        cursor.timeStamp = Long.MIN_VALUE;
        reset();
    }

    /**
     * Reads the fields in the order save writes them, straight into this object and with no reset
     * first. An IOException, such as running out of bytes, is caught and logged; the fields read
     * so far stay overwritten, the rest keep their old values, and the caller gets no sign of the
     * failure.
     */
    public void load(byte[] data) {
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            viewport.readFrom(dis);
            gameState = dis.readInt();
            accumulatedTime = dis.readLong();
            paused = dis.readBoolean();
            world = dis.readInt();
            difficulty = dis.readInt();
            level = dis.readInt();
            lives = dis.readInt();
            score = dis.readInt();
            bgOffset = dis.readLong();
            elapsed = dis.readLong();
            speed = dis.readInt();
            speedDelta = dis.readInt();
            cursor.readFrom(dis);
            // kills and bombs are zeroed after readFrom, so a loaded cursor always starts with
            // both at 0, whatever readFrom set.
            cursor.kills = 0;
            cursor.bombs = 0;
            stepCount = dis.readInt();
            bonus = dis.readInt();
            target.readFrom(dis);
            selectedIndex = dis.readInt();
            tickCount = dis.readLong();
            loadCellList(dis, pendingItems);
            loadCellList(dis, doneItems);
            // The slot arrays are filled in place, while the Vectors get freshly built SaveData
            // elements.
            loadCellArray(dis, tileSlotsA);
            loadCellArray(dis, tileSlotsB);
            loadCellArray(dis, tileSlotsC);
            loadCellArray(dis, tileSlotsD);
            loadCellArray(dis, tileSlotsE);
            itemCount = dis.readInt();
            pointer.readFrom(dis);
            progress = dis.readInt();
            loadCellList(dis, events);
            eventCount = dis.readInt();
            loadCellList(dis, queueA);
            loadCellList(dis, queueB);
            stamp = dis.readLong();
            flags = dis.readInt();
        } catch (IOException e) {
            Utils.log(e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Returns the fields as big-endian DataOutputStream bytes, or null if a write throws
     * IOException. The 1000-byte size is only the buffer's starting capacity, and the buffer grows
     * as needed.
     */
    public byte[] save() {
        byte[] result = null;
        try {
            ByteArrayOutputStream bas = new ByteArrayOutputStream(1000);
            DataOutputStream dos = new DataOutputStream(bas);
            viewport.writeTo(dos);
            dos.writeInt(gameState);
            dos.writeLong(accumulatedTime);
            dos.writeBoolean(paused);
            dos.writeInt(world);
            dos.writeInt(difficulty);
            dos.writeInt(level);
            dos.writeInt(lives);
            dos.writeInt(score);
            dos.writeLong(bgOffset);
            dos.writeLong(elapsed);
            dos.writeInt(speed);
            dos.writeInt(speedDelta);
            cursor.writeTo(dos);
            dos.writeInt(stepCount);
            dos.writeInt(bonus);
            target.writeTo(dos);
            dos.writeInt(selectedIndex);
            dos.writeLong(tickCount);
            saveCellList(dos, pendingItems);
            saveCellList(dos, doneItems);
            saveCellArray(dos, tileSlotsA);
            saveCellArray(dos, tileSlotsB);
            saveCellArray(dos, tileSlotsC);
            saveCellArray(dos, tileSlotsD);
            saveCellArray(dos, tileSlotsE);
            dos.writeInt(itemCount);
            pointer.writeTo(dos);
            dos.writeInt(progress);
            saveCellList(dos, events);
            dos.writeInt(eventCount);
            saveCellList(dos, queueA);
            saveCellList(dos, queueB);
            dos.writeLong(stamp);
            dos.writeInt(flags);
            result = bas.toByteArray();
        } catch (IOException e) {
            Utils.log(e.toString());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Fills the first count existing slots in place, using the count stored before them. A count
     * below cells.length leaves the remaining slots unchanged; the count must not exceed
     * cells.length, since cells[i] is indexed directly.
     */
    public void loadCellArray(DataInputStream dis, SaveData[] cells) throws IOException {
        int count = dis.readInt();
        for (int i = 0; i < count; i++) {
            cells[i].readFrom(dis);
        }
    }

    /**
     * Writes cells.length and then every slot, so with the fixed array lengths the count read back
     * matches the array that load fills.
     */
    public void saveCellArray(DataOutputStream dos, SaveData[] cells) throws IOException {
        dos.writeInt(cells.length);
        for (int i = 0; i < cells.length; i++) {
            cells[i].writeTo(dos);
        }
    }

    /**
     * Clears v first and then appends count new SaveData objects, so earlier elements are dropped
     * rather than reused; a count of 0 leaves v empty.
     */
    public void loadCellList(DataInputStream dis, Vector v) throws IOException {
        v.removeAllElements();
        int count = dis.readInt();
        for (int i = 0; i < count; i++) {
            SaveData cell = new SaveData();
            cell.readFrom(dis);
            v.addElement(cell);
        }
    }

    public void saveCellList(DataOutputStream dos, Vector v) throws IOException {
        dos.writeInt(v.size());
        // Every element must be a SaveData, otherwise the cast throws ClassCastException, which
        // the IOException handler in save does not catch.
        for (int i = 0; i < v.size(); i++) {
            ((SaveData) v.elementAt(i)).writeTo(dos);
        }
    }
}
