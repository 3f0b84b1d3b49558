/*
 * Checks the player's walking, jumping, crouching, falling, riding and dying on level 1, and two
 * level-2 or drawing details, against exact pixel positions: columns are 40 pixels wide and the
 * floor the player stands on is at posY 320. Each test teleports, holds or taps keys, then polls
 * the shared static player until a condition holds before asserting.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The player's moves and the sprites' animation, on level 1 unless a test says otherwise. */
public class MovementTest extends FromNewGame {

	@Test
	public void walks() {
		Phone.teleport(6, 320);
		Phone.holdUntil(Phone.RIGHT, "two steps", new Phone.Condition() {
			public boolean holds() {
				// Two steps from column 6 reach 6 * 40 + 16 = 256, with posX staying a multiple of
				// 8.
				return player.posX >= 6 * 40 + 16;
			}
		});
		assertEquals(0, player.posX % 8);
		assertEquals(320, player.posY);
		assertEquals(0, player.action);
	}

	@Test
	public void jumpRises88PixelsAndLands() {
		Phone.teleport(6, 320);
		Phone.press(Phone.UP);
		int top = topOfTheJump();
		Phone.release(Phone.UP);
		// A jump from 320 tops out at 232, 88 pixels up, and lands back at 240, the same column.
		assertEquals(320 - 88, top);
		assertEquals(320, player.posY);
		assertEquals(6 * 40, player.posX);
	}

	@Test
	public void diagonalJumpMovesAcross() {
		Phone.teleport(5, 320);
		Phone.press('3');
		Phone.sleep(150);
		Phone.release('3');
		int top = topOfTheJump();
		// The diagonal key '3' carries the player at least 64 pixels across, and the landing is on
		// a row's top, a multiple of 40.
		assertTrue(top < 320 - 60);
		assertTrue(player.posX >= 5 * 40 + 64);
		assertEquals("lands on a row's top", 0, player.posY % 40);
	}

	@Test
	public void aJumpBlockedAtItsTakeOffLandsAgain() {
		Phone.teleport(6, 320);
		Phone.inGame(new Runnable() {
			public void run() {
				// The tile index is row * columns + column; this sets row 6, column 6, two rows
				// above the floor row, over the take-off.
				LevelMap.tiles[6 * LevelMap.columns + 6] = 1;
			}
		});
		Phone.holdUntil('3', "the blocked take-off", new Phone.Condition() {
			public boolean holds() {
				// Action 5 is the blocked take-off, after which the player must land at 320 again.
				return player.action == 5;
			}
		});
		Phone.waitFor("the landing", new Phone.Condition() {
			public boolean holds() {
				return player.action == 0;
			}
		});
		assertEquals(320, player.posY);
	}

	@Test
	public void crouchesCrouchWalksAndStandsUp() {
		Phone.teleport(6, 320);
		Phone.hold(Phone.DOWN, 150);
		// Down gives the crouch, action 10; right while crouched gives action 12, crouch walking
		// in steps of 4 pixels.
		assertEquals(10, player.action);
		Phone.press(Phone.RIGHT);
		Phone.sleep(400);
		assertEquals(12, player.action);
		Phone.release(Phone.RIGHT);
		Phone.sleep(200);
		assertEquals(10, player.action);
		assertTrue(player.posX > 6 * 40 && player.posX % 4 == 0);
		Phone.hold(Phone.UP, 150);
		assertEquals(0, player.action);
	}

	@Test
	public void fallsOffALedgeAndLands() {
		// Column 9 at 240 is a ledge one row above the floor; walking left falls to 320 before
		// column 8.
		Phone.teleport(9, 240);
		assertEquals("stands on the ledge", 0, player.action);
		Phone.holdUntil(Phone.LEFT, "the fall", new Phone.Condition() {
			public boolean holds() {
				return player.posY > 240;
			}
		});
		Phone.waitFor("the landing", new Phone.Condition() {
			public boolean holds() {
				return player.action == 0;
			}
		});
		assertEquals(320, player.posY);
		assertTrue(player.posX < 8 * 40);
	}

	@Test
	public void ridesAMovingPlatform() {
		Phone.toMenu(screen);
		Phone.playLevel(screen, (byte) 2);
		final Actor platform = LevelMap.findObject((byte) 2, (byte) 13);
		Phone.waitFor("the platform over the water", new Phone.Condition() {
			public boolean holds() {
				// Waits until the platform is between columns 18 and 19, over the water.
				return platform.posX >= 18 * 40 && platform.posX <= 19 * 40;
			}
		});
		Phone.inGame(new Runnable() {
			public void run() {
				player.resetPosition(platform.posX + 28, platform.posY, false);
			}
		});
		Phone.sleep(300);
		int offset = player.posX - platform.posX;
		int start = player.posX;
		Phone.sleep(1000);
		assertTrue(player.onPlatform);
		assertEquals(platform.posY, player.posY);
		assertTrue("carried", player.posX != start);
		// The player keeps its place on the platform within 4 pixels while being carried.
		assertEquals(offset, player.posX - platform.posX, 4);
	}

	@Test
	public void shotPoseEndsAfterOneRun() {
		Phone.teleport(6, 320);
		Phone.holdUntil(Phone.FIRE, "the shot pose", new Phone.Condition() {
			public boolean holds() {
				// The shot pose is 12; once it has played one run, attacking ends and the pose is
				// 4.
				return player.attacking && player.pose == 12;
			}
		});
		Phone.waitFor("the end of the shot pose", new Phone.Condition() {
			public boolean holds() {
				return !player.attacking;
			}
		});
		assertEquals(4, player.pose);
	}

	@Test
	public void dyingPlaysOnceCostsALifeAndRespawns() {
		Phone.teleport(11, 320);
		Phone.press(Phone.RIGHT);
		Phone.waitFor("the fall into the water", new Phone.Condition() {
			public boolean holds() {
				// Action 8 is dying, shown with pose 16; the life is taken only when the respawn
				// comes.
				return player.action == 8;
			}
		});
		Phone.release(Phone.RIGHT);
		assertEquals(16, player.pose);
		assertEquals(3, player.lives);
		Phone.waitFor("the respawn", new Phone.Condition() {
			public boolean holds() {
				return player.action != 8;
			}
		});
		Phone.sleep(300);
		assertEquals(2, player.lives);
		// The respawn is at column 11, 440 pixels, on the floor and with full health.
		assertEquals(11 * 40, player.posX);
		assertEquals(320, player.posY);
		assertEquals(player.maxPower, player.health);
	}

	@Test
	public void hitMarkerShowsOverAHurtEnemy() {
		final Actor enemy = LevelMap.findObject((byte) 1, (byte) 4);
		Phone.teleport(13, 320);
		Phone.hold(Phone.FIRE, 150);
		Phone.waitFor("the hit", new Phone.Condition() {
			public boolean holds() {
				return enemy.hitTimer >= 0;
			}
		});
		Phone.sleep(200);
		// 200 ms after the hit the enemy's hitTimer is still below 20.
		assertTrue(enemy.hitTimer >= 0 && enemy.hitTimer < 20);
		// The marker sits 5 pixels above the enemy's top, its feet line minus its height.
		assertEquals(enemy.posY - enemy.height - 5, PlayerCharacter.hitMarker.posY);
	}

	@Test
	public void spritesAreDrawnFromTheirFrames() {
		Phone.teleport(7, 320);
		Phone.sleep(300);
		// Samples the middle of the player's frame, 4 pixels lower, in screen coordinates.
		int x = player.posX - GameScreen.cameraX + (player.width >> 1);
		int y = player.posY + 4 - GameScreen.cameraY - (player.height >> 1);
		int rgb = Phone.pixel(x, y);
		int r = rgb >> 16, g = rgb >> 8 & 255, b = rgb & 255;
		assertTrue("the player's sheet is blue: " + Integer.toHexString(rgb), b > 200 && r < 100 && g < 150);
	}

	/** The smallest posY the player reaches in the air, once it has landed again. */
	static int topOfTheJump() {
		// A one-element array lets the anonymous Condition keep the smallest posY seen.
		final int[] top = {player.posY};
		Phone.waitFor("the jump and the landing", new Phone.Condition() {
			public boolean holds() {
				top[0] = Math.min(top[0], player.posY);
				// Ends only once the player has risen above its start and stands again as action
				// 0, so a poll before take-off does not end it.
				return top[0] < player.posY && player.action == 0;
			}
		});
		return top[0];
	}
}
