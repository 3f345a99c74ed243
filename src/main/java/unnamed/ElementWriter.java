/*
 * Registers a new IntConstantProvider listener for each processed element.
 */
package unnamed;

public final class ElementWriter extends Listener2 {
	public final void process(XmlElement r) {
		final IntConstantProvider rListener = new IntConstantProvider();
		r.getAttribute("xmlns");
		registerListener(rListener);
	}
}
