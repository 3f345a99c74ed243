package unnamed;

/**
 * Receives the items of a roster result one by one, then its end.
 */
public interface Stanza extends Notifier {
    void addResult(Contact2 result);

    void notifyDone();
}
