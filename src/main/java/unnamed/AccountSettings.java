package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Settings of the user's account: alert tones, roaming question, search visibility, accepting contacts,
 * idle time, auto-login and last status. Serializes itself to records and streams and looks up the stored password.
 */
public final class AccountSettings extends Contact2 {

    public static final String[] soundPaths = { "/sound_msg", "/sound_online" };

    private byte soundLevel = 1;
    private boolean askWhenRoaming = true;
    private boolean searchable = true;
    private boolean searchablePending = false;
    private boolean autoAccept = false;
    private boolean locked = false;

    private String messageSoundFile = soundPaths[0] + 0 + ".mp3";
    private byte messageSoundVolume = 5;
    private String onlineSoundFile = soundPaths[1] + 0 + ".mp3";
    private byte onlineSoundVolume = 5;

    private short idleSeconds = -1;
    private boolean autoLogin = false;
    private int lastStatus = 3;
    private String userName = null;
    private String avatarHash = null;

    public AccountSettings() {
        super();
    }

    public AccountSettings(Contact2 contact) {
        super();
        this.copyFrom(contact);
    }

    public final void setLastStatus(int lastStatus) {
        this.lastStatus = lastStatus;
    }

    public final int getLastStatus() {
        return this.lastStatus;
    }

    public final byte getSoundLevel() {
        return this.soundLevel;
    }

    public final boolean isAutoAccept() {
        return this.autoAccept;
    }

    public final void setAutoAccept(boolean enabled) {
        this.autoAccept = enabled;
    }

    public final boolean isAskWhenRoaming() {
        return this.askWhenRoaming;
    }

    public final void setAskWhenRoaming(boolean enabled) {
        this.askWhenRoaming = enabled;
    }

    public final boolean isSearchable() {
        return this.searchable;
    }

    public final void setSearchable(boolean enabled) {
        this.searchable = enabled;
    }

    public final boolean isSearchablePending() {
        return this.searchablePending;
    }

    public final void setSearchablePending(boolean enabled) {
        this.searchablePending = enabled;
    }

    public final String getMessageSoundFile() {
        return this.messageSoundFile;
    }

    public final void setMessageSoundFile(String file) {
        this.messageSoundFile = file;
    }

    public final String getOnlineSoundFile() {
        return this.onlineSoundFile;
    }

    public final void setOnlineSoundFile(String file) {
        this.onlineSoundFile = file;
    }

    public final byte getOnlineSoundVolume() {
        return this.onlineSoundVolume;
    }

    public final void setOnlineSoundVolume(byte volume) {
        this.onlineSoundVolume = volume;
    }

    public final byte getMessageSoundVolume() {
        return this.messageSoundVolume;
    }

    public final void setMessageSoundVolume(byte volume) {
        this.messageSoundVolume = volume;
    }

    public final void setIdleSeconds(short seconds) {
        this.idleSeconds = seconds;
    }

    public final short getIdleSeconds() {
        return this.idleSeconds;
    }

    public final short getIdleMinutes() {
        return this.idleSeconds > -1 ? (short)(this.idleSeconds / 60) : -1;
    }

    public final void setAutoLogin(boolean enabled) {
        this.autoLogin = enabled;
    }

    public final boolean isAutoLogin() {
        return this.autoLogin;
    }

    public final void copyFrom(AccountSettings other) {
        super.copyFrom((Contact2)other);
        this.soundLevel = other.soundLevel;
        this.askWhenRoaming = other.askWhenRoaming;
        this.searchable = other.searchable;
        this.searchablePending = other.searchablePending;
        this.autoAccept = other.autoAccept;
        this.locked = other.locked;
        this.messageSoundFile = other.messageSoundFile;
        this.messageSoundVolume = other.messageSoundVolume;
        this.onlineSoundFile = other.onlineSoundFile;
        this.onlineSoundVolume = other.onlineSoundVolume;
        this.idleSeconds = other.idleSeconds;
        this.autoLogin = other.autoLogin;
        this.userName = other.userName;
    }

    /**
     * Reads the stored password of this account.
     * @throws IllegalStateException if it cannot be read or belongs to another user.
     */
    public final String loadPassword() {
        AccountManager manager = null;
        String error;
        try {
            manager = Registry.createAccountClient((AccountListener)null);
            AccountInfo account = manager.getAccount();
            if (account == null || account.username == null) {
                error = "Unknown user name";
            } else if (!account.username.equals(this.getGlobalId())) {
                error = "Different user name";
            } else {
                return manager.getUsername();
            }
        } catch (IOException e) {
            error = "Error reading password";
        } finally {
            if (manager != null) {
                manager.stop();
            }
        }
        throw new IllegalStateException(error);
    }

    public final String getUserName() {
        if (this.userName == null) {
            this.userName = MiscUtil.generateClientName();
        }
        return this.userName;
    }

    public final void setUserName(String name) {
        this.userName = name;
    }

    public final String getAvatarHash() {
        return this.avatarHash;
    }

    public final void setAvatarHash(String hash) {
        this.avatarHash = hash;
    }

    public final void saveTo(StructWriter writer) {
        try {
            super.saveFields(writer);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            this.writeFields(output, false);
            output.flush();
            writer.writeBytes("accountData", bytes.toByteArray());
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static AccountSettings fromRecord(BinaryReader reader) {
        AccountSettings settings = null;
        Contact2 contact = Contact2.fromRecord(reader);
        if (contact != null) {
            settings = new AccountSettings(contact);
            byte[] data = (byte[])reader.readElementNamed("accountData").getValue(2);
            ByteArrayInputStream input = new ByteArrayInputStream(data);
            settings.readFields(new DataInputStream(input), false);
        }
        return settings;
    }

    private void readFields(DataInputStream input, boolean withBase) {
        try {
            if (withBase) {
                super.readState(input);
            }
            this.soundLevel = input.readByte();
            this.askWhenRoaming = input.readBoolean();
            this.searchable = input.readBoolean();
            this.searchablePending = input.readBoolean();
            this.autoAccept = input.readBoolean();
            this.locked = input.readBoolean();
            this.messageSoundFile = IoUtils.readNullableString(input);
            this.messageSoundVolume = input.readByte();
            this.onlineSoundFile = IoUtils.readNullableString(input);
            this.onlineSoundVolume = input.readByte();
            this.idleSeconds = input.readShort();
            this.autoLogin = input.readBoolean();
            this.lastStatus = input.readInt();
            this.userName = IoUtils.readNullableString(input);
            this.avatarHash = IoUtils.readNullableString(input);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public final void readState(DataInputStream input) {
        this.readFields(input, true);
    }

    private void writeFields(DataOutputStream output, boolean withBase) throws IOException {
        if (withBase) {
            super.writeState(output);
        }
        output.writeByte(this.soundLevel);
        output.writeBoolean(this.askWhenRoaming);
        output.writeBoolean(this.searchable);
        output.writeBoolean(this.searchablePending);
        output.writeBoolean(this.autoAccept);
        output.writeBoolean(this.locked);
        IoUtils.writeNullableString(this.messageSoundFile, output);
        output.writeByte(this.messageSoundVolume);
        IoUtils.writeNullableString(this.onlineSoundFile, output);
        output.writeByte(this.onlineSoundVolume);
        output.writeShort(this.idleSeconds);
        output.writeBoolean(this.autoLogin);
        output.writeInt(this.lastStatus);
        IoUtils.writeNullableString(this.userName, output);
        IoUtils.writeNullableString(this.avatarHash, output);
    }

    public final void writeState(DataOutputStream output) throws IOException {
        this.writeFields(output, true);
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
