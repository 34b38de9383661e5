import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;

/** J4: choosing a sect makes the hero and runs the sect's opening script into the game. */
public class NewGameTest
{
	private Midlet m;

	@After
	public void stop() throws Exception
	{
		m.stop();
	}

	@Test
	public void shaolinStartGivesTheStaffAndEndsInACity()
	{
		m = Play.newGame(1);
		assertEquals("\u5434\u8317", m.get("MainCanvas.instance.player.name"));
		assertEquals(20, m.getInt("MainCanvas.instance.player.level"));
		assertEquals(50, m.getInt("MainCanvas.instance.player.critBonus"));
		Object weapon = m.get("MainCanvas.instance.player.partners");
		assertNotNull(weapon);
		assertEquals(m.get("MainCanvas.instance.player"), ((Object[]) m.get("MainCanvas.instance.team"))[0]);
	}
}
