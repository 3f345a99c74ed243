/*
 * Callback interface: onStanza receives each Contact2 item and onClosed signals closing.
 */
package unnamed;

public interface StanzaListener extends Notifier {
	public abstract void onStanza(Contact2 item);
	public abstract void onClosed();
}
