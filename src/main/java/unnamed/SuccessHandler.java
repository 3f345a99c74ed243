/*
 * Handles each element by registering a new BoundedValueProvider with Listener2, whatever the
 * element contains.
 */
package unnamed;

public final class SuccessHandler extends Listener2 {
    public final void process(final XmlElement xmlBlock) {
        final BoundedValueProvider boundedValueProvider = new BoundedValueProvider();
        xmlBlock.getAttribute("xmlns");
        xmlBlock.getText();
        Listener2.registerListener(boundedValueProvider);
    }
}
