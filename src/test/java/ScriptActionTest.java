import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** Each script action of the resident menu runs its .s script, which reaches its dialogue, mini-game (state 6)
 *  or battle (state 5). Every test starts as 华山 (its hall 正气堂, place 18, also offers 袭击). The mini-games and
 *  battles themselves are MiniGameTest's and BattleTest's; here they are only played out to go on. */
public class ScriptActionTest
{
	private static final String PLACE = "MainCanvas.instance.currentScreen.currentPlace.";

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

	/** The resident whose menu is open. */
	private Object resident()
	{
		return ((Vector<?>) m.get(PLACE + "slots")).elementAt(i(PLACE + "selectedSlot"));
	}

	/** Chooses the action and checks that the script it starts is the named .s file. */
	private void run(int action, String file)
	{
		Play.action(m, action);
		assertTrue(file, m.await(5000, () -> m.get("MainCanvas.instance.pendingScript") != null));
		assertEquals(file, m.get("MainCanvas.instance.pendingScript.script.questId"));
	}

	/** Fires through the script's speech and choices (first option) until the state shows, loaded. */
	private void reach(int state)
	{
		Play.pressUntil(m, -5, 30000, () -> i("MainCanvas.instance.state") == state
				&& i("MainCanvas.instance.currentScreen.state") == 1);
	}

	/** The hero's action in a wild place up to its mini-game of this type. */
	private void miniGame(int action, String file, int type)
	{
		Play.pickResident(m, 0);
		run(action, file);
		reach(6);
		assertEquals(type, i("MiniGameScene.gameType"));
	}

	/** Plays a mini-game out with the given keys (fire on its closing message) and the script after it. */
	private void playOut(int... keys)
	{
		for (int n = 0; i("MainCanvas.instance.state") == 6; n++)
		{
			m.key(m.get("MainCanvas.instance.currentScreen.showingMessage") == Boolean.TRUE ? -5 : keys[n % keys.length]);
		}
		Play.finishScript(m, 20000);
	}

	private int ore()
	{
		return Play.count(m, 0, 11);
	}

	@Test
	public void sectHallTalkStudySparAttack()
	{
		m = Play.newGame(2);
		Play.pickResident(m, 14);
		Object mate = resident();
		run(8, "talk.s");
		Play.finishScript(m, 20000);
		assertEquals("friendship", 2, Play.read(mate, "friendship"));
		// 习武: not yet a friend (< 10), so 100 for a move of the teacher's art (14 teaches 剑法: +3, capped)
		assertEquals(1, Play.read(mate, "elementIndex"));
		int money = i("InventoryPanel.money");
		int sword = i("MainCanvas.instance.player.swordSkill");
		Play.pickResident(m, 14);
		run(14, "study.s");
		Play.finishScript(m, 20000);
		assertEquals(money - 100, i("InventoryPanel.money"));
		assertEquals(Math.min(i("MainCanvas.instance.player.swordCap"), sword + 3), i("MainCanvas.instance.player.swordSkill"));
		Play.pickResident(m, 14);
		run(9, "challenge.s");
		reach(5);
		assertEquals("duel", 2, i("BattleScene.battleMode"));
		Play.pressUntil(m, -5, 60000, () -> i("MainCanvas.instance.state") == 3);
		Play.finishScript(m, 20000);
		int good = i("MainCanvas.instance.player.virtue");
		Play.pickResident(m, 14);
		run(10, "attack.s");
		reach(5);
		assertEquals("attack", 3, i("BattleScene.battleMode"));
		assertEquals("善恶", good - 5, i("MainCanvas.instance.player.virtue"));
	}

	@Test
	public void wildPlaceHuntGatherMineThenForge()
	{
		m = Play.newGame(2);
		Play.enterPlace(m, 25);
		miniGame(5, "hunt.s", 0);
		playOut(53, 49, 51, 55, 57);
		miniGame(26, "caiyao.s", 6);
		playOut(-4, -2, -3, -1, -2, -4);
		int need = i("MainCanvas.instance.player.forgingSkill") / 5 + 30;
		for (int n = 0; n < 3 && (n == 0 || ore() < need); n++)
		{
			miniGame(6, "wakuang.s", 1);
			playOut(-4, -2, -3, -1, -2, -4);
		}
		int ore = ore();
		assertTrue("ore for the forge: " + ore, ore >= need);
		Play.travel(m, -2, 7, -3, 3);
		Play.enterPlace(m, 11);
		Play.pickResident(m, 69);
		run(7, "duanzao.s");
		assertEquals("ore used", ore - need, ore());
		reach(6);
		assertEquals(5, i("MiniGameScene.gameType"));
	}

	@Test
	public void chengduForgeWithoutOreStealDrink()
	{
		m = Play.newGame(2);
		Play.travel(m, -2, 7, -3, 3);
		Play.enterPlace(m, 11);
		Play.pickResident(m, 69);
		Play.action(m, 7);
		assertTrue("\u77ff\u77f3\u4e0d\u591f", m.await(3000, () -> m.get("MainCanvas.instance.messageShowing") == Boolean.TRUE));
		assertEquals(null, m.get("MainCanvas.instance.pendingScript"));
		m.key(-5);
		Play.enterPlace(m, 4);
		Play.pickResident(m, 63);
		run(11, "steal.s");
		reach(6);
		assertEquals(3, i("MiniGameScene.gameType"));
		playOut(-5);
		Play.enterPlace(m, 1);
		Play.pickResident(m, 15);
		run(12, "drink.s");
		reach(6);
		assertEquals(2, i("MiniGameScene.gameType"));
	}

	@Test
	public void capitalQuestsAndAppraisal()
	{
		m = Play.newGame(2);
		Play.travel(m, -1, 0);
		Play.enterPlace(m, 10);
		Play.pickResident(m, 68);
		run(25, "biaotou.s");
		assertTrue(Play.says(m, "\u81ea\u987e\u4e0d\u6687"));
		Play.finishScript(m, 20000);
		Play.enterPlace(m, 1);
		Play.selectResident(m, 65);
		Play.answer(m, 1);
		Play.finishScript(m, 20000);
		run(25, "xiaoer.s");
		Play.answer(m, 0);
		Play.finishScript(m, 20000);
		boolean taken = false;
		for (Object q : (Vector<?>) m.get("MainCanvas.quests"))
		{
			taken |= Play.read(q, "id") == 2 && Play.read(q, "status") > 0;
		}
		assertTrue("quest 2 taken", taken);
		Play.enterPlace(m, 4);
		Play.pickResident(m, 66);
		run(17, "seeItem.s");
		Play.answer(m, 0);
		assertTrue(Play.says(m, "\u5e76\u6ca1\u6709"));
		Play.finishScript(m, 20000);
	}
}
