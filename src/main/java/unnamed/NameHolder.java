/*
 * Plain holder for a single public name string, initially null.
 */
package unnamed;

public final class NameHolder {
    /**
     * The name
     */
    public String name = null;
}
