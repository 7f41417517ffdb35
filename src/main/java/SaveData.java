/*
 * Holds one save record and moves it as a fixed binary layout: sixteen ints then three longs,
 * which is 16 * 4 + 3 * 8 = 88 bytes with DataOutputStream. writeTo and readFrom must keep the
 * same field order for a record to round-trip, and copyTo duplicates a record in memory.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SaveData {

	public int enemiesKilled = 0;
	public int coins = 0;
	/**
	 * Starts at Integer.MIN_VALUE rather than 0, as the three long fields start at Long.MIN_VALUE,
	 * so a record that was never filled differs from one holding zeros.
	 */
	public int ownerId = Integer.MIN_VALUE;
	public int id = 0;
	public int level = 0;
	public int ammo = 0;
	public int shots = 0;
	public int missiles = 0;
	public int kills = 0;
	public int bombs = 0;
	public int tries = 0;
	public int maxHp = 0;
	public int hits = 0;
	public int charges = 0;
	public int spread = 0;
	public int rockets = 0;

	public long timeStamp = Long.MIN_VALUE;

	public long lastSmokeTime = Long.MIN_VALUE;
	public long savedAt = Long.MIN_VALUE;

	/**
	 * Overwrites every field of sd, which must not be null; the order of assignments here differs
	 * from the stream order, which does not matter for a copy.
	 */
	public void copyTo(SaveData sd) {
		sd.ownerId = this.ownerId;
		sd.id = this.id;
		sd.level = this.level;
		sd.ammo = this.ammo;
		sd.enemiesKilled = this.enemiesKilled;
		sd.coins = this.coins;
		sd.shots = this.shots;
		sd.missiles = this.missiles;
		sd.kills = this.kills;
		sd.bombs = this.bombs;
		sd.tries = this.tries;
		sd.maxHp = this.maxHp;
		sd.hits = this.hits;
		sd.charges = this.charges;
		sd.spread = this.spread;
		sd.rockets = this.rockets;
		sd.timeStamp = this.timeStamp;
		sd.savedAt = this.savedAt;
		sd.lastSmokeTime = this.lastSmokeTime;
	}

	/**
	 * Reads in writeTo's order; a stream that ends early throws EOFException and leaves the fields
	 * read so far already replaced.
	 */
	public void readFrom(DataInputStream dis) throws IOException {
		this.ownerId = dis.readInt();
		this.id = dis.readInt();
		this.level = dis.readInt();
		this.ammo = dis.readInt();
		this.enemiesKilled = dis.readInt();
		this.coins = dis.readInt();
		this.shots = dis.readInt();
		this.missiles = dis.readInt();
		this.kills = dis.readInt();
		this.bombs = dis.readInt();
		this.tries = dis.readInt();
		this.maxHp = dis.readInt();
		this.hits = dis.readInt();
		this.charges = dis.readInt();
		this.spread = dis.readInt();
		this.rockets = dis.readInt();
		this.timeStamp = dis.readLong();
		this.lastSmokeTime = dis.readLong();
		this.savedAt = dis.readLong();
	}

	public void writeTo(DataOutputStream dos) throws IOException {
		dos.writeInt(this.ownerId);
		dos.writeInt(this.id);
		dos.writeInt(this.level);
		dos.writeInt(this.ammo);
		dos.writeInt(this.enemiesKilled);
		dos.writeInt(this.coins);
		dos.writeInt(this.shots);
		dos.writeInt(this.missiles);
		dos.writeInt(this.kills);
		dos.writeInt(this.bombs);
		dos.writeInt(this.tries);
		dos.writeInt(this.maxHp);
		dos.writeInt(this.hits);
		dos.writeInt(this.charges);
		dos.writeInt(this.spread);
		dos.writeInt(this.rockets);
		dos.writeLong(this.timeStamp);
		dos.writeLong(this.lastSmokeTime);
		dos.writeLong(this.savedAt);
	}
}
