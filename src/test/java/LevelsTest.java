/*
 * Plays level 1 by teleporting to a column, holding keys and polling conditions on the shared
 * screen and player, to check pickups, the feather, signs, the cutscene, the exit and the loading
 * of every level. FromNewGame starts a new game before each test, so no test depends on what an
 * earlier one picked up or used.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The levels and what lies in them, played from a new game on level 1. */
public class LevelsTest extends FromNewGame {

	@Test
	public void everyLevelLoadsAndDrawsItsTiles() {
		// The 17 levels match the 17 entries of Resources.levelThemes.
		for (byte n = 1; n <= 17; ++n) {
			Phone.toMenu(screen);
			Phone.playLevel(screen, n);
			assertEquals(n, GameScreen.level);
			// The map must hold one tile for each column of each 40-pixel row.
			assertEquals(LevelMap.tileCount, LevelMap.columns * (LevelMap.mapHeight / 40));
			assertEquals("level " + n + " starts at its start", player.spawnX, player.posX);
			// The exit may be either of two object kinds, 29 or 30.
			assertTrue("level " + n + " has its exit", LevelMap.findObject((byte) 4, (byte) 29) != null || LevelMap.findObject((byte) 4, (byte) 30) != null);
			// Samples a screen pixel 12 pixels right of the player's posX and 20 below its feet,
			// which is world position minus camera.
			int floor = Phone.pixel(player.posX - GameScreen.cameraX + 12, player.posY - GameScreen.cameraY + 20);
			int r = floor >> 16, g = floor >> 8 & 255, b = floor & 255;
			// The floor's pixel must have more red than green and more green than blue.
			assertTrue("level " + n + " draws its floor: " + Integer.toHexString(floor), r > g && g > b);
		}
	}

	@Test
	public void healthRefillsAndTheWeaponUpgrades() {
		Phone.inGame(new Runnable() {
			public void run() {
				// With health at 1, reaching maxPower can only come from the heart.
				player.health = 1;
			}
		});
		Phone.teleport(5, 320);
		Phone.holdUntil(Phone.RIGHT, "the heart", new Phone.Condition() {
			public boolean holds() {
				return player.health == PlayerCharacter.maxPower;
			}
		});
		Phone.teleport(16, 320);
		Phone.holdUntil(Phone.RIGHT, "the star", new Phone.Condition() {
			public boolean holds() {
				return player.weaponLevel == 1;
			}
		});
		// After the star, weaponLevel 1 goes with rank 2.
		assertEquals(2, player.rank);
	}

	@Test
	public void threeCoinsGiveALifeAndTheFlashMessage() {
		Phone.teleport(8, 240);
		Phone.holdUntil(Phone.RIGHT, "two coins", new Phone.Condition() {
			public boolean holds() {
				// Two coins give 16 points, 8 each.
				return player.score == 16;
			}
		});
		assertEquals(3, player.lives);
		Phone.teleport(11, 320);
		Phone.sleep(200);
		// The third coin, at column 11, adds a life, empties the pickup count and shows text 26.
		assertEquals(4, player.lives);
		assertEquals(0, player.pickups);
		assertEquals(Resources.getText((short) 26), GameScreen.flashMessage);
		assertTrue(GameScreen.messageTimer > 0);
	}

	@Test
	public void flightLastsAndItsItemComesBack() {
		// The feather is found before the pickup so the same object can be watched as used turns
		// true and back to false.
		final Actor feather = LevelMap.findObject((byte) 3, (byte) 22);
		Phone.teleport(42, 320);
		Phone.holdUntil(Phone.RIGHT, "the feather", new Phone.Condition() {
			public boolean holds() {
				return player.action == 18;
			}
		});
		assertTrue(feather.used);
		Phone.holdUntil(Phone.UP, "the flight up", new Phone.Condition() {
			public boolean holds() {
				return player.posY < 320;
			}
		});
		Phone.hold(Phone.RIGHT, 1000);
		// A second of holding right keeps the flight going as action 18.
		assertEquals(18, player.action);
		Phone.waitFor("the flight to end", new Phone.Condition() {
			public boolean holds() {
				return player.action == 0;
			}
		});
		Phone.waitFor("the feather to come back", new Phone.Condition() {
			public boolean holds() {
				return !feather.used;
			}
		});
	}

	@Test
	public void collectablesCountAndTheCheckpointMovesTheRespawn() {
		// Level 1 needs two collectables: the gem at column 41 and the one the enemy drops.
		assertEquals(2, PlayerCharacter.collectables);
		pickTheGem();
		Phone.teleport(28, 320);
		Phone.holdUntil(Phone.RIGHT, "the checkpoint", new Phone.Condition() {
			public boolean holds() {
				// The checkpoint moves the respawn to column 30, at 1200 pixels.
				return player.spawnX == 30 * 40;
			}
		});
	}

	/** Picks up the kind 24 lying at column 41, counted on the HUD. */
	static void pickTheGem() {
		// Starts one column left of the gem and walks right into it.
		Phone.teleport(40, 320);
		Phone.holdUntil(Phone.RIGHT, "the gem", new Phone.Condition() {
			public boolean holds() {
				return player.collected == 1;
			}
		});
	}

	@Test
	public void aHintSignOpensItsText() {
		Phone.holdUntil(Phone.RIGHT, "the sign", new Phone.Condition() {
			public boolean holds() {
				return screen.text != null;
			}
		});
		assertEquals(Resources.getText((short) 40), screen.text);
		// After the sign's text is dismissed, walking right must move the player again.
		Phone.tap(Phone.DOWN);
		int x = player.posX;
		Phone.hold(Phone.RIGHT, 300);
		assertTrue("the sign's text is closed", player.posX > x);
	}

	@Test
	public void aCutsceneClosesTheLetterboxWalksAndShowsEachLine() {
		final Actor trigger = LevelMap.findObject((byte) 4, (byte) 28);
		Phone.teleport(50, 320);
		Phone.walkIntoTheCutscene(screen);
		Phone.waitFor("the dialog", new Phone.Condition() {
			public boolean holds() {
				return GameScreen.cutscenePhase == 4;
			}
		});
		// The cutscene walks the player at least 120 pixels, three columns, past the trigger.
		assertTrue("walked", player.posX - trigger.posX >= 120);
		assertTrue(GameScreen.topBarHeight > 0);
		// The script holds pairs of a speaker and a text id, so each step moves two entries.
		for (int i = 0; i < trigger.script.length; i += 2) {
			Phone.sleep(200);
			assertEquals(trigger.script[i], GameScreen.dialogSpeaker);
			assertEquals(Resources.getText((short) trigger.script[i + 1]), screen.text);
			Phone.tap(Phone.DOWN);
		}
		Phone.waitFor("play", new Phone.Condition() {
			public boolean holds() {
				return screen.state == screen.statePlay;
			}
		});
		assertTrue(trigger.used);
	}

	@Test
	public void theExitWantsEveryCollectableThenLeadsToTheNextLevel() {
		Phone.teleport(57, 320);
		Phone.hold('7', 150);
		// Without every collectable the exit shows text 67 and play goes on.
		assertEquals(Resources.getText((short) 67), screen.text);
		assertEquals(screen.statePlay, screen.state);
		Phone.tap(Phone.DOWN);

		pickTheGem();
		final Actor enemy = LevelMap.findObject((byte) 1, (byte) 11);
		// enemy.posX / 40 is its column, so the player starts two columns to its left.
		Phone.teleport(enemy.posX / 40 - 2, 320);
		Phone.waitFor("the enemy's end", new Phone.Condition() {
			public boolean holds() {
				if (!enemy.active) return true;
				// Fire is held on each poll until the enemy is no longer active.
				Phone.hold(Phone.FIRE, 150);
				Phone.sleep(200);
				return false;
			}
		});
		// The kind 24 it drops takes the slot of the one picked up.
		Actor drop = LevelMap.findObject((byte) 3, (byte) 24);
		assertTrue(drop.active);
		Phone.teleport(drop.posX / 40 - 1, 320);
		Phone.holdUntil(Phone.RIGHT, "the dropped gem", new Phone.Condition() {
			public boolean holds() {
				return player.collected == 2;
			}
		});

		Phone.teleport(57, 320);
		Phone.hold('7', 150);
		// With both collectables the same key at the exit ends the level.
		assertEquals(screen.stateLevelDone, screen.state);
		Phone.sleep(1000);
		Phone.tap(Phone.FIRE);
		Phone.waitFor("level 2", new Phone.Condition() {
			public boolean holds() {
				return screen.state == screen.statePlay;
			}
		});
		assertEquals(2, GameScreen.level);
		Phone.toMenu(screen);
		Phone.play(screen, 3);
		// Menu entry 3 starts again at level 2, which was saved when the level was reached.
		assertEquals("saved on reaching it", 2, GameScreen.level);
	}
}
