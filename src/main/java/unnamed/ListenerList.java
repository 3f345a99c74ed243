package unnamed;

import java.util.Vector;

public final class ListenerList
{
	public String label;

	Vector listeners;

	public ListenerList(PrivacyListQuery privacylistquery)
	{
		label = null;
		listeners = null;
	}

	public final void addListener(ConnectionState connectionstate)
	{
		if (listeners == null)
			listeners = new Vector();
		listeners.addElement(connectionstate);
	}
}
