/*
 * Holds an immutable description of a service: a name, an optional provider, and optional binary
 * metadata with its encoding, all checked in the constructor.
 */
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
     * Service provider.
     */
    public final String provider;
    
    public final String metadataEncoding;

    /**
     * Optional binary service metadata.
     */
    public final byte[] metadata;

    /**
     * Instantiates a <tt>ServiceDescriptor</tt> object.
     */
    public ServiceDescriptor(String name, String provider, String metadataEncoding, byte[] metadata)
    {
        // provider can be null
        if (provider != null)
        {
            // A non-null provider is passed to LocalMsgUri.parseHost first, so any exception it
            // throws stops construction.
            LocalMsgUri.parseHost(provider);
        }

        // A null name, or metadata given without an encoding, throws NullPointerException, while
        // an encoding without metadata is allowed.
        if ((metadata != null && metadataEncoding == null) || name == null)
        {
            throw new NullPointerException("Missing metadata encoding");
        }

        if (name.length() == 0)
        {
            throw new IllegalArgumentException("Empty string parameter");
        }

        // Names of 1 to 96 characters are accepted, and a 97-character name fails here.
        if (name.length() > 96)
        {
            throw new IllegalArgumentException("Service name too long");
        }

        this.name = name;
        this.provider = provider;
        this.metadataEncoding = metadataEncoding;
        // The metadata array is stored as passed in, not copied.
        this.metadata = metadata;
    }
}
