package unnamed;

/**
 * Interface for objects that can be identified by a kind constant.
 */
public interface Identifiable {
    /**
     * Returns the kind identifier for this object.
     *
     * @return the kind constant
     */
    int getKind();
}
