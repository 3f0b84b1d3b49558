/*
 * Checks the start, the menu moves and pausing by pressing the phone's keys on one shared headless
 * game started for the class. Each test returns to a menu first. The pause test also hides the
 * game by showing another Displayable on the game's thread, then shows the game again.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start, the menus and the pause menu, played through the keys. */
public class StartTest {

	static GameScreen screen;

	@BeforeClass
	public static void start() {
		screen = Phone.startToMenu();
	}

	@Test
	public void loadingEndsAtTheMainMenu() {
		// Loading ends with the main menu current and the splash image released.
		assertSame(screen.mainMenu, screen.currentMenu);
		assertNotNull(GameScreen.player);
		assertNull("the splash is freed at the menu", Resources.splashImage);
	}

	@Test
	public void menuWrapsAndOptionsBackReturnsToTheMenuItCameFrom() {
		Phone.toMenu(screen);
		byte[] menu = screen.currentMenu;
		while (screen.menuIndex != 0) Phone.tap(Phone.DOWN);
		Phone.tap(Phone.UP);
		assertEquals(menu.length - 1, screen.menuIndex);
		Phone.tap(Phone.DOWN);
		assertEquals(0, screen.menuIndex);
		// Back (20) from options returns to the same menu array it left.
		Phone.select(screen, 14);
		assertSame(screen.optionsMenu, screen.currentMenu);
		Phone.select(screen, 20);
		assertSame(menu, screen.currentMenu);
	}

	@Test
	public void softKeyAndHidingPauseThePlayAndResumeGoesOn() {
		Phone.toMenu(screen);
		Phone.play(screen, 1);
		Phone.tap(Phone.SOFT);
		assertEquals(screen.stateMenu, screen.state);
		assertSame(screen.pauseMenu, screen.currentMenu);
		Phone.play(screen, 2);

		Phone.inGame(new Runnable() {
			public void run() {
				// Showing another Displayable hides the game, which must then go to the pause
				// menu.
				Game.display.setCurrent(new Form("a call"));
			}
		});
		Phone.waitFor("the pause menu", new Phone.Condition() {
			public boolean holds() {
				return screen.state == screen.stateMenu;
			}
		});
		// The game is shown again from the test thread.
		Game.display.setCurrent(screen);
		Phone.sleep(300);
		Phone.play(screen, 2);
		int x = GameScreen.player.posX;
		// Holding RIGHT for half a second after Resume must move the player.
		Phone.hold(Phone.RIGHT, 500);
		assertTrue("play goes on after Resume", GameScreen.player.posX > x);
	}
}
