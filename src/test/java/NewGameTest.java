/*
 * Starts a game for one sect index through Play.newGame and reads the running game's fields
 * through the Midlet handle. It checks the hero, the six art levels, the weapon held in partners
 * slot 0, the one-member team and what the sect's start script left behind. The huashan opening
 * test instead steps through the script itself, and stop() shuts down whichever Midlet the test
 * stored in m.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Test;

/** Choosing a sect makes the hero 吴茗 with the sect's arts and weapon, makes the team and plays the sect's start script. */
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
		assertEquals(20, m.getInt("MainCanvas.instance.player.age"));
		assertArts(50, 50, 1, 1, 50, 1);
		assertEquals(15, weapon("index"));
		assertEquals(2, weapon("kind"));
		Object[] team = (Object[]) m.get("MainCanvas.instance.team");
		assertEquals(1, team.length);
		// The hero is the team's only member and is the very player object.
		assertSame(m.get("MainCanvas.instance.player"), team[0]);
		// shaolin1.s: sect 少林, cities 1-8 opened, 100 experience, three arts, the hero in 少林's 大雄宝殿
		assertStartScript(1, new int[] { 13, 14, 33 }, 7, 17);
		assertEquals(100, m.getInt("MainCanvas.instance.player.expPoints"));
	}

	@Test
	public void huashanStartGivesTheLongSwordAndSwordplay()
	{
		m = Play.newGame(2);
		assertArts(50, 50, 1, 50, 1, 1);
		assertEquals(6, weapon("index"));
		assertEquals(2, weapon("kind"));
		assertStartScript(3, new int[] { 9, 10, 27 }, 6, 18);
	}

	@Test
	public void wudangStartGivesPalmAndNoWeapon()
	{
		m = Play.newGame(0);
		assertArts(50, 50, 60, 1, 1, 1);
		// With no weapon, slot 0 of partners, which weapon() reads for the other sects, stays
		// empty.
		assertNull(((Object[]) m.get("MainCanvas.instance.player.partners"))[0]);
		assertStartScript(4, new int[] { 1, 7, 25 }, 8, 16);
	}

	/** huashan1.s: showNpc(4) profiles the master 封戴天 with his own entry of Role.roleDescriptions, and no narrator
	 *  line leaves its 200-pixel box, whose text starts where the first line is centred. */
	@Test
	public void huashanOpeningProfilesItsMasterAndKeepsNarrationInItsBox()
	{
		m = Play.opening(2);
		Font font = (Font) m.get("TextMetrics.metrics.font");
		String[] profile = null;
		// Polls every 100 ms until no script is pending or 60 seconds pass; a stuck script ends
		// the loop, and the asserts below then fail on profile.
		for (long end = System.currentTimeMillis() + 60000; m.get("MainCanvas.instance.pendingScript") != null
				&& System.currentTimeMillis() < end; m.await(100, () -> false))
		{
			boolean speech = m.get("MainCanvas.instance.textScrolling") == Boolean.TRUE;
			boolean shown = m.get("MainCanvas.dialogVisible") == Boolean.TRUE;
			// Only narrator speech (style 1000) is checked against the box.
			if (speech && m.getInt("MainCanvas.instance.scrollStyle") == 1000)
			{
				String[] lines = (String[]) m.get("MainCanvas.instance.scrollLines");
				// A 120-pixel first line gives x = 25 + (80 >> 1) = 65, so each line drawn from 65
				// may be at most 155 pixels wide to end by 220.
				int x = 25 + (200 - font.stringWidth(lines[0]) >> 1);
				for (String line : lines)
				{
					assertTrue(line, x + font.stringWidth(line) <= 220);
				}
			}
			if (shown)
			{
				// Keeps the last dialog lines seen, which the asserts below take as the profile.
				profile = (String[]) m.get("MainCanvas.instance.dialogTextLines");
			}
			if (speech || shown || m.get("MainCanvas.instance.messageShowing") == Boolean.TRUE)
			{
				// Advances whatever waits for the user; without it the script stays on one line
				// until the deadline.
				m.key(-5);
			}
		}
		assertEquals("【封戴天】", profile[0]);
		// Entry 3 is role 4's description behind a "4," prefix; the lines after the bracketed
		// name, joined, must equal the rest.
		assertEquals(((String[]) m.get("Role.roleDescriptions"))[3].replaceFirst("^4,", ""),
				String.join("", java.util.Arrays.copyOfRange(profile, 1, profile.length)));
	}

	/** 内功, 轻功, 掌法, 剑法, 棍法, 暗器 as the sect choice set them. */
	private void assertArts(int inner, int light, int palm, int sword, int staff, int dart)
	{
		int[] arts = new int[6];
		String[] fields = { "innerSkill", "lightnessSkill", "palmSkill", "swordSkill", "staffSkill", "dartsSkill" };
		for (int i = 0; i < 6; i++)
		{
			arts[i] = m.getInt("MainCanvas.instance.player." + fields[i]);
		}
		assertArrayEquals(new int[] { inner, light, palm, sword, staff, dart }, arts);
	}

	private int weapon(String field)
	{
		return Play.read(((Object[]) m.get("MainCanvas.instance.player.partners"))[0], field);
	}

	private void assertStartScript(int sect, int[] arts, int city, int place)
	{
		assertEquals(sect, m.getInt("MainCanvas.instance.player.sect"));
		// 0x1FE has bits 1 through 8 set and bit 0 clear.
		assertEquals(0x1FE, m.getInt("ConfirmDialog.lockBits"));
		Object[] learned = (Object[]) m.get("MainCanvas.instance.player.gestures");
		int[] ids = new int[learned.length];
		for (int i = 0; i < ids.length; i++)
		{
			// The ids keep the order the arts were learned in, so the expected array must list
			// them in the order the script added them.
			ids[i] = Play.read(learned[i], "gestureId");
		}
		assertArrayEquals(arts, ids);
		assertEquals(city, m.getInt("MainCanvas.instance.currentScreen.cityId"));
		assertEquals(city, m.getInt("MainCanvas.instance.player.cityId"));
		assertEquals(place, m.getInt("MainCanvas.instance.currentScreen.currentPlace.cityType"));
	}
}
