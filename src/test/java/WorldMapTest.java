import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The world map (Chapter, state 2): arrows between open cities, fire walks there (days pass), fire again enters. */
public class WorldMapTest
{
	private Midlet m;

	@After
	public void stop() throws Exception
	{
		m.stop();
	}

	@Test
	public void walksToAnOpenCityAndEntersIt()
	{
		m = Play.newGame(1);
		Play.worldMap(m);
		assertEquals(6, focus());
		m.key(-1);
		assertEquals(0, focus());
		// 昆仑 (index 8, left of 京城) is locked: the focus does not move there
		m.key(-3);
		assertEquals(0, focus());
		int day = m.getInt("MainCanvas.gameDay");
		m.key(-5);
		assertTrue("walking", m.await(2000, () -> m.getInt("MainCanvas.instance.currentScreen.m_nState") == 1));
		assertTrue("arrived", m.await(10000, () -> m.getInt("MainCanvas.instance.currentScreen.m_nState") == 0));
		assertEquals(0, m.getInt("MainCanvas.instance.currentScreen.m_nLastWorking"));
		assertEquals(2, m.getInt("MainCanvas.instance.state"));
		// 少林 (157,93) to 京城 (150,43): 10 steps of 5 px, a day per 4 steps
		assertEquals(day + 2, m.getInt("MainCanvas.gameDay"));
		m.key(-5);
		assertTrue("city", m.await(30000, () -> m.getInt("MainCanvas.instance.state") == 3
				&& m.getInt("MainCanvas.instance.currentScreen.state") == 1));
		assertEquals(1, m.getInt("MainCanvas.instance.currentScreen.cityId"));
		assertEquals(1, m.getInt("MainCanvas.instance.player.cityId"));
	}

	@Test
	public void aLockedCityRunsUncome()
	{
		m = Play.newGame(1);
		// 扬州, 山林: the old fisherman gives a present, then his boat goes to 云雾峰 (city 11, locked)
		Play.travel(m, -2, 1, -2, 2);
		Play.enterPlace(m, 25);
		Play.pickResident(m, 57);
		m.key(-7);
		Play.pickResident(m, 57);
		assertEquals(11, m.getInt("MainCanvas.instance.currentScreen.cityId"));
		assertEquals(0, m.getInt("ConfirmDialog.lockBits") & 1 << 11);
		Play.worldMap(m);
		assertEquals(10, focus());
		m.key(-5);
		assertTrue("uncome.s", m.await(3000, () -> "uncome.s".equals(m.get("MainCanvas.instance.pendingScript.script.questId"))));
		assertTrue(m.await(3000, () -> Boolean.TRUE.equals(m.get("MainCanvas.instance.textScrolling"))));
		// fire only while the text shows: on the map a fire after it would ask for the locked city again
		long end = System.currentTimeMillis() + 10000;
		while (Boolean.TRUE.equals(m.get("MainCanvas.instance.textScrolling")) && System.currentTimeMillis() < end)
		{
			m.key(-5);
		}
		assertTrue("uncome.s ended", m.await(3000, () -> m.get("MainCanvas.instance.pendingScript") == null));
		assertEquals(2, m.getInt("MainCanvas.instance.state"));
		assertEquals(10, focus());
	}

	private int focus()
	{
		m.await(300, () -> false);
		return m.getInt("MainCanvas.instance.currentScreen.m_nWorking");
	}
}
