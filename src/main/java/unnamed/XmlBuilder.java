package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

public class XmlBuilder {

	public Stack stack = new Stack();
	public XmlBlock root = null;

	public int baseDepth = -1;

	public void pushElement(String name, int depth, Hashtable attributes, String value) {
		if (baseDepth == -1) {
			baseDepth = depth;
		}
		XmlBlock block = new XmlBlock(name);

		for (Enumeration keys = attributes.keys(); keys.hasMoreElements(); ) {
			String key = (String) keys.nextElement();
			block.setAttribute(key, (String) attributes.get(key));
		}
		block.setText(value);
		stack.addElement(block);
	}

	public void popElement(int depth) {
		XmlBlock block = (XmlBlock) stack.pop();

		if (depth > baseDepth) {
			XmlBlock last = (XmlBlock) stack.peek();
			last.addChild(block);
		}
		else {
			root = block;
		}
	}

	public XmlBlock getRoot() {
		return root;
	}
}
