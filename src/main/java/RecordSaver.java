/*
 * Saves and restores game slots, and a card bitmask, in MIDP record stores. A slot store, named
 * "jh4" plus the slot index, holds a header record and then the serialized state in records of at
 * most 10240 bytes. The header is the 4-byte state length, low byte first, followed by the UTF-8
 * date text. serializeState and deserializeState must write and read fields in the same order.
 * Constructing a RecordSaver sets the static slot and length and starts a thread whose run saves
 * (mode 0) or begins a load (mode 1). All methods share the static store field and set it back to
 * null after use.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class RecordSaver implements Runnable {

	private int mode;
	public static int slotIndex;
	public static int dataLength;
	public static RecordStore store;
	public static boolean pendingReset;
	public static int version;

	/**
	 * Assigns static fields, so these are the values restoreSlot reads later.
	 */
	public RecordSaver(int mode, int slotIndex, int dataLength) {
		this.mode = mode;
		this.slotIndex = slotIndex;
		this.dataLength = dataLength;
		new Thread(this).start();
	}

	public static void saveCard(int type, int value) {
		try {
			// The store holds one record, created as 27 zero bytes; record IDs in a new store
			// start at 1.
			store = RecordStore.openRecordStore("jh4card", true);
			byte[] data;
			if (store.getNumRecords() > 0) {
				data = store.getRecord(1);
				data = markBit(data, type, value);
				store.setRecord(1, data, 0, data.length);
			} else {
				data = new byte[27];
				data = markBit(data, type, value);
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		store = null;
	}

	private static byte[] markBit(byte[] data, int type, int value) {
		int index = 0;
		int bitPos = value - 1;
		// Type 0 uses bytes 0-7, type 1 bytes 8-15, type 2 from 16, type 3 from 20 and type 6 from
		// 25; types 4 and 5 always use bytes 23 and 24. Example: type 1, value 10 gives bitPos 9,
		// byte 9, mask 0x02. Unknown types use byte 0, and an index past the array throws, which
		// saveCard catches.
		switch (type) {
			case 0: index = bitPos / 8; break;
			case 1: index = bitPos / 8 + 8; break;
			case 2: index = bitPos / 8 + 16; break;
			case 3: index = bitPos / 8 + 20; break;
			case 4: index = 23; break;
			case 5: index = 24; break;
			case 6: index = bitPos / 8 + 25; break;
		}
		data[index] = (byte) (data[index] | (1 << bitPos % 8));
		return data;
	}

	public static byte[] loadCard() {
		byte[] data = null;
		try {
			store = RecordStore.openRecordStore("jh4card", true);
			// data stays null when the store is empty or opening fails.
			if (store.getNumRecords() > 0) {
				data = store.getRecord(1);
			}
			store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		store = null;
		return data;
	}

	private static void openSlot(int slotIndex) throws Exception {
		String slotName = new StringBuffer().append("jh4").append(slotIndex).toString();
		// Created if missing.
		store = RecordStore.openRecordStore(slotName, true);
	}

	private static void closeStore() throws Exception {
		if (store != null) {
			store.closeRecordStore();
			store = null;
		}
	}

	public static byte[] loadSlot(int slotIndex) {
		try {
			byte[] firstRecord = null;
			openSlot(slotIndex);
			if (store.getNumRecords() > 0) {
				firstRecord = store.getRecord(1);
			}
			closeStore();
			return firstRecord;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	private static void deleteSlot(int slotIndex) throws Exception {
		String slotName = new StringBuffer().append("jh4").append(slotIndex).toString();
		RecordStore.deleteRecordStore(slotName);
	}

	private static void writeSlot(int slotIndex) {
		try {
			// A recreated store numbers records from 1, so the header becomes record 1 and the
			// state chunks 2 onward, which restoreSlot relies on.
			deleteSlot(slotIndex);
			pause();
			openSlot(slotIndex);
			pause();
			String dateStr = MainCanvas.currentDateText();
			pause();
			byte[] dateBytes = dateStr.getBytes("UTF-8");
			pause();
			byte[] headerFirst = new byte[4 + dateBytes.length];
			byte[] stateData = serializeState();
			pause();
			int stateLen = stateData.length;
			pause();
			// Low byte first: 300 (0x12C) becomes 0x2C, 0x01, 0, 0.
			for (int i = 0; i < 4; i++) {
				headerFirst[i] = (byte) (stateLen >>> i * 8 & 0xff);
			}
			pause();
			System.arraycopy(dateBytes, 0, headerFirst, 4, dateBytes.length);
			store.addRecord(headerFirst, 0, headerFirst.length);
			int offset = 0;
			pause();
			// Example: 25000 bytes become records of 10240, 10240 and 4520.
			while (offset < stateLen) {
				if (offset + 10240 > stateLen) {
					store.addRecord(stateData, offset, stateLen - offset);
				} else {
					store.addRecord(stateData, offset, 10240);
				}
				offset += 10240;
			}
			pause();
			closeStore();
			pause();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static byte[] serializeState() throws Exception {
		DataStream ds = new DataStream();
		ds.writeInt(MainCanvas.gameDay);
		ds.writeInt(MainCanvas.currentSceneId);
		ds.writeInt(ConfirmDialog.lockBits);
		ds.writeInt(ConfirmDialog.logId);
		ds.writeInt(InventoryPanel.money);
		MainCanvas.instance.player.writeState(ds);
		int i;
		// A null array or vector is written as a count of 0, so the reader always finds a count.
		if (MainCanvas.instance.npcs != null) {
			ds.writeInt(MainCanvas.instance.npcs.length);
			for (i = 0; i < MainCanvas.instance.npcs.length; i++) {
				MainCanvas.instance.npcs[i].writeState(ds);
			}
		} else {
			ds.writeInt(0);
		}
		if (MainCanvas.instance.team != null) {
			ds.writeInt(MainCanvas.instance.team.length);
			for (i = 0; i < MainCanvas.instance.team.length; i++) {
				// Only role ids are stored; deserializeState looks the members up again by id.
				ds.writeInt(MainCanvas.instance.team[i].roleId);
			}
		} else {
			ds.writeInt(0);
		}
		if (MainCanvas.quests != null) {
			Quest quest = null;
			ds.writeInt(MainCanvas.quests.size());
			for (i = 0; i < MainCanvas.quests.size(); i++) {
				quest = (Quest) MainCanvas.quests.elementAt(i);
				ds.writeInt(quest.id);
				quest.writeState(ds);
			}
		} else {
			ds.writeInt(0);
		}
		byte[] stateData = ds.toByteArray();
		ds.close();
		return stateData;
	}

	public static void restoreSlot() {
		int slotIndex = RecordSaver.slotIndex;
		int dataLength = RecordSaver.dataLength;
		try {
			openSlot(slotIndex);
			pause();
			// dataLength must match the saved state length. Records are appended from record 2
			// until that many bytes are read, and a record that overruns the buffer makes
			// arraycopy throw into the catch.
			byte[] allData = new byte[dataLength];
			pause();
			int offset = 0;
			pause();
			int recordIndex = 2;
			byte[] record = null;
			pause();
			while (offset < dataLength) {
				record = store.getRecord(recordIndex);
				System.arraycopy(record, 0, allData, offset, record.length);
				offset += record.length;
				recordIndex++;
			}
			pause();
			closeStore();
			pause();
			deserializeState(allData);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void deserializeState(byte[] data) throws Exception {
		MainCanvas.instance.resetGameState();
		DataStream ds = new DataStream(data);
		MainCanvas.gameDay = ds.readInt();
		MainCanvas.currentSceneId = ds.readInt();
		version = MainCanvas.currentSceneId;
		ConfirmDialog.lockBits = ds.readInt();
		ConfirmDialog.logId = ds.readInt();
		InventoryPanel.money = ds.readInt();
		if (MainCanvas.instance.player == null) {
			MainCanvas.instance.player = new InventoryPanel();
		}
		MainCanvas.instance.player.readState(ds);
		// The player joins the team first; team entries with an id of 0 or less are skipped.
		MainCanvas.instance.addTeamMember(MainCanvas.instance.player);
		pause();
		int npcCount = ds.readInt();
		pause();
		MainCanvas.instance.npcs = new SkillPage[npcCount];
		int i;
		for (i = 0; i < MainCanvas.instance.npcs.length; i++) {
			MainCanvas.instance.npcs[i] = new SkillPage();
			MainCanvas.instance.npcs[i].readState(ds);
		}
		pause();
		int teamCount = ds.readInt();
		SkillPage npc = null;
		for (i = 0; i < teamCount; i++) {
			int npcIndex = ds.readInt();
			if (npcIndex > 0) {
				npc = MainCanvas.instance.findOrCreateNpc(npcIndex);
				if (npc != null) {
					MainCanvas.instance.addTeamMember(npc);
				}
			}
		}
		// An existing quest vector is emptied and reused.
		if (MainCanvas.quests != null) {
			MainCanvas.quests.removeAllElements();
		} else {
			MainCanvas.quests = new Vector();
		}
		int questCount = ds.readInt();
		// The quest table is loaded only for the quest loop and unloaded after it.
		Quest.loadTable();
		Quest quest = null;
		for (i = 0; i < questCount; i++) {
			int qid = ds.readInt();
			quest = new Quest(qid);
			quest.loadFromTable();
			quest.readState(ds);
			MainCanvas.quests.addElement(quest);
		}
		Quest.unloadTable();
		pause();
		ds.close();
	}

	private static void pause() throws Exception {
		// Each call adds one to progress and sleeps 50 ms until progress reaches 10; after that it
		// returns at once.
		if (MainCanvas.instance.progress < 10) {
			MainCanvas.instance.progress++;
			Thread.sleep(50L);
		}
	}

	public final void run() {
		switch (mode) {
			case 0:
				writeSlot(slotIndex);
				// The slot is read back right after writing, and its header record is handed to
				// loadSaveSlot.
				byte[] data = loadSlot(slotIndex);
				MainCanvas.instance.loadSaveSlot(data, slotIndex);
				break;
			case 1:
				pendingReset = true;
				ConfirmDialog.load = true;
				MainCanvas.instance.changeState(3, MainCanvas.currentSceneId, false);
				break;
		}
		// Cleared after either mode, and for any other mode value too.
		MainCanvas.instance.saveDone = false;
	}
}
