/*
 * Callback that receives one attribute name with its array of values.
 */
package unnamed;

public interface LocalStatusListener {
    void onAttributes(String attributeName, String[] attributeValues);
}
