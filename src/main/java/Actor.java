import javax.microedition.lcdui.Image;

/*
 * Actor.java — One sprite: its place, size, animation and the values its kind reads
 */
public class Actor {

	// === Animation tables, filled by LevelMap.loadLayout ===
	/** Frame numbers of each kind's poses: frameData[kind][pose][i] */
	public static byte[][][] frameData;
	/** Five shorts per frame: source x, source bottom, width, height, x offset */
	public static short[] frameRects;
	/** Each kind's first short in frameRects */
	public static short[] frameRectStart;

	// === Place and size; posY is the feet line ===
	public int posX;
	public int posY;
	public int homeX;
	public int homeY;
	public int spawnX;
	public int spawnY;
	public short width;
	public short height;
	public byte dir;
	public byte lastDir;

	// === Drawing ===
	public byte kind;
	public Image image;
	public byte pose;
	public byte frame;
	public byte frameIndex;
	/** Runs of the pose left to play; -1 repeats without end */
	public byte loops;
	public boolean active;
	public boolean visible;

	// === State ===
	public byte action;
	public byte phase;
	public boolean animationEnded;
	public boolean dead;
	public boolean used;
	public short timer;
	public short hitTimer;
	public short hitTime;
	public short range;

	// === Values from the level record ===
	public byte motion;
	public byte initialState;
	public byte behavior;
	public short speed;
	public byte param;
	public byte linkId;
	public short pathStart;
	public short pathEnd;
	public short interval;
	public short duration;
	public byte spriteData;
	public byte[] script;
	public short health;
	public short maxHealth;
	public short damage;
	public short points;
	public byte dropKind;

	public Actor(byte kind, byte image, int x, int y, byte motion, short speed, byte value, short pathStart, short pathEnd, short interval, byte flags) {
		init(kind, image, x, y, motion, speed, value, pathStart, pathEnd, interval, flags);
	}

	/*
	 * image indexes Resources.spriteImages, speed is in tenths of a pixel per update, value is both
	 * param and health (each point of it worth ten points of score), pathStart and pathEnd are tile
	 * indices of the route, interval is the gap between shots in updates and flags is spriteData
	 * and the kind dropped.
	 */
	public final void init(byte kind, byte image, int x, int y, byte motion, short speed, byte value, short pathStart, short pathEnd, short interval, byte flags) {
		this.kind = kind;
		this.image = Resources.spriteImages[image];
		posX = homeX = spawnX = x;
		posY = homeY = spawnY = y;
		dir = lastDir = 1;
		this.motion = motion;
		this.speed = speed;
		param = value;
		health = maxHealth = value;
		points = (short) (value * 10);
		// The boss's blow always ends the player's health; other sprites take two per hit.
		damage = (short) (kind == 6 ? 10 : 2);
		this.pathStart = pathStart;
		this.pathEnd = pathEnd;
		this.interval = interval;
		spriteData = dropKind = flags;
		active = true;
		visible = false;
		used = false;
		dead = false;
		animationEnded = false;
		timer = 0;
		hitTimer = -1;
		linkId = -1;
		script = null;
		setAnimation(this, (byte) 0, true, (byte) -1);
	}

	/** Moves to x, y and keeps the old place in homeX and homeY. */
	public final void setPosition(int x, int y) {
		homeX = posX;
		homeY = posY;
		posX = x;
		posY = y;
	}

	/** One value of a frame: 0 source x, 1 source bottom, 2 width, 3 height, 4 x offset. */
	public static final short frameInfo(byte kind, byte frame, int i) {
		return frameRects[frameRectStart[kind] + frame * 5 + i];
	}

	public static final void setAnimation(Actor a, byte pose, boolean restart, byte loops) {
		if (restart || a.pose != pose) {
			a.frameIndex = 0;
		}
		a.pose = pose;
		a.loops = loops;
		showFrame(a);
	}

	/**
	 * Steps to the next frame of the pose. Returns true when the sequence has run to its end: a
	 * repeating pose starts over, a counted one stays on its last frame once its runs are used.
	 */
	public static final boolean animate(Actor a) {
		boolean ended = false;
		if (a.frameIndex + 1 < frameData[a.kind][a.pose].length) {
			++a.frameIndex;
		} else {
			ended = true;
			if (a.loops > 0) --a.loops;
			if (a.loops != 0) a.frameIndex = 0;
		}
		showFrame(a);
		return ended;
	}

	// The collision box is the size of the frame shown.
	private static final void showFrame(Actor a) {
		byte[] sequence = frameData[a.kind][a.pose];
		if (a.frameIndex >= sequence.length) a.frameIndex = 0;
		a.frame = sequence[a.frameIndex];
		a.width = frameInfo(a.kind, a.frame, 2);
		a.height = frameInfo(a.kind, a.frame, 3);
	}
}
