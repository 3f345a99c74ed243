/*
 * Holds final copies of one account record from the account client: an id, a username, mobile and
 * email contacts with their verified flags, and a warning text. It can be built from a username
 * alone, from the children of an XML element, or from a binary stream, and equals compares it
 * field by field. Every constructor shown sets the profile fields to null, so two instances differ
 * only in the record fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Account info
 */
public final class AccountInfo {

    // Final params
    public final String username;
    final String accountId;
    final String mobile;
    final String email;
    final boolean mobileVerified;
    final boolean emailVerified;
    final String warning;

    // Other params
    private final String firstName;
    /**
     * Every constructor here sets these to null, yet equals still compares them.
     */
    private final String lastName;
    private final String nickname;
    private final Date createdAt;
    private final String country;
    private final String timezone;
    private final String language;

    /**
     * Create account info
     * @param username Username
     */
    AccountInfo(String username) {
        // Only the username is set; every other record field is null and both flags are false.
        this.username = username;
        this.accountId = null;
        this.mobile = null;
        this.email = null;
        this.mobileVerified = false;
        this.emailVerified = false;
        this.warning = null;
        this.firstName = null;
        this.lastName = null;
        this.nickname = null;
        this.createdAt = null;
        this.country = null;
        this.timezone = null;
        this.language = null;
    }

    /**
     * Create account info
     * @param root XML block
     * @param isHint Unused flag
     * @throws java.lang.IllegalArgumentException if root is null
     */
    AccountInfo(XmlElement root, boolean isHint) {
        // A null root is rejected before the first child lookup would dereference it.
        if (root == null) {
            throw new IllegalArgumentException();
        }
        // Each text field comes from the child element named after it, and the two flags come from
        // getBoolean on the matching child names.
        this.accountId = root.getChildText("accountId");
        this.username = root.getChildText("username");
        this.mobile = root.getChildText("mobile");
        this.email = root.getChildText("email");
        this.mobileVerified = root.getBoolean("mobileVerified");
        this.emailVerified = root.getBoolean("emailVerified");
        this.warning = root.getChildText("warning");
        this.firstName = null;
        this.lastName = null;
        this.nickname = null;
        this.createdAt = null;
        this.country = null;
        this.timezone = null;
        this.language = null;
    }

    /**
     * Create new instance
     * @param dis Data input stream
     * @throws java.io.IOException
     */
    AccountInfo(DataInputStream dis)
            throws IOException {
        // Reads in a fixed order: accountId, username, mobile, email, the two verified flags, then
        // warning, so the writer must use the same order; readBoolean throws EOFException if the
        // stream ends early.
        this.accountId = IoUtils.readNullableString(dis);
        this.username = IoUtils.readNullableString(dis);
        this.mobile = IoUtils.readNullableString(dis);
        this.email = IoUtils.readNullableString(dis);
        this.mobileVerified = dis.readBoolean();
        this.emailVerified = dis.readBoolean();
        this.warning = IoUtils.readNullableString(dis);
        this.firstName = null;
        this.lastName = null;
        this.nickname = null;
        this.createdAt = null;
        this.country = null;
        this.timezone = null;
        this.language = null;
    }

    /**
     * Determine if account equals another
     * @param obj Object
     * @return Equals
     */
    public final boolean equals(Object obj) {
        // Null and identity are settled first; any other AccountInfo matches only when every
        // string, the date and both flags agree.
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // The class is final, so instanceof here accepts only AccountInfo itself.
        if (obj instanceof AccountInfo) {
            AccountInfo info = (AccountInfo) obj;
            return MiscUtil.objectsEqual(this.accountId, info.accountId) &&
                   MiscUtil.objectsEqual(this.nickname, info.nickname) &&
                   MiscUtil.objectsEqual(this.createdAt, info.createdAt) &&
                   MiscUtil.objectsEqual(this.email, info.email) &&
                   MiscUtil.objectsEqual(this.country, info.country) &&
                   MiscUtil.objectsEqual(this.language, info.language) &&
                   MiscUtil.objectsEqual(this.lastName, info.lastName) &&
                   MiscUtil.objectsEqual(this.timezone, info.timezone) &&
                   MiscUtil.objectsEqual(this.mobile, info.mobile) &&
                   MiscUtil.objectsEqual(this.firstName, info.firstName) &&
                   MiscUtil.objectsEqual(this.username, info.username) &&
                   MiscUtil.objectsEqual(this.warning, info.warning) &&
                   this.emailVerified == info.emailVerified &&
                   this.mobileVerified == info.mobileVerified;
        }
        return false;
    }

}
