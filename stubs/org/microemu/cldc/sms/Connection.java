/*
 * Stand-in for the phone's text messaging (JSR-120 over sms://), plugged into MicroEmulator's
 * Connector. A sent text message is appended to the outbox file, one line each:
 * "<number> TAB <text>" (a line break in the text written as \n), the file named by system property
 * "sms.outbox" or, if unset, <java.io.tmpdir>/yukon-sms-outbox.txt.
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

	private String number;

	public javax.microedition.io.Connection open(String name) throws IOException {
		int start = name.indexOf("://");
		number = (start == -1) ? name : name.substring(start + 3);
		if (number.length() == 0) {
			throw new IOException("sms: no number in " + name);
		}
		return this;
	}

	public Message newMessage(String type) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException(type);
		}
		return new Text();
	}

	public void send(Message msg) throws IOException {
		if (number == null) {
			throw new IOException("connection closed");
		}
		String text = ((Text) msg).text;
		if (text == null) {
			text = "";
		}
		StringBuffer line = new StringBuffer(number).append('\t');
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\') {
				line.append("\\\\");
			} else if (c == '\n') {
				line.append("\\n");
			} else {
				line.append(c);
			}
		}
		line.append('\n');
		String path = System.getProperty("sms.outbox");
		if (path == null) {
			path = new File(System.getProperty("java.io.tmpdir"), "yukon-sms-outbox.txt").getPath();
		}
		synchronized (Connection.class) {
			OutputStream out = new FileOutputStream(path, true);
			try {
				out.write(line.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
		}
	}

	public void close() {
		number = null;
	}

	private static final class Text implements TextMessage {
		String text;

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
