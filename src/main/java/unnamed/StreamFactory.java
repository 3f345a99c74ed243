/*
 * Constructed from a VersionProvider, which it ignores; it holds no state.
 */
package unnamed;

public final class StreamFactory
{
    public StreamFactory(VersionProvider versionProvider) {
    }
}
