/*
 * Stores a contact's thirteen fields as strings in one array that runs in step with the tag names,
 * so values[i] holds the text of tag TAGS[i]. A contact is built either from its six leading
 * fields or by reading a whole stream as UTF-8 XML and taking the text between each tag's first
 * opening and closing element. toXmlBytes writes the non-null fields back inside a contact
 * element. The numeric getters parse the stored strings on every call.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One contact of the phonebook service: its fields, and the XML of its contact_data.
 */
public final class ContactEntry {
    /**
     * The position of each name is the index of its value, and every getter and setter below uses
     * these fixed indices, so inserting a name would shift them all.
     */
    private static final String[] TAGS = {"uid", "user_name", "presence", "visibility", "contact_type",
        "messaging", "nickname", "real_name", "presence_text", "home_number", "mobile_number", "email", "url"};

    private final String[] values = new String[TAGS.length];

    /**
     * Fields 6 to 12 stay null here, so toXmlBytes leaves them out until they are set.
     */
    public ContactEntry(long uid, String username, int presence, String visibility, String contactType,
            boolean messaging) {
        values[0] = Long.toString(uid);
        values[1] = username;
        values[2] = Integer.toString(presence);
        values[3] = visibility;
        values[4] = contactType;
        values[5] = messaging ? "true" : "false";
    }

    public ContactEntry(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads one byte at a time up to end of stream; the stream is not closed here.
        for (int b = in.read(); b != -1; b = in.read()) {
            bytes.write(b);
        }
        String xml = new String(bytes.toByteArray(), "UTF-8");
        for (int i = 0; i < TAGS.length; i++) {
            // Only the first opening and first closing tag of each name are used, and a tag
            // written with attributes or self-closed is not found. Example: for uid the text
            // starts at start + 5, which is the name's 3 characters plus the two angle brackets.
            int start = xml.indexOf("<" + TAGS[i] + ">");
            int end = xml.indexOf("</" + TAGS[i] + ">");
            if (start != -1 && end > start) {
                values[i] = XmlEscaper.unescapeXml(xml.substring(start + TAGS[i].length() + 2, end));
            }
        }
        // A contact without a uid is refused because getUid parses values[0].
        if (values[0] == null) {
            throw new IOException("Contact data without uid");
        }
    }

    public final byte[] toXmlBytes() throws IOException {
        StringBuffer xml = new StringBuffer("<contact>");
        for (int i = 0; i < TAGS.length; i++) {
            if (values[i] != null) {
                xml.append('<').append(TAGS[i]).append('>').append(XmlEscaper.escapeXml(values[i]))
                    .append("</").append(TAGS[i]).append('>');
            }
        }
        // Example: uid 5 and user_name a give
        // <contact><uid>5</uid><user_name>a</user_name></contact>, written in TAGS order.
        return xml.append("</contact>").toString().getBytes("UTF-8");
    }

    /**
     * A non-numeric uid makes this throw NumberFormatException instead of returning false.
     */
    public final boolean isComplete() {
        return getUid() > 0L && values[1] != null && values[4] != null;
    }

    public final long getUid() {
        return Long.parseLong(values[0]);
    }

    public final String getUsername() {
        return values[1];
    }

    /**
     * Throws NumberFormatException when presence is null, for example on a contact that was read
     * without a presence tag.
     */
    public final long getPresence() {
        return Long.parseLong(values[2]);
    }

    public final void setPresence(int presence) {
        values[2] = Integer.toString(presence);
    }

    public final void setVisibility(String visibility) {
        values[3] = visibility;
    }

    public final String getContactType() {
        return values[4];
    }

    public final String getNickname() {
        return values[6];
    }

    public final void setNickname(String nickname) {
        values[6] = nickname;
    }

    public final String getRealName() {
        return values[7];
    }

    public final void setRealName(String realName) {
        values[7] = realName;
    }

    public final String getPresenceText() {
        return values[8];
    }

    public final void setPresenceText(String presenceText) {
        values[8] = presenceText;
    }

    public final String getHomeNumber() {
        return values[9];
    }

    public final void setHomeNumber(String homeNumber) {
        values[9] = homeNumber;
    }

    public final String getMobileNumber() {
        return values[10];
    }

    public final void setMobileNumber(String mobileNumber) {
        values[10] = mobileNumber;
    }

    public final void setEmail(String email) {
        values[11] = email;
    }

    public final void setUrl(String url) {
        values[12] = url;
    }
}
