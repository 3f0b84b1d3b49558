import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/*
 * Resources.java — Paks, texts, images, sounds, settings, the saved game and the high scores
 */
public final class Resources {

	// === Settings ===
	public static boolean soundOn = true;
	public static boolean vibrationOn = true;
	public static boolean hintsOn = true;
	/** The suite's MIDlet-Version, set by Game */
	public static String version = "";
	/** Letters of the name entry; '_' is a blank */
	public static char[] alphabet = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();

	// === Images ===
	public static Image splashImage;
	public static Image logoImage;
	public static Image hudImage;
	public static Image dialogArrow;
	public static Image tileImage;
	public static Image backgroundImage;
	/**
	 * Sprite sheets: 0 player, 1 companion, 2 shots, 3 items, 4 hit marker, 5 and 6 effects,
	 * then per theme the enemies, the platforms and blocks, and the other objects.
	 */
	public static Image[] spriteImages = new Image[16];
	/** The i.pak entries of spriteImages 0 to 6 */
	private static byte[] spriteEntries = new byte[]{2, 3, 5, 7, 8, 9, 10};
	/** Theme of each level, 1 to 3: its tile sheet, sprite sheets and animated tile colors */
	public static byte[] levelThemes = new byte[]{1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 2};

	private static String[] texts;
	private static byte[][] sounds;
	private static Player music;
	private static Player effect;

	/*
	 * A pak starts with the number of entries as a short and the length of each as an int; the
	 * entries follow in order.
	 */
	public static final byte[] readPakEntry(String pak, int index) throws IOException {
		DataInputStream dis = new DataInputStream(Game.instance.getClass().getResourceAsStream(pak));
		try {
			short count = dis.readShort();
			int skip = 0;
			int length = 0;
			for (int i = 0; i < count; ++i) {
				int size = dis.readInt();
				if (i < index) skip += size;
				if (i == index) length = size;
			}
			if (index < 0 || index >= count) throw new IOException(pak + " has no entry " + index);
			dis.skipBytes(skip);
			byte[] data = new byte[length];
			dis.readFully(data);
			return data;
		} finally {
			dis.close();
		}
	}

	private static final Image readImage(int index) throws IOException {
		byte[] data = readPakEntry("/i.pak", index);
		return Image.createImage(data, 0, data.length);
	}

	/** Reads the texts of a language from /name + language, UTF-8, one a line; "\n" breaks a line. */
	public static final void loadTexts(String name, byte language) throws IOException {
		InputStreamReader reader = new InputStreamReader(Game.instance.getClass().getResourceAsStream("/" + name + language), "UTF-8");
		StringBuffer all = new StringBuffer();
		int c;
		while ((c = reader.read()) != -1) {
			all.append((char) c);
		}
		reader.close();
		String[] lines = new String[256];
		int count = 0;
		int start = 0;
		for (int i = 0; i <= all.length(); ++i) {
			if (i == all.length() || all.charAt(i) == '\n') {
				StringBuffer line = new StringBuffer();
				for (int j = start; j < i; ++j) {
					if (all.charAt(j) == '\\' && j + 1 < i && all.charAt(j + 1) == 'n') {
						line.append('\n');
						++j;
					} else if (all.charAt(j) != '\r') {
						line.append(all.charAt(j));
					}
				}
				lines[count++] = line.toString();
				start = i + 1;
			}
		}
		texts = new String[count];
		System.arraycopy(lines, 0, texts, 0, count);
	}

	public static final String getText(short id) {
		return texts[id];
	}

	public static final void loadImages(ProgressBar progress) throws IOException {
		hudImage = readImage(0);
		dialogArrow = readImage(1);
		for (int i = 0; i < spriteEntries.length; ++i) {
			spriteImages[i] = readImage(spriteEntries[i]);
			progress.advance(6);
		}
		progress.advance(8);
	}

	public static final void loadSounds(ProgressBar progress) throws IOException {
		sounds = new byte[22][];
		for (int i = 0; i < sounds.length; ++i) {
			sounds[i] = readPakEntry("/s.pak", i);
		}
		progress.advance(20);
	}

	/** Reads the tile sheet, background and sprite sheets of the level's theme. */
	public static final void loadLevel(byte level) throws IOException {
		byte theme = levelThemes[level - 1];
		tileImage = readImage(10 + theme);
		backgroundImage = readImage(level < 7 ? 14 : 15);
		for (int group = 0; group < 3; ++group) {
			spriteImages[objectVariant((byte) (4 + group * 8), level)] = readImage(17 + group * 3 + theme - 1);
		}
	}

	/** The spriteImages index of that kind's sheet in that level. */
	public static final byte objectVariant(byte kind, byte level) {
		int group = kind >= 4 && kind <= 11 ? 0 : kind >= 12 && kind <= 19 ? 1 : 2;
		return (byte) (7 + (levelThemes[level - 1] - 1) * 3 + group);
	}

	/** Frees the level's images. */
	public static final void release() {
		tileImage = null;
		backgroundImage = null;
		for (int i = spriteEntries.length; i < spriteImages.length; ++i) {
			spriteImages[i] = null;
		}
	}

	/**
	 * Frees every image and sound. The loading screen that follows keeps the texts and the logo,
	 * and reads its splash again.
	 */
	public static final void releaseAll() throws IOException {
		stopSound();
		release();
		for (int i = 0; i < spriteEntries.length; ++i) {
			spriteImages[i] = null;
		}
		hudImage = null;
		dialogArrow = null;
		sounds = null;
		splashImage = readImage(6);
	}

	/** Plays sound 0 to 21; 1, 2 and 3 are music and repeat. The hurt sound 19 vibrates. */
	public static final void playSound(int id) {
		if (id == 19 && vibrationOn) {
			Game.display.vibrate(200);
		}
		if (!soundOn || sounds == null) return;
		boolean isMusic = id >= 1 && id <= 3;
		try {
			Player player = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/x-wav");
			if (isMusic) {
				stop(music);
				player.setLoopCount(-1);
				music = player;
			} else {
				stop(effect);
				effect = player;
			}
			player.start();
		} catch (Throwable e) {
			// A phone without sound plays on in silence.
		}
	}

	public static final void stopSound() {
		stop(music);
		stop(effect);
		music = null;
		effect = null;
	}

	private static final void stop(Player player) {
		if (player != null) {
			try {
				player.close();
			} catch (Throwable e) {
			}
		}
	}

	// === Saved game: level, lives, score and weapon ===

	public static final void saveGame(PlayerCharacter player, byte level) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bytes);
		dos.writeByte(level);
		dos.writeByte(player.lives);
		dos.writeShort(player.score);
		dos.writeByte(player.weaponLevel);
		writeRecord("save", bytes.toByteArray());
	}

	/** Restores the saved lives, score and weapon and returns the saved level, or -1. */
	public static final byte loadGame(PlayerCharacter player) throws Exception {
		byte[] data = readRecord("save");
		if (data == null) return -1;
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		byte level = dis.readByte();
		player.resetValues();
		player.lives = dis.readByte();
		player.score = dis.readShort();
		byte weapon = dis.readByte();
		while (player.weaponLevel < weapon) {
			player.upgrade();
		}
		return level;
	}

	// === High scores: five names and scores, best first ===

	private static String[] names;
	private static short[] scores;

	private static final void loadScores() {
		if (names != null) return;
		names = new String[]{"", "", "", "", ""};
		scores = new short[5];
		try {
			byte[] data = readRecord("scores");
			if (data != null) {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
				for (int i = 0; i < 5; ++i) {
					names[i] = dis.readUTF();
					scores[i] = dis.readShort();
				}
			}
		} catch (Exception e) {
		}
	}

	/** The place that score would take in the table, or -1. */
	public static final int highScoreRank(short score) {
		loadScores();
		for (int i = 0; i < 5; ++i) {
			if (score > scores[i]) return i;
		}
		return -1;
	}

	public static final void addHighScore(short score, String name) {
		int rank = highScoreRank(score);
		if (rank == -1) return;
		for (int i = 4; i > rank; --i) {
			names[i] = names[i - 1];
			scores[i] = scores[i - 1];
		}
		names[rank] = name.trim();
		scores[rank] = score;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bytes);
			for (int i = 0; i < 5; ++i) {
				dos.writeUTF(names[i]);
				dos.writeShort(scores[i]);
			}
			writeRecord("scores", bytes.toByteArray());
		} catch (Exception e) {
		}
	}

	public static final String scoreNames() {
		loadScores();
		return names[0] + "\n" + names[1] + "\n" + names[2] + "\n" + names[3] + "\n" + names[4];
	}

	public static final String scoreValues() {
		loadScores();
		return scores[0] + "\n" + scores[1] + "\n" + scores[2] + "\n" + scores[3] + "\n" + scores[4];
	}

	// Each store holds one record.
	private static final byte[] readRecord(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, true);
		try {
			return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
		} finally {
			rs.closeRecordStore();
		}
	}

	private static final void writeRecord(String store, byte[] data) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, true);
		try {
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
		} finally {
			rs.closeRecordStore();
		}
	}
}
