import java.awt.image.BufferedImage;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** Starts the game in MicroEmulator's headless phone and presses its keys. */
final class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6;

	interface Condition {
		boolean holds();
	}

	/** Starts Game on a display of that width, 320 high. */
	static void start(int width) {
		Headless.main(new String[]{"--appclassloader", "system", "--resizableDevice", String.valueOf(width), "320", "Game"});
		waitFor("the game screen", new Condition() {
			public boolean holds() {
				return Game.display != null && Game.display.getCurrent() != null;
			}
		});
	}

	/** Starts the game and waits at the main menu. */
	static GameScreen startToMenu() {
		start(240);
		final GameScreen screen = screen();
		waitFor("the loading to end", new Condition() {
			public boolean holds() {
				return screen.loadStep == 3;
			}
		});
		tap('0');
		waitFor("the main menu", new Condition() {
			public boolean holds() {
				return screen.state == screen.stateMenu;
			}
		});
		return screen;
	}

	/** Moves the menu's selection to that text id with DOWN and selects it with FIRE. */
	static void select(final GameScreen screen, int item) {
		for (int i = 0; screen.currentMenu[screen.menuIndex] != item; ++i) {
			if (i > screen.currentMenu.length) throw new AssertionError("no item " + item + " in the menu");
			tap(DOWN);
		}
		tap(FIRE);
	}

	/** Goes to a menu: the pause menu from play, the main menu from the score and text screens. */
	static void toMenu(final GameScreen screen) {
		waitFor("a menu", new Condition() {
			public boolean holds() {
				if (screen.state == screen.stateLevelDone) {
					tap(FIRE);
				} else if (screen.state != screen.stateMenu && screen.state != screen.stateGameOver) {
					tap(SOFT);
				}
				return screen.state == screen.stateMenu;
			}
		});
	}

	/** From a menu, chooses New game (1) or Continue (3) and waits for play. */
	static void play(final GameScreen screen, int item) {
		select(screen, item);
		waitFor("play", new Condition() {
			public boolean holds() {
				return screen.state == screen.statePlay;
			}
		});
		sleep(300);
	}

	/** Saves that level with the player's lives, score and weapon through the game's own save, then continues it. */
	static void playLevel(final GameScreen screen, final byte level) {
		inGame(new Runnable() {
			public void run() {
				try {
					Resources.saveGame(GameScreen.player, level);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		play(screen, 3);
	}

	/** Runs the code in the game's own thread, between two updates, and waits for it. */
	static void inGame(final Runnable code) {
		final boolean[] done = new boolean[1];
		Game.display.callSerially(new Runnable() {
			public void run() {
				code.run();
				done[0] = true;
			}
		});
		waitFor("the game's thread", new Condition() {
			public boolean holds() {
				return done[0];
			}
		});
	}

	/** Puts the player at that column with its feet at y, which also makes it the spawn point. */
	static void teleport(final int column, final int y) {
		inGame(new Runnable() {
			public void run() {
				GameScreen.player.resetPosition(column * 40, y, false);
				GameScreen.centerCamera(column * 40, y);
			}
		});
		sleep(300);
	}

	/** The colour of a pixel of the phone's screen, as 0xRRGGBB. */
	static int pixel(int x, int y) {
		J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		return ((BufferedImage) image.getImage()).getRGB(x, y) & 0xFFFFFF;
	}

	/** Walks right until a cutscene trigger starts its cutscene. */
	static void walkIntoTheCutscene(final GameScreen screen) {
		holdUntil(RIGHT, "the cutscene", new Condition() {
			public boolean holds() {
				return screen.state == screen.stateCutscene;
			}
		});
	}

	/** Pages through the cutscene's dialog until play goes on. */
	static void finishCutscene(final GameScreen screen) {
		waitFor("the end of the cutscene", new Condition() {
			public boolean holds() {
				if (GameScreen.cutscenePhase == 4) tap(DOWN);
				return screen.state != screen.stateCutscene;
			}
		});
	}

	static GameScreen screen() {
		return (GameScreen) Game.display.getCurrent();
	}

	static void press(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
	}

	static void release(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
	}

	static void tap(int key) {
		press(key);
		release(key);
		sleep(150);
	}

	/** Holds the key down for that many milliseconds. */
	static void hold(int key, int millis) {
		press(key);
		sleep(millis);
		release(key);
		sleep(150);
	}

	/** Holds the key down until the condition holds. */
	static void holdUntil(int key, String what, Condition condition) {
		press(key);
		try {
			waitFor(what, condition);
		} finally {
			release(key);
			sleep(150);
		}
	}

	static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void waitFor(String what, Condition condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			sleep(20);
		}
	}
}
