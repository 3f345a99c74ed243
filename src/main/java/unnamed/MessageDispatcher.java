package unnamed;

import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.util.Vector;

/**
 * Hands received message bytes from the thread that calls enqueue to the listener on the thread
 * running run(), in arrival order.
 */
final class MessageDispatcher implements Runnable
{
    // Local Message listener
    private final MessageListener listener;
    /**
     * Flag is set to false when dispatching to listener is not
     * needed anymore.
     */
    boolean running;
    /**
     * Queue for asynchronous delivery of Message events 
     */
    private Vector queue; // of byte[]
    
    
    /**
     * Creates a new instance of MessageDispatcher
     */
    public MessageDispatcher(MessageListener listener)
    {
        this.listener = listener;
        this.running = true;        
        queue = new Vector();
    }
    

    /**
     * Appends a received message to the pending message queue.
     *
     * @param message the received message.
     *
     */
    public final synchronized void enqueue(LocalMessageProtocolMessage message)
    {
        // Append message data to the queue, if the dispatcher is running
        if (running)
        {
            // The queued array is a separate copy of the first getLength() bytes of the message
            // data.
            byte[] data = new byte[message.getLength()];
            System.arraycopy(message.getData(), 0, data, 0, data.length);
            queue.addElement(data);
            // Notify in order to exit the wait below
            notify();
        }
    }

    public final void run()
    {
        // run until stopped
        while (running)
        {
            // wait until event available
            synchronized(this)
            {
                // The 5000 ms timeout lets the loop see running turn false even without a notify.
                // An interrupt only leads to another check.
                try  {if ((queue.size() == 0)) wait(5000);} catch (InterruptedException ie) {}
            }
            // process events
            while (running && queue.size() > 0)
            {
                byte[] data = (byte[])queue.elementAt(0);
                queue.removeElementAt(0);
                try
                {
                    // A listener exception drops that message but keeps the loop alive.
                    listener.onMessage(data);
                } catch (Exception e)
                {
                    // Ignore me here
                }
            }
        }
    }
}
