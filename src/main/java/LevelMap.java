/*
 * Reads level data out of entries of "/d.pak" into static tables and draws the tile map and object
 * pools built from them. loadTileProps and loadLayout fill tables that do not depend on the level.
 * loadLevel then reads one level's entry into the tile array and fills the actor pools through
 * addObject. drawMap draws the background and then the visible tiles each call, using tiles,
 * tileProps and columns. Because of this, a level must load before the map is drawn or the pixel
 * and index conversions are used. All state is static and shared with the callers that read the
 * pools.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/*
 * LevelMap.java — Tile map, object management, and level loading system
 */
public final class LevelMap {

	// === Map Data ===
	public static byte[] tiles;
	/**
	 * Map width in pixels: the value read from the file is doubled, and dividing by 40 gives
	 * columns.
	 */
	public static short mapWidth;
	public static short mapHeight;
	/**
	 * Length of tiles, one byte per map cell in row-major order, where 0 means an empty cell.
	 */
	public static short tileCount;
	public static short columns;
	/**
	 * Three bytes per tile id, indexed by (id - 1) * 3: kind, then the sheet row and sheet column
	 * that drawMap cuts the tile from.
	 */
	public static byte[] tileProps;

	// === Object Pools ===
	public static Actor[] enemies;
	/**
	 * Each count is the number of pool entries built so far; entries below it are non-null, and
	 * inactive ones stay in place so addObject can reuse them.
	 */
	public static short enemyCount = 0;
	public static Actor[] platforms;
	public static short platformCount = 0;
	public static Actor[] items;
	public static short itemCount = 0;
	public static Actor[] objects;
	public static short objectCount = 0;
	public static Actor[] effects;
	public static short effectCount = 0;

	static byte[] strokeData = new byte[]{0, 6, 2, 0, 8, 10, 4, 4, 6, 8, 6, 12, 10, 10, 32, 14, 4, 24, 20, 8, 26, 26, 6, 28, 30, 4, 32, 32, 8, 38, 34, 6, 38, 0, 6, 0, 0, 8, 6, 2, 4, 10, 6, 10, 12, 12, 6, 18, 14, 8, 26, 18, 4, 34, 24, 6, 28, 26, 10, 36, 36, 6, 38, 38, 8, 38};

	/**
	 * Cycles 0 to 3, one step per drawMap call; frames 0–1 and 2–3 pick the two halves of
	 * strokeData.
	 */
	static byte animFrame = 0;
	public static boolean animEnabled = true;

	// === Tile index / pixel conversion ===

	public static final short pixelToIndex(int x, int y) {
		// Snaps a pixel to its 40-pixel cell; with columns 20, (85, 130) gives 2 + 3 * 20 = 62.
		return (short) (x / 40 + y / 40 * LevelMap.columns);
	}

	public static final short indexToX(short index) {
		// Inverse of pixelToIndex, giving the cell's top-left corner: index 62 with columns 20
		// gives x 80.
		return (short) (index % LevelMap.columns * 40);
	}

	public static final short indexToY(short index) {
		// Index 62 with columns 20 gives y 120.
		return (short) (index / LevelMap.columns * 40);
	}

	public static final byte getTileKind(int tile) {
		// An empty or negative tile reports kind 3; any other id reads the first byte of its
		// tileProps triple.
		return (tile > 0 ? LevelMap.tileProps[(tile - 1) * 3] : (byte) 3);
	}

	// Draws 11 horizontal strokes from strokeData, starting at startIdx, inside one 40x40 tile
	public static final void drawTileLines(Graphics g, int startIdx, int x, int y) {
		// The clip keeps strokes from spilling into neighbouring tiles.
		g.setClip(x, y, 40, 40);
		for (int i = startIdx; i - startIdx < 33;) {
			// Each triple is (x1, y, x2), so every stroke is horizontal; 33 bytes make 11 strokes,
			// and startIdx 0 or 33 picks one of the two sets in the 66-byte table.
			g.drawLine(LevelMap.strokeData[i] + x, LevelMap.strokeData[i + 1] + y, LevelMap.strokeData[i + 2] + x, LevelMap.strokeData[i + 1] + y);
			i += 3;
		}
	}

	public static final void loadTileProps() throws Exception {
		// Entry 18 starts with a count byte, followed by that many three-byte records.
		byte[] data = Resources.readPakEntry("/d.pak", 18);
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);

		byte count = dis.readByte();
		LevelMap.tileProps = new byte[count * 3];
		for (short i = 0; i < count; ++i) {
			LevelMap.tileProps[i * 3] = dis.readByte();
			LevelMap.tileProps[i * 3 + 1] = dis.readByte();
			LevelMap.tileProps[i * 3 + 2] = dis.readByte();
		}
		dis.close();
	}

	public static final void loadLayout() throws Exception {
		// Entry 17 holds nested counts: kinds, then sequences per kind, then frame bytes per
		// sequence, and then the rectangle block.
		byte[] data = Resources.readPakEntry("/d.pak", 17);
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);

		byte kindCount = dis.readByte();
		Actor.frameData = new byte[kindCount][][];
		for (short i = 0; i < kindCount; ++i) {
			byte sequenceCount = dis.readByte();
			Actor.frameData[i] = new byte[sequenceCount][];
			for (short j = 0; j < sequenceCount; ++j) {
				byte frameCount = dis.readByte();
				Actor.frameData[i][j] = new byte[frameCount];
				for (short k = 0; k < frameCount; ++k) {
					byte val = dis.readByte();
					// A negative byte is still consumed, but it leaves the array's default 0 in
					// place.
					if (val > -1) Actor.frameData[i][j][k] = val;
				}
			}
		}

		// totalRecords counts every short that follows: one record count per kind plus five
		// values per record. Two kinds with 3 and 1 records give 22, so frameRects has 20 entries
		// and the kinds start at 0 and 15.
		short totalRecords = dis.readShort();
		Actor.frameRects = new short[totalRecords - kindCount];
		Actor.frameRectStart = new short[kindCount];

		short idx = 0;
		int recIdx = 0;
		for (short kind = 0; kind < kindCount; ++kind) {
			// frameRectStart is each kind's offset into frameRects counted in shorts, not in
			// records.
			Actor.frameRectStart[kind] = idx;
			// The count is stored as a short but kept as a byte.
			byte recCount = (byte) dis.readShort();
			idx += recCount * 5;
			for (int r = 0; r < recCount; ++r) {
				// Each of the five values in a record is doubled, the same scaling loadLevel uses
				// for sizes and positions.
				Actor.frameRects[recIdx++] = (short) (dis.readShort() * 2);
				Actor.frameRects[recIdx++] = (short) (dis.readShort() * 2);
				Actor.frameRects[recIdx++] = (short) (dis.readShort() * 2);
				Actor.frameRects[recIdx++] = (short) (dis.readShort() * 2);
				Actor.frameRects[recIdx++] = (short) (dis.readShort() * 2);
			}
		}
		dis.close();
	}

	public static final boolean loadLevel(GameScreen screen, byte levelIndex, ProgressBar progress) {
		// Reset before parsing, because record types 11 and 24 count up from zero.
		PlayerCharacter.collectables = 0;

		// Free loaded resources before loading
		Resources.release();

		boolean success = false;
		int readPos = 0;
		try {
			// Load the level's resources
			Resources.loadLevel(levelIndex);
			// Progress adds up to 15 here, 5 after the tiles and step per record; with 7 records,
			// step is 11, so the total reaches 97.
			progress.advance(15);

			// Level n reads entry n - 1 of the same archive whose entries 17 and 18 the other
			// loaders use.
			byte[] data = Resources.readPakEntry("/d.pak", levelIndex - 1);
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);

			LevelMap.tileCount = dis.readShort();
			LevelMap.mapWidth = (short) (dis.readShort() * 2);
			LevelMap.mapHeight = (short) (dis.readShort() * 2);
			LevelMap.columns = (short) (LevelMap.mapWidth / 40);

			LevelMap.tiles = new byte[LevelMap.tileCount];
			readPos = 0;
			int bytesRead;
			// A single read may return fewer bytes than asked for, so reading repeats until the
			// array is full or the stream ends.
			do {
				bytesRead = dis.read(LevelMap.tiles, readPos, LevelMap.tileCount - readPos);
				readPos += bytesRead;
			} while (bytesRead != -1 && readPos < LevelMap.tileCount);
			progress.advance(5);

			// Read record count and pool sizes
			byte totalObjects = dis.readByte();
			byte enemySlots = dis.readByte();
			byte platformSlots = dis.readByte();
			byte itemSlots = dis.readByte();
			byte objectSlots = dis.readByte();

			// Compute progress bar steps
			int step = 80 / totalObjects;
			LevelMap.enemyCount = 0;
			LevelMap.platformCount = 0;
			LevelMap.itemCount = 0;
			LevelMap.objectCount = 0;
			LevelMap.effectCount = 0;

			// Allocate sprite pools
			LevelMap.enemies = new Actor[enemySlots];
			LevelMap.platforms = new Actor[platformSlots];
			// Items get three slots beyond what the file declares, and addObject can append into
			// them. Effects get four slots, which no record here fills.
			LevelMap.items = new Actor[itemSlots + 3];
			LevelMap.objects = new Actor[objectSlots];
			LevelMap.effects = new Actor[4];

			// Parse each object record
			for (short rec = 0; rec < totalObjects; ++rec) {
				byte objType = dis.readByte();
				short objX = (short) (dis.readShort() * 2);
				short objY = (short) (dis.readShort() * 2);

				if (objType == 0) {
					// Type 0 is the player start; the companion is shown and moved onto the
					// player's resulting position.
					GameScreen.player.resetPosition(objX, objY, true);
					GameScreen.companion.visible = true;
					GameScreen.companion.setPosition(GameScreen.player.posX, GameScreen.player.posY);
					Actor.setAnimation(GameScreen.companion, (byte) 0, true, (byte) 1);
				} else if (objType >= 4 && objType <= 11) {
					// The field order in the file (motion, speed, value, flags, behavior,
					// interval, pathStart, pathEnd) differs from addObject's argument order, and
					// the platform branch below reads the same layout.
					byte motion = dis.readByte();
					short speed = (short) (dis.readByte() * 40);
					byte value = dis.readByte();
					byte flags = dis.readByte();
					byte behavior = dis.readByte();
					short interval = dis.readShort();
					short pathStart = dis.readShort();
					short pathEnd = dis.readShort();
					// Group 1 is the enemies pool; the returned slot index picks the actor to
					// finish setting up.
					byte spriteIdx = addObject((byte) 1, objType, Resources.objectVariant(objType, levelIndex), objX, objY, motion, speed, value, pathStart, pathEnd, interval, flags);
					Actor.setAnimation(LevelMap.enemies[spriteIdx], (byte) 2, true, (byte) -1);
					// The motion set by addObject is kept as initialState.
					LevelMap.enemies[spriteIdx].initialState = LevelMap.enemies[spriteIdx].motion;
					LevelMap.enemies[spriteIdx].behavior = behavior;
					if (objType == 11) {
						++PlayerCharacter.collectables;
					}
				} else if (objType >= 12 && objType <= 19) {
					byte motion = dis.readByte();
					short speed = (short) (dis.readByte() * 40);
					byte value = dis.readByte();
					byte flags = dis.readByte();
					byte behavior = dis.readByte();
					short interval = dis.readShort();
					short pathStart = dis.readShort();
					short pathEnd = dis.readShort();
					byte spriteIdx = addObject((byte) 2, objType, Resources.objectVariant(objType, levelIndex), objX, objY, motion, speed, value, pathStart, pathEnd, interval, flags);
					Actor.setAnimation(LevelMap.platforms[spriteIdx], (byte) 0, true, (byte) -1);
					LevelMap.platforms[spriteIdx].initialState = LevelMap.platforms[spriteIdx].motion;
					LevelMap.platforms[spriteIdx].behavior = behavior;
				} else if (objType >= 20 && objType <= 24) {
					byte value = dis.readByte();
					// Items carry only one extra byte, stored as duration, and always use image 3.
					byte spriteIdx = addObject((byte) 3, objType, (byte) 3, objX, objY, (byte) 0, (short) 0, (byte) 0, (short) 0, (short) 0, (short) 0, (byte) 0);
					Actor.setAnimation(LevelMap.items[spriteIdx], (byte) 0, true, (byte) -1);
					LevelMap.items[spriteIdx].duration = value;
					if (objType == 24) {
						++PlayerCharacter.collectables;
					}
				} else if (objType >= 25 && objType <= 30 || objType == 2 || objType == 3) {
					byte[] script = null;
					byte value = dis.readByte();
					byte linkId = -1;
					// Only type 25 carries a link id; every other object keeps -1.
					if (objType == 25) linkId = dis.readByte();
					if (objType == 28) {
						byte pointCount = dis.readByte();
						// Type 28 carries a list of byte pairs; 3 points give a 6-byte script
						// stored in pair order.
						script = new byte[pointCount << 1];
						for (int t = 0; t < pointCount; ++t) {
							script[t << 1] = dis.readByte();
							script[(t << 1) + 1] = dis.readByte();
						}
					}
					byte spriteIdx = addObject((byte) 4, objType, Resources.objectVariant(objType, levelIndex), objX, objY, (byte) 0, (short) 0, value, (short) 0, (short) 0, (short) 0, (byte) 0);
					Actor.setAnimation(LevelMap.objects[spriteIdx], (byte) 0, true, (byte) -1);
					LevelMap.objects[spriteIdx].linkId = linkId;
					LevelMap.objects[spriteIdx].script = script;
				}
				progress.advance(step);
			}
			dis.close();
			success = true;
		} catch (Exception e) {
			// Any read or parse failure sets GameScreen.level to 1 and returns false. The tables
			// and pools may be left partly filled.
			GameScreen.level = 1;
			success = false;
		} finally {
			System.gc();
		}
		return success;
	}

	/**
	 * Fills the rectangle with bands whose color steps from the first RGB to the second. Direction
	 * 1 steps along x, and any other value steps along y.
	 */
	public static final void drawGradient(Graphics g, int x1, int y1, int x2, int y2, int r1, int g1, int b1, int r2, int g2, int b2, int direction) {
		if (r1 == r2 && g1 == g2 && b1 == b2) {
			// Solid fill
			g.setColor(r1, g1, b1);
			g.fillRect(x1, y1, x2 - x1, y2 - y1);
			return;
		}
		int span = direction == 1 ? x2 - x1 : y2 - y1;
		if (span <= 0) return;

		// Per-pixel color deltas in fixed point with 3 fractional bits. For a 256-pixel span from
		// (0,160,226) to (128,255,255), dr is 1024/256 = 4, dg is 760/256 = 2 and db is 232/256 =
		// 0.
		int dr = (r2 - r1 << 3) / span;
		int dg = (g2 - g1 << 3) / span;
		int db = (b2 - b1 << 3) / span;
		// Band thickness is the mean delta, 2 in that example; at offset 100, red is 400 >> 3 =
		// 50.
		int step = (dr + dg + db) / 3;

		for (int offset = 0; offset < span; offset += step) {
			g.setColor(r1 + (offset * dr >> 3), g1 + (offset * dg >> 3), b1 + (offset * db >> 3));
			if (direction == 1) {
				g.fillRect(x1 + offset, y1, step, y2 - y1);
			} else {
				g.fillRect(x1, y1 + offset, x2 - x1, step);
			}
		}
	}

	/*
	 * Gradient color tables:
	 * [0] and [7] are the top and bottom of the first band in percent of the screen height,
	 * [1..3] and [4..6] its start and end RGB, [8..10] and [11..13] the start and end RGB
	 * of the second band, which reaches down to the bottom of the screen.
	 * gradientC uses only [1..6] for a single full-screen band.
	 */
	private static int[] gradientA = new int[]{0, 0, 160, 226, 128, 255, 255, 80, 0, 160, 226, 0, 160, 226};
	/**
	 * Two bands of vertical gradients followed by the background row, laid out as the table
	 * comment describes.
	 */
	private static int[] gradientB = new int[]{0, 255, 136, 0, 255, 204, 136, 50, 188, 0, 84, 188, 0, 84};
	private static int[] gradientC = new int[]{0, 47, 47, 47, 47, 47, 47};

	/** Horizontal offset, in tiles, into the background image for each column of the tile row */
	private static byte[] scrollOffsets = new byte[]{0, 1, 0, 2, 0, 0, 2, 1, 0, 0, 1};

	/**
	 * Types 1–6 use gradientA, types 7–12 and 17 use gradientB, types 13–16 use gradientC, and any
	 * other type draws nothing.
	 */
	private static final void drawBackground(Graphics g, byte type) {
		byte col = 0;
		int drawX = 0;

		switch (type) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6: {
				int gradY1 = GameScreen.screenHeight * gradientA[0] / 100;
				int gradY2 = GameScreen.screenHeight * gradientA[7] / 100;
				drawGradient(g, 0, gradY1, GameScreen.screenWidth, gradY2, gradientA[1], gradientA[2], gradientA[3], gradientA[4], gradientA[5], gradientA[6], 2);
				drawGradient(g, 0, gradY2, GameScreen.screenWidth, GameScreen.screenHeight, gradientA[8], gradientA[9], gradientA[10], gradientA[11], gradientA[12], gradientA[13], 2);

				// Draw a row of background tiles just above the second band
				// Each tile is drawn through a 40x40 clip
				int rowY = gradY2 - 40;
				do {
					g.setClip(drawX, rowY, 40, 40);
					if (Resources.backgroundImage != null) {
						// Shifting the image left by a whole number of tiles makes the 40x40 clip
						// show that tile of the image; anchor 20 is TOP | LEFT.
						g.drawImage(Resources.backgroundImage, drawX - scrollOffsets[col] * 40, rowY, 20);
					}
					drawX += 40;
					++col;
				} while (drawX < GameScreen.screenWidth);
				break;
			}

			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 17: {
				int gradY1 = GameScreen.screenHeight * gradientB[0] / 100;
				int gradY2 = GameScreen.screenHeight * gradientB[7] / 100;
				drawGradient(g, 0, gradY1, GameScreen.screenWidth, gradY2, gradientB[1], gradientB[2], gradientB[3], gradientB[4], gradientB[5], gradientB[6], 2);
				drawGradient(g, 0, gradY2, GameScreen.screenWidth, GameScreen.screenHeight, gradientB[8], gradientB[9], gradientB[10], gradientB[11], gradientB[12], gradientB[13], 2);

				int rowY = gradY2 - 40;
				do {
					g.setClip(drawX, rowY, 40, 40);
					if (Resources.backgroundImage != null) {
						g.drawImage(Resources.backgroundImage, drawX - scrollOffsets[col] * 40, rowY, 20);
					}
					drawX += 40;
					++col;
				} while (drawX < GameScreen.screenWidth);
				break;
			}

			case 13:
			case 14:
			case 15:
			case 16:
				drawGradient(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, gradientC[1], gradientC[2], gradientC[3], gradientC[4], gradientC[5], gradientC[6], 2);
				break;
		}
	}

	/**
	 * Draws the background for levelNum, then each non-empty tile from the camera's top-left cell
	 * up to cameraRight and cameraBottom.
	 */
	public static final void drawMap(Graphics g, byte levelNum) {
		int tileX = 0;
		int tileY = 0;
		drawBackground(g, levelNum);
		++LevelMap.animFrame;
		if (LevelMap.animFrame >= 4) LevelMap.animFrame = 0;

		short startIndex;
		// Starts at the cell holding the camera corner, so the first row and column can begin left
		// of or above the screen.
		int rowStartX = tileX = indexToX(startIndex = pixelToIndex(GameScreen.cameraX, GameScreen.cameraY));
		tileY = indexToY(startIndex);

		while (tileY < GameScreen.cameraBottom) {
			// Tiles past the right edge would wrap into the next row, and rows past the bottom
			// leave the tile array, so cameraRight and cameraBottom must stay inside the map.
			while (tileX < GameScreen.cameraRight) {
				short index = pixelToIndex(tileX, tileY);
				byte tile;
				if ((tile = LevelMap.tiles[index]) > 0) {
					byte srcRow = LevelMap.tileProps[(tile - 1) * 3 + 1];
					byte srcCol = LevelMap.tileProps[(tile - 1) * 3 + 2];
					short screenX = (short) (tileX - GameScreen.cameraX);
					short screenY = (short) (tileY - GameScreen.cameraY + GameScreen.viewTop);
					short clipWidth;
					short clipX;
					// A tile partly off the left edge gets a narrower clip: screenX -15 gives a
					// clip from 0 to 25.
					if (screenX < 0) {
						clipX = 0;
						clipWidth = (short) (40 + screenX);
					} else {
						clipWidth = 40;
						clipX = screenX;
					}

					g.setClip(clipX, screenY, clipWidth, 40);
					// Shifting the sheet by the tile's column and row puts that cell under the
					// clip.
					g.drawImage(Resources.tileImage, screenX - srcCol * 40, screenY - srcRow * 40, 20);

					if (LevelMap.animEnabled) {
						// Themes are indexed by levelNum - 1; a theme other than 1–3 keeps
						// whatever color was last set.
						byte theme = Resources.levelThemes[levelNum - 1];
						if (tile == 21) {
							if (theme == 1) {
								g.setColor(10346751);
							} else if (theme == 2) {
								g.setColor(7707321);
							} else if (theme == 3) {
								g.setColor(12599296);
							}

							// The stroke set alternates every two calls, as animFrame counts 0 to
							// 3.
							if (LevelMap.animFrame == 0 || LevelMap.animFrame == 1) {
								drawTileLines(g, 0, screenX, screenY);
							}
							if (LevelMap.animFrame == 2 || LevelMap.animFrame == 3) {
								drawTileLines(g, 33, screenX, screenY);
							}
						} else if (tile == 22) {
							if (theme == 1) {
								g.setColor(12709631);
							} else if (theme == 2) {
								g.setColor(7707321);
							} else if (theme == 3) {
								g.setColor(14708736);
							}
							if (LevelMap.animFrame == 0 || LevelMap.animFrame == 1) {
								drawTileLines(g, 0, screenX, screenY);
							}
							if (LevelMap.animFrame == 2 || LevelMap.animFrame == 3) {
								drawTileLines(g, 33, screenX, screenY);
							}
						}
					}
				}
				tileX += 40;
			}
			tileY += 40;
			tileX = rowStartX;
		}
		// Resets the clip, so drawing after this, including the next drawBackground gradients,
		// which set no clip of their own, is not limited to the last tile.
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	}

	// === Object pool management ===

	public static final Actor findObject(byte group, byte type) {
		// Groups 1–5 map to enemies, platforms, items, objects and effects. Any other group
		// returns null.
		Actor[] pool = null;
		short i = 0;
		short count = 0;
		if (group == 1) {
			count = LevelMap.enemyCount;
			pool = LevelMap.enemies;
		} else if (group == 2) {
			count = LevelMap.platformCount;
			pool = LevelMap.platforms;
		} else if (group == 3) {
			count = LevelMap.itemCount;
			pool = LevelMap.items;
		} else if (group == 4) {
			count = LevelMap.objectCount;
			pool = LevelMap.objects;
		} else if (group == 5) {
			count = LevelMap.effectCount;
			pool = LevelMap.effects;
		}

		if (pool != null) {
			for (; i < count; ++i) {
				// Returns the first of the first count entries whose kind matches, active or not.
				if (pool[i].kind == type) {
					return pool[i];
				}
			}
		}
		return null;
	}

	/**
	 * Places an actor in a group's pool and returns its slot index, or -1. With a pool of length 4
	 * and count 3, an inactive slot 1 is reinitialised and 1 is returned. If all are active, a new
	 * actor goes in slot 3 and count becomes 4. With count 4, the result is -1.
	 */
	public static final byte addObject(byte group, byte type, byte image, int x, int y, byte motion, short speed, byte value, short pathStart, short pathEnd, short interval, byte flags) {
		Actor[] pool = null;
		short count = 0;
		boolean found = false;
		short slot = 0;

		if (group == 1) {
			count = LevelMap.enemyCount;
			pool = LevelMap.enemies;
		} else if (group == 2) {
			count = LevelMap.platformCount;
			pool = LevelMap.platforms;
		} else if (group == 3) {
			count = LevelMap.itemCount;
			pool = LevelMap.items;
		} else if (group == 4) {
			count = LevelMap.objectCount;
			pool = LevelMap.objects;
		} else if (group == 5) {
			count = LevelMap.effectCount;
			pool = LevelMap.effects;
		}

		if (pool != null) {
			// Reuse the first inactive object, else append a new one if there is room
			while (slot < count && !found) {
				if (!pool[slot].active) {
					pool[slot].init(type, image, x, y, motion, speed, value, pathStart, pathEnd, interval, flags);
					found = true;
				}
				// Slot only advances while nothing is found, so it still indexes the reused entry
				// afterwards.
				if (!found) ++slot;
			}

			if (!found && count < pool.length) {
				pool[slot = count++] = new Actor(type, image, x, y, motion, speed, value, pathStart, pathEnd, interval, flags);
				found = true;
			}
		}

		if (found) {
			// The count is written back only on success; a reuse leaves it unchanged.
			if (group == 1) {
				LevelMap.enemyCount = count;
			} else if (group == 2) {
				LevelMap.platformCount = count;
			} else if (group == 3) {
				LevelMap.itemCount = count;
			} else if (group == 4) {
				LevelMap.objectCount = count;
			} else if (group == 5) {
				LevelMap.effectCount = count;
			}
			return (byte) slot;
		}
		return -1;
	}

}
