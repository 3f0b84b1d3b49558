import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/*
 * Game.java — The MIDlet: starts the game screen and ends the program
 */
public final class Game extends MIDlet {

	public static Game instance;
	public static Display display;

	protected final void startApp() throws MIDletStateChangeException {
		// Called again after a pause, when the screen is already running.
		if (display != null) return;
		instance = this;
		display = Display.getDisplay(this);
		Resources.version = getAppProperty("MIDlet-Version");
		try {
			// The loading screen shows texts before its own steps read them.
			Resources.loadTexts("tsbase", (byte) 5);
		} catch (Exception e) {
			throw new MIDletStateChangeException(e.toString());
		}
		display.setCurrent(new GameScreen());
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
		Resources.stopSound();
	}

	public final void quit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
