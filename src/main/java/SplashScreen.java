/*
 * Runs the opening sequence: a logo, then a title image, each shown on white for 15 draw calls,
 * then a prompt asking whether to enable music. Stage changes are driven by onDraw counting
 * frames, so timing follows the draw rate. Keys are ignored until the prompt, where key codes -5,
 * -6 and -7 set MusicPlayer's flag and move to state 1.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends GameState {
    /**
     * 0 shows the logo, 1 the title, 2 the music prompt.
     */
    private int stage;
    public static Image logoImage;
    public static Image titleImage;
    /**
     * Counts draw calls within the current stage; reset when the logo stage ends.
     */
    private int frameCounter;

    public final void onEnter() {
        state = 1;
        stage = 0;
        frameCounter = 0;
        Role.needRedraw = true;
    }

    public final void onDraw(Graphics graphics) {
        switch (stage) {
            case 0:
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, 240, 320);
                if (frameCounter < 15) {
                    // Shift binds looser than minus, so this is (240 - width) >> 1; a
                    // 100-pixel-wide logo lands at x = 70.
                    graphics.drawImage(logoImage, 240 - logoImage.getWidth() >> 1, 320 - logoImage.getHeight() >> 1, 0);
                }
                frameCounter++;
                if (frameCounter == 15) {
                    frameCounter = 0;
                    stage = 1;
                }
                break;
            case 1:
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, 240, 320);
                if (frameCounter < 15) {
                    graphics.drawImage(titleImage, 240 - titleImage.getWidth() >> 1, 320 - titleImage.getHeight() >> 1, 0);
                }
                frameCounter++;
                if (frameCounter == 15) {
                    // frameCounter is not reset here; stage 2 does not read it.
                    stage = 2;
                }
                break;
            case 2:
                drawMusicPrompt(graphics);
                break;
        }
    }

    private static void drawMusicPrompt(Graphics graphics) {
        Role.drawBlockBackground(graphics, 0, 0, 240, 320);
        graphics.setColor(13619694);
        graphics.drawString("\u662f\u5426\u5f00\u542f\u97f3\u4e50?", 240 - TextMetrics.metrics.stringWidth("\u662f\u5426\u5f00\u542f\u97f3\u4e50?") >> 1, 320 - TextMetrics.metrics.getHeight() >> 1, 0);
        GraphicsUtil.drawToolbarButtons(graphics, 22, 23);
    }

    public final void onLoad() {}

    public final void onUpdate() {}

    public final void handleKeyDown(int i) {
        switch (stage) {
            case 0:
            case 1:
                return;
            case 2:
                switch (i) {
                    // -7 turns music off and zeroes the volume, while -6 and -5 turn it on; both
                    // paths go to state 1, and any other key leaves the prompt up.
                    case -7:
                        MusicPlayer.musicOn = false;
                        MusicPlayer.volume = 0;
                        MainCanvas.instance.changeState(1, 0, false);
                        return;
                    case -6:
                    case -5:
                        MusicPlayer.musicOn = true;
                        MainCanvas.instance.changeState(1, 0, false);
                        return;
                }
                return;
        }
    }

    public final void handleKeyUp(int i) {
        // Every key release requests garbage collection.
        System.gc();
    }

    public final void onExit() {
        // The images are static, so clearing them here frees them for every instance.
        GraphicsUtil.release(logoImage);
        GraphicsUtil.release(titleImage);
        logoImage = null;
        titleImage = null;
    }

}
