/*
 * Shows a full-screen canvas with the splash image centered and lets the caller block until it has
 * been on screen for at least 1.2 seconds; a key press ends the wait early.
 */
package unnamed;

import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Canvas {
	private Image splashImage;
	/**
	 * Stays 0 until the first paint, which records when the image first appeared.
	 */
	private long startTime = 0L;


	public SplashScreen() {
		this(true);
	}

	private SplashScreen(boolean fullscreen) {
		this.setFullScreenMode(true);
		try {
			this.splashImage = Image.createImage("/splash.png");
		} catch (Exception exception) {
			this.splashImage = null;
		}
		this.repaint();
	}

	/**
	 * If nothing has been painted yet, the full 1200 ms is waited. Painted 500 ms ago gives a 700
	 * ms wait. The upper bound skips the wait when the clock reads earlier than startTime.
	 */
	public final void waitForMinimumTime() {
		long waitTime = 1200L;
		if (startTime > 0L) {
			Date now = new Date();
			waitTime -= now.getTime() - startTime;
		}
		if (waitTime > 0L && waitTime <= 1200L) {
			synchronized (this) {
				try {
					this.wait(waitTime);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	protected final void paint(Graphics g) {
		if (startTime == 0L) {
			Date dateNow = new Date();
			startTime = dateNow.getTime();
		}
		if (this.splashImage != null) {
			// Anchor 3 is HCENTER | VCENTER, so the image's center sits at the canvas center.
			g.drawImage(this.splashImage, this.getWidth()/2, this.getHeight()/2, 3);
		}
	}

	protected final void keyPressed(int keyCode) {
		synchronized (this) {
			notifyAll();
		}
	}
}
