package unnamed;

/**
 * Represents a service provider.
 */
public final class ServiceDescriptor
{
    /**
     * Service name.
     */
    public final String name;

    /**
     * Service domain.
     */
    public final String domain;
    
    public final String metadataEncoding;

    /**
     * Optional binary service metadata.
     */
    public final byte[] metadata;

    /**
     * Instantiates a <tt>ServiceDescriptor</tt> object.
     */
    public ServiceDescriptor(String name, String domain, String metadataEncoding, byte[] metadata)
    {
        // domain can be null
        if (domain != null)
        {
            LocalMsgUri.parseHost(domain);
        }

        if ((metadata != null && metadataEncoding == null) || name == null)
        {
            throw new NullPointerException("Missing metadata encoding");
        }

        if (name.length() == 0)
        {
            throw new IllegalArgumentException("Empty string parameter");
        }

        if (name.length() > 96)
        {
            throw new IllegalArgumentException("Service name too long");
        }

        this.name = name;
        this.domain = domain;
        this.metadataEncoding = metadataEncoding;
        this.metadata = metadata;
    }
}
