package unnamed;

/**
 * Status names of the image processing service's replies, in the order of their codes.
 */
final class MessageStatus {
    private static final String[] STATUSES = {"Accepted", "Cancelled", "Fail", "Ok", "Started",
        "InProgress", "FileNotFound", "UnsupportedFormat", "OutOfMemory", "InvalidParameters",
        "FileTooLarge", "Busy"};

    static int indexOfStatus(String status) {
        for (int i = 0; i < STATUSES.length; i++) {
            if (STATUSES[i].equalsIgnoreCase(status)) {
                return i;
            }
        }
        return -1;
    }
}
