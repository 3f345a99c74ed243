package unnamed;

/**
 * Status names and their lookup by name
 */
public final class StatusCodes {
	private static final String[] STATUS_NAMES = {
		"Queued", 
		"Processing",
		"Cancelled", 
		"Complete", 
		"Suspended", 
		"Resumed", 
		"QueueFull",
		"OutOfMemory", 
		"ImageTypeNotSupported", 
		"FileNotFound", 
		"InvalidParam", 
		"InvalidID",
	};
	
	/**
	 * Return status code index by its name, or -1 if unknown
	 */
	static final int indexOfStatus(final String statusName) {
		// Case-insensitive match. A null name matches nothing and gives -1.
		for (int i = 0; i < STATUS_NAMES.length; i++) {
			if (STATUS_NAMES[i].equalsIgnoreCase(statusName)) {
				return i;
			}
		}
		
		return -1;
	}
}
