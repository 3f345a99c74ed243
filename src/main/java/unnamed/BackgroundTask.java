/*
 * Runs one user action, chosen by a numeric code, either on a new thread or on the caller's
 * thread, while a progress indicator is shown. The actions are opening the own profile, opening a
 * contact's profile, running a search, and naming or saving a location. execute leads to doAction,
 * whose branch calls showProgress, does its work through the session, and calls checkCancelled
 * before showing any result. The finally block then hides the indicator. cancel and checkCancelled
 * share the enabled and cancelled flags: cancel works only until checkCancelled first returns
 * false, and after that the result is committed.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

public final class BackgroundTask implements Runnable {
	/**
	 * Selects the branch in doAction; any code not handled there does nothing except hide the
	 * indicator.
	 */
	private final short action;
	/**
	 * True while cancel() may still act: it starts from the cancelable argument and is cleared by
	 * checkCancelled, and also by action 82 before it shows progress.
	 */
	private boolean enabled;
	/**
	 * Set only by cancel(); once set, every later checkCancelled returns true, so a branch returns
	 * without showing its result.
	 */
	private boolean cancelled;
	private boolean visible;
	private MessengerController session;
	/**
	 * Holds what showWithIndicator returned; restoreCommand reads index 0 as the Alert and index 1
	 * as the MenuCommand on it.
	 */
	private Object[] alertItems;
	private ScreenManager display;
	/**
	 * Localized text of the indicator now shown, used as the key to dismiss it; null when no
	 * indicator is up.
	 */
	private String pendingMessage;
	
	/**
	 * Same as the three-argument form with cancelable set to true.
	 */
	public BackgroundTask(MessengerController session, short action) {
		this(session, action, true);
	}
	
	public BackgroundTask(MessengerController session, short action, boolean cancelable) {
		this.action = action;
		this.enabled = cancelable;
		
		this.session = session;
		this.visible = true;
		this.display = ScreenManager.getInstance();
		this.pendingMessage = null;
	}
	
	/**
	 * With background true, run() executes on a new thread; otherwise doAction runs inline while
	 * this monitor is held, so a cancel() from another thread waits until the action has finished.
	 */
	final synchronized void execute(boolean background) {
		if (background) {
			Thread t = new Thread(this);
			t.start();
		} else {
			doAction();
		}
	}
	
	/**
	 * Does not interrupt the work: the branch sees the flag at its next checkCancelled and returns
	 * without showing a result.
	 */
	final synchronized void cancel() {
		if (!isEnabled()) {
			return;
		}
		this.cancelled = true;
		if (this.visible) {
			// With an empty screen stack there is nothing to return to, so the session exits;
			// otherwise only the indicator is dismissed.
			if (this.display.peek() == null) {
				session.exit(true);
			} else {
				hideProgress();
			}
		}
	}
	
	private synchronized boolean isEnabled() {
		if (!this.enabled || this.cancelled) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns true if cancelled. Otherwise it commits the result: it swaps the cancel command on
	 * the indicator, which must happen while enabled is still true because the test reads it, and
	 * then clears enabled so later cancel() calls are ignored.
	 */
	private synchronized boolean checkCancelled() {
		boolean flag = true;
		if (!this.cancelled) {
			if (this.alertItems != null && this.enabled) {
				restoreCommand();
			}
			this.enabled = false;
			flag = false;
			return flag;
		}
		return flag;
	}
	
	public final void run() {
		doAction();
	}
	
	private void doAction() {
		BackgroundTask task = this;
		try {
			switch (this.action) {
			// Own profile. Online, a fresh profile is fetched, the cached image for the account is
			// evicted so it reloads, and an edit form is shown. Offline, the locally stored
			// profile is shown in a detail form instead.
			case 36:
				AccountSettings account = null;
				try {
					account = task.session.session.getCurrentAccount();
				} catch (StatusException e) { }
				if (account == null)
					task.session.exit(true);
				try {
					Profile profile = null;
					if (task.session.isOnline()) {
						task.showProgress((short) 104);
						try {
							profile = task.session.session.fetchProfile(account
									.getGlobalId());
							if (task.checkCancelled())
								return;
							if (task.session.contactView != null)
								task.session.contactView.evictItemImage(account);
						} catch (StatusException e) { }
						if (task.checkCancelled())
							return;
						task.display.show(new ProfileEditForm(account,
								profile), true);
					} else {
						Profile ownProfile = account.loadProfile();
						task.display.show(new ContactDetailForm(account, ownProfile,
								false), true);
					}
				} catch (Exception e) {
					// This call also commits, so an error alert replaces the indicator only when
					// the user has not cancelled.
					if (!task.checkCancelled())
						task.display.showAlert(70,
								AlertType.ERROR);
					return;
				}
				return;
			// Contact profile. The contact is the selection on the main canvas, the first result
			// of a filterable list, or the session's pending contact when the stack is empty; any
			// other screen on top ends the action.
			case 25:
				Displayable screen = task.display.peek();
				Contact2 contact = null;
				if (!(screen instanceof MainCanvas)) {
					if (screen instanceof FilterableListForm)
						contact = (Contact2) ((FilterableListForm) screen)
								.getModel().getResultElements().nextElement();
					else if (screen == null)
						contact = task.session.pendingContact;
					else
						return;
				} else {
					contact = ((MainCanvas) screen)
							.getSelectedContact();
				}
				if (contact == null)
					task.session.exit(true);
				try {
					Profile contactProfile = null;
					boolean online = false;
					// The assignment records the online state, which is passed on to the detail
					// form.
					if (online = task.session.isOnline()) {
						try {
							task.showProgress((short) 104);
							contactProfile = task.session.session
									.fetchProfile(contact.getGlobalId());
							if (task.checkCancelled())
								return;
							if (task.session.contactView != null)
								task.session.contactView.evictItemImage(contact);
						} catch (StatusException e) { }
					} else {
						contactProfile = contact.loadProfile();
					}
					if (task.checkCancelled())
						return;
					task.display.show(new ContactDetailForm(contact,
							contactProfile, online), true);
				} catch (Exception e) {
					if (!task.checkCancelled())
						task.display.showAlert(70,
								AlertType.ERROR);
					return;
				}
				return;
			// Search. The fields come from whichever of three screen types is on top; any other
			// screen returns at once.
			case 52:
				Displayable searchScreen = task.display.peek();
				task.showProgress((short) 186);
				Profile results[] = null;
				String errorText = null;
				SearchField searchFields[];
				if (searchScreen instanceof NameEntryForm) {
					NameEntryForm nameentryform = (NameEntryForm) searchScreen;
					int userIndex = -1;
					int anyIndex = -1;
					// Case-insensitive scan; if a name appears more than once, the last index
					// wins.
					for (int l = 0; l < nameentryform.entries.length; l++) {
						SearchField field = nameentryform.entries[l];
						if ("user".equalsIgnoreCase(field.variable)) {
							userIndex = l;
						} else if ("any".equalsIgnoreCase(field.variable))
							anyIndex = l;
					}

					SearchField searchfield = null;
					// "any" is preferred over "user": with entries [user, any], the field at index
					// 1 gets the single trimmed text typed in the input field as its only value.
					if (anyIndex >= 0)
						searchfield = nameentryform.entries[anyIndex];
					else if (userIndex >= 0)
						searchfield = nameentryform.entries[userIndex];
					if (searchfield != null) {
						Vector vector = new Vector(1);
						vector.addElement(nameentryform.inputField
								.getString().trim());
						searchfield.values = vector;
					}
					searchFields = nameentryform.entries;
				} else if (searchScreen instanceof SearchForm) {
					SearchForm searchform = (SearchForm) searchScreen;
					searchFields = searchform.getSearchFields();
				} else if (searchScreen instanceof ContactListScreen) {
					ContactListScreen contactlistscreen = (ContactListScreen) searchScreen;
					searchFields = contactlistscreen.fillFields();
				} else {
					return;
				}
				try {
					results = task.session.session.search(searchFields);
				} catch (StatusException e) {
					// A StatusException becomes localized error text through its error code, and
					// the results stay null.
					errorText = LocalStrings
							.getLocalized(e
									.toErrorCode());
				}
				if (task.checkCancelled())
					return;
				if (errorText != null) {
					task.hideProgress();
					task.display.showMessage(errorText,
							AlertType.ERROR);
					return;
				}
				// Non-empty results open a list. Null or empty results give a prompt on a contact
				// list screen and an info message elsewhere.
				if (results != null && results.length > 0) {
					ItemListScreen itemlistscreen = new ItemListScreen(
							results);
					task.display.show(itemlistscreen, true);
					return;
				}
				task.hideProgress();
				if (searchScreen instanceof ContactListScreen)
					task.display.showPromptText(LocalStrings
							.getLocalized(44), (short) 27,
							(short) 14);
				else
					task.display.showMessage(LocalStrings
							.getLocalized(155), AlertType.INFO);
				return;
			// Location name. The input form is popped first so that peek shows the list beneath
			// it: either a SelectionList on top, or an AlertSettingsList one level down. Action 82
			// renames the selected location and 81 locates the cell and saves a new user-defined
			// location.
			case 81:
			case 82:
				InputForm inputForm = (TextItem) task.display.peek();
				task.display.pop();
				String locationName = inputForm.getFieldValues()[0];
				BlockedContact location = null;
				SelectionList selectionlist = null;
				AlertSettingsList alertsettingslist = null;
				boolean failed = false;
				boolean unchanged = false;
				if (task.display.peek() instanceof SelectionList)
					selectionlist = (SelectionList) task.display
							.peek();
				else if (task.display.peekPrevious() instanceof AlertSettingsList)
					alertsettingslist = (AlertSettingsList) task.display
							.peekPrevious();
				short messageId;
				if (task.action == 82) {
					// Clearing enabled before showProgress means no cancel command is offered for
					// a rename.
					task.enabled = false;
					messageId = 184;
				} else {
					messageId = 6;
				}
				task.showProgress(messageId);
				if (task.action == 82) {
					location = selectionlist.getSelectedItem();
					// An identical name writes nothing and counts as unchanged, not failed.
					if (locationName.equals(location.name))
						unchanged = true;
					else if (LocationStore
							.updateLocationName(location,
									locationName) == -1)
						failed = true;
				} else {
					CellLocator celllocator = Registry
							.createCache(SettingsStore.instance);
					byte locateResult = celllocator.locate(true);
					// Starts at -1, so a failed locate also leaves the action marked as failed.
					byte saveResult = -1;
					if (task.checkCancelled())
						return;
					if (locateResult != -1) {
						location = new BlockedContact(
								locationName, celllocator.current());
						location.userDefined = true;
						saveResult = LocationStore.saveLocation(location);
					} else {
						failed = true;
					}
					if (saveResult == -1)
						failed = true;
				}
				// On success the sorted locations are reloaded into whichever list was found.
				if (!unchanged) {
					if (!failed && location != null) {
						Vector locations = LocationStore.loadSortedLocations();
						if (selectionlist != null) {
							selectionlist.items = locations;
							selectionlist.refresh();
						} else if (alertsettingslist != null) {
							alertsettingslist.setItems(locations);
						}
						task.hideProgress();
					}
				} else {
					task.hideProgress();
				}
				if (failed) {
					int errorId;
					if (task.action == 81)
						errorId = 71;
					else
						errorId = 69;
					task.display.showAlert(errorId,
							AlertType.ERROR);
					return;
				}
				// Reached on success or with an unchanged name; failures return above.
				task.session.session.notifyLocationsChanged();
				return;
			default:
				return;
			}
		} finally {
			// Runs on every exit path, including exceptions, so no indicator is left on screen.
			this.hideProgress();
		}
	}
	
	/**
	 * Dismisses any earlier indicator first, so only one is up at a time; command 102 is attached
	 * only while cancelling is enabled, otherwise -1 is passed.
	 */
	private synchronized void showProgress(short resId) {
		hideProgress();
		short commandId = -1;
		if (this.enabled) {
			commandId = 102;
		}
		this.pendingMessage = LocalStrings.getLocalized(resId);
		this.alertItems = this.display.showWithIndicator(
				this.pendingMessage, commandId);
	}
	
	/**
	 * Does nothing when no indicator is up, so a branch's own call followed by the finally call
	 * dismisses only once.
	 */
	private synchronized void hideProgress() {
		if (this.pendingMessage != null) {
			this.display.dismiss(this.pendingMessage);
			this.pendingMessage = null;
		}
	}
	
	/**
	 * Replaces the command at index 1 with the command built from code -1 on the shown alert.
	 */
	private synchronized void restoreCommand() {
		Alert alert = (Alert) this.alertItems[0];
		alert.removeCommand((MenuCommand) this.alertItems[1]);
		alert.addCommand(ScreenManager.createCommand((short) -1));
	}
}
