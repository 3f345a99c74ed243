package unnamed;

import java.util.Hashtable;

/**
 * Stores both arguments as given, without copying, so later changes to the caller's array or table
 * show through here.
 */
public final class NameValueSet
{
	/**
	 * Public array of names that are contained within this set.
	 */
	public String[] names;
	
	/**
	 * Name value pairs.
	 */
	public Hashtable properties;
	
	
	/**
	 * Constructs the name value set.
	 * @param names the names for the values
	 */
	public NameValueSet(final String[] names)
	{
		// With no table, properties stays null and callers must check for it.
		this(names,null);
	}

	/**
	 * Constructs the name value set.
	 * @param names the names for the values
	 * @param properties associated name value pairs
	 */
	public NameValueSet(final String[] names, final Hashtable properties)
	{
		this.names = null;
		this.properties = null;
		
		this.names = names;
		this.properties = properties;
	}
}
