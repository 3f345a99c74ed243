package unnamed;

import java.io.IOException;

/**
 * Receiver of the event messages that a MessageDispatcher hands on.
 */
public abstract class MessageListener {

    protected abstract void onMessage(byte[] data) throws IOException, ValidationException;
}
