import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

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
