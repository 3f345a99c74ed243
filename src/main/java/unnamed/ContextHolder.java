/*
 * Holds nothing; its constructor accepts a VersionProvider and ignores it.
 */
package unnamed;

public final class ContextHolder
{
    public ContextHolder(VersionProvider versionProvider)
    {
    }
}
