/*
 * Runs on its own thread to show a contact's display name and status text through the notifier,
 * wait about four seconds, then clear it by refreshing with null.
 */
package unnamed;

/**
 * Wait a bit, before automatically clearing the status text
 */
final class DelayedStatusThread extends Thread {

    private final Contact2 contact;
    private final ChatNotifier notifier;

    public DelayedStatusThread(ChatNotifier notifier, Contact2 contact) {
        this.notifier = notifier;
        this.contact = contact;
    }

    /**
     * Synchronized because wait needs this object's monitor; an interrupt only shortens the wait
     * and the text is still cleared, while any other exception silently ends the run.
     */
    private synchronized void showThenClear() {
        try {
            String presence = contact.getDisplayName() + " " + Contact2.statusText(contact.getStatusType(), true);

            ChatNotifier.refreshWith(this.notifier, presence);

            try {
                wait(4000);
            } catch (InterruptedException e) {
            }

            ChatNotifier.refreshWith(this.notifier, null);
        } catch (Exception e) {
        }
    }

    public final void run() {
        // A null contact ends the thread without touching the notifier.
        if (this.contact == null) return;
        showThenClear();
    }
}
