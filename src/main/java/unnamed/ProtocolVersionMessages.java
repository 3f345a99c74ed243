/*
 * Builds and parses the binary struct messages of the Common event group and negotiates a protocol
 * version over a local message connection. parseVersionList turns a version list string into one
 * vector per base version. findCommonVersion compares two such lists. queryProtocolVersion sends
 * the local list built by buildVersionMessage and decodes the single reply with
 * parseCommonMessage. Syntax and decoding problems surface as IllegalArgumentException; failures
 * from the connection are rethrown with their own type.
 */
package unnamed;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.IOException;
import java.util.Vector;

public class ProtocolVersionMessages {
    public Vector entries;

    public ProtocolVersionMessages(RosterList list) {
        entries = null;
    }

    public ProtocolVersionMessages() {
    }

    /**
     * Build a common-error
     *
     * @param message Error message
     * @return Binary data
     */
    public static byte[] buildErrorMessage(String message) {
        // A RuntimeException while writing yields null instead of propagating, so callers must
        // check for null before sending the bytes.
        try {
            StructWriter out = new StructWriter();
            out.beginList("event");
            out.writeTypedString("name", "Common");

            out.beginList("message");
            out.writeTypedString("name", "Error");
            out.writeString("status", message);
            out.endList();

            out.endList();
            return out.toByteArray();

        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Decodes a message laid out as the builders above write it into a two-element array:
     * {"Error", status} or {"ProtocolVersion", version string}, comparing group and message names
     * case-insensitively. Any other name, a version element of the wrong type or name, or an
     * exception while reading leaves no result and ends in IllegalArgumentException. A returned
     * array is therefore never null.
     */
    public static String[] parseCommonMessage(byte[] data, int offset, int length) {
        /* Result consists of two items:
         * 1. Message type
         * 2. Error message/version list
         */
        String[] result = null;
        try {
            BinaryReader in = new BinaryReader(data, 0, length);
            in.readElementOfType("event", 14);
            String group = in.readElementNamed("name").getUri();
            if (group.equalsIgnoreCase("Common")) {

                in.readElementOfType("message", 14);
                String group2 = in.readElementNamed("name").getUri();

                if (group2.equalsIgnoreCase("Error")) {
                    String message = in.readElementNamed("status").getString();
                    result = new String[]{"Error", message};

                } else if (group2.equalsIgnoreCase("ProtocolVersion")) {
                    // The payload is accepted under either name, version or versions, covering
                    // both keys buildVersionMessage can write.
                    Element versionElement = in.readElement();
                    if (versionElement != null && versionElement.getType() == 10 &&
                            (versionElement.getName().equals("version") || versionElement.getName().equals("versions"))) {
                        String message = versionElement.getString();
                        result = new String[]{"ProtocolVersion", message};
                    }
                }
            }

            // These reads run for every group. If either throws, the catch discards a result
            // already built above.
            in.readElementOfType("message", -2);
            in.readElementOfType("event", -2);
        } catch (Exception e) {
            result = null;
        }

        if (result == null) {
            throw new IllegalArgumentException("Invalid common message");
        }

        return result;
    }

    /**
     * Returns "base.version" for the first match, searching in local list order. For each local
     * base that also appears remotely, each local version or range is tried against each remote
     * one, and within a local range the highest version inside the remote range wins. Example:
     * local "1.2,3.[1-4]" and remote "3.[2-6]" skip base 1, match base 3, try 1..4 against 2..6
     * and return "3.4". Null means no overlap.
     */
    public static String findCommonVersion(String local, String remote) {
        try {
            Vector[] local_v = parseVersionList(local);
            Vector[] remote_v = parseVersionList(remote);

            long[] resultv = null;

            for (int i = 0; i < local_v.length; i++) {
                long base = ((Long) local_v[i].elementAt(0)).longValue();

                // Try to find match from the remote list
                for (int j = 0; j < remote_v.length; j++) {
                    if (base == ((Long) remote_v[j].elementAt(0)).longValue()) {

                        Vector p1 = local_v[i];
                        Vector p2 = remote_v[j];

                        // Walk the local versions and ranges
                        for (int m = 1; m < p1.size(); m++) {
                            long p1_from = ((Long) p1.elementAt(m)).longValue();
                            long p1_to = p1_from;  // Single version unless a range follows
                            // A range is stored as from, -1, to. For [3, 1, -1, 4], the entry at
                            // m=1 is followed by -1 and 4, giving 1..4, and m then skips past
                            // both.
                            if (m < p1.size() - 2) {  // There are at least two elements left
                                if (((Long) p1.elementAt(m + 1)).longValue() == -1) {
                                    p1_to = ((Long) p1.elementAt(m + 2)).longValue();
                                    m += 2;
                                }
                            }

                            // Walk the remote versions and ranges
                            for (int n = 1; n < p2.size(); n++) {
                                long p2_from = ((Long) p2.elementAt(n)).longValue();
                                long p2_to = p2_from;  // Single version unless a range follows
                                if (n < p2.size() - 2) {  // There are at least two elements left
                                    if (((Long) p2.elementAt(n + 1)).longValue() == -1) {
                                        p2_to = ((Long) p2.elementAt(n + 2)).longValue();
                                        n += 2;
                                    }
                                }

                                // Highest local version that lies in the remote range
                                long common = -1;
                                // Takes at most one step per version in the local range. For 1..4
                                // against 2..6 it stops at 4 on the first check.
                                for (long k = p1_to; k >= p1_from; k--) {
                                    if (k >= p2_from && k <= p2_to) {
                                        common = k;
                                        break;
                                    }
                                }
                                if (common != -1) {
                                    resultv = new long[2];
                                    resultv[0] = base;
                                    resultv[1] = common;
                                    break;  // Quit n loop
                                }
                            }
                            if (resultv != null) break;  // Quit m loop
                        }
                    }
                    if (resultv != null) break; // Break j loop
                }
                if (resultv != null) break; // Break i loop
            }

            if (resultv == null) {
                return null;
            } else {
                StringBuffer buf = new StringBuffer();
                buf.append(resultv[0]);
                buf.append('.');
                buf.append(resultv[1]);
                return buf.toString();
            }
        } catch (NumberFormatException e) {
            // A bad number becomes "#2" and an out-of-range vector index becomes "#1". The
            // IllegalArgumentException that parseVersionList throws for bad syntax passes through
            // unchanged.
            throw new IllegalArgumentException("Invalid version list syntax (#2)");
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Invalid version list syntax (#1)");
        }
    }

    /**
     * Sends the local version list, receives one reply and returns the version it carries, or null
     * when that string is empty. A reply of any other type, such as Error, raises IOException, and
     * a null versions argument raises NullPointerException. Every throwable, checked or not,
     * leaves through rethrowUnchecked with its original type.
     */
    public static String queryProtocolVersion(LocalMessageProtocolConnection conn,
                                              String versions) {
        try {
            // Send the versions
            byte[] bytes = buildVersionMessage(versions, true);
            conn.send(bytes, 0, bytes.length);

            // Receive the response:
            LocalMessageProtocolMessage message = conn.newMessage(null);
            conn.receive(message);
            String[] parsed = parseCommonMessage(message.getData(), 0, message.getLength());
            if (parsed == null || parsed.length < 2 ||
                    !parsed[0].equalsIgnoreCase("ProtocolVersion")) {
                throw new IOException("Invalid response");
            } else {
                if (parsed[1].length() == 0) {
                    return null;
                } else {
                    return parsed[1];
                }
            }
        } catch (Throwable t) {
            // Checked exceptions such as IOException pass through unchanged
            throw rethrowUnchecked(t);
        }
    }

    /**
     * is_list picks the versions key for a list and the version key for a single version. A null
     * list raises NullPointerException, while a null single version is written as an empty string.
     */
    public static byte[] buildVersionMessage(String versions, boolean is_list) {
        if (versions == null) {
            if (is_list) {
                throw new NullPointerException();
            } else {
                versions = "";
            }
        }
        StructWriter out = new StructWriter();

        // Header
        out.beginList("event");
        out.writeTypedString("name", "Common");

        // Message
        out.beginList("message");
        out.writeTypedString("name", "ProtocolVersion");
        if (is_list) {
            out.writeString("versions", versions);
        } else {
            out.writeString("version", versions);
        }
        out.endList();

        // Footer
        out.endList();
        return out.toByteArray();
    }

    /**
     * NumberFormatException from a number too large for a long is itself an
     * IllegalArgumentException, so such input also gives false. A null string is not caught; its
     * NullPointerException propagates.
     */
    public static boolean isValidVersionList(String versions) {
        try {
            parseVersionList(versions);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Parses a version list such as "1.2,3.[1-4]" into one vector per base version:
     * the base followed by its versions, a range being stored as from, -1, to.
     */
    public static Vector[] parseVersionList(String versions) {
        // Tracing "1.2,3.[1-4]": the counting pass sees one comma outside brackets, so two slots.
        // The parse then gives vec[0] = [1, 2] and vec[1] = [3, 1, -1, 4]. A comma inside brackets
        // adds another version to the same entry.
        boolean versions_error = false;
        int count = 1;
        boolean in_range = false;
        int i;

        // Count slots in the vector
        for (i = 0; i < versions.length(); i++) {
            char ch = versions.charAt(i);
            switch (ch) {
                case ',':
                    if (!in_range) {
                        count++;
                    }
                    break;
                case '[':
                    in_range = true;
                    break;
                case ']':
                    in_range = false;
                    break;
            }
        }
        Vector[] vec = new Vector[count];

        // Start (high) and end (low) index of the current digit run
        int high = -1, low = 0;
        int len = versions.length();
        boolean expect_number = true,
                expect_range = false;
        int code = -1;
        String l = null;

        for (i = 0; i < len && !versions_error; i++) {
            char ch = versions.charAt(i);
            if (Character.isDigit(ch)) {
                if (high == -1) {
                    high = i;
                    low = i - 1;
                }
                low += 1;

            } else {
                if (expect_number) {
                    // A base must be digits followed by a dot, so an entry starting with a comma,
                    // a bracket or a bare dot sets the error.
                    if (ch != '.' || high == -1) {
                        versions_error = true;
                        break;
                    }
                    l = versions.substring(high, low + 1);
                    vec[++code] = new Vector();
                    expect_number = false;

                } else {
                    if (ch == '[') {
                        expect_range = true;

                    } else if (ch == ']') {
                        if (!expect_range || high == -1) {
                            versions_error = true;
                            break;
                        } else {
                            l = versions.substring(high, low + 1);
                            expect_range = false;
                        }

                    } else if (ch == ',') {
                        if (high > -1) {
                            l = versions.substring(high, low + 1);
                        }
                        if (!expect_range) {
                            expect_number = true;
                        }

                    } else if (ch == '-' && expect_range && high > -1) {
                        l = versions.substring(high, low + 1);
                        vec[code].addElement(new Long(Long.parseLong(l)));
                        l = null;
                        high = -1;
                        vec[code].addElement(new Long(-1));

                    } else {
                        versions_error = true;
                        break;
                    }
                }
                if (l != null) {
                    vec[code].addElement(new Long(Long.parseLong(l)));
                    l = null;
                    high = -1;  //Resets digits indices
                }
            }
        }

        // Flushes a digit run that ends the string, such as the 2 in "1.2".
        if (high > -1) {
            l = versions.substring(high, low + 1);
            vec[code].addElement(new Long(Long.parseLong(l)));
        }
        for (i = 0; i < vec.length; i++) {
            // An entry holding only its base, as in "1.", or a slot never filled, as for an empty
            // string, makes the whole list invalid.
            if (vec[i] == null || vec[i].size() <= 1) {
                versions_error = true;
                break;
            }
        }

        if (versions_error) {
            throw new IllegalArgumentException("Invalid version list syntax (#3)");
        } else {
            return vec;
        }
    }

    /**
     * Adds standard client headers to the struct.
     *
     * @param out       The struct writer
     * @param msgName   Name of the event
     * @param client_id Client identifier string
     */
    public static void addClientHeaders(StructWriter out, String msgName, String client_id) {
        // Leaves the event list open; the caller writes its own fields and then the matching
        // endList.
        out.beginList("event");
        out.writeTypedString("name", msgName);
        out.writeString("client_id", client_id);
    }

    /**
     * Throws the given throwable without the compiler checking its type.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Generic erasure makes the cast to T a no-op at run time, so thrown leaves unchanged,
        // checked or not. The RuntimeException return type lets callers write throw
        // rethrowUnchecked(t).
        throw (T) thrown;
    }

}
