/*
 * Checks the rules of Resources and Actor by calling their static methods straight from the test
 * thread, not through keys. The game is started once so its resources and level tables are loaded
 * before any test reads them.
 */
import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the jobs: paks, texts, the score table and how poses run. */
public class RulesTest {

	@BeforeClass
	public static void start() {
		Phone.startToMenu();
	}

	@Test
	public void aPakHasOnlyItsEntries() throws Exception {
		// Entry 18 of d.pak begins with a third of tileProps' length, and entry 19 must throw
		// IOException, so entries end at 18.
		assertEquals(LevelMap.tileProps.length / 3, Resources.readPakEntry("/d.pak", 18)[0]);
		try {
			Resources.readPakEntry("/d.pak", 19);
			fail("d.pak has 19 entries");
		} catch (IOException e) {
		}
	}

	@Test
	public void aTextBreaksItsLinesWhereItsFileSaysSo() {
		// The help text has real newlines and no backslash left; text 10 is empty.
		String help = Resources.getText((short) 37);
		assertTrue(help.indexOf('\n') > 0);
		assertEquals(-1, help.indexOf('\\'));
		assertEquals("", Resources.getText((short) 10));
	}

	@Test
	public void theTableKeepsTheBestFiveBestFirst() {
		// Six scores in mixed order, so the lowest, 10, drops out of a table of five.
		short[] scores = {30, 50, 40, 10, 20, 60};
		for (int i = 0; i < scores.length; ++i) {
			// The names are given with a trailing space that the table does not show.
			Resources.addHighScore(scores[i], "P" + scores[i] + " ");
		}
		assertEquals("P60\nP50\nP40\nP30\nP20", Resources.scoreNames());
		assertEquals("60\n50\n40\n30\n20", Resources.scoreValues());
		// 55 would come second, at index 1; 20 only equals the lowest kept score and does not
		// rank, giving -1.
		assertEquals(1, Resources.highScoreRank((short) 55));
		assertEquals(-1, Resources.highScoreRank((short) 20));
	}

	@Test
	public void aCountedPoseStaysOnItsLastFrameAndARepeatingOneStartsOver() {
		// A bare Actor made from constructor arguments, so no level state is involved.
		Actor gate = new Actor((byte) 16, (byte) 8, 0, 0, (byte) 0, (short) 0, (byte) 0, (short) 0, (short) 0, (short) 0, (byte) 0);
		// The last argument 1 plays the pose a counted number of times; animate returns true once
		// it has run.
		Actor.setAnimation(gate, (byte) 1, true, (byte) 1);
		assertFalse(Actor.animate(gate));
		assertFalse(Actor.animate(gate));
		// The third call reports the end, and later calls stay on frame 2 with height 2.
		assertTrue("the opening has run", Actor.animate(gate));
		assertTrue(Actor.animate(gate));
		assertEquals("stays open", 2, gate.frame);
		assertEquals("an open gate is low enough to pass", 2, gate.height);

		// With -1 the pose repeats: the third call goes back to frame 0 and height 80.
		Actor.setAnimation(gate, (byte) 1, true, (byte) -1);
		Actor.animate(gate);
		Actor.animate(gate);
		assertTrue(Actor.animate(gate));
		assertEquals("starts over", 0, gate.frame);
		assertEquals(80, gate.height);
	}
}
