/*
 * Checked exception carrying an integer status. toErrorCode maps statuses 4, 5, 6, 9, 10 and 11 to
 * fixed short codes (status 9 gives 43) and any other status to 69.
 */
package unnamed;

public final class StatusException extends Exception {
    public final int status;

    public StatusException(int s) {
        this.status = s;
    }

    public final short toErrorCode() {

        switch (status) {
            case 4:
                return 80;

            case 5:
                return 57;

            case 6:
                return 87;

            case 9:
                return 43;

            case 10:
                return 53;

            case 11:
                return 71;

            default:
                return 69;
        }
    }

    public final String toString() {
        return super.toString() + ", status=" + status;
    }

}
