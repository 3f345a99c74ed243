package unnamed;

/**
 * Holds a location, identified with kind 1.
 */
public final class TypedHolder implements Identifiable {
	
	public GeoLocation payload = null;
	
	/**
	 * Default constructor
	 */
	public TypedHolder() {		
	}

	public TypedHolder(GeoLocation location) {
		this.payload = location;
	}

	public final int getKind() {
		return 1;
	}	
}
