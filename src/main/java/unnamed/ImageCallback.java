/*
 * Callback interface that receives an Image through onImage.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public interface ImageCallback {
	
	public abstract void onImage(Image image);
}
