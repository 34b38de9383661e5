import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** The city (ConfirmDialog, state 3): places, entry scripts, residents and their scripts; viewing residents. */
public class CityTest
{
	private Midlet m;

	@After
	public void stop() throws Exception
	{
		m.stop();
	}

	@Test
	public void residentsRunTheirScriptsAndPlacesTheirEntryScripts()
	{
		m = Play.newGame(1);
		// 大雄宝殿: fire on the first resident, 空闻方丈 (6), runs 6.s, which sends a 少林 disciple to 京城
		assertEquals(1, screen());
		m.key(-5);
		assertTrue("6.s", m.await(3000, () -> "6.s".equals(m.get("MainCanvas.instance.pendingScript.script.questId"))));
		assertEquals(2, screen());
		assertEquals(6, m.getInt("City.selectedId"));
		Play.finishScript(m, 20000);
		// 查看 shows his page (screen 4) with two tabs; back returns to his menu
		Play.action(m, 18);
		assertTrue(m.await(3000, () -> screen() == 4));
		assertEquals("\u7a7a\u95fb\u65b9\u4e08", m.get("MainCanvas.instance.currentScreen.viewedNpc.name"));
		m.key(-4);
		assertEquals(1, m.getInt("Role.turnCount"));
		m.key(-7);
		assertEquals(2, screen());
		// back to the city map, right to 藏经阁 and in: room_7_27.s gives 龟息功 (art 34) once
		m.keys(-7, -7);
		assertEquals(0, screen());
		m.key(-4);
		assertEquals(27, Play.read(((Object[]) m.get("MainCanvas.instance.currentScreen.places"))[m.getInt("MainCanvas.instance.currentScreen.placeIndex")], "cityType"));
		m.key(-5);
		assertEquals(1, screen());
		assertEquals(27, m.getInt("MainCanvas.instance.currentScreen.currentPlace.cityType"));
		assertTrue("room_7_27.s", m.await(3000, () -> "room_7_27.s".equals(m.get("MainCanvas.instance.pendingScript.script.questId"))));
		Play.finishScript(m, 30000);
		Object[] arts = (Object[]) m.get("MainCanvas.instance.player.gestures");
		assertEquals(34, Play.read(arts[arts.length - 1], "gestureId"));
		assertEquals(1, questStatus(21));
	}

	@Test
	public void bookmanListsEveryoneAndJudgesTheHero()
	{
		m = Play.newGame(1);
		Play.travel(m, -1, 0);
		Play.enterPlace(m, 1);
		Play.pickResident(m, 50);
		// 查看排名: the character list (screen 8), paged; fire views the chosen one, back returns to the list
		Play.action(m, 19);
		assertTrue(m.await(3000, () -> screen() == 8));
		m.keys(-2, -4);
		int row = m.getInt("MainCanvas.instance.currentScreen.charScroll") + m.getInt("MainCanvas.instance.currentScreen.charCursor");
		assertEquals(1, m.getInt("MainCanvas.instance.currentScreen.charPage"));
		m.key(-5);
		assertEquals(4, screen());
		Object[] npcs = (Object[]) m.get("MainCanvas.instance.npcs");
		assertEquals(npcs[row], m.get("MainCanvas.instance.currentScreen.viewedNpc"));
		m.key(-7);
		assertEquals(8, screen());
		m.key(-7);
		assertEquals(2, screen());
		// 查看评价: the jianghu's judgement of 吴茗; 查看称号: no titles yet
		Play.action(m, 20);
		assertTrue(Boolean.TRUE.equals(m.get("MainCanvas.instance.currentScreen.currentPlace.showTitlePanel")));
		String[] lines = (String[]) m.get("MainCanvas.instance.currentScreen.currentPlace.titleLines");
		assertTrue(lines[0], lines[0].startsWith("\u6c5f\u6e56\u6392\u540d\u7b2c"));
		m.key(-7);
		Play.action(m, 21);
		assertTrue(Boolean.TRUE.equals(m.get("MainCanvas.instance.currentScreen.currentPlace.showTitlePanel")));
		assertNull(m.get("MainCanvas.instance.currentScreen.currentPlace.titleLines"));
		m.key(-7);
		assertEquals(Boolean.FALSE, m.get("MainCanvas.instance.currentScreen.currentPlace.showTitlePanel"));
	}

	/** ConfirmDialog.placeNpcs: a resident with a place of his own is placed there even after a place before it in
	 *  the list has filled up and left the places still open to the others (here 武馆, made to hold one). Inside a
	 *  place, GraphicsUtil.shuffle spreads the others over its markers in any order, the listed one too. */
	@Test
	public void residentsWithAPlaceOfTheirOwnAreAlwaysPlacedThere() throws ReflectiveOperationException
	{
		m = Play.newGame(0);
		Play.travel(m, -4, 1); // 洛阳
		Object city = m.get("MainCanvas.instance.currentScreen");
		Object hall = null;
		for (Object place : (Object[]) m.get("MainCanvas.instance.currentScreen.places"))
		{
			place.getClass().getField("slots").set(place, new Vector<Object>());
			place.getClass().getField("state2").setInt(place, 0);
			if (Play.read(place, "cityType") == 6)
			{
				hall = place;
				place.getClass().getField("rank").setInt(place, 1);
			}
		}
		m.set("MainCanvas.instance.currentScreen.placedNpcs", new long[2]);
		city.getClass().getMethod("placeNpcs").invoke(city);
		// 石铁山 (31) or another fills 武馆 before 马行空 (54), whose place it is too
		boolean found = false;
		for (Object resident : ((Vector<?>) hall.getClass().getField("slots").get(hall)).toArray())
		{
			found |= Play.read(resident, "roleId") == 54;
		}
		assertTrue("马行空 in 武馆", found);
		java.lang.reflect.Method shuffle = m.type("GraphicsUtil").getMethod("shuffle", int[].class);
		boolean kept = false;
		for (int i = 0; i < 12 && !kept; i++)
		{
			int[] order = (int[]) shuffle.invoke(null, (Object) java.util.stream.IntStream.range(0, 20).toArray());
			for (int j = 0; j < order.length; j++)
			{
				kept |= order[j] == j;
			}
		}
		assertTrue("a marker left in its place", kept);
	}

	private int screen()
	{
		m.await(300, () -> false);
		return m.getInt("MainCanvas.instance.currentScreen.screen");
	}

	private int questStatus(int id)
	{
		for (Object q : (Vector<?>) m.get("MainCanvas.quests"))
		{
			if (Play.read(q, "id") == id)
			{
				return Play.read(q, "status");
			}
		}
		return -1;
	}
}
