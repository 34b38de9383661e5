/*
 * Animates a screen transition of eleven black horizontal bands, each in a 30-pixel slot across a
 * 240-wide area, which shrink away in mode 0 or grow to cover the screen in mode 1. setMode resets
 * the bands and sets any pending script's state to 2. render then draws the bands each frame and
 * steps them through update. update sets finished once every band is done, and sets the pending
 * script's state to 0 when completed is set.
 */
import javax.microedition.lcdui.Graphics;

public final class LoadingScreen
{
  public boolean finished;
  public int mode;
  private int barCount;
  private int[] barHeights;
  private int progress;
  private int frames;
  public static boolean completed;
  public static boolean loading;

  public LoadingScreen() {
    this.finished = true;
    completed = false;
  }

  public final void setMode(int mode) {
    this.mode = mode;
    this.barCount = 11;
    this.barHeights = new int[this.barCount];
    this.frames = 0;
    this.finished = false;
    switch(this.mode) {
      case 0:
        for(int i = 0; i < this.barCount; ++i) {
          this.barHeights[i] = 30;
        }
        // progress bounds the animated bands: mode 0 starts at the bottom band (index 10) and
        // moves up, while mode 1 starts with one band and adds more.
        this.progress = this.barCount - 1;
        loading = true;
        break;
      case 1:
        this.progress = 1;
        loading = false;
    }

    if (MainCanvas.instance.pendingScript != null) {
      MainCanvas.instance.pendingScript.state = 2;
    }
  }

  public final void render(Graphics g) {
    int offsetY = 0;
    g.setColor(0);

    for(int i = 0; i < this.barCount; ++i) {
      // Centres each band in its slot; height 18 gives an inner offset of (30 - 18) >> 1 = 6.
      g.fillRect(0, offsetY + (30 - this.barHeights[i] >> 1), 240, this.barHeights[i]);
      offsetY += 30;
    }

    if (loading) {
      String loadingText = "载入中...";
      g.setColor(16777215);
      g.drawString(loadingText, (240 - TextMetrics.metrics.stringWidth(loadingText)) / 2, 320 - TextMetrics.metrics.getHeight() - 30, 0);
    }

    this.update();
  }

  private void update() {
    int completedBars = 0;
    ++this.frames;

    int i;
    switch(this.mode) {
      case 0:
        for(i = this.barCount - 1; i >= this.progress; --i) {
          if (this.barHeights[i] > 0) {
            this.barHeights[i] = Math.max(0, this.barHeights[i] - 6);
          } else {
            ++completedBars;
          }
        }

        // frames % 1 is always 0, so progress moves every frame; the finish check runs only after
        // progress reaches 0 and all eleven bands reach 0.
        if (this.frames % 1 == 0 && this.progress > 0) {
          loading = false;
          --this.progress;
        } else if (this.progress <= 0 && completedBars == this.barCount) {
          this.finished = true;
          if (MainCanvas.instance.pendingScript != null && completed) {
            MainCanvas.instance.pendingScript.state = 0;
          }

          completed = false;
        }

        Role.needRedraw = true;
        break;
      case 1:
        // Mode 1 bands start at 0 from the fresh array, so each needs five steps of 6 to reach 30.
        for(i = 0; i < this.progress; ++i) {
          if (this.barHeights[i] < 30) {
            this.barHeights[i] = Math.min(30, this.barHeights[i] + 6);
          } else {
            ++completedBars;
          }
        }

        if (this.frames % 1 == 0 && this.progress < this.barCount) {
          ++this.progress;
        } else if (this.progress == this.barCount && completedBars == this.barCount) {
          this.finished = true;
          loading = true;
          if (MainCanvas.instance.pendingScript != null && completed) {
            MainCanvas.instance.pendingScript.state = 0;
          }

          completed = false;
        }
    }

  }
}
