/*
 * Physics.java — What every sprite other than the player does in one update
 */
public final class Physics {

	/** The enemies' shots */
	public static Actor[] projectiles = new Actor[4];

	public static final void reset() {
		for (int i = 0; i < projectiles.length; ++i) {
			projectiles[i] = null;
		}
	}

	/** Moves the sprite by its kind and returns what Actor.animate says of its pose. */
	public static final boolean move(Actor a) {
		if (a.kind == 1) {
			follow(a, GameScreen.player);
		} else if (a.kind >= 4 && a.kind <= 11) {
			moveEnemy(a);
		} else if (a.kind >= 12 && a.kind <= 14) {
			movePlatform(a);
		} else if (a.kind == 19 && a.health <= 0) {
			a.active = false;
			a.visible = false;
		} else if (a.kind == 34) {
			// Shots fly 16 pixels an update until range from where they left.
			a.setPosition(a.posX + a.dir * 16, a.posY);
			if (Math.abs(a.posX - a.spawnX) > a.range) {
				a.active = false;
				a.visible = false;
			}
		}
		boolean ended = Actor.animate(a);
		// Effects play once.
		if (ended && (a.kind == 31 || a.kind == 32)) {
			a.visible = false;
		}
		return ended;
	}

	// The companion floats behind the player's head, closing a quarter of the gap each update.
	private static final void follow(Actor a, Actor player) {
		int targetX = player.posX - player.lastDir * 30;
		int targetY = player.posY - player.height - 10;
		a.setPosition(a.posX + (targetX - a.posX) / 4, a.posY + (targetY - a.posY) / 4);
		byte pose = (byte) (player.posX >= a.posX ? 0 : 1);
		if (a.pose != pose) Actor.setAnimation(a, pose, true, (byte) -1);
	}

	private static final void moveEnemy(Actor a) {
		Actor player = GameScreen.player;
		int dx = player.posX - a.posX;
		if (a.motion != 0) {
			int step = a.speed / 10;
			int front = a.dir == 1 ? a.posX + a.width + step : a.posX - step;
			// A wall or water ahead, no floor ahead, or the end of its route turns it.
			boolean turn = isSolid(front, a.posY - (a.height >> 1)) || LevelMap.getTileKind(LevelMap.tiles[LevelMap.pixelToIndex(front, a.posY)]) == 3;
			if (a.pathEnd != 0) {
				turn = turn || a.dir == 1 && front > LevelMap.indexToX(a.pathEnd) + 40 || a.dir == -1 && front < LevelMap.indexToX(a.pathStart);
			}
			if (turn) {
				a.dir = (byte) -a.dir;
			} else {
				a.setPosition(a.posX + a.dir * step, a.posY);
			}
		} else if (a.behavior == 1) {
			// A shooter that stands turns to the player.
			a.dir = (byte) (dx > 0 ? 1 : -1);
		} else {
			return;
		}
		a.lastDir = a.dir;
		byte pose = (byte) (a.dir == 1 ? 0 : 1);
		if (a.pose != pose) Actor.setAnimation(a, pose, true, (byte) -1);
		// Shooters fire at a player in front of them, nearer than a screen and at their height.
		if (a.behavior == 1 && a.damage > 0 && ++a.timer >= a.interval && Math.abs(dx) < GameScreen.screenWidth && Math.abs(player.posY - a.posY) < 40 && dx > 0 == (a.dir == 1)) {
			a.timer = 0;
			for (int i = 0; i < projectiles.length; ++i) {
				if (projectiles[i] == null || !projectiles[i].active) {
					Actor shot = projectiles[i] = new Actor((byte) 34, (byte) 2, a.posX + (a.width >> 1), a.posY - (a.height >> 1), (byte) 0, (short) 0, (byte) 0, (short) 0, (short) 0, (short) 0, a.kind);
					shot.dir = a.dir;
					shot.range = (short) GameScreen.screenWidth;
					shot.damage = a.damage;
					shot.visible = true;
					Actor.setAnimation(shot, (byte) (shot.dir == 1 ? 0 : 3), true, (byte) -1);
					Resources.playSound(20);
					break;
				}
			}
		}
	}

	private static final boolean isSolid(int x, int y) {
		byte kind = LevelMap.getTileKind(LevelMap.tiles[LevelMap.pixelToIndex(x, y)]);
		return kind == 0 || kind == 2;
	}

	/*
	 * motion 1 goes back and forth between the route's ends, 3 goes to its end and 4 to its
	 * start, then stops; 0 stands still.
	 */
	private static final void movePlatform(Actor a) {
		if (a.motion != 1 && a.motion != 3 && a.motion != 4) return;
		boolean toStart = a.motion == 4 || a.motion == 1 && a.dir == -1;
		short target = toStart ? a.pathStart : a.pathEnd;
		int dx = LevelMap.indexToX(target) - a.posX;
		int dy = LevelMap.indexToY(target) - a.posY;
		int step = a.speed / 10;
		if (dx == 0 && dy == 0) {
			if (a.motion == 1) a.dir = (byte) -a.dir;
			return;
		}
		a.setPosition(a.posX + clamp(dx, step), a.posY + clamp(dy, step));
	}

	private static final int clamp(int value, int limit) {
		return value > limit ? limit : value < -limit ? -limit : value;
	}
}
