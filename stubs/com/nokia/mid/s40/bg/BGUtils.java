/*
 * Stand-in for the Series 40 background MIDlet API com.nokia.mid.s40.bg.BGUtils.
 * A launch hands its argument string to the next getArgs() through a file: system property
 * "bgutils.args" or, if unset, <java.io.tmpdir>/yukon-launch-args.txt. The launch message the
 * phone would show is printed to standard output.
 */
package com.nokia.mid.s40.bg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class BGUtils {

	private static boolean serverResident;

	private BGUtils() {
	}

	static File argsFile() {
		String path = System.getProperty("bgutils.args");
		if (path == null) {
			path = new File(System.getProperty("java.io.tmpdir"), "yukon-launch-args.txt").getPath();
		}
		return new File(path);
	}

	public static synchronized String getArgs() {
		File file = argsFile();
		if (!file.exists()) {
			return null;
		}
		try {
			InputStream in = new FileInputStream(file);
			try {
				byte[] data = new byte[(int) file.length()];
				int n = 0;
				while (n < data.length) {
					int r = in.read(data, n, data.length - n);
					if (r < 0) {
						break;
					}
					n += r;
				}
				return new String(data, 0, n, "UTF-8");
			} finally {
				in.close();
				file.delete();
			}
		} catch (IOException e) {
			return null;
		}
	}

	public static synchronized void setIEServerResident(boolean resident) {
		serverResident = resident;
	}

	/**
	 * Starts nothing: it only stores args for getArgs and prints, where the phone launches the
	 * named MIDlet.
	 */
	public static synchronized boolean launchIEMIDlet(String vendor, String suite, int midlet, String message, String args) {
		try {
			OutputStream out = new FileOutputStream(argsFile());
			try {
				out.write((args == null ? "" : args).getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			return false;
		}
		System.out.println("BGUtils: launch " + vendor + "/" + suite + " MIDlet-" + midlet
				+ (message != null ? ": " + message : "") + (args != null ? " [" + args + "]" : ""));
		return true;
	}
}
