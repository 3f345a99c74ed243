/*
 * Runs a phone XMPP chat client and links the network session, a phonebook-style contact store,
 * chat windows and a local server that other client apps can connect to. start() builds the shared
 * state and the stores, opens the local server and may connect on its own. connect() logs in,
 * registers the account and calls syncRoster, which merges the server roster into the contact
 * store before status moves to 2. Session callbacks such as onMessage, onPresence and
 * onSubscriptionRequest update contacts and chat windows, then either notify connected local
 * clients or alert the user with a sound and a relaunch of the MIDlet. status, cancelled and
 * reconnectTask are shared by the caller, login, reconnect and callback threads; stateLock
 * serialises state changes and waitLock pairs launchBrowser with resume and wakeUp.
 */
package unnamed;

import com.nokia.mid.appl.yukon.Local;
import com.nokia.mid.s40.bg.BGUtils;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * Receives session, view and string callbacks through the interfaces it implements, and gives
 * helper tasks its private state through the package-level static accessors at the end of the
 * class.
 */
public final class XmppClient implements Listener, ViewListener, StringListener, Encrypted, ServerToServerLink {
   private static boolean unused_flag_a = false;
   private static boolean unused_flag_b = false;
   /**
    * Created only in background mode, and set back to null if it fails to start, so setState
    * checks it for null before each indicator update.
    */
   private ViewRefresher presence;
   private YukonServer clientHandler;
   private XmppSession session;
   private ChatManager contactStore;
   private AccountStore accountStore;
   private ChatNotifier rosterHandler;
   private MessageIndicator messageIndicator;
   /**
    * Holds one Session per peer JID. getChatWindow finds them case-insensitively and clearSession
    * empties the list.
    */
   private Vector chatWindows;
   private final MIDlet midlet;
   /**
    * launchBrowser waits on this lock. resume sets notified and wakes it; wakeUp clears notified
    * and wakes it.
    */
   private Object waitLock;
   /**
    * Holds the JIDs of subscription requests still waiting for an answer, in arrival order. Its
    * size picks the single or summary alert text.
    */
   private Vector pendingContacts;
   /**
    * False in foreground-only mode. In that mode rosterHandler, messageIndicator, flightMode and
    * presence stay null, so their uses are guarded by this flag or by a null check.
    */
   private final boolean useBackground;
   private FlightModeSetting flightMode;
   /**
    * 0 after a disconnect, 1 while connect runs, 2 once syncRoster has finished. It changes only
    * through setState.
    */
   private byte status;
   private PhoneStatusService connectionInfo;
   /**
    * When true, onPresence plays the account's online sound as a contact leaves type 3 or 1.
    * Helper tasks set it through setOnlineAlerts.
    */
   private boolean onlineAlerts;
   private WaitTask keepAliveTask;
   /**
    * Set by cancelConnect and reset at the start of each connect. The login and sync steps test it
    * between stages and fail with StatusException(8) when it is set.
    */
   private boolean cancelled;
   /**
    * Guards the account resolution in connect, the status changes in syncRoster and the session
    * disconnect, so these do not interleave across threads.
    */
   private final Object stateLock;
   /**
    * Counts the messages alerted while no local client listens. resume resets it, and a value
    * above 1 switches notifyUser to the summary text.
    */
   private int unreadCount;
   /**
    * The running reconnect poller started by onDisconnected. sendToContact waits on it, and
    * cancelConnect stops and wakes it.
    */
   private PollTask reconnectTask;
   /**
    * Utf8Text entries keyed by contact uid, kept in their timestamp field, each holding the last
    * resource seen for that contact. onMessage keeps at most one per uid, connect clears the list
    * and getNickname reads it.
    */
   private Vector pendingAlerts;
   /**
    * True only while resume has signalled waitLock since the last launchBrowser or wakeUp.
    * launchBrowser uses it to tell a resume apart from a timeout.
    */
   private boolean notified;

   /**
    * Sets only the basic fields. start() must run before any other method, because the session,
    * the stores and the vectors stay null until then.
    */
   public XmppClient(MIDlet midlet) {
      this.status = 0;
      this.cancelled = false;
      this.stateLock = new Object();
      this.notified = false;
      this.midlet = midlet;
      this.useBackground = !ResourceUtil.isFgOnlyMode(midlet);
   }

   public final byte getStatus() {
      return this.status;
   }

   public final void start() {
      // The shared AppState must exist before the account store, Bootstrap and the property reads
      // below use it.
      AppState.state = new AppState(this.midlet);
      this.waitLock = new Object();
      this.unreadCount = 0;
      this.chatWindows = new Vector();
      this.pendingContacts = new Vector();
      this.pendingAlerts = new Vector();
      AccountStore.create();
      this.accountStore = AccountStore.getInstance();
      Bootstrap.init();
      this.onlineAlerts = false;
      PersistentState state;
      // Host, port, domain and the secure flag come from application properties and are passed
      // straight to the session manager.
      String host = (state = AppState.state).getAppProperty("xmpp-host");
      Integer port = state.getIntegerProperty("xmpp-port");
      Boolean secure = state.getBooleanProperty("xmpp-secure-protocol");
      String domain = state.getAppProperty("xmpp-domain");
      this.session = new SessionManager(host, port, domain, secure, this);
      this.session.setListener(this);
      this.contactStore = new ChatManager(this);
      // Must run before FlightModeSetting is built, because that object receives the presence
      // indicator created here.
      this.startStatusIndicator();
      if (this.useBackground) {
         BGUtils.setIEServerResident(true);
         this.rosterHandler = new ChatNotifier(this);
         this.flightMode = new FlightModeSetting(this, this.rosterHandler, this.presence);
         AccountSettings stored;
         if ((stored = this.accountStore.getAccount()) == null) {
            this.rosterHandler.setAccount((AccountSettings)null);
         } else {
            this.rosterHandler.setAccount(stored);
         }

         this.messageIndicator = new MessageIndicator();
      }

      // The local server must be running before connect, which broadcasts status through it. If it
      // fails to open, start aborts with IllegalStateException.
      try {
         this.clientHandler = new YukonServer(this);
         this.clientHandler.start();
      } catch (IOException e) {
         throw new IllegalStateException("Failed to open ClientHandler");
      }

      AccountSettings account = this.accountStore.getAccount();
      boolean askRoaming = false;
      if (account != null) {
         boolean autoConnect;
         // Connects on its own only when the account's sound level is 1 and its status is not 3.
         // When roaming is detected and the account asks about roaming, the login is deferred to
         // the question below.
         if ((autoConnect = account.getSoundLevel() == 1) && account.getStatus() != 3) {
            if (account.isAskWhenRoaming() && isRoamingNetwork(this.connectionInfo)) {
               askRoaming = true;
            } else {
               try {
                  this.connect(account, null, null, true);
               } catch (Exception e) {
                  // connect reports login failures as undeclared StatusException
                  if (!(e instanceof StatusException)) {
                     // Any other exception, checked or not, is passed on unchanged.
                     throw sneakyThrow(e);
                  }
               }
            }
         }
      } else {
         // With no stored account, stale contacts are wiped, and a failure here aborts startup.
         try {
            this.contactStore.reset();
         } catch (Exception e) {
            throw new IllegalStateException("Failed to empty phonebook");
         }
      }

      LocationTracker.register(this.clientHandler);
      // An idle period of -1 or less leaves the tracker unstarted. Otherwise it starts and is
      // resumed or paused to match whether the auto-connect above succeeded.
      if (account != null && account.getIdleSeconds() > -1) {
         LocationTracker tracker;
         (tracker = LocationTracker.getInstance()).start(account.getIdleSeconds(), false);
         if (this.isConnected()) {
            tracker.resume();
         } else {
            tracker.pause();
         }
      }

      // The account is marked for auto-login and saved locally only; the MIDlet is then relaunched
      // with the "roam_q" command so the user is asked before any login. Errors are ignored.
      if (askRoaming) {
         try {
            account.setAutoLogin(true);
            this.applyAccount(account, false, false);
            this.launchMidlet("roam_q", Local.a(178), true);
         } catch (Exception e) {
         }
      }

      Contact2 current = this.accountStore.getAccount();
      Contact2 selfContact;
      // If the contact stored at the fixed id 1073741823 carries a JID other than the current
      // account's, for example a@x while the account is b@x, the contacts belong to another
      // account and the store is reset.
      if ((selfContact = this.contactStore.getContact(1073741823L)) != null && current != null && !selfContact.getJid().equalsIgnoreCase(current.getJid())) {
         try {
            this.contactStore.reset();
         } catch (Exception e) {
         }
      }

   }

   /**
    * Returns false on phones without a mobile network code. Otherwise it asks the phone status
    * service for its state and treats "Roam", in any case, as roaming; if no service is available
    * or the query throws IOException, it falls back to comparing networks through MiscUtil.
    */
   public static boolean isRoamingNetwork(PhoneStatusService service) {
      if (!MiscUtil.hasMobileNetworkCode()) {
         return false;
      } else {
         boolean ownsService = false;
         if (service == null) {
            try {
               // A service obtained here is owned by this call and stopped in the finally block; a
               // service passed in by the caller is left running.
               service = PhoneStatusService.getInstance();
               ownsService = true;
            } catch (Exception e) {
            }
         }

         boolean result;
         if (service != null) {
            try {
               result = "Roam".equalsIgnoreCase(service.getCurrentState());
               return result;
            } catch (IOException e) {
            } finally {
               if (ownsService) {
                  service.stop();
               }

            }
         }

         result = !MiscUtil.isSameNetwork();
         return result;
      }
   }

   /**
    * Returns true only when the indicator started. On failure it is stopped and dropped, so later
    * setState calls skip it.
    */
   private boolean startStatusIndicator() {
      if (!this.useBackground) {
         return false;
      } else {
         this.presence = new ViewRefresher(this, this.contactStore);

         try {
            this.presence.start();
            return true;
         } catch (Exception e) {
            try {
               this.presence.stop();
            } catch (Exception stopError) {
            }

            this.presence = null;
            return false;
         }
      }
   }

   /**
    * Releases the background indicator, stores, flight-mode setting, location tracker, phone
    * status service and local server, in that order. Errors from stopping the indicator and the
    * server are swallowed, and most references are set to null, so the client must not be used
    * after this call. The MIDlet itself ends only when exitApp is true.
    */
   public final void destroy(boolean exitApp) {
      BGUtils.setIEServerResident(false);
      if (this.presence != null) {
         try {
            this.presence.stop();
            this.presence = null;
         } catch (Exception e) {
         }
      }

      if (this.contactStore != null) {
         this.contactStore.disconnect();
         this.contactStore = null;
      }

      if (this.accountStore != null) {
         this.accountStore.clear();
         this.accountStore = null;
      }

      if (this.flightMode != null) {
         this.flightMode.close();
         this.flightMode = null;
      }

      LocationTracker tracker;
      if ((tracker = LocationTracker.getInstance()) != null) {
         tracker.stop();
      }

      if (this.connectionInfo != null) {
         this.connectionInfo.stop();
      }

      if (this.clientHandler != null) {
         try {
            this.clientHandler.stop();
            this.clientHandler = null;
         } catch (Exception e) {
         }
      }

      if (exitApp) {
         this.midlet.notifyDestroyed();
      }

   }

   /**
    * Reflects the session alone. During syncRoster the session may already be connected while
    * status is still 1.
    */
   public final boolean isConnected() {
      return this.session.isConnected();
   }

   /**
    * Clearing notified before waking makes a pending launchBrowser return from its first wait, or
    * leave its second one, without waiting further.
    */
   public final void wakeUp() {
      synchronized(this.waitLock) {
         this.notified = false;
         this.waitLock.notifyAll();
      }
   }

   public final void deleteAccount() {
      this.clearSession(true);
   }

   /**
    * Does nothing when no account is stored. The session is closed only when asked and status is
    * not 0; connect passes false because its own login is still ahead.
    */
   private void clearSession(boolean closeConnection) {
      AccountSettings account;
      if ((account = this.accountStore.getAccount()) != null) {
         try {
            this.contactStore.reset();
         } catch (Exception e) {
         }

         if (closeConnection && this.status != 0) {
            this.closeSession();
         }

         this.accountStore.logout();
         this.chatWindows.removeAllElements();
         if (this.useBackground) {
            this.rosterHandler.setAccount((AccountSettings)null);
            this.messageIndicator.setActive(false);
         }
      }

   }

   /**
    * Same as the five-argument form with remember set to true.
    */
   public final void connect(AccountSettings account, String jid, String password, boolean notify) {
      this.connect(account, jid, password, notify, true);
   }

   /**
    * Failures are thrown as undeclared StatusException: 6 when no JID or password can be found, 8
    * when cancelled, 1 when login, registration or sync fails. Each failure closes the session
    * first.
    */
   public final void connect(AccountSettings account, String jid, String password, boolean notify, boolean remember) {
      try {
         this.cancelled = false;
         StatusException failure = null;
         this.pendingAlerts.removeAllElements();

         try {
            String userJid;
            // The locked section resolves the account, JID and password so that closeSession and
            // syncRoster's locked steps cannot run in between.
            synchronized(this.stateLock) {
               if (this.cancelled) {
                  throw new StatusException(8);
               }

               // Status 1 is broadcast only when notify is true.
               this.setState((byte)1, notify);
               if (account == null) {
                  this.accountStore.load();
                  account = this.accountStore.getAccount();
               }

               if (account == null && jid == null) {
                  throw new StatusException(6);
               }

               // A JID given as an argument wins over the stored one and is lowercased either way.
               if (jid == null) {
                  userJid = account.getJid().toLowerCase();
               } else {
                  userJid = jid.toLowerCase();
               }

               // A different JID means a different user, so the old account's contacts and chat
               // windows are cleared and the account is treated as new.
               if (account != null && userJid != null && !userJid.equalsIgnoreCase(account.getJid())) {
                  this.clearSession(false);
                  account = null;
               }

               if (password == null) {
                  password = account.loadPassword();
               }

               if (password == null) {
                  throw new StatusException(6);
               }
            }

            // A second cancellation check outside the lock catches a cancelConnect that ran while
            // the lock was held.
            if (this.cancelled) {
               throw new StatusException(8);
            }

            String userName;
            // A new user has no stored name, so a generated client name is used for the login.
            if (account == null) {
               userName = MiscUtil.generateClientName();
            } else {
               userName = account.getUserName();
            }

            this.session.login(userJid, password, userName);
            // A login that returns without a connection reports 8 if it was cancelled meanwhile,
            // otherwise 1.
            if (!this.session.isConnected()) {
               throw new StatusException(this.cancelled ? 8 : 1);
            }

            if (this.cancelled) {
               throw new StatusException(8);
            }

            if (!this.accountStore.register(userJid, password, userName, remember)) {
               throw new StatusException(1);
            }

            this.syncRoster(notify);
         } catch (StatusException e) {
            failure = e;
         }

         // A finish without an exception still counts as failure if the call was cancelled or
         // syncRoster did not reach status 2.
         if (this.cancelled || failure != null || this.status != 2) {
            if (this.cancelled) {
               failure = new StatusException(8);
            }

            this.closeSession();
            throw failure;
         }
      } catch (Throwable t) {
         // Rethrows any Throwable unchanged, including the StatusException built above, without
         // declaring it.
         throw sneakyThrow(t);
      }
   }

   /**
    * Runs after a login. It repairs the account's saved status, makes sure the account has an
    * entry in the contact index, merges each roster item, shows all indexed contacts and commits
    * the index. Only then does it start the LoginTask, move status to 2 and send the account's
    * presence.
    */
   private final void syncRoster(boolean notify) throws StatusException {
      ContactIndex index = null;
      AppState state = AppState.state;
      AccountSettings account = this.accountStore.getAccount();

      try {
         // The unread count is read before the merge, and each newly stored contact is flagged
         // with whether it was above zero.
         int unread = this.contactStore.getUnreadCount();
         synchronized(this.stateLock) {
            // onDisconnected saves the real status in lastStatus and sets status 3. Here it is
            // restored, so status X becomes X again; a saved value of 3 is replaced by 8.
            if (account.getStatus() == 3) {
               int lastStatus;
               if ((lastStatus = account.getLastStatus()) == 3) {
                  lastStatus = 8;
               }

               account.setStatus(lastStatus);
               this.accountStore.setAccount(account);
            }

            Contact2 selfContact;
            // A matching contact at the fixed id keeps the store and only has its status set to 3;
            // a missing or foreign one wipes the store.
            if ((selfContact = this.contactStore.getContact(1073741823L)) != null && selfContact.getJid().equalsIgnoreCase(account.getJid())) {
               try {
                  this.contactStore.setStatus(3);
               } catch (Exception e) {
               }
            } else {
               try {
                  this.contactStore.reset();
               } catch (Exception e) {
               }
            }

            index = ContactIndex.open();
            String fullJid = account.getJid() + "@" + state.getAppProperty("xmpp-domain");
            index.begin(false);
            // A stale index means stored contacts cannot be trusted, so they are wiped before the
            // merge.
            if (index.isStale()) {
               try {
                  this.contactStore.reset();
               } catch (Exception e) {
               }
            }

            // When the index has no entry for the account yet, the account is stored as a new
            // contact or written over the one at the fixed id, then mapped to its uid.
            if (index.getId(fullJid) == null) {
               if (this.contactStore.getContact(1073741823L) == null) {
                  this.contactStore.storeContact(account, false);
               } else {
                  this.contactStore.modifyContact(account, null, false);
               }

               index.put(fullJid, account.getUid());
            } else {
               index.getId(account.getJid());
            }
         }

         if (this.cancelled) {
            throw new StatusException(8);
         }

         ResultCollector collector;
         // Blocks until the session delivers the roster.
         Vector roster = (collector = new ResultCollector()).waitForResult(this.session);

         int i;
         for(i = 0; i < roster.size() && !this.cancelled; ++i) {
            Contact2 contact;
            if ((contact = (Contact2)roster.elementAt(i)) != null) {
               Long uid = index.getId(contact.getJid());
               boolean hasUnread = unread > 0;
               // A roster item missing from the index gets a fresh uid from the current time. A
               // PhonebookException with status 8 from storeContact falls back to modifying the
               // entry; any other status propagates.
               if (uid == null) {
                  contact.setUid(state.currentTime());

                  try {
                     this.contactStore.storeContact(contact, hasUnread);
                     continue;
                  } catch (PhonebookException e) {
                     if (e.getStatus() != 8) {
                        throw e;
                     }

                     this.contactStore.modifyContact(contact, null, hasUnread);
                     continue;
                  }
               }

               // Known items keep their indexed uid. Roster status 1 is copied onto the stored
               // contact and status 2 removes it; other values change nothing.
               contact.setUid(uid.longValue());
               Contact2 existing;
               switch(contact.getStatus()) {
               case 1:
                  existing = this.contactStore.getContact(uid.longValue());
                  existing.setStatus(1);
                  this.contactStore.modifyContact(existing, null, notify);
                  break;
               case 2:
                  this.removeContact(contact);
               }
            }
         }

         if (this.cancelled) {
            throw new StatusException(8);
         }

         // Every contact listed in the index is made visible, including those just stored.
         long[] ids = index.getIds();

         for(i = 0; i < ids.length && !this.cancelled; ++i) {
            Contact2 contact;
            if ((contact = this.contactStore.getContact(ids[i])) != null && contact != null) {
               this.contactStore.showContact(contact);
            }
         }

         if (this.cancelled) {
            throw new StatusException(8);
         }

         // Reached only when no cancellation was seen, so a cancelled sync never records a sync
         // time or commits the index; the finally block still closes it.
         state.setLastSync(state.currentTime());
         index.commit();
      } catch (StatusException e) {
         throw e;
      } catch (Exception e) {
         throw new StatusException(1);
      } finally {
         if (index != null) {
            index.close();
         }

      }

      boolean secure = true;
      // An account without stored details has its profile fetched now, and the LoginTask is told
      // so through secure being false.
      if (!account.hasDetails()) {
         secure = false;
         this.getContactInfo(account.getJid(), false);
      }

      // Starting the LoginTask and moving to status 2 share the lock, so closeSession cannot run
      // between them.
      synchronized(this.stateLock) {
         LoginTask task = new LoginTask(this, account, secure);
         (new Thread(task)).start();
         this.setState((byte)2, notify);
      }

      // force is true so presence is always sent after a login, even when nothing changed.
      this.applyAccount(account, true, true);
      LocationTracker tracker;
      if ((tracker = LocationTracker.getInstance()) != null) {
         tracker.resume();
      }

   }

   /**
    * Sets cancelled before the disconnect so the login and sync steps in progress fail with 8.
    * Stopping and waking the reconnect task also releases a sendToContact blocked on it.
    */
   public final void cancelConnect() {
      this.cancelled = true;
      if (this.reconnectTask != null) {
         PollTask task;
         (task = this.reconnectTask).stopped = true;
         synchronized(task) {
            task.notifyAll();
         }
      }

      this.closeSession();
   }

   /**
    * Holds stateLock so the disconnect is serialised with the locked steps of connect and
    * syncRoster.
    */
   public final void closeSession() {
      synchronized(this.stateLock) {
         this.session.disconnect();
      }
   }

   public final void deleteContact(long uid) throws StatusException {
      this.removeContact(this.contactStore.getContact(uid));
   }

   /**
    * A null contact is ignored. The server removal comes first, then the local hide and the
    * online-count update; store failures become StatusException(1), and the contact's own delete
    * runs last.
    */
   private void removeContact(Contact2 contact) throws StatusException {
      if (contact != null) {
         this.session.removeContact(contact.getJid());

         try {
            this.contactStore.hideContact(contact);
            if (this.useBackground) {
               this.rosterHandler.setMode(this.contactStore.getOnlineCount());
            }
         } catch (Exception e) {
            throw new StatusException(1);
         }

         contact.delete(this.accountStore.getAccount());
      }
   }

   public static String getDefaultStatus() {
      return Local.a(148);
   }

   /**
    * Returns false for a null JID or for a JID already stored, compared in lower case.
    * StatusException(1) from a store or notify failure is thrown undeclared.
    */
   public final boolean addContact(String jid, boolean approved) {
      try {
         if (jid == null) {
            return false;
         } else {
            String lowerJid = jid.toLowerCase();
            if (this.contactStore.findContact(lowerJid) != null) {
               return false;
            } else {
               Contact2 contact;
               // Holding the contact store lock stops callbacks from editing contacts while the
               // new entry is created and saved.
               synchronized(this.contactStore) {
                  contact = this.session.addContact(lowerJid);

                  try {
                     // An unapproved request gets a localized presence text that includes today's
                     // date.
                     if (!approved) {
                        String date = DateFormatter.formatDate((new Date()).getTime());
                        contact.setPresenceText(Local.a(126, new String[]{date}));
                     }

                     this.contactStore.saveContact(contact);
                  } catch (Exception e) {
                     throw new StatusException(1);
                  }
               }

               // Local clients hear of the new contact only for approved adds, and only when any
               // are connected.
               if (approved && this.clientHandler.hasListeners()) {
                  try {
                     this.clientHandler.notifyContactAdded(lowerJid);
                  } catch (Exception e) {
                     throw new StatusException(1);
                  }
               }

               // The contact's details load on a separate thread.
               this.startPoll(contact);
               return true;
            }
         }
      } catch (Throwable t) {
         throw sneakyThrow(t);
      }
   }

   /**
    * Blocks until the session returns results for the given search fields.
    */
   public final Profile[] search(SearchField[] entries) throws StatusException {
      ResultWaiter waiter;
      return (waiter = new ResultWaiter()).waitForResults(entries, this.session);
   }

   public final SearchField[] getSearchFields() throws StatusException {
      return this.session.getSearchFields();
   }

   public final boolean hasSearchFields() {
      return this.session.hasSearch();
   }

   public final AccountSettings getCurrentAccount() {
      return this.accountStore.getAccount();
   }

   public final void sendMessage(long uid, String text) throws StatusException {
      this.sendToContact(uid, text, (short)0);
   }

   public final void sendLocation(long uid) throws StatusException {
      this.sendToContact(uid, "", (short)2);
   }

   /**
    * Type 0 sends text and type 2 sends the last known location. An unknown uid gives
    * StatusException(9) and a failed reconnect gives 10. If the session is still down after
    * connect, nothing is sent or recorded.
    */
   private void sendToContact(long uid, String text, short type) throws StatusException {
      Contact2 contact;
      if ((contact = this.contactStore.getContact(uid)) == null) {
         throw new StatusException(9);
      } else {
         if (!this.session.isConnected()) {
            try {
               this.connect(this.accountStore.getAccount(), null, null, true);
            } catch (Exception e) {
               throw new StatusException(10);
            }
         }

         if (this.session.isConnected()) {
            BlockedContact location = null;
            GeoLocation extra = null;
            // A missing location gives StatusException(11). The description falls back to the
            // account's display name and is also used as the location name.
            if (type == 2) {
               LocationTracker tracker;
               if ((tracker = LocationTracker.getInstance()) != null) {
                  location = tracker.getLastLocation();
               }

               if (location != null && location.description == null) {
                  location.description = this.accountStore.getAccount().getDisplayName();
               }
               if (location != null) {
                  location.name = location.description;
               }

               StringBuffer buffer;
               (buffer = new StringBuffer()).append(Local.a(132));
               if (location == null) {
                  throw new StatusException(11);
               }

               // The sent text becomes a localized header, a newline and the description. The
               // extra map carries altitude, latitude and longitude in geolocation text form, the
               // WGS84 datum, the description and the current time.
               buffer.append('\n');
               buffer.append(location.description);
               (extra = new GeoLocation()).put("alt", BlockedContact.toGeolocText(location.altitude));
               extra.put("datum", "WGS84");
               extra.put("lat", BlockedContact.toGeolocText(location.latitude));
               extra.put("lon", BlockedContact.toGeolocText(location.longitude));
               extra.put("description", location.description);
               extra.putDate("timestamp", new Date());
               text = buffer.toString();
            }

            Session chat;
            String thread;
            // A chat without a thread gets the fixed thread "s40nc", stored on the chat so later
            // messages reuse it.
            if ((thread = (chat = this.getChatWindow(contact.getJid(), true)).getThread()) == null) {
               thread = "s40nc";
               chat.setThread(thread);
            }

            try {
               this.dispatchStatus(type, contact, extra, text, thread);
            } catch (StatusException e) {
               // A send that failed because the connection dropped waits for the reconnect task,
               // unless it has stopped, and retries once. It fails with 10 if still disconnected.
               // While connected, the original error is rethrown.
               if (!this.isConnected()) {
                  PollTask task;
                  if ((task = this.reconnectTask) != null) {
                     synchronized(task) {
                        if (!task.stopped) {
                           try {
                              task.wait();
                           } catch (InterruptedException interrupted) {
                           }
                        }
                     }
                  }

                  if (!this.isConnected()) {
                     throw new StatusException(10);
                  }

                  this.dispatchStatus(type, contact, extra, text, thread);
               } else {
                  throw e;
               }
            }

            // The message is added to the chat only after the send succeeded, with the account's
            // own JID as sender.
            chat.begin();
            chat.addMessage(type, text, this.accountStore.getAccount().getJid(), location);
            chat.end();
         }
      }
   }

   /**
    * ContactLoader takes a list, so the single contact is wrapped in one before loading it on a
    * new thread.
    */
   private void startPoll(Contact2 contact) {
      Vector contacts;
      (contacts = new Vector()).addElement(contact);
      ContactLoader loader = new ContactLoader(this, contacts);
      (new Thread(loader)).start();
   }

   /**
    * Type 0 goes out as a chat message with any nickname taken from pendingAlerts, and type 2 as a
    * location; other types send nothing.
    */
   private final void dispatchStatus(short type, Contact2 contact, GeoLocation extra, String text, String thread) throws StatusException {
      switch(type) {
      case 0:
         String nickname = this.getNickname(contact.getJid());
         this.session.sendMessage(contact.getJid(), nickname, thread, text);
         break;
      case 2:
         this.session.sendLocation(contact.getJid(), extra, text);
      }

   }

   public final void switchAccount(AccountSettings account, boolean sendToServer) throws StatusException {
      this.applyAccount(account, sendToServer, false);
   }

   /**
    * Presence goes out only while connected and when asked. It is sent when forced, when there is
    * no current account, or when something changed: a change of status type always counts, and for
    * type 4 only the type is compared. For example, 2 to 2 with a new avatar hash is sent, while 4
    * to 4 with new text is not.
    */
   private void applyAccount(AccountSettings account, boolean sendToServer, boolean force) throws StatusException {
      AccountSettings current = this.accountStore.getAccount();
      if (sendToServer && this.isConnected()) {
         boolean changed;
         if (force) {
            changed = true;
         } else if (current == null) {
            changed = true;
         } else {
            int currentType = current.getStatusType();
            int newType = account.getStatusType();
            String currentText = current.getPresenceText();
            String newText = account.getPresenceText();
            String currentAvatarHash = current.getAvatarHash();
            String newAvatarHash = account.getAvatarHash();
            String currentLocation = current.getLocation();
            String newLocation = account.getLocation();
            changed = currentType != newType || currentType != 4 && (!MiscUtil.objectsEqual(currentText, newText) || !MiscUtil.objectsEqual(currentAvatarHash, newAvatarHash) || !MiscUtil.objectsEqual(currentLocation, newLocation));
         }

         if (changed) {
            this.session.sendPresence(account);
         }
      }

      // A pending or changed searchable flag starts a ResponseTask when connected. Otherwise the
      // flag stays pending so a later call retries it.
      if (account.isSearchablePending() || current == null || current.isSearchable() != account.isSearchable()) {
         if (this.session.isConnected()) {
            account.setSearchablePending(false);
            ResponseTask task = new ResponseTask(this, account);
            (new Thread(task)).start();
         } else {
            account.setSearchablePending(true);
         }
      }

      // The account is set in memory before persisting. A failed persist or contact update then
      // raises StatusException(1), although the in-memory account has already changed.
      this.accountStore.setAccount(account);
      if (this.useBackground) {
         this.rosterHandler.setAccount(account);
      }

      boolean failed = true;
      if (this.accountStore.persist()) {
         try {
            this.contactStore.updateContactQuietly(account);
            this.clientHandler.notifyContactsModified(2L, account.getUid());
            failed = false;
         } catch (Exception e) {
         }
      }

      if (failed) {
         throw new StatusException(1);
      }
   }

   /**
    * Loads the chat window's history on a separate thread.
    */
   public final void loadHistory(String jid) {
      Session chat = this.getChatWindow(jid, true);
      RefreshTask task = new RefreshTask(this, chat);
      (new Thread(task)).start();
   }

   /**
    * Errors while sending to local clients are dropped.
    */
   public final void broadcastMessage(String text) {
      try {
         this.clientHandler.broadcastChatHistory(text);
      } catch (Exception e) {
      }
   }

   public final void markRead(String jid) {
      Session chat;
      (chat = this.getChatWindow(jid, true)).releaseLock();
   }

   /**
    * Synchronized on the client so two threads cannot create duplicate windows for one JID. It
    * returns null for a null JID, or when the JID is new and no account is stored.
    */
   private synchronized Session getChatWindow(String jid, boolean create) {
      if (jid == null) {
         return null;
      } else {
         for(int i = 0; i < this.chatWindows.size(); ++i) {
            Session chat;
            if ((chat = (Session)this.chatWindows.elementAt(i)).getAccount().equalsIgnoreCase(jid)) {
               return chat;
            }
         }

         Session chat = null;
         Contact2 account;
         if ((account = this.accountStore.getAccount()) != null) {
            chat = new Session(account.getJid(), jid);
            this.chatWindows.addElement(chat);
         }

         return chat;
      }
   }

   public final void openActiveChat() {
      String command = null;
      Contact2 pending;
      // With a pending contact, the relaunch carries a "chat <uid>" command; otherwise no command
      // is given.
      if (this.rosterHandler.isPending() && (pending = this.rosterHandler.getPendingStatus()) != null) {
         command = "chat " + pending.getUid();
      }

      this.launchMidlet(command, (String)null, true);
   }

   public final void launchBrowser(String command) {
      SoundPlayer.stopAll();
      PersistentState state;
      // After a successful launch, waits up to 7 seconds. If resume has not set notified by then,
      // or wakeUp cleared it, the method returns. After a resume it blocks until the next wakeUp
      // or resume.
      if (BGUtils.launchIEMIDlet((state = AppState.state).getVendor(), state.getAppName(), 2, null, command)) {
         synchronized(this.waitLock) {
            this.notified = false;

            try {
               this.waitLock.wait(7000L);
            } catch (InterruptedException e) {
            }

            if (!this.notified) {
               return;
            }

            try {
               this.waitLock.wait();
            } catch (InterruptedException e) {
            }
         }
      }

   }

   /**
    * Sounds are stopped only when asked, and the message is passed as the launch text.
    */
   private static void launchMidlet(String command, String message, boolean stopSounds) {
      if (stopSounds) {
         SoundPlayer.stopAll();
      }

      PersistentState state;
      BGUtils.launchIEMIDlet((state = AppState.state).getVendor(), state.getAppName(), 2, message, command);
   }

   /**
    * Signals a pending launchBrowser that the app came back, then clears the alert state: sounds,
    * unread count, indicator and pending notices.
    */
   public final void resume() {
      synchronized(this.waitLock) {
         this.notified = true;
         this.waitLock.notifyAll();
      }

      SoundPlayer.stopAll();
      this.unreadCount = 0;
      if (this.useBackground) {
         this.messageIndicator.setActive(false);
         this.rosterHandler.clearPending();
      }

   }

   /**
    * An approval adds the contact first. The answer is then sent and the JID leaves the pending
    * list whether approved or not, and errors are thrown undeclared.
    */
   public final void authorizeContact(String jid, boolean approve) {
      try {
         if (approve) {
            this.addContact(jid, true);
         }

         this.session.authorize(jid, approve);
         this.removePending(jid);
      } catch (Throwable t) {
         throw sneakyThrow(t);
      }
   }

   /**
    * Removes only the first JID that matches case-insensitively.
    */
   private void removePending(String jid) {
      for(int i = 0; i < this.pendingContacts.size(); ++i) {
         String pending;
         if ((pending = (String)this.pendingContacts.elementAt(i)).equalsIgnoreCase(jid)) {
            this.pendingContacts.removeElementAt(i);
            break;
         }
      }

   }

   /**
    * Returns a snapshot array, so later changes to the list do not affect it.
    */
   public final String[] getPendingList() {
      String[] list = new String[this.pendingContacts.size()];
      this.pendingContacts.copyInto(list);
      return list;
   }

   /**
    * The cached avatar hash is passed to the downloader, and only a fresh download result is used.
    * When the JID is the account's own, its searchable flag, details and avatar hash are saved
    * too. With fallback, a missing profile becomes an empty one instead of null.
    */
   public final Profile getContactInfo(String jid, boolean fallback) throws StatusException {
      Profile profile = Contact2.loadProfileFor(jid);
      String avatarHash = null;
      if (profile != null) {
         avatarHash = profile.avatarHash;
      }

      profile = null;
      FileDownloader downloader;
      if ((downloader = FileDownloader.getInstance(jid)) != null) {
         profile = downloader.download(this.session, avatarHash);
      }

      synchronized(this.contactStore) {
         Contact2 contact;
         if ((contact = this.contactStore.findContact(jid)) != null && profile != null) {
            AccountSettings account;
            // A changed visibility is applied locally, not sent to the server, and any error is
            // ignored.
            if ((account = this.accountStore.getAccount()).getJid().equalsIgnoreCase(jid)) {
               if (profile.visible != account.isSearchable()) {
                  account.setSearchable(profile.visible);

                  try {
                     this.applyAccount(account, false, false);
                  } catch (StatusException e) {
                  }
               }

               account.applyProfile(profile);
               account.setAvatarHash(profile.avatarHash);
               this.accountStore.setAccount(account);
               this.accountStore.persist();
            }

            contact.applyProfile(profile);

            try {
               this.contactStore.modifyContact(contact, profile, true);
            } catch (Exception e) {
            }
         }
      }

      if (profile == null && fallback) {
         profile = createEmptyInfo(jid);
      }

      return profile;
   }

   public final void cancelTasks() {
      if (this.reconnectTask != null) {
         this.reconnectTask.wakeUp();
      }

   }

   /**
    * Builds a profile with every detail null and visibility false.
    */
   private static final Profile createEmptyInfo(String jid) {
      return new Profile(jid, null, null, null, null, null, null, null, null, null, null, false);
   }

   public final void updateAccountDetails(Profile profile, String avatarPath, boolean clearAvatar) throws StatusException {
      this.session.publishProfile(profile, avatarPath, clearAvatar);
   }

   /**
    * Used by the reconnect path. It logs in again and syncs unless cancelled, swallows
    * StatusException and reports success only if status reached 2.
    */
   private boolean refreshContact(AccountSettings account) {
      try {
         this.session.login(account.getJid(), account.loadPassword(), account.getUserName());
         if (!this.cancelled) {
            this.syncRoster(true);
         }
      } catch (StatusException e) {
      }

      return this.status == 2;
   }

   /**
    * From status 2 it stops the keep-alive task, stores the current status as lastStatus and sets
    * status 3, which syncRoster later reverses. From any other status it drops to 0 only when no
    * reconnect task exists, so a running reconnect keeps its state.
    */
   public final void onDisconnected(boolean noReconnect) {
      if (this.status == 2) {
         WaitTask task;
         if ((task = this.keepAliveTask) != null) {
            task.cancel();
         }

         AccountSettings account = this.accountStore.getAccount();
         int previousStatus = 8;
         if (account != null) {
            previousStatus = account.getStatus();
         }

         this.setState((byte)0, true);
         if (account != null) {
            account.setLastStatus(previousStatus);
            account.setStatus(3);
            this.accountStore.setAccount(account);
            this.accountStore.persist();
         }

         if (this.useBackground) {
            this.rosterHandler.setAccount(account);
         }

         LocationTracker tracker;
         if ((tracker = LocationTracker.getInstance()) != null) {
            tracker.pause();
         }
      } else if (this.reconnectTask == null) {
         this.setState((byte)0, true);
      }

      // Each call without noReconnect starts a new PollTask for the stored account and replaces
      // the reference.
      if (!noReconnect) {
         this.reconnectTask = new PollTask(this, this.accountStore.getAccount());
         (new Thread(this.reconnectTask)).start();
      }

   }

   /**
    * Does nothing when the status is unchanged. Otherwise it broadcasts the new status when notify
    * is true and shows indicator code 4, 16 or 8 for status 0, 1 or 2.
    */
   private void setState(byte newStatus, boolean notify) {
      if (this.status != newStatus) {
         this.status = newStatus;
         if (notify) {
            try {
               this.clientHandler.broadcastConnectionStatus(newStatus);
            } catch (IOException e) {
            }
         }

         if (this.presence != null) {
            switch(newStatus) {
            case 0:
               this.presence.show(null, 4);
               break;
            case 1:
               this.presence.show(null, 16);
               break;
            case 2:
               this.presence.show(null, 8);
            }
         }

      }
   }

   /**
    * A known contact is re-authorized and reloaded, and an auto-accept account approves at once.
    * Otherwise the JID is queued and either local clients are told or the user is alerted.
    */
   public final void onSubscriptionRequest(String jid, boolean flag) {
      Contact2 contact;
      AccountSettings account;
      if ((contact = this.contactStore.findContact(jid)) != null) {
         try {
            this.session.authorize(jid, true);
            this.startPoll(contact);
         } catch (Exception e) {
         }
      } else if ((account = this.accountStore.getAccount()).isAutoAccept()) {
         try {
            this.authorizeContact(jid, true);
         } catch (Exception e) {
            // authorizeContact reports failures as undeclared StatusException
            if (!(e instanceof StatusException)) {
               throw sneakyThrow(e);
            }
         }
      } else {
         this.pendingContacts.addElement(jid);
         String message;
         if (this.clientHandler.hasListeners()) {
            try {
               this.clientHandler.notifyAuthorizeRequest(jid);
            } catch (IOException e) {
            }
         } else {
            SoundPlayer.getInstance().play(account.getMessageSoundFile(), account.getMessageSoundVolume());
            // A visible roster view shows the request in place. Otherwise the MIDlet relaunches
            // with a count summary when several requests are queued, or with the JID and the time
            // for a single one.
            if (this.rosterHandler != null && this.rosterHandler.isVisible()) {
               this.rosterHandler.showLocked(jid);
            } else {
               int count;
               if ((count = this.pendingContacts.size()) > 1) {
                  message = LocalStrings.getLocalized(18, new String[]{Integer.toString(count)});
               } else {
                  StringBuffer buffer;
                  (buffer = new StringBuffer()).append(LocalStrings.getLocalized(19));
                  buffer.append("\n");
                  buffer.append(jid);
                  buffer.append("\n");
                  buffer.append(DateFormatter.formatTime(System.currentTimeMillis()));
                  message = buffer.toString();
               }

               launchMidlet((String)null, message, false);
            }
         }
      }

   }

   /**
    * Messages from unknown JIDs are dropped. A given resource replaces any earlier one stored for
    * that contact's uid, and a contact missing from the index raises IllegalArgumentException.
    */
   public final void onMessage(String jid, String resource, String thread, String text) {
      synchronized(this.contactStore) {
         Contact2 contact;
         if ((contact = this.contactStore.findContact(jid)) == null) {
            return;
         }

         if (resource != null) {
            Long uid = ContactIndex.open().getId(jid);
            if (uid == null) {
               throw new IllegalArgumentException("Contact not known");
            }

            long id = uid.longValue();
            synchronized(this.pendingAlerts) {
               for(int i = 0; i < this.pendingAlerts.size(); ++i) {
                  Utf8Text alert;
                  if ((alert = (Utf8Text)this.pendingAlerts.elementAt(i)).timestamp == id) {
                     this.pendingAlerts.removeElementAt(i);
                     break;
                  }
               }

               this.pendingAlerts.addElement(new Utf8Text(id, resource));
            }
         }

         Session chat;
         (chat = this.getChatWindow(jid, true)).setThread(thread);
         chat.begin();
         chat.addMessage((short)0, text, jid, null);
         chat.end();
         this.notifyUser(contact, text);
      }
   }

   /**
    * Locations from unknown JIDs are dropped, and a missing description falls back to the
    * contact's display name.
    */
   public final void onLocation(String jid, BlockedContact location) {
      synchronized(this.contactStore) {
         Contact2 contact;
         if ((contact = this.contactStore.findContact(jid)) == null) {
            return;
         }

         if (location.description == null) {
            location.description = contact.getDisplayName();
         }
         // the chat shows and the landmark store keeps a shared location under its name
         location.name = location.description;

         Session chat;
         (chat = this.getChatWindow(jid, true)).begin();
         chat.addMessage((short)2, null, jid, location);
         chat.end();
         // The alert text is the localized location header, a newline and the description.
         this.notifyUser(contact, (new StringBuffer()).append(Local.a(132)).append("\n").append(location.description).toString());
      }
   }

   /**
    * Marks the contact through setFlagTwenty, ignoring store errors. Connected local clients get a
    * new-message event; otherwise the user is alerted, and all failures are swallowed.
    */
   private void notifyUser(Contact2 contact, String text) {
      try {
         contact.setFlagTwenty(true);
         this.contactStore.updateContact(contact);
      } catch (Exception e) {
      }

      try {
         if (this.clientHandler.hasListeners()) {
            this.clientHandler.notifyNewMessage(contact.getUid(), false);
         } else {
            ++this.unreadCount;
            AccountSettings account = this.accountStore.getAccount();
            SoundPlayer.getInstance().play(account.getMessageSoundFile(), account.getMessageSoundVolume());
            if (this.useBackground) {
               this.messageIndicator.setActive(true);
            }
            // A visible roster view shows the notice in place. Otherwise the first unread message
            // relaunches with a "chat <uid>" command and the sender's name, and later ones with a
            // count summary.
            if (this.rosterHandler != null && this.rosterHandler.isVisible()) {
               this.rosterHandler.showNotice(contact.getDisplayName(), text, contact);
            } else if (this.unreadCount > 1) {
               this.launchMidlet((String)null, LocalStrings.getLocalized(140, new String[]{Integer.toString(this.unreadCount)}), false);
            } else {
               StringBuffer buffer;
               (buffer = new StringBuffer()).append(LocalStrings.getLocalized(141));
               buffer.append("\n");
               buffer.append(DateFormatter.formatTime(System.currentTimeMillis()));
               buffer.append("\n");
               buffer.append(contact.getDisplayName());
               String message = buffer.toString();
               this.launchMidlet((new StringBuffer()).append("chat ").append(contact.getUid()).toString(), message, false);
            }
         }
      } catch (Exception e) {
      }
   }

   /**
    * The avatar is checked only when asked and no download for the JID is busy. An empty hash
    * deletes the stored avatar, and a hash that differs from the cached profile's sets
    * refreshProfile.
    */
   public final void onPresence(String jid, int type, String text, String avatarHash, boolean checkAvatar) {
      boolean refreshProfile = false;

      try {
         Contact2 contact;
         synchronized(this.contactStore) {
            if ((contact = this.contactStore.findContact(jid)) == null) {
               return;
            }

            jid = contact.getJid();
            // The stored JID replaces the incoming one so the rest of the method uses the store's
            // spelling.
            FileDownloader downloader = FileDownloader.getInstance(jid);
            if (checkAvatar && (downloader == null || !downloader.isBusy())) {
               if (avatarHash != null && avatarHash.trim().length() > 0) {
                  Profile profile = Contact2.loadProfileFor(jid);
                  if (profile != null) {
                     if (!avatarHash.equals(profile.avatarHash)) {
                        refreshProfile = true;
                     }
                  }
               } else {
                  Contact2.deleteAvatar(jid);
               }
            }

            // nothing else to do when the presence did not change
            if (contact == null || !contact.isContact() || contact.getStatusType() == type && MiscUtil.objectsEqual(contact.getPresenceText(), text)) {
               return;
            }

            int previousType = contact.getStatusType();
            // The online sound plays only when alerts are on and a contact moves from type 3 or 1
            // to any other type.
            if (this.onlineAlerts && (previousType == 3 || previousType == 1) && type != 3 && type != 1) {
               AccountSettings account = this.accountStore.getAccount();
               SoundPlayer player;
               (player = SoundPlayer.getInstance()).play(account.getOnlineSoundFile(), account.getOnlineSoundVolume());
            }

            // The exact text "On the Phone" is turned into status type 7 with no presence text.
            if ("On the Phone".equals(text)) {
               type = 7;
               text = null;
            }

            contact.changeStatus(type);
            contact.setPresenceText(text);
            this.contactStore.updateContact(contact);
         }

         // Online contacts get a status line in their chat: the presence text if not blank,
         // otherwise the default text for the type.
         if (contact.isOnlineStatus()) {
            Session chat = this.getChatWindow(jid, true);
            String statusText;
            if (text != null && text.trim().length() > 0) {
               statusText = text;
            } else {
               statusText = Contact2.statusText(type, true);
            }

            chat.begin();
            chat.addMessage((short)1, statusText, jid, null);
            chat.end();
            if (this.clientHandler.hasListeners()) {
               this.clientHandler.notifyNewMessage(contact.getUid(), true);
            }
         }

         if (this.useBackground) {
            this.rosterHandler.setMode(this.contactStore.getOnlineCount());
            this.rosterHandler.scheduleUpdate(contact);
         }

         return;
      } catch (Exception e) {
      } finally {
         // Runs even after the early returns, so a changed avatar hash always triggers a profile
         // refresh.
         if (refreshProfile) {
            try {
               this.getContactInfo(jid, false);
            } catch (StatusException e) {
            }
         }

      }

   }

   /**
    * A contact of status type 1 becomes type 3 with no presence text. Any contact found then has
    * its details loaded.
    */
   public final void onSubscribed(String jid) {
      Contact2 contact;
      synchronized(this.contactStore) {
         if ((contact = this.contactStore.findContact(jid)) != null && contact.getStatusType() == 1) {
            contact.changeStatus(3);
            contact.setPresenceText(null);

            try {
               this.contactStore.updateContact(contact);
            } catch (Exception e) {
            }
         }
      }

      if (contact != null) {
         this.startPoll(contact);
      }

   }

   /**
    * Removal errors are ignored; a null contact is skipped inside removeContact.
    */
   public final void onUnsubscribed(String jid) {
      Contact2 contact = this.contactStore.findContact(jid);

      try {
         this.removeContact(contact);
      } catch (StatusException e) {
      }

   }

   /**
    * A roster addition for an unknown JID creates a contact with a time-based uid and status 1.
    * Failures to clear the pending entry or tell local clients are ignored.
    */
   public final void onRosterItemAdded(String jid) {
      synchronized(this.contactStore) {
         Contact2 contact;
         if ((contact = this.contactStore.findContact(jid)) == null) {
            try {
               Contact2 created = new Contact2(AppState.state.currentTime(), jid, null, null, 1, "", null, null, true);
               this.contactStore.saveContact(created);
               this.startPoll(created);

               try {
                  this.removePending(jid);
                  this.clientHandler.notifyContactAdded(jid);
               } catch (Exception e) {
               }
            } catch (PhonebookException e) {
            } catch (IOException e) {
            }

         }
      }
   }

   /**
    * Hides the contact if known and always updates the online count in background mode; store
    * errors are ignored.
    */
   public final void onRosterItemRemoved(String jid) {
      synchronized(this.contactStore) {
         try {
            Contact2 contact;
            if ((contact = this.contactStore.findContact(jid)) != null) {
               this.contactStore.hideContact(contact);
            }

            if (this.useBackground) {
               this.rosterHandler.setMode(this.contactStore.getOnlineCount());
            }
         } catch (PhonebookException e) {
         } catch (IOException e) {
         }

      }
   }

   public final boolean isLocationSupported() {
      return LocationStore.isPlatformSupported();
   }

   public final void onAccountPresenceChanged(String presenceText, String location) {
   }

   /**
    * Forwards the event to local clients unless it is type 2 for a stored entry that is not a
    * contact. In that case, when the entry's JID is the account's and its status differs, the
    * status is applied to a copy of the account and sent unless it is 3.
    */
   public final void onContactsModified(long type, long uid) {
      Contact2 contact;
      if ((contact = this.contactStore.getContact(uid)) == null || type != 2L || contact.isContact()) {
         try {
            this.clientHandler.notifyContactsModified(type, uid);
         } catch (Exception e) {
         }
      } else {
         AccountSettings account;
         if ((account = this.accountStore.copyAccount()) != null && account.getJid().equalsIgnoreCase(contact.getJid()) && account.getStatus() != contact.getStatus()) {
            account.setStatus(contact.getStatus());
            boolean sendToServer = account.getStatus() != 3;

            try {
               this.applyAccount(account, sendToServer, false);
            } catch (StatusException e) {
            } catch (Exception e) {
            }
         }
      }

   }

   /**
    * Passes the text to every connected client while holding the clients list.
    */
   public final void onText(String text) {
      YukonServer server;
      try {
         server = this.clientHandler;
         Vector clients = server.getClients();
         synchronized(clients) {
            for(int i = 0; i < clients.size(); ++i) {
               ((ChatEventHandler)clients.elementAt(i)).notifyNetworkStatusChanged(text);
            }

         }
      } catch (IOException e) {
      }
   }

   /**
    * Returns the resource last stored for the JID's uid by onMessage, or null when none is found.
    */
   private String getNickname(String jid) {
      Long uid;
      if ((uid = ContactIndex.open().getId(jid)) != null) {
         long id = uid.longValue();
         synchronized(this.pendingAlerts) {
            for(int i = 0; i < this.pendingAlerts.size(); ++i) {
               Utf8Text alert;
               if ((alert = (Utf8Text)this.pendingAlerts.elementAt(i)).timestamp == id) {
                  return alert.getText();
               }
            }
         }
      }

      return null;
   }

   /**
    * These static accessors let the helper tasks read and change the client's private state.
    */
   static WaitTask setKeepAliveTask(XmppClient client, WaitTask task) {
      client.keepAliveTask = task;
      return task;
   }

   static WaitTask getKeepAliveTask(XmppClient client) {
      return client.keepAliveTask;
   }

   static boolean setOnlineAlerts(XmppClient client, boolean onlineAlerts) {
      client.onlineAlerts = onlineAlerts;
      return onlineAlerts;
   }

   static ChatNotifier getRosterHandler(XmppClient client) {
      return client.rosterHandler;
   }

   static byte getStatusCode(XmppClient client) {
      return client.status;
   }

   static ChatManager getContactStore(XmppClient client) {
      return client.contactStore;
   }

   static XmppSession getSession(XmppClient client) {
      return client.session;
   }

   static Profile newContactInfo(String jid) {
      return createEmptyInfo(jid);
   }

   static FlightModeSetting getFlightMode(XmppClient client) {
      return client.flightMode;
   }

   static void setStatusInternal(XmppClient client, byte newStatus, boolean notify) {
      client.setState(newStatus, true);
   }

   static boolean refreshAccount(XmppClient client, AccountSettings account) {
      return client.refreshContact(account);
   }

   /**
    * Clears the reference whatever task is given and always returns null.
    */
   static PollTask clearReconnectTask(XmppClient client, PollTask task) {
      client.reconnectTask = null;
      return null;
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The unchecked cast goes unchecked at run time, so the original throwable propagates as is.
      // The RuntimeException return type only lets callers write throw sneakyThrow(e).
      throw (T) thrown;
   }
}
