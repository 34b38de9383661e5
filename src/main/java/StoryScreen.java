/*
 * Shows a story screen for one chapter: a background with fixed icon and figure images, and the
 * chapter's text. The text scrolls upward one pixel per tick inside a centred clip band. Images
 * load in stages over repeated onLoad calls, and onUpdate advances the scroll. Reaching totalTicks
 * or pressing any key switches to state 1, and onExit drops the images.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StoryScreen extends GameState
	implements Runnable {

	public StoryScreen(int chapter) {
		iconPositions = (new int[][] {
			{
				-22, 29
			}, {
				137, 24
			}, {
				1, 199
			}, {
				126, 220
			}, {
				62, 97
			}
		});
		peoplePositions = (new int[][] {
			{
				30, 134
			}, {
				194, 118
			}, {
				44, 176
			}
		});
		storyTexts = (new String[] {
			"\u3000\u3000\u5434\u8317\u72fc\u72c8\u7684\u9003\u51fa\u4e86\u5149\u660e\u9876\uff0c\u91cd\u4f24\u7684\u5434\u8317\u56de\u5230\u4e86\u4f4f\u5904\u517b\u4f24\u3002|\u3000\u3000\u5434\u8317\u9759\u9759\u7684\u76ef\u7740\u7a97\u5916\uff0c\u8fdc\u5904\u7f13\u7f13\u843d\u4e0b\u7684\u5915\u9633\u6620\u5c04\u5728\u6ce2\u6f9c\u4e0d\u60ca\u7684\u6e56\u9762\u4e0a\u3002|\u3000\u3000\u4e00\u573a\u6b66\u6797\u6d69\u52ab\u5236\u6b62\u4e86\uff0c\u4e00\u573a\u6076\u6218\u7eb7\u4e89\u7ed3\u675f\u4e86\u3002\u8fd9\u4e00\u5207\u90fd\u662f\u4e3a\u4e86\u4ec0\u4e48\uff1f|  |\u5929\u4e0b\u98ce\u4e91\u51fa\u6211\u8f88\uff0c|\u4e00\u5165\u6c5f\u6e56\u5c81\u6708\u50ac\uff0c|\u7687\u56fe\u9738\u4e1a\u8c08\u7b11\u4e2d\uff0c|\u4e0d\u80dc\u4eba\u751f\u4e00\u573a\u9189\u3002|\u63d0\u5251\u8de8\u9a91\u6325\u9b3c\u96e8\uff0c|\u767d\u9aa8\u5982\u5c71\u9e1f\u60ca\u98de\uff0c|\u5c18\u4e8b\u5982\u6f6e\u4eba\u5982\u6c34\uff0c|\u53ea\u53f9\u6c5f\u6e56\u51e0\u4eba\u56de\u3002|",
			"\u3000\u3000\u5434\u8317\u6ca1\u6709\u9003\u51fa\u8fd9\u573a\u6b66\u6797\u6d69\u52ab\uff0c\u88ab\u62bc\u89e3\u56de\u4eac\uff0c\u7b49\u5f85\u7740\u4ed6\u7684\u5c06\u4f1a\u662f\u4ec0\u4e48\u5462\uff1f"
		});
        this.chapter = chapter;
		tick = 0;
		visibleLines = 6;
		// Left margin is one character width plus half of what 240 leaves over. With a 13-pixel
		// character, 240 % 13 = 6, so textX = 13 + 3 = 16. maxWidth keeps one character of margin
		// on each side.
		textX = TextMetrics.metrics.charWidth('\u4F60') + 240 % TextMetrics.metrics.charWidth('\u4F60') / 2;
		scrollStep = 1;
		clipHeight = TextMetrics.metrics.getHeight() * visibleLines;
        int maxWidth = 240 - TextMetrics.metrics.charWidth('\u4F60') * 2;
		wrappedLines = GraphicsUtil.splitTextByWidth(storyTexts[chapter], '|', maxWidth);
		// Text starts just below the band and must travel its own height plus the band height to
		// clear the top. Example: 20 lines of 16 px with a 96 px band gives 416 ticks.
		totalTicks = (wrappedLines.length * TextMetrics.metrics.getHeight() + clipHeight) / scrollStep;

		// In chapter 0 the first line with the given prefix starts a centred block; if none
		// matches, highlightLine stays 0 and every line is centred.
		if(chapter == 0) {
			for(int i = 0; i < wrappedLines.length; i++)
				if(wrappedLines[i].startsWith("\u5929\u4E0B\u98CE\u4E91")) {
					highlightLine = i;
					break;
				}
		}
		visible = true;
		Role.needRedraw = true;
	}

	public final void onEnter() {
		tick = 0;
	}

	public final void onUpdate() {
		tick++;
		// Equality test, so the switch fires once, on the tick that reaches totalTicks.
		if(tick == totalTicks)
			MainCanvas.instance.changeState(1, 0, false);
	}

	public final void onDraw(Graphics g) {
		g.drawImage(background, 0, 0, 0);
		for(int i = 0; i < iconImages.length; i++)
			g.drawImage(iconImages[i], iconPositions[i][0], iconPositions[i][1], 0);

		for(int i = 0; i < peopleImages.length; i++)
			g.drawImage(peopleImages[i], peoplePositions[i][0], peoplePositions[i][1], 0);

        // The band is centred on a 320-pixel-high screen, so a 96 px band gives clipTop 112. Each
        // line sits at clipBottom minus tick plus its own offset, so lines rise through the band.
        int clipTop = (320 - clipHeight) / 2;
        int clipBottom = clipTop + clipHeight;
		int drawOffset = clipBottom - scrollStep * tick;

		g.setClip(0, clipTop, 240, clipHeight);
		for(int i = 0; i < wrappedLines.length; i++)
			if(chapter == 0 && i >= highlightLine) {
                // Every line from highlightLine on uses the x that centres highlightLine, so they
                // share one left edge.
                int x = (240 - TextMetrics.metrics.stringWidth(wrappedLines[highlightLine])) / 2;
                int color = 0x5e46ab;
                int outline = 0xffffff;
				GraphicsUtil.drawOutlinedText(g, wrappedLines[i], x, drawOffset + i * TextMetrics.metrics.getHeight(), color, outline, 0);
			} else {
                int color = 0x5e46ab;
                int outline = 0xffffff;
				GraphicsUtil.drawOutlinedText(g, wrappedLines[i], textX, drawOffset + i * TextMetrics.metrics.getHeight(), color, outline, 0);
			}

		// Restores the full 240x320 clip for later drawing.
		g.setClip(0, 0, 240, 320);
	}

    public final void onExit() {
        background = null;
        for(int i = 0; i < iconImages.length; i++)
            iconImages[i] = null;
        iconImages = null;
        for(int i = 0; i < peopleImages.length; i++)
            peopleImages[i] = null;
        peopleImages = null;
        wrappedLines = null;
    }

	/**
	 * Called repeatedly: progress 1 loads the background, 3 creates the arrays, 5 loads icons and
	 * 7 loads figures. Other values only advance, which spreads the work across calls. Once
	 * progress passes 10, state becomes 1. An IOException is printed without advancing, so the
	 * same step runs again next call.
	 */
	public final void onLoad() {
		try {
			if(progress == 1)
				background = Image.createImage("/city/1.png");
			else
			if(progress == 3) {
				iconImages = new Image[5];
				peopleImages = new Image[3];
			} else
			if(progress == 5) {
                // File numbers for the five icons, in the order of iconPositions.
                int iconIds[] = {2, 4, 1, 40, 10};
				for(int i = 0; i < iconImages.length; i++)
					iconImages[i] = Image.createImage("/city/icon/" + iconIds[i] + ".png");

			} else
			if(progress == 7) {
				for(int i = 0; i < peopleImages.length; i++)
					peopleImages[i] = Image.createImage("/city/peo_" + i + ".png");

			}
			progress++;
			if(progress > 10)
				state = 1;
		} catch(IOException e) {
			e.printStackTrace();
		}
	}

    public final void run() {
    }

    public final void handleKeyDown(int key) {
        MainCanvas.instance.changeState(1, 0, false);
    }

	public final void handleKeyUp(int i) {
	}

	public Image background;
	public Image iconImages[];
	public int iconPositions[][];
	public Image peopleImages[];
	public int peoplePositions[][];
	public String storyTexts[];
    public int chapter, tick, visibleLines, textX, scrollStep;
    public int totalTicks, clipHeight;
	public String wrappedLines[];
	public int highlightLine;
}
