package nl.queuemanager.ui;

import jakarta.inject.Inject;

import java.awt.BorderLayout;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.TextMessage;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import nl.queuemanager.core.jms.BrokerDestinations;
import nl.queuemanager.core.jms.JMSDomain;
import nl.queuemanager.core.task.TaskExecutor;
import nl.queuemanager.core.tasks.TaskFactory;
import nl.queuemanager.jms.JMSBroker;
import nl.queuemanager.jms.JMSTopic;
import nl.queuemanager.jms.MetaDataProvider;
import nl.queuemanager.ui.util.MMJTable;

/**
 * Stand-in for the host's "Topic Subscriber" screen: a topic from the broker's topics or typed by
 * name; Subscribe and Stop; the received messages with their properties and metadata.
 */
public class TopicSubscriberTabPanel extends DomainTabPanel {
    private final JComboBox<Object> topicCombo = new JComboBox<>();
    private final Table<Message> received = new Table<>(
            new String[] {"Text", "Properties", "Metadata"}, (message, column) -> switch (column) {
                case 0 -> ((TextMessage) message).getText();
                case 1 -> properties(message);
                default -> message instanceof MetaDataProvider provider ? provider.getMetaData() : "";
            });
    private MessageConsumer consumer;

    @Inject
    public TopicSubscriberTabPanel(JMSDomain domain, TaskExecutor worker, TaskFactory taskFactory) {
        super("Topic Subscriber", domain, worker, taskFactory, false, true);
        topicCombo.setEditable(true);
        topicCombo.setPrototypeDisplayValue("http://127.0.0.1:9324/000000000000/a-queue-name");
        JButton subscribe = new JButton("Subscribe");
        subscribe.addActionListener(e -> subscribe());
        JButton stop = new JButton("Stop");
        stop.addActionListener(e -> run("Stopping the subscription", this::stop));
        top.add(new JLabel("Topic:"));
        top.add(topicCombo);
        top.add(subscribe);
        top.add(stop);
        MMJTable table = new MMJTable();
        table.setModel(received);
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    private static Map<String, Object> properties(Message message) throws Exception {
        Map<String, Object> properties = new LinkedHashMap<>();
        for (Object name : Collections.list(message.getPropertyNames())) {
            properties.put((String) name, message.getObjectProperty((String) name));
        }
        return properties;
    }

    private void subscribe() {
        JMSBroker broker = getBroker();
        Object chosen = topicCombo.getSelectedItem();
        if (broker == null || chosen == null || chosen.toString().isBlank()) {
            return;
        }
        run("Subscribing to " + chosen, () -> {
            stop();
            JMSTopic topic = chosen instanceof JMSTopic t ? t : domain.createTopic(broker, chosen.toString().trim());
            consumer = domain.openConsumer(topic, message -> SwingUtilities.invokeLater(() -> received.addRow(message)));
        });
    }

    private void stop() throws Exception {
        if (consumer != null) {
            consumer.close();
            consumer = null;
        }
    }

    @Override
    protected void destinationsEnumerated(BrokerDestinations found, boolean topics) {
        topicCombo.removeAllItems();
        found.getDestinations().forEach(topicCombo::addItem);
    }
}
