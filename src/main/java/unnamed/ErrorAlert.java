/*
 * Alert showing a title and a message, with no image and no alert type.
 */
package unnamed;

import javax.microedition.lcdui.Alert;

final class ErrorAlert extends Alert {
    public ErrorAlert(String title, String message) {
        super(title, message, null, null);
    }
}
