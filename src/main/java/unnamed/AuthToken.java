/*
 * Holds an authentication token with its secret, lifetime, expiry, authentication time and level.
 * It is built either from a binary stream or from a parsed XML element. The stream form reads the
 * fields in a fixed order and stores dates as longs, where 0 means absent. The XML form fills
 * missing sections with 0 and null. Equality compares every field and counts two null dates or
 * levels as equal.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

public final class AuthToken {

    final String token;
    final String tokenSecret;
    final long ttl;
    final Date expires;
    final Date authTime;
    final String level;

    /**
     * Fields must be read in the same order the writer emitted them: token, secret, ttl, expiry,
     * auth time, level. Reordering on either side shifts every later field.
     */
    AuthToken(DataInputStream in) throws IOException {
        token = in.readUTF();
        tokenSecret = in.readUTF();
        ttl = in.readLong();
        expires = readDate(in);
        authTime = readDate(in);
        level = IoUtils.readNullableString(in);
    }

    /**
     * Without a conditions child, ttl is 0 and expires is null. Without authenticationInfo, both
     * authTime and level are null.
     */
    AuthToken(XmlElement xml) {
        if (xml == null)
            throw new IllegalArgumentException();
        XmlElement other;
        token = xml.getChildText("token");
        tokenSecret = xml.getChildText("tokenSecret");
        if ((other = xml.findChild("conditions")) != null) {
            ttl = other.getLong("ttl", 0L);
            expires = other.getDate("expires");
        } else {
            ttl = 0;
            expires = null;
        }
        if ((other = xml.findChild("authenticationInfo")) != null) {
            authTime = other.getDate("time");
            level = other.getChildText("level");
        } else {
            authTime = null;
            level = null;
        }
    }

    /**
     * A stored 0 maps back to null, so a date at exactly the epoch also reads back as null.
     */
    private static final Date readDate(DataInputStream in) throws IOException {
        final long date = in.readLong();
        return date == 0 ? null : new Date(date);
    }

    /**
     * Counterpart of readDate: null is written as 0 so the reader can restore it.
     */
    static final void writeDate(Date date, DataOutputStream out)
            throws IOException {
        if (date == null) {
            out.writeLong(0L);
        } else {
            out.writeLong(date.getTime());
        }
    }

    public final boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (obj == this)
            return true;
        if (!(obj instanceof AuthToken))
            return false;
        final AuthToken other = (AuthToken) obj;
        return token.equals(other.token) &&
                tokenSecret.equals(other.tokenSecret) &&
                ttl == other.ttl &&
                MiscUtil.objectsEqual(expires, other.expires) &&
                MiscUtil.objectsEqual(authTime, other.authTime) &&
                MiscUtil.objectsEqual(level, other.level);
    }

}
