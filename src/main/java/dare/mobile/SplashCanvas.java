/*
 * Splash screen that fades in two logos one after the other, then calls the midlet's
 * loadConfiguration about 4.5 seconds after it was created. paint and run form a loop: while alpha
 * is positive, each paint queues run through callSerially. run raises alpha by the elapsed time
 * and repaints until alpha reaches 1000, then sleeps out the remaining time and calls
 * finishSplash. finishSplash frees the logo buffers, nulls logos and zeroes alpha, which stops the
 * loop. Without enough alpha levels, the logos appear at full opacity at once.
 */
package dare.mobile;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class SplashCanvas extends Canvas implements Runnable {

  private Midlet midlet;

  private FontLoader[] logos = new FontLoader[] {
    new FontLoader("/imgs/gs-logo.spp", true),
    new FontLoader("/imgs/nomoc-logo.spp", true)};

  private long startTime = System.currentTimeMillis();
  private long lastFrameTime;
  private int alpha = 1;
  private int logoX[] = new int[logos.length];
  private int logoY[] = new int[logos.length];

  public SplashCanvas(final Midlet midlet) {
    this.midlet = midlet;
    setFullScreenMode(true);
    // alpha starts at 1, so the first step always runs here, before the logo positions are
    // computed.
    if (alpha == 1) {
      lastFrameTime = System.currentTimeMillis();
      run();
    }

    int totalHeight = 0;
    for (int i = 0; i < logos.length; i++) {
      FontLoader logo = logos[i];
      logoX[i] = (getWidth() - logo.getWidth()) / 2;
      // Each logo takes 5/4 of its height, and the stack is centered vertically.
      totalHeight += 5 * logo.getHeight() / 4;
    }
    int y = (getHeight() - totalHeight) / 2;
    for (int i = 0; i < logos.length; i++) {
      FontLoader logo = logos[i];
      logoY[i] = y;
      y += 5 * logo.getHeight() / 4;
    }    
    repaint();
  }

  protected final void paint(final Graphics g) {
    try {
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, getWidth(), getHeight());
      if (logos == null) {
        g.setColor(0x000000);
        g.drawString("Loading...", getWidth()/2, (getHeight() - g.getFont().getHeight())/2, Graphics.TOP|Graphics.HCENTER);
      } else {
        for (int i = 0; i < logos.length; i++) {
          int a = 1;
          if (i == 0) {
            // The first logo is fully opaque by alpha 500. The second fades from 501 to 1000; for
            // example, alpha 750 draws the first at 1000 and the second at 500.
            a = alpha << 1; // [0..1000] --> [0..2000]
            if (a > 1000) a = 1000;
          } else {
              if (alpha > 500) {
                a = (alpha - 500) << 1;
              }
          }
          g.drawImage(logos[i].getImage(0, 0, false, a), logoX[i], logoY[i], Graphics.TOP | Graphics.LEFT);
        }
      }
      if (alpha > 0) {
        Display.getDisplay(midlet).callSerially(this);
      }
    } catch (Throwable e) {
      e.printStackTrace();
      finishSplash();
    }
  }
  
  public final void run() {
    try {
      if (Display.getDisplay(midlet).numAlphaLevels() >= 8*32) {
        // platform supports smooth alpha blending
        final long currentTime = System.currentTimeMillis();
        final long slack = 4500L - (currentTime - startTime);
        if (slack > 0) {
          if (alpha < 1000) {
            final long delay = 15;
            // inc is 1 plus the number of 15 ms periods elapsed, and the step grows with alpha.
            // For example, alpha 120 after 30 ms gives inc 3 and alpha 126.
            final int inc = 1 + (int)((int)(currentTime - lastFrameTime) / delay);
            alpha += inc + inc * (alpha / 60) / 2;
            if (alpha > 1000) alpha = 1000;
            lastFrameTime = currentTime;
            repaint();
            return;
          }
        } else {
          finishSplash();
          return;
        }
        try {
          Thread.sleep(slack);
        } catch (InterruptedException e) {}
        finishSplash();
      } else {
        // platform doesn't support alpha blending
        if (alpha == 1) {
          alpha = 1000;
          repaint();
        } else {
          alpha = 0;
          long slack = 4500L - (System.currentTimeMillis() - startTime);
          try {
            Thread.sleep(slack);
          } catch (InterruptedException e) {}
          finishSplash();
        }
      }
    } catch (Throwable e) {
      e.printStackTrace();
      finishSplash();
    }
  }

  private void finishSplash() {
    if (logos == null) return;
    for (int i = 0; i < logos.length; i++) {
      logos[i].releaseBuffers(true);
    }
    logos = null;
    alpha = 0;
    midlet.loadConfiguration();
  }
}
