/*
 * Drives the city menu actions in a new 华山 game: each test travels with the Play helpers, picks a
 * resident, runs an action by its number, and then reads the city screen's fields to see what the
 * action changed. It also reads the purse in InventoryPanel.money, the item counts from Play.count
 * and the team. Screen 2 is the place menu that the actions return to, and the other screen
 * numbers checked are the rest, shop, sell-bag and team-editor screens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** 休息, 购买, 出售, 送礼, 雇佣 / 队伍 / 解散 from the city menu, on the shipped data. Every test starts as
 *  华山 (hall 正气堂, place 18); 京城 (city 1) has the inn 客栈 (12), the shop 杂货铺 (4), the escort office 镖局 (10)
 *  and the hero's home 自宅 (3). */
public class PlaceActionTest
{
	private static final String CITY = "MainCanvas.instance.currentScreen.";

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

	@Test
	public void restAtTheInnPassesDaysCostsAndHeals()
	{
		m = Play.newGame(2);
		// a spar with a sect mate leaves the hero wounded
		Play.pickResident(m, 14);
		Play.action(m, 9);
		// The spar has to reach battle (state 5) first; pressing on through the fight then brings
		// the hero back to the city (state 3), wounded.
		Play.pressUntil(m, -5, 30000, () -> i("MainCanvas.instance.state") == 5);
		Play.pressUntil(m, -5, 90000, () -> i("MainCanvas.instance.state") == 3);
		Play.finishScript(m, 20000);
		int max = i("MainCanvas.instance.player.maxHp");
		Play.travel(m, -1, 0);
		Play.enterPlace(m, 12);
		Play.pickResident(m, 67);
		Play.action(m, 0);
		assertEquals(9, i(CITY + "screen"));
		int day = i("MainCanvas.instance.gameDay");
		int money = i("InventoryPanel.money");
		int hp = i("MainCanvas.instance.player.hp");
		assertTrue("wounded", hp < max / 2);
		m.keys(-4, -4, -5);
		assertEquals("paid: confirm", 3, i(CITY + "restState"));
		m.key(-5);
		assertTrue("rested", m.await(10000, () -> i(CITY + "screen") == 2));
		assertEquals(day + 3, i("MainCanvas.instance.gameDay"));
		// Three days at 5 each make the charge of 15; with max 200 and hp 80, the hp checked below
		// is 80 - 12 + 60 = 128, capped at max.
		assertEquals(money - 15, i("InventoryPanel.money"));
		// each day costs 2% (advanceTime) and the rest heals 10% a day
		assertEquals(Math.min(hp - 3 * max * 2 / 100 + 3 * max / 10, max), i("MainCanvas.instance.player.hp"));
	}

	@Test
	public void buyFromTheShopThenSell() throws Exception
	{
		m = Play.newGame(2);
		Play.travel(m, -1, 0);
		Play.enterPlace(m, 4);
		Play.pickResident(m, 66);
		Play.action(m, 1);
		assertEquals("shop", 10, i(CITY + "screen"));
		int money = i("InventoryPanel.money");
		int salves = Play.count(m, 1, 1);
		// first tab: 11 铁剑 at 200 are more than the purse holds
		m.keys(-2, -5, -4, -1);
		// Eleven 铁剑 at 200 cost 2200, so the buy is refused and the purse stays as it was.
		assertEquals(11, i(CITY + "quantity"));
		m.key(-5);
		assertEquals("\u91d1\u94b1\u4e0d\u591f", m.get(CITY + "shopMessage"));
		assertEquals(money, i("InventoryPanel.money"));
		m.keys(-5, -2, -3, -7, -1, -4, -4);
		// Role.turnCount holds the shop tab here, and 2 is the third tab.
		assertEquals("third tab: drugs and goods", 2, i("Role.turnCount"));
		m.keys(-2, -5, -1);
		assertEquals(2, i(CITY + "quantity"));
		m.keys(-5, -5);
		// Two 金创药 at 40 each cost 80.
		assertEquals(money - 2 * 40, i("InventoryPanel.money"));
		assertEquals(salves + 2, Play.count(m, 1, 1));
		assertEquals("\u8d2d\u4e70\u6210\u529f", m.get(CITY + "shopMessage"));
		m.keys(-5, -7);
		assertEquals("back to the menu", 2, i(CITY + "screen"));

		Play.action(m, 22);
		assertEquals("bag to sell from", 6, i(CITY + "screen"));
		assertEquals(1, i("MainCanvas.instance.player.panelMode"));
		m.keys(-4, -4, -2);
		Object first = ((Vector<?>) m.get("InventoryPanel.bagItems")).elementAt(0);
		assertEquals("金创药 first", 1, Play.read(first, "index"));
		m.key(-5);
		// The sell quantity starts at every salve held, the two just bought included, and each -2
		// press below lowers it by one, down to 1.
		assertEquals("all offered", salves + 2, i(CITY + "quantity"));
		for (int n = 1; n < salves + 2; n++)
		{
			m.key(-2);
		}
		assertEquals(1, i(CITY + "quantity"));
		m.keys(-5, -5);
		// One salve sells for 60, 3/2 of its 40 price, so the purse ends 20 below the start: 80
		// paid, 60 back.
		assertEquals("sold for 3/2 of the price", money - 80 + 60, i("InventoryPanel.money"));
		assertEquals(salves + 1, Play.count(m, 1, 1));
		m.keys(-5, -7);
		assertEquals(2, i(CITY + "screen"));
	}

	@Test
	public void giftRaisesFriendshipAndRunsGiveItem() throws Exception
	{
		m = Play.newGame(2);
		Play.pickResident(m, 14);
		// Holds on to the resident object in the selected slot, so its friendship can be read
		// again after the script.
		Object mate = ((Vector<?>) m.get(CITY + "currentPlace.slots")).elementAt(i(CITY + "currentPlace.selectedSlot"));
		int hearts = Play.read(mate, "friendship");
		int salves = Play.count(m, 1, 1);
		int day = i("MainCanvas.instance.gameDay");
		Play.action(m, 13);
		assertEquals(2, i("MainCanvas.instance.player.panelMode"));
		m.keys(-4, -4, -2, -5);
		assertTrue("give?", (Boolean) m.get("MainCanvas.instance.player.popupVisible"));
		m.key(-5);
		assertTrue(m.await(5000, () -> m.get("MainCanvas.instance.pendingScript") != null));
		// The gift runs giveItem.s, which sets the friendship change from the item's worth.
		assertEquals("giveItem.s", m.get("MainCanvas.instance.pendingScript.script.questId"));
		// 金创药 is worth 60 (its sell price): giveItem.s gives +5 from 50 up
		assertTrue(Play.says(m, "\u8fd9\u4efd\u793c\u7269"));
		Play.finishScript(m, 20000);
		assertEquals(hearts + 5, Play.read(mate, "friendship"));
		assertEquals(salves - 1, Play.count(m, 1, 1));
		// Giving costs one salve and one day.
		assertEquals(day + 1, i("MainCanvas.instance.gameDay"));
	}

	@Test
	public void hireDisbandTeamEditorAndFreeRestAtHome()
	{
		m = Play.newGame(2);
		Play.travel(m, -1, 0);
		Play.enterPlace(m, 10);
		Play.pickResident(m, 29);
		int money = i("InventoryPanel.money");
		Play.action(m, 16);
		// City.battleFlag being true is the sign here that the hire prompt is up.
		assertTrue("hire?", (Boolean) m.get("City.battleFlag"));
		m.key(-5);
		// Hiring costs 200, puts role 29 in team slot 1 behind the hero and takes it out of the
		// place's residents.
		assertEquals(money - 200, i("InventoryPanel.money"));
		Object[] team = (Object[]) m.get("MainCanvas.instance.team");
		assertEquals(2, team.length);
		assertEquals(29, Play.read(team[1], "roleId"));
		for (Object r : (Vector<?>) m.get(CITY + "currentPlace.slots"))
		{
			assertTrue("left the place", Play.read(r, "roleId") != 29);
		}
		m.key(-5);

		Play.enterPlace(m, 3);
		Play.pickResident(m, 0);
		// At home, resident 0's action 3 dismisses the hired member, which leaves only the hero.
		Play.action(m, 3);
		assertEquals("disbanded", 1, ((Object[]) m.get("MainCanvas.instance.team")).length);
		Play.action(m, 2);
		assertEquals("team editor", 5, i(CITY + "screen"));
		assertFalse(((Vector<?>) m.get(CITY + "teamCandidates")).isEmpty());
		// Picking the first candidate adds a member back, so the team is two again.
		m.keys(-4, -5);
		team = (Object[]) m.get("MainCanvas.instance.team");
		assertEquals(2, team.length);
		m.key(-5);
		assertEquals(2, i(CITY + "screen"));

		int day = i("MainCanvas.instance.gameDay");
		money = i("InventoryPanel.money");
		Play.action(m, 0);
		m.key(-5);
		assertTrue(Play.says(m, "\u7761\u4e86\u4e2a\u597d\u89c9"));
		Play.finishScript(m, 20000);
		assertEquals(day + 1, i("MainCanvas.instance.gameDay"));
		// Resting at home takes a day, as at the inn, but the purse is unchanged.
		assertEquals("free at home", money, i("InventoryPanel.money"));
	}
}
