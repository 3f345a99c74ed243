package unnamed;

public final class ConnectionParams {
    private Jid jid = new Jid();
    private String password = null;
    private String host = null;
    private Integer port = null;
    /**
     * Starts at -1, and only enableSsl changes it, to 2, which is the one value toUrl checks for.
     */
    private int protocol = -1;
    private Encrypted locationSupport = null;
    private ConnectionParams(final String username, final String password, final String resource, final String hostAddress, final String domain, final Integer serverPort, final Encrypted locationSupport) {
        this.password = password;
        host = hostAddress;
        port = serverPort;
        this.locationSupport = locationSupport;

        jid.setUsername(username);
        jid.setDomain(domain);
        jid.setResource(resource);
    }
    public ConnectionParams(final String username, final String password, final String resource, final String hostAddress, final String domain, final int serverPort, final Encrypted locationSupport) {
        // The boxed port is never null on this path, so toUrl always appends the port here.
        this(username, password, resource, hostAddress, domain, new Integer(serverPort), locationSupport);
    }
    public final Jid getJid() {
        return jid;
    }
    public final String getResource() {
        return jid.getResource();
    }
    /**
     * Changes the same Jid object that getJid returns, so earlier callers see the new resource.
     */
    public final void setResource(final String resource) {
        jid.setResource(resource);
    }
    public final String getPassword() {
        return password;
    }
    public final String getDomain() {
        return jid.getDomain();
    }
    public final String toUrl() {
        final StringBuffer sb = new StringBuffer();

        if(protocol == 2) {
            sb.append("ssl://");
        } else {
            sb.append("socket://");
        }
        sb.append(host);
        if(port != null) {
            sb.append(":");
            sb.append(port.intValue());
        }
        return sb.toString();
    }
    /**
     * authName is ignored, and there is no call that switches protocol back.
     */
    public final void enableSsl(final int authName) {
        protocol = 2;
    }
    public final Encrypted getLocationSupport() {
        return locationSupport;
    }
}
