/*
 * Checks that menu entry 8 ends the program: the MIDlet the emulator's bridge reports must stop
 * being Game.instance.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void exitInTheMenuEndsTheMidlet() {
		GameScreen screen = Phone.startToMenu();
		assertSame(Game.instance, MIDletBridge.getCurrentMIDlet());
		Phone.select(screen, 8);
		Phone.waitFor("the MIDlet to end", new Phone.Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != Game.instance;
			}
		});
	}
}
