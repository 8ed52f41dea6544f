/*
 * Passes the label "Kafka" and the Kafka descriptor panel to the common connection-tab layout.
 */
package at.syvafen.kafka.ui;

import at.syvafen.common.ui.ConnectionTabPanelUI;

/**
 * Layout of the "Kafka" connections tab.
 */
class KafkaConnectionTabPanelUI extends ConnectionTabPanelUI<KafkaConnectionDescriptorPanel> {
    KafkaConnectionTabPanelUI(KafkaConnectionDescriptorPanel connectionDescriptorPanel) {
        super("Kafka", connectionDescriptorPanel);
    }
}
