/*
 * Starts the emulator and follows the opening: the splash screen comes first, its music prompt
 * appears at stage 2, and after an answer the main menu is loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Splash logo and title, the music prompt, then the main menu. */
public class StartTest
{
	private Midlet m;

	@After
	public void stop() throws Exception
	{
		m.stop();
	}

	@Test
	public void splashAsksForMusicThenShowsTheMainMenu()
	{
		m = Midlet.start();
		assertTrue(m.type("SplashScreen").isInstance(m.get("MainCanvas.instance.currentScreen")));
		assertTrue("music prompt", m.await(15000, () -> m.getInt("MainCanvas.instance.currentScreen.stage") == 2));
		// The right soft key answers no, which is why music ends up off.
		m.key(-7);
		assertTrue(m.await(15000, () -> m.getInt("MainCanvas.instance.state") == 1
				&& m.getInt("MainCanvas.instance.currentScreen.state") == 1));
		assertTrue(m.type("LeafMenuScreen").isInstance(m.get("MainCanvas.instance.currentScreen")));
		assertEquals(Boolean.FALSE, m.get("MusicPlayer.musicOn"));
	}
}
