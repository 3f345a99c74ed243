/*
 * Runs the whole user side of a mobile instant-messaging client. It starts the shared services,
 * reads the launch arguments to choose either the home screen or a single task, and turns each
 * numbered UI command into screen-stack changes and calls on the session client. Commands enter
 * through onItemCommand. Some commands re-enter it with a remembered pendingAction after an
 * optional roaming prompt, and longer work runs on ConnectTask, TermsTask, BackgroundTask and
 * ListLoaderTask objects that are given this controller. Session callbacks update the shared
 * connection-state byte, the list of open conversations and the contact canvas. start must run
 * before anything else, and shutdown releases the screen manager, contact store and session.
 */
package unnamed;

import com.nokia.mid.appl.yukon.Local;
import com.nokia.mid.appl.yukon.fgclient.IMClientApp;
import com.nokia.mid.s40.bg.BGUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

/**
 * One object implements all three listener interfaces, so the session client, screens and task
 * threads all call back into the same instance. Apart from the constructor and start, methods
 * assume start has already set screenManager, contactStore, session and conversations.
 */
public final class MessengerController
        implements Listener, ResponseListener, CommandCodeListener {
    /**
     * MIME types for the file browser whenever an image is involved: picking a photo (case 87) and
     * choosing a folder to save an avatar into (case 93).
     */
    private static final String[] imageMimeTypes = {
            "image/jpeg", "image/jpg", "image/png", "image/gif"
    };

    private ScreenManager screenManager;
    private ChatManager contactStore;
    ImServiceClient session;
    private PresenceTextStore history;
    private Vector requestListeners;
    /**
     * Launch mode: 1 without arguments, 2 for an argument-driven task, 3 for roam_q and 4 for
     * change_account. Several handlers exit the app instead of returning to a screen when mode is
     * not 1.
     */
    private int mode;
    private Listener listener;
    private final IMClientApp app;
    /**
     * Contact targeted by a launch-argument action or by the contact_info task; case 15 deletes it
     * once the user confirms.
     */
    Contact2 pendingContact;
    /**
     * Name of the contact whose authorization prompt is showing; answerContactRequest sends the
     * answer for this name.
     */
    private String pendingName;
    /**
     * Guards loginBusy, which is true while an authorization prompt waits for an answer.
     * onAuthorizeRequest waits on this lock until loginBusy is false. answerContactRequest and
     * onContactAdded clear it and notify one waiter, so only one prompt is on screen at a time.
     */
    private Object loginLock;
    private boolean loginBusy;
    /**
     * Last known connection state: 0 disconnected, 1 connecting (a cancellable progress indicator
     * is shown), 2 online as tested by isOnline.
     */
    private byte state;
    /**
     * Open conversations as ResultPager objects, each seeded with one contact. conversationIndex
     * is the position of the one on screen, or -1 while the contact canvas is shown instead.
     */
    private Vector conversations;
    private int conversationIndex;
    private WizardController wizard;
    private FolderBrowser browser;
    private RegistrationData pendingAccount;
    private LoginFlow loginState;
    /**
     * Records which flow opened the file browser: 50 picks a photo, 95 picks a sound and 49 saves
     * an avatar copy. Cases 62 and 63 read it when an entry is chosen.
     */
    private short browseTarget;
    /**
     * Connection thread started last by startTask. A newer task discards it, and case 17 cancels
     * it.
     */
    private ConnectTask loadTask;
    private TermsTask refreshTask;
    private SplashScreen startCallback;
    MainCanvas contactView;
    private Hashtable cache;
    /**
     * -1 means no deferred command. Otherwise it holds the id that requestAction stored before the
     * optional roaming prompt, and cases 26, 41 and 44 treat a value other than -1 as leave to go
     * on and reset it.
     */
    private short pendingAction = -1;
    private XmppClient notifier;
    /**
     * BackgroundTask currently running. onItemCommand drops this reference after every command
     * except the ones that create it, so case 102 can cancel only a task started by the command
     * just before.
     */
    private BackgroundTask dialog;
    /**
     * Set by cases 40 and 41 and by openHome when a stored contact matches the account. While set,
     * case 3 skips startRefresh and case 18 hands the command to the wizard. A welcome choice
     * (case 5) clears it.
     */
    private boolean confirmPending = false;
    /**
     * Prompt text built by formatLabel for the authorization request on screen; onContactAdded
     * compares against it to know whether to dismiss that prompt.
     */
    private String pendingLabel = null;
    /**
     * True only while closeAllSessions runs, so that the logout it causes does not raise the
     * connection-lost alert in onConnectionState.
     */
    private boolean shuttingDown = false;

    public MessengerController(IMClientApp app) {
        this.app = app;
    }

    public final void start(SplashScreen splashScreen) {
        // File helpers use the private directory that the FileConnection system property reports
        // as their default prefix.
        IoUtils.defaultPrefix = System.getProperty("fileconn.dir.private");
        this.startCallback = splashScreen;

        // Only in foreground-only mode does the controller run its own XmppClient; in that mode
        // handleLaunchArgs also skips BGUtils, so no launch arguments are read.
        if (ResourceUtil.isFgOnlyMode(app)) {
            notifier = new XmppClient(app);
            notifier.start();
        }

        Display display = Display.getDisplay(app);
        loginLock = new Object();
        loginBusy = false;
        SettingsStore.instance = new SettingsStore(app);
        ImageScaler.init();
        contactView = null;

        // start can run again on the same controller: objects left from an earlier run are reused,
        // and only the display is bound again.
        if (screenManager == null) {
            ScreenManager.init(display, this);
            screenManager = ScreenManager.getInstance();
        } else {
            screenManager.setDisplay(display);
        }

        if (contactStore == null) {
            contactStore = new ChatManager(this);
        }

        if (history == null) {
            history = new PresenceTextStore();
            history.load();
        }

        // start does not return until a client exists. A null result is retried at once, while an
        // exception pauses 300 ms before the next attempt.
        if (session == null) {
            while (true) {
                try {
                    do {
                        session = ImServiceClient.create(this);
                    } while (session == null);
                    break;
                } catch (Exception exception) {
                    // wait briefly before retrying to create the client
                    synchronized (this) {
                        try {
                            wait(300L);
                        } catch (InterruptedException ignore) {
                        }
                    }
                }
            }
        }

        if (requestListeners == null) {
            requestListeners = new Vector();
        }

        // A new conversation list starts with no conversation selected.
        if (conversations == null) {
            conversations = new Vector();
            conversationIndex = -1;
        }

        if (cache == null) {
            cache = new Hashtable();
        }

        // handleLaunchArgs runs last because it may show screens, start tasks or exit the app, and
        // each of those needs the objects created above.
        BorderImages.loadHeights();
        handleLaunchArgs(startCallback);
    }

    public final void pause() {
        // Only the foreground-only notifier is stopped here; screens, session and conversation
        // state are left untouched for the next start.
        if (notifier != null) {
            notifier.destroy(false);
        }
    }

    /**
     * Shows the first screen after start: a token prompt, the welcome form when no account exists,
     * or the contact canvas. When online it then restores conversations and replays pending
     * authorization requests. A failed account lookup counts as no account.
     */
    private void openHome(SplashScreen splashScreen, boolean checkToken) {
        AccountSettings currentAccount = null;

        try {
            currentAccount = session.getCurrentAccount();
        } catch (StatusException streamException) {
        }

        // The splash screen is kept for its minimum time before anything replaces it; callers that
        // are not at startup pass null.
        if (splashScreen != null) {
            splashScreen.waitForMinimumTime();
        }

        // With a stored token the user answers prompt 233 first, and nothing else is shown. Case
        // 74 clears the token and calls back here with checkToken false, so the prompt does not
        // repeat.
        if (checkToken) {
            SettingsStore instance = SettingsStore.instance;
            if (instance.hasToken()) {
                screenManager.showPrompt(233, (short) 70, (short) 74);
                return;
            }
        }

        if (currentAccount == null) {
            screenManager.show(new WelcomeForm(), true);
        } else {
            // A stored contact carrying the account's own uid sets confirmPending, so later login
            // commands skip the startRefresh step.
            if (contactStore.getContact(currentAccount.getUid()) != null) {
                confirmPending = true;
            }

            contactView = new MainCanvas(contactStore, this, currentAccount);
            screenManager.show(contactView, true);

            // Conversations and pending authorizations are restored only when the cached state
            // already says online.
            if (isOnline()) {
                addContactConversations();

                String[] pendingAuth = null;
                try {
                    pendingAuth = session.getPendingAuth();
                } catch (StatusException suppressedException) {
                }

                if (pendingAuth != null) {
                    // each question waits for the user's answer to the one before: not on this thread
                    final String[] requests = pendingAuth;
                    new Thread() {
                        public void run() {
                            for (int i = 0; i < requests.length; ++i) {
                                onAuthorizeRequest(requests[i]);
                            }
                        }
                    }.start();
                }
            }
        }

        // Still connecting: the progress indicator gets cancel id 17, which case 17 handles by
        // aborting the connect.
        if (state == 1) {
            screenManager.showWithIndicator(LocalStrings.getLocalized(40), (short) 17);
        }
    }

    /**
     * Picks the startup path from the launch argument string: a token, optionally followed by a
     * space and a numeric contact id. For example, "chat 42" gives token chat and contact 42. No
     * argument means mode 1 and the normal home screen. An unknown token, or a chat or delete
     * request whose contact cannot be found, ends the app.
     */
    private void handleLaunchArgs(SplashScreen splashScreen) {
        String args = null;
        if (!ResourceUtil.isFgOnlyMode(app)) {
            args = BGUtils.getArgs();
        }

        // Seeds state from the client so that isOnline answers correctly for the branches below;
        // on failure the previous value stays.
        try {
            state = session.getConnStatus();
        } catch (StatusException ignore) {
        }

        if (args != null && !"".equals(args)) {
            mode = 2;
            String token = null;
            long contactId = 0L;

            // Each space splits the string into token and id. Without a space, token stays null
            // and is replaced by the whole string below, contactId stays 0 and no contact lookup
            // is done.
            for (int i = 0; i < args.length(); ++i) {
                if (args.charAt(i) == ' ') {
                    token = args.substring(0, i);
                    contactId = Long.parseLong(args.substring(i + 1));
                }
            }

            if (token == null) {
                token = args;
            }

            Contact2 contact = null;
            if (contactId != 0L) {
                contact = contactStore.getContact(contactId);
            }

            // Conversations are loaded before openChat so that the chat pager is matched against
            // the existing ones instead of being added twice.
            if ("chat".equals(token)) {
                if (contact == null) {
                    shutdown(true, false, false);
                    return;
                }

                addContactConversations();
                openChat(contact);
                return;
            }

            if ("change_account".equals(token)) {
                // Mode 4 makes case 107, the prompt's cancel choice, exit the app instead of just
                // dismissing the prompt.
                mode = 4;
                promptChangeAccount();
                return;
            }

            if ("add_contact".equals(token)) {
                showAddContact();
                return;
            }

            if ("del_contact".equals(token)) {
                if (contact == null) {
                    shutdown(true, false, false);
                    return;
                }

                // Prompt choices: id 15 deletes pendingContact and exits, and id 2 exits without
                // deleting.
                pendingContact = contact;
                screenManager.showPromptText(LocalStrings.getLocalized(52,
                                new String[]{contact.getDisplayName()}),
                        (short) 15,
                        (short) 2);
                return;
            }

            if ("account_info".equals(token)) {
                // The task runs with the same ids that case 25/36/52/81 of onItemCommand also
                // starts as BackgroundTasks.
                dialog = new BackgroundTask(this, (short) 36);
                dialog.execute(true);
                return;
            }

            if ("contact_info".equals(token)) {
                pendingContact = contact;
                dialog = new BackgroundTask(this, (short) 25);
                dialog.execute(true);
                return;
            }

            if ("roam_q".equals(token)) {
                // roam_q shows home without the token check and then asks for command 26 through
                // requestAction, which may insert the roaming prompt before case 26 connects.
                mode = 3;
                openHome(splashScreen, false);
                requestAction((short) 26);
                return;
            }

            shutdown(true, false, false);
        } else {
            mode = 1;
            openHome(splashScreen, true);
        }
    }

    /**
     * Adds one conversation pager for each cursor entry, up to getUnreadCount() of them, that
     * isContact and isOnlineStatus; other entries are skipped. The loop keeps calling fetchNext
     * even after a null. Any exception ends the scan silently, and pagers added so far are kept.
     */
    private void addContactConversations() {
        try {
            MessageCursor connectionState = contactStore.getCursor();
            int unreadCount = contactStore.getUnreadCount();
            Contact2 currentAccount = session.getCurrentAccount();

            for (int i = 0; i < unreadCount; ++i) {
                Contact2 contact;
                if ((contact = connectionState.fetchNext()) != null
                        && contact.isContact() && contact.isOnlineStatus()) {
                    ResultPager pager = new ResultPager(new SyncRequest(currentAccount.getGlobalId(),
                            contact.getGlobalId(), this));
                    Vector results = new Vector();
                    results.addElement(contact);
                    pager.setResults(results);
                    conversations.addElement(pager);
                }
            }

            if (contactView != null) {
                contactView.repaint();
            }

        } catch (Exception suppressedException) {
        }
    }

    public final void exit(boolean killProcess) {
        shutdown(killProcess, false, false);
    }

    /**
     * With prompt set, while online and in mode 1, only a confirmation is shown (case 2 exits,
     * case 100 exits after disconnecting) and nothing is torn down. Otherwise it optionally logs
     * out, tells the client the UI is closing, releases strings, screens, contact store and
     * session in that order, and with exit ends the app through notifyDestroyed.
     */
    public final void shutdown(boolean exit, boolean prompt, boolean disconnect) {
        if (isOnline()) {
            if (prompt && mode == 1) {
                screenManager.showPromptText(LocalStrings.getLocalized(266),
                        (short) 2,
                        (short) 100);
                return;
            }

            if (disconnect) {
                this.disconnect();
            }
        }

        if (session != null) {
            session.notifyUiClosed();
        }

        LocalStrings.clearCache();

        // After this point screenManager and contactStore are null. Only a new start, which
        // recreates null members, makes the controller usable again.
        if (screenManager != null) {
            screenManager.destroy();
            screenManager = null;
        }

        if (contactStore != null) {
            contactStore.disconnect();
            contactStore = null;
        }

        if (session != null) {
            session.close();
        }

        requestListeners = null;

        if (exit) {
            app.notifyDestroyed();
        }
    }

    public final boolean isOnline() {
        return state == 2;
    }

    /**
     * Single dispatcher for every command id from menus, prompts and tasks. item and peek are only
     * passed on by case 3, so internal re-entries pass null. Most branches cast the top of the
     * screen stack to the type the command belongs to, so a command must come from its own screen
     * or the cast throws.
     */
    public final void onItemCommand(short commandId, Item item, Displayable peek) {
        SettingsStore instance = SettingsStore.instance;
        // a dialog opened earlier is released once the command is handled
        boolean clearDialog = (dialog != null);

        switch (commandId) {
            case 1:
                goBack();
                break;

            case 2:
                shutdown(true, false, false);
                break;

            // Login from the login form. The first time it goes through startRefresh(41); once
            // confirmPending is set, it jumps straight to case 41.
            case 3: {
                if (confirmPending) {
                    onItemCommand((short) 41, item, peek);
                    break;
                }

                Displayable current = screenManager.peek();
                if (current instanceof LoginForm && validateLoginInput((LoginForm) current)) {
                    startRefresh((short) 41);
                }
                break;
            }

            case 4: {
                Displayable current = screenManager.peek();
                if (current instanceof MainCanvas) {
                    openChat(((MainCanvas) current).getSelectedContact());
                }
                break;
            }

            case 5: {
                // Choice 0 starts the wizard with pendingAccount, the model kept by case 45, and
                // then forgets it. Choice 1 opens an empty login form. Any other index throws.
                WelcomeForm welcomeForm = (WelcomeForm) screenManager.peek();

                switch (welcomeForm.getSelectedAction()) {
                    case 0:
                        screenManager.pop();
                        wizard = new WizardController(pendingAccount, screenManager);
                        pendingAccount = null;
                        break;

                    case 1:
                        screenManager.pop();
                        openLoginForm(false);
                        break;

                    default:
                        throw new IllegalStateException("Unsupported login type");
                }

                confirmPending = false;
                break;
            }

            case 6:
                disconnect();
                break;

            case 7:
                promptChangeAccount();
                break;

            case 8:
                closeAllSessions();
                break;

            case 9:
                showAddContact();
                break;

            // Asks the user to confirm deleting the contact that is selected on the canvas or
            // shown in the detail form; id 11 confirms and 14 dismisses.
            case 10: {
                Contact2 selectedContact = null;
                Displayable current = screenManager.peek();

                if (current instanceof MainCanvas) {
                    selectedContact = ((MainCanvas) current).getSelectedContact();
                } else if (current instanceof ContactDetailForm) {
                    ContactDetailForm contactDetail = (ContactDetailForm) current;
                    selectedContact = contactDetail.contact;
                }

                if (selectedContact != null) {
                    screenManager.showPromptText(LocalStrings.getLocalized(52,
                                    new String[]{selectedContact.getDisplayName()}),
                            (short) 11,
                            (short) 14);
                }
                break;
            }

            case 11:
                deleteSelectedContact();
                break;

            case 12: {
                // More list contents load on a ListLoaderTask thread unless checkConnectionAllowed
                // refuses because a call is active.
                if (checkConnectionAllowed()) {
                    FilterableListForm form = (FilterableListForm) screenManager.peek();
                    ListLoaderTask loaderTask = new ListLoaderTask(this, form, false);
                    loaderTask.start();
                }
                break;
            }

            // Adds a contact named by a search result or by typed input. Typed input is trimmed
            // and completed with "@" plus the xmpp-domain app property, e.g. " ann" becomes "ann@"
            // followed by that domain. session.addContact runs on this thread under a progress
            // indicator.
            case 13: {
                String selected = null;
                Displayable displayable = screenManager.peek();

                if (displayable instanceof ItemListScreen) {
                    selected = ((ItemListScreen) displayable).getSelectedName();
                } else if (displayable instanceof NameEntryForm) {
                    NameEntryForm nameEntry = (NameEntryForm) displayable;
                    selected = nameEntry.inputField.getString().trim() + "@"
                            + SettingsStore.instance.getAppProperty("xmpp-domain");
                }

                if (selected != null) {
                    screenManager.dismiss(Local.a(203, new String[]{selected}));

                    String errorMessage = null;
                    screenManager.showWithIndicator(LocalStrings.getLocalized(200), (short) -1);

                    boolean contactAdded = false;
                    try {
                        contactAdded = session.addContact(selected);
                    } catch (StatusException e) {
                        errorMessage = LocalStrings.getLocalized(e.toErrorCode());
                    }

                    if (errorMessage == null) {
                        // In mode 1, a result list on top is popped and, if a ContactListScreen
                        // lies beneath it, that is popped too, before popAndShow and the
                        // confirmation. A false result shows message 68 naming the address. In
                        // other modes, success simply ends the app.
                        if (mode == 1) {
                            if (contactAdded) {
                                Displayable previous = null;

                                if (screenManager.peek() instanceof ItemListScreen) {
                                    previous = screenManager.pop();
                                }

                                if (previous instanceof ContactListScreen) {
                                    screenManager.pop();
                                }

                                screenManager.popAndShow();
                                screenManager.showAlert(125, AlertType.CONFIRMATION);
                            } else {
                                screenManager.showMessage(LocalStrings.getLocalized(68,
                                                new String[]{selected}),
                                        AlertType.INFO);
                            }
                        } else {
                            shutdown(true, false, false);
                        }
                    } else {
                        screenManager.showMessage(errorMessage, AlertType.ERROR);
                    }
                }
                break;
            }

            case 14:
                screenManager.dismissTop();
                break;

            case 15:
                deleteContact(pendingContact);
                shutdown(true, false, false);
                break;

            case 16:
                if (session != null) {
                    session.exit();
                }

                shutdown(true, false, false);
                break;

            case 17:
                // The state drops to 0 at once so that isOnline is false; the running ConnectTask
                // is cancelled if there is one, otherwise the client's own connect is cancelled.
                state = 0;
                if (loadTask != null) {
                    loadTask.cancel();
                } else {
                    try {
                        session.cancelConnect();
                    } catch (StatusException suppressedException) {
                    }
                }
                break;

            case 18:
                // Trace: the first 18 with the wizard done starts startRefresh(40). Case 40 later
                // sets confirmPending and sends 18 to the wizard, so this branch then forwards
                // instead of refreshing again.
                if (wizard.isDone() && !confirmPending) {
                    startRefresh((short) 40);
                } else {
                    wizard.onCommand(commandId);
                }
                break;

            case 19:
                // The same id serves both flows: the wizard takes it when one is active, otherwise
                // loginState, which must then exist.
                if (wizard == null) {
                    loginState.handleEvent(commandId);
                } else {
                    wizard.onCommand(commandId);
                }
                break;

            case 20: {
                StringListScreen listScreen = new StringListScreen(history.getTexts());
                screenManager.show(listScreen, true);
                break;
            }

            case 21: {
                // The cast assumes that pop returns the screen now on top, the canvas beneath the
                // editor, whose location is copied into the account.
                AccountEditForm accountEdit = (AccountEditForm) screenManager.peek();
                MainCanvas mainCanvas = (MainCanvas) screenManager.pop();

                AccountSettings account = accountEdit.getAccount();
                account.setLocation(mainCanvas.getLocation());

                String presenceText = account.getPresenceText();
                String photoPath = FileEntry.toFileUrl(accountEdit.getPhotoPath());
                String originalPath = FileEntry.toFileUrl(accountEdit.getOriginalPath());

                // Only non-empty presence texts are kept in the history list that case 20 shows.
                if (presenceText != null && !"".equals(presenceText)) {
                    history.add(presenceText);
                }

                screenManager.showWithIndicator(LocalStrings.getLocalized(268), (short) -1);

                try {
                    session.updateAccount(account, true);

                    if (accountEdit.isChanged()) {
                        Profile profile = account.loadProfile();

                        if (profile == null) {
                            profile = new Profile();
                            profile.jid = account.getGlobalId();
                        }

                        // The last argument is true when either path is missing, which is the case
                        // after the photo was removed with setPhoto(null, null).
                        session.updateAccountDetails(profile, photoPath,
                                originalPath == null || photoPath == null);
                        saveContactImages(account, originalPath, photoPath);
                    }

                    mainCanvas.setSelectionSource(account);
                } catch (StatusException e) {
                    screenManager.showMessage(LocalStrings.getLocalized(e.toErrorCode()),
                            AlertType.ERROR);
                }

                // The progress indicator is dismissed whether the update succeeded or an error
                // message was shown.
                screenManager.dismissTop();
                break;
            }

            case 22: {
                try {
                    AccountSettings account = session.getCurrentAccount();
                    AccountEditForm accountEdit = new AccountEditForm(account);
                    screenManager.show(accountEdit, true);
                } catch (StatusException suppressedException) {
                }
                break;
            }

            case 23: {
                // The editor is the screen just below the history list; the chosen text is copied
                // into it and the list closes.
                StringListScreen listScreen = (StringListScreen) screenManager.peek();
                String presenceText = listScreen.getSelectedItem();

                if (presenceText != null) {
                    AccountEditForm accountEdit = (AccountEditForm) screenManager.peekPrevious();
                    accountEdit.setPresenceText(presenceText);
                }

                screenManager.popAndShow();
                break;
            }

            case 24: {
                // Moves the selected text out of history into the editor and redraws the list with
                // what remains; the list stays open.
                StringListScreen listScreen = (StringListScreen) screenManager.peek();
                String presenceText = listScreen.getSelectedItem();

                if (presenceText != null) {
                    history.remove(presenceText);
                    AccountEditForm accountEdit = (AccountEditForm) screenManager.peekPrevious();
                    accountEdit.addPresenceText(presenceText);
                    listScreen.setItems(history.getTexts());
                }
                break;
            }

            case 25:
            case 36:
            case 52:
            case 81:
                dialog = new BackgroundTask(this, commandId);
                dialog.execute(true);
                // The new task must stay referenced after this call so that case 102 can cancel
                // it.
                clearDialog = false;
                break;

            case 26: {
                // Two-pass flow: the first entry stores 26 through requestAction, which calls back
                // here after the optional roaming prompt with pendingAction set. The second entry
                // connects.
                if (pendingAction == -1) {
                    requestAction(commandId);
                    break;
                }

                pendingAction = -1;
                String password = null;

                try {
                    AccountSettings account = session.getCurrentAccount();
                    password = account.loadPassword();
                } catch (Exception suppressedException) {
                    shutdown(true, false, false);
                }

                // Without a stored password the login form opens prefilled with the account id and
                // focused on the password field; otherwise startTask runs with no credentials and
                // autoLogin false.
                if (password == null) {
                    openLoginForm(true);
                } else {
                    startTask(null, null, false);
                }
                break;
            }

            case 27: {
                String contactNumber = null;
                Displayable current = screenManager.peek();

                // A phone number is prefilled only when a ContactListScreen is on top; case 28
                // then sends the form's message by SMS.
                if (current instanceof ContactListScreen) {
                    Profile contactInfo = ((ContactListScreen) current).getSelectedContact();
                    contactNumber = contactInfo.phone;
                }

                try {
                    AccountSettings account = session.getCurrentAccount();
                    screenManager.show(new RecommendForm(account, contactNumber), true);
                } catch (StatusException suppressedException) {
                }
                break;
            }

            case 28: {
                RecommendForm recommendForm = (RecommendForm) screenManager.peek();

                try {
                    // Message 202 covers the sending time. After success the form is popped and
                    // confirmation 139 shown; any exception shows 73 and leaves the form open.
                    screenManager.showMessageById((short) 202);
                    MiscUtil.sendSms(recommendForm.getAddress(), recommendForm.getMessage());
                    screenManager.dismissMessage((short) 202);
                    screenManager.popAndShow();
                    screenManager.showMessage(LocalStrings.getLocalized(139),
                            AlertType.CONFIRMATION);
                } catch (Exception suppressedException) {
                    screenManager.showMessage(LocalStrings.getLocalized(73),
                            AlertType.ERROR);
                }
                break;
            }

            case 29: {
                try {
                    screenManager.show(new AlertSettingsList(session.getCurrentAccount(), this), true);
                } catch (StatusException suppressedException) {
                }
                break;
            }

            case 30: {
                // List type 3 is implicit. Its six entries are in the same order as the two
                // six-entry tables in case 65, which uses the selected index to pick title and
                // text.
                List helpList = new List(Local.a(284), 3);
                helpList.append(Local.a(107), null);
                helpList.append(Local.a(110), null);
                helpList.append(Local.a(113), null);
                helpList.append(Local.a(116), null);
                helpList.append(Local.a(119), null);
                helpList.append(Local.a(122), null);

                helpList.setSelectCommand(new MenuCommand((short) 65,
                        LocalStrings.getLocalized(297), 8, 1));
                helpList.addCommand(new MenuCommand((short) 1,
                        LocalStrings.getLocalized(277), 2, 0));
                screenManager.show(helpList, true);
                break;
            }

            case 31: {
                String[] buildInfo = ResourceUtil.getBuildInfo(SettingsStore.instance);
                buildInfo[1] = buildInfo[1] + "  (Series 40) BETA";

                Form aboutForm = new Form(Local.a(1));
                StringItem aboutItem = new StringItem(null, Local.a(0, buildInfo));
                // Font arguments 64, 0 and 8 are the standard proportional face, plain style and
                // small size.
                aboutItem.setFont(Font.getFont(64, 0, 8));
                aboutForm.append(aboutItem);

                aboutForm.addCommand(new MenuCommand((short) 1,
                        LocalStrings.getLocalized(277), 2, 0));
                screenManager.show(aboutForm, true);
                break;
            }

            case 33: {
                Displayable currentDisplayable = screenManager.peek();
                FilterableListForm listForm = null;

                // With the contact canvas on top, the contact's chat is opened first and its form
                // is refreshed. Message 201 appears before checkConnectionAllowed, even when that
                // check then refuses.
                if (currentDisplayable instanceof FilterableListForm) {
                    listForm = (FilterableListForm) screenManager.peek();
                } else if (currentDisplayable instanceof MainCanvas) {
                    MainCanvas mainCanvas = (MainCanvas) screenManager.peek();
                    listForm = openChat(mainCanvas.getSelectedContact());
                }

                if (listForm != null) {
                    screenManager.showMessageById((short) 201);
                    if (checkConnectionAllowed()) {
                        new ListLoaderTask(this, listForm, true).start();
                    }
                }
                break;
            }

            case 35: {
                Displayable currentDisplayable = screenManager.peek();
                Contact2 phoneContact = null;

                if (currentDisplayable instanceof MainCanvas) {
                    MainCanvas mainCanvas = (MainCanvas) currentDisplayable;
                    phoneContact = mainCanvas.getSelectedContact();
                } else if (currentDisplayable instanceof FilterableListForm) {
                    FilterableListForm listForm = (FilterableListForm) currentDisplayable;
                    // In an open conversation the contact is the first element of its pager.
                    phoneContact = (Contact2) listForm.getModel().getResultElements().nextElement();
                }

                if (phoneContact != null) {
                    String mobile = phoneContact.getMobile();
                    String phone = phoneContact.getPhone();

                    // A non-blank mobile number is dialled first, then a non-blank phone number;
                    // if both are blank nothing happens.
                    if (mobile != null && mobile.trim().length() > 0) {
                        callPhone(mobile);
                    } else if (phone != null && phone.trim().length() > 0) {
                        callPhone(phone);
                    }
                }
                break;
            }

            case 37: {
                FilterableListForm listForm = (FilterableListForm) screenManager.peek();
                String targetKey = listForm.getSelectedKey();

                try {
                    // Under MIDP, a true return from platformRequest means the MIDlet must exit
                    // before the request is served, so the app shuts down. An exception shows
                    // alert 69.
                    if (app.platformRequest(targetKey)) {
                        shutdown(true, false, false);
                    }
                } catch (Exception ex) {
                    screenManager.showAlert(69, AlertType.ERROR);
                }
                break;
            }

            case 38: {
                Displayable currentDisplayable = screenManager.peek();

                if (currentDisplayable instanceof FilterableListForm) {
                    FilterableListForm listForm = (FilterableListForm) currentDisplayable;
                    // Closing a conversation clears its contact's flags and drops its pager. Mode
                    // 1 returns to the list with no conversation selected; other modes exit.
                    removeConversation(listForm.getModel(), true);

                    if (mode == 1) {
                        conversationIndex = -1;
                        screenManager.popAndShow();
                    } else {
                        shutdown(true, false, false);
                    }
                } else if (currentDisplayable instanceof MainCanvas) {
                    MainCanvas mainCanvas = (MainCanvas) currentDisplayable;
                    removeContact(mainCanvas.getSelectedContact());
                }
                break;
            }

            case 39:
                // pop returns null once the stack is empty, so this loop clears every screen
                // before the welcome form.
                while (screenManager.pop() != null) {
                }
                screenManager.show(new WelcomeForm(), true);
                break;

            case 40:
                // A reader canvas left on top is removed before the wizard continues with command
                // 18.
                if (screenManager.peek() instanceof TextReaderCanvas) {
                    screenManager.pop();
                }
                confirmPending = true;
                wizard.onCommand((short) 18);
                break;

            case 41: {
                // Reached after startRefresh(41) or directly from case 3. The input is checked
                // again, then the same two-pass pattern as case 26 applies: the first pass defers
                // through requestAction(41), and the second logs in without showing the welcome
                // form.
                if (screenManager.peek() instanceof TextReaderCanvas) {
                    screenManager.pop();
                }
                confirmPending = true;

                LoginForm loginForm = (LoginForm) screenManager.peek();
                if (validateLoginInput(loginForm)) {
                    if (pendingAction == -1) {
                        requestAction(commandId);
                    } else {
                        pendingAction = -1;
                        String identifier = loginForm.getJid();
                        startLogin(identifier, loginForm.passwordField.getString(), false);
                    }
                }
                break;
            }

            case 42:
                answerContactRequest(true);
                break;

            case 43:
                answerContactRequest(false);
                break;

            case 44:
                // Two-pass like case 41. On the second pass the wizard's model supplies the
                // credentials, the wizard is dropped, and startLogin shows the welcome form
                // beneath before connecting with autoLogin true.
                if (pendingAction == -1) {
                    requestAction(commandId);
                } else {
                    pendingAction = -1;
                    pendingAccount = wizard.getModel();
                    wizard = null;
                    startLogin(pendingAccount.getUsername(),
                            pendingAccount.getPassword(), true);
                    pendingAccount = null;
                }
                break;

            case 45:
                // Leaving the wizard keeps its model but clears password and captcha text, so case
                // 5 can hand the rest to the next wizard.
                pendingAccount = wizard.getModel();
                pendingAccount.setPassword(null);
                pendingAccount.setCaptchaText(null);
                wizard = null;

                screenManager.pop();
                screenManager.show(new WelcomeForm(), true);
                break;

            case 48: {
                Displayable current = screenManager.peek();
                String avatarPath = null;

                // Only a contact that hasAvatar has its avatar file opened with the platform's
                // content handler.
                if (current instanceof ContactDetailForm) {
                    ContactDetailForm contactDetail = (ContactDetailForm) current;
                    Contact2 contact = contactDetail.contact;
                    if (contact != null && contact.hasAvatar()) {
                        avatarPath = contact.getAvatarPath();
                    }
                } else if (current instanceof ProfileEditForm) {
                    ProfileEditForm profileEdit = (ProfileEditForm) current;
                    Contact2 contact = profileEdit.contact;
                    if (contact != null && contact.hasAvatar()) {
                        avatarPath = contact.getAvatarPath();
                    }
                }

                if (avatarPath != null) {
                    MiscUtil.launchContent(avatarPath);
                }
                break;
            }

            case 49:
                // Alert 198 carries action 93, which opens the image folder browser with target
                // 49; case 63 then copies the avatar there.
                screenManager.showAlertWithAction(LocalStrings.getLocalized(198),
                        AlertType.INFO,
                        (short) 93);
                break;

            case 50:
                screenManager.show(new ImageSourceList(), true);
                break;

            case 51: {
                SearchField[] searchFields = null;

                try {
                    searchFields = session.getSearchFields();
                } catch (StatusException suppressedException) {
                }

                // The current screen is replaced by a search form only when the client returns
                // search fields.
                if (searchFields != null) {
                    screenManager.pop();
                    screenManager.show(new SearchForm(searchFields), true);
                }
                break;
            }

            case 53: {
                ItemListScreen listScreen = (ItemListScreen) screenManager.peek();
                String value = listScreen.getSelectedName();

                // Prompt for adding the selected name: id 13 adds it and 14 dismisses.
                screenManager.showPromptText(LocalStrings.getLocalized(203,
                                new String[]{value}),
                        (short) 13,
                        (short) 14);
                break;
            }

            case 54:
                screenManager.pop();
                showAddContact();
                break;

            case 55:
                wizard.onCommand(commandId);
                break;

            case 56: {
                AlertSettingsList settingsForm = (AlertSettingsList) screenManager.peek();
                int category = settingsForm.getSelected();
                Form targetForm;

                // Category 0 opens general settings, 1 the location list (shown with an indicator
                // while locations load, and empty if loading returns null), 2 sound settings; any
                // other index throws.
                switch (category) {
                    case 0:
                        targetForm = settingsForm.createSettingsForm();
                        break;

                    case 1: {
                        screenManager.showWithIndicator(LocalStrings.getLocalized(131), (short) -1);

                        Vector locations = LocationStore.loadSortedLocations();
                        if (locations == null) {
                            locations = new Vector();
                        }

                        targetForm = settingsForm.createLocationForm(locations);
                        break;
                    }

                    case 2:
                        targetForm = settingsForm.createSoundForm();
                        break;

                    default:
                        throw new IllegalStateException();
                }

                screenManager.show(targetForm, true);
                break;
            }

            case 57:
                if (browser != null) {
                    browser.openSelected();
                }
                break;

            case 58:
                if (browser != null) {
                    browser.goBack();
                }
                break;

            case 60:
            case 61:
            case 76:
                // These ids belong to the login flow alone, so loginState must be set when they
                // arrive.
                loginState.handleEvent(commandId);
                break;

            case 62: {
                // The browser is released before pop, and pop then returns the screen that opened
                // the browser.
                FileEntry selectedEntry = browser.getSelectedEntry();
                releaseBrowser();

                Displayable form = screenManager.pop();
                switch (browseTarget) {
                    // A photo pick keeps the original path and a 96x96 scaled copy; both go to
                    // whichever editor opened the browser.
                    case 50:
                        if (selectedEntry != null) {
                            String originalPath = selectedEntry.getPath();
                            String scaledPath = ImageScaler.scale(FileEntry.toFileUrl(originalPath),
                                    96, 96, false);

                            if (form instanceof ProfileEditForm) {
                                ProfileEditForm profileForm = (ProfileEditForm) form;
                                screenManager.show(profileForm, false);
                                profileForm.setPhoto(originalPath, scaledPath);
                            } else if (form instanceof AccountEditForm) {
                                AccountEditForm accountEdit = (AccountEditForm) form;
                                accountEdit.setPhoto(originalPath, scaledPath);
                                screenManager.show(accountEdit, false);
                            }
                        }
                        break;

                    case 95: {
                        // Sound pick: the settings form lies beneath the screen left on top after
                        // pop, and receives the entry, which may be null.
                        AlertSettingsList sForm = (AlertSettingsList) screenManager.peekPrevious();
                        sForm.onSoundSelected(selectedEntry);
                        screenManager.dismissTop();
                        break;
                    }

                    default:
                        break;
                }
                break;
            }

            case 63: {
                // Only the avatar-saving browser, target 49, is handled by this command; any other
                // browser ignores it.
                if (browseTarget != 49) {
                    break;
                }

                FileEntry selectedEntry = browser.getSelectedEntry();
                releaseBrowser();

                Displayable displayable = screenManager.pop();
                String sourcePath = null;
                String extension = null;

                if (displayable instanceof ContactDetailForm) {
                    ContactDetailForm detailForm = (ContactDetailForm) displayable;
                    Contact2 contact = detailForm.contact;
                    sourcePath = contact.getAvatarPath();

                    Profile profile = contact.loadProfile();
                    if (profile != null) {
                        extension = FileEntry.extensionForMime(profile.avatarMime);
                    }
                } else if (displayable instanceof ProfileEditForm) {
                    ProfileEditForm profileForm = (ProfileEditForm) displayable;

                    // A freshly picked photo takes precedence over the contact's stored avatar. A
                    // profile extension is looked up only when the path has no extension of its
                    // own.
                    sourcePath = profileForm.photoPath != null
                            ? profileForm.photoPath
                            : (profileForm.contact.hasAvatar() ? profileForm.contact.getAvatarPath() : null);

                    Contact2 contact = profileForm.contact;
                    if (sourcePath != null && FileEntry.extensionOf(sourcePath) == null && contact != null) {
                        Profile profile = contact.loadProfile();
                        if (profile != null) {
                            extension = FileEntry.extensionForMime(profile.avatarMime);
                        }
                    }
                }

                screenManager.show(displayable, false);
                if (selectedEntry != null && sourcePath != null) {
                    screenManager.showWithIndicator(LocalStrings.getLocalized(184), (short) -1);

                    try {
                        // The destination is the chosen folder's path plus the source file name,
                        // plus "." and the extension when one was found. For example, a source
                        // named pic with extension jpg saves as pic.jpg in that folder.
                        String destination = selectedEntry.getPath()
                                + FileEntry.fileNameOf(sourcePath);

                        if (extension != null) {
                            destination += "." + extension;
                        }

                        boolean success = MiscUtil.copyFile(sourcePath, destination, false);
                        if (success) {
                            screenManager.showMessage(LocalStrings.getLocalized(179,
                                            new String[]{selectedEntry.getLabel()}),
                                    AlertType.CONFIRMATION);
                        } else {
                            screenManager.showMessage(LocalStrings.getLocalized(67),
                                    AlertType.ERROR);
                        }
                    } catch (IOException e) {
                        screenManager.showMessage(LocalStrings.getLocalized(82),
                                AlertType.CONFIRMATION);
                    }
                } else {
                    // Message 77 is shown when either no folder was chosen or there is no avatar
                    // to copy.
                    screenManager.showMessage(LocalStrings.getLocalized(77),
                            AlertType.ERROR);
                }
                break;
            }

            case 64: {
                SortableForm sortableForm = (SortableForm) screenManager.peek();

                short[] sortModes = sortableForm.getSortModes();
                // A form without sort modes gets no sort list.
                if (sortModes != null) {
                    SortableList sortList = new SortableList(sortableForm.getTitle(), sortModes);
                    screenManager.show(sortList, true);
                }
                break;
            }

            case 65: {
                short[] buildTitles = {109, 112, 115, 116, 121, 124};
                short[] buildFormats = {108, 111, 114, 117, 120, 123};

                String placeholder = Local.a(150);

                List infoList = (List) screenManager.peek();
                int selectedInfo = infoList.getSelectedIndex();

                Form infoForm = new Form(Local.a(buildTitles[selectedInfo]));

                String[] substitutions;
                // A text containing %U is given one placeholder (string 150); any other text is
                // given five copies of it.
                if (Local.a(buildFormats[selectedInfo]).indexOf("%U") != -1) {
                    substitutions = new String[]{placeholder};
                } else {
                    substitutions = new String[]{placeholder, placeholder, placeholder, placeholder, placeholder};
                }

                StringItem infoContent = new StringItem(null,
                        Local.a(buildFormats[selectedInfo], substitutions));
                infoContent.setFont(Font.getFont(64, 0, 8));

                infoForm.append(infoContent);
                infoForm.addCommand(new MenuCommand((short) 1,
                        LocalStrings.getLocalized(277), 2, 0));

                screenManager.show(infoForm, true);
                break;
            }

            case 66: {
                SortableList sortList = (SortableList) screenManager.peek();
                // The selected row indexes sortModes. For example, row 1 of modes {3, 5} sorts by
                // 5. The list is popped and the form beneath is sorted.
                short modeToSort = sortList.sortModes[sortList.getSelectedIndex()];

                SortableForm activeSortable = (SortableForm) screenManager.popAndShow();
                activeSortable.sortBy(modeToSort, true);
                break;
            }

            case 67: {
                SortableForm activeForm = (SortableForm) screenManager.peek();
                String[] values = activeForm.getSelectedValues();

                if (values != null) {
                    InfoForm valueForm = new InfoForm(values);
                    screenManager.show(valueForm, true);
                }
                break;
            }

            case 68: {
                RegistrationForm registrationForm = new RegistrationForm();
                screenManager.show(registrationForm, true);
                break;
            }

            case 69: {
                RegistrationForm registrationForm = (RegistrationForm) screenManager.peek();

                String[] fields = new String[3];
                fields[0] = registrationForm.currentPasswordField.getString();
                fields[1] = registrationForm.passwordField.getString();
                fields[2] = registrationForm.confirmField.getString();

                String identifier = fields[0];
                String password = fields[1];
                // validatePasswordConfirm returns 0 when the new password and its confirmation
                // pass; any other code clears the fields and is shown as a localized error.
                short validation = RegistrationData.validatePasswordConfirm(password, fields[2]);
                if (validation != (short) 0) {
                    registrationForm.clearFields();
                    screenManager.showMessage(WizardController.localizeError(validation, null),
                            AlertType.ERROR);
                    break;
                }

                AccountManager accountManager = null;

                try {
                    screenManager.showWithIndicator(LocalStrings.getLocalized(28), (short) -1);

                    accountManager = Registry.createAccountClient(null);
                    // The first field of the form is what authenticates the account client. The
                    // new password then goes out in a RegistrationData and also through
                    // setPassword when getPasswordLength is not -1.
                    accountManager.authenticate(identifier);

                    RegistrationData registrationData = new RegistrationData();
                    registrationData.setPassword(password);
                    accountManager.updateProfile(registrationData);

                    if (accountManager.getPasswordLength() != -1) {
                        accountManager.setPassword(password);
                    }

                    screenManager.pop();
                    screenManager.showAlert(163, AlertType.CONFIRMATION);
                } catch (AccountServiceException e) {
                    // Service codes -9, -11 and -13 map to messages 79, 65 and 59; any other code,
                    // and any other exception, shows 69.
                    int errorCode = 69;
                    if (e.code == -9) {
                        errorCode = 79;
                    } else if (e.code == -11) {
                        errorCode = 65;
                    } else if (e.code == -13) {
                        errorCode = 59;
                    }

                    screenManager.showMessage(LocalStrings.getLocalized(errorCode),
                            AlertType.ERROR);
                } catch (Exception e) {
                    String message = LocalStrings.getLocalized(69);
                    screenManager.showMessage(message, AlertType.ERROR);
                } finally {
                    // The account client is stopped in finally whenever it was created, including
                    // on failure.
                    if (accountManager != null) {
                        accountManager.stop();
                    }
                }
                break;
            }

            case 70: {
                byte existingState = 0;
                SettingsStore settings = SettingsStore.instance;
                short nextAction = 1;

                // A stored token starts LoginFlow with existingState 1 and next action 2.
                // Otherwise the next action is 1, or 75 when an account exists and no screen is
                // shown.
                if (settings.hasToken()) {
                    existingState = 1;
                    settings.getToken();
                    nextAction = 2;
                } else {
                    try {
                        AccountSettings account = session.getCurrentAccount();
                        if (account != null) {
                            if (screenManager.peek() == null) {
                                nextAction = 75;
                            }
                        } else {
                            Displayable current = screenManager.peek();
                            nextAction = 1;
                            if (current != null && current instanceof LoginForm) {
                                ((LoginForm) current).getJid();
                            }
                        }
                    } catch (StatusException e) {
                    }
                }

                wizard = null;
                loginState = new LoginFlow(screenManager, existingState, nextAction);
                break;
            }

            case 71: {
                SettingsStore store = SettingsStore.instance;
                AccountManager accountManager = null;
                String tokenValue = loginState.getLogin();
                String accountJid = loginState.getPassword();
                String accountUsername = tokenValue;
                boolean tokenActive = false;
                loginState = null;

                // A login value that passes validateUsername and equals the service account's
                // username gets the second value set as password, and tokenActive makes the login
                // start at the end. An invalid value clears the prefill. Service errors are
                // ignored.
                if (tokenValue != null) {
                    if (RegistrationData.validateUsername(tokenValue, false) != (short) 0) {
                        tokenValue = null;
                        accountUsername = null;
                        tokenActive = false;
                    } else {
                        try {
                            accountManager = Registry.createAccountClient(null);
                            AccountInfo info = accountManager.getAccount();
                            if (info != null && tokenValue.equals(info.username)) {
                                accountManager.setPassword(accountJid);
                                tokenValue = null;
                                accountJid = null;
                                tokenActive = true;
                                accountUsername = null;
                            } else {
                                tokenActive = false;
                            }
                        } catch (Exception ex) {
                        } finally {
                            if (accountManager != null) {
                                accountManager.stop();
                            }
                        }
                    }
                }

                Displayable existingForm = screenManager.pop();
                // A stored token is cleared and home is shown without the token check, skipping
                // the form handling below.
                if (store.hasToken()) {
                    store.clearToken();
                    openHome(null, false);
                    break;
                }

                if (existingForm != null) {
                    screenManager.dismissTop();
                } else {
                    LoginForm loginForm = new LoginForm(accountUsername);
                    screenManager.show(loginForm, true);
                }

                Displayable currentForm = screenManager.peek();
                if (currentForm instanceof LoginForm) {
                    LoginForm existingLoginForm = (LoginForm) currentForm;
                    // Any login form left on top gets an empty password and the remaining login
                    // value.
                    existingLoginForm.passwordField.setString(null);
                    existingLoginForm.userField.setString(tokenValue);
                }

                if (tokenActive) {
                    startLogin(tokenValue, accountJid, false);
                }
                break;
            }

            case 72:
                openLoginForm(true);
                break;

            case 73:
                // The login flow's username is stored as token before the app exits.
                instance.setToken(loginState.getUsername());
                loginState = null;
                shutdown(true, false, false);
                break;

            case 74:
                if (instance.hasToken()) {
                    instance.clearToken();
                    openHome(null, false);
                } else if (screenManager.peek() == null) {
                    openHome(null, false);
                } else {
                    screenManager.dismissTop();
                }
                break;

            case 75:
                openHome(null, false);
                break;

            case 77:
                screenManager.showPrompt(233, (short) 70, (short) 74);
                break;

            case 78: {
                // Sound preview is stopped before the settings are saved, and the form is shown
                // again whether or not saving works.
                AlertSettingsList settingsForm = (AlertSettingsList) screenManager.popIfType(AlertSettingsList.class);

                if (settingsForm != null) {
                    SoundPlayer.getInstance().stop();

                    AccountSettings account = settingsForm.saveSettings();

                    try {
                        session.updateAccount(account, false);
                        screenManager.show(settingsForm, false);
                    } catch (Exception suppressedException) {
                        screenManager.showAlert(69, AlertType.ERROR);
                    }
                }
                break;
            }

            case 79:
                screenManager.show(new TextItem(null), true);
                break;

            case 80: {
                SelectionList selectionList = (SelectionList) screenManager.peek();
                BlockedContact blockedContact = selectionList.getSelectedItem();
                screenManager.show(new TextItem(blockedContact.name), true);
                break;
            }

            case 82:
                // This task is not stored in dialog, so case 102 cannot cancel it.
                new BackgroundTask(this, commandId, false).execute(false);
                break;

            case 83: {
                boolean success = true;
                AlertSettingsList settingsForm = (AlertSettingsList) screenManager.pop();
                short interval = settingsForm.getIntervalSeconds();
                Vector updatedLocations = settingsForm.collectChanged();

                AccountSettings account = settingsForm.getSettings();

                // Only changes are saved. For example, interval 60 against a stored 30 calls
                // setBroadcastInterval(60) and then updates the account copy; with the same
                // interval and no location edits nothing is written and the form just closes.
                if (account.getIdleSeconds() != interval || updatedLocations != null) {
                    String message = LocalStrings.getLocalized(184);
                    screenManager.showWithIndicator(message, (short) -1);

                    if (updatedLocations != null) {
                        success = LocationStore.saveLocations(updatedLocations);
                    }

                    if (success) {
                        try {
                            session.setBroadcastInterval(interval);
                            account.setIdleSeconds(interval);
                        } catch (StatusException suppressedException) {
                            success = false;
                        }
                    }
                }

                if (success) {
                    screenManager.dismissTop();
                } else {
                    screenManager.showAlert(69, AlertType.ERROR);
                }
                break;
            }

            case 84: {
                screenManager.showMessageById((short) 265);

                SelectionList locationList = (SelectionList) screenManager.peek();

                // Row index and stored item must match. On success the row is removed, the list
                // redrawn and the session told that locations changed.
                if (LocationStore.removeLocation(locationList.getSelectedItem())) {
                    int selectedIndex = locationList.getSelectedIndex();
                    locationList.items.removeElementAt(selectedIndex);
                    locationList.refresh();

                    reloadSession();
                    screenManager.dismissTop();
                } else {
                    screenManager.showAlert(69, AlertType.ERROR);
                }
                break;
            }

            case 85: {
                ProfileEditForm profileEdit = (ProfileEditForm) screenManager.peek();
                String photoPath = FileEntry.toFileUrl(profileEdit.photoPath);
                String originalPath = FileEntry.toFileUrl(profileEdit.originalPath);
                AccountSettings editedAccount = profileEdit.contact;

                screenManager.dismissMessage((short) 181);
                screenManager.showWithIndicator(LocalStrings.getLocalized(268), (short) -1);

                String errorText = null;

                try {
                    // Only fields present on the form are copied into the profile; a missing field
                    // leaves the profile value as it was.
                    if (profileEdit.profile == null) {
                        profileEdit.profile = new Profile();
                    }

                    if (profileEdit.userIdItem != null) {
                        profileEdit.profile.jid = profileEdit.userIdItem.getText();
                    }

                    if (profileEdit.nicknameField != null) {
                        profileEdit.profile.nickname = profileEdit.nicknameField.getString();
                    }

                    if (profileEdit.firstNameField != null) {
                        profileEdit.profile.firstName = profileEdit.firstNameField.getString();
                    }

                    if (profileEdit.lastNameField != null) {
                        profileEdit.profile.lastName = profileEdit.lastNameField.getString();
                    }

                    if (profileEdit.mobileField != null) {
                        profileEdit.profile.mobile = profileEdit.mobileField.getString();
                    }

                    if (profileEdit.emailField != null) {
                        profileEdit.profile.email = profileEdit.emailField.getString();
                    }

                    if (profileEdit.cityField != null) {
                        profileEdit.profile.city = profileEdit.cityField.getString();
                    }

                    if (profileEdit.countryField != null) {
                        profileEdit.profile.country = profileEdit.countryField.getString();
                    }

                    if (profileEdit.webPageField != null) {
                        profileEdit.profile.webPage = profileEdit.webPageField.getString();
                    }

                    session.updateAccountDetails(profileEdit.profile, photoPath,
                            profileEdit.photoChanged && (originalPath == null || photoPath == null));
                } catch (StatusException e) {
                    errorText = LocalStrings.getLocalized(e.toErrorCode());
                }

                if (errorText != null) {
                    screenManager.showMessage(errorText, AlertType.ERROR);
                } else {
                    if (profileEdit.photoChanged) {
                        saveContactImages(editedAccount, originalPath, photoPath);
                    }

                    // Mode 1 returns to the previous screen; other modes show the confirmation and
                    // then exit.
                    if (mode == 1) {
                        screenManager.popAndShow();
                        screenManager.showAlert(24, AlertType.CONFIRMATION);
                    } else {
                        screenManager.showAlert(24, AlertType.CONFIRMATION);
                        shutdown(true, false, false);
                    }
                }
                break;
            }

            case 86:
                // Confirmation before saving a profile: id 85 saves and 1 goes back.
                screenManager.showPrompt(181, (short) 85, (short) 1);
                break;

            case 87: {
                ImageSourceList imageSourceList = (ImageSourceList) screenManager.peek();
                int selectedSource = imageSourceList.getSelectedIndex();

                screenManager.popAndShow();

                // Index 1 launches the camera and then the image browser, 0 opens the browser
                // directly, and any other index removes the photo from the editor beneath.
                if (selectedSource == 1) {
                    try {
                        app.platformRequest("localapp://camera");
                        openBrowser(2, imageMimeTypes, (short) 50);
                    } catch (Exception suppressedException) {
                    }
                } else if (selectedSource == 0) {
                    openBrowser(2, imageMimeTypes, (short) 50);
                } else {
                    Displayable target = screenManager.peek();
                    if (target instanceof ProfileEditForm) {
                        ((ProfileEditForm) target).setPhoto(null, null);
                    } else if (target instanceof AccountEditForm) {
                        ((AccountEditForm) target).setPhoto(null, null);
                    }
                }
                break;
            }

            case 88: {
                Vector locations = LocationStore.loadSortedLocations();

                if (locations == null) {
                    screenManager.showAlert(69, AlertType.ERROR);
                } else {
                    screenManager.show(new SelectionList(locations), true);
                }
                break;
            }

            case 89: {
                BlockedContact targetLocation = null;
                Displayable currentForm = screenManager.peek();
                if (currentForm instanceof SelectionList) {
                    SelectionList locationList = (SelectionList) screenManager.peek();
                    targetLocation = locationList.getSelectedItem();
                } else if (currentForm instanceof FilterableListForm) {
                    FilterableListForm listForm = (FilterableListForm) screenManager.peek();
                    targetLocation = listForm.getSelectedItem();
                }

                if (targetLocation != null) {
                    Vector locationVector = new Vector();
                    locationVector.addElement(targetLocation);

                    // The selected location is passed alone in a vector; alert 69 is shown when it
                    // cannot be opened.
                    if (!LocationStore.openPlatformUrl(locationVector, app)) {
                        screenManager.showAlert(69, AlertType.ERROR);
                    }
                }
                break;
            }

            case 90: {
                SelectionList locationList = (SelectionList) screenManager.peek();
                // After the list is popped, peekPrevious is the settings form, which takes the
                // edited items before the top screen is dismissed.
                screenManager.pop();

                AlertSettingsList locationForm = (AlertSettingsList) screenManager.peekPrevious();
                locationForm.setItems(locationList.items);
                screenManager.dismissTop();
                break;
            }

            case 91:
                handleAuthResult(true);
                break;

            case 92:
                handleAuthResult(false);
                break;

            case 93:
                openBrowser(3, imageMimeTypes, (short) 49);
                break;

            case 94:
                openBrowser(4, SoundPlayer.getSupportedAudioTypes(), (short) 95);
                break;

            case 96: {
                screenManager.pop();
                AlertSettingsList settingsForm = (AlertSettingsList) screenManager.peekPrevious();
                settingsForm.onSoundSelected(null);
                screenManager.dismissTop();
                break;
            }

            case 97: {
                ItemListScreen itemListScreen = (ItemListScreen) screenManager.peek();
                Profile profile = itemListScreen.items.length > 0
                        ? itemListScreen.items[itemListScreen.getSelectedIndex()]
                        : null;

                if (profile != null) {
                    // A Contact2 with uid 1L is built from the result's jid and nickname only to
                    // feed the detail form; it is not written to contactStore here.
                    Contact2 contact = new Contact2(1L, profile.jid, profile.nickname, null, 3, null, null, null, false);
                    screenManager.show(new ContactDetailForm(contact, profile, false), true);
                }
                break;
            }

            case 98: {
                SearchField[] searchFields = null;

                try {
                    searchFields = session.getSearchFields();
                } catch (StatusException suppressedException) {
                }

                if (searchFields != null) {
                    // The contact list starts from an empty ContactList model and the available
                    // search fields.
                    ContactListScreen contactList = new ContactListScreen(new ContactList(), searchFields);
                    screenManager.show(contactList, true);
                }
                break;
            }

            case 99:
                // Exit via shutdown's confirmation prompt, which appears only when online and in
                // mode 1.
                shutdown(true, true, false);
                break;

            case 100:
                shutdown(true, false, true);
                break;

            case 101: {
                FilterableListForm listForm = (FilterableListForm) screenManager.peek();
                listForm.refreshContents();
                break;
            }

            case 102:
                // dialog must be set here: it is dropped after every command other than the ones
                // that start it.
                dialog.cancel();
                break;

            case 106:
                // Holds this object's lock, the same one nextConversation and previousConversation
                // use, while refreshTask is cleared and its screen dismissed.
                synchronized (this) {
                    if (refreshTask != null) {
                        refreshTask = null;
                    }

                    screenManager.dismissTop();
                }
                break;

            case 107:
                if (mode == 4) {
                    shutdown(true, false, false);
                } else {
                    screenManager.dismissTop();
                }
                break;

            default:
                break;
        }

        // clearDialog was captured on entry, so a task started by this command stays referenced.
        if (clearDialog) {
            dialog = null;
        }
    }

    /**
     * Pops the top screen and tidies up after it. Returning to the canvas resets conversationIndex
     * and reselects the conversation's contact; returning to a conversation refreshes it and
     * clears its contacts' setFlagTwenty flag. An editor being left has its scaled photo file
     * deleted, the file saveContactImages would otherwise have moved. An empty stack ends the app.
     */
    private void goBack() {
        Displayable peek = screenManager.peek();
        Displayable below = screenManager.peekPrevious();

        if (below != null && below instanceof MainCanvas) {
            conversationIndex = -1;

            if (peek instanceof FilterableListForm) {
                FilterableListForm listForm = (FilterableListForm) peek;
                Contact2 contact = (Contact2) listForm.getModel().getResultElements().nextElement();
                contactView.selectItem(contact);
            }
        } else if (below != null && below instanceof FilterableListForm) {
            FilterableListForm listForm = (FilterableListForm) below;
            listForm.refreshContents();
            unloadConversation(listForm.getModel());
        }

        if (peek != null) {
            String filePath;
            if (peek instanceof ProfileEditForm) {
                ProfileEditForm form = (ProfileEditForm) peek;
                filePath = form.photoPath;
                if (filePath != null) {
                    MiscUtil.deleteFile(filePath);
                }
            } else if (peek instanceof AccountEditForm) {
                AccountEditForm form = (AccountEditForm) peek;
                filePath = form.getPhotoPath();
                if (filePath != null) {
                    MiscUtil.deleteFile(filePath);
                }
            }
        }

        if (screenManager.popAndShow() == null) {
            shutdown(true, false, false);
        }
    }

    private boolean checkConnectionAllowed() {
        // Data transfer is refused while a call is active unless the bearer is high speed.
        if (!MiscUtil.isHighSpeedDataBearer() && MiscUtil.isInCall()) {
            screenManager.showAlert(61, AlertType.INFO);
            return false;
        }
        return true;
    }

    /**
     * Answer to the roaming prompt. Either way, auto login is switched off in the account
     * settings. Yes re-dispatches pendingAction, which the handler then resets. No clears it and
     * either shows home, with the token check, when no screen is left, or dismisses the prompt.
     */
    private final void handleAuthResult(boolean success) {
        try {
            AccountSettings account = session.getCurrentAccount();
            if (account != null) {
                account.setAutoLogin(false);
                session.updateAccount(account, false);
            }
        } catch (StatusException suppressed) {
        }

        if (success) {
            onItemCommand(pendingAction, null, null);
        } else {
            pendingAction = -1;
            if (screenManager.peek() == null) {
                openHome(null, true);
            } else {
                screenManager.dismissTop();
            }
        }
    }

    private void reloadSession() {
        try {
            session.notifyLocationsChanged();
        } catch (Exception suppressed) {
        }
    }

    /**
     * With prefillFromSession, the user field gets the current account's global id and focus goes
     * to the password; a failed lookup leaves it empty.
     */
    private final void openLoginForm(boolean prefillFromSession) {
        String prefill = null;

        if (prefillFromSession) {
            try {
                prefill = session.getCurrentAccount().getGlobalId();
            } catch (StatusException ex) {
            }
        }

        LoginForm loginForm = new LoginForm(prefill);
        screenManager.show(loginForm, true);

        if (prefillFromSession) {
            screenManager.showItem(loginForm.passwordField);
        }
    }

    private boolean validateLoginInput(LoginForm form) {
        String username = form.getJid();
        // validateUsername returns 0 for a usable id; any other code is shown as a localized error
        // and blocks the login.
        short error = RegistrationData.validateUsername(username, true);

        if (error == (short) 0) {
            return true;
        }

        screenManager.showMessage(WizardController.localizeError(error, null), AlertType.ERROR);
        return false;
    }

    private void startLogin(String username, String password, boolean showWelcome) {
        if (showWelcome) {
            screenManager.show(new WelcomeForm(), true);
        }
        startTask(username, password, true);
    }

    /**
     * An earlier ConnectTask is discarded before the new one is started on its own thread, so only
     * the latest attempt stays referenced.
     */
    private void startTask(String username, String password, boolean autoLogin) {
        if (loadTask != null) {
            loadTask.discard();
        }

        loadTask = new ConnectTask(this, username, password, autoLogin);
        new Thread(loadTask).start();
    }

    /**
     * Stores target and re-dispatches it. When the network is roaming and the account asks when
     * roaming, or no account exists, prompt 178 is shown instead, and case 91 or 92 decides. Trace
     * without roaming: 41 sets pendingAction to 41, onItemCommand(41) sees it set, resets it and
     * logs in.
     */
    private void requestAction(short target) {
        pendingAction = target;

        if (XmppClient.isRoamingNetwork(null)) {
            boolean autoLoginEnabled = false;

            try {
                AccountSettings account = session.getCurrentAccount();
                if (account != null) {
                    autoLoginEnabled = account.isAskWhenRoaming();
                } else {
                    autoLoginEnabled = true;
                }
            } catch (StatusException e) {
            }

            if (autoLoginEnabled) {
                screenManager.showPrompt(178, (short) 91, (short) 92);
                return;
            }
        }

        onItemCommand(target, null, null);
    }

    private void disconnect() {
        String errorMessage = null;
        // state is set to 0 before logout, so isOnline is false even if logout fails;
        // conversations are emptied and the canvas redrawn either way.
        state = 0;

        try {
            session.logout();
        } catch (StatusException ex) {
            errorMessage = LocalStrings.getLocalized(ex.toErrorCode());
        }

        conversations.removeAllElements();

        if (contactView != null) {
            contactView.unloadItems();
            contactView.updateCommands();
            contactView.repaint();
        }

        if (errorMessage != null) {
            screenManager.showMessage(errorMessage, AlertType.ERROR);
        }
    }

    /**
     * Opens the chat screen for a contact and returns its form, or null when there is no account
     * and the welcome form is shown. When online, an existing pager with the same source is
     * reused, otherwise the new one is appended, and conversationIndex points at it. The contact
     * then has setFlagTwenty cleared, and setMobile set when online, before being stored.
     */
    private FilterableListForm openChat(Contact2 contact) {
        FilterableListForm listForm = null;
        Contact2 currentAccount = null;

        try {
            currentAccount = session.getCurrentAccount();
        } catch (StatusException e) {
        }

        if (currentAccount == null) {
            screenManager.show(new WelcomeForm(), true);
        } else {
            ResultPager pager = new ResultPager(new SyncRequest(currentAccount.getGlobalId(),
                    contact.getGlobalId(), this));
            Vector results = new Vector();
            results.addElement(contact);
            pager.setResults(results);

            boolean connected = isOnline();
            if (connected) {
                boolean exists = false;

                synchronized (conversations) {
                    for (int i = 0; i < conversations.size(); ++i) {
                        ResultPager existing = (ResultPager) conversations.elementAt(i);
                        if (existing.sameSource(pager)) {
                            exists = true;
                            conversationIndex = i;
                            pager = (ResultPager) conversations.elementAt(i);
                            break;
                        }
                    }

                    if (!exists) {
                        conversations.addElement(pager);
                        conversationIndex = conversations.size() - 1;
                    }
                }
            }

            listForm = new FilterableListForm(pager, this);
            screenManager.show(listForm, true);

            try {
                contact.setFlagTwenty(false);
                if (connected) {
                    contact.setMobile(true);
                }
                contactStore.updateContact(contact);
            } catch (Exception ignore) {
            }
        }

        return listForm;
    }

    /**
     * Clears setFlagTwenty and setMobile on the stored copy of each contact in the pager. With
     * remove, the first conversation with the same source is dropped too. Lookup or update errors
     * are skipped per contact.
     */
    private void removeConversation(ResultPager pager, boolean remove) {
        Enumeration enumeration = pager.getResultElements();

        while (enumeration.hasMoreElements()) {
            Contact2 contact = (Contact2) enumeration.nextElement();
            if (contact != null) {
                try {
                    Contact2 stored = contactStore.getContact(contact.getUid());
                    stored.setFlagTwenty(false);
                    stored.setMobile(false);
                    contactStore.updateContact(stored);
                } catch (Exception ignore) {
                }
            }
        }

        if (remove) {
            synchronized (conversations) {
                for (int i = 0; i < conversations.size(); ++i) {
                    ResultPager stored = (ResultPager) conversations.elementAt(i);
                    if (stored.sameSource(pager)) {
                        conversations.removeElementAt(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Clears the stored contact's flags, then drops conversations whose pager contains an equal
     * contact. Removal shifts later entries down.
     */
    private void removeContact(Contact2 contact) {
        if (contact != null) {
            try {
                contact = contactStore.getContact(contact.getUid());
                contact.setFlagTwenty(false);
                contact.setMobile(false);
                contactStore.updateContact(contact);
            } catch (Exception ignore) {
            }

            synchronized (conversations) {
                for (int i = 0; i < conversations.size(); ++i) {
                    ResultPager pager = (ResultPager) conversations.elementAt(i);
                    Enumeration enumeration = pager.getResultElements();

                    while (enumeration.hasMoreElements()) {
                        if (contact.equals((Contact2) enumeration.nextElement())) {
                            conversations.removeElementAt(i);
                            break;
                        }
                    }
                }
            }
        }
    }

    public final int getConversationCount() {
        return conversations.size();
    }

    public final int getConversationIndex() {
        return conversationIndex;
    }

    private void promptChangeAccount() {
        // Confirming with id 8 closes all sessions and deletes the account; id 107 cancels, which
        // exits when launched in mode 4.
        screenManager.showPromptText(LocalStrings.getLocalized(50), (short) 8, (short) 107);
    }

    /**
     * Logs out if connected and deletes the account, ignoring errors from both. It then empties
     * the screen stack and shows the welcome form. shuttingDown stays true around the logout to
     * silence the connection-lost alert.
     */
    private void closeAllSessions() {
        try {
            shuttingDown = true;
            if (session.getConnStatus() != 0) {
                session.logout();
            }
        } catch (StatusException e) {
        }

        try {
            session.deleteAccount();
        } catch (StatusException e) {
        }

        while (screenManager.pop() != null) {
        }

        shuttingDown = false;
        screenManager.show(new WelcomeForm(), true);
    }

    private void showAddContact() {
        try {
            // When search fields are not yet available, message 131 is shown before
            // getSearchFields is called; any failure shows alert 69.
            if (!session.hasSearchFields()) {
                screenManager.showMessageById((short) 131);
            }

            SearchField[] searchFields = session.getSearchFields();
            screenManager.show(new NameEntryForm(searchFields), true);
        } catch (Exception e) {
            screenManager.showAlert(69, AlertType.ERROR);
        }
    }

    /**
     * Deletes the contact selected on the canvas, or the one in the detail form. After a delete
     * from the detail form, mode 2 exits; other modes pop screens until the canvas is on top or
     * the stack is empty.
     */
    private void deleteSelectedContact() {
        Displayable peek;

        if ((peek = screenManager.peek()) instanceof MainCanvas) {
            deleteContact(((MainCanvas) peek).getSelectedContact());
            return;
        }

        if (peek instanceof ContactDetailForm) {
            ContactDetailForm form = (ContactDetailForm) peek;
            deleteContact(form.contact);

            if (mode == 2) {
                shutdown(true, false, false);
                return;
            }

            conversationIndex = -1;

            while ((peek = screenManager.pop()) != null && !(peek instanceof MainCanvas)) {
            }
        }
    }

    /**
     * The contact is removed from conversations before the client deletes it, so on a client error
     * it has already left the local conversation list. Success shows message 42, failure the
     * localized error.
     */
    private void deleteContact(Contact2 contact) {
        String message = null;

        try {
            removeContact(contact);
            session.deleteContact(contact.getUid());
        } catch (StatusException ex) {
            message = LocalStrings.getLocalized(ex.toErrorCode());
        }

        if (message == null) {
            screenManager.showMessage(LocalStrings.getLocalized(42),
                    AlertType.CONFIRMATION);
        } else {
            screenManager.showMessage(message, AlertType.ERROR);
        }
    }

    /**
     * Lets the browser update its view one last time and drops it; browser must be non-null.
     */
    private void releaseBrowser() {
        browser.refreshView();
        browser = null;
    }

    /**
     * Shows a folder browser for contentType and types, and records target for cases 62 and 63.
     * Target 95 (sounds) uses folder mode 96, the sound icon and no icon display; other targets
     * use the image icon. A browser left from before is refreshed before being replaced.
     */
    private void openBrowser(int contentType, String[] types, short target) {
        browseTarget = target;
        short folderMode = 1;
        String icon;
        boolean showIcon = true;

        if (target == 95) {
            folderMode = 96;
            icon = "/browse_file_sound.png";
            showIcon = false;
        } else {
            icon = "/browse_image_wait.png";
        }

        CommandForm form = new CommandForm(contentType, types, showIcon, folderMode);

        if (browser != null) {
            browser.refreshView();
        }

        browser = new FolderBrowser(form, types, icon);
        browser.showRoot(null);
        screenManager.show(form, true);
    }

    /**
     * Dismisses the prompt, sends the answer for pendingName, ignoring errors, and then frees
     * loginLock so the next waiting onAuthorizeRequest can show its prompt.
     */
    private void answerContactRequest(boolean confirmed) {
        pendingLabel = null;
        screenManager.dismissTop();

        try {
            session.authorizeContact(pendingName, confirmed);
        } catch (StatusException suppressed) {
        }

        synchronized (loginLock) {
            loginBusy = false;
            loginLock.notify();
        }
    }

    /**
     * Each call starts a new TermsTask thread for the given command; case 106 drops the reference.
     */
    private void startRefresh(short action) {
        refreshTask = new TermsTask(this, action);
        new Thread(refreshTask).start();
    }

    /**
     * With both paths, the original is scaled to the avatar size and copied as the account's
     * thumbnail. The photo is copied as the avatar, and both temporary files are deleted; copy
     * errors are ignored. With either path missing, the stored avatar is deleted. The canvas is
     * updated in both cases.
     */
    private void saveContactImages(AccountSettings account, String originalPath, String photoPath) {
        if (account != null) {
            if (originalPath != null && photoPath != null) {
                String thumbnailPath = ImageScaler.scale(originalPath, MiscUtil.getAvatarWidth(),
                        MiscUtil.getAvatarHeight(), false);
                try {
                    if (thumbnailPath != null) {
                        MiscUtil.copyFile(thumbnailPath, account.getAvatarThumbPath(), true);
                    }

                    MiscUtil.copyFile(photoPath, account.getAvatarPath(), true);
                    MiscUtil.deleteFile(photoPath);
                    MiscUtil.deleteFile(thumbnailPath);
                } catch (IOException suppressed) {
                }

                if (contactView != null) {
                    contactView.updateSelection(account);
                }
                return;
            }

            Contact2.deleteAvatar(account.getGlobalId());

            if (contactView != null) {
                contactView.updateSelection(account);
            }
        }
    }

    private void callPhone(String phoneNumber) {
        try {
            // A tel: URI hands dialling to the platform; failures are ignored.
            app.platformRequest("tel:" + phoneNumber);
        } catch (Exception suppressed) {
        }
    }

    /**
     * Registers the request before locking its chat history, so onHistoryLock can find it by key.
     */
    public final void submit(SyncRequest request) throws StreamException {
        synchronized (requestListeners) {
            requestListeners.addElement(request);
        }

        session.lockChatHistory(request);
    }

    /**
     * Unlocks first, then removes the first registered request whose key matches ignoring case.
     */
    public final void cancel(SyncRequest request) throws StreamException {
        session.unlockChatHistory(request);

        synchronized (requestListeners) {
            for (int i = 0; i < requestListeners.size(); ++i) {
                SyncRequest stored = (SyncRequest) requestListeners.elementAt(i);
                if (request.getKey().equalsIgnoreCase(stored.getKey())) {
                    requestListeners.removeElementAt(i);
                    break;
                }
            }
        }
    }

    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Steps forward through conversations. Past the end it goes back to the canvas (index -1) if
     * the canvas is beneath the current form, otherwise it wraps to 0 and reuses the form. For
     * example, with 3 conversations and index 2, the next index 3 either returns to the canvas or
     * shows conversation 0. Inside the range it reuses a conversation form on top, or pushes a new
     * one from the canvas.
     */
    public final synchronized void nextConversation() {
        if (conversations.size() == 0) {
            return;
        }

        ++conversationIndex;

        if (conversationIndex >= conversations.size()) {
            Displayable target = screenManager.peekPrevious();
            if (target == null || !(target instanceof MainCanvas)) {
                conversationIndex = 0;
                FilterableListForm updatesForm = (FilterableListForm) screenManager.peek();
                ResultPager pager = (ResultPager) conversations.elementAt(conversationIndex);
                unloadConversation(pager);
                updatesForm.setModel(pager);
                updatesForm.showList();
                return;
            }

            conversationIndex = -1;
            screenManager.popAndShow();
        } else {
            Displayable peek = screenManager.peek();
            ResultPager pager = (ResultPager) conversations.elementAt(conversationIndex);
            unloadConversation(pager);

            if (peek instanceof FilterableListForm) {
                FilterableListForm updatesForm = (FilterableListForm) peek;
                updatesForm.setModel(pager);
                updatesForm.showList();
                return;
            }

            FilterableListForm updatesForm = new FilterableListForm(pager, this);
            updatesForm.showList();
            screenManager.show(updatesForm, true);
        }
    }

    /**
     * Steps backward. From -1, meaning the canvas, it wraps to the last conversation in a new
     * form. From 0 it returns to the canvas when that lies beneath, otherwise it wraps to the last
     * conversation in the current form. For example, with 3 conversations and index 0, the result
     * is the canvas or index 2.
     */
    public final synchronized void previousConversation() {
        if (conversations.size() == 0) {
            return;
        }

        --conversationIndex;

        if (conversationIndex < -1) {
            conversationIndex = conversations.size() - 1;
            ResultPager pager = (ResultPager) conversations.elementAt(conversationIndex);
            unloadConversation(pager);

            FilterableListForm updatesForm = new FilterableListForm(pager, this);
            updatesForm.showList();
            screenManager.show(updatesForm, true);
            return;
        }

        if (conversationIndex == -1) {
            Displayable target = screenManager.peekPrevious();
            if (target == null || !(target instanceof MainCanvas)) {
                conversationIndex = conversations.size() - 1;
                FilterableListForm updatesForm = (FilterableListForm) screenManager.peek();
                ResultPager pager = (ResultPager) conversations.elementAt(conversationIndex);
                unloadConversation(pager);
                updatesForm.setModel(pager);
                updatesForm.showList();
                return;
            }

            screenManager.popAndShow();
        } else {
            FilterableListForm updatesForm = (FilterableListForm) screenManager.peek();
            ResultPager pager = (ResultPager) conversations.elementAt(conversationIndex);
            unloadConversation(pager);
            updatesForm.setModel(pager);
            updatesForm.showList();
        }
    }

    /**
     * Clears setFlagTwenty on the stored copy of each contact in the pager, as done when a
     * conversation is shown; errors are skipped.
     */
    private void unloadConversation(ResultPager pager) {
        Enumeration enumeration = pager.getResultElements();

        while (enumeration.hasMoreElements()) {
            Contact2 contact = (Contact2) enumeration.nextElement();
            if (contact != null) {
                try {
                    Contact2 stored = contactStore.getContact(contact.getUid());
                    stored.setFlagTwenty(false);
                    contactStore.updateContact(stored);
                } catch (Exception suppressed) {
                }
            }
        }
    }

    /**
     * Forwards to the registered listener, then updates the status only when the top screen is
     * exactly an AccountEditForm and not a subclass.
     */
    public final void onAccountPresenceChanged(String jid, String statusText) {
        if (listener != null) {
            listener.onAccountPresenceChanged(jid, statusText);
        }

        Displayable displayable;
        if ((displayable = screenManager.peek()) != null
                && displayable.getClass() == AccountEditForm.class) {
            ((AccountEditForm) displayable).updateStatus(statusText);
        }
    }

    /**
     * Event 4 leaves an open conversation involving contactId and drops every pager containing it.
     * Event 8 clears the flags of all conversations and empties the list. Every event is then
     * forwarded to the listener.
     */
    public final void onContactsModified(long event, long contactId) {
        if (event == 4L) {
            Displayable displayable;
            if ((displayable = screenManager.peek()) instanceof FilterableListForm) {
                Enumeration enumeration = ((FilterableListForm) displayable).getModel().getResultElements();
                while (enumeration.hasMoreElements()) {
                    Contact2 contact;
                    if ((contact = (Contact2) enumeration.nextElement()) != null
                            && contact.getUid() == contactId) {
                        goBack();
                    }
                }
            }

            synchronized (conversations) {
                for (int i = 0; i < conversations.size(); ++i) {
                    ResultPager pager = (ResultPager) conversations.elementAt(i);
                    Enumeration enumeration = pager.getResultElements();
                    while (enumeration.hasMoreElements()) {
                        Contact2 contact;
                        if ((contact = (Contact2) enumeration.nextElement()) != null
                                && contact.getUid() == contactId) {
                            conversations.removeElementAt(i);
                            break;
                        }
                    }
                }
            }
        } else if (event == 8L) {
            synchronized (conversations) {
                for (int i = 0; i < conversations.size(); ++i) {
                    removeConversation((ResultPager) conversations.elementAt(i), false);
                }
                conversations.removeAllElements();
            }
        }

        if (listener != null) {
            listener.onContactsModified(event, contactId);
        }
    }

    /**
     * Plays the account's message sound unless silent. If the open conversation's data source
     * account equals the contact's global id, ignoring case, the conversation is refreshed and the
     * contact's setFlagTwenty flag cleared and stored.
     */
    public final void onNewMessage(long contactId, boolean silent) {
        Contact2 contact;
        if ((contact = contactStore.getContact(contactId)) != null) {
            Displayable displayable = screenManager.peek();

            if (!silent) {
                try {
                    AccountSettings account = session.getCurrentAccount();
                    SoundPlayer.getInstance().play(account.getMessageSoundFile(), account.getMessageSoundVolume());
                } catch (StatusException suppressed) {
                }
            }

            FilterableListForm listForm;
            if (displayable instanceof FilterableListForm
                    && (listForm = (FilterableListForm) displayable).getModel().getDataSource().getAccount()
                    .equalsIgnoreCase(contact.getGlobalId())) {
                listForm.refreshContents();
                contact.setFlagTwenty(false);
                try {
                    contactStore.updateContact(contact);
                } catch (Exception suppressed) {
                }
            }
        }
    }

    /**
     * Notifies only the first registered request whose key matches, ignoring case.
     */
    public final void onHistoryLock(String key) {
        synchronized (requestListeners) {
            for (int i = 0; i < requestListeners.size(); ++i) {
                SyncRequest request = (SyncRequest) requestListeners.elementAt(i);
                if (key.equalsIgnoreCase(request.getKey())) {
                    request.notifyChanged();
                    break;
                }
            }
        }
    }

    /**
     * Redraws the canvas for the current account with its items unloaded; nothing happens before
     * the canvas exists.
     */
    private void refreshContactView() {
        if (contactView != null) {
            try {
                AccountSettings account = session.getCurrentAccount();
                contactView.setSelectionSource(account);
            } catch (StatusException suppressed) {
            }

            contactView.unloadItems();
            contactView.updateCommands();
            contactView.repaint();
        }
    }

    /**
     * Stores the new state before reacting. On a drop to 0, alert 87 is shown if it was
     * connecting, else 53, unless shuttingDown. On 1, the canvas is redrawn and the cancellable
     * indicator shown. On 2, the canvas is updated, a conversation form on top is registered in
     * the list (or found by indexOf) with its contact marked mobile, and the indicator is
     * dismissed.
     */
    public final void onConnectionState(byte newState) {
        byte previousState = state;
        state = newState;

        switch (newState) {
            case 0:
                if (previousState != 0) {
                    int messageId;
                    if (previousState == 1) {
                        messageId = 87;
                    } else {
                        messageId = 53;
                    }

                    if (!shuttingDown) {
                        screenManager.showAlert(messageId, AlertType.ERROR);
                        refreshContactView();
                    }
                    return;
                }
                break;

            case 1:
                refreshContactView();
                screenManager.showWithIndicator(LocalStrings.getLocalized(40), (short) 17);
                return;

            case 2: {
                Displayable displayable = screenManager.peek();

                if (contactView != null) {
                    try {
                        AccountSettings account = session.getCurrentAccount();
                        contactView.setSelectionSource(account);
                    } catch (StatusException suppressed) {
                    }

                    contactView.updateCommands();
                    contactView.repaint();
                    screenManager.dismissTop();
                }

                if (displayable instanceof FilterableListForm) {
                    ResultPager pager = ((FilterableListForm) displayable).getModel();
                    int index;
                    if ((index = conversations.indexOf(pager)) == -1) {
                        conversations.addElement(pager);
                        conversationIndex = conversations.size() - 1;
                    } else {
                        conversationIndex = index;
                    }

                    try {
                        Contact2 contact = (Contact2) pager.getResultElements().nextElement();
                        contact.setMobile(true);
                        contactStore.updateContact(contact);
                    } catch (Exception suppressed) {
                    }

                    screenManager.dismissTop();
                    return;
                }

                screenManager.dismissTop();
                break;
            }

            default:
                break;
        }
    }

    /**
     * Blocks the caller until no other prompt is pending, then claims loginBusy and shows the
     * prompt with ids 42 (accept) and 43 (decline). Because it blocks, openHome replays stored
     * requests on a separate thread.
     */
    public final void onAuthorizeRequest(String contactName) {
        synchronized (loginLock) {
            while (loginBusy) {
                try {
                    loginLock.wait();
                } catch (InterruptedException ignore) {
                }
            }

            loginBusy = true;
            pendingName = contactName;
        }

        pendingLabel = formatLabel(contactName);
        screenManager.showPromptText(LocalStrings.getLocalized(17,
                new String[]{contactName}), (short) 42, (short) 43);
    }

    /**
     * When the added contact matches the prompt on screen, that prompt is dismissed and the lock
     * freed as answerContactRequest would do. The confirmation message is shown in every case.
     */
    public final void onContactAdded(String contactName) {
        String label = formatLabel(contactName);

        if (pendingLabel != null && label.equalsIgnoreCase(pendingLabel)) {
            screenManager.dismiss(label);
            synchronized (loginLock) {
                loginBusy = false;
                loginLock.notify();
            }
        }

        pendingLabel = null;
        screenManager.showMessage(LocalStrings.getLocalized(98),
                AlertType.CONFIRMATION);
    }

    /**
     * Builds the same localized text as the prompt in onAuthorizeRequest, so the label can be
     * compared with pendingLabel and used to dismiss that prompt.
     */
    private static final String formatLabel(String contactName) {
        return LocalStrings.getLocalized(17, new String[]{contactName});
    }

    /**
     * Static accessors let other classes in the package read or set private controller fields
     * through a controller reference.
     */
    static ScreenManager getScreen(MessengerController controller) {
        return controller.screenManager;
    }

    static ChatManager getContext(MessengerController controller) {
        return controller.contactStore;
    }

    static byte getStateByte(MessengerController controller) {
        return controller.state;
    }

    static void setStateByte(MessengerController controller, byte state) {
        controller.state = state;
    }

    static int getMode(MessengerController controller) {
        return controller.mode;
    }

    static void setMode(MessengerController controller, int mode) {
        controller.mode = mode;
    }

    /**
     * Assigns the given task, which may be null, as the current connection task.
     */
    static void clearLoadTask(MessengerController controller, ConnectTask task) {
        controller.loadTask = task;
    }

    static void refreshContacts(MessengerController controller) {
        controller.refreshContactView();
    }

    static TermsTask getTermsTask(MessengerController controller) {
        return controller.refreshTask;
    }
}
