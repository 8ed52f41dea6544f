/*
 * Chooses how a Kafka connection is configured: toString gives the display label, and the property
 * value is the form the connection descriptor stores and reads back.
 */
package at.syvafen.kafka.delegate;

public enum KafkaConnectionMethod {
  DEFAULT("Default/Custom", "0"),
  AUTHENTICATION("Authenticated", "1");

  private final String displayName;
  private final String propertyValue;

  KafkaConnectionMethod(String displayName, String value) {
    this.displayName = displayName;
    this.propertyValue = value;
  }

  @Override
  public String toString() {
    return displayName;
  }

  public String getPropertyValue() {
    return propertyValue;
  }

  /**
   * Linear search over the constants: "1" gives AUTHENTICATION, null gives null, and any unmatched
   * value throws IllegalArgumentException.
   */
  public static KafkaConnectionMethod fromPropertyValue(String propertyValue) {
    if (propertyValue == null)
      return null;

    for (KafkaConnectionMethod method : KafkaConnectionMethod.values()) {
      if (method.getPropertyValue().equals(propertyValue))
        return method;
    }
    throw new IllegalArgumentException("No enum constant with property value " + propertyValue);
  }
}
