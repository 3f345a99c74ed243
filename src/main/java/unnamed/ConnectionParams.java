package unnamed;

public final class ConnectionParams {
    private Jid config = new Jid();
    private String name = null;
    private String host = null;
    private Integer port = null;
    private int protocol = -1;
    private Encrypted callback = null;
    private ConnectionParams(final String username, final String name, final String resource, final String hostAddress, final String domain, final Integer serverPort, final Encrypted credentialsCallback) {
        this.name = name;
        host = hostAddress;
        port = serverPort;
        callback = credentialsCallback;

        config.setUsername(username);
        config.setDomain(domain);
        config.setResource(resource);
    }
    public ConnectionParams(final String username, final String name, final String resource, final String hostAddress, final String domain, final int serverPort, final Encrypted credentialsCallback) {
        this(username, name, resource, hostAddress, domain, new Integer(serverPort), credentialsCallback);
    }
    public final Jid getConfig() {
        return config;
    }
    public final String getDisplayName() {
        return config.getResource();
    }
    public final void setDisplayName(final String displayName) {
        config.setResource(displayName);
    }
    public final String getName() {
        return name;
    }
    public final String getCredentials() {
        return config.getDomain();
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
    public final void enableSsl(final int authName) {
        protocol = 2;
    }
    public final Encrypted getCallback() {
        return callback;
    }
}
