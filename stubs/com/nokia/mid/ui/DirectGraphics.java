// Stand-in for the Nokia UI API's com.nokia.mid.ui.DirectGraphics (Series 40), which no
// registry serves: only the member the program calls, drawing on MicroEmulator's Graphics.
package com.nokia.mid.ui;

public interface DirectGraphics {

    /** Sets the colour, alpha in the top byte, for the drawing that follows. */
    void setARGBColor(int argbColor);
}
