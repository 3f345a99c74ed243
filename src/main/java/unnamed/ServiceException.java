/*
 * Exception with a numeric code. Its status is matched case-insensitively against five error
 * names, and an unknown status gives code 5. toString shows the matched name, for example
 * "unnamed.ServiceException: NotRegistered" for "notregistered"; for code 5 it falls back to the
 * default text.
 */
package unnamed;

public final class ServiceException extends Exception {
	private static final String[] ERROR_NAMES = { "MaxClientsExceeded", "NotRegistered", "NotActivated",
			"ClientAlreadyRegistered", "InvalidParams" };

	private final int code;

	ServiceException(final String status, final String s2) {
		super((String) null);
		int code = 5;
		// There is no break, but the names are distinct, so at most one entry can match.
		for (int i = 0; i < ServiceException.ERROR_NAMES.length; ++i) {
			if (ServiceException.ERROR_NAMES[i].equalsIgnoreCase(status)) {
				code = i;
			}
		}
		this.code = code;
	}

	ServiceException(final String message) {
		super(message);
		code = 5;
	}

	public final String toString() {
		String s = null;
		if (code >= 0 && code < ServiceException.ERROR_NAMES.length) {
			s = ServiceException.ERROR_NAMES[code];
		}
		if (s == null) {
			return super.toString();
		}
		final String name = this.getClass().getName();
		return new StringBuffer().append(name).append(": ").append(s).toString();
	}
}
