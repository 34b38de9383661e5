/*
 * Runs a screen through two states: state 0 shows a loading screen and calls onLoad each tick, and
 * state 1 hands drawing, updates and keys to the subclass's hooks. The loading screen draws either
 * a short caption or a framed tip panel taken from MainCanvas.scriptTable, depending on
 * MainCanvas.instance.state. Below that it draws a six-tile gauge filled according to progress.
 * Nothing in this class changes state or progress, so the subclass or its caller has to advance
 * them.
 */
import javax.microedition.lcdui.Graphics;

public abstract class GameState implements TextMetrics
{

	public boolean visible;

	public int state;

	/**
	 * Counts tenths of the gauge: 0 leaves it empty and 10 fills all six tiles.
	 */
	public int progress = 0;

	public final void render(Graphics g)
	{
		switch (state)
		{
		case 0:
			// process
			renderLoading(g);
			break;
		case 1:
			// active
			onDraw(g);
			break;
		}
	}

	public final void renderLoading(Graphics g)
	{
		if (!visible)
		{
			return;
		}
		Role.drawBlockBackground(g, 0, 0, 240, 320);
		int barX = 0;
		int barY = 0;
		int x_temp = 0;
		int y_temp = 0;

		// Canvas states 1, 12 and 13 get only the caption above the bar, and any other state shows
		// the tip panel.
		if (MainCanvas.instance.state == 1 || MainCanvas.instance.state == 12
				|| MainCanvas.instance.state == 13)
		{
			barX = (240 - MiniGameScene.gaugeImages[0].getWidth() * 6) >> 1;
			barY = 320 - MiniGameScene.gaugeImages[0].getHeight() - 10;

			g.setColor(0xffffff);
			String s = "载入中...";
			g.drawString("" + s, (240 - TextMetrics.metrics.stringWidth("" + s)) >> 1, barY
					- TextMetrics.metrics.getHeight() - 5, 0);
		} else
		{
			// The panel fits the tip's lines plus two more for the title and margin, and is never
			// shorter than 100 px.
			int sub_height = Math
					.max(100, (MainCanvas.scriptTable[MainCanvas.tipIndex].length + 2)
							* TextMetrics.metrics.getHeight());
			y_temp = ((320 - sub_height) >> 1);
			Role.drawPanelSimple(g, (240 - 180) >> 1, y_temp, 180, sub_height);
			y_temp += 10;
			g.setColor(0xffffff);
			g.drawString("江湖传闻", ((240 - 180) >> 1)
					+ ((180 - TextMetrics.metrics.stringWidth("江湖传闻")) >> 1), y_temp, 0);
			y_temp += TextMetrics.metrics.getHeight();
			g.setColor(0xffffff);

			for (int i = 0; i < (MainCanvas.scriptTable[(MainCanvas.tipIndex)].length); i++)
			{
				g.drawString(MainCanvas.scriptTable[(MainCanvas.tipIndex)][i],
						40, y_temp, 0);
				y_temp += TextMetrics.metrics.getHeight();
			}
			barX = (240 - MiniGameScene.gaugeImages[0].getWidth() * 6) >> 1;
			barY = 320 - MiniGameScene.gaugeImages[0].getHeight() - 10;
		}
		// 画进度条
		int totalWidth = MiniGameScene.gaugeImages[0].getWidth() * 6;
		// With a 20 px tile the bar is 120 px wide, so progress 5 gives remaining 60, which the
		// loop draws as three full tiles.
		int remaining = (progress * totalWidth) / 10;
		int segment = Math.min(remaining, MiniGameScene.gaugeImages[0].getWidth());
		// 背景
		for (int i = 0; i < 6; i++)
			g.drawImage(MiniGameScene.gaugeImages[1], barX + i * MiniGameScene.gaugeImages[1].getWidth(), barY,
					0);

		// 进度条
		while (remaining > 0)
		{
			// Each pass draws one tile from its left edge, and the last one is cut to the leftover
			// width.
			GraphicsUtil
					.drawImageAt(g, MiniGameScene.gaugeImages[0], 0, 0, segment,
							MiniGameScene.gaugeImages[0].getHeight(), barX, barY);

			barX += segment;
			remaining -= segment;
			segment = Math.min(MiniGameScene.gaugeImages[0].getWidth(), remaining);
		}
	}

	public final void update()
	{
		switch (state)
		{
		case 0:
			// process
			onLoad();
			break;
		// Updates wait until the canvas transition has finished, so subclass logic does not run
		// while a transition is still showing.
		case 1:
			// active
			if (MainCanvas.instance.transition.finished)
				onUpdate();
			break;
		}
	}

	public final void onKeyDown(int keycode)
	{
		switch (state)
		{
		// Key presses and releases are dropped while loading.
		case 0:
			// process
			break;
		case 1:
			// active
			handleKeyDown(keycode);
			break;
		}
	}

	public final void onKeyUp(int keycode)
	{
		switch (state)
		{
		case 0:
			// process
			break;
		case 1:
			// active
			handleKeyUp(keycode);
			break;
		}
	}

	public abstract void onEnter();

	public abstract void onLoad();

	public abstract void onUpdate();

	public abstract void onExit();

	public abstract void onDraw(Graphics g);

	public abstract void handleKeyDown(int keycode);

	public abstract void handleKeyUp(int keycode);

}
