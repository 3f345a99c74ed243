/*
 * Base for tree nodes that write themselves out by building an XmlElement in createNode; addChild
 * collects the child nodes in a Vector created on the first call.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Vector;

public abstract class TreeNode {
   Vector children = null;
   public String name = null;

   public void write(OutputStreamWriter writer) throws IOException {
      (this.createNode()).writeTo(writer);
   }

   public abstract XmlElement createNode();

   public final void addChild(TreeNode child) {
      if (this.children == null) {
         this.children = new Vector();
      }

      this.children.addElement(child);
   }
}
