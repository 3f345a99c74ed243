/*
 * Holds one public string; the constructor ignores its GroupList argument.
 */
package unnamed;

public final class TextHolder {
    /**
     * The text
     */
    public String value = null;

    public TextHolder(GroupList gal) {
    }
}
