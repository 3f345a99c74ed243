/*
 * Extends Notifier with writing a Profile update and opening an output stream.
 */
package unnamed;

import java.io.OutputStream;

public interface StreamChannel extends Notifier {
    
    public void write(Profile update);

    public OutputStream openOutput();

}
