/*
 * Draws a vertical scroll bar tiled from /ui_scrollbar.png, using 12 region numbers read from the
 * "scrollbar" string table entry. setScroll and setPosition store and clamp the view state. paint
 * draws the full track with regions 0-5, then a thumb with regions 6-11, sized and placed in
 * proportion to visible/total and position/total.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ScrollBar {
  private int position = 0;
  private int total = 1;
  private int visible = 1;
  private Image barImage;
  private int[] barRegions;

  private boolean enabled = true;
  
  
  // need count = 12
  public ScrollBar(boolean enabled) {
    this.enabled = enabled;
    try {
      barImage = Image.createImage("/ui_scrollbar.png");
    } catch (IOException e) {
    }
    
    StringTable st = StringTable.getInstance();
    String cnt = st.getString("scrollbar");
    cnt = cnt.trim();

    barRegions = new int[12];
    // Each region is a source y followed by a height, for top, middle and bottom. Every one of the
    // 12 numbers, including the last, must be followed by a comma, because the scan splits at the
    // next comma.
    for (int j=0, n=0, k=0; k < barRegions.length; k++) {
      n = cnt.indexOf(',', j);
      barRegions[k] = Integer.parseInt( cnt.substring(j, n).trim() );
      j = n+1;
    }
  }

  ////////////////////////////////////////////////////////// controllers
  public final void setPosition(int position, int total) {
    setScroll(position, 1, total);
  }


  /**
   * Clamps position to 0..total-visible: with total 10, visible 4 and position 8, the stored
   * position is 6. When visible exceeds total, position is 0.
   */
  public final void setScroll(int position, int visible, int total) {
    this.position = position;
    this.total = total;
    this.visible = visible;
    
    if (visible > total) {
      this.position = 0;
      return;
    }
    
    if (position <= 0) {
      this.position = 0;
    } else if (position >= total - visible) {
      this.position = total - visible;
    }
  }

  public final boolean isScrollable() {
    // Always true when enabled, even if everything fits.
    return enabled || (visible < total);
  }

  public final int getBarWidth() {
    return barImage.getWidth();
  }

  ////////////////////////////////////////////////////////// display
  private void drawBar(Graphics g, Image img, int[] regs, int out, 
                       int x, int y, int h) {
    // fetch sizes
    int topH = regs[out+1];
    int btmH = regs[out+4+1];
    int midH = h - topH - btmH;

    // top
    // mid
    // btm
    drawTiles(g, img, regs, out, x, y, topH);
    drawTiles(g, img, regs, out+2, x, y + topH, midH);
    drawTiles(g, img, regs, out+4, x, y + topH + midH, btmH);
  }
  
  // draws region with tiling
  private static void drawTiles(
      Graphics g, Image img, int[] regs, int out, int x, int y, int len) {
    int tw = img.getWidth();
    int th = regs[out+1];

    // The last tile is cut to the remaining length: a length of 25 with 10-pixel tiles draws 10,
    // 10 and 5. A length of zero or less draws nothing.
    while (len > 0) {
      // choose min width and height
      th = th > len ? len : th;

      // draw
      g.drawRegion(img, 0, regs[out],
                   tw, th, Sprite.TRANS_NONE, x, y, 
                   Graphics.LEFT | Graphics.TOP);

      // update len
      y += th;
      len -= th;
    }

  }

  // the bar is always drawn from the top (y = 0); the y argument is not used
  public final void paint(Graphics g, int x, int y, int h) {
    if (!isScrollable())
      return;
    
    drawBar(g, barImage, barRegions, 0, x, 0, h);

    // draw icon bar
    int ival, ioff;
    if (visible >= total) {
      // no scroll is available, draw full bar
      ioff = 0;
      ival = h;
    } else {
      // The thumb height is proportional, with a minimum of 9 pixels: h 100, visible 5 and total
      // 200 give 2, which is raised to 9.
      ival = h * visible / total;
      ival = ival < 9 ? 9 : ival;

      // check if region is close to end
      if (position + visible >= total) {
        ioff = h - ival;
      } else {
        ioff = h * position / total;
      }

    }

    drawBar(g, barImage, barRegions, 6, x, 0 + ioff, ival);
  }

}
