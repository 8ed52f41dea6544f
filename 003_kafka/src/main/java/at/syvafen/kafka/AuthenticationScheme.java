package at.syvafen.kafka;

/**
 * USER_PASSWORD = 1 CLIENT_CERTIFICATE = 2
 */
public enum AuthenticationScheme {
	/**
	 * The second argument is the persisted value; changing it stops stored selections from being
	 * found again.
	 */
	USER_PASSWORD("Username/Password", "1"), CLIENT_CERTIFICATE("Client Certificate", "2");

	private final String propertyValue;
	private final String displayName;

	AuthenticationScheme(String displayName, String propertyValue) {
		this.displayName = displayName;
		this.propertyValue = propertyValue;
	}

	public String toString() {
		return displayName;
	}

	/**
	 * Method return propertyValue that can be used to persist the enum (and
	 * fetch it back later on via fromPropertyValue).
	 */
	public String getPropertyValue() {
		return propertyValue;
	}

	/**
	 * Get selection by persisted propertyValue.
	 */
	public static AuthenticationScheme fromPropertyValue(String propertyValue) {
		// A null persisted value means nothing was stored, so it yields null instead of an
		// exception.
		if (propertyValue == null) {
			return null;
		}
		for (AuthenticationScheme scheme : AuthenticationScheme.values()) {
			if (scheme.getPropertyValue().equals(propertyValue)) {
				return scheme;
			}
		}
		// Any other unmatched value fails, so stored values must match a constant's property
		// value.
		throw new IllegalArgumentException("No enum constant with property value " + propertyValue);
	}

}
