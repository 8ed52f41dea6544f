package at.syvafen.kafka;

public enum KafkaSaslMechanism {
	/**
	 * The first argument is what the UI shows; the second is what gets persisted for the
	 * selection.
	 */
	NONE("None", "0"), PLAIN("PLAIN", "1"), SCRAM_SHA_256("SCRAM-SHA-256", "3"), SCRAM_SHA_512("SCRAM-SHA-512", "2");

	private final String propertyValue;
	private final String displayName;

	/**
	 * @param displayName
	 *            name shown in the UI, e.g. "PLAIN", "SCRAM-SHA-256"
	 * @param propertyValue
	 *            value used to persist the selection
	 */
	KafkaSaslMechanism(String displayName, String propertyValue) {
		this.displayName = displayName;
		this.propertyValue = propertyValue;
	}

	/**
	 * UI lists show the display name, for example "SCRAM-SHA-256" rather than SCRAM_SHA_256.
	 */
	@Override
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
	public static KafkaSaslMechanism fromPropertyValue(String propertyValue) {
		// A null persisted value means nothing was stored and yields null.
		if (propertyValue == null) {
			return null;
		}
		for (KafkaSaslMechanism scheme : KafkaSaslMechanism.values()) {
			if (scheme.getPropertyValue().equals(propertyValue)) {
				return scheme;
			}
		}
		// Values matching no constant fail instead of falling back to NONE.
		throw new IllegalArgumentException("No enum constant with property value " + propertyValue);
	}

}
