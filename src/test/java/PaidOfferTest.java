import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** 江湖宝库 and paid offers (SmsPanel, state 14), from a new game. Billing is by text message and the host has
 *  no sms transport, so every offer answers unpaid; only paidSendsGrantWhatEachKindSells turns on the test-only
 *  transport (org.microemu.cldc.sms.Connection) to check what each kind grants. */
public class PaidOfferTest
{
	private static final String SMS = "MainCanvas.instance.menuScreen.";

	private static final String SCREEN = "MainCanvas.instance.currentScreen.";

	private Midlet m;

	@After
	public void stop() throws Exception
	{
		Connection.delivering = false;
		m.stop();
	}

	private int i(String path)
	{
		return m.getInt(path);
	}

	/** The offer of this kind shows its prompt with these words. */
	private void offer(int kind, String words)
	{
		assertTrue("offer " + kind, m.await(10000, () -> i("MainCanvas.instance.state") == 14 && i(SMS + "messageKind") == kind
				&& i(SMS + "displayMode") == 0));
		assertTrue(String.join("", (String[]) m.get(SMS + "lines")).contains(words));
	}

	/** Confirms (-6), then retries (-6): each time a message is tried and the answer is "发送失败". */
	private void unpaid()
	{
		for (int k = 0; k < 2; k++)
		{
			int n = Connection.attempts + 1;
			m.key(-6);
			assertTrue("unpaid", m.await(5000, () -> Connection.attempts >= n && i(SMS + "displayMode") == 3
					&& i(SMS + "sendState") == 2));
		}
	}

	/** Confirms (-6): the message goes and the screen shows the next page (3) or "发送成功" (2). */
	private void send(int mode)
	{
		int n = Connection.sent + 1;
		m.key(-6);
		assertTrue("sent", m.await(5000, () -> Connection.sent == n && i(SMS + "displayMode") == mode && i(SMS + "sendState") == 1));
	}

	/** Back in the city (state 3) once it has (re)loaded, on this city screen. */
	private void inCity(int screen)
	{
		assertTrue("city", m.await(20000, () -> i("MainCanvas.instance.state") == 3 && i(SCREEN + "state") == 1
				&& i(SCREEN + "screen") == screen));
	}

	private int quest(int id)
	{
		for (Object q : (java.util.Vector<?>) m.get("MainCanvas.quests"))
		{
			if (Play.read(q, "id") == id)
			{
				return Play.read(q, "status");
			}
		}
		return -1;
	}

	private boolean kunlunOpen()
	{
		return (i("ConfirmDialog.lockBits") & 1 << 9) != 0;
	}

	/** The hero, at the 京城 镖局, takes the escort chief's job (68.s) and goes after the robbers: fight(1, 0, 62). */
	private void chaseRobbers()
	{
		Play.travel(m, -1, 5, -1, 0); // 京城
		Play.enterPlace(m, 10); // 镖局
		Play.pickResident(m, 68);
		m.key(-7);
		Play.meet(m, 68); // 出发
		Play.pressUntil(m, -5, 30000, () -> i("MainCanvas.instance.state") == 5);
	}

	/** Paid offer kinds 3 and 2: from the in-game menu, 江湖宝库 sells multi-experience and martial arts; both offers
	 *  answer unpaid and go back to the treasury, nothing granted. */
	@Test
	public void treasuryOffersAnswerUnpaid()
	{
		m = Play.newGame(0);
		int money = i("InventoryPanel.money");
		long arts = (Long) m.get("MainCanvas.instance.player.skillBits");
		Play.gameMenu(m, 8);
		assertEquals(14, i(SCREEN + "screen"));
		m.keys(-2, -5); // 多倍战斗经验
		offer(3, "武功经验多倍成长");
		unpaid();
		m.key(-7);
		inCity(14);
		assertEquals(0, i("ConfirmDialog.treasuryPage"));
		assertEquals(1, i("InventoryPanel.difficulty"));
		m.keys(-1, -5); // 武功秘籍: the arts the hero lacks
		assertEquals(1, i("ConfirmDialog.treasuryPage"));
		m.key(-5); // choose the first
		assertEquals(1, i("ConfirmDialog.chosenCount"));
		m.keys(-6, -5); // buy just the one: confirm
		offer(2, "您已选定一套盖世神功");
		unpaid();
		m.key(-7);
		inCity(14);
		assertEquals("back to the choice, cleared", 1, i("ConfirmDialog.treasuryPage"));
		assertEquals(0, i("ConfirmDialog.chosenCount"));
		assertEquals(money, i("InventoryPanel.money"));
		assertEquals(arts, m.get("MainCanvas.instance.player.skillBits"));
	}

	/** Paid offer kind 1: the story's paywall. With the hired escort 赵镖师 the robbers are beaten; the chief's next step
	 *  (addPoint 0) opens the full-version offer: back at its prompt goes to the world map; unpaid (after a send and
	 *  a retry), back goes to the main menu; 昆仑 stays locked. */
	@Test
	public void paywallAnswersUnpaid()
	{
		m = Play.newGame(0);
		Play.travel(m, -1, 5, -1, 0); // 京城
		Play.enterPlace(m, 10); // 镖局
		Play.pickResident(m, 29);
		Play.action(m, 16); // 雇佣
		m.key(-5);
		assertTrue("hired", m.await(5000, () -> ((Object[]) m.get("MainCanvas.instance.team")).length == 2
				&& m.get("MainCanvas.instance.messageShowing") == Boolean.TRUE));
		m.key(-5);
		Play.pickResident(m, 68);
		m.key(-7);
		Play.meet(m, 68); // 出发
		Play.pressUntil(m, -5, 30000, () -> i("MainCanvas.instance.state") == 5);
		Play.battle(m);
		assertEquals(1, i("BattleScene.outcome"));
		m.key(-5);
		Play.finishScript(m, 30000);
		assertEquals(3, quest(20));
		m.key(-7);
		Play.meet(m, 68); // 义不容辞 -> addPoint(0)
		Play.pressUntil(m, -5, 20000, () -> i("MainCanvas.instance.state") == 14);
		offer(1, "欲知后事需支付信息费4元");
		m.key(-7); // back at the prompt: the world map, the script released
		assertTrue("world map", m.await(20000, () -> i("MainCanvas.instance.state") == 2));
		assertTrue("script released", m.get("MainCanvas.instance.pendingScript") == null);
		Play.travel(m); // into 京城 again, the chief again
		Play.enterPlace(m, 10);
		Play.meet(m, 68);
		Play.pressUntil(m, -5, 20000, () -> i("MainCanvas.instance.state") == 14);
		offer(1, "欲知后事需支付信息费4元");
		unpaid();
		m.key(-7);
		assertTrue("main menu", m.await(20000, () -> i("MainCanvas.instance.state") == 1));
		assertEquals(3, quest(20));
		assertTrue("昆仑 locked", !kunlunOpen());
	}

	/** The one paid path (test-only transport): kind 3 doubles the experience and is sold once; kind 2 gives
	 *  the chosen art, 10000 silver and the set of items; kind 4 revives the hero in the lost robbers' fight,
	 *  which goes on; kind 1 (two messages) lets the story pass the paywall: 昆仑 opens. */
	@Test
	public void paidSendsGrantWhatEachKindSells() throws Exception
	{
		m = Play.newGame(0);
		Connection.delivering = true;
		Play.gameMenu(m, 8);
		m.keys(-2, -5);
		offer(3, "武功经验多倍成长");
		send(2);
		inCity(14);
		assertEquals(2, i("InventoryPanel.difficulty"));
		m.key(-5);
		assertTrue("sold once", m.await(3000, () -> m.get("MainCanvas.instance.messageShowing") == Boolean.TRUE));
		assertEquals(3, i("MainCanvas.instance.state"));
		m.key(-5);
		int money = i("InventoryPanel.money");
		int[] held = { Play.count(m, 2, 25), Play.count(m, 2, 28), Play.count(m, 3, 9), Play.count(m, 1, 6), Play.count(m, 1, 8) };
		m.keys(-1, -5, -5);
		int art = ((int[]) m.get("ConfirmDialog.chosenSkills"))[0];
		m.keys(-6, -5);
		offer(2, "一套");
		send(2);
		inCity(14);
		assertEquals(money + 10000, i("InventoryPanel.money"));
		assertTrue(((Long) m.get("MainCanvas.instance.player.skillBits") & 1L << art) != 0);
		assertEquals("the set: weapons 25-28, armour 9, ten of drugs 6-8", java.util.Arrays.toString(new int[] { held[0] + 1,
				held[1] + 1, held[2] + 1, held[3] + 10, held[4] + 10 }), java.util.Arrays.toString(new int[] { Play.count(m, 2, 25),
				Play.count(m, 2, 28), Play.count(m, 3, 9), Play.count(m, 1, 6), Play.count(m, 1, 8) }));
		Play.pressUntil(m, -7, 5000, () -> i(SCREEN + "screen") == 1 && m.get(SCREEN + "menuShown") == Boolean.FALSE);
		// lose a 切磋 with the master (1 HP left), then the robbers: the revive offer
		Play.pickResident(m, 11);
		Play.action(m, 9);
		Play.pressUntil(m, -5, 30000, () -> i("MainCanvas.instance.state") == 5);
		Play.battle(m);
		int exp = i("MainCanvas.instance.player.expPoints") + 2 * i(SCREEN + "gain");
		m.key(-5);
		Play.finishScript(m, 20000);
		assertEquals("double experience", exp, i("MainCanvas.instance.player.expPoints"));
		chaseRobbers();
		for (int k = 0; k < 6 && i("BattleScene.outcome") != 1; k++)
		{
			Play.battle(m);
			if (m.await(2000, () -> i("MainCanvas.instance.state") == 14))
			{
				offer(4, "复活战斗");
				send(2);
				assertTrue("revived", m.await(5000, () -> i("MainCanvas.instance.state") == 5 && i(SCREEN + "phase") != 4));
				assertEquals(i("MainCanvas.instance.player.maxHp"), i("MainCanvas.instance.player.hp"));
			}
		}
		assertEquals(1, i("BattleScene.outcome"));
		m.key(-5);
		Play.finishScript(m, 30000);
		m.key(-7);
		Play.meet(m, 68);
		Play.pressUntil(m, -5, 20000, () -> i("MainCanvas.instance.state") == 14);
		offer(1, "只需发送2条短信");
		send(3);
		assertTrue(String.join("", (String[]) m.get(SMS + "lines")).contains("已经发送第1条短信"));
		send(2);
		Play.finishScript(m, 30000);
		assertTrue("昆仑 opens", kunlunOpen());
		assertEquals(4, quest(20));
	}
}
