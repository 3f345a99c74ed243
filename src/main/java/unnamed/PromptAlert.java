package unnamed;

import javax.microedition.lcdui.Alert;

final class PromptAlert extends Alert {
    public PromptAlert(String title, String message) {
        super(title, message, null, null);
    }
}
