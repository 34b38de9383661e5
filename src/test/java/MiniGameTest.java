import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

/** The seven mini-games (MiniGameScene, state 6), each from the place action that starts it. The games
 *  are random; the tests play them as a user looking at the screen does, reading where things are. */
public class MiniGameTest
{
	private static final String GAME = "MainCanvas.instance.currentScreen.";

	private Midlet m;

	@After
	public void stop() throws Exception
	{
		m.stop();
	}

	/** Waits for the mini-game of this type to be loaded, its title drawn. */
	private void awaitGame(int type)
	{
		assertTrue("mini-game " + type, m.await(20000, () -> m.getInt("MainCanvas.instance.state") == 6
				&& m.type("MiniGameScene").isInstance(m.get("MainCanvas.instance.currentScreen"))
				&& m.getInt(GAME + "state") == 1 && !(Boolean) m.get(GAME + "titleAnimating")));
		assertEquals(type, m.getInt("MiniGameScene.gameType"));
	}

	private boolean message()
	{
		return (Boolean) m.get(GAME + "showingMessage");
	}

	private int game(String field)
	{
		return m.getInt(GAME + field);
	}

	/** Runs step until done (at most a minute); a read that races the game's own frame is tried again. */
	private void play(BooleanSupplier done, Runnable step)
	{
		long end = System.currentTimeMillis() + 60000;
		while (!m.await(0, done) && System.currentTimeMillis() < end)
		{
			try
			{
				step.run();
			}
			catch (RuntimeException e)
			{
				// the game moved on between two reads
			}
		}
		assertTrue("game played", m.await(0, done));
	}

	/** Leaves the game's last message and waits for the city to take keys again. */
	private void leave()
	{
		m.key(-5);
		assertTrue("back in the city", m.await(20000, () -> m.getInt("MainCanvas.instance.state") == 3
				&& m.getInt("MainCanvas.instance.currentScreen.state") == 1
				&& Boolean.TRUE.equals(m.get("MainCanvas.instance.transition.finished"))));
	}

	/** All the things the bag holds, of every kind. */
	private int things()
	{
		int n = 0;
		for (String list : new String[] { "bag", "weapon", "accessory" })
		{
			n += java.util.Arrays.stream((int[]) m.get("InventoryPanel." + list + "Counts")).sum();
		}
		return n;
	}

	/** In a wild place: the hero's own menu, action 5 打猎 / 6 挖矿 / 26 采药. */
	private void heroAction(int action)
	{
		Play.pickResident(m, 0);
		Play.action(m, action);
	}

	/** Mining and gathering: walks the grid, toward the cell the blinking marker shows when there is one, until no
	 *  step is left; returns the game's result. */
	private int walkGrid()
	{
		int[][] steps = { { -1, 0, -1 }, { 1, 0, -2 }, { 0, -1, -3 }, { 0, 1, -4 } };
		play(this::message, () -> {
			if ((Boolean) m.get(GAME + "digging") || (Boolean) m.get(GAME + "showingFind") || game("stepsLeft") == 0)
			{
				return;
			}
			boolean[][] open = (boolean[][]) m.get(GAME + "revealed");
			int[][] marks = (int[][]) m.get(GAME + "markedCells");
			int best = 0;
			int bestDistance = 1000;
			for (int[] s : steps)
			{
				int r = game("playerRow") + s[0];
				int c = game("playerCol") + s[1];
				if (r >= 0 && c >= 0 && r < open.length && c < open[0].length && !open[r][c])
				{
					int d = 100;
					for (int i = 0; i < game("markedCount"); i++)
					{
						d = Math.min(d, Math.abs(marks[i][0] - r) + Math.abs(marks[i][1] - c));
					}
					if (d < bestDistance)
					{
						bestDistance = d;
						best = s[2];
					}
				}
			}
			if (best != 0)
			{
				m.key(best);
			}
		});
		return m.getInt("MiniGameScene.resultValue");
	}

	/** One 挖矿 from the hero's menu in a wild place: the ore found enters the bag, the 挖矿 skill rises once by the
	 *  ore's distance from it; the script answers by the amount. */
	private void mine()
	{
		int bag = Play.count(m, 0, 11);
		int skill = m.getInt("MainCanvas.instance.player.miningSkill");
		heroAction(6);
		awaitGame(1);
		int ore = walkGrid();
		assertEquals(ore, game("oreCount"));
		leave();
		assertEquals(bag + Math.max(ore, 0), Play.count(m, 0, 11));
		assertEquals("skill", Math.min(100, skill + Math.abs(ore - skill) / 10 + 1), m.getInt("MainCanvas.instance.player.miningSkill"));
		assertTrue(Play.says(m, ore >= 30 ? "\u6316\u5230\u4e0d\u5c11" : "\u77ff\u77f3\u8fd8\u4e0d\u591f"));
		Play.finishScript(m, 20000);
	}

	/** One 采药 from the hero's menu in a wild place: each herb found enters the bag; the script answers by the count. */
	private void gather()
	{
		int[] bag = new int[10];
		for (int i = 0; i < bag.length; i++)
		{
			bag[i] = Play.count(m, 4, i + 1);
		}
		heroAction(26);
		awaitGame(6);
		int herbs = walkGrid();
		int[] found = (int[]) m.get(GAME + "gatheredCounts");
		leave();
		for (int i = 0; i < bag.length; i++)
		{
			assertEquals("herb " + (i + 1), bag[i] + found[i], Play.count(m, 4, i + 1));
			herbs -= found[i];
		}
		assertEquals("result = herbs found", 0, herbs);
		assertTrue(Play.says(m, m.getInt("MiniGameScene.resultValue") > 0 ? "\u91c7\u5230" : "\u4e00\u682a\u8349\u836f\u4e5f\u6ca1"));
		Play.finishScript(m, 20000);
	}

	/** 打猎 at 武当's 后山 (hunt.s): the catch enters the bag and the script hears it; a second hunt with every
	 *  arrow wasted starts again from a zero result, and the script says nothing was caught. */
	@Test
	public void huntingCatchGoesToTheBagThenAMissReportsNothing()
	{
		m = Play.newGame(0);
		Play.enterPlace(m, 44);
		Play.hunt(m, 2);
		int[] caught = (int[]) m.get(GAME + "caughtCounts");
		int[] meat = { 5, 3, 1, 4, 2 };
		leave();
		assertTrue("a catch", m.getInt("MiniGameScene.resultValue") > 0);
		for (int i = 0; i < meat.length; i++)
		{
			assertEquals("meat " + meat[i], caught[i], Play.count(m, 0, meat[i]));
		}
		assertTrue(Play.says(m, "\u6ee1\u8f7d\u800c\u5f52"));
		Play.finishScript(m, 20000);
		// the next hunt starts from a zero result: all arrows wasted, the script hears nothing was caught
		Play.hunt(m, 0);
		leave();
		assertEquals(0, m.getInt("MiniGameScene.resultValue"));
		assertTrue(Play.says(m, "\u4ec0\u4e48\u4e5f\u6ca1\u6253\u5230"));
		Play.finishScript(m, 20000);
	}

	/** 饮酒 with the resident picked (drink.s): drinks while the pointer is in the narrow best zone (+5 drunkenness)
	 *  until 15 cups, then at once; or only while it is off the zones (+10). A cup moves the pointer on by up to one
	 *  frame's step (the time since the last frame), so the test keeps that margin. Returns the cups. */
	private int drink(boolean well)
	{
		Play.action(m, 12);
		Play.pressUntil(m, -5, 20000, () -> m.getInt("MainCanvas.instance.state") == 6);
		awaitGame(2);
		int speed = game("pointerSpeed");
		int half = ((javax.microedition.lcdui.Image) m.get("MiniGameScene.pointerImage")).getWidth() / 2;
		play(() -> message() && (game("timeLeft") == 0 || game("drunkLevel") >= 100), () -> {
			if (message())
			{
				m.key(-5);
				return;
			}
			int x = game("pointerX") + half;
			int[] zone = (int[]) m.get(GAME + (well ? "bestZone" : "goodZone"));
			int from = zone[0] + ((Boolean) m.get(GAME + "pointerForward") ? 0 : speed);
			boolean in = x >= from && x <= from + zone[1] - speed;
			boolean off = (x < zone[0] - speed || x > zone[0] + zone[1] + speed)
					&& (x < game("trapZoneX") - speed || x > game("trapZoneX") + 10 + speed);
			if (well ? game("drinkCount") >= 15 || in : off)
			{
				m.key(-5);
			}
		});
		leave();
		return m.getInt("MiniGameScene.resultValue");
	}

	/** 饮酒 with 唐不语 in 成都's 酒楼 (drink.s): drunk after 10 cups, he laughs; 15 cups or more win his friendship.
	 *  Each contest adds the game's cups / 2 to it, a won one the script's +5. */
	@Test
	public void drinkingTenCupsLosesFifteenWinTheDrinkersFriendship()
	{
		m = Play.newGame(0);
		Play.travel(m, -3, 3);
		Play.enterPlace(m, 1);
		Play.pickResident(m, 15);
		Object drinker = ((java.util.Vector<?>) m.get(GAME + "currentPlace.slots")).elementAt(game("currentPlace.selectedSlot"));
		int hearts = Play.read(drinker, "friendship");
		assertEquals(10, drink(false));
		assertTrue(Play.says(m, "\u8fd8\u5f97\u518d\u7ec3\u7ec3"));
		Play.finishScript(m, 20000);
		assertEquals(hearts + 5, Play.read(drinker, "friendship"));
		Play.pickResident(m, 15);
		int cups = drink(true);
		assertTrue("cups " + cups, cups >= 15);
		assertTrue(Play.says(m, "\u597d\u9152\u91cf"));
		Play.finishScript(m, 20000);
		assertEquals(hearts + 5 + cups / 2 + 5, Play.read(drinker, "friendship"));
	}

	/** 偷窃 from the resident picked in a 杂货铺: fires just after the dot has moved inside (or outside) the band, first
	 *  the rising and falling one, then the sliding one; returns the result. */
	private int steal(boolean inside)
	{
		Play.action(m, 11);
		awaitGame(3);
		int[] last = { -1 };
		play(() -> game("stealPhase") == 4, () -> {
			boolean vertical = game("stealPhase") == 2;
			int at = vertical ? game("markerY") : game("cursorX");
			int from = vertical ? game("vTargetY") + 8 : game("hTargetX") + 8;
			int to = vertical ? game("vTargetY") + game("vTargetHeight") + 5 : game("hTargetX") + game("hTargetWidth") - 3;
			if (at != last[0] && (at >= from && at <= to) == inside)
			{
				m.key(-5);
			}
			last[0] = at;
		});
		assertTrue(m.await(5000, this::message));
		return m.getInt("MiniGameScene.resultValue");
	}

	/** 偷窃 from 小乞丐 in 成都's 杂货铺 (steal.s): caught when both bands are missed, which costs his friendship
	 *  and the hero's 善恶; then both hit: money or a treasure, and the script says so. */
	@Test
	public void stealingIsCaughtOffTheMarksThenTakesMoneyOrATreasure()
	{
		m = Play.newGame(0);
		Play.travel(m, -3, 3);
		Play.enterPlace(m, 4);
		Play.pickResident(m, 63);
		Object beggar = ((java.util.Vector<?>) m.get(GAME + "currentPlace.slots")).elementAt(game("currentPlace.selectedSlot"));
		int hearts = Play.read(beggar, "friendship");
		int good = m.getInt("MainCanvas.instance.player.virtue");
		assertEquals("caught", 0, steal(false));
		leave();
		assertTrue(Play.says(m, "\u6709\u8d3c"));
		Play.finishScript(m, 20000);
		assertEquals(hearts - 10, Play.read(beggar, "friendship"));
		assertEquals(good - 3, m.getInt("MainCanvas.instance.player.virtue"));
		Play.pickResident(m, 63);
		int money = m.getInt("InventoryPanel.money");
		int things = things();
		int result = steal(true);
		assertTrue("stolen " + result, result >= 2);
		leave();
		// 2: money (100 + twice the hero's 偷窃 skill, 1 at the start); 3: a treasure from /steal.tb into the bag
		assertEquals(result == 2 ? money + 102 : money, m.getInt("InventoryPanel.money"));
		assertEquals(result == 3 ? things + 1 : things, things());
		assertTrue(Play.says(m, "\u5f97\u624b\u4e86"));
		Play.finishScript(m, 20000);
	}

	/** Walks to a herb's cell on the pharmacy's 2x5 shelf (herb n in cell n-1) and picks it. */
	private void pickHerb(int herb)
	{
		if (game("cursorSlot") / 5 != (herb - 1) / 5)
		{
			m.key(-2);
		}
		while (game("cursorSlot") != herb - 1)
		{
			m.key(game("cursorSlot") < herb - 1 ? -4 : -3);
		}
		m.key(-5);
	}

	/** 配药 in the hero's menu of a 药铺: the recipe this many steps right, the herbs in the order shown or reversed. */
	private void pharmacy(int recipe, boolean reversed)
	{
		Play.action(m, 4);
		awaitGame(4);
		for (int i = 0; i < recipe; i++)
		{
			m.key(-4);
		}
		m.key(-5);
		assertTrue("order shown", m.await(5000, () -> game("pharmacyPhase") == 0));
		int[] order = ((int[]) m.get("MiniGameScene.recipe")).clone();
		m.key(-5);
		assertTrue("shelf", m.await(5000, () -> game("pharmacyPhase") == 1));
		for (int i = 0; i < order.length; i++)
		{
			pickHerb(order[reversed ? order.length - 1 - i : i]);
		}
		assertTrue(m.await(5000, this::message));
	}

	/** A 采药 ended with no step taken finds no herb; it still shows its result and caiyao.s says so. */
	@Test
	public void gatheringThatFindsNothingStillEnds()
	{
		m = Play.newGame(0);
		Play.enterPlace(m, 44);
		heroAction(26);
		awaitGame(6);
		m.set(GAME + "stepsLeft", 0);
		assertTrue(m.await(5000, this::message));
		assertEquals(0, m.getInt("MiniGameScene.resultValue"));
		leave();
		assertTrue(Play.says(m, "\u4e00\u682a\u8349\u836f\u4e5f\u6ca1"));
	}

	/** 采药 at 成都's 后山 (caiyao.s) until the bag holds a recipe's herbs; 配药 in the 药铺 (straight
	 *  from the place menu, paid): the herbs in a wrong order fail and are kept; in the order shown they make the
	 *  medicine and are used up. */
	@Test
	public void gatheredHerbsMakeAMedicineInTheOrderShownOnly()
	{
		m = Play.newGame(0);
		Play.travel(m, -3, 3);
		Play.enterPlace(m, 44);
		// gather until the bag holds the herbs of 金创药 (3 黄精, 10 续断) or of 止血散 (3, 4 景天, 5 灵芝)
		for (int n = 0; n < 8 && (Play.count(m, 4, 3) == 0 || Play.count(m, 4, 10) == 0 && (Play.count(m, 4, 4) == 0 || Play.count(m, 4, 5) == 0)); n++)
		{
			gather();
		}
		int recipe = Play.count(m, 4, 3) > 0 && Play.count(m, 4, 10) > 0 ? 0 : 1;
		int[] herbs = recipe == 0 ? new int[] { 3, 10 } : new int[] { 3, 4, 5 };
		int[] before = new int[herbs.length];
		for (int i = 0; i < herbs.length; i++)
		{
			before[i] = Play.count(m, 4, herbs[i]);
		}
		int drugs = Play.count(m, 1, recipe + 1);
		Play.enterPlace(m, 45);
		int money = m.getInt("InventoryPanel.money");
		Play.pickResident(m, 0);
		pharmacy(recipe, true);
		assertEquals(0, m.getInt("MiniGameScene.resultValue"));
		leave();
		assertTrue("city script played", m.await(10000, () -> m.get("MainCanvas.instance.pendingScript") == null));
		assertEquals(money - 30, m.getInt("InventoryPanel.money"));
		assertEquals(before[0], Play.count(m, 4, herbs[0]));
		assertEquals("the menu stays open", 2, m.getInt("MainCanvas.instance.currentScreen.screen"));
		pharmacy(recipe, false);
		assertEquals(recipe + 1, m.getInt("MiniGameScene.resultValue"));
		leave();
		assertEquals(drugs + 1, Play.count(m, 1, recipe + 1));
		for (int i = 0; i < herbs.length; i++)
		{
			assertEquals("herb " + herbs[i], before[i] - 1, Play.count(m, 4, herbs[i]));
		}
	}

	/** 锻造 with 李铁匠 is refused without ore; 挖矿 at 成都's 后山 (wakuang.s) until 30 ores; 锻造
	 *  (duanzao.s) takes them, and 20 hits or more give a weapon. */
	@Test
	public void minedOreIsForgedIntoAWeaponByHittingTheBalls()
	{
		m = Play.newGame(0);
		Play.travel(m, -3, 3);
		Play.enterPlace(m, 11);
		Play.pickResident(m, 69);
		Play.action(m, 7);
		assertTrue("no ore yet", m.await(5000, () -> String.join("", (String[]) m.get("MainCanvas.instance.messageLines"))
				.contains("\u77ff\u77f3\u4e0d\u591f")));
		m.key(-5);
		// mine until the bag holds the 30 ores a forging takes
		Play.enterPlace(m, 44);
		for (int n = 0; n < 6 && Play.count(m, 0, 11) < 30; n++)
		{
			mine();
		}
		int ore = Play.count(m, 0, 11);
		Play.enterPlace(m, 11);
		Play.pickResident(m, 69);
		Play.action(m, 7);
		Play.pressUntil(m, -5, 20000, () -> m.getInt("MainCanvas.instance.state") == 6);
		awaitGame(5);
		int things = things();
		// press the arrow a ball shows as the ball passes over the anvil
		play(this::message, () -> {
			int ball = game("currentBall");
			int[] b = ((int[][]) m.get(GAME + "balls"))[ball];
			int x = game("scrollX") + ball * game("ballSpacing") - game("anvilX");
			if (b[2] == 0 && b[0] != 100 && x >= -5 && x <= 14)
			{
				m.key(b[0]);
			}
		});
		assertTrue("hits " + game("hits"), game("hits") >= 20);
		// the message shows a moment before the frame that hands out the weapon ends
		leave();
		int weapon = m.getInt("MiniGameScene.resultValue");
		assertEquals(ore - 30, Play.count(m, 0, 11));
		assertTrue("weapon " + weapon, Play.count(m, 2, weapon) > 0);
		assertEquals(things + 1, things());
		assertTrue(Play.says(m, "\u597d\u5175\u5668"));
		Play.finishScript(m, 20000);
	}
}
