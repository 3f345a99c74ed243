/*
 * Registers a new IqError per processed feature; the xmlns and text it reads are discarded.
 */
package unnamed;

public final class NamespaceWriter extends Listener2 {

  public final void process(XmlElement feature) {
    IqError error = new IqError();

    feature.getAttribute("xmlns");
    feature.getText();

    registerListener(error);
  }
}
