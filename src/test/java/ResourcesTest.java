/*
 * Checks what Resources loads and keeps and how GameScreen shows it, through the phone's keys and
 * reflection. One headless game is started for the whole class and left at the main menu. Each
 * test first returns to a menu, because all tests share the screen and the static settings.
 * Private fields of GameScreen and ProgressBar are opened with setAccessible to read the loading
 * bar and the page shown.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** Texts, settings, the text screens and the reload after an error. */
public class ResourcesTest {

	/**
	 * All tests share this screen, which is set once in start.
	 */
	static GameScreen screen;

	@BeforeClass
	public static void start() {
		screen = Phone.startToMenu();
	}

	@Test
	public void loadingFillsItsBarAndReadsTheTexts() throws Exception {
		// progressBar is static, so get(null) reads it; percent is an int field of the bar.
		Field bar = GameScreen.class.getDeclaredField("progressBar");
		Field percent = ProgressBar.class.getDeclaredField("percent");
		bar.setAccessible(true);
		percent.setAccessible(true);
		assertEquals(100, percent.getInt(bar.get(null)));
		assertEquals("Loading...", Resources.getText((short) 25));
		assertEquals("Press 0 to start", Resources.getText((short) 24));
		assertEquals("Summit", Resources.getText((short) 87));
	}

	@Test
	public void optionsToggleVibrationSoundAndHints() {
		Phone.toMenu(screen);
		// Text id 14 opens the options menu; 15, 16 and 17 toggle vibration, sound and hints, and
		// 20 goes back.
		Phone.select(screen, 14);
		// The settings are read once the options menu is open, so the checks compare against
		// whatever earlier tests left.
		boolean vibration = Resources.vibrationOn, sound = Resources.soundOn, hints = Resources.hintsOn;
		Phone.select(screen, 15);
		Phone.select(screen, 16);
		Phone.select(screen, 17);
		assertEquals(!vibration, Resources.vibrationOn);
		assertEquals(!sound, Resources.soundOn);
		assertEquals(!hints, Resources.hintsOn);
		// Only sound and hints are toggled back; vibration stays flipped.
		Phone.select(screen, 16);
		Phone.select(screen, 17);
		assertEquals(sound, Resources.soundOn);
		assertEquals(hints, Resources.hintsOn);
		Phone.select(screen, 20);
	}

	@Test
	public void helpPagesOnAndAboutNamesTheVersion() {
		Phone.toMenu(screen);
		Phone.select(screen, 6);
		assertEquals(screen.stateText, screen.state);
		assertEquals(Resources.getText((short) 37), screen.text);
		Phone.sleep(200);
		// DOWN and keys 6 and 8 must each move textStart to a new page.
		int[] keys = {Phone.DOWN, '6', '8'};
		for (int i = 0; i < keys.length; ++i) {
			String page = pageStart();
			Phone.tap(keys[i]);
			Phone.sleep(200);
			assertFalse("key " + keys[i] + " turns the page", page.equals(pageStart()));
		}
		Phone.tap(Phone.FIRE);
		assertEquals(screen.stateMenu, screen.state);
		Phone.select(screen, 5);
		// The About text starts with text 0, a newline, text 23 and then Resources.version.
		assertTrue(screen.text.startsWith(Resources.getText((short) 0) + "\n" + Resources.getText((short) 23) + Resources.version));
		Phone.tap(Phone.SOFT);
		assertEquals(screen.stateMenu, screen.state);
	}

	@Test
	public void aHintSignShowsNothingWhileHintsAreOff() {
		Phone.toMenu(screen);
		Phone.select(screen, 14);
		// Hints are off for this walk and are turned back on at the end for the tests that follow.
		Phone.select(screen, 17);
		assertFalse(Resources.hintsOn);
		Phone.select(screen, 20);
		Phone.play(screen, 1);
		final Actor sign = LevelMap.findObject((byte) 4, (byte) 27);
		Phone.holdUntil(Phone.RIGHT, "a walk past the sign", new Phone.Condition() {
			public boolean holds() {
				return GameScreen.player.posX > sign.posX + sign.width;
			}
		});
		// Walking past the sign with hints off leaves its used flag false.
		assertFalse(sign.used);
		Phone.toMenu(screen);
		Phone.select(screen, 14);
		Phone.select(screen, 17);
		Phone.select(screen, 20);
		assertTrue(Resources.hintsOn);
	}

	@Test
	public void anErrorInTheLoopReloadsTheGame() {
		Phone.toMenu(screen);
		Phone.play(screen, 1);
		Phone.inGame(new Runnable() {
			public void run() {
				// The test expects a null companion to raise an error in the game loop, answered
				// by a reload that ends at load step 3 with companion and hudImage set again.
				GameScreen.companion = null;
			}
		});
		Phone.waitFor("the reload", new Phone.Condition() {
			public boolean holds() {
				return screen.state == screen.stateLoading && screen.loadStep == 3;
			}
		});
		assertNotNull(GameScreen.companion);
		assertNotNull(Resources.hudImage);
		// Key 0 leaves the loading screen for the menu, as at the start.
		Phone.tap('0');
		Phone.waitFor("the menu", new Phone.Condition() {
			public boolean holds() {
				return screen.state == screen.stateMenu;
			}
		});
	}

	/** The first characters of the text page shown, read through the screen's drawing. */
	static String pageStart() {
		try {
			// textStart is private and static; the page shown starts at that index of screen.text.
			Field start = GameScreen.class.getDeclaredField("textStart");
			start.setAccessible(true);
			return screen.text.substring(start.getInt(null));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
