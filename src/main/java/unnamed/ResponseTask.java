/*
 * Fetches the account's profile by global id and avatar hash, or creates a new contact info when
 * the download returns null. It then sets visibility from the searchable flag and hands the
 * profile to the client's account update. A StatusException drops the update without notice.
 */
package unnamed;

final class ResponseTask implements Runnable {
    private final AccountSettings message;
    private final XmppClient connection;

    public ResponseTask(XmppClient client, AccountSettings settings) {
        connection = client;
        message = settings;
    }

    public final void run() {
        if (message == null) {
            return;
        }
        try {
            Profile profile = FileDownloader.getInstance(message.getGlobalId())
                    .download(XmppClient.getSession(connection), message.getAvatarHash());
            if (profile == null) {
                profile = XmppClient.newContactInfo(message.getGlobalId());
            }
            profile.visible = message.isSearchable();

            connection.updateAccountDetails(profile, null, false);
        } catch (StatusException ex) {
            // ignored
        }
    }
}
