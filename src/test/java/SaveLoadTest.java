/*
 * Drives the game through the emulator to check saving and loading. Each test starts a new game
 * through Play, opens the save screen from the in-game menu and writes a slot. It then changes the
 * game (uses an item, travels, abandons a quest, unequips), loads the slot back and asserts that
 * those changes are undone. The helpers wait on the save screen's mode, the written flag and a
 * city being ready.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** 存储游戏 / 载入游戏 (state 8): four record stores jh40..jh43, overwrite confirm; a loaded game goes on where it was saved. */
public class SaveLoadTest
{
	/**
	 * Path prefix of the screen now shown; after a load it is read as the city.
	 */
	private static final String CITY = "MainCanvas.instance.currentScreen.";

	private Midlet m;

	@After
	public void stop() throws Exception
	{
		m.stop();
	}

	/**
	 * True once the save screen is up in the given mode within 10 s: 0 when opened for saving, 1
	 * for loading.
	 */
	private boolean saveScreen(int mode)
	{
		return m.await(10000, () -> m.getInt("MainCanvas.instance.state") == 8
				&& m.getInt("MainCanvas.instance.saveMode") == mode);
	}

	/** Fire on the selected slot of the save screen, and waits until the record is written. */
	private void save()
	{
		m.key(-5);
		// The record counts as written when saveDone reads false again.
		assertTrue("saved", m.await(10000, () -> !(Boolean) m.get("MainCanvas.instance.saveDone")));
	}

	/** Fire on the selected slot of the load screen: the saved game's city is loaded. */
	private void load()
	{
		m.key(-5);
		// Also requires no pending script, so the test goes on in an idle city.
		assertTrue("city loaded", m.await(30000, () -> m.getInt("MainCanvas.instance.state") == 3
				&& m.getInt(CITY + "state") == 1 && m.get("MainCanvas.instance.pendingScript") == null));
	}

	private int bagCount()
	{
		// Count in the bag's first slot; the first test expects 2 at save time and 1 after a
		// medicine is used.
		return ((int[]) m.get("InventoryPanel.bagCounts"))[0];
	}

	/**
	 * Status of the quest with this id in MainCanvas.quests, or -1 when none has it; fields are
	 * looked up on the quest's own class only.
	 */
	private int questStatus(int id) throws ReflectiveOperationException
	{
		for (Object q : (Vector<?>) m.get("MainCanvas.quests"))
		{
			Field f = q.getClass().getDeclaredField("id");
			if (f.getInt(q) == id)
			{
				return q.getClass().getDeclaredField("status").getInt(q);
			}
		}
		return -1;
	}

	@Test
	public void savedGameOverwrittenOnConfirmIsLoadedInItsCity() throws ReflectiveOperationException
	{
		m = Play.newGame(1);
		// 丝绸, a trade good: those count toward the 99 the bag holds
		Object silk = m.type("GoodsItem").getConstructor(int.class, int.class).newInstance(6, 0);
		m.type("InventoryPanel").getMethod("addItem", m.type("GoodsItem")).invoke(null, silk);
		// Recorded after the silk is added, so the load must bring back this higher count.
		int goods = m.getInt("InventoryPanel.consumableCount");
		Play.gameMenu(m, 4);
		assertTrue("save screen", saveScreen(0));
		assertNull("slot 1 empty", ((String[]) m.get("MainCanvas.instance.saveTexts"))[0]);
		save();
		String text = ((String[]) m.get("MainCanvas.instance.saveTexts"))[0];
		assertTrue("date and place: " + text, text.startsWith("51\u5e741\u670812\u65e5") && text.endsWith("\u5c11\u6797"));
		// Fire on the now filled slot asks before overwriting; right then fire answers no.
		m.key(-5);
		assertEquals("\u662f\u5426\u8986\u76d6\u8be5\u5b58\u6863? shown", Boolean.TRUE, m.get("MainCanvas.instance.overwriteConfirm"));
		m.keys(-4, -5);
		assertEquals("no: box closed", Boolean.FALSE, m.get("MainCanvas.instance.overwriteConfirm"));
		assertEquals("nothing written", Boolean.FALSE, m.get("MainCanvas.instance.saveDone"));
		// Asks again; save() then fires on the default answer, which writes.
		m.key(-5);
		save();
		m.key(-7);
		assertTrue("back in the city", m.await(5000, () -> m.getInt("MainCanvas.instance.state") == 3));
		// Leaves 少林 for 京城 so the load has a different city to bring back.
		Play.travel(m, -1, 0);
		Play.gameMenu(m, 1);
		// Through the character screen to use one medicine from the bag.
		m.keys(-4, -4, -2, -5, -5, -7);
		assertEquals("a medicine used after saving", 1, bagCount());
		Play.gameMenu(m, 5);
		assertTrue("load screen", saveScreen(1));
		load();
		assertEquals("少林 again", 7, m.getInt("MainCanvas.currentSceneId"));
		assertEquals(7, m.getInt(CITY + "cityId"));
		// The trip to 京城 passed days, so 18011 here is the day restored from the record.
		assertEquals("the saved day", 18011, m.getInt("MainCanvas.gameDay"));
		assertEquals("the saved bag", 2, bagCount());
		assertEquals("the saved count of trade goods", goods, m.getInt("InventoryPanel.consumableCount"));
	}

	@Test
	public void overwritingASlotAgainAndAgainAlwaysFinishesAndLeavesTheScreen()
	{
		m = Play.newGame(0);
		Play.gameMenu(m, 4);
		assertTrue(saveScreen(0));
		save();
		// Eight overwrites in a row: each must show the confirm, finish the write and fill the
		// progress bar to 10.
		for (int i = 0; i < 8; i++)
		{
			m.key(-5);
			assertEquals(Boolean.TRUE, m.get("MainCanvas.instance.overwriteConfirm"));
			save();
			assertEquals("the bar filled", 10, m.getInt("MainCanvas.instance.progress"));
		}
		m.key(-7);
		assertTrue("back in the city", m.await(5000, () -> m.getInt("MainCanvas.instance.state") == 3));
	}

	@Test
	public void continueFromTheMainMenuRestoresTheHeroAndTheQuests() throws Exception
	{
		m = Play.newGame(1);
		Play.travel(m, -1, 0);
		Play.enterPlace(m, 10);
		Play.pickResident(m, 68);
		assertEquals("quest 1 given", 1, questStatus(1));
		Play.gameMenu(m, 2);
		m.keys(-5, -5, -5, -7);
		long arts = (Long) m.get("MainCanvas.instance.player.skillBits");
		assertTrue("an art learned", arts != 0);
		Play.gameMenu(m, 4);
		assertTrue(saveScreen(0));
		// Down to the second slot, so the first stays empty for the later check.
		m.key(-2);
		save();
		m.key(-7);
		Play.gameMenu(m, 3);
		// Abandons quest 1 in the quest screen after the save.
		m.keys(-4, -6, -5, -7);
		assertEquals("abandoned after saving", 0, questStatus(1));
		Play.gameMenu(m, 1);
		m.keys(-2, -5, -5, -5, -7);
		assertNull("unequipped after saving", ((Object[]) m.get("MainCanvas.instance.player.partners"))[0]);
		Play.gameMenu(m, 7);
		m.key(-5);
		assertTrue("main menu", m.await(20000, () -> m.getInt("MainCanvas.instance.state") == 1
				&& m.getInt("MainCanvas.instance.currentScreen.state") == 1));
		// Right until the main menu's subState is 1, the continue entry.
		Play.pressUntil(m, -4, 5000, () -> m.getInt("MainCanvas.instance.currentScreen.subState") == 1);
		m.key(-5);
		assertTrue("继续游戏: load screen", saveScreen(1));
		m.key(-5);
		// Fire on the empty first slot must leave the state at 8 for 2 s.
		assertFalse("empty slot 1 is not loaded", m.await(2000, () -> m.getInt("MainCanvas.instance.state") != 8));
		m.key(-2);
		load();
		assertEquals("京城", 1, m.getInt("MainCanvas.currentSceneId"));
		assertEquals("the quest goes on", 1, questStatus(1));
		assertEquals(arts, ((Long) m.get("MainCanvas.instance.player.skillBits")).longValue());
		assertEquals(50, m.getInt("MainCanvas.instance.player.expPoints"));
		assertEquals("log kept", 1, m.getInt("ConfirmDialog.logId"));
		Object staff = ((Object[]) m.get("MainCanvas.instance.player.partners"))[0];
		// The loaded weapon must be the very object held in the weapon list, not a separate copy.
		assertSame("still wielded, as the bag's own item", ((Vector<?>) m.get("InventoryPanel.weaponItems")).elementAt(0), staff);
	}
}
