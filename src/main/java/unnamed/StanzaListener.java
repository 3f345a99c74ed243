package unnamed;

public interface StanzaListener extends Notifier {
	public abstract void onStanza(Info item);
	public abstract void onClosed();
}
