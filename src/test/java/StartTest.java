import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

	@Test
	public void loadingShowsPressZeroThenTheMenu() {
		GameScreen screen = Phone.startToMenu();
		assertEquals(screen.mainMenu, screen.currentMenu);
	}
}
