/*
 * Holds pak entries read from a stream in two hashtables keyed by entry name, one for the decoded
 * value and one for the type, and offers static helpers for jar resources. It also drives the
 * loading bar: beginLoading switches GameManager into state 2, stepLoading and setProgress move a
 * 16.16 progress value, and endLoading restores the earlier state. Lastly it mirrors settings,
 * flags and savedGame into record 1 of the selected record store; readIndex must run before
 * prepare, and appliedKey, taken from dataKey, tells when reloadAssets is due.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * Resources from the jar, the pak files, the loading screen (GameManager state 2) and the data
 * kept in a record store: the settings, the flags and the saved game.
 */
public final class Archive {
	// the pak entry type of a sprite; 2 MIDI, 3 WAV and 4 AMR are sounds, as GameManager reads them
	public static final byte TYPE_SPRITE = 1;

	/**
	 * Both tables are filled together under the same names, so getResource and getType agree; a
	 * repeated name replaces the earlier entry in both.
	 */
	private final Hashtable entries = new Hashtable();
	private final Hashtable types = new Hashtable();

	/**
	 * Reads a pak: an entry count (unsigned short), then each entry's name (UTF), type (byte),
	 * length (int) and bytes. Sprites become Animations. close closes the stream after.
	 */
	public Archive(DataInputStream in, boolean close) throws IOException {
		int count = in.readUnsignedShort();
		for (int i = 0; i < count; i++) {
			String name = in.readUTF();
			byte type = in.readByte();
			// The entry is read whole before it is decoded, so a sprite's parser can never read
			// past its own entry.
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			types.put(name, new Byte(type));
			entries.put(name, type == TYPE_SPRITE
					? (Object) new Animation(new DataInputStream(new ByteArrayInputStream(data))) : data);
			// Progress within the current loading step: after entry 1 of 4, (1 << 8) / 4 = 64 of
			// 256. A count of zero skips the loop, so this division never sees zero.
			setProgress(((i + 1) << 8) / count);
		}
		if (close)
			closeStream(in);
	}

	/** An entry: an Animation for a sprite, the bytes otherwise, null when absent. */
	public Object getResource(String name) {
		return entries.get(name);
	}

	/** An entry's type, -1 when absent. */
	public byte getType(String name) {
		Byte type = (Byte) types.get(name);
		return type != null ? type.byteValue() : -1;
	}

	public void release() {
		entries.clear();
		types.clear();
	}

	// ---resources of the jar---

	/** Opens a resource at the jar's root, null when absent. */
	public static DataInputStream openStream(String name) {
		InputStream in = Archive.class.getResourceAsStream("/" + name);
		return in != null ? new DataInputStream(in) : null;
	}

	public static void closeStream(DataInputStream stream) {
		try {
			if (stream != null)
				stream.close();
		} catch (IOException ex) {
		}
	}

	public static boolean exists(String name) {
		DataInputStream stream = openStream(name);
		closeStream(stream);
		// stream still holds what openStream returned, so the result says whether opening
		// succeeded, even though it is now closed.
		return stream != null;
	}

	// ---the loading screen---

	public static boolean needsClear = false, needsText = false, showProgress = false;
	/** The GameManager state the load began in; 3 (the menu) draws the bar under the menu. */
	public static int mode = 0;
	/** The loading bar: 0x10000 fills it. */
	public static int progress = 0;
	/**
	 * Bar positions are 16.16 fixed point: stepStart is where the current step begins, and
	 * stepSize is that step's share of 0x10000.
	 */
	private static int stepCount = 1, stepsTaken = 0, stepStart = 0, stepSize = 0x10000;

	/**
	 * Shows the loading screen (GameManager state 2) for a load of steps steps, the first of them
	 * begun: with the bar, after clearing the screen, with the loading text.
	 */
	public static void beginLoading(int steps, boolean bar, boolean clear, boolean text) {
		stepCount = steps;
		stepsTaken = stepStart = progress = 0;
		// With 4 steps each step is 0x4000 wide; a steps of zero would throw on this division.
		stepSize = 0x10000 / steps;
		showProgress = bar;
		needsClear = clear;
		needsText = text;
		// The current state is kept before switching to 2 so endLoading can return to it, and
		// presentFrame shows the loading screen at once.
		mode = GameManager.state;
		GameManager.state = 2;
		GameManager.presentFrame();
	}

	/** Begins the next step, count steps long. */
	public static void stepLoading(int count) {
		// With 4 steps and one already taken, stepLoading(2) starts at 0x4000 and spans 2 *
		// 0x10000 / 4 = 0x8000.
		stepStart = stepsTaken * 0x10000 / stepCount;
		stepsTaken += count;
		stepSize = count * 0x10000 / stepCount;
		setProgress(0);
	}

	/** Moves the bar to part (0..256) of the current step. */
	public static void setProgress(int part) {
		// With stepStart 0x4000, stepSize 0x8000 and part 128, progress is 0x4000 + 0x4000 =
		// 0x8000, half the bar. A frame is presented only while the loading screen shows.
		progress = stepStart + (part * stepSize >> 8);
		if (GameManager.state == 2)
			GameManager.presentFrame();
	}

	public static void endProgress() {
		setProgress(256);
	}

	/** Fills the bar and goes back to the state the load began in. */
	public static void endLoading() {
		progress = 0x10000;
		GameManager.presentFrame();
		// The full bar is presented before the state changes back, so the last loading frame shows
		// it filled.
		GameManager.state = mode;
	}

	public static void resetProgress() {
		progress = 0;
	}

	// ---the data kept in the record store---

	/** Slot 1 is the language, -1 while none is chosen. */
	public static final int[] settings = { 0, -1 };
	/** Slot 0 is the music. */
	public static final boolean[] flags = new boolean[2];
	/** [0] is non-zero when a game is saved, [1] is the level to continue at. */
	public static final int[] savedGame = new int[2];
	private static String storeName = "set0";
	private static byte[] record = null;
	/** The settings and flags the assets were last loaded for. */
	private static int appliedKey = 0;

	public static void selectSet(int set) {
		storeName = "set" + set;
	}

	/** Reads the selected store's record, if it has one. */
	public static void readIndex() {
		record = null;
		try {
			// The store is created when absent; a new store has no records, so record stays null
			// and prepare keeps the defaults.
			RecordStore store = RecordStore.openRecordStore(storeName, true);
			if (store.getNumRecords() > 0)
				record = store.getRecord(1);
			store.closeRecordStore();
		} catch (Exception ex) {
			Main.logError("readIndex: " + ex, ex);
		}
	}

	/** Fills the settings, flags and saved game from the record read, or with their defaults. */
	public static void prepare() {
		// Defaults come first, so a record too short to fill every field leaves the fields it did
		// not reach at their defaults.
		resetData();
		resetSavedGame();
		if (record != null) {
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
				// The read order (settings, then flags, then savedGame) must match the write order
				// in saveData.
				for (int i = 0; i < settings.length; i++)
					settings[i] = in.readInt();
				for (int i = 0; i < flags.length; i++)
					flags[i] = in.readBoolean();
				for (int i = 0; i < savedGame.length; i++)
					savedGame[i] = in.readInt();
			} catch (IOException ex) {
				Main.logError("prepare: " + ex, ex);
			}
		}
		// Taking the key here marks the loaded values as applied, so needsReload is false right
		// after prepare.
		appliedKey = dataKey();
	}

	/** Writes the settings, flags and saved game to the selected store. */
	public static void saveData() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < settings.length; i++)
				out.writeInt(settings[i]);
			for (int i = 0; i < flags.length; i++)
				out.writeBoolean(flags[i]);
			for (int i = 0; i < savedGame.length; i++)
				out.writeInt(savedGame[i]);
			record = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(storeName, true);
			// The store holds one record: the first save adds it as record 1, and later saves
			// overwrite that record.
			if (store.getNumRecords() == 0)
				store.addRecord(record, 0, record.length);
			else
				store.setRecord(1, record, 0, record.length);
			store.closeRecordStore();
		} catch (Exception ex) {
			Main.logError("saveData: " + ex, ex);
		}
	}

	/** Sets the settings and flags to their defaults: no language chosen, music off. */
	public static void resetData() {
		settings[0] = 0;
		settings[1] = -1;
		flags[0] = flags[1] = false;
	}

	public static void resetSavedGame() {
		savedGame[0] = savedGame[1] = 0;
	}

	/** True when the settings or flags changed since the assets were loaded for them. */
	public static boolean needsReload() {
		return dataKey() != appliedKey;
	}

	/** Loads the texts of the chosen language again and stops the music if it is now off. */
	public static void reloadAssets() {
		// The texts are reloaded on every call, whether or not the language changed; music is only
		// stopped here, never started.
		LanguageLoader.loadLanguage(settings[1]);
		if (!flags[0])
			GameManager.stopMusic();
		appliedKey = dataKey();
	}

	private static int dataKey() {
		// Packs the language above two flag bits: language 1 with music on and flag 1 off gives 1
		// << 2 | 1 = 5. settings[0] and savedGame are not in the key, so changing them never asks
		// for a reload.
		return settings[1] << 2 | (flags[0] ? 1 : 0) | (flags[1] ? 2 : 0);
	}
}
