import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The main menu (LeafMenuScreen, state 1) and what each of its eight entries leads to. */
public class MainMenuTest
{
	private static final String MENU = "MainCanvas.instance.currentScreen.";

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

	/** Left/right to entry n (0 开始游戏 ... 7 退出), then fire. */
	private void choose(int n)
	{
		while (i(MENU + "subState") != n)
		{
			m.key(n > i(MENU + "subState") ? -4 : -3);
		}
		m.key(-5);
	}

	/** The text of a shipped file as the menu reads it, without the '|' line breaks. */
	private String text(String file, int from, int cut) throws Exception
	{
		InputStream in = m.type("LeafMenuScreen").getResourceAsStream(file);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1;)
		{
			out.write(b);
		}
		String s = new String(out.toByteArray(), "UTF-8");
		return s.substring(from, s.length() - cut).replace("|", "");
	}

	private void backToMenu(int key)
	{
		m.key(key);
		assertTrue("menu", m.await(5000, () -> i("LeafMenuScreen.screenState") == 0)); // keys wait while a tune starts
	}

	/** 帮助 and 关于 show the lines of /help.txt and /about.txt (wrapped to the panel); up/down page by five lines
	 *  while there is more text than the panel holds; the soft keys and fire go back to the menu. */
	@Test
	public void helpAndAboutShowTheirFilesAndScroll() throws Exception
	{
		m = Play.menu();
		choose(3);
		assertEquals(1, i("LeafMenuScreen.screenState"));
		String[] help = (String[]) m.get(MENU + "helpLines");
		assertEquals(text("/help.txt", 0, 0), String.join("", help));
		int page = i(MENU + "visibleLines");
		assertTrue(help.length > page);
		m.keys(-2, -2, -2, -2, -2, -2, -2);
		assertEquals(help.length - page, i(MENU + "scrollOffset"));
		m.key(-1);
		assertEquals(help.length - page - 5, i(MENU + "scrollOffset"));
		backToMenu(-7);

		choose(4);
		String[] about = (String[]) m.get(MENU + "aboutLines");
		assertEquals(text("/about.txt", 1, 9), String.join("", about));
		assertEquals(0, i(MENU + "scrollOffset"));
		m.key(-2);
		assertEquals("all of it fits: no scrolling", 0, i(MENU + "scrollOffset"));
		backToMenu(-5);
		assertEquals(1, i("MainCanvas.instance.state"));
	}

	/** 设置: left/right change the volume by 20 within 0..100 (music starts above 0, stops at 0); -7 restores the
	 *  volume from before, fire keeps the new one. */
	@Test
	public void settingsStepTheVolumeAndCancelRestoresIt()
	{
		m = Play.menu();
		assertEquals(0, i("MusicPlayer.volume"));
		choose(5);
		assertEquals(1, i("LeafMenuScreen.screenState"));
		m.key(-4);
		assertTrue("20", m.await(5000, () -> i("MusicPlayer.volume") == 20));
		assertEquals(Boolean.TRUE, m.get("MusicPlayer.musicOn"));
		assertTrue("the menu tune plays", m.await(5000, () -> m.get("MusicPlayer.pl") != null));
		assertEquals("/menu.mid", m.get("MainCanvas.saveManager.url"));
		m.keys(-4, -4, -4, -4, -4, -3);
		assertEquals("capped at 100, then one step down", 80, i("MusicPlayer.volume"));
		backToMenu(-7);
		assertEquals(0, i("MusicPlayer.volume"));
		assertEquals(Boolean.FALSE, m.get("MusicPlayer.musicOn"));
		assertNull(m.get("MusicPlayer.pl"));

		choose(5);
		m.keys(-4, -4);
		backToMenu(-5);
		assertEquals(40, i("MusicPlayer.volume"));
		assertEquals(Boolean.TRUE, m.get("MusicPlayer.musicOn"));
	}

	/** 继续游戏 opens the save screen in load mode and -7 comes back; 集卡册 opens the card album and -7 comes back;
	 *  开始游戏 opens the sect choice. */
	@Test
	public void loadAlbumAndNewGameOpenTheirScreens()
	{
		m = Play.menu();
		choose(1);
		assertTrue("load", m.await(10000, () -> i("MainCanvas.instance.state") == 8));
		assertEquals(1, i("MainCanvas.instance.nextParam"));
		m.key(-7);
		assertTrue("menu", m.await(10000, () -> i("MainCanvas.instance.state") == 1));

		choose(2);
		assertTrue("album", m.await(20000, () -> i("MainCanvas.instance.state") == 10 && i(MENU + "state") == 1));
		assertTrue(m.type("CardAlbumScreen").isInstance(m.get("MainCanvas.instance.currentScreen")));
		m.key(-7);
		assertTrue("menu", m.await(20000, () -> i("MainCanvas.instance.state") == 1 && i(MENU + "state") == 1));
		assertTrue(m.type("LeafMenuScreen").isInstance(m.get("MainCanvas.instance.currentScreen")));

		choose(0);
		assertTrue("sect choice", m.await(20000, () -> i("MainCanvas.instance.state") == 13 && i(MENU + "state") == 1));
		assertTrue(m.type("FactionSelectScreen").isInstance(m.get("MainCanvas.instance.currentScreen")));
	}

	/** 游戏频道 asks first (-7 declines); fire opens the JAD's QQGameUrl through platformRequest and quits. */
	@Test
	public void gameChannelAsksThenOpensTheJadUrlAndQuits()
	{
		Vector<String> said = new Vector<String>();
		MessageListener ear = (level, title, text, e) -> said.add(text);
		Message.addListener(ear); // (MicroEmulator's Message has no way to remove it; it only fills this list)
		m = Play.menu();
		choose(6);
		assertEquals(1, i("LeafMenuScreen.screenState"));
		backToMenu(-7);
		assertEquals(Boolean.FALSE, m.get("MainCanvas.instance.stopped"));

		choose(6);
		m.key(-5);
		String url = m.midlet.getAppProperty("QQGameUrl");
		assertEquals("http://127.0.0.1/", url);
		assertTrue("platformRequest", m.await(5000, () -> said.contains(
				"MIDlet requests that the device handle the following URL: " + url)));
		assertEquals(Boolean.TRUE, m.get("MainCanvas.instance.stopped"));
		assertEquals(Boolean.TRUE, m.get("MainCanvas.instance.midlet.destroyed"));
	}

	/** 退出 ends the game loop, which then destroys the MIDlet. */
	@Test
	public void exitQuits()
	{
		m = Play.menu();
		choose(7);
		assertEquals(Boolean.TRUE, m.get("MainCanvas.instance.stopped"));
		assertTrue("destroyed", m.await(5000, () -> m.get("MainCanvas.instance.midlet.destroyed") == Boolean.TRUE));
	}
}
