/*
 * Holds the settings of one scripting run and converts them to and from java.util.Properties.
 * fromProperties parses the stored text form: numbers and flags get defaults, while source, target
 * and the two destinations are kept only as raw strings, with the matching object fields left
 * null. toProperties works the other way, starting from the object fields and turning brokers and
 * JMS destinations into prefixed strings through getTypeString and getDestinationString. Lombok's
 * @Data supplies the accessors that both directions use.
 */
package at.syvafen.scripting.delegate;

import at.syvafen.scripting.ScriptAction;

import java.util.Properties;

import lombok.Data;
import nl.queuemanager.jms.JMSBroker;
import nl.queuemanager.jms.JMSDestination;

@Data
public class ScriptConfiguration {
  /**
   * fromProperties leaves this null and keeps only sourceObjectString, so it has to be set before
   * toProperties, whose getTypeString call dereferences it; the same holds for target.
   */
  private Object source;
  private Object target;
  private String sourceObjectString;
  private String targetObjectString;
  private String sourceFolder;
  private String targetFolder;
  private int messageLimit;
  private int timeLimit;
  private ScriptAction action;
  private boolean recursive;
  private boolean testMode;
  private JMSDestination sourceDestination;
  private JMSDestination targetDestination;
  private String sourceDestinationString;
  private String targetDestinationString;

  public static final String BROKER_PREFIX = "BROKER:";
  public static final String QUEUE_PREFIX = "QUEUE:";
  public static final String TOPIC_PREFIX = "TOPIC:";

  public static ScriptConfiguration fromProperties(final Properties props) {
    final ScriptConfiguration config = new ScriptConfiguration();

    config.setSourceObjectString(props.getProperty("source"));
    config.setTargetObjectString(props.getProperty("target"));
    config.setSource(null);
    config.setTarget(null);
    config.setSourceFolder(props.getProperty("sourceFolder"));
    config.setTargetFolder(props.getProperty("targetFolder"));
    // Missing keys default to 0; a value that is not a plain integer makes Integer.parseInt throw
    // NumberFormatException.
    config.setMessageLimit(Integer.parseInt(props.getProperty("messageLimit", "0")));
    config.setTimeLimit(Integer.parseInt(props.getProperty("timeLimit", "0")));
    
    final String actionStr = props.getProperty("action");
    // An absent or empty action leaves the field null; any other text must match a ScriptAction
    // constant name exactly or valueOf throws IllegalArgumentException.
    if (actionStr != null && !actionStr.isEmpty()) {
      config.setAction(ScriptAction.valueOf(actionStr));
    }
    
    // Boolean.parseBoolean yields true only for the text true in any letter case, so a value such
    // as yes reads as false.
    config.setRecursive(Boolean.parseBoolean(props.getProperty("recursive", "false")));
    config.setTestMode(Boolean.parseBoolean(props.getProperty("testMode", "false")));
    
    final String sourceDestStr = props.getProperty("sourceDestination");
    // Only the string is kept and the JMSDestination field is set to null, so toProperties writes
    // an empty sourceDestination until that field is filled.
    if (sourceDestStr != null && !sourceDestStr.isEmpty()) {
      config.setSourceDestinationString(sourceDestStr);
      config.setSourceDestination(null);
    }
    
    final String targetDestStr = props.getProperty("targetDestination");
    if (targetDestStr != null && !targetDestStr.isEmpty()) {
      config.setTargetDestinationString(targetDestStr);
      config.setTargetDestination(null);
    }
    
    return config;
  }

  public String getDestinationString(final JMSDestination destination) {
    if(destination != null) {
      // Any type other than QUEUE gets the TOPIC prefix; a queue named orders yields QUEUE:orders,
      // and a null destination yields an empty string.
      return JMSDestination.TYPE.QUEUE.equals(destination.getType()) ? 
        QUEUE_PREFIX + destination.getName() : 
        TOPIC_PREFIX + destination.getName();
    } else {
      return "";
    }
  }

  public String getTypeString(final Object source) {
    // Only a JMSBroker gets the BROKER: prefix in front of its toString text; any other object is
    // written as its plain toString.
    return source instanceof JMSBroker ? 
        BROKER_PREFIX + source : 
        source.toString();
  }

  public Properties toProperties() {
    final Properties props = new Properties();

    props.setProperty("source", getTypeString(source));
    props.setProperty("target", getTypeString(target));
    props.setProperty("sourceFolder", sourceFolder);
    props.setProperty("targetFolder", targetFolder);
    props.setProperty("messageLimit", String.valueOf(messageLimit));
    props.setProperty("timeLimit", String.valueOf(timeLimit));
    // A null action is written as an empty string, which fromProperties reads back as no action.
    props.setProperty("action", action != null ? action.name() : "");
    props.setProperty("recursive", String.valueOf(recursive));
    props.setProperty("testMode", String.valueOf(testMode));
    // An unset destination becomes an empty value, which fromProperties skips when reading.
    props.setProperty("sourceDestination", sourceDestination != null ? getDestinationString(sourceDestination) : "");
    props.setProperty("targetDestination", targetDestination != null ? getDestinationString(targetDestination) : "");

    return props;
  }
}
