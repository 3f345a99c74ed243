package unnamed;

import com.nokia.mid.appl.yukon.Local;

import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * Provides screen navigation and alert handling to the client.
 */
public final class ScreenManager implements CommandListener, ItemCommandListener {
    /**
     * Singleton instance.
     */
    private static ScreenManager instance;

    /**
     * Listener handed to this manager, see getHost.
     */
    private CommandCodeListener host;

    /**
     * The original device display instance reference.
     */
    private Display display;

    /**
     * Stack of pushed screens.
     */
    private final Stack screens;

    /**
     * Queue of alerts waiting to be shown or currently shown.
     */
    private final Stack alerts;

    /**
     * Dispatches the codes of the selected commands.
     */
    private final DisplayUpdater commands;

    /**
     * Cached class of the menu commands.
     */
    private static Class commandClass;

    /**
     * Initializes the singleton instance with given display and listener. If the screen manager is already initialized, the arguments will replace the existing ones.
     *
     * @param display
     * @param listener
     */
    public static void init(Display display, CommandCodeListener listener) {
        if (instance == null) {
            instance = new ScreenManager(display, listener);
        } else {
            instance.host = listener;
            instance.display = display;
        }
        // Runs on both paths so that Palette always follows the latest display.
        instance.setDisplay(display);
    }

    /**
     * @return the singleton instance
     */
    public static ScreenManager getInstance() {
        return instance;
    }

    /**
     * Constructs a new screen manager.
     *
     * @param display
     * @param listener
     */
    private ScreenManager(Display display, CommandCodeListener listener) {
        this.display = display;
        this.host = listener;

        this.screens = new Stack();
        this.alerts = new Stack();
        this.commands = new DisplayUpdater(this);
    }

    /**
     * Sets the device display for the screen manager.
     *
     * @param display
     */
    public final void setDisplay(Display display) {
        this.display = display;
        Palette.display = display;
    }

    /**
     * Pops all screens, clears the alert queue and releases the singleton.
     */
    public final void destroy() {
        // popIfType(null) always pops, so every stacked BaseForm receives onPopped.
        while (!screens.isEmpty()) {
            popIfType(null);
        }
        clearAlertQueue();
        commands.reset();
        // getInstance returns null from here until init is called again.
        instance = null;
    }

    /**
     * Shows the given screen.
     * If push is set to true, the screen is first pushed onto the screen stack.
     *
     * @param view to show
     * @param push
     * @throws IllegalArgumentException if the view is an alert
     */
    public final void show(Displayable view, boolean push) {
        // Alerts are never stacked as screens; they go through the alert queue.
        if (view instanceof Alert) {
            throw new IllegalArgumentException("Invalid view class");
        }
        if (push) {
            if (view != null) {
                view.setCommandListener(this);

                if (view instanceof BaseForm) {
                    final BaseForm form = (BaseForm) view;
                    form.commandListener = this;
                }
            }
            screens.push(view);
        }

        boolean success = false;
        // Exceptions are swallowed only when the first screen is pushed. Later calls let them
        // propagate.
        if (push && screens.size() == 1) {
            try {
                success = showScreen(view);
            } catch (Exception ex) {
            }
        } else {
            success = showScreen(view);
        }

        // The item gets focus only when the screen actually became current, not when a prompt kept
        // it hidden.
        if (success) {
            focusItem(view);
        }
    }

    /**
     * Tries to show the given item unless there is a blocking alert on top.
     *
     * @param item to show
     * @return true if the item is shown, false otherwise
     */
    public final boolean showItem(Item item) {
        try {
            if (hasBlockingAlert()) {
                return false;
            }
            // Focusing an item drops every queued non-prompt alert.
            clearAlertQueue();
            display.setCurrentItem(item);
            return true;
        } catch (IllegalStateException ex) {
        }
        return false;
    }

    /**
     * Pops the current screen and shows the next screen in the display stack.
     *
     * @return object shown
     */
    public final Displayable popAndShow() {
        Displayable current;
        // The new top is shown without being pushed again.
        if ((current = popIfType(null)) != null) {
            show(current, false);
        }
        return current;
    }

    /**
     * Pops the current screen of the display stack.
     *
     * @return the next screen in the display stack
     * @see #popIfType(Class)
     */
    public final Displayable pop() {
        return popIfType(null);
    }

    /**
     * Only pops the current screen if the screen below it is of the given class.
     *
     * @param viewClass class the screen below must be of, or null for any
     * @return the next object in the display stack
     */
    public final Displayable popIfType(Class viewClass) {
        Displayable view = null;
        // The screen below must have exactly viewClass, not a subclass. Otherwise nothing is
        // popped and null is returned.
        if (viewClass != null &&
                ((view = peekPrevious()) == null || view.getClass() != viewClass)) {
            return null;
        }
        if (!screens.isEmpty()) {
            view = (Displayable) screens.pop();
        } else {
            view = null;
        }
        if (view instanceof BaseForm) {
            ((BaseForm) view).onPopped();
        }
        if (!screens.isEmpty()) {
            return (Displayable) screens.peek();
        }
        return null;
    }

    /**
     * @return current displayable object in the display stack
     * @see Displayable
     */
    public final Displayable peek() {
        if (screens.isEmpty()) {
            return null;
        }
        return (Displayable) screens.peek();
    }

    /**
     * Returns the first previous screen into the current display stack
     * or null if only the current screen is in the stack.
     *
     * @return previous screen
     */
    public final Displayable peekPrevious() {
        // at least two objects are needed:
        // the current one and the previous one
        if (screens.size() < 2) {
            return null;
        }
        return (Displayable) screens.elementAt(screens.size() - 2);
    }

    public final void commandAction(Command command, Displayable display) {
        if (command == null) {
            return;
        }
        SoundPlayer.stopAll();
        // The class is resolved on first use and cached. The exact-class comparison means
        // subclasses of MenuCommand fall through to the dismissal check.
        if (command.getClass() == (commandClass == null
                ? commandClass = loadClass("unnamed.MenuCommand") : commandClass)) {
            commands.schedule(((MenuCommand) command).code, null, display);
            return;
        }

        // alert dismissal
        if (command == Alert.DISMISS_COMMAND) {
            // A timed alert with a listener delivers DISMISS_COMMAND on timeout. Passing its text
            // removes exactly that alert, even if it is a prompt.
            if (display instanceof Alert) {
                dismiss(((Alert) display).getString());
            } else {
                dismiss(null);
            }
        }
    }

    /**
     * Runs a method specified by the command code associated with this command, setting the item as the item instance reference.
     *
     * @see ItemCommandListener
     */
    public final void commandAction(Command cmd, Item item) {
        if (cmd == null) {
            return;
        }
        SoundPlayer.stopAll();
        // Item commands must be MenuCommand; any other type throws ClassCastException.
        short code = ((MenuCommand) cmd).code;

        commands.schedule(code, item, null);
    }

    /**
     * @param messageId
     * @param type
     */
    public final void showAlert(int messageId, AlertType type) {
        // An id of 0 or less shows an alert with no text.
        String message = (messageId > 0) ? LocalStrings.getLocalized(messageId) : null;
        showMessage(message, type);
    }

    /**
     * Displays an alert with the localized message 163 and command code 71; the arguments are not used.
     *
     * @param message constant
     * @param type of alert
     * @param command code
     */
    public final void showAlertWithCode(int message, AlertType type, short command) {
        showAlertWithAction(LocalStrings.getLocalized(163), type, (short) 71);
    }

    /**
     * Displays an alert with given message, alert type and command code for the associated action soft key.
     *
     * @param message
     * @param type
     * @param command code to associate the accepting action with
     */
    public final void showAlertWithAction(String message, AlertType type, short command) {
        Alert alert;
        (alert = new Alert("\u00a0", message, null, type)).setTimeout(3000);
        alert.addCommand(new MenuCommand(command, (short) 288, 4, 1));
        alert.setCommandListener(this);
        showAlertOnTop(alert, true);
    }

    /**
     * Creates a new alert with the given message and type and displays it.
     *
     * @param message
     * @param type
     */
    public final void showMessage(String message, AlertType type) {
        Alert alert = new Alert("\u00a0", message, null, type);

        alert.setTimeout(3000);
        alert.setCommandListener(this);
        showAlertOnTop(alert, true);
    }

    /**
     * @param messageId
     * @param code1
     * @param code2
     */
    public final void showPrompt(int messageId, short code1, short code2) {
        String message = (messageId > 0) ? LocalStrings.getLocalized(messageId) : null;
        showPromptText(message, code1, code2);
    }

    /**
     * Shows a prompt alert without timeout with two commands.
     *
     * @param message
     * @param code1
     * @param code2
     */
    public final void showPromptText(String message, short code1, short code2) {
        // An ErrorAlert that never times out acts as a blocking prompt. hasBlockingAlert keeps it
        // on top, and dismiss(null) skips it.
        ErrorAlert alert = new ErrorAlert("\u00a0", message);
        alert.setTimeout(Alert.FOREVER);
        alert.setCommandListener(this);
        alert.addCommand(new MenuCommand(code1, (short) 303, 4, 1));
        alert.addCommand(new MenuCommand(code2, (short) 286, 3, 1));
        showAlertOnTop(alert, true);
    }

    /**
     * @param messageId
     */
    public final void showMessageById(short messageId) {
        showWithIndicator(LocalStrings.getLocalized(messageId), (short) -1);
    }

    /**
     * Creates a new indication for the given message and command.
     *
     * @param message
     * @param code of the menu command
     * @return the alert and its command
     */
    public final Object[] showWithIndicator(String message, short code) {
        Alert alert = new Alert("\u00a0", message, null, null);
        alert.setTimeout(Alert.FOREVER);

        MenuCommand func;
        // Codes below 1 get the blank-labelled command from createCommand.
        if (code < 1) {
            func = createCommand(code);
        } else {
            func = new MenuCommand(code, (short) 278, 3, 1);
        }
        alert.addCommand(func);
        alert.setCommandListener(this);
        alert.setIndicator(new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
        showAlertOnTop(alert, true);
        // Index 0 holds the alert and index 1 its command.
        return new Object[]{alert, func};
    }

    /**
     * Constructs a menu command object for the given code with dummy name and default level and priority settings.
     *
     * @param code
     * @return command object to create
     */
    public static final MenuCommand createCommand(short code) {
        return new MenuCommand(code, "\u00a0", 3, 1);
    }

    /**
     * Shows given alert on the display.
     *
     * @param alert
     * @param allow whether the alert is first added to the alert queue
     */
    private void showAlertOnTop(Alert alert, boolean allow) {
        Displayable display;
        if (screens.isEmpty()) {
            // With an empty stack, a blank Form is the screen shown after the alert ends.
            display = new Form("");
        } else {
            display = (Displayable) screens.peek();
        }

        if (allow) {
            // A timed alert replaces the most recent progress indicator.
            if (isTimed(alert)) {
                removeIndicatorAlert();
            }
            // The alert stays queued but hidden while a prompt or timed alert remains above it.
            if (!enqueueAlert(alert)) {
                // another alert stays on top
                return;
            }
        }
        try {
            // Failures are ignored; the alert stays queued and can be shown later by dismiss.
            this.display.setCurrent(alert, display);
        } catch (Exception ex) {
        }
    }

    /**
     * Checks whether the given alert has a finite timeout.
     *
     * @param alert
     * @return true if the alert times out, false otherwise
     */
    private static final boolean isTimed(Alert alert) {
        return alert.getTimeout() != Alert.FOREVER;
    }

    /**
     * Removes the top-most indicator alert without timeout from the queue.
     */
    private final void removeIndicatorAlert() {
        synchronized (alerts) {
            Alert alert = null;
            if (!alerts.isEmpty()) {
                int i = alerts.size();

                // The scan runs top-down, so only the newest indicator is removed.
                while (--i >= 0) {
                    alert = (Alert) alerts.elementAt(i);
                    if (alert.getTimeout() == Alert.FOREVER &&
                            alert.getIndicator() != null) {
                        break;
                    }
                    alert = null;
                }

                if (alert != null) {
                    alerts.removeElementAt(i);
                }
            }
        }
    }

    /**
     * Adds the alert to the alert queue.
     * Timed alerts go on top; other alerts go below the prompts and timed alerts at the top.
     *
     * @param alert
     * @return true if the alert is on top of the queue, false otherwise
     */
    private final boolean enqueueAlert(Alert alert) {
        // Example: for the queue [indicator, prompt, timed], a new indicator is inserted at index
        // 1. Because it is not on top, the call returns false.
        synchronized (alerts) {
            if (isTimed(alert)) {
                alerts.push(alert);
                return true;
            }
            // insert below the prompts and timed alerts on top
            int i = alerts.size();
            Alert obj;
            while (i > 0 &&
                    ((obj = (Alert) alerts.elementAt(i - 1)) instanceof ErrorAlert ||
                            obj.getTimeout() != Alert.FOREVER)) {
                --i;
            }
            boolean ok = i == alerts.size();
            alerts.insertElementAt(alert, i);
            return ok;
        }
    }

    /**
     * Dismisses the top alert that is not a prompt and shows the next alert or screen.
     */
    public final void dismissTop() {
        dismiss(null);
    }

    /**
     * Dismisses the alert showing the localized message with the given id.
     *
     * @param id
     */
    public final void dismissMessage(short id) {
        dismiss(LocalStrings.getLocalized(id));
    }

    /**
     * Dismisses the alert with the given message, or the top alert that is not a prompt if the message is null,
     * then shows the next alert or the current screen.
     *
     * @param message
     */
    public final void dismiss(String message) {
        // Dismiss the active alert
        synchronized (alerts) {
            if (!alerts.isEmpty()) {
                Alert alert = null;
                int i;
                if (message != null) {
                    final int size = alerts.size();
                    // Only the first alert from the bottom with equal text is removed.
                    for (i = 0; i < size; ++i) {
                        alert = (Alert) alerts.elementAt(i);
                        if (message.equals(alert.getString())) {
                            alerts.removeElementAt(i);
                            break;
                        }
                        alert = null;
                    }

                } else {
                    i = alerts.size() - 1;
                    // Prompts are skipped, so only a dismiss carrying the prompt's text, or
                    // clearing the queue, removes one.
                    while (i >= 0 && (alerts.elementAt(i) instanceof ErrorAlert)) {
                        --i;
                    }
                    if (i >= 0) {
                        alert = (Alert) alerts.elementAt(i);
                        alerts.removeElementAt(i);
                    }
                }
                if (alert != null) {
                    // Detaching stops the removed alert from delivering more commands.
                    detachAlert(alert);
                }
            }

            // Display next alert
            if (!alerts.isEmpty()) {
                // The next alert is shown without being queued again.
                showAlertOnTop((Alert) alerts.peek(), false);
                return;
            }
        }

        // If next alert is not available display current screen
        if (!screens.isEmpty()) {
            final Displayable current = (Displayable) screens.peek();
            try {
                showScreen(current);
                focusItem(current);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Displays the given screen if there is no alert blocking it.
     * If the screen has no title, a localized default title is set.
     *
     * @param view
     * @return true if the screen is shown
     */
    private boolean showScreen(Displayable view) {
        // When a prompt is on top, that prompt is reshown instead and the screen stays hidden.
        if (!hasBlockingAlert()) {
            // Showing a screen discards every queued alert.
            clearAlertQueue();
            if (view.getTitle() == null) {
                // The default title is applied only when the title is null; an empty title is
                // kept.
                view.setTitle(Local.getText(148));
            }
            display.setCurrent(view);
            return true;
        }
        return false;
    }

    /**
     * Shows the currently selected item of the form being shown as a screen.
     *
     * @param view that implements BaseForm
     * @see BaseForm
     */
    private final void focusItem(Displayable view) {
        if (view instanceof BaseForm) {
            final BaseForm form = (BaseForm) view;
            Item current = form.selectedItem;
            if (current != null) {
                showItem(current);
            }
        }
    }

    /**
     * Empties the alert queue by detaching the queued alerts and clearing the alerts stack.
     */
    private final void clearAlertQueue() {
        synchronized (alerts) {
            while (!alerts.isEmpty()) {
                detachAlert((Alert) alerts.pop());
            }
        }
    }

    /**
     * Removes the command listener and the indicator from the alert.
     *
     * @param alert
     */
    private static void detachAlert(Alert alert) {
        alert.setCommandListener(null);
        alert.setIndicator(null);
    }

    /**
     * Shows the prompt on top of the alert queue, if there is one.
     *
     * @return true if a prompt blocks other screens
     */
    private boolean hasBlockingAlert() {
        Alert el;
        synchronized (alerts) {
            // Besides answering, this call reshows the prompt it finds on top.
            if (!(alerts.isEmpty()) && (el = (Alert) alerts.peek()) instanceof ErrorAlert) {
                showAlertOnTop(el, false);
                return true;
            }
            return false;
        }
    }

    /**
     * @param name
     * @return the class with the given name
     */
    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // Rethrown as an Error so callers need no checked exception.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Returns a reference to the internal command listener.
     *
     * @param screenMgr
     * @return listener
     */
    static CommandCodeListener getHost(ScreenManager screenMgr) {
        return screenMgr.host;
    }

}
