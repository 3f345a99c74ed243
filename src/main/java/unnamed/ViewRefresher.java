/*
 * Keeps exactly one of three status-bar indicators active, chosen by the connection state. An
 * indicator is made once per state the first time that state is shown. When the state drops to
 * offline, show also sets the contacts' status to 3.
 */
package unnamed;

import com.nokia.mid.ui.lcdui.Indicator;
import com.nokia.mid.ui.lcdui.IndicatorManager;

import javax.microedition.lcdui.Image;

/**
 * Shows the connection state (4 offline, 16 connecting, 8 online) in the phone's status bar
 * and, once offline, shows every contact of the phonebook offline.
 */
final class ViewRefresher implements SettingsView {
	private final XmppClient client;
	private final ChatManager contacts;
	private final Indicator[] indicators = new Indicator[3];
	private Image icon = null;
	private int state = 4;

	public ViewRefresher(XmppClient client, ChatManager contacts) {
		this.client = client;
		this.contacts = contacts;
	}

	public final synchronized void start() {
		this.state = this.client.isConnected() ? 8 : 4;
		this.refresh();
	}

	public final synchronized void stop() {
		for (int i = 0; i < this.indicators.length; i++) {
			if (this.indicators[i] != null) {
				this.indicators[i].setActive(false);
			}
		}
	}

	public final synchronized void show(Image image, int newState) {
		this.icon = image;
		// Only a change into 4 from another state counts, so repeated offline calls set the
		// contacts' status once.
		boolean wentOffline = newState == 4 && this.state != 4;
		this.state = newState;
		this.refresh();
		if (wentOffline && this.contacts != null) {
			try {
				this.contacts.setStatus(3);
			} catch (Exception e) {
			}
		}
	}

	public final synchronized void refresh() {
		// 8 maps to slot 0, 16 to slot 1, and any other state, 4 included, to slot 2. For example,
		// state 16 gets the indicator with id 3.
		int slot = this.state == 8 ? 0 : this.state == 16 ? 1 : 2;
		this.stop();
		// The icon is only used when a slot's indicator is first built. A later image does not
		// replace one that already exists.
		if (this.indicators[slot] == null) {
			Image image = this.icon;
			if (image == null) {
				image = ResourceUtil.loadImage(slot == 0 ? "/status_available.png"
						: slot == 1 ? "/status_pending.png" : "/status_offline.png");
			}
			this.indicators[slot] = new Indicator(2 + slot, image);
			IndicatorManager.getIndicatorManager().appendIndicator(this.indicators[slot], false);
		}
		this.indicators[slot].setActive(true);
	}
}
