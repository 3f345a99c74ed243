package unnamed;

import javax.microedition.lcdui.AlertType;

/**
 * Sends, from a chat screen, the typed message or the own location to the chat's contact.
 */
final class ListLoaderTask extends Thread {

    private final MessengerController controller;
    private final FilterableListForm form;
    private final boolean location;

    ListLoaderTask(MessengerController controller, FilterableListForm form, boolean location) {
        this.controller = controller;
        this.form = form;
        this.location = location;
    }

    public final void run() {
        // The chat's contact is taken as the first result element of the form's model.
        Contact2 contact = (Contact2) form.getModel().getResultElements().nextElement();
        try {
            if (location) {
                controller.session.sendLocation(contact.getUid());
                // takes down the progress "Sending location..." that case 33 shows
                ScreenManager.getInstance().dismissMessage((short) 201);
                form.refreshContents();
            } else {
                controller.session.sendMessage(contact.getUid(), form.getFilterText());
                // The filter text is cleared only after sendMessage returns, so when a
                // StatusException is thrown the typed text stays in the form for another try.
                form.clearFilter();
                form.refreshContents();
            }
        } catch (StatusException e) {
            // Both kinds of send report a failure as an error alert with the localized text of the
            // status's error code.
            ScreenManager.getInstance().showMessage(LocalStrings.getLocalized(e.toErrorCode()), AlertType.ERROR);
        }
    }
}
