package unnamed;

public final class NamespaceWriter extends Listener2 {

  public final void process(XmlElement feature) {
    ServerSaslResponse error = new ServerSaslResponse();

    feature.getAttribute("xmlns");
    feature.getText();

    registerListener(error);
  }
}
