package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

/**
 * Runs one login attempt on its own thread and reports the outcome on screen. cancel() and
 * discard() both set cancelled, which makes run() drop the outcome instead of showing it.
 */
final class ConnectTask implements Runnable
{
    /**
     * The user account name to connect with.
     */
    private final String userName;
    /**
     * The user account password to connect with.
     */
    private final String password;
    /**
     * True if this task was started by a forced reconnect request.
     */
    private final boolean forced;
    /**
     * Identifier to determine if the task was cancelled or not.
     */
    boolean cancelled;
    /**
     * Identifier to determine if the task is in the process of connecting.
     */
    boolean active;
    /**
     * Used to determine if the task is finished or not.
     *
     * False while the task runs, true otherwise.
     */
    private boolean finished;
    /**
     * Reference to the controller.
     */
    final MessengerController owner;

    /**
     * Instantiates a <tt>ConnectTask</tt> object.
     *
     * @param owner the controller
     * @param userName the user to authenticate with
     * @param password the password to authenticate with
     * @param forced true if a forced reconnect was requested
     */
    ConnectTask(MessengerController owner, String userName, String password, boolean forced)
    {
        this.owner = owner;

        this.userName = userName;
        this.password = password;
        this.forced = forced;
        // The task counts as connecting from creation, so cancel() takes effect even before run()
        // starts.
        active = true;
        // Starts true, so awaitFinished() returns at once if run() has not begun yet.
        finished = true;
    }

    /**
     * Waits until the task has finished running.
     */
    final void awaitFinished()
    {
        synchronized (this)
        {
            final long LOGIN_CHECK_TIMEOUT = 1000L;

            while (!finished)
            {
                try
                {
                    // The 1 s timeout re-checks finished even without a notify. An interrupt does
                    // not end the wait.
                    wait(LOGIN_CHECK_TIMEOUT);
                }
                catch (InterruptedException ie)
                {
                    // keep waiting
                }
            }
        }
    }

    /**
     * Cancels pending login attempt if connection process is ongoing.
     *
     * Disconnects the session and waits for the task to end.
     */
    final void cancel()
    {
        if (cancelled)
        {
            return;
        }

        synchronized (this)
        {
            // After a login outcome is handled, active is false and cancel is a no-op: nothing is
            // disconnected or dismissed.
            if (!active)
            {
                return;
            }

            cancelled = true;
        }

        try
        {
            // Errors from aborting the connect are ignored; the wait below still happens.
            owner.session.cancelConnect();
        }
        catch (StatusException se)
        {
            // ignored
        }

        // Wait for run() to leave before removing the progress screen, so the two do not both
        // dismiss it.
        awaitFinished();

        ScreenManager screen = MessengerController.getScreen(owner);
        if (screen != null)
        {
            screen.dismissTop();
        }
    }

    /**
     * Drops this task when a new one replaces it: its outcome is no longer shown.
     */
    final synchronized void discard()
    {
        // Unlike cancel(), this neither disconnects nor waits. run() only checks the flag after
        // login returns.
        cancelled = true;
    }

    /**
     * Called on separate thread to try to log in.
     */
    public final void run()
    {
        finished = false;
        try
        {
            // Runs at most once. Each break jumps straight to the finally block and skips the
            // remaining steps.
            do
            {
                MessengerController.getScreen(owner).showWithIndicator(LocalStrings.getLocalized(40),
                            (short) 17);

                // login
                try
                {
                    owner.session.login(userName, password);

                    synchronized (this)
                    {
                        // If cancelled while login ran, remove the indicator and show nothing
                        // more. Clearing active under the same lock makes a later cancel() return
                        // early.
                        if (cancelled)
                        {
                            MessengerController.getScreen(owner).dismissTop();
                            break;
                        }

                        active = false;
                    }

                    MessengerController.setStateByte(owner, (byte) 2);

                    AccountSettings settings = owner.session.getCurrentAccount();

                    if (MessengerController.getMode(owner) == 1
                            || MessengerController.getMode(owner) == 3)
                    {
                        MessengerController.setMode(owner, 1);

                        if (settings == null)
                        {
                            // refresh the canvas that is already shown
                            Displayable top = MessengerController.getScreen(owner).peek();
                            // Only a MainCanvas under the indicator is refreshed; any other top
                            // screen is left untouched.
                            if (top instanceof MainCanvas)
                            {
                                MessengerController.getScreen(owner).dismissTop();
                                MainCanvas canvas = (MainCanvas) top;
                                canvas.updateCommands();
                                canvas.repaint();
                            }
                        }
                        else
                        {
                            // Build the canvas before dismissing the indicator so it can be shown
                            // straight away.
                            owner.contactView = new MainCanvas(MessengerController.getContext(owner), owner, settings);
                            MessengerController.getScreen(owner).dismissTop();
                            MessengerController.getScreen(owner).show(owner.contactView, true);
                        }
                    }

                    if (MessengerController.getMode(owner) == 4)
                    {
                        owner.shutdown(true, true, false);
                    }
                }
                catch (StatusException se)
                {
                    synchronized (this)
                    {
                        // Status 8 is handled like a cancel: the indicator goes and no error is
                        // shown.
                        if (cancelled || se.status == 8)
                        {
                            MessengerController.getScreen(owner).dismissTop();
                            break;
                        }

                        active = false;
                    }

                    String msgText = LocalStrings.getLocalized(se.toErrorCode());
                    int alertCommand = -1;

                    int status = se.status;
                    MessengerController.setStateByte(owner, (byte) 0);

                    if (status == 4)
                    {
                        // authentication failed: clear the stored password
                        AccountManager manager = null;
                        try
                        {
                            // A separate account client clears the stored password. It is stopped
                            // in finally even if clearing fails.
                            manager = Registry.createAccountClient((AccountListener) null);
                            if (manager.getAccount() != null)
                            {
                                manager.setPassword(null);
                            }
                        }
                        catch (Exception e)
                        {
                            // ignored
                        }
                        finally
                        {
                            if (manager != null)
                            {
                                manager.stop();
                            }
                        }

                        // 77 for forced reconnects; 72 when the login form is not on top.
                        // Otherwise a plain error message is shown.
                        if (forced)
                        {
                            alertCommand = 77;
                        }
                        else if (!(MessengerController.getScreen(owner).peek() 
                                                        instanceof LoginForm))
                        {
                            alertCommand = 72;
                        }
                    }

                    if (alertCommand == -1)
                    {
                        MessengerController.getScreen(owner).showMessage(msgText, AlertType.ERROR);
                    }
                    else
                    {
                        MessengerController.getScreen(owner).showAlertWithAction(msgText, AlertType.ERROR, (short) alertCommand);
                    }
                }

                break;
            }
            while (true);
        }
        finally
        {
            // Set before notifyAll so awaitFinished() sees it when woken.
            finished = true;
            MessengerController.clearLoadTask(owner, null);

            synchronized (this)
            {
                notifyAll();
            }

            // State byte 0 means login failed or never set state 2.
            if (MessengerController.getStateByte(owner) == 0)
            {
                MessengerController.refreshContacts(owner);
            }
        }
    }
}
