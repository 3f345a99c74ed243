/*
 * A final class whose constructor takes a VersionProvider and keeps no state.
 */
package unnamed;

public final class DataHolder {

    public DataHolder(VersionProvider vis) {
    }
}
