/*
 * Stand-in for the Series 40 content launcher com.nokia.mid.impl.jms.core.Launcher.
 * The phone would open the content (a link or a file) in the application that handles it; here each
 * request is appended as a line to a file: system property "launcher.log" or, if unset,
 * <java.io.tmpdir>/yukon-launched.txt.
 */
package com.nokia.mid.impl.jms.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class Launcher {

	private Launcher() {
	}

	public static synchronized void handleContent(String content) {
		if (content == null || content.trim().length() == 0) {
			throw new IllegalArgumentException("no content");
		}
		String path = System.getProperty("launcher.log");
		if (path == null) {
			path = new File(System.getProperty("java.io.tmpdir"), "yukon-launched.txt").getPath();
		}
		try {
			OutputStream out = new FileOutputStream(path, true);
			try {
				out.write((content + "\n").getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new IllegalArgumentException(e.toString());
		}
	}
}
