/*
 * Draws a loading bar as a dark box of the full size with a blue part width * percent / 100 pixels
 * wide; reset sets the percent as given, and advance adds to it up to 100.
 */
import javax.microedition.lcdui.Graphics;

/*
 * ProgressBar.java — A bar that fills from 0 to 100 percent
 */
public final class ProgressBar {

	private int x;
	private int y;
	private int width;
	private int height;
	private int percent;

	public ProgressBar(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public final void reset(int percent) {
		this.percent = percent;
	}

	public final void advance(int percent) {
		this.percent = Math.min(100, this.percent + percent);
	}

	public final void draw(Graphics g) {
		g.setColor(0x333333);
		g.fillRect(x, y, width, height);
		g.setColor(0x66CCFF);
		// For a bar 120 wide at 50 percent, the blue part is 120 * 50 / 100 = 60 pixels.
		g.fillRect(x, y, width * percent / 100, height);
	}
}
