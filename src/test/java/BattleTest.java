import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Battles (BattleScene, state 5) and a defeat with retry (the revive offer, SmsPanel kind 4), from a new game. */
public class BattleTest
{
	private static final String SCREEN = "MainCanvas.instance.currentScreen.";

	private static final String HERO = "MainCanvas.instance.player.";

	private Midlet m;

	@After
	public void stop() throws Exception
	{
		m.stop();
	}

	private int i(String path)
	{
		return m.getInt(path);
	}

	/** The experience the result shows: 2 * effPower + 10 per enemy, halved on a defeat, times the multiplier. */
	private int expectedGain()
	{
		Object[] units = (Object[]) m.get(SCREEN + "units");
		int gain = 0;
		for (int k = i(SCREEN + "troopCount"); k < units.length; k++)
		{
			gain += Play.read(units[k], "effPower") * 2 + 10;
		}
		return (i("BattleScene.outcome") == 1 ? gain : gain / 2) * i("InventoryPanel.difficulty");
	}

	/** Fire on the result: back in the reloaded city, the lists of units emptied. */
	private void leave()
	{
		m.key(-5);
		assertTrue("city", m.await(20000, () -> i("MainCanvas.instance.state") == 3 && i(SCREEN + "state") == 1));
		assertNull(m.get("MainCanvas.instance.fightTargets"));
		assertEquals(0, ((java.util.Vector<?>) m.get("BattleScene.troops")).size() + ((java.util.Vector<?>) m.get("BattleScene.generals")).size());
	}

	/** Fires past other speech (e.g. the hero's injury notice) until the speech box shows a text with these words. */
	private boolean says(String words)
	{
		for (int k = 0; k < 10; k++)
		{
			if (m.await(1500, () -> m.get("MainCanvas.instance.textScrolling") == Boolean.TRUE
					&& String.join("", (String[]) m.get("MainCanvas.instance.scrollLines")).contains(words)))
			{
				return true;
			}
			m.key(-5);
		}
		return false;
	}

	private Object resident()
	{
		return ((java.util.Vector<?>) m.get(SCREEN + "currentPlace.slots")).elementAt(i(SCREEN + "currentPlace.selectedSlot"));
	}

	/** 教导 with a 武当 disciple is a duel; the hero fights with the art it learned (chosen with the keys) and
	 *  gains the experience shown; the loser is left at 1 HP and injured; then back in the city. */
	@Test
	public void teachDuel()
	{
		m = Play.newGame(0);
		Play.gameMenu(m, 2); // 武功秘籍: learn the first art, 太极拳 (50 of the hero's 100 experience points)
		m.keys(-5, -5);
		assertEquals(50, i(HERO + "expPoints"));
		Play.pressUntil(m, -7, 5000, () -> i(SCREEN + "screen") == 1 && m.get(SCREEN + "menuShown") == Boolean.FALSE);
		Play.pickResident(m, 12); // 清风
		Object disciple = resident();
		Play.action(m, 15);
		assertTrue("battle", m.await(20000, () -> i("MainCanvas.instance.state") == 5 && i(SCREEN + "state") == 1));
		assertEquals(2, i("BattleScene.battleMode"));
		assertTrue("the hero's card", m.await(15000, () -> i(SCREEN + "phase") == 2
				&& String.valueOf(m.get(SCREEN + "message")).startsWith("太极拳")));
		m.key(-5);
		assertTrue("the hero's art", m.await(2000, () -> "吴茗 使出 太极拳".equals(m.get(SCREEN + "message"))));
		Play.battle(m);
		int exp = i(HERO + "expPoints") + expectedGain();
		boolean won = i("BattleScene.outcome") == 1;
		assertEquals(won, i(HERO + "hp") > 0);
		leave();
		assertEquals(exp, i(HERO + "expPoints"));
		Object loser = won ? disciple : m.get("MainCanvas.instance.player");
		assertEquals(1, Play.read(loser, "hp"));
		assertEquals(1, Play.read(loser, "injury"));
	}

	/** 石铁山 shows a watched fight (npcFight, 31.s); its loser, left at 1 HP, is then beaten in a 切磋
	 *  (challenge.s, fight(2, 1, c)): getFightResult gives 1 and the script goes on with its winning branch. */
	@Test
	public void watchedFightThenSparWon()
	{
		m = Play.newGame(0);
		Play.travel(m, -4, 1); // 洛阳
		Play.enterPlace(m, 6); // 武馆
		Play.selectResident(m, 31);
		Play.pressUntil(m, -5, 30000, () -> i("MainCanvas.instance.state") == 5); // 看看 -> npcFight(31, 54)
		assertTrue("battle", m.await(20000, () -> i(SCREEN + "state") == 1));
		assertEquals(5, i("BattleScene.battleMode"));
		assertTrue("result", m.await(60000, () -> i(SCREEN + "phase") == 4));
		int loserKind = i("BattleScene.outcome") == 1 ? 54 : 31;
		int exp = i(HERO + "expPoints");
		leave();
		Play.finishScript(m, 10000);
		assertEquals("a watched fight gives no experience", exp, i(HERO + "expPoints"));
		assertEquals("石铁山's menu", 2, i(SCREEN + "screen"));
		if (loserKind == 54)
		{
			m.key(-7);
			Play.pickResident(m, 54);
		}
		Object loser = resident();
		assertEquals(1, Play.read(loser, "hp"));
		int hearts = Play.read(loser, "friendship");
		Play.action(m, 9);
		Play.pressUntil(m, -5, 30000, () -> i("MainCanvas.instance.state") == 5);
		Play.battle(m);
		assertEquals(1, i("BattleScene.outcome"));
		exp += expectedGain();
		leave();
		assertTrue(says("好俊的功夫"));
		Play.finishScript(m, 20000);
		assertEquals(exp, i(HERO + "expPoints"));
		assertEquals(hearts + 5, Play.read(loser, "friendship"));
	}

	/** A lost 切磋 with the sect master takes the script's losing branch and leaves the hero at 1 HP;
	 *  then the robbers' party fight (68.s, fight(1, 0, 62)) is lost too: fire pressed as it is lost waits for
	 *  the revive offer (state 14, kind 4), which answers unpaid, retry fails again, back goes to the defeat,
	 *  then the city; the script goes on as lost. */
	@Test
	public void defeatWithRetryOffersReviveUnpaid()
	{
		m = Play.newGame(0);
		Play.pickResident(m, 11); // 长生道人
		Play.action(m, 9);
		Play.pressUntil(m, -5, 30000, () -> i("MainCanvas.instance.state") == 5);
		Play.battle(m);
		assertEquals(0, i("BattleScene.outcome"));
		assertEquals("no offer after a duel", 5, i("MainCanvas.instance.state"));
		leave();
		assertTrue(says("承让了"));
		Play.finishScript(m, 20000);
		assertEquals(1, i(HERO + "hp"));
		Play.travel(m, -1, 5, -1, 0); // 京城
		Play.enterPlace(m, 10); // 镖局
		Play.pickResident(m, 68); // the escort chief gives the job
		m.key(-7);
		Play.meet(m, 68); // and again: 出发
		Play.pressUntil(m, -5, 30000, () -> i("MainCanvas.instance.state") == 5);
		assertEquals(1, i("BattleScene.battleMode"));
		assertTrue(m.get("BattleScene.canRetry") == Boolean.TRUE);
		assertTrue("lost", m.await(30000, () -> i(SCREEN + "phase") == 4));
		m.key(-5); // fire as the fight is lost, before the offer shows: it waits for the offer
		assertTrue("revive offer", m.await(30000, () -> i("MainCanvas.instance.state") == 14));
		assertEquals(4, i("MainCanvas.instance.menuScreen.messageKind"));
		assertTrue(String.join("", (String[]) m.get("MainCanvas.instance.menuScreen.lines")).contains("复活战斗"));
		int tries = org.microemu.cldc.sms.Connection.attempts;
		for (int k = 1; k <= 2; k++) // send, then retry
		{
			int n = tries + k;
			m.key(-6);
			assertTrue("unpaid", m.await(5000, () -> org.microemu.cldc.sms.Connection.attempts >= n
					&& i("MainCanvas.instance.menuScreen.displayMode") == 3 && i("MainCanvas.instance.menuScreen.sendState") == 2));
		}
		m.key(-7);
		assertTrue("the defeat", m.await(5000, () -> i("MainCanvas.instance.state") == 5 && i(SCREEN + "phase") == 4));
		assertTrue("not revived", i(HERO + "hp") <= 0);
		leave();
		assertTrue(says("强盗太厉害了"));
		assertEquals(1, i(HERO + "hp"));
	}
}
