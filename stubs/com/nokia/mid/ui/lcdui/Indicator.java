/*
 * Stand-in for the Series 40 status-bar indicator com.nokia.mid.ui.lcdui.Indicator:
 * holds its id, image and whether it is shown.
 */
package com.nokia.mid.ui.lcdui;

import javax.microedition.lcdui.Image;

public class Indicator {

	private final int id;
	private final Image image;
	private boolean active;

	public Indicator(int id, Image image) {
		this.id = id;
		this.image = image;
	}

	public synchronized void setActive(boolean active) {
		this.active = active;
	}
}
