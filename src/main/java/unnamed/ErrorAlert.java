package unnamed;

import javax.microedition.lcdui.Alert;

final class ErrorAlert extends Alert {
    public ErrorAlert(String text, String type) {
        super(text, type, null, null);
    }
}
