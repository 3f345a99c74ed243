/*
 * Callbacks for contact changes and account presence or location updates.
 */
package unnamed;

public interface Listener {

  public void onContactsModified(long operation, long uid);

  public void onAccountPresenceChanged(String presenceText, String location);
}
