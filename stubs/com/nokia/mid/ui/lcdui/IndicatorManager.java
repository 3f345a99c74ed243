/*
 * Stand-in for the Series 40 status bar com.nokia.mid.ui.lcdui.IndicatorManager:
 * keeps the indicators appended to it, in order.
 */
package com.nokia.mid.ui.lcdui;

import java.util.Vector;

public class IndicatorManager {

	private static IndicatorManager instance;

	private final Vector indicators = new Vector();

	public static synchronized IndicatorManager getIndicatorManager() {
		if (instance == null) {
			instance = new IndicatorManager();
		}
		return instance;
	}

	public synchronized int appendIndicator(Indicator indicator, boolean highPriority) {
		if (!indicators.contains(indicator)) {
			if (highPriority) {
				indicators.insertElementAt(indicator, 0);
			} else {
				indicators.addElement(indicator);
			}
		}
		return indicators.indexOf(indicator);
	}
}
