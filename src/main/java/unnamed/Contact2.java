/*
 * Holds one roster entry's identity, names, phone numbers, presence text, location and an integer
 * status, and derives display names, status icons, localized status text and file paths from them.
 * The status is a base code from 1 to 9 with two additive flags: +10, set by setMobile and tested
 * by isAwayRange, and +20, set by setFlagTwenty and tested by isHighStatus. statusIcon, statusText
 * and getStatusType remove both flags to get back the base code. The contact is stored in two
 * forms: readState/writeState for a fixed-order stream, and saveFields/fromRecord for named
 * fields.
 */
package unnamed;

import com.nokia.mid.appl.yukon.Local;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class Contact2 implements Persistable {

    /**
     * These characters are passed, together with '#', to MiscUtil.escapeWithHash whenever a global
     * id becomes part of an avatar or details file name.
     */
    private static final char[] escapeChars = {'#', '%', '*', ',', ';', '?', '\\', '`', '|'};

    private static String newMessageIcon = "/indicator_newmessage.png"; // indicates new messages
    private static String activeChatIcon = "/indicator_activechat.png"; // indicates an active chat

    private boolean contact;
    private long uid;
    private String globalId;
    private String nick;
    private String realName;
    private String presenceText;
    private String phone;
    private String mobile;
    private String location;

    /**
     * The initial status is 3. statusText maps 3 to the same string as 2, and statusIcon falls
     * back to the offline icon for it.
     */
    private int status = 3;

    public Contact2() {}

    public Contact2(long uid, String globalId, String nick, String realName, int status, String presenceText, String phone, String mobile, boolean contact) {
        this(uid, globalId, nick, realName, status, presenceText, phone, mobile, contact, null);
    }

    private Contact2(long uid, String globalId, String nick, String realName, int status, String presenceText, String phone, String mobile, boolean contact, String location) {
        this.uid = uid;
        this.globalId = globalId;
        this.nick = nick;
        this.realName = realName;
        this.status = status;
        this.presenceText = presenceText;
        this.phone = phone;
        this.mobile = mobile;
        this.contact = contact;
        this.location = location;
    }

    /**
     * An empty string is stored as null. fromRecord and copyFrom set the field directly and do not
     * go through this step.
     */
    public final void setLocation(String location) {
        if (location != null && location.length() == 0) {
            location = null;
        }
        this.location = location;
    }

    public final String getLocation() {
        return location;
    }

    /**
     * Copies every field, including the flagged status and location, so the receiver then equals
     * the source under equals.
     */
    public final void copyFrom(Contact2 contact) {
        this.uid = contact.uid;
        this.globalId = contact.globalId;
        this.nick = contact.nick;
        this.realName = contact.realName;
        this.status = contact.status;
        this.presenceText = contact.presenceText;
        this.phone = contact.phone;
        this.mobile = contact.mobile;
        this.contact = contact.contact;
        this.location = contact.location;
    }

    public final String getStatusIcon(boolean ignoreChat) {
        return statusIcon(this.status, true);
    }

    /**
     * When ignoreChat is false, the +20 flag selects the new-message icon; failing that, the +10
     * flag selects the active-chat icon. In every other case the base code picks the icon, and
     * unknown codes get the offline icon. For example, 38 with ignoreChat false gives the
     * new-message icon.
     */
    public static String statusIcon(int status, boolean ignoreChat) {
        boolean wasFlagged = isAwayRange(status);
        boolean wasHigh = isHighStatus(status);
        // First figure out which icon to show
        String iconPath;
        if (!ignoreChat && (wasFlagged || wasHigh)) {
            if (wasHigh) {
                iconPath = newMessageIcon;
            } else {
                iconPath = activeChatIcon;
            }
        } else {
            // Use the plain status
            int plainStatus = applyTenFlag(status, false);
            plainStatus = applyTwentyFlag(plainStatus, false);
            switch (plainStatus) {
                case 8:
                    iconPath = "/status_available.png";
                    break;
                case 5:
                    iconPath = "/status_dnd.png";
                    break;
                case 6:
                    iconPath = "/status_away.png";
                    break;
                case 7:
                    iconPath = "/status_onphone.png";
                    break;
                case 4:
                    iconPath = "/status_invisible.png";
                    break;
                case 2:
                    iconPath = "/status_offline.png";
                    break;
                case 1:
                    iconPath = "/status_pending.png";
                    break;
                case 9:
                    iconPath = "/status_chatty.png";
                    break;
                default:
                    iconPath = "/status_offline.png";
                    break;
            }
        }
        return iconPath;
    }

    /**
     * Unless ignoreChat is set, any status carrying the +20 flag returns string 259 whatever its
     * base code. Otherwise the base code picks a localized string: 2 and 3 share one, and unknown
     * codes give an empty string.
     */
    public static String statusText(int status, boolean ignoreChat) {
        String statusText;

        if (ignoreChat || !isHighStatus(status)) {
            int plainStatus = applyTenFlag(status, false);
            // apply twenty flag
            plainStatus = applyTwentyFlag(plainStatus, false);
            switch (plainStatus) {
                case 8:
                    statusText = LocalStrings.getLocalized(262);
                    break;
                case 6:
                    statusText = LocalStrings.getLocalized(255);
                    break;
                case 2:
                    statusText = LocalStrings.getLocalized(261);
                    break;
                case 3:
                    statusText = LocalStrings.getLocalized(261);
                    break;
                case 5:
                    statusText = LocalStrings.getLocalized(257);
                    break;
                case 4:
                    statusText = LocalStrings.getLocalized(258);
                    break;
                case 7:
                    statusText = LocalStrings.getLocalized(263);
                    break;
                case 1:
                    statusText = LocalStrings.getLocalized(264);
                    break;
                case 9:
                    statusText = LocalStrings.getLocalized(256);
                    break;
                default:
                    statusText = "";
                    break;
            }
        } else {
            statusText = LocalStrings.getLocalized(259);
        }

        return statusText;
    }

    /**
     * Returns null when neither flag is set. The +20 flag wins when both are present.
     */
    public final String getIndicatorIcon() {
        String icon = null;

        if (isHighStatus(status)) {
            // Add either a 'new message' or 'active chat' indicator
            icon = newMessageIcon;
        } else if (isAwayRange(status)) {
            // No new messages, but a chat thread exists
            icon = activeChatIcon;
        }

        return icon;
    }

    public final void setMobile(boolean mobile) {
        status = applyTenFlag(status, mobile);
    }

    /**
     * Adds or removes 10 only when the current value disagrees with the requested state, so
     * repeated calls change nothing: 8 with flagOn gives 18, and 18 with flagOn stays 18.
     */
    private static int applyTenFlag(int statusValue, boolean flagOn) {
        if (flagOn && !isAwayRange(statusValue)) {
            statusValue += 10;
        } else if (!flagOn && isAwayRange(statusValue)) {
            statusValue -= 10;
        }
        return statusValue;
    }

    public final boolean isOnlineStatus() {
        return isAwayRange(status);
    }

    /**
     * True for 10 to 20 and for 30 upward, meaning base+10 and base+30. It is false for 21 to 29,
     * so a value carrying only the +20 flag does not count as having the +10 flag.
     */
    private static boolean isAwayRange(int statusValue) {
        return (statusValue >= 10) && ((statusValue <= 20) || (statusValue >= 30));
    }

     public final void setFlagTwenty(boolean high) {
         status = applyTwentyFlag(status, high);
     }

    /**
     * Works like applyTenFlag but with 20. Because isHighStatus is a plain threshold, 18 becomes
     * 38, and 38 stays 38.
     */
    private static int applyTwentyFlag(int statusValue, boolean isHigh) {
        if (isHigh && !isHighStatus(statusValue)) {
            statusValue += 20;
        } else if (!isHigh && isHighStatus(statusValue)) {
            statusValue -= 20;
        }
        return statusValue;
    }

    private static boolean isHighStatus(int statusValue) {
        // Use the high flag to indicate an unread chat
        return statusValue >= 20;
    }

    public final String getGlobalId() {
        return globalId;
    }

    public final String getJid() {
        return globalId;
    }

    public final void setUid(long uid) {
        this.uid = uid;
    }

    public final long getUid() {
        return uid;
    }

    public final String getNick() {
        return nick;
    }

    public final String getRealName() {
        return realName;
    }

    /**
     * Tries a non-empty nick first, then a non-empty real name, then the global id cut at its last
     * '@' (an id shaped name@domain yields name). A null globalId at that last step throws
     * NullPointerException.
     */
    public final String getDisplayName() {
        String name;

        if (nick != null && nick.length() > 0) {
            // Use a nickname
            name = nick;
        } else if (realName != null && realName.length() > 0) {
            // Use 'real' name
            name = realName;
        } else {
            // Use part of the global id before the @ domain section
            int idx = globalId.lastIndexOf('@');
            if (idx != -1) {
                name = globalId.substring(0, idx);
            } else {
                // No domain section
                name = globalId;
            }
        }

        return name;
    }

    public final int getStatus() {
        return status;
    }

    /**
     * The base code with both flags removed, the same value that statusIcon and statusText switch
     * on.
     */
    public final int getStatusType() {
        return applyTwentyFlag(applyTenFlag(status, false), false);
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public final Image getAvatarImage() {
        return ImageLoader.load(buildAvatarPath(this.globalId, "avatar-"));
    }

    /**
     * Returns null instead of failing when ImageLoader.load throws a RuntimeException.
     * getAvatarImage has no such catch.
     */
    public final Image getAvatarThumb() {
        String path = buildAvatarPath(this.globalId, "avatar-thumb-");
        Image avatar = null;

        try {
            avatar = ImageLoader.load(path);
        } catch (RuntimeException e) {}

        return avatar;
    }

    public final boolean hasAvatar() {
        String path = buildAvatarPath(this.globalId, "avatar-");
        return MiscUtil.fileExists(path);
    }

    public final String getAvatarPath() {
        return buildAvatarPath(this.globalId, "avatar-");
    }

    public final String getAvatarThumbPath() {
        return buildAvatarPath(this.globalId, "avatar-thumb-");
    }

    public static String avatarPath(String globalId) {
        return buildAvatarPath(globalId, "avatar-");
    }

    public static String avatarThumbPath(String globalId) {
        return buildAvatarPath(globalId, "avatar-thumb-");
    }

    /**
     * The path is IoUtils.defaultPrefix, then the given prefix, then the escaped id. All avatar
     * lookups and deleteAvatar go through this one builder, so their paths match.
     */
    private static final String buildAvatarPath(String globalId, String prefix) {
        StringBuffer sb = new StringBuffer();
        sb.append(IoUtils.defaultPrefix);
        sb.append(prefix);
        sb.append(escape(globalId));
        return sb.toString();
    }

    public static final String escape(String str) {
        return MiscUtil.escapeWithHash(str, escapeChars, '#');
    }

    /**
     * Returns null if the bundled image cannot be read.
     */
    public static Image getDefaultAvatar() {
        Image defaultAvatar = null;

        try {
            defaultAvatar = Image.createImage("/default_avatar.png");
        } catch (IOException e) {
        }

        return defaultAvatar;
    }

    public static void deleteAvatar(String globalId) {
        MiscUtil.deleteFile(buildAvatarPath(globalId, "avatar-"));
        MiscUtil.deleteFile(buildAvatarPath(globalId, "avatar-thumb-"));
    }

    /**
     * Replaces the status but keeps both flags from the old value. With old status 38 and new
     * status 6, setFlagTwenty turns 6 into 26 and setMobile turns 26 into 36. A flag that the new
     * value carries but the old one lacked is removed.
     */
    public final void changeStatus(int status) {
        boolean wasHigh = isHighStatus(this.status);
        boolean wasMobile = isAwayRange(this.status);

        this.status = status;
        this.setFlagTwenty(wasHigh);
        this.setMobile(wasMobile);
    }

    public final boolean isContact() {
        return contact;
    }

    public final String getPresenceText() {
        return presenceText;
    }

    /**
     * With a non-empty location, localized format 103 goes to Local.a twice: first with
     * placeholder %1U and the location, then with %0U and the presence text (null is replaced by
     * an empty string). The result is trimmed. Without a location, the raw presence text is
     * returned, possibly null.
     */
    public final String getFormattedPresence() {
        String presenceText;

        if (location != null && location.length() > 0) {
            // Format status with a location
            String format = LocalStrings.getLocalized(103);
            format = Local.a(format, "%1U", location);
            String txt;
            if (this.presenceText != null) {
                txt = this.presenceText;
            } else {
                txt = "";
            }
            presenceText = Local.a(format, "%0U", txt).trim();
        } else {
            presenceText = this.presenceText;

        }

        return presenceText;
    }

    public final void setPresenceText(String presenceText) {
        this.presenceText = presenceText;
    }

    public final String getPhone() {
        return phone;
    }

    public final String getMobile() {
        return mobile;
    }

    /**
     * The real name becomes first and last joined by one space, or whichever of them is non-empty,
     * or null when both are empty. Nick, phone and mobile are overwritten even when the profile's
     * values are null. A null profile changes nothing.
     */
    public final void applyProfile(Profile profile) {
        if (profile != null) {
            String first = profile.firstName;
            String last = profile.lastName;

            String userRealName = null;
            if (first != null && first.length() > 0) {
                userRealName = first;
            }

            if (last != null && last.length() > 0) {
                if (userRealName == null) {
                    userRealName = last;
                } else {
                    userRealName = userRealName + ' ' + last;
                }
            }

            this.realName = userRealName;
            this.nick = profile.nickname;
            this.phone = profile.phone;
            this.mobile = profile.mobile;
        }
    }

    public final boolean hasDetails() {
        return MiscUtil.fileExists(detailsPath(globalId));
    }

    /**
     * The key FileStore uses for the profile. detailsPath adds IoUtils.defaultPrefix to it, giving
     * the file that hasDetails checks and delete removes.
     */
    private static String detailsKey(String globalId) {
        return "details-" + escape(globalId);
    }

    private static String detailsPath(String globalId) {
        return IoUtils.defaultPrefix + detailsKey(globalId);
    }

    public final Profile loadProfile() {
        return loadProfileFor(this.globalId);
    }

    /**
     * The Profile class is resolved once and cached in miClass. Returns the first loaded element,
     * or null when loading fails or yields nothing.
     */
    public static Profile loadProfileFor(String globalId) {
        Vector holder = new Vector();
        boolean ok = FileStore.loadVector(IoUtils.defaultPrefix, detailsKey(globalId), holder, miClass == null ? (miClass = classForName("unnamed.Profile")) : miClass);
        Profile profile = null;
        if (ok && holder.size() > 0) {
            profile = (Profile) holder.elementAt(0);
        }
        return profile;
    }

    /**
     * Stores the profile as a one-element vector under the same key that loadProfileFor reads.
     */
    public static boolean saveProfile(String globalId, Profile profile) {
        Vector holder = new Vector();
        holder.addElement(profile);
        return FileStore.saveVector(IoUtils.defaultPrefix, detailsKey(globalId), holder);
    }

    /**
     * Removes both avatar files, the details file, and the history kept for this contact under the
     * given account's global id.
     */
    public final void delete(AccountSettings account) {
        String globalId = this.globalId;
        deleteAvatar(globalId);
        MiscUtil.deleteFile(detailsPath(globalId));
        HistoryStore.deleteHistory(account.getGlobalId(), globalId);
    }

    /**
     * The field order must match writeState exactly. Phone, mobile and location are not part of
     * this stream format and keep their current values.
     */
    public void readState(DataInputStream dataIn) throws IOException {
        this.globalId = FileStore.readString(dataIn);
        this.nick = FileStore.readString(dataIn);
        this.contact = dataIn.readBoolean();
        this.status = dataIn.readInt();
        this.presenceText = FileStore.readString(dataIn);
        this.uid = dataIn.readLong();
        this.realName = FileStore.readString(dataIn);
    }

    public void writeState(DataOutputStream dataOut) throws IOException {
        FileStore.writeString(this.globalId, dataOut);
        FileStore.writeString(this.nick, dataOut);
        dataOut.writeBoolean(this.contact);
        dataOut.writeInt(this.status);
        FileStore.writeString(this.presenceText, dataOut);
        dataOut.writeLong(this.uid);
        FileStore.writeString(this.realName, dataOut);
    }

    /**
     * Identity is the global id compared without regard to case, matching hashCode, which hashes
     * the lower-cased id. hashCode throws NullPointerException when globalId is null.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (other instanceof Contact2) {
            Contact2 otherContact = (Contact2)other;
            return otherContact.globalId.equalsIgnoreCase(this.globalId);
        } // else
        return false;
    }

    public int hashCode() {
        return globalId.toLowerCase().hashCode();
    }

    /**
     * Writes every field by name, including phone, mobile and location, which the stream format
     * leaves out. fromRecord reads the same names back.
     */
    public final void saveFields(StructWriter writer) {
        writer.writeULong("uid", this.uid);
        writer.writeUtf16String("globalId", this.globalId);
        writer.writeUtf16String("nick", this.nick);
        writer.writeUInt("status", this.status);
        writer.writeUtf16String("presenceText", this.presenceText);
        writer.writeUtf16String("phone", this.phone);
        writer.writeUtf16String("mobile", this.mobile);
        writer.writeBool("contact", this.contact);
        writer.writeUtf16String("location", this.location);
        writer.writeUtf16String("realName", this.realName);
    }

    /**
     * Returns null when uid is zero or negative, without reading the other fields. Otherwise it
     * builds the contact through the private constructor, so an empty location is kept as it is.
     */
    public static Contact2 fromRecord(BinaryReader binaryReader) {
        Contact2 contact = null;
        long uid;
        if ((uid = binaryReader.readElementNamed("uid").readInt()) > 0) {
            String globalId = binaryReader.readElementNamed("globalId").readString();
            String nick = binaryReader.readElementNamed("nick").readString();
            int status = binaryReader.readElementNamed("status").readUInt();
            String presenceText = binaryReader.readElementNamed("presenceText").readString();
            String phone = binaryReader.readElementNamed("phone").readString();
            String mobile = binaryReader.readElementNamed("mobile").readString();
            boolean contactVal = binaryReader.readElementNamed("contact").readBool();
            String location = binaryReader.readElementNamed("location").readString();
            String realName = binaryReader.readElementNamed("realName").readString();

            contact = new Contact2(uid, globalId, nick, realName,
                    status, presenceText, phone, mobile, contactVal, location);
        }
        return contact;
    }
    private static Class miClass;
    /**
     * Turns a missing class into NoClassDefFoundError, so loadProfileFor does not have to declare
     * a checked exception.
     */
    private static Class classForName(String classname) {
        try {
            return Class.forName(classname);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
