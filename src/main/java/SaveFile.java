/*
 * Keeps a reference-counted cache of quest records read from the packed archive /quest/quest.sub.
 * load returns the cached record for an id and bumps its count, or loads and caches it. release
 * lowers the count, and on the last release it clears the record and removes it from the cache, so
 * each load needs one matching release. The first load also reads the shared api name list
 * once.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

public final class SaveFile {
	public static Vector cache;
	public static String[] scriptNames;
	public int[][] entries;
	public String[] texts;
	public int[][] commands;
	public String questId;
	public int count;
	public int refCount;
	public static SaveFile loader = new SaveFile();

	static {
		SaveFile.cache = new Vector();

	}

	public SaveFile() {
		refCount = 0;
	}

	public static SaveFile load(final String s) {
		try {
			for (int i = 0; i < SaveFile.cache.size(); ++i) {
				final SaveFile saveFile = (SaveFile) SaveFile.cache.elementAt(i);
				if (s.equals(saveFile.questId)) {
					++saveFile.refCount;
					return saveFile;
				}
			}
			// A quest missing from the archive returns null and is not cached, so the next load
			// tries to load it again.
			final SaveFile saveFile2 = loadQuest(s);
			if (saveFile2 != null) {
				SaveFile.cache.addElement(saveFile2);
				++saveFile2.refCount;
			}
			return saveFile2;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public static void release(final String s) {
		for (int i = 0; i < SaveFile.cache.size(); ++i) {
			final SaveFile saveFile = (SaveFile) SaveFile.cache.elementAt(i);
			if (s.equals(saveFile.questId)) {
				// Only the last holder clears the arrays; an id not in the cache is ignored.
				if (saveFile.refCount > 1) {
					--saveFile.refCount;
					return;
				}
				saveFile.clearData();
				SaveFile.cache.removeElementAt(i);
				return;
			}
		}
	}

	// Reads the archive index and returns a stream over the named entry, or null if absent.
	private static DataInputStream findEntryStream(final DataInputStream dataInputStream, final String s) {
		try {
			dataInputStream.readInt();
			final int entryCount = dataInputStream.readInt();
			int offset = 0;
			int size = 0;
			int entryOffset = 0;
			// Offsets count from the end of the index, and only the sizes of entries listed before
			// the match add to entryOffset. Example: for A 10, B 20, C 5, seeking B gives offset
			// 10 and size 20.
			for (int i = 0; i < entryCount; ++i) {
				if (dataInputStream.readUTF().equals(s)) {
					entryOffset = offset;
					size = dataInputStream.readInt();
				} else {
					offset += dataInputStream.readInt();
				}
			}
			byte[] data = null;
			// An unknown name leaves size 0, so null is returned after the archive stream is
			// closed.
			if (size > 0) {
				data = new byte[size];
				skipBytes(entryOffset, dataInputStream);
				dataInputStream.readFully(data);
			}
			dataInputStream.close();
			if (data == null) {
				return null;
			}
			return new DataInputStream(new ByteArrayInputStream(data));
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	private static void skipBytes(int n, final DataInputStream dataInputStream) throws Exception {
		// Discards bytes in chunks of at most 1024, shrinking the last chunk: 2500 bytes go as
		// 1024, 1024, then 452.
		final int min = Math.min(n, 1024);
		byte[] b = new byte[min];
		while (n > 0) {
			dataInputStream.readFully(b);
			n -= min;
			if (n < min && n > 0) {
				b = new byte[n];
			}
		}
	}

	private static SaveFile loadQuest(final String s) throws Exception {
		final String string = "/quest/";
		if (SaveFile.scriptNames == null) {
			loadApiNames();
		}
		final SaveFile saveFile = new SaveFile();
		final DataInputStream dataInputStream;
		if ((dataInputStream = findEntryStream(
				new DataInputStream(saveFile.getClass().getResourceAsStream(string + "quest.sub")), s)) == null) {
			return null;
		}
		final DataStream dataStream;
		(dataStream = new DataStream(dataInputStream)).read();
		dataStream.read();
		dataStream.read();
		dataStream.read();
		saveFile.texts = new String[dataStream.readInt()];
		for (int i = 0; i < saveFile.texts.length; ++i) {
			saveFile.texts[i] = dataStream.readUTF();
		}
		saveFile.count = dataStream.readInt();
		saveFile.commands = new int[dataStream.readInt()][];
		for (int j = 0; j < saveFile.commands.length; ++j) {
			// Each branch row's length comes from one byte, slot 0 holds a short and the rest hold
			// ints; entry rows below use the same layout with a byte in slot 0.
			saveFile.commands[j] = new int[dataStream.readByte()];
			saveFile.commands[j][0] = dataStream.readShort();
			for (int k = 1; k < saveFile.commands[j].length; ++k) {
				saveFile.commands[j][k] = dataStream.readInt();
			}
		}
		saveFile.entries = new int[dataStream.readInt()][];
		for (int l = 0; l < saveFile.entries.length; ++l) {
			saveFile.entries[l] = new int[dataStream.readByte()];
			saveFile.entries[l][0] = dataStream.readByte();
			for (int n = 1; n < saveFile.entries[l].length; ++n) {
				saveFile.entries[l][n] = dataStream.readInt();
			}
		}
		// questId is set only after a full parse, and load and release match records by it.
		saveFile.questId = s;
		dataInputStream.close();
		return saveFile;
	}

	private static void loadApiNames() throws Exception {
		final DataStream dataStream;
		// Reads a count followed by that many UTF names; this runs only while scriptNames is null.
		SaveFile.scriptNames = new String[(dataStream = new DataStream(
				(InputStream) SaveFile.loader.getClass().getResourceAsStream("/quest/api.jh4"))).readInt()];
		for (int i = 0; i < SaveFile.scriptNames.length; ++i) {
			SaveFile.scriptNames[i] = dataStream.readUTF();
		}
		dataStream.close();
		Thread.sleep(100L);
	}

	private void clearData() {
		entries = null;
		commands = null;
		texts = null;
		questId = null;
	}
}
