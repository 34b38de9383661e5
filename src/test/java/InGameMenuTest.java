/*
 * Drives the city's in-game menu in a headless emulator. Each test starts a fresh game through
 * Play, opens one menu entry by its index, sends key codes and reads game fields by dotted path.
 * Key codes are -1 up, -2 down, -3 left, -4 right, -5 fire and -6/-7 soft keys. Every assertion
 * depends on the key sequence before it having landed, and the @After step destroys the MIDlet so
 * the next start gets fresh statics.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Status, bag, martial arts, sound settings and back to the main menu: the city's in-game menu. */
public class InGameMenuTest
{
	/**
	 * Fields appended to this prefix are read from whatever object currentScreen holds at that
	 * moment.
	 */
	private static final String CITY = "MainCanvas.instance.currentScreen.";

	private static final String HERO = "MainCanvas.instance.player.";

	private Midlet m;

	@After
	public void stop() throws Exception
	{
		m.stop();
	}

	/**
	 * Polls for up to 5 seconds; an exception while reading counts as not yet, so a screen still
	 * being built just waits.
	 */
	private boolean screen(int n)
	{
		return m.await(5000, () -> m.getInt(CITY + "screen") == n);
	}

	@Test
	public void statusPanelPagesThroughTheHerosTabsAndBack()
	{
		m = Play.newGame(0);
		Play.gameMenu(m, 0);
		assertTrue("status panel", screen(3));
		assertEquals(0, m.getInt("Role.turnCount"));
		// Three right presses end on index 2 because the tabs stop at the last of three; one left
		// then gives 1.
		m.keys(-4, -4, -4);
		assertEquals("three tabs: stats, arts, equipment", 2, m.getInt("Role.turnCount"));
		m.key(-3);
		assertEquals(1, m.getInt("Role.turnCount"));
		m.key(-7);
		assertTrue("back in the city with the menu", screen(1));
		assertEquals(Boolean.TRUE, m.get(CITY + "menuShown"));
	}

	@Test
	public void bagUnequipsEquipsUsesAMedicineAndDiscards()
	{
		m = Play.newGame(1);
		// The trip lowers hp below maxHp, so the medicine later has something to heal.
		Play.travel(m, -1, 0);
		int hp = m.getInt(HERO + "hp");
		assertTrue("the road tires the hero", hp < m.getInt(HERO + "maxHp"));
		Play.gameMenu(m, 1);
		assertTrue("bag", screen(6));
		// The first partner slot is kept so assertSame can prove the very same object comes back
		// after re-equipping.
		Object staff = ((Object[]) m.get(HERO + "partners"))[0];
		m.keys(-2, -5);
		assertArrayEquals("equipped: unequip / discard", new int[] { 13, 4 }, (int[]) m.get(HERO + "popupActions"));
		m.key(-5);
		assertNull(((Object[]) m.get(HERO + "partners"))[0]);
		m.keys(-5, -5);
		assertArrayEquals("not equipped: equip / discard", new int[] { 9, 4 }, (int[]) m.get(HERO + "popupActions"));
		m.key(-5);
		assertSame(staff, ((Object[]) m.get(HERO + "partners"))[0]);
		// Two right presses from the first tab land on index 2, the bag tab.
		m.keys(-5, -1, -4, -4);
		assertEquals("bag tab", 2, m.getInt("Role.turnCount"));
		m.keys(-2, -5);
		assertArrayEquals("medicine: use / discard", new int[] { 8, 4 }, (int[]) m.get(HERO + "popupActions"));
		m.key(-5);
		assertEquals(1, ((int[]) m.get("InventoryPanel.bagCounts"))[0]);
		assertTrue("healed", m.getInt(HERO + "hp") > hp);
		m.keys(-5, -4, -5);
		assertEquals("\u662f\u5426\u4e22\u5f03", m.get(HERO + "popupText"));
		// Right then fire picks the second popup button, which cancels the discard.
		m.keys(-4, -5);
		assertEquals("cancel keeps it", 1, ((java.util.Vector<?>) m.get("InventoryPanel.bagItems")).size());
		m.keys(-5, -4, -5, -5);
		assertEquals("discarded", 0, ((java.util.Vector<?>) m.get("InventoryPanel.bagItems")).size());
		m.key(-7);
		assertTrue("back on the city map", screen(0));
	}

	@Test
	public void martialArtIsLearnedWithBattleExperienceOnlyWhenThereIsEnough()
	{
		m = Play.newGame(1);
		assertEquals(100, m.getInt(HERO + "expPoints"));
		Play.gameMenu(m, 2);
		assertTrue("martial arts", screen(7));
		// Fire opens the offer, and right then fire declines it, so no skill bit is set.
		m.keys(-5, -4, -5);
		assertEquals("declined", 0L, ((Long) m.get(HERO + "skillBits")).longValue());
		m.keys(-5, -5);
		assertEquals("少林棍法 learned", 1L << 13, ((Long) m.get(HERO + "skillBits")).longValue());
		assertEquals("it cost 50", 50, m.getInt(HERO + "expPoints"));
		// Only 50 points remain against a cost of 120, so points and bits stay unchanged and no
		// purchase confirmation appears.
		m.keys(-5, -4, -5);
		assertEquals("伏魔棍法 needs 120", 50, m.getInt(HERO + "expPoints"));
		assertEquals(1L << 13, ((Long) m.get(HERO + "skillBits")).longValue());
		assertEquals(Boolean.FALSE, m.get("ConfirmDialog.purchaseConfirmShown"));
	}

	@Test
	public void soundSettingsKeepOrRestoreTheVolumeAndTheMenuLeadsBackToTheMainMenu()
	{
		m = Play.newGame(0);
		int volume = m.getInt("MusicPlayer.volume");
		Play.gameMenu(m, 6);
		assertTrue("settings", screen(13));
		// Two right steps then fire raise the volume by 40 and keep it.
		m.keys(-4, -4, -5);
		assertEquals(volume + 40, m.getInt("MusicPlayer.volume"));
		assertTrue(screen(1));
		Play.gameMenu(m, 6);
		// Left then soft key cancels, which undoes the left step and restores the volume held on
		// entry, still volume + 40.
		m.keys(-3, -7);
		assertEquals("cancel restores", volume + 40, m.getInt("MusicPlayer.volume"));
		Play.gameMenu(m, 7);
		assertEquals(Boolean.TRUE, m.get("MainCanvas.instance.menuShowing"));
		m.key(-7);
		assertEquals("stays in the city", 3, m.getInt("MainCanvas.instance.state"));
		Play.gameMenu(m, 7);
		m.key(-5);
		assertTrue("main menu", m.await(20000, () -> m.getInt("MainCanvas.instance.state") == 1
				&& m.getInt("MainCanvas.instance.currentScreen.state") == 1));
	}
}
