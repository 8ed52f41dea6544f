package at.syvafen.common.util;

import java.util.Properties;

/**
 * Contract for objects whose settings are a Properties map, read and replaced whole.
 */
public interface PropertiesConnectionDescriptor {
    public Properties getProperties();

    public void setProperties(Properties properties);
}
