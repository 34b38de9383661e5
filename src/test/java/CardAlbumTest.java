import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** The card album (CardAlbumScreen, state 10) opened from the main menu counts the cards gained in play; they
 *  are kept in the record store jh4card (RecordSaver.saveCard), which lives as long as the run. */
public class CardAlbumTest
{
	private static final String ALBUM = "MainCanvas.instance.currentScreen.";

	private Midlet m;

	@After
	public void stop() throws Exception
	{
		m.stop();
	}

	/** From the main menu: 集卡册 (third entry), loaded; returns its counts for 人物, 称号, 物品, 武功. */
	private int[] openAlbum()
	{
		m.keys(-4, -4, -5);
		assertTrue("album", m.await(20000, () -> m.getInt("MainCanvas.instance.state") == 10
				&& m.getInt(ALBUM + "state") == 1));
		return ((int[]) m.get(ALBUM + "tabCounts")).clone();
	}

	/** Opens the tab under the cursor (0 人物, 1 称号, 2 物品, 3 武功), checks it lists `count` cards, back to the tabs. */
	private Vector<?> tab(int tab, int count)
	{
		m.key(-5);
		Vector<?> list = (Vector<?>) m.get(ALBUM + "currentList");
		assertEquals("tab " + tab, count, list.size());
		m.await(300, () -> false);
		m.key(-7);
		assertEquals(0, m.getInt(ALBUM + "tabType"));
		m.key(-4);
		return list;
	}

	@Test
	public void cardsGainedInPlayAreCountedInItsFourTabs()
	{
		m = Play.newGame(0);
		// a martial art learned (武功秘籍: 太极拳) and a hunt's catch give cards
		Play.gameMenu(m, 2);
		m.keys(-5, -5);
		Play.pressUntil(m, -7, 5000, () -> m.getInt(ALBUM + "screen") == 1 && m.get(ALBUM + "menuShown") == Boolean.FALSE);
		long learned = (Long) m.get("MainCanvas.instance.player.skillBits");
		Play.enterPlace(m, 44);
		Play.hunt(m, 2);
		int[] caught = (int[]) m.get(ALBUM + "caughtCounts");
		m.key(-5);
		Play.finishScript(m, 30000);
		int kinds = 0;
		for (int c : caught)
		{
			kinds += c > 0 ? 1 : 0;
		}
		assertTrue("a catch", kinds > 0);
		// 回主菜单, confirmed, then the album
		Play.gameMenu(m, 7);
		m.key(-5);
		assertTrue("main menu", m.await(30000, () -> m.getInt("MainCanvas.instance.state") == 1
				&& m.getInt(ALBUM + "state") == 1));
		int[] counts = openAlbum();
		assertEquals(0, counts[0]);
		assertEquals(0, counts[1]);
		assertEquals(1, counts[3]);
		tab(0, 0);
		tab(1, 0);
		int meat = 0;
		for (Object item : tab(2, counts[2]))
		{
			meat += Play.read(item, "kind") == 0 && "5 3 1 4 2".contains("" + Play.read(item, "index")) ? 1 : 0;
		}
		assertEquals(kinds, meat);
		assertEquals(learned, 1L << Play.read(tab(3, 1).elementAt(0), "gestureId"));
		m.key(-7);
		assertTrue("back to the main menu", m.await(10000, () -> m.getInt("MainCanvas.instance.state") == 1));
	}
}
