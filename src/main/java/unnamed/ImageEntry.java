package unnamed;

import javax.microedition.lcdui.Image;

final class ImageEntry {
	
	ImageEntry(MainCanvas canvas) {
		super();
	}
	
	public long timestamp;
	public Image image;
}
