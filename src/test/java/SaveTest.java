/*
 * Checks the saved game, Continue and the high scores through the keys, reading the record stores
 * save and scores directly to see what was written. One game is started for the class, and player
 * is the GameScreen.player object the game itself updates. Game over is reached by setting score
 * and lives on the game's thread and walking into a pit; name entry and the table are driven with
 * taps.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The saved game, Continue and the high scores, kept in the phone's record store. */
public class SaveTest {

	static GameScreen screen;
	static PlayerCharacter player;

	@BeforeClass
	public static void start() {
		screen = Phone.startToMenu();
		player = GameScreen.player;
	}

	/**
	 * This returns record 1 of the named store, opened without creating it, and closes the store
	 * even if the read throws.
	 */
	static byte[] record(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			return rs.getRecord(1);
		} finally {
			rs.closeRecordStore();
		}
	}

	@Test
	public void continueWithNothingSavedStartsANewGameAndSavesLevel1() throws Exception {
		Phone.toMenu(screen);
		try {
			// Deleting a store that is not there throws, and the catch ignores it, so either way
			// the test starts with nothing saved.
			RecordStore.deleteRecordStore("save");
		} catch (Exception e) {
		}
		Phone.play(screen, 3);
		assertEquals(1, GameScreen.level);
		assertEquals(3, player.lives);
		// The first byte of the save record is the level.
		assertEquals(1, record("save")[0]);
	}

	@Test
	public void continueResumesTheSavedLevelLivesScoreAndWeapon() {
		Phone.toMenu(screen);
		Phone.play(screen, 1);
		Phone.teleport(16, 320);
		// Walking right from column 16 picks up the star, which raises weaponLevel to 1.
		Phone.holdUntil(Phone.RIGHT, "the star", new Phone.Condition() {
			public boolean holds() {
				return player.weaponLevel == 1;
			}
		});
		Phone.teleport(11, 320);
		Phone.sleep(200);
		Phone.toMenu(screen);
		// The save taken here holds level 5 with the score and weapon earned on level 1.
		Phone.playLevel(screen, (byte) 5);
		assertEquals(5, GameScreen.level);
		Phone.toMenu(screen);
		// A restart gives a fresh player.
		Phone.inGame(new Runnable() {
			public void run() {
				player.resetValues();
			}
		});
		// Continue restores level, score and weapon from the record, not from the reset player;
		// lives are 3 either way.
		Phone.play(screen, 3);
		assertEquals(5, GameScreen.level);
		assertEquals(8, player.score);
		assertEquals(1, player.weaponLevel);
		assertEquals(3, player.lives);
	}

	@Test
	public void aRankingScoreAsksForANameAndTheTableKeepsIt() throws Exception {
		gameOverWithScore((short) 40);
		Phone.waitFor("the name entry", new Phone.Condition() {
			public boolean holds() {
				return screen.state == screen.stateNameEntry;
			}
		});
		// These taps leave the cursor at 1, and SOFT then stores the name as B.
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.FIRE);
		Phone.tap(Phone.UP);
		Phone.tap(Phone.UP);
		Phone.tap(Phone.RIGHT);
		Phone.tap(Phone.LEFT);
		assertEquals(1, GameScreen.nameCursor);
		Phone.tap(Phone.SOFT);
		assertEquals(screen.stateScores, screen.state);
		assertTrue(Resources.scoreNames().startsWith("B\n"));
		assertTrue(Resources.scoreValues().startsWith("40\n"));
		// The name appears in record 1 of scores, after its first byte.
		assertTrue("kept in the record store", new String(record("scores"), "UTF-8").indexOf("B") > 0);
		Phone.tap(Phone.SOFT);
		assertEquals(screen.stateMenu, screen.state);
	}

	@Test
	public void aScoreThatDoesNotRankGoesStraightToTheTable() {
		// A zero score does not rank, so game over skips name entry.
		gameOverWithScore((short) 0);
		Phone.waitFor("the table", new Phone.Condition() {
			public boolean holds() {
				return screen.state == screen.stateScores;
			}
		});
		// The table screen shows the names text.
		assertEquals(Resources.scoreNames(), screen.text);
		Phone.tap(Phone.SOFT);
	}

	@Test
	public void theLevel17EndingShowsTheTableAndProgressStartsOver() throws Exception {
		Phone.toMenu(screen);
		Phone.play(screen, 1);
		Phone.toMenu(screen);
		// Level 17 is saved and continued, and walking right from column 11 enters its cutscene.
		Phone.playLevel(screen, (byte) 17);
		Phone.teleport(11, 320);
		Phone.walkIntoTheCutscene(screen);
		Phone.finishCutscene(screen);
		Phone.waitFor("the table", new Phone.Condition() {
			public boolean holds() {
				return screen.state == screen.stateScores;
			}
		});
		Phone.tap(Phone.SOFT);
		assertEquals(screen.stateMenu, screen.state);
		// The ending puts level 1 back in the save, so Continue starts on level 1.
		assertEquals(1, record("save")[0]);
		Phone.play(screen, 3);
		assertEquals(1, GameScreen.level);
		// the next game's table, from the pause menu, leaves its progress
		Phone.toMenu(screen);
		Phone.playLevel(screen, (byte) 2);
		Phone.toMenu(screen);
		// Text id 4 opens the table from the pause menu; leaving it keeps level 2 both saved and
		// in play.
		Phone.select(screen, 4);
		Phone.tap(Phone.SOFT);
		assertEquals(2, record("save")[0]);
		assertEquals(2, GameScreen.level);
	}

	/** Plays a new game to its end with that score: the last life falls into the pit. */
	static void gameOverWithScore(final short score) {
		Phone.toMenu(screen);
		Phone.play(screen, 1);
		Phone.inGame(new Runnable() {
			public void run() {
				player.score = score;
				player.lives = 1;
			}
		});
		// Walking left from column 13 falls into the pit, and action 8 marks the fall.
		Phone.teleport(13, 320);
		Phone.holdUntil(Phone.LEFT, "the fall into the pit", new Phone.Condition() {
			public boolean holds() {
				return player.action == 8;
			}
		});
		Phone.waitFor("game over", new Phone.Condition() {
			public boolean holds() {
				return screen.state == screen.stateGameOver;
			}
		});
	}
}
