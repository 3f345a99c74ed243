// Stand-in for the Nokia UI API's com.nokia.mid.ui.DirectUtils (Series 40), which no registry
// serves: only the members the program calls. Alpha drawing and images with an alpha channel
// are done on MicroEmulator's Java SE graphics (J2SEDisplayGraphics, J2SEMutableImage).
package com.nokia.mid.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

public class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void setARGBColor(int argbColor) {
                g.setColor(argbColor & 0xFFFFFF);
                if (g instanceof J2SEDisplayGraphics) {
                    ((J2SEDisplayGraphics) g).getGraphics().setColor(new Color(argbColor, true));
                }
            }
        };
    }

    /** A mutable image of the given size, every pixel set to the given ARGB colour. */
    public static Image createImage(int width, int height, int argbColor) {
        return new AlphaImage(width, height, argbColor);
    }

    /** A mutable image that keeps an alpha channel, which MicroEmulator's own mutable images lack. */
    private static final class AlphaImage extends J2SEMutableImage {
        private final BufferedImage argb;

        AlphaImage(int width, int height, int argbColor) {
            super(width, height);
            argb = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            int[] row = new int[width];
            java.util.Arrays.fill(row, argbColor);
            for (int y = 0; y < height; y++) {
                argb.setRGB(0, y, width, 1, row, 0, width);
            }
        }

        public java.awt.Image getImage() {
            return argb;
        }

        public Graphics getGraphics() {
            Graphics2D g2 = argb.createGraphics();
            g2.setClip(0, 0, getWidth(), getHeight());
            J2SEDisplayGraphics g = new J2SEDisplayGraphics(g2, this);
            g.setColor(0);
            return g;
        }

        public int[] getData() {
            return argb.getRGB(0, 0, getWidth(), getHeight(), null, 0, getWidth());
        }

        public void getRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height) {
            argb.getRGB(x, y, width, height, rgbData, offset, scanlength);
        }
    }
}
