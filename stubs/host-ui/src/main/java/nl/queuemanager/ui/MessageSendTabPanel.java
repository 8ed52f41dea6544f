package nl.queuemanager.ui;

import jakarta.inject.Inject;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.jms.TextMessage;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import nl.queuemanager.core.jms.BrokerDestinations;
import nl.queuemanager.core.jms.JMSDomain;
import nl.queuemanager.core.task.TaskExecutor;
import nl.queuemanager.core.tasks.TaskFactory;
import nl.queuemanager.jms.JMSBroker;
import nl.queuemanager.jms.JMSDestination;
import nl.queuemanager.jms.impl.MessageFactory;

/**
 * Stand-in for the host's "Message Sender" screen: a destination from the broker's queues and
 * topics, or a queue or topic typed by name; the text; properties as name=value lines, with the
 * domain's predefined property names offered; Send.
 */
public class MessageSendTabPanel extends DomainTabPanel {
    private final JComboBox<Object> destinationCombo = new JComboBox<>();
    private final JComboBox<String> typedKind = new JComboBox<>(new String[] {"Queue", "Topic"});
    private final JTextArea text = new JTextArea(8, 40);
    private final JTextArea properties = new JTextArea(4, 40);

    @Inject
    public MessageSendTabPanel(JMSDomain domain, TaskExecutor worker, TaskFactory taskFactory) {
        super("Message Sender", domain, worker, taskFactory, true, true);
        destinationCombo.setEditable(true);
        destinationCombo.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected,
                    boolean focused) {
                Object shown = value instanceof JMSDestination d ? d.getType() + ": " + d : value;
                return super.getListCellRendererComponent(list, shown, index, selected, focused);
            }
        });
        destinationCombo.setPrototypeDisplayValue("http://127.0.0.1:9324/000000000000/a-queue-name");
        top.add(new JLabel("Destination:"));
        top.add(destinationCombo);
        top.add(new JLabel("a typed name is a"));
        top.add(typedKind);

        JComboBox<String> predefined = new JComboBox<>(domain.getPredefinedPropertyNames().toArray(new String[0]));
        predefined.setVisible(predefined.getItemCount() > 0);
        JButton addProperty = new JButton("Add property");
        addProperty.addActionListener(e -> properties.append(
                (predefined.getSelectedItem() == null ? "name" : predefined.getSelectedItem()) + "=\n"));
        JButton send = new JButton("Send");
        send.addActionListener(e -> send());
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT));
        actions.add(predefined);
        actions.add(addProperty);
        actions.add(send);

        JScrollPane textPane = new JScrollPane(text);
        textPane.setBorder(BorderFactory.createTitledBorder("Text"));
        JScrollPane propertiesPane = new JScrollPane(properties);
        propertiesPane.setBorder(BorderFactory.createTitledBorder("Properties (name=value, one a line)"));
        JPanel message = new JPanel(new GridLayout(2, 1));
        message.add(textPane);
        message.add(propertiesPane);
        add(message, BorderLayout.CENTER);
        add(actions, BorderLayout.SOUTH);
    }

    private void send() {
        JMSBroker broker = getBroker();
        Object chosen = destinationCombo.getSelectedItem();
        if (broker == null || chosen == null || chosen.toString().isBlank()) {
            return;
        }
        String body = text.getText();
        String lines = properties.getText();
        run("Sending a message to " + chosen, () -> {
            JMSDestination destination = chosen instanceof JMSDestination d ? d
                    : "Queue".equals(typedKind.getSelectedItem()) ? domain.createQueue(broker, chosen.toString().trim())
                    : domain.createTopic(broker, chosen.toString().trim());
            TextMessage message = MessageFactory.createTextMessage();
            message.setText(body);
            for (String line : lines.split("\n")) {
                int eq = line.indexOf('=');
                if (eq > 0) {
                    message.setStringProperty(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
            domain.sendMessage(destination, message);
        });
    }

    @Override
    protected void destinationsEnumerated(BrokerDestinations found, boolean topics) {
        for (int i = destinationCombo.getItemCount() - 1; i >= 0; i--) {
            Object item = destinationCombo.getItemAt(i);
            if (item instanceof JMSDestination d && (d.getType() == JMSDestination.TYPE.TOPIC) == topics) {
                destinationCombo.removeItemAt(i);
            }
        }
        found.getDestinations().forEach(destinationCombo::addItem);
    }
}
