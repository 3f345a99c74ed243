/*
 * Draws skinned borders from small PNG pieces: a corner or side piece at the edges, a block piece
 * tiled along the rest, and a solid fill taken from the corner's inner pixel. Type frames for list
 * items use images that are recolored from palette colours 2 and 0 on first load and cached by
 * index. The other frame methods take images supplied by the caller. loadHeights must run before
 * getTypeHeight returns useful sizes, and tileRegion does all repeated drawing under a temporary
 * clip.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BorderImages {

    /**
     * Heights of the unrecolored block images for each item type; they stay 0 until loadHeights
     * succeeds.
     */
    private static int twoRowHeight, oneRowHeight, contactHeight;

    /*
     * 0 2-row item side
     * 1 2-row item block
     * 2 1-row item side
     * 3 1-row item block
     * 4 contact item side
     * 5 contact item block
     * 6 progress bar foreground
     * 7 progress bar background
     * 8 selector border side
     * 9 selector border block
     * 10 thumbnail border
     */
    private static final String[] imageNames = {
        "/ui_2_row_list_side.png",    "/ui_2_row_list_block.png",
        "/ui_1_row_list_side.png",    "/ui_1_row_list_block.png",
        "/ui_contact_item_side.png",  "/ui_contact_item_block.png",
        "/ui_progress_fg.png",        "/ui_progress_bg.png",
        "/ui_selector_border_side.png", "/ui_selector_border_block.png",
        "/ui_thumb_border.png"
    };
    /**
     * Recolored images, indexed like imageNames; the array is created on the first loadImage call
     * and filled one slot at a time.
     */
    private static Image[] imageCache;

    /**
     * All three images are created before any height is assigned, so if any load throws, none of
     * the heights change.
     */
    public static void loadHeights() {
        try {
            final Image img2 = Image.createImage(imageNames[1]);
            final Image img1 = Image.createImage(imageNames[3]);
            final Image imgc = Image.createImage(imageNames[5]);
            twoRowHeight = img2.getHeight();
            oneRowHeight = img1.getHeight();
            contactHeight = imgc.getHeight();
        } catch (IOException ignored) { }
    }

    // type: 1 one-row item, 2 two-row item, 3 contact item;
    // the frame is drawn at the origin, x and y are not used
    public static final void drawTypeFrame(Graphics g,
            int x, int y, int type, int width) {
        // Type 1 uses images 2 and 3, type 2 uses 0 and 1, and type 3 uses 4 and 5. The side piece
        // is drawn at the left and mirrored at the right, anchored by its right edge at width - 1.
        // The block is tiled between them at its own height; for width 100 and an 8-pixel side, it
        // covers 84 pixels starting at x 8.
        if (type != 1 && type != 2 && type != 3)
            throw new IllegalArgumentException("Invalid type: " + type);
        final Image side =
                loadImage(type == 1 ? 2 :
                type == 2 ? 0 : 4);
        final Image block =
                loadImage(type == 1 ? 3 :
                type == 2 ? 1 : 5);
        g.drawImage(side, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(side, 0, 0, side.getWidth(), side.getHeight(),
                Sprite.TRANS_MIRROR,
                width - 1, 0, Graphics.TOP | Graphics.RIGHT);
        tileRegion(g, block,
                Sprite.TRANS_NONE,
                side.getWidth(), 0,
                width - (side.getWidth() * 2), block.getHeight());
    }

    /**
     * Returns the height captured by loadHeights, so 0 if that was never called or failed.
     */
    public static final int getTypeHeight(int type) {
        if (type != 1 && type != 2 && type != 3)
            throw new IllegalArgumentException("Invalid type: " + type);
        if (type == 1)
            return oneRowHeight;
        else if (type == 2)
            return twoRowHeight;
        return contactHeight;
    }

    /**
     * Loads an image on first use, recolors it and caches it. On IOException nothing is cached and
     * null is returned, so the next call tries again. Colours are read from Palette only when a
     * slot is first loaded, so later palette changes do not reach images already cached.
     */
    private static final Image loadImage(int idx) {
        if (imageCache == null) {
            imageCache = new Image[imageNames.length];
        }
        Image img;
        if ((img = imageCache[idx]) == null) {
            try {
                img = Image.createImage(imageNames[idx]);
                int i, t, a, r, g, b, r0, g0, b0, imgWidth, imgHeight;
                int[] data, lut;

                // prepare recoloring table (lut), blending palette color 2 into color 0
                t = Palette.getColor(2);
                r = 0xff & (t >> 16);
                g = 0xff & (t >>  8);
                b = 0xff &  t;
                t = Palette.getColor(0);
                r0 = 0xff & (t >> 16);
                g0 = 0xff & (t >>  8);
                b0 = 0xff &  t;
                imgWidth = img.getWidth();
                imgHeight = img.getHeight();
                data = new int[imgWidth * imgHeight];
                lut = new int[256];
                // Entry i gives colour 2 weight t/1000 and colour 0 the rest, with t falling by 3
                // per entry: entry 0 is pure colour 2, and entry 255 has t = 235. For red 200 in
                // colour 2 and 0 in colour 0, entry 100 has t = 700 and red 140.
                t = 1000;
                for (i = 0; i < 256; i++, t -= 3) {
                    lut[i] =
                            (((r  * t) + (r0 * (1000 - t))) / 1000) << 16 & 0xff0000 |
                            (((g  * t) + (g0 * (1000 - t))) / 1000) << 8 &  0xff00 |
                             (((b * t) + (b0 * (1000 - t))) / 1000) & 0xff;
                }
                // apply table
                img.getRGB(data, 0, imgWidth, 0, 0, imgWidth, imgHeight);
                for (i = 0; i < data.length; i++) {
                    // The lowest byte, the blue channel, picks the table entry; the alpha byte
                    // saved in t is kept, so transparency survives the recolor.
                    a = data[i] & 0x000000ff;
                    t = data[i] & 0xff000000;
                    data[i] = lut[a] & 0x00ffffff | t;
                }
                // create image with modified palette from data array
                img = Image.createRGBImage(data, imgWidth, imgHeight, true);
            } catch (IOException ignored) {
                return null;
            }
            imageCache[idx] = img;
        }
        return img;
    }

    // drawn at the origin, x and y are not used
    public static void drawFrame(Graphics g, Image side, int x, int y,
            int width, int height) {
        // Draws side as a corner piece at all four corners, rotated 0, 90, 180 and 270 degrees,
        // then fills the rest with one colour. The first fillRect covers a full-height band
        // between the left and right corners, which also fills the top and bottom edges. The other
        // two fill the left and right strips between the corners. For a 50 by 30 frame with a 6 by
        // 6 corner, the band is 38 wide and the side strips are 18 tall.
        final int sideWidth = side.getWidth();
        final int sideHeight = side.getHeight();
        int blockWidth, blockHeight;

        // draw side border
        g.drawImage(side, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(side, 0, 0, sideWidth, sideHeight,
                Sprite.TRANS_ROT90,
                width - 1, 0, Graphics.TOP | Graphics.RIGHT);
        g.drawRegion(side, 0, 0, sideWidth, sideHeight,
                Sprite.TRANS_ROT180,
                width - 1, height - 1, Graphics.BOTTOM | Graphics.RIGHT);
        g.drawRegion(side, 0, 0, sideWidth, sideHeight,
                Sprite.TRANS_ROT270,
                0, height - 1, Graphics.BOTTOM | Graphics.LEFT);
        // draw block border
        int[] pixel = new int[1];
        // The inner corner pixel of the corner image supplies the fill colour; setting it through
        // DirectGraphics keeps its alpha.
        side.getRGB(pixel, 0, 1, sideWidth - 1, sideHeight - 1, 1, 1);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.setARGBColor(pixel[0]);
        blockWidth = width - (sideWidth * 2);
        blockHeight = height - (sideHeight * 2);
        // block
        g.fillRect(sideWidth, 0, blockWidth, height);
        // left
        g.fillRect(0, sideHeight, sideWidth, blockHeight);
        // right
        g.fillRect(width - sideWidth, sideHeight,
                sideWidth, blockHeight);
    }

    // drawn at the top edge, y is not used
    public static void drawFramedRect(Graphics g, Image side, Image block,
            int x, int y, int width, int height) {
        // Like drawFrame, but each of the four edges is tiled from block, rotated to face outward
        // and as thick as block's width. The interior is filled with the corner's inner pixel
        // colour after the edges are drawn. x shifts the whole frame horizontally, while vertical
        // placement always starts at 0.
        final int sideWidth = side.getWidth();
        final int sideHeight = side.getHeight();
        int blockWidth, blockHeight;

        // draw side border
        g.drawImage(side, x, 0, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(side, 0, 0, sideWidth, sideHeight,
                Sprite.TRANS_ROT90,
                x + width - 1, 0, Graphics.TOP | Graphics.RIGHT);
        g.drawRegion(side, 0, 0, sideWidth, sideHeight,
                Sprite.TRANS_ROT180,
                x + width - 1, height - 1, Graphics.BOTTOM | Graphics.RIGHT);
        g.drawRegion(side, 0, 0, sideWidth, sideHeight,
                Sprite.TRANS_ROT270,
                x, height - 1, Graphics.BOTTOM | Graphics.LEFT);
        // draw block border
        blockWidth = width - (sideWidth * 2);
        blockHeight = height - (sideHeight * 2);
        // left
        tileRegion(g, block, Sprite.TRANS_NONE,
                x, sideHeight, block.getWidth(), blockHeight);
        // top
        tileRegion(g, block, Sprite.TRANS_ROT90,
                x + sideWidth, 0, blockWidth, block.getWidth());
        // right
        tileRegion(g, block, Sprite.TRANS_ROT180,
                x + sideWidth + blockWidth, sideHeight,
                block.getWidth(), blockHeight);
        // bottom
        tileRegion(g, block, Sprite.TRANS_ROT270,
                x + sideWidth, sideHeight + blockHeight,
                blockWidth, block.getWidth());
        // in transparent areas of block there must be color filled
        int[] pixel = new int[1];
        side.getRGB(pixel, 0, 1, sideWidth - 1, sideHeight - 1, 1, 1);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.setARGBColor(pixel[0]);
        g.fillRect(x + sideWidth, sideHeight, blockWidth, blockHeight);
    }

    // drawn at the top edge, y is not used
    public static void drawFramedPanel(Graphics g, Image side, Image block,
            Image blockTab, int x, int y, int width, int height,
            boolean onTop, int sepWidth) {
        // Draws a frame like drawFramedRect with a tab image set into its left edge when onTop is
        // true, or mirrored into its right edge otherwise. That edge is tiled in two parts:
        // sepWidth tall above the tab and the remainder below. This leaves a gap as tall as the
        // tab, which is drawn last, over the fill.
        final int sideWidth = side.getWidth();
        final int sideHeight = side.getHeight();
        final int blockTop;
        int blockWidth, blockHeight;
        final int blockX, blockWidth2, blockHeight1;
        final int tabTransform;

        blockWidth = width - (sideWidth * 2);
        blockHeight = height - (sideHeight * 2);

        // blockTop is where the edge resumes below the tab; blockHeight1 is what remains of the
        // edge height after the separator and the tab.
        blockTop = sideHeight + sepWidth + blockTab.getHeight();
        blockHeight1 = (blockHeight - sepWidth - blockTab.getHeight());
        // How far the tab sticks out beyond the edge tiles: a 20-pixel tab with a 6-pixel block
        // gives 14.
        blockWidth2 = blockTab.getWidth() - block.getWidth();

        // With the tab on the left, the tab is drawn at the original x and the frame moves right
        // by blockWidth2, so the tab's right end lines up with the inner side of the left edge. On
        // the right, the tab is placed so it ends blockWidth2 past the frame's right side.
        if (onTop) {
            blockX = x;
            x += blockWidth2;
            tabTransform = Sprite.TRANS_NONE;
        } else {
            blockX = x + width + blockWidth2 - blockTab.getWidth();
            tabTransform = Sprite.TRANS_MIRROR;
        }

        // draw side border
        g.drawImage(side, x, 0, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(side, 0, 0, sideWidth, sideHeight,
                Sprite.TRANS_ROT90,
                x + width - 1, 0, Graphics.TOP | Graphics.RIGHT);
        g.drawRegion(side, 0, 0, sideWidth, sideHeight,
                Sprite.TRANS_ROT180,
                x + width - 1, height - 1, Graphics.BOTTOM | Graphics.RIGHT);
        g.drawRegion(side, 0, 0, sideWidth, sideHeight,
                Sprite.TRANS_ROT270,
                x, height - 1, Graphics.BOTTOM | Graphics.LEFT);

        tileRegion(g, block, Sprite.TRANS_ROT90,
                x + sideWidth, 0,
                blockWidth, block.getWidth());
        tileRegion(g, block, Sprite.TRANS_ROT270,
                x + sideWidth, sideHeight + blockHeight,
                blockWidth, block.getWidth());

        if (onTop) {
            tileRegion(g, block, Sprite.TRANS_NONE,
                    x, sideHeight,
                    block.getWidth(), sepWidth);
            tileRegion(g, block, Sprite.TRANS_NONE,
                    x, blockTop,
                    block.getWidth(), blockHeight1);
            tileRegion(g, block, Sprite.TRANS_ROT180,
                    x + sideWidth + blockWidth, sideHeight,
                    block.getWidth(), blockHeight);
        } else {
            tileRegion(g, block, Sprite.TRANS_NONE,
                    x, sideHeight,
                    block.getWidth(), blockHeight);
            tileRegion(g, block, Sprite.TRANS_ROT180,
                    x + sideWidth + blockWidth, sideHeight,
                    block.getWidth(), sepWidth);
            tileRegion(g, block, Sprite.TRANS_ROT180,
                    x + sideWidth + blockWidth, blockTop,
                    block.getWidth(), blockHeight1);
        }

        // in transparent areas of block there must be color filled
        int[] pixel = new int[1];
        side.getRGB(pixel, 0, 1, sideWidth - 1, sideHeight - 1, 1, 1);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.setARGBColor(pixel[0]);
        g.fillRect(x + sideWidth, sideHeight, blockWidth, blockHeight);

        g.drawRegion(blockTab, 0, 0, blockTab.getWidth(), blockTab.getHeight(),
                tabTransform,
                blockX, sideHeight + sepWidth,
                Graphics.TOP | Graphics.LEFT);
    }

    /*
     * Tiles img, drawn with the given transform, over the given rectangle.
     * For rotated transforms the tile width and height are swapped.
     * The previous clip is restored afterwards.
     */
    private static void tileRegion(Graphics g, Image img, int flag,
            int x, int y, int width, int height) {
        // Rows start at y and columns at x, and each tile is a whole image, so the last row and
        // column may run past the rectangle and are cut by the clip. For width 20 and tile width
        // 8, tiles land at 0, 8 and 16, and the last shows 4 pixels. clipRect intersects with the
        // caller's clip, so nothing is drawn outside it, and a width or height of 0 or less draws
        // nothing.
        int h, w, cury, curx, tileWidth, tileHeight;

        //backup the clipped area for restoring it later
        int[] oldClip = new int[] {
            g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()
        };
        //set the clipped area
        g.clipRect(x, y, width, height);
        int imgWidth = img.getWidth();
        int imgHeight = img.getHeight();
        // Only the quarter-turn transforms swap the tile's dimensions; mirror and 180-degree
        // transforms keep them.
        if (flag == Sprite.TRANS_MIRROR_ROT90 ||
                flag == Sprite.TRANS_MIRROR_ROT270 ||
                flag == Sprite.TRANS_ROT270 ||
                flag == Sprite.TRANS_ROT90)
        {
            tileHeight = imgWidth;
            tileWidth = imgHeight;
        } else {
            tileHeight = imgHeight;
            tileWidth = imgWidth;
        }
        h = height;
        cury = y;
        while(h > 0)
        {
            //loop from left to right of the drawing sequentially
            w = width;
            curx = x;
            while (w > 0) {
                //draw a single instance of the tile at the current place with flags applied
                g.drawRegion(img, 0, 0, imgWidth, imgHeight, flag, curx, cury, Graphics.TOP | Graphics.LEFT);
                curx += tileWidth;
                w -= tileWidth;
            }
            cury += tileHeight;
            h -= tileHeight;
        }
        //restore the clip area
        g.setClip(oldClip[0], oldClip[1], oldClip[2], oldClip[3]);
    }
}
