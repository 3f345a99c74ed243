/*
 * Builds an XmlElement tree from a stream of start and end events tagged with nesting depth. Each
 * pushElement creates an element and stacks it. The matching popElement, innermost first, attaches
 * it to the element beneath it or, at the first element's depth, makes it the root.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

public class XmlBuilder {

	public Stack stack = new Stack();
	public XmlElement root = null;

	public int baseDepth = -1;

	/**
	 * attributes must be non-null; an empty table adds no attributes. The first call fixes
	 * baseDepth for this builder.
	 */
	public void pushElement(String name, int depth, Hashtable attributes, String value) {
		if (baseDepth == -1) {
			baseDepth = depth;
		}
		XmlElement block = new XmlElement(name);

		for (Enumeration keys = attributes.keys(); keys.hasMoreElements(); ) {
			String key = (String) keys.nextElement();
			block.setAttribute(key, (String) attributes.get(key));
		}
		block.setText(value);
		stack.addElement(block);
	}

	public void popElement(int depth) {
		XmlElement block = (XmlElement) stack.pop();

		// Example: push a at depth 1, then b at depth 2; pop(2) adds b as a child of a, and pop(1)
		// makes a the root.
		if (depth > baseDepth) {
			XmlElement last = (XmlElement) stack.peek();
			last.addChild(block);
		}
		else {
			root = block;
		}
	}

	public XmlElement getRoot() {
		return root;
	}
}
