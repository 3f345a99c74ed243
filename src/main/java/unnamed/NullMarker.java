/*
 * An empty final class with no members, usable only as a distinct type.
 */
package unnamed;

public final class NullMarker {
}
