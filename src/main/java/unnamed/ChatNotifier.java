/*
 * Shows the account's status, or a pending notice or a locked message, as text plus an icon pushed
 * through an ActiveStandbyConnection registered at construction. The pending and locked flags
 * select the display state: while either is set, the normal account line is not drawn. showNotice
 * and showLocked set those flags, and clearPending or a null account clears them. updateDisplay
 * builds the normal line from nick, display name and status, fitted to maxWidth, and drawMessage
 * sends it only while visible.
 */
package unnamed;

import com.nokia.mid.appl.yukon.Local;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;

public final class ChatNotifier implements StatusListener {

    private final XmppClient host;
    private boolean visible;
    private ActiveStandbyConnection connection;

    private String message;

    private final Font font;

    /**
     * Paired by index: a screen width found in the first array selects the layout width at the
     * same index.
     */
    private static final int[] screenWidths = {118, 220, 296};
    private static final int[] layoutWidths = {104, 195, 264};

    private int mode;
    private AccountSettings account;

    private boolean pending;
    private boolean locked;

    private int maxWidth;
    private String pendingTitle;
    private String pendingText;
    private Contact2 pendingStatus;
    /**
     * Set through setIdle; scheduleUpdate does nothing while it is false.
     */
    private boolean enabled;

    public ChatNotifier(XmppClient host) {
        this.host = host;

        visible = false;

        locked = false;

        pending = false;
        mode = 0;
        pendingStatus = null;

        account = null;

        enabled = false;

        ClientId aid = new ClientId("java", "im", "nokia");
        font = Font.getFont(0, 0, 0);

        // If creating or registering the connection fails, connection stays null and drawMessage
        // then does nothing.
        try {
            connection = ActiveStandbyConnection.create(aid.getIdentifier());
            connection.register(Local.a(148), false, this);
        } catch (Exception exception) {
        }
    }

    public final void setIdle(boolean v) {
        enabled = v;
    }

    public final void onActivated(int width) {
        visible = true;
        maxWidth = -1;

        // Maps the reported width to a layout width. For example, 220 gives 195 and then 165 after
        // the 30 deduction; 240 matches nothing and falls back to 104, giving 74.
        for (int i = 0; i < screenWidths.length; i++) {
            if (screenWidths[i] == width) {
                maxWidth = layoutWidths[i];
                break;
            }
        }

        if (maxWidth == -1) {
            maxWidth = layoutWidths[0];
        }

        maxWidth -= 30;
        // Redraws with the current account now that the width budget is known.
        setAccount(account);
    }

    public final void onDeactivated() {
        visible = false;
    }

    public final void onKeySelected(int key) {
        if (key == 1) {
            host.openActiveChat();
        }
    }

    public final boolean isVisible() {
        return visible;
    }

    private final void drawMessage(String title, String text, String iconPath) {
        if (!visible || connection == null) {
            return;
        }

        // Only the title is fitted to maxWidth; the second line is sent as given.
        message = MiscUtil.truncateWithEllipsis(title, maxWidth, font) + "\n" + text;
        String resourcePath = iconPath;
        ChatNotifier notifier = this;
        if (visible && notifier.connection != null) {
            byte[] icon = readResource(resourcePath);

            try {
                // When no icon could be read, the update is sent with no image data and no type.
                if (icon == null) {
                    notifier.connection.update(Local.a(148), false, null, null, notifier.message);
                } else {
                    notifier.connection.update(Local.a(148), false, icon, "image/png", notifier.message);
                }
            } catch (Exception ex) {
            }
        }
    }

    public final void setAccount(AccountSettings acct) {
        account = acct;
        // Clearing the account also drops any pending or locked notice, so the no-account message
        // can be shown.
        if (acct == null) {
            locked = false;
            pending = false;
        }

        updateDisplay(null);
    }

    private void updateDisplay(String overrideText) {
        // While a notice or lock is shown, account changes are not drawn; redraw or clearPending
        // brings the account line back.
        if (locked || pending) {
            return;
        }

        pendingTitle = null;
        pendingText = null;

        if (account == null) {
            drawMessage(Local.a(148), Local.a(31), "/menu_icon.png");
            return;
        }

        int state = account.getStatusType();
        // When disconnected, the mode is reset and state 3 is used. If the mode was nonzero,
        // setMode itself redraws once before this call continues.
        if (!host.isConnected()) {
            setMode(0);
            state = 3;
        }

        String subtitle = overrideText;
        String status;
        // Override text replaces the computed subtitle. Otherwise mode 1 uses its own string, and
        // any other mode is formatted into the text as a number.
        if (overrideText == null) {
            if (state == 3) {
                subtitle = Local.a(32);
            } else if (mode == 1) {
                subtitle = Local.a(100);
            } else {
                String[] fmt = new String[1];
                fmt[0] = Integer.toString(mode);
                subtitle = Local.a(97, fmt);
            }
        }

        status = account.getNick();
        // A blank nick, or state 3 or 4, shows the status text instead of the nick.
        if (status == null || status.trim().length() == 0 || state == 3 || state == 4) {
            status = Contact2.statusText(state, true);
        }

        String name = account.getDisplayName();
        String icon = Contact2.statusIcon(state, true);
        String secondLine = subtitle;
        String statusLabel = status;
        String displayName = name;
        ChatNotifier notifier = this;
        // The name gets whatever width the status label leaves; if the label alone fills maxWidth,
        // the name becomes empty.
        int avail = maxWidth - notifier.font.stringWidth(statusLabel);
        String nameLabel;
        if (avail > 0) {
            nameLabel = MiscUtil.truncateWithEllipsis(displayName, avail, notifier.font);
        } else {
            nameLabel = "";
        }

        StringBuffer sb = new StringBuffer();
        // The flag decides whether the status or the name comes first in the line.
        if (MiscUtil.isLocalFlagSet()) {
            sb.append(statusLabel).append(" - ").append(nameLabel);
        } else {
            sb.append(nameLabel).append(" - ").append(statusLabel);
        }

        notifier.drawMessage(sb.toString(), secondLine, icon);
    }

    public final void setMode(int newMode) {
        // Redraws only when the mode actually changes.
        if (newMode != mode) {
            mode = newMode;
            setAccount(account);
        }
    }

    public final void showNotice(String title, String text, Contact2 status) {
        // Ignored while locked; otherwise the notice is stored so that redraw can show it again.
        if (!locked) {
            pending = true;
            pendingTitle = title;
            pendingText = text;
            pendingStatus = status;
            drawMessage(title, text, Contact2.statusIcon(20, false));
        }
    }

    public final boolean isPending() {
        return pending;
    }

    public final Contact2 getPendingStatus() {
        return pendingStatus;
    }

    public final void showLocked(String title) {
        // A lock replaces any pending notice, and the title is kept so that redraw can show the
        // lock again.
        pending = false;
        locked = true;
        pendingTitle = title;
        pendingText = null;
        drawMessage(title, Local.a(127), Contact2.statusIcon(1, false));
    }

    public final void clearPending() {
        locked = false;
        pending = false;
        pendingTitle = null;
        pendingText = null;
        setAccount(account);
    }

    public final void scheduleUpdate(Contact2 status) {
        if (!enabled || locked || pending) {
            return;
        }

        // Each accepted call starts its own DelayedStatusThread.
        DelayedStatusThread thread = new DelayedStatusThread(this, status);
        thread.start();
    }

    public final void redraw() {
        if (locked) {
            showLocked(pendingTitle);
        } else if (pending) {
            showNotice(pendingTitle, pendingText, pendingStatus);
        } else {
            updateDisplay(null);
        }
    }

    /**
     * Any failure, including a missing resource whose stream is null, returns null; a stream that
     * was opened is always closed.
     */
    private static final byte[] readResource(String path) {
        if (path == null) {
            return null;
        }

        InputStream in = null;

        try {
            in = ChatNotifier.class.getResourceAsStream(path);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
            byte[] temp = new byte[256];
            int len;

            while ((len = in.read(temp)) != -1) {
                buffer.write(temp, 0, len);
            }

            return buffer.toByteArray();
        } catch (Exception ex) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }

        return null;
    }

    /**
     * Lets other code in the package redraw with an override subtitle, which is still skipped
     * while a notice is pending or locked.
     */
    static void refreshWith(ChatNotifier target, String text) {
        target.updateDisplay(text);
    }
}
