/*
 * Holds an XMPP-style address as username, domain and resource. parse fills these parts by
 * splitting a string, and buildJid joins them back. Equality and hashing cover all three parts.
 */
package unnamed;

/**
 * Class implementing XMPP identifier.
 */
public final class Jid {
    private String username = null;

    private String domain = null;

    private String resource = null;

    
    public Jid() {
    }

    public final String getUsername() {
        return this.username;
    }

    public final void setUsername(String username) {
        this.username = username;
    }

    public final String getDomain() {
        return this.domain;
    }

    public final void setDomain(String domain) {
        this.domain = domain;
    }

    public final String getResource() {
        return this.resource;
    }

    public final void setResource(String resource) {
        this.resource = resource;
    }

    /**
     * Parse full or short JID.
     */
    public final void parse(String jidStr) {
        if (jidStr == null) {
            return;
        }
        // The slash is searched only after the @, so a slash before the @ is not taken as the
        // resource separator. Without an @ the search starts at index 0.
        int idxAt = jidStr.indexOf('@');
        int idxSlash = jidStr.indexOf('/', idxAt + 1);
        // Fields a branch does not assign keep their earlier values, and null input changes
        // nothing. For example, user sets username only, user@host sets username and domain,
        // user@host/res sets all three, and user/res sets username and resource.
        if (idxAt == -1 && idxSlash == -1) {
            // short user id, treat it as username
            this.username = jidStr;
        } else if (idxAt != -1) {
            this.username = jidStr.substring(0, idxAt);
            if (idxSlash != -1) {
                this.domain = jidStr.substring(idxAt + 1, idxSlash);
                this.resource = jidStr.substring(idxSlash + 1);
            } else {
                this.domain = jidStr.substring(idxAt + 1);
            }
        } else if (idxSlash != -1) {
            this.username = jidStr.substring(0, idxSlash);
            this.resource = jidStr.substring(idxSlash + 1);
        }
    }

    public final String getFullJid() {
        return buildJid(true).toString();
    }

    /**
     * @param addResource
     *          Direct indication whether resource part should be added.
     */
    public final String getJid(boolean addResource) {
        return buildJid(addResource).toString();
    }

    /**
     * Produces user, user@host or user@host/res. The domain is left out when null, and the
     * resource is added only when present and requested; getFullJid and getJid share this builder.
     */
    private StringBuffer buildJid(boolean addResource) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.username);
        if (this.domain != null) {
            buffer.append('@');
            buffer.append(this.domain);
        }
        if (this.resource != null && addResource) {
            buffer.append('/');
            buffer.append(this.resource);
        }
        return buffer;
    }

    /**
     * Debug form listing all three parts with nulls printed as null, e.g.
     * Jid[username=user,domain=host,resource=null].
     */
    public final String toString() {
        StringBuffer result = new StringBuffer();
        result.append("Jid[username=");
        result.append(this.username);
        result.append(",domain=");
        result.append(this.domain);
        result.append(",resource=");
        result.append(this.resource);
        result.append(']');
        return result.toString();
    }

    /**
     * Combines the three parts with multiplier 31, null counting as 0, over the same fields equals
     * compares, so equal Jids share a hash.
     */
    public final int hashCode() {
        int prime = 31;
        int result = 1;
        result = prime * result + (this.domain == null ? 0 : this.domain.hashCode());
        result = prime * result + (this.resource == null ? 0 : this.resource.hashCode());
        result = prime * result + (this.username == null ? 0 : this.username.hashCode());
        return result;
    }

    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // An exact class match is required, so only another Jid can be equal; each part is then
        // compared null-safely.
        if (getClass() != obj.getClass())
            return false;
        Jid other = (Jid) obj;
        if (this.domain == null) {
            if (other.domain != null)
                return false;
        } else if (!this.domain.equals(other.domain))
            return false;
        if (this.resource == null) {
            if (other.resource != null)
                return false;
        } else if (!this.resource.equals(other.resource))
            return false;
        if (this.username == null) {
            if (other.username != null)
                return false;
        } else if (!this.username.equals(other.username))
            return false;
        return true;
    }
}
