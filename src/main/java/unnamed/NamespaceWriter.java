package unnamed;

public final class NamespaceWriter extends SaslHandler {

  public final void process(XmlElement feature) {
    IqError error = new IqError();

    feature.getAttribute("xmlns");
    feature.getText();

    reportError(error);
  }
}
