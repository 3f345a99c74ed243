/*
 * Persists a single nullable token in the store named fg_settings, loading it when constructed.
 * setToken always saves, while clearToken saves only when a token is present, so clearing twice
 * writes once. readState and writeState must stay symmetric, since together they define the stored
 * layout.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.midlet.MIDlet;

public final class SettingsStore extends PersistentState {
    SettingsStore(MIDlet midlet) {
        super("fg_settings", midlet);
        load();
    }

    public final synchronized void clearToken() {
        if (token != null) {
            token = null;
            save();
        }
    }

    public final synchronized void setToken(String tkn) {
        token = tkn;
        save();
    }

    public final synchronized String getToken() {
        return token;
    }

    public final synchronized boolean hasToken() {
        return (token != null);
    }

    protected final void readState(DataInputStream dataIn) throws IOException {
        token = IoUtils.readNullableString(dataIn);
    }

    protected final void writeState(DataOutputStream dataOut) throws IOException {
        IoUtils.writeNullableString(token, dataOut);
    }

    private String token = null;
    public static SettingsStore instance;
}
