/*
 * Shows or hides a message indicator icon. On the first setActive call it creates the icon from
 * the /dsi_message.png image and registers it with the platform IndicatorManager.
 */
package unnamed;

import com.nokia.mid.ui.lcdui.Indicator;
import com.nokia.mid.ui.lcdui.IndicatorManager;

import javax.microedition.lcdui.Image;

public final class MessageIndicator {

	private IndicatorManager indicatorManager = null;
	private Indicator indicator = null;

	public final void setActive(boolean active) {
		if (indicator == null) {
			Image image = ResourceUtil.loadImage("/dsi_message.png");
			// If the image fails to load, nothing is registered, this call does nothing, and the
			// next call tries the load again.
			if (image != null) {
				indicator = new Indicator(1, image);
				indicatorManager = IndicatorManager.getIndicatorManager();
				indicatorManager.appendIndicator(indicator, false);
			}
		}
		if (indicator != null) {
			indicator.setActive(active);
		}
	}
}
