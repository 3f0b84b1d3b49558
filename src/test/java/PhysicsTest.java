/*
 * Drives the game's physics through the phone's keys and checks the result on the live actors.
 * Each test looks an actor up by its two LevelMap.findObject bytes and teleports the player to a
 * column. It then polls that actor's fields through Phone.waitFor, which fails after fifteen
 * seconds. Changes that must not race an update run on the game's thread through Phone.inGame.
 * Tests on other levels go to a menu first, then save and continue that level through
 * Phone.playLevel.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** What the enemies, platforms, gates, walls, blocks and the boss do, from a new game. */
public class PhysicsTest extends FromNewGame {

	@Test
	public void anEnemyWalksItsBeatAndTurns() {
		// The game's thread moves this actor while the test thread reads it, so the checks below
		// poll it rather than read it once.
		final Actor enemy = LevelMap.findObject((byte) 1, (byte) 4);
		// Phone multiplies the column by 40, so column 10 puts the player at x 400.
		Phone.teleport(10, 320);
		// The counters are one-element arrays because the anonymous Condition can only capture
		// final locals.
		final int[] turns = new int[1];
		// seen keeps the smallest x, the largest x and the last direction. A change of dir counts
		// as a turn, so two turns mean the enemy went both ways.
		final int[] seen = {enemy.posX, enemy.posX, enemy.dir};
		Phone.waitFor("two turns", new Phone.Condition() {
			public boolean holds() {
				seen[0] = Math.min(seen[0], enemy.posX);
				seen[1] = Math.max(seen[1], enemy.posX);
				if (enemy.dir != seen[2]) {
					seen[2] = enemy.dir;
					++turns[0];
				}
				// This is checked on every poll: dir 1 must show pose 0, and any other dir must
				// show pose 1.
				assertEquals("faces its way", enemy.dir == 1 ? 0 : 1, enemy.pose);
				return turns[0] >= 2;
			}
		});
		// The beat stays within columns 14 to 20. Its smallest x is at least 560, and its largest
		// x plus the enemy's width is at most 804, four pixels past 800.
		assertTrue(seen[0] >= 14 * 40 && seen[1] + enemy.width <= 20 * 40 + 4);
		// It spans more than 80 pixels, two columns, so the enemy does more than turn in place.
		assertTrue(seen[1] - seen[0] > 80);
	}

	@Test
	public void contactAndShotsHurtAndTheLastLifeEndsTheGame() {
		// The player stands at column 30, x 1200, and presses no key while waiting.
		Phone.teleport(30, 320);
		// The hit marker is set after the health has dropped, in the same update.
		Phone.waitFor("a shot's hit marker", new Phone.Condition() {
			public boolean holds() {
				return player.hitTimer > 0;
			}
		});
		// One hit takes two off the full health of maxPower.
		assertEquals(PlayerCharacter.maxPower - 2, player.health);
		assertEquals(5, Physics.projectiles[0].dropKind);

		final Actor enemy = LevelMap.findObject((byte) 1, (byte) 4);
		// These writes run together on the game's thread, so no update sees only some of them.
		// They leave one health and one life and put the player on the enemy's x, so the next
		// contact takes the last life.
		Phone.inGame(new Runnable() {
			public void run() {
				player.health = 1;
				player.lives = 1;
				player.hitTimer = -1;
				player.resetPosition(enemy.posX, 320, false);
			}
		});
		Phone.waitFor("game over", new Phone.Condition() {
			public boolean holds() {
				return screen.state == screen.stateGameOver;
			}
		});
		// Game over leaves lives at exactly zero.
		assertEquals(0, player.lives);
	}

	@Test
	public void shootingAnEnemyTurnsItKillsItAndDropsItsItem() {
		final Actor enemy = LevelMap.findObject((byte) 1, (byte) 11);
		Phone.teleport(19, 240);
		// The wait lasts until the enemy has dir 1 and is past column 22, x 880.
		Phone.waitFor("the enemy walking away", new Phone.Condition() {
			public boolean holds() {
				return enemy.dir == 1 && enemy.posX > 22 * 40;
			}
		});
		Phone.inGame(new Runnable() {
			public void run() {
				// The player goes back to column 19, x 760, at height 320, behind the enemy.
				player.resetPosition(19 * 40, 320, false);
			}
		});
		// A 150 ms hold of FIRE shoots; the hit shows as health below maxHealth.
		Phone.hold(Phone.FIRE, 150);
		Phone.waitFor("the hit", new Phone.Condition() {
			public boolean holds() {
				return enemy.health < enemy.maxHealth;
			}
		});
		// The hit turns the enemy to dir -1, toward the player, with pose 1.
		assertEquals("turns to the player", -1, enemy.dir);
		assertEquals(1, enemy.pose);
		// The poll keeps firing, about 350 ms a round, until the enemy is inactive, and every
		// round counts against the 15 second limit.
		Phone.waitFor("the end", new Phone.Condition() {
			public boolean holds() {
				if (!enemy.active) return true;
				Phone.hold(Phone.FIRE, 150);
				Phone.sleep(200);
				return false;
			}
		});
		// The score must equal exactly the enemy's points, so nothing else scored since the new
		// game.
		assertEquals(enemy.points, player.score);
		assertNotNull("the explosion", LevelMap.findObject((byte) 5, (byte) 32));
		// The drop is the last entry of LevelMap.items: kind 24, active, at the dead enemy's x.
		Actor drop = LevelMap.items[LevelMap.itemCount - 1];
		assertEquals(24, drop.kind);
		assertTrue(drop.active);
		assertEquals(enemy.posX, drop.posX);
	}

	@Test
	public void shotsBreakTheWallInThreeLooks() {
		final Actor wall = LevelMap.findObject((byte) 2, (byte) 19);
		Phone.teleport(29, 320);
		// looks records each pose the wall shows as one digit, starting with the pose it has
		// before any shot.
		String looks = "" + wall.pose;
		// There are at most ten shots, and the loop stops once the wall is inactive.
		for (int i = 0; i < 10 && wall.active; ++i) {
			final int pose = wall.pose;
			// Each press waits until player.attacking clears from the shot before it.
			Phone.waitFor("the shot pose's end", new Phone.Condition() {
				public boolean holds() {
					return !player.attacking;
				}
			});
			Phone.hold(Phone.FIRE, 150);
			// The wall takes its new look on the update after the hit.
			Phone.waitFor("the hit's look", new Phone.Condition() {
				public boolean holds() {
					return !wall.active || wall.pose != pose;
				}
			});
			// The breaking hit adds no digit, so "0123" means three new looks and then a fourth
			// hit that breaks the wall.
			looks += wall.active ? "" + wall.pose : "";
		}
		assertFalse(wall.active);
		assertEquals("a look for each hit", "0123", looks);
		// The player must get past the inactive wall's right edge.
		Phone.holdUntil(Phone.RIGHT, "a walk through the broken wall", new Phone.Condition() {
			public boolean holds() {
				return player.posX > wall.posX + wall.width;
			}
		});
	}

	@Test
	public void aSwitchPansToTheGateOpensItAndPansBack() {
		final Actor gate = LevelMap.findObject((byte) 2, (byte) 16);
		Phone.teleport(45, 320);
		// Pressing UP at column 45, x 1800, works the switch there.
		Phone.hold(Phone.UP, 150);
		// The camera pans until cameraX equals the gate's x less leadRight.
		Phone.waitFor("the pan to the gate", new Phone.Condition() {
			public boolean holds() {
				return GameScreen.cameraX == gate.posX - GameScreen.leadRight;
			}
		});
		// On arrival the gate is still on frame 0.
		assertEquals(0, gate.frame);
		Phone.waitFor("the gate to open", new Phone.Condition() {
			public boolean holds() {
				return gate.pose == 1;
			}
		});
		// switchTimer reaching zero marks the end of the pan back.
		Phone.waitFor("the pan back", new Phone.Condition() {
			public boolean holds() {
				return screen.switchTimer == 0;
			}
		});
		// The camera is back within 24 pixels of the player's x less leadRight.
		assertTrue(Math.abs(GameScreen.cameraX - (player.posX - GameScreen.leadRight)) <= 24);
		Phone.holdUntil(Phone.RIGHT, "a walk through the open gate", new Phone.Condition() {
			public boolean holds() {
				// Going 16 pixels past the gate's x shows that the open gate no longer stops the
				// walk.
				return player.posX > gate.posX + 16;
			}
		});
	}

	@Test
	public void switchActionsMoveTheirPlatformAndZeroSkipsThePan() {
		// The levels and the motion value their platform must take are listed in the same order.
		byte[] levels = {3, 5, 7};
		byte[] motions = {3, 3, 4};
		for (int i = 0; i < levels.length; ++i) {
			// Each round starts from a menu and saves its level with the game's own save, then
			// continues it.
			Phone.toMenu(screen);
			Phone.playLevel(screen, levels[i]);
			Actor platform = LevelMap.findObject((byte) 2, (byte) 12);
			int x = platform.posX;
			Phone.teleport(30, 320);
			Phone.hold(Phone.UP, 150);
			Phone.waitFor("the switch", new Phone.Condition() {
				public boolean holds() {
					return screen.switchTimer != 0;
				}
			});
			// Key 0 during the pan ends it, so switchTimer is back to zero within 300 ms.
			Phone.tap('0');
			Phone.sleep(300);
			assertEquals(0, screen.switchTimer);
			assertEquals("level " + levels[i], motions[i], platform.motion);
			Phone.sleep(500);
			// Half a second later the platform has left its first x.
			assertTrue("level " + levels[i] + " platform moves", platform.posX != x);
		}
	}

	@Test
	public void aBlockIsGrabbedPushedAndPulled() {
		Actor block = LevelMap.findObject((byte) 2, (byte) 15);
		int x = block.posX;
		Phone.teleport(25, 320);
		// touchedTarget is set when the walk right meets the block, and the block has not moved.
		Phone.holdUntil(Phone.RIGHT, "the block", new Phone.Condition() {
			public boolean holds() {
				return player.touchedTarget;
			}
		});
		assertEquals("stopped by the block", x, block.posX);
		// Key 7 grabs the block and puts the player in phase 3; pressing it again lets go and
		// returns phase 0.
		Phone.hold('7', 150);
		assertEquals(3, player.phase);
		Phone.hold(Phone.RIGHT, 600);
		assertTrue("pushed", block.posX > x);
		int pushed = block.posX;
		Phone.hold(Phone.LEFT, 600);
		assertTrue("pulled", block.posX < pushed);
		Phone.hold('7', 150);
		assertEquals(0, player.phase);
		int left = block.posX;
		Phone.hold(Phone.RIGHT, 600);
		// Once the block is let go, walking right no longer moves it.
		assertEquals("let go", left, block.posX);
	}

	@Test
	public void theBossBlowOnLevel11StartsTheCutsceneThenTheExitOpens() {
		Phone.toMenu(screen);
		Phone.playLevel(screen, (byte) 11);
		// At column 7, height 240, the player collects one item.
		Phone.teleport(7, 240);
		assertEquals(1, player.collected);
		Phone.teleport(37, 320);
		// Key 7 at column 37, which later ends the level, changes nothing while the blow has not
		// come.
		Phone.hold('7', 150);
		assertEquals("shut before the boss", screen.statePlay, screen.state);
		Phone.tap(Phone.DOWN);

		// The player lands one column past the column of the object with bytes 1 and 6; that
		// column is its x divided by 40.
		Phone.teleport(LevelMap.findObject((byte) 1, (byte) 6).posX / 40 + 1, 320);
		Phone.waitFor("the boss's blow", new Phone.Condition() {
			public boolean holds() {
				return screen.state == screen.stateCutscene;
			}
		});
		// The blow starts the cutscene without costing a life, so three remain.
		assertEquals(3, player.lives);
		Phone.finishCutscene(screen);
		// After the cutscene, health is full and the boss's damage is zero.
		assertEquals(PlayerCharacter.maxPower, player.health);
		assertEquals(0, GameScreen.boss.damage);
		Phone.teleport(37, 320);
		Phone.hold('7', 150);
		// The same key at the same column now ends the level.
		assertEquals(screen.stateLevelDone, screen.state);
	}
}
