import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** Time passing (MainCanvas.advanceTime): illness, residents moving among the five big cities, quest deadlines,
 *  yearly ageing, the hero's strength draining on the road. */
public class TimeTest
{
	private Midlet m;

	@After
	public void stop() throws Exception
	{
		m.stop();
	}

	/** On the world map: arrows through these (key, city index) hops, fire; waits until the walk ends. */
	private void walk(int... hops)
	{
		for (int i = 0; i < hops.length; i += 2)
		{
			int city = hops[i + 1];
			Play.pressUntil(m, hops[i], 5000, () -> m.getInt("MainCanvas.instance.currentScreen.m_nWorking") == city);
		}
		m.key(-5);
		assertTrue("walking", m.await(2000, () -> m.getInt("MainCanvas.instance.currentScreen.m_nState") == 1));
		assertTrue("arrived", m.await(20000, () -> m.getInt("MainCanvas.instance.currentScreen.m_nState") == 0));
	}

	private Object[] npcs()
	{
		return (Object[]) m.get("MainCanvas.instance.npcs");
	}

	private int ill()
	{
		int n = 0;
		for (Object npc : npcs())
		{
			n += Play.read(npc, "injury");
		}
		return n;
	}

	/** The cities of the residents without a fixed place (sect 0, place 0): the ones that move each month. */
	private String roamers()
	{
		StringBuilder s = new StringBuilder();
		for (Object npc : npcs())
		{
			if (Play.read(npc, "sect") == 0 && Play.read(npc, "roomId") == 0)
			{
				int city = Play.read(npc, "cityId");
				assertTrue("a big city: " + city, city >= 1 && city <= 5);
				s.append(city);
			}
		}
		return s.toString();
	}

	@Test
	public void aMonthOnTheRoadMakesSomeIllAndMovesTheResidents()
	{
		m = Play.newGame(1);
		Play.worldMap(m);
		assertEquals(18011, m.getInt("MainCanvas.gameDay"));
		int maxHp = m.getInt("MainCanvas.instance.player.maxHp");
		String before = roamers();
		walk(-2, 1, -2, 2, -3, 4); // 少林 to 大理: 40 steps, 10 days, still month 1
		assertEquals(18021, m.getInt("MainCanvas.gameDay"));
		assertEquals(0, ill());
		assertEquals(before, roamers());
		assertEquals("2% of the strength a day", maxHp - maxHp / 5, m.getInt("MainCanvas.instance.player.hp"));
		walk(-1, 7, -1, 5, -1, 0); // to 京城: 12 days, into month 2
		assertEquals(18033, m.getInt("MainCanvas.gameDay"));
		int ill = ill();
		assertTrue("three draws fall ill: " + ill, ill >= 1 && ill <= 3);
		assertNotEquals(before, roamers());
		walk(-2, 6, -2, 1, -2, 2, -3, 4); // back to 大理: 12 more days heal them, no new month
		assertEquals(0, ill());
	}

	/** No walk of 60 days fits in a test: the days are passed by calling advanceTime, on the map. */
	@Test
	public void questsExpirePastTheirDaysAndEveryoneAgesAtNewYear() throws Exception
	{
		m = Play.newGame(1);
		Play.travel(m, -1, 0);
		Play.enterPlace(m, 10);
		Play.pickResident(m, 68); // 镖头 gives quest 1, 夺回镖银, 60 days
		assertEquals(1, questStatus(1));
		Play.worldMap(m);
		int age = m.getInt("MainCanvas.instance.player.age");
		int npcAge = Play.read(npcs()[0], "age");
		passDays(60);
		assertEquals("the 60th day is still in time", 1, questStatus(1));
		passDays(1);
		assertEquals("expired", 2, questStatus(1));
		assertEquals("a story stage (quest 20) never expires", 2, questStatus(20));
		assertEquals(age, m.getInt("MainCanvas.instance.player.age"));
		passDays(359 - m.getInt("MainCanvas.gameDay") % 360);
		assertEquals(age, m.getInt("MainCanvas.instance.player.age"));
		passDays(1);
		assertEquals(age + 1, m.getInt("MainCanvas.instance.player.age"));
		assertEquals(npcAge + 1, Play.read(npcs()[0], "age"));
	}

	private void passDays(int days) throws Exception
	{
		Object game = m.get("MainCanvas.instance");
		game.getClass().getMethod("advanceTime", int.class).invoke(game, days);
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
