package unnamed;

public final class SuccessHandler extends Listener2 {
    public final void process(final XmlElement xmlBlock) {
        final SaslSuccess boundedValueProvider = new SaslSuccess();
        xmlBlock.getAttribute("xmlns");
        xmlBlock.getText();
        Listener2.registerListener(boundedValueProvider);
    }
}
