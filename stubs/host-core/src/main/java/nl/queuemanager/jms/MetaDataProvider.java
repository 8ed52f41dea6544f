package nl.queuemanager.jms;

import java.util.Map;

/**
 * Stand-in for the host's message metadata: values the broker knows of a message beside its
 * properties.
 */
public interface MetaDataProvider {
    Map<String, Object> getMetaData();

    void setMetaData(Map<String, Object> metaData);
}
