import static org.junit.Assert.assertTrue;

/** Routes a user takes through the game, shared by the tests. */
final class Play
{
	private Play()
	{
	}

	/** Starts the game, answers the music prompt with "no" and waits for the main menu. */
	static Midlet menu()
	{
		Midlet m = Midlet.start();
		assertTrue("music prompt", m.await(20000, () -> m.getInt("MainCanvas.instance.currentScreen.stage") == 2));
		m.key(-7);
		assertTrue("main menu", m.await(20000, () -> m.getInt("MainCanvas.instance.state") == 1
				&& m.getInt("MainCanvas.instance.currentScreen.state") == 1));
		return m;
	}

	/** 开始游戏, picks sect 0 武当, 1 少林 or 2 华山, and plays the opening script through to the city. */
	static Midlet newGame(int sect)
	{
		Midlet m = opening(sect);
		finishScript(m, 90000);
		return m;
	}

	/** 开始游戏, picks sect 0 武当, 1 少林 or 2 华山; ends in the city with the sect's opening script started. */
	static Midlet opening(int sect)
	{
		Midlet m = menu();
		m.key(-5);
		assertTrue("sect choice", m.await(20000, () -> m.getInt("MainCanvas.instance.state") == 13
				&& m.getInt("MainCanvas.instance.currentScreen.state") == 1));
		for (int i = 0; i < sect; i++)
		{
			m.key(-2);
		}
		m.key(-5);
		assertTrue("city", m.await(30000, () -> m.getInt("MainCanvas.instance.state") == 3
				&& m.get("MainCanvas.instance.pendingScript") != null));
		return m;
	}

	/** Presses fire while a script runs (speech, messages, choices: the first option), until it ends. */
	static void finishScript(Midlet m, long timeoutMs)
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (m.get("MainCanvas.instance.pendingScript") != null && System.currentTimeMillis() < end)
		{
			m.key(-5);
			m.await(300, () -> false);
		}
		assertTrue("script ended", m.get("MainCanvas.instance.pendingScript") == null);
		assertTrue("city ready", m.await(20000, () -> m.getInt("MainCanvas.instance.state") == 3
				&& m.getInt("MainCanvas.instance.currentScreen.state") == 1));
	}

	/** From a city: out to the world map, focus moved by hops (arrow key, city index 0 京城..., ...), walks there and
	 *  enters; ends in that city with its arrival script played. From 武当: travel(m, -1, 5, -1, 0) to 京城. */
	static void travel(Midlet m, int... hops)
	{
		while (m.getInt("MainCanvas.instance.state") == 3)
		{
			m.key(-7);
			m.await(600, () -> m.getInt("MainCanvas.instance.state") != 3);
		}
		assertTrue("world map", m.await(20000, () -> m.getInt("MainCanvas.instance.state") == 2));
		for (int i = 0; i < hops.length; i += 2)
		{
			int city = hops[i + 1];
			pressUntil(m, hops[i], 20000, () -> m.getInt("MainCanvas.instance.currentScreen.m_nWorking") == city);
		}
		pressUntil(m, -5, 60000, () -> m.getInt("MainCanvas.instance.state") == 3);
		assertTrue("city loaded", m.await(30000, () -> m.getInt("MainCanvas.instance.currentScreen.state") == 1
				&& Boolean.TRUE.equals(m.get("MainCanvas.instance.transition.finished"))));
		finishScript(m, 60000);
	}

	/** In a city: back to its map, arrows to the place with this room.tb id, enter; its entry script played. */
	static void enterPlace(Midlet m, int placeId)
	{
		pressUntil(m, -7, 10000, () -> m.getInt("MainCanvas.instance.currentScreen.screen") == 0);
		walk(m, "MainCanvas.instance.currentScreen.placeIndex", (Object[]) m.get("MainCanvas.instance.currentScreen.places"),
				"cityType", placeId);
		m.key(-5);
		assertTrue("in place " + placeId, m.await(10000, () -> m.getInt("MainCanvas.instance.currentScreen.screen") == 1
				&& m.getInt("MainCanvas.instance.currentScreen.currentPlace.cityType") == placeId));
		finishScript(m, 30000);
	}

	/** In a place: arrows to the resident of this kind (0 = the hero), fire; its own script played; ends in its menu. */
	static void pickResident(Midlet m, int kind)
	{
		selectResident(m, kind);
		finishScript(m, 30000);
	}

	/** In a place: arrows to the resident of this kind, fire: its menu opens and its own script starts. */
	static void selectResident(Midlet m, int kind)
	{
		walk(m, "MainCanvas.instance.currentScreen.currentPlace.selectedSlot",
				((java.util.Vector<?>) m.get("MainCanvas.instance.currentScreen.currentPlace.slots")).toArray(), "roleId", kind);
		m.key(-5);
		assertTrue("menu", m.await(5000, () -> m.getInt("MainCanvas.instance.currentScreen.screen") == 2));
	}

	/** Fires through speech until a script's choice (showSlect) shows, then takes option n (0 = the first). */
	static void answer(Midlet m, int option)
	{
		pressUntil(m, -5, 20000, () -> m.get("MainCanvas.instance.showingDialog") == Boolean.TRUE);
		for (int i = 0; i < option; i++)
		{
			m.key(-2);
		}
		m.key(-5);
	}

	/** In a resident's menu: down to the action with this City.menuLabels index, fire. */
	static void action(Midlet m, int action)
	{
		java.util.Vector<?> items = (java.util.Vector<?>) m.get("MainCanvas.instance.currentScreen.currentPlace.menuItems");
		assertTrue("action " + action + " offered in " + items, items.contains(Integer.valueOf(action)));
		assertTrue("menu open", m.getInt("MainCanvas.instance.currentScreen.screen") == 2);
		for (int n = 0; n < items.size() && !items.elementAt(m.getInt("MainCanvas.instance.currentScreen.currentPlace.menuCursor"))
				.equals(action); n++)
		{
			m.key(-2);
		}
		m.key(-5);
	}

	/** Presses key (waiting ~300 ms after each) until cond holds. */
	static void pressUntil(Midlet m, int key, long timeoutMs, java.util.function.BooleanSupplier cond)
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (!m.await(300, cond) && System.currentTimeMillis() < end)
		{
			m.key(key);
		}
		assertTrue("pressing " + key, cond.getAsBoolean());
	}

	/** Moves a cursor (path) over items laid out by posX/posY toward the item whose field == value: the arrow of the
	 *  larger distance (presses 4-7 take the other axis, in case that way has no item). */
	private static void walk(Midlet m, String cursor, Object[] items, String field, int value)
	{
		int to = -1;
		for (int i = 0; i < items.length; i++)
		{
			to = read(items[i], field) == value ? i : to;
		}
		assertTrue(field + " " + value + " here", to >= 0);
		for (int n = 0; n < 12 && m.getInt(cursor) != to; n++)
		{
			Object at = items[m.getInt(cursor)];
			int dx = read(items[to], "posX") - read(at, "posX");
			int dy = read(items[to], "posY") - read(at, "posY");
			m.key(Math.abs(dy) >= Math.abs(dx) && (n & 4) == 0 ? (dy < 0 ? -1 : -2) : (dx < 0 ? -3 : -4));
		}
		assertTrue("reached " + field + " " + value, m.getInt(cursor) == to);
	}

	/** How many of an item (GoodsItem kind, index; 2 weapons, 3 armour, else the bag) the hero holds, read as
	 *  InventoryPanel.countItem counts: invoking it reflectively fails once the JDK generates an accessor for it
	 *  inside MicroEmulator's MIDlet class loader. */
	static int count(Midlet m, int kind, int id)
	{
		String list = kind == 2 ? "weapon" : kind == 3 ? "accessory" : "bag";
		Object[] items = ((java.util.Vector<?>) m.get("InventoryPanel." + list + "Items")).toArray();
		for (int i = 0; i < items.length; i++)
		{
			if (read(items[i], "index") == id && read(items[i], "kind") == kind)
			{
				return ((int[]) m.get("InventoryPanel." + list + "Counts"))[i];
			}
		}
		return 0;
	}

	/** Waits until the speech box shows a text that contains the given words. */
	static boolean says(Midlet m, String words)
	{
		return m.await(15000, () -> m.get("MainCanvas.instance.textScrolling") == Boolean.TRUE
				&& String.join("", (String[]) m.get("MainCanvas.instance.scrollLines")).contains(words));
	}

	/** An int field of a game object (declared in its class or a superclass). */
	static int read(Object o, String field)
	{
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
		{
			try
			{
				java.lang.reflect.Field f = c.getDeclaredField(field);
				f.setAccessible(true);
				return f.getInt(o);
			}
			catch (NoSuchFieldException e)
			{
				// look in the superclass
			}
			catch (IllegalAccessException e)
			{
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalArgumentException("no field " + field);
	}

	/** In a city: the left soft key opens the in-game menu; down to entry n (0 人物状态 ... 7 回主菜单, 8 江湖宝库), fire. */
	static void gameMenu(Midlet m, int n)
	{
		pressUntil(m, -6, 5000, () -> Boolean.TRUE.equals(m.get("MainCanvas.instance.currentScreen.menuShown")));
		while (m.getInt("MainCanvas.instance.currentScreen.menuIndex") != n)
		{
			m.key(-2);
		}
		m.key(-5);
	}

	/** In a place: arrows to the resident of this kind, fire; its own script is left running. */
	static void meet(Midlet m, int kind)
	{
		walk(m, "MainCanvas.instance.currentScreen.currentPlace.selectedSlot",
				((java.util.Vector<?>) m.get("MainCanvas.instance.currentScreen.currentPlace.slots")).toArray(), "roleId", kind);
		m.key(-5);
	}

	/** In a city: right soft key back to its map, again out to the world map; waits until the map takes keys. */
	static void worldMap(Midlet m)
	{
		pressUntil(m, -7, 10000, () -> m.getInt("MainCanvas.instance.state") != 3);
		assertTrue("world map", m.await(20000, () -> m.getInt("MainCanvas.instance.state") == 2
				&& m.getInt("MainCanvas.instance.currentScreen.state") == 1
				&& Boolean.TRUE.equals(m.get("MainCanvas.instance.transition.finished"))));
	}

	/** In a battle (state 5), once loaded: fires on each of the hero's turns (phase 2) until the result shows
	 *  (phase 4; with a lost fight that may retry, the revive offer, state 14, shows over it). */
	static void battle(Midlet m)
	{
		assertTrue("battle", m.await(20000, () -> m.getInt("MainCanvas.instance.state") == 5
				&& m.getInt("MainCanvas.instance.currentScreen.state") == 1));
		long end = System.currentTimeMillis() + 60000;
		while (m.getInt("MainCanvas.instance.currentScreen.phase") != 4 && System.currentTimeMillis() < end)
		{
			if (m.getInt("MainCanvas.instance.currentScreen.phase") == 2)
			{
				m.key(-5);
			}
			m.await(40, () -> false);
		}
		assertTrue("battle result", m.getInt("MainCanvas.instance.currentScreen.phase") == 4);
	}

	/** In a wild place (郊外, 山林, 后山): 打猎 from the hero's menu. Shoots (number keys 1-9) at the first `shots`
	 *  animals as they show, then spends the arrows on empty cells; ends with the game's summary shown. */
	static void hunt(Midlet m, int shots)
	{
		String game = "MainCanvas.instance.currentScreen.";
		pickResident(m, 0);
		action(m, 5);
		assertTrue("hunting", m.await(20000, () -> m.getInt("MainCanvas.instance.state") == 6
				&& m.getInt("MiniGameScene.gameType") == 0 && m.getInt(game + "state") == 1
				&& m.get(game + "titleAnimating") == Boolean.FALSE));
		long end = System.currentTimeMillis() + 60000;
		for (int hits = 0; m.get(game + "showingMessage") == Boolean.FALSE && System.currentTimeMillis() < end;)
		{
			int[] cells = (int[]) m.get(game + "cellAnimals");
			int[] hit = (int[]) m.get(game + "hitFrames");
			int cell = -1;
			for (int i = 0; i < cells.length; i++)
			{
				cell = cells[i] > 0 && hit[i] == 2 ? i : cell;
			}
			if (cell >= 0 && hits < shots)
			{
				m.key(49 + cell);
				hits++;
			}
			else if (hits >= shots)
			{
				m.key(cells[0] == 0 ? 49 : cells[1] == 0 ? 50 : 51);
			}
		}
		assertTrue("hunt over", m.get(game + "showingMessage") == Boolean.TRUE);
	}
}
