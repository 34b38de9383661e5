import static org.junit.Assert.assertTrue;

/** Routes a user takes through the game, shared by the job tests. */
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
		Midlet m = menu();
		m.key(-5);
		assertTrue("sect choice", m.await(20000, () -> m.getInt("MainCanvas.instance.state") == 13
				&& m.getInt("MainCanvas.instance.currentScreen.state") == 1));
		for (int i = 0; i < sect; i++)
		{
			m.key(-2);
		}
		m.key(-5);
		assertTrue("city", m.await(30000, () -> m.getInt("MainCanvas.instance.state") == 3));
		finishScript(m, 90000);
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
}
