/*
 * A final class whose constructor ignores its VersionProvider argument and keeps nothing.
 */
package unnamed;

public final class CollectionNode {

    public CollectionNode(VersionProvider provider) {
    }
}
