import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** What scripts show over the screens: speech, black bars, a profile, message boxes (cards too), the curtain,
 *  choices; and the loading screen with a /clew.tb tip. */
public class OverlayTest
{
	private static final String MC = "MainCanvas.instance.";

	private Midlet m;

	@After
	public void stop() throws Exception
	{
		m.stop();
	}

	private boolean is(String path)
	{
		return Boolean.TRUE.equals(m.get(path));
	}

	/** What is shown over the screen now, as a word; null when the script waits for nothing the user does. */
	private String overlay()
	{
		if (is("MainCanvas.dialogVisible"))
		{
			return "profile " + ((String[]) m.get(MC + "dialogTextLines"))[0];
		}
		if (is(MC + "messageShowing"))
		{
			return "message " + ((String[]) m.get(MC + "messageLines"))[0];
		}
		if (is(MC + "textScrolling"))
		{
			int style = m.getInt(MC + "scrollStyle");
			String who = style == 1000 ? "narrator" : style < 0 ? "hero" : "" + Play.read(((Object[]) m.get(MC + "npcs"))[style], "roleId");
			return (is(MC + "blackRectVisible") ? "bars, " : "") + "say " + who;
		}
		return m.getInt(MC + "transition.mode") == 1 ? "curtain" : null;
	}

	@Test
	public void openingScriptShowsBarsSpeechProfileMessagesAndCurtain()
	{
		m = Play.opening(1);
		Set<String> seen = new HashSet<>();
		long end = System.currentTimeMillis() + 60000;
		while (m.get(MC + "pendingScript") != null && System.currentTimeMillis() < end)
		{
			String now = overlay();
			if (now != null)
			{
				seen.add(now);
				if (!now.equals("curtain"))
				{
					m.key(-5);
				}
			}
			m.await(100, () -> false);
		}
		// shaolin1.s: drawBlackRect, say 0, cleanBlackRect, showNpc 6, say 6 / -1, addSkill, showEffect 1 / 0, addLog, say 0
		for (String s : new String[] { "bars, say narrator", "profile \u3010\u7a7a\u95fb\u65b9\u4e08\u3011", "say 6", "say hero",
				"message \u83b7\u5f97\u6b66\u529f:\u5c11\u6797\u68cd\u6cd5", "curtain", "message \u65e5\u5fd7\u5df2\u66f4\u65b0", "say narrator" })
		{
			assertTrue(s + " in " + seen, seen.contains(s));
		}
		assertEquals(Boolean.FALSE, m.get(MC + "blackRectVisible"));
		// a card in the message box: mastering 少林棍法 in 武功秘籍
		Play.gameMenu(m, 2);
		m.keys(-5, -5);
		assertEquals("message \u83b7\u5f97\u5361\u7247:\u5c11\u6797\u68cd\u6cd5", overlay());
		assertTrue(is(MC + "messageIsCard"));
		assertEquals(1, ((Vector<?>) m.get(MC + "cardImages")).size());
		m.key(-5);
		assertEquals(Boolean.FALSE, m.get(MC + "messageShowing"));
		assertEquals(0, ((Vector<?>) m.get(MC + "cardImages")).size());
	}

	@Test
	public void choicesLeadTheScriptByTheChosenLine()
	{
		m = Play.newGame(1);
		Play.travel(m, -1, 0);
		Play.enterPlace(m, 1);
		// 小二 (65.s): "打尖还是住店？|有什么新鲜事|没事"; the cursor stays within the two lines
		Play.meet(m, 65);
		assertTrue("choice", m.await(3000, () -> is(MC + "showingDialog")));
		assertEquals(3, ((String[]) m.get(MC + "dialogLines")).length);
		assertEquals(1, m.getInt(MC + "dialogSelection"));
		m.keys(-2, -2);
		assertEquals(2, m.getInt(MC + "dialogSelection"));
		m.key(-5);
		assertTrue("没事: the script ends", m.await(3000, () -> m.get(MC + "pendingScript") == null));
		// again, 有什么新鲜事 loads xiaoer.s, whose own choice 没空 leaves quest 2 unstarted
		m.key(-7);
		Play.meet(m, 65);
		assertTrue(m.await(3000, () -> is(MC + "showingDialog")));
		m.key(-5);
		assertTrue("xiaoer.s", m.await(3000, () -> "xiaoer.s".equals(m.get(MC + "pendingScript.script.questId"))));
		Play.pressUntil(m, -5, 10000, () -> is(MC + "showingDialog"));
		assertArrayEquals(new String[] { "\u5e2e\u5c0f\u4e8c\u5f04\u4e00\u5f20\u72d0\u76ae\uff1f", "\u597d", "\u6ca1\u7a7a" },
				(String[]) m.get(MC + "dialogLines"));
		m.keys(-2, -5);
		assertEquals("say 65", overlay());
		Play.finishScript(m, 10000);
		for (Object q : (Vector<?>) m.get("MainCanvas.quests"))
		{
			if (Play.read(q, "id") == 2)
			{
				assertEquals(0, Play.read(q, "status"));
			}
		}
	}

	@Test
	public void loadingScreenShowsATipFromClew()
	{
		m = Play.menu();
		m.keys(-4, -4, -5);
		assertTrue("album loading", m.await(10000, () -> m.getInt(MC + "state") == 10 && m.getInt(MC + "currentScreen.state") == 0
				&& is(MC + "currentScreen.visible")));
		String[][] tips = (String[][]) m.get("MainCanvas.scriptTable");
		assertEquals(9, tips.length);
		String tip = String.join("", tips[m.getInt("MainCanvas.tipIndex")]);
		assertTrue(tip, tip.startsWith("\u63d0\u793a\uff1a"));
		assertTrue(m.await(10000, () -> m.getInt(MC + "currentScreen.state") == 1));
	}
}
