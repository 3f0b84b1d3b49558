/*
 * Starts the game on a display only 120 wide and checks that it shows the unsupported-display
 * message, starting with text 0, instead of loading. FIRE on that message must end the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class UnsupportedDisplayTest {

	@Test
	public void aDisplay120WideShowsTheMessageAndFireQuits() {
		Phone.start(120);
		final GameScreen screen = Phone.screen();
		Phone.waitFor("the message", new Phone.Condition() {
			public boolean holds() {
				return screen.text != null;
			}
		});
		assertEquals(screen.stateUnsupported, screen.state);
		assertTrue(screen.text.startsWith(Resources.getText((short) 0)));
		assertTrue(screen.text.indexOf("Normal size display") > 0);
		Phone.tap(Phone.FIRE);
		Phone.waitFor("the MIDlet to end", new Phone.Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != Game.instance;
			}
		});
	}
}
