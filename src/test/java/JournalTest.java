/*
 * Exercises the quest journal. Quests are given and resolved by residents' scripts, and the test
 * reads each quest object's status by reflection. The values seen here are 1 given, 0 abandoned, 2
 * failed and 4 done. takeTheEscortQuest is the shared setup that starts a game and receives quest
 * 1, and openJournal opens menu entry 3 and returns the live task list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** 江湖日志: quests given, timed and resolved by the residents' scripts, shown in the journal, abandoned there. */
public class JournalTest
{
	private static final String CITY = "MainCanvas.instance.currentScreen.";

	private Midlet m;

	@After
	public void stop() throws Exception
	{
		m.stop();
	}

	/** The quest with this quest.tb id in MainCanvas.quests. */
	private Object quest(int id)
	{
		// Linear search by id; an absent quest fails the test with its id.
		for (Object q : (Vector<?>) m.get("MainCanvas.quests"))
		{
			if (field(q, "id") == id)
			{
				return q;
			}
		}
		throw new AssertionError("no quest " + id);
	}

	/**
	 * Reads an int field declared on the object's own class only, since getDeclaredField does not
	 * search superclasses.
	 */
	private static int field(Object o, String name)
	{
		try
		{
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.getInt(o);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private Vector<?> openJournal()
	{
		Play.gameMenu(m, 3);
		assertTrue("journal", m.await(5000, () -> m.getInt(CITY + "screen") == 12));
		return (Vector<?>) m.get(CITY + "activeTasks");
	}

	/** 少林 start, to 京城 镖局, the 镖头 (68.s) gives quest 1 夺回镖银. */
	private void takeTheEscortQuest()
	{
		m = Play.newGame(1);
		Play.travel(m, -1, 0);
		Play.enterPlace(m, 10);
		Play.pickResident(m, 68);
		assertEquals("given", 1, field(quest(1), "status"));
	}

	@Test
	public void questGivenByAScriptIsInTheJournalAndCanBeAbandoned()
	{
		takeTheEscortQuest();
		Vector<?> tasks = openJournal();
		assertEquals(1, tasks.size());
		assertSame(quest(1), tasks.elementAt(0));
		assertEquals("the log tab first", 0, m.getInt("Role.turnCount"));
		// Right moves off the log tab, then soft key -6 asks to abandon the selected quest.
		m.key(-4);
		m.key(-6);
		assertEquals(Boolean.TRUE, m.get(CITY + "abandonDialogShown"));
		m.key(-5);
		assertEquals("abandoned", 0, field(quest(1), "status"));
		m.key(-7);
		assertEquals("no longer listed", 0, openJournal().size());
	}

	@Test
	public void questPastItsDeadlineFailsAndItsGiverOffersItAgain()
	{
		takeTheEscortQuest();
		int given = m.getInt("MainCanvas.gameDay");
		Play.enterPlace(m, 3);
		// Rests until more than 60 days have passed since the quest was given; with the quest
		// given on day 10, resting stops once the day passes 70. The status must stay 1 on every
		// pass.
		while (m.getInt("MainCanvas.gameDay") - given <= 60)
		{
			assertEquals("open until the 60 days of quest.tb are over", 1, field(quest(1), "status"));
			Play.pickResident(m, 0);
			Play.action(m, 0);
			assertTrue("rest", m.await(5000, () -> m.getInt(CITY + "screen") == 9));
			m.keys(-3, -5);
			assertTrue("9 days of rest", m.await(5000, () -> m.getInt(CITY + "screen") != 9));
			Play.finishScript(m, 20000);
		}
		assertEquals("failed", 2, field(quest(1), "status"));
		assertSame("listed as failed", quest(1), openJournal().elementAt(0));
		m.key(-7);
		Play.enterPlace(m, 10);
		Play.pickResident(m, 68);
		// The giver hands the quest out again, and its startDay is reset to the current day.
		assertEquals("given again", 1, field(quest(1), "status"));
		assertEquals(m.getInt("MainCanvas.gameDay"), field(quest(1), "startDay"));
	}

	@Test
	public void questIsResolvedByItsScript()
	{
		m = Play.newGame(1);
		Play.travel(m, -2, 1, -2, 2);
		Play.enterPlace(m, 13);
		Play.pickResident(m, 70);
		assertEquals("小童 asks for a medicine", 1, field(quest(3), "status"));
		// Talking to the same resident again resolves the quest and takes one medicine from the
		// bag.
		Play.pickResident(m, 70);
		assertEquals("done", 4, field(quest(3), "status"));
		assertEquals("the 金创药 was given", 1, ((int[]) m.get("InventoryPanel.bagCounts"))[0]);
		Vector<?> tasks = openJournal();
		assertSame("listed as done", quest(3), tasks.elementAt(0));
	}
}
