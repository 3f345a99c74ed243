package unnamed;

public final class SaslAbortHandler extends Listener2 {
	public final void process(XmlElement r) {
		final IntConstantProvider rListener = new IntConstantProvider();
		r.getAttribute("xmlns");
		registerListener(rListener);
	}
}
