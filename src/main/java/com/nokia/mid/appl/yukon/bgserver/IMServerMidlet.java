/*
 * Starts one XmppClient per MIDlet instance, after pointing IoUtils at the device's private file
 * directory, and destroys that client when the MIDlet is destroyed.
 */
package com.nokia.mid.appl.yukon.bgserver;

import javax.microedition.midlet.MIDlet;

import unnamed.IoUtils;
import unnamed.XmppClient;

public final class IMServerMidlet extends MIDlet {

	private XmppClient server;
	
	
	protected final void destroyApp(boolean unconditional) {
		server.destroy(false);
	}

	protected final void pauseApp() {
	}

	protected final void startApp() {
		// This runs on every start, including resumes, and always before the client is
		// constructed, so the client's file access already sees this prefix.
		IoUtils.defaultPrefix = System.getProperty("fileconn.dir.private");
		
		if (server == null) {
			server = new XmppClient(this);
			server.start();
		}
	}
}
