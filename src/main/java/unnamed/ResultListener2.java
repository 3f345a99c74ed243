package unnamed;

/**
 * Result listener
 */
public interface ResultListener2 {

    /**
     * Called when a result is received
     * @param context Context id
     * @param entry Contact entry
     */
    void onResult(long context, ContactEntry entry);

}
