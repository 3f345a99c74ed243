/*
 * Stand-in for JSR-75 PIM javax.microedition.pim.PIM: the phone's own contacts, one list named
 * "Contacts", read from a UTF-8 text file named by system property "pim.contacts" or, if unset,
 * <java.io.tmpdir>/yukon-pim-contacts.txt. One contact a line, fields split by TAB:
 * given name, family name, nickname, telephone number (empty fields left empty).
 */
package javax.microedition.pim;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public abstract class PIM {

	public static final int CONTACT_LIST = 1;
	public static final int READ_ONLY = 1;

	private static final String LIST_NAME = "Contacts";
	private static PIM instance;

	public static synchronized PIM getInstance() {
		if (instance == null) {
			instance = new PIM() {
			};
		}
		return instance;
	}

	public String[] listPIMLists(int type) {
		return (type == CONTACT_LIST) ? new String[] { LIST_NAME } : new String[0];
	}

	/**
	 * The file is read again on every open and mode is ignored. JSR-75 throws
	 * IllegalArgumentException for a mode other than READ_ONLY, WRITE_ONLY or READ_WRITE.
	 */
	public PIMList openPIMList(int type, int mode, String name) throws PIMException {
		if (type != CONTACT_LIST || !LIST_NAME.equals(name)) {
			throw new PIMException("no such list: " + name);
		}
		String path = System.getProperty("pim.contacts");
		if (path == null) {
			path = new File(System.getProperty("java.io.tmpdir"), "yukon-pim-contacts.txt").getPath();
		}
		final Vector items = new Vector();
		File file = new File(path);
		if (file.exists()) {
			try {
				InputStream in = new FileInputStream(file);
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				try {
					byte[] buf = new byte[1024];
					int n;
					while ((n = in.read(buf)) > 0) {
						data.write(buf, 0, n);
					}
				} finally {
					in.close();
				}
				String text = new String(data.toByteArray(), "UTF-8");
				int start = 0;
				while (start < text.length()) {
					int end = text.indexOf('\n', start);
					if (end == -1) {
						end = text.length();
					}
					String line = text.substring(start, end).trim();
					if (line.length() > 0) {
						items.addElement(new Entry(line));
					}
					start = end + 1;
				}
			} catch (IOException e) {
				throw new PIMException(e.toString());
			}
		}
		return new PIMList() {
			private boolean closed;

			public boolean isSupportedField(int field) {
				return field == Contact.NAME || field == Contact.NICKNAME || field == Contact.TEL;
			}

			public Enumeration items() throws PIMException {
				if (closed) {
					throw new PIMException("list closed");
				}
				return items.elements();
			}

			public void close() throws PIMException {
				if (closed) {
					throw new PIMException("list closed");
				}
				closed = true;
			}
		};
	}

	private static final class Entry implements Contact {
		private final String[] fields = new String[4];

		Entry(String line) {
			int start = 0;
			for (int i = 0; i < fields.length && start <= line.length(); i++) {
				int end = line.indexOf('\t', start);
				if (end == -1) {
					end = line.length();
				}
				String value = line.substring(start, end).trim();
				fields[i] = (value.length() == 0) ? null : value;
				start = end + 1;
			}
		}

		private String field(int field) {
			switch (field) {
			case NICKNAME:
				return fields[2];
			case TEL:
				return fields[3];
			// Fields other than nickname and number give IllegalArgumentException here, where
			// JSR-75 throws UnsupportedFieldException for a field the list does not support.
			default:
				throw new IllegalArgumentException("field " + field);
			}
		}

		public int getPreferredIndex(int field) {
			if (field == NAME) {
				return (fields[0] == null && fields[1] == null) ? -1 : 0;
			}
			return (field(field) == null) ? -1 : 0;
		}

		public String[] getStringArray(int field, int index) {
			if (field != NAME || index != 0 || (fields[0] == null && fields[1] == null)) {
				throw new IndexOutOfBoundsException("field " + field + " index " + index);
			}
			String[] names = new String[2];
			names[NAME_GIVEN] = fields[0];
			names[NAME_FAMILY] = fields[1];
			return names;
		}

		public String getString(int field, int index) {
			String value = field(field);
			if (index != 0 || value == null) {
				throw new IndexOutOfBoundsException("field " + field + " index " + index);
			}
			return value;
		}
	}
}
