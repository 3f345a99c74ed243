// Stand-in for the Nokia UI API's com.nokia.mid.ui.DirectUtils (Series 40), which no registry
// serves: only the members the program calls. Alpha drawing and images with an alpha channel
// are done on the Java SE graphics behind MicroEmulator's Graphics and mutable Image. Those are
// reached by reflection: MicroEmulator's MIDlet class loader would give a stand-in its own copy
// of any org.microemu class it names, one with no device behind it.
package com.nokia.mid.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void setARGBColor(int argbColor) {
                g.setColor(argbColor & 0xFFFFFF);
                try {
                    Object awt = g.getClass().getMethod("getGraphics", new Class[0]).invoke(g, new Object[0]);
                    ((Graphics2D) awt).setColor(new Color(argbColor, true));
                } catch (Exception e) {
                    throw new IllegalStateException(e.toString());
                }
            }
        };
    }

    /** A mutable image of the given size, every pixel set to the given ARGB colour, alpha kept. */
    public static Image createImage(int width, int height, int argbColor) {
        Image image = Image.createImage(width, height);
        BufferedImage argb = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int[] row = new int[width];
        java.util.Arrays.fill(row, argbColor);
        for (int y = 0; y < height; y++) {
            argb.setRGB(0, y, width, 1, row, 0, width);
        }
        try {
            Field img = image.getClass().getDeclaredField("img");
            img.setAccessible(true);
            img.set(image, argb);
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
        return image;
    }
}
