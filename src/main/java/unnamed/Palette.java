package unnamed;

import javax.microedition.lcdui.Display;

/**
 * Provides access to the colors of the current display.
 */
public final class Palette {
    /**
     * Display used to look up colors.
     */
    static Display display;

    /**
     * Returns the display color for the given color specifier, or 0 if no display is set.
     *
     * @param index color specifier
     * @return color value
     */
    public static int getColor(int index) {
        // Returns 0 until ScreenManager.setDisplay assigns a display, so early callers get black
        // instead of an exception.
        if (display == null) {
            return 0;
        }
        return display.getColor(index);
    }
}
