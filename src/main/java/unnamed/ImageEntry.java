/*
 * Pairs a numeric uid with an Image; the constructor ignores its canvas.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class ImageEntry {
	
	ImageEntry(MainCanvas canvas) {
		super();
	}
	
	public long uid;
	public Image image;
}
