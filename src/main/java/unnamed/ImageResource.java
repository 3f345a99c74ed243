/*
 * Holds named encoded image bytes that toImage decodes into an LCDUI image.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageResource {
  public String name;
  byte[] data;

  public final Image toImage() {
    return Image.createImage(data, 0, data.length);
  }
}
