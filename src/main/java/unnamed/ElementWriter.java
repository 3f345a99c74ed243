package unnamed;

public final class ElementWriter extends Listener2 {
	public final void process(XmlElement r) {
		final SaslAbort rListener = new SaslAbort();
		r.getAttribute("xmlns");
		registerListener(rListener);
	}
}
