package unnamed;

/**
 * Client identifier built from the delivery type, application name and vendor name.
 */
public final class ClientId {

	/**
	 * Holds full identifier (limited number of chars).
	 */
	private final String identifier;

	/**
	 * @param  providedWith one of java, flash or native
	 * @param  appName name of the application
	 * @param  vendorName name of the vendor
	 */
	public ClientId(
		String providedWith,
		String appName,
		String vendorName
		)
		{
			/*
			 * Do parameter checks.
			 */
			if (providedWith == null) {
				Log.error("[ClientId.ClientId] providedWith=null");
				throw new NullPointerException ("ClientId(): providedWith=null");
			}

			if (appName == null) {
				Log.error("[ClientId.ClientId] appName=null");
				throw new NullPointerException ("ClientId(): appName=null");
			}

			if (vendorName == null) {
				Log.error("[ClientId.ClientId] vendorName=null");
				throw new NullPointerException ("ClientId(): vendorName=null");
			}

			if 	(
					!providedWith.equals("java")
					&& !providedWith.equals("flash")
					&& !providedWith.equals("native")
				) {
				Log.error("[ClientId.ClientId] bad providedWith parameter");
				throw new IllegalArgumentException ("ClientId(): bad providedWith parameter");
			}

			if (appName.length() == 0) {
				Log.error("[ClientId.ClientId] appName is empty string");
				throw new IllegalArgumentException ("ClientId(): appName is empty string");
			}

			if (vendorName.length() == 0) {
				Log.error("[ClientId.ClientId] vendorName is empty string");
				throw new IllegalArgumentException ("ClientId(): vendorName is empty string");
			}

			/*
			 * Saving parameters.
			 */
			this.identifier = new StringBuffer()
				.append(providedWith).append('/')
				.append(appName).append('/')
				.append(vendorName).toString();

			if (this.identifier.length() > 128) {
				throw new IllegalArgumentException("Client identifier too long");
			}

		}

	/**
	 * Returns the client identifier.
	 *
	 * @return client identifier.
	 */
	public final String getIdentifier() {
		return this.identifier;
	}

}
