package unnamed;

/**
 * Holds a location, identified with kind 1.
 */
public final class TypedHolder implements Identifiable {
	
	public GeoLocation location = null;
	
	/**
	 * Default constructor
	 */
	public TypedHolder() {		
	}

	public TypedHolder(GeoLocation location) {
		this.location = location;
	}

	public final int getKind() {
		return 1;
	}	
}
