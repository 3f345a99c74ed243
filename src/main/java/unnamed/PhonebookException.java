package unnamed;

public final class PhonebookException extends Exception
{
	/**
	 * Returns the 1-based index of the status name in statusNames.
	 */
	public final int getStatus() {
		return this.status;
	}

	PhonebookException(String statusName)
	{
		status = statusFromName(statusName);
		this.statusName = statusName;
	}

	private int status;
	private final String statusName;

	private final static String[] statusNames = {
		"CauseUpdateImpossible",
		"CauseInitNotReady",
		"CauseMemoryFull",
		"CauseMemoryEmpty",
		"CauseLocationFull",
		"CauseLocationInvalid",
		"CauseEntryNotFound",
		"CauseNotSupported",
		"CauseFieldLimitExceeded",
		"CauseInvalidParams",
		"CauseMemoryBusy",
		"SystemError"
	};

	/**
	 * Matching ignores case, so "cAUSEmEMORYfULL" gives 3 and "SystemError" gives 12. An unknown
	 * name throws, which makes the constructor fail.
	 */
	private final static int statusFromName(String value)
	{
		for (int i=0; i < statusNames.length; ++i)
			if (statusNames[i].equalsIgnoreCase(value))
				return i+1;

		throw new IllegalArgumentException("Unknown status string");
	}

	public final String toString()
	{
		return
			new StringBuffer()
			.append("PhonebookException: reason=")
			.append(status)
			.append(" status ")
			.append(statusName)
			.toString();
	}
}
