package unnamed;

/** Stream Exception */
public final class StreamException extends Exception {
    
    /** Default c-tor. */
    public StreamException() {
        super();
    }

    /**
     * 
     * @param message
     *            Error description.
     */
    public StreamException(String message) {
        super(message);
    }

    /**
     * 
     * @param message
     *            Error description.
     * @param e
     *            Original exception.
     */
    public StreamException(String message, Throwable e) {
        // Only message is handed to Exception.
        super(message);
    }

}
