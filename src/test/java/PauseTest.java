import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** When the app is hidden (pauseApp) and shown again (startApp), the game waits on the pause screen
 *  (state 11, "暂停") until the right soft key resumes it, music included. */
public class PauseTest
{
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

	/** Hides the app: the music stops and the game loop stands still. */
	private void hide()
	{
		m.pause();
		assertEquals(Boolean.TRUE, m.get("MainCanvas.hidden"));
		assertNull(m.get("MusicPlayer.pl"));
		m.await(200, () -> false); // lets a frame already under way finish
		int frame = i("MainCanvas.frameCounter");
		m.await(400, () -> false);
		assertEquals("loop stands still", frame, i("MainCanvas.frameCounter"));
	}

	/** Black with white words only ("暂停", "返回"). */
	private static boolean pauseScreen(java.awt.image.BufferedImage frame)
	{
		int lit = 0;
		for (int y = 0; y < 320; y++)
		{
			for (int x = 0; x < 240; x++)
			{
				int c = frame.getRGB(x, y) & 0xffffff;
				if (c != 0 && (c >> 16 != (c & 0xff) || (c >> 8 & 0xff) != (c & 0xff)))
				{
					return false;
				}
				lit += c == 0 ? 0 : 1;
			}
		}
		return lit > 20;
	}

	/** Main menu with music on: hidden, shown, "暂停" until -7 (other keys do nothing), then the menu and its tune. */
	@Test
	public void menuPausesAndResumesWithMusic() throws Exception
	{
		m = Midlet.start();
		assertTrue("music prompt", m.await(20000, () -> i("MainCanvas.instance.currentScreen.stage") == 2));
		m.key(-6);
		assertTrue("main menu", m.await(20000, () -> i("MainCanvas.instance.state") == 1
				&& i("MainCanvas.instance.currentScreen.state") == 1));
		assertTrue("menu tune", m.await(5000, () -> m.get("MusicPlayer.pl") != null));
		Object menu = m.get("MainCanvas.instance.currentScreen");
		hide();
		m.resume();
		assertEquals(11, i("MainCanvas.instance.state"));
		assertEquals(1, i("MainCanvas.instance.pausedState"));
		assertTrue("pause screen painted", m.await(3000, () -> pauseScreen(m.screen())));
		m.keys(-5, -4, -6);
		assertEquals(11, i("MainCanvas.instance.state"));
		assertNull("no music while paused", m.get("MusicPlayer.pl"));
		m.key(-7);
		assertTrue("resumed", m.await(5000, () -> i("MainCanvas.instance.state") == 1)); // after the tune is (re)started
		assertSame(menu, m.get("MainCanvas.instance.currentScreen"));
		assertTrue("menu tune again", m.await(5000, () -> m.get("MusicPlayer.pl") != null));
		m.key(-4);
		assertEquals("the menu takes keys again", 1, i("MainCanvas.instance.currentScreen.subState"));
	}

	/** In a city with music off: paused and resumed into the same city, which takes keys again; no tune starts. */
	@Test
	public void cityPausesAndResumes() throws Exception
	{
		m = Play.newGame(0);
		Object city = m.get("MainCanvas.instance.currentScreen");
		hide();
		m.resume();
		assertEquals(11, i("MainCanvas.instance.state"));
		m.key(-7);
		assertEquals(3, i("MainCanvas.instance.state"));
		assertSame(city, m.get("MainCanvas.instance.currentScreen"));
		assertNull(m.get("MusicPlayer.pl"));
		m.key(-7);
		assertTrue("city map", m.await(3000, () -> i("MainCanvas.instance.currentScreen.screen") == 0));
	}

	/** While the splash loads (state 0) there is no pause screen: shown again, it goes on to the music prompt. */
	@Test
	public void splashGoesOnWithoutPauseScreen() throws Exception
	{
		m = Midlet.start();
		m.pause();
		m.resume();
		assertEquals(0, i("MainCanvas.instance.state"));
		assertTrue("music prompt", m.await(20000, () -> i("MainCanvas.instance.currentScreen.stage") == 2));
	}
}
