/*
 * Runs one reconnect for an XmppClient. If the client's flight mode reports the radio off, it
 * first waits for wakeUp. It then sets status 1 and calls refreshAccount every 10 seconds until
 * that succeeds, the task is stopped or the radio goes off. On exit it resets status to 0 if the
 * client is not connected, clears the client's reconnect task, marks itself stopped and wakes
 * every waiting thread.
 */
package unnamed;

final class PollTask implements Runnable
{
    private final XmppClient owner;
    private final AccountSettings request;
    boolean stopped;

    public PollTask(XmppClient owner, AccountSettings request)
    {
        this.owner = owner;
        this.request = request;

        stopped = false;
    }

    public final synchronized void wakeUp()
    {
        notifyAll();
    }

    public final void run()
    {
        try
        {
            synchronized (this)
            {
                // This is a single wait, not a loop, so any notify lets the task go on, and the
                // loop condition below then checks the radio again.
                if (!stopped && isBlocked())
                {
                    try
                    {
                        wait();
                    }
                    catch (InterruptedException e)
                    {
                        // ignored
                    }
                }
            }

            XmppClient.setStatusInternal(owner, (byte) 1, true);

            // retry loop for the poll request
            long interval = 10000L;

            while (!stopped && !isBlocked() && !XmppClient.refreshAccount(owner, request))
            {
                // wait before next attempt
                synchronized (this)
                {
                    // wakeUp can cut this ten-second wait short and force an earlier retry.
                    wait(interval);
                }
            }
        }
        catch (Exception e)
        {
            // ignored
        }
        finally
        {
            if(!owner.isConnected()) 
            {
                XmppClient.setStatusInternal(owner, (byte) 0, true);
            }
            XmppClient.clearReconnectTask(owner, null);
            stopped = true;

            synchronized (this)
            {
                notifyAll();
            }
        }
    }

    private boolean isBlocked()
    {
        // With no flight mode object, the radio is treated as enabled.
        if (XmppClient.getFlightMode(owner) != null)
        {
            if (!XmppClient.getFlightMode(owner).isRadioEnabled())
            {
                return true;
            }
        }

        return false;
    }
}
