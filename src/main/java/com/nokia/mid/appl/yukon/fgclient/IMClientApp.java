/*
 * Shows a splash screen at once, then loads the string table from /ui_skin.data on a worker thread
 * and creates and starts the MessengerController there. The controller is created only once, so
 * later starts leave the current screen as it is.
 */
package com.nokia.mid.appl.yukon.fgclient;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MessengerController;
import unnamed.SplashScreen;
import unnamed.StringTable;

public final class IMClientApp extends MIDlet implements Runnable {

	private MessengerController controller;
	
	
	protected final void destroyApp(boolean unconditional) {
		controller.exit(false);
		controller.pause();
	}
	
	protected final void pauseApp() {
	}

	protected final void startApp() {
		// resumed after a pause: the screen shown before stays
		if (controller != null) {
			return;
		}
		SplashScreen splash = new SplashScreen();
		Display.getDisplay(this).setCurrent(splash);
		// Loading and controller setup happen in run() on this new thread, so startApp returns
		// quickly while the splash is on screen.
		new Thread(this).start();
	}
	
	public final void run() {
		StringTable.init("/ui_skin.data");
		if (controller == null) {
			controller = new MessengerController(this);
			controller.start(null);
		}
	}
}
