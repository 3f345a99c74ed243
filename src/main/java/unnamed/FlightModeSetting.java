/*
 * Tracks whether the cellular radio is on and follows UI language changes, through a
 * LocalStatusClient that reports status changes back to onAttributes. The constructor subscribes
 * and reads the starting radio state. Language events set the locale and repaint the notifier and
 * settings view, and a change in radio state cancels the client's pending tasks. close stops the
 * status client and drops it, and stopping clears the client's listener so later messages are
 * ignored.
 */
package unnamed;

public final class FlightModeSetting implements LocalStatusListener {

    private XmppClient screenRefresher;
    private ChatNotifier networkHandler;
    private SettingsView settingsView;
    private LocalStatusClient statusClient;
    /**
     * Defaults to true, and stays true when no status client can be opened or the first query
     * throws.
     */
    private boolean radioEnabled = true;

    public FlightModeSetting(XmppClient screenRefresher, ChatNotifier networkHandler, SettingsView settingsView) {
        this.networkHandler = networkHandler;
        this.settingsView = settingsView;
        this.screenRefresher = screenRefresher;
        this.statusClient = openStatusClient(this);
        if (this.statusClient != null) {
            try {
                String[] val;
                // getStatus returns null for keys outside the client's active set. Only KEYS_150
                // lists radio mode, so earlier versions fall back to flight mode, which is
                // inverted because flight mode on means radio off.
                if ((val = this.statusClient.getStatus(LocalStatusClient.STATUS_CELLULAR_RADIO_MODE)) == null) {
                    this.radioEnabled = !parseEnabledOrEnable(this.statusClient.getStatus(LocalStatusClient.STATUS_FLIGHT_MODE));
                } else {
                    this.radioEnabled = parseEnabled(val);
                }
            } catch (Exception e) {
            }
        }
    }

    public final void close() {
        if (this.statusClient != null) {
            this.statusClient.stop();
            this.statusClient = null;
        }
    }

    private static LocalStatusClient openStatusClient(LocalStatusListener listener) {
        LocalStatusClient c;
        try {
            (c = LocalStatusClient.create()).addListener(LocalStatusClient.STATUS_LANGUAGE, listener);
            try {
                c.addListener(LocalStatusClient.STATUS_CELLULAR_RADIO_MODE, listener);
            } catch (Exception e1) {
                try {
                    c.addListener(LocalStatusClient.STATUS_FLIGHT_MODE, listener);
                } catch (Exception e2) {
                }
            }
        } catch (Exception e) {
            c = null;
        }
        return c;
    }

    private static final boolean parseEnabled(String[] val) {
        // A missing or empty value counts as radio on. This agrees with parseEnabledOrEnable,
        // where a missing value means flight mode off.
        return ((val == null) || (val.length <= 0) || (val[0] == null)) ? true
                : LocalStatusClient.VALUE_ENABLED.equalsIgnoreCase(val[0]);
    }

    private static final boolean parseEnabledOrEnable(String[] val) {
        return ((val == null) || (val.length <= 0) || (val[0] == null)) ? false
                : (LocalStatusClient.VALUE_ENABLED.equalsIgnoreCase(val[0])
                || LocalStatusClient.VALUE_ENABLE.equalsIgnoreCase(val[0]));
    }

    public final boolean isRadioEnabled() {
        return radioEnabled;
    }

    public final void onAttributes(String name, String[] values) {
        if (name.equalsIgnoreCase(LocalStatusClient.STATUS_LANGUAGE)) {
            String newLanguage = null;
            if ((values.length > 0) && (values[0] != null)) {
                // One part gives just the language, and two parts are joined with an underscore,
                // so {"en", "GB"} becomes "en_GB". The buffer's starting capacity of 5 fits that
                // form.
                if ((values.length == 1) || (values[1] == null) || (values[1].length() == 0)) {
                    newLanguage = values[0];
                } else {
                    StringBuffer strbuf = new StringBuffer(5);
                    strbuf.append(values[0]);
                    strbuf.append('_');
                    strbuf.append(values[1]);
                    newLanguage = strbuf.toString();
                }
            }
            if (newLanguage != null) {
                LocalStrings.setLocale(newLanguage);
                if ((this.networkHandler != null) && (this.networkHandler.isVisible())) {
                    this.networkHandler.redraw();
                }
                if (this.settingsView != null) {
                    this.settingsView.refresh();
                }
            }
        } else if ((LocalStatusClient.STATUS_CELLULAR_RADIO_MODE.equalsIgnoreCase(name))
                || (LocalStatusClient.STATUS_FLIGHT_MODE.equalsIgnoreCase(name))) {
            boolean oldRadioEnabled = this.radioEnabled;
            this.radioEnabled = LocalStatusClient.STATUS_CELLULAR_RADIO_MODE.equalsIgnoreCase(name)
                    ? parseEnabled(values) : (!parseEnabledOrEnable(values));
            // Tasks are cancelled only when the state actually changes, not when the same state is
            // reported again.
            if (oldRadioEnabled != this.radioEnabled) {
                screenRefresher.cancelTasks();
            }
        }
    }
}
