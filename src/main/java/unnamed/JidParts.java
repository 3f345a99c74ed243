/*
 * Holds a JID's node, domain and resource, which all start null because the constructor sets none.
 */
package unnamed;

public final class JidParts {
	public String node = null;
	public String domain = null;
	public String resource = null;

	public JidParts(GroupList groupList) {}
}
