import org.junit.Before;
import org.junit.BeforeClass;

/** Starts the game once for the test class and a new game before each test. */
abstract class FromNewGame {

	static GameScreen screen;
	static PlayerCharacter player;

	@BeforeClass
	public static void start() {
		screen = Phone.startToMenu();
	}

	@Before
	public void newGame() {
		Phone.toMenu(screen);
		Phone.play(screen, 1);
		player = GameScreen.player;
	}
}
