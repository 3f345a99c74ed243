package unnamed;

import javax.microedition.lcdui.AlertType;

/**
 * Loads the terms of service from the account service and shows them to be accepted before signing
 * in or registering; accepting gives the command handed in, the cancel command 106 drops the task.
 */
final class TermsTask implements Runnable {
    private static final String SERVICE_NAME = "im";

    private final MessengerController controller;
    private final short acceptCommand;

    TermsTask(MessengerController controller, short acceptCommand) {
        this.controller = controller;
        this.acceptCommand = acceptCommand;
    }

    public final void run() {
        ScreenManager screenManager = MessengerController.getScreen(controller);
        screenManager.showWithIndicator(LocalStrings.getLocalized(156), (short) 106);

        String text = null;
        try {
            AccountManager manager = Registry.createAccountClient((AccountListener) null);
            String url = manager.getServiceUrls(SERVICE_NAME, null, null)[0];
            if (url != null) {
                text = HttpTextLoader.loadText(url);
            }
        } catch (Exception e) {
        }

        synchronized (controller) {
            if (MessengerController.getTermsTask(controller) != this) {
                return;
            }
            screenManager.dismissTop();
            if (text == null) {
                screenManager.showAlert(87, AlertType.ERROR);
            } else {
                screenManager.show(new TextReaderCanvas(text, null, acceptCommand), true);
            }
        }
    }
}
