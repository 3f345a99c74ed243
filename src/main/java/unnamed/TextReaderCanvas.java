/*
 * Shows a block of text as wrapped lines on a full-screen canvas with a scroll bar, scrolling two
 * lines per up or down key. Lines are wrapped at construction when the width is known and
 * rewrapped in paint whenever the width changes. When scrolling nears the end, a background thread
 * runs this object's run method, which loads more text from url, wraps it with the width from the
 * last paint and appends it to lines. The loading flag is set once and never cleared, so at most
 * one load is started per canvas.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextReaderCanvas extends Canvas implements Runnable {
    private String text;
    private Vector lines;
    private int lineWidth;
    private String url;
    private boolean loading = false;
    /**
     * MIDP font constants: 64 is FACE_PROPORTIONAL, 0 is STYLE_PLAIN and 8 is SIZE_SMALL.
     */
    private final Font font = Font.getFont(64, 0, 8);
    private final int textColor = Palette.getColor(1);
    private ScrollBar scrollBar = new ScrollBar(true);
    private int scrollIndex = 0;
    private int pageSize = 0;
    /**
     * Width the current lines were wrapped for; paint compares it with the live width to decide
     * whether to rewrap.
     */
    private int canvasWidth = 0;

    public TextReaderCanvas(String text, String url, short okCmd) {
        this.text = text;
        this.url = url;
        addCommand(new MenuCommand(okCmd, LocalStrings.getLocalized(37), 4, 0));
        addCommand(new MenuCommand((short) 39, LocalStrings.getLocalized(38), 3, 0));
        canvasWidth = getWidth();
        if (0 < canvasWidth && text != null) {
            // Wrap width leaves room for the scroll bar, a 6-pixel margin and a 2-pixel gap; for
            // example, a 176-pixel canvas with a 4-pixel bar wraps at 164. A width of 0 defers
            // wrapping to paint.
            int wrapWidth = canvasWidth - scrollBar.getBarWidth() - 6 - 2;
            String[] lineArray = TextWrapper.wrap(text, font, wrapWidth, 0);
            lines = new Vector(lineArray.length);
            for (int i = 0; i < lineArray.length; i++) {
                lines.addElement(lineArray[i]);
            }
        }
    }

    protected final void paint(Graphics g) {
        boolean scrollBarOnLeft = MiscUtil.isLocalFlagSet();
        int canvasWidth = getWidth();
        int canvasHeight = getHeight();
        g.setColor(Palette.getColor(0));
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        // Stored in a field because run wraps loaded text with the width of the last paint.
        this.lineWidth = canvasWidth - scrollBar.getBarWidth() - 6 - 2;

        int lineHeight = font.getHeight();
        // Whole lines that fit on screen; for example, a 200-pixel height with 16-pixel lines
        // gives 12.
        pageSize = canvasHeight / lineHeight;

        if ((lines == null || this.canvasWidth != canvasWidth) && text != null) {
            String[] lineArray = TextWrapper.wrap(text, font, lineWidth, 0);
            lines = new Vector(lineArray.length);
            for (int i = 0; i < lineArray.length; i++) {
                lines.addElement(lineArray[i]);
            }
            this.canvasWidth = canvasWidth;
        }

        if (lines != null) {
            scrollBar.setScroll(scrollIndex, pageSize, lines.size());
        } else {
            // With no lines, the scroll bar is given a fixed position.
            scrollBar.setPosition(1, 1);
        }

        if (scrollBarOnLeft) {
            scrollBar.paint(g, 2, 0, canvasHeight);
        } else {
            scrollBar.paint(g, canvasWidth - scrollBar.getBarWidth() - 2, 0, canvasHeight);
        }

        g.setFont(font);
        g.setColor(textColor);
        int xdraw;
        if (scrollBarOnLeft) {
            // With the bar on the left, text starts after the bar, its 2-pixel gap and a 3-pixel
            // margin; otherwise only the margin.
            xdraw = scrollBar.getBarWidth() + 2 + 3;
        } else {
            xdraw = 3;
        }

        int y = 0;
        if (lines != null) {
            scrollBar.setScroll(scrollIndex, canvasHeight / lineHeight, lines.size());
            // Draws from scrollIndex down and stops once y passes the bottom, so the last line
            // drawn may be cut off.
            for (int i = scrollIndex; i < lines.size(); i++) {
                g.drawString((String) lines.elementAt(i), xdraw, y, Graphics.TOP | Graphics.LEFT);
                y += lineHeight;
                if (y > canvasHeight) break;
            }
        }
    }

    protected final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    protected final void keyPressed(int keyCode) {
        try {
            // getGameAction throws IllegalArgumentException for an invalid key code; the catch
            // below ignores that key press.
            int action = getGameAction(keyCode);
            switch (action) {
                case Canvas.DOWN:
                    scrollIndex += 2;
                    break;
                case Canvas.UP:
                    scrollIndex -= 2;
                    break;
            }

            if (lines != null) {
                // Starts a load when within two lines of the last full page: with 40 lines and
                // pageSize 12, any scrollIndex of 26 or more triggers it. loading is set even when
                // url is null, so no later load is tried.
                if (!loading && scrollIndex >= lines.size() - pageSize - 2) {
                    loading = true;
                    if (url != null) {
                        Thread thread = new Thread(this);
                        thread.start();
                    }
                }
                // Clamps to the last full page (28 in the example above); with fewer lines than a
                // page this goes negative, and the next check brings it back to 0.
                if (scrollIndex >= lines.size() - pageSize) {
                    scrollIndex = lines.size() - pageSize;
                }
                if (scrollIndex < 0) {
                    scrollIndex = 0;
                }
            } else {
                scrollIndex = 0;
            }

            repaint();

        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Shows a waiting screen, loads the text, appends its wrapped lines, and in finally removes
     * that screen and shows this canvas again; load or wrap failures are ignored, leaving the
     * lines as they were.
     */
    public final void run() {

        ScreenManager screenManager = ScreenManager.getInstance();
        screenManager.showMessageById((short) 131);

        try {
            String content = HttpTextLoader.loadText(url);

            String[] lineArray = TextWrapper.wrap(content, font, lineWidth, 0);
            for (int i = 0; i < lineArray.length; i++) {
                lines.addElement(lineArray[i]);
            }

        } catch (Exception e) {
        } finally {
            screenManager.pop();
            screenManager.show(this, false);
        }
    }
}
