import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One object of the game scene: the ship, a shot, an enemy, the bonus, the super boss or an
 * effect.
 */
public class GameObject {

	/**
	 * id of the object that fired this one. Integer.MIN_VALUE means no owner.
	 */
	public int ownerId = Integer.MIN_VALUE;
	public int id = 0;
	public int kind = 0;
	public int type = 0;
	public int x = 0;
	public int y = 0;
	public int dx = 0;
	public int dy = 0;
	public int hp = 0;
	public int maxHp = 0;
	public int shotCount = 0;
	public int weapon = 0;
	public int weaponLevel = 0;
	public int timer = 0;

	/**
	 * Long.MIN_VALUE marks an unset time. It is written and read back unchanged.
	 */
	public long spawnTime = Long.MIN_VALUE;

	/**
	 * Game times of the last smoke puff GameScreen.updateSmoke gave off and of the last shot.
	 */
	public long lastSmokeTime = Long.MIN_VALUE;
	public long lastFireTime = Long.MIN_VALUE;

	/**
	 * Any new field must be added here and at the same position in both readFrom and writeTo.
	 */
	public void copyTo(GameObject o) {
		o.ownerId = this.ownerId;
		o.id = this.id;
		o.kind = this.kind;
		o.type = this.type;
		o.x = this.x;
		o.y = this.y;
		o.dx = this.dx;
		o.dy = this.dy;
		o.hp = this.hp;
		o.maxHp = this.maxHp;
		o.shotCount = this.shotCount;
		o.weapon = this.weapon;
		o.weaponLevel = this.weaponLevel;
		o.timer = this.timer;
		o.spawnTime = this.spawnTime;
		o.lastFireTime = this.lastFireTime;
		o.lastSmokeTime = this.lastSmokeTime;
	}

	/**
	 * The read order must match writeTo exactly: 14 ints, then 3 longs, 80 bytes in all. A short
	 * stream throws EOFException, and fields read before it are already overwritten.
	 */
	public void readFrom(DataInputStream dis) throws IOException {
		this.ownerId = dis.readInt();
		this.id = dis.readInt();
		this.kind = dis.readInt();
		this.type = dis.readInt();
		this.x = dis.readInt();
		this.y = dis.readInt();
		this.dx = dis.readInt();
		this.dy = dis.readInt();
		this.hp = dis.readInt();
		this.maxHp = dis.readInt();
		this.shotCount = dis.readInt();
		this.weapon = dis.readInt();
		this.weaponLevel = dis.readInt();
		this.timer = dis.readInt();
		this.spawnTime = dis.readLong();
		this.lastSmokeTime = dis.readLong();
		this.lastFireTime = dis.readLong();
	}

	public void writeTo(DataOutputStream dos) throws IOException {
		dos.writeInt(this.ownerId);
		dos.writeInt(this.id);
		dos.writeInt(this.kind);
		dos.writeInt(this.type);
		dos.writeInt(this.x);
		dos.writeInt(this.y);
		dos.writeInt(this.dx);
		dos.writeInt(this.dy);
		dos.writeInt(this.hp);
		dos.writeInt(this.maxHp);
		dos.writeInt(this.shotCount);
		dos.writeInt(this.weapon);
		dos.writeInt(this.weaponLevel);
		dos.writeInt(this.timer);
		dos.writeLong(this.spawnTime);
		dos.writeLong(this.lastSmokeTime);
		dos.writeLong(this.lastFireTime);
	}
}
