package nl.queuemanager.ui;

import jakarta.inject.Inject;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.jms.Message;
import javax.jms.TextMessage;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import nl.queuemanager.core.jms.BrokerDestinations;
import nl.queuemanager.core.jms.JMSDomain;
import nl.queuemanager.core.task.TaskExecutor;
import nl.queuemanager.core.tasks.TaskFactory;
import nl.queuemanager.jms.JMSDestination;
import nl.queuemanager.jms.JMSQueue;
import nl.queuemanager.ui.util.MMJTable;

/**
 * Stand-in for the host's "Queues" screen: a broker's queues with their message counts; choosing
 * a queue lists its messages. Delete removes the chosen messages, Clear the whole queue, and
 * Forward moves the chosen message to another listed queue.
 */
public class QueuesTabPanel extends DomainTabPanel {
    private final Table<JMSQueue> queues = new Table<>(new String[] {"Queue", "Messages"},
            (queue, column) -> column == 0 ? queue.toString() : queue.getMessageCount());
    private final Table<Message> messages = new Table<>(new String[] {"ID", "Text"},
            (message, column) -> column == 0 ? message.getJMSMessageID() : ((TextMessage) message).getText());
    private final MMJTable queueTable = new MMJTable();
    private final MMJTable messageTable = new MMJTable();
    private final JComboBox<JMSQueue> forwardTarget = new JComboBox<>();

    @Inject
    public QueuesTabPanel(JMSDomain domain, TaskExecutor worker, TaskFactory taskFactory) {
        super("Queues", domain, worker, taskFactory, true, false);
        queueTable.setModel(queues);
        messageTable.setModel(messages);
        queueTable.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                browse();
            }
        });

        JButton refresh = new JButton("Refresh");
        refresh.addActionListener(e -> {
            if (getBroker() != null) {
                enumerate(getBroker());
            }
        });
        top.add(refresh);

        JButton delete = new JButton("Delete");
        delete.addActionListener(e -> withQueue(queue -> {
            List<Message> chosen = new ArrayList<>();
            for (int row : messageTable.getSelectedRows()) {
                chosen.add(messages.getRowItem(row));
            }
            run("Deleting " + chosen.size() + " messages from " + queue, () -> domain.deleteMessages(queue, chosen));
        }));
        JButton clear = new JButton("Clear");
        clear.addActionListener(e -> withQueue(queue ->
                run("Clearing " + queue, () -> domain.deleteMessages(List.of(queue)))));
        JButton forward = new JButton("Forward");
        forward.addActionListener(e -> withQueue(queue -> {
            JMSQueue target = (JMSQueue) forwardTarget.getSelectedItem();
            int row = messageTable.getSelectedRow();
            if (target != null && row >= 0) {
                Message message = messages.getRowItem(row);
                run("Forwarding a message from " + queue + " to " + target,
                        () -> domain.forwardMessage(queue, target, message.getJMSMessageID()));
            }
        }));
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT));
        actions.add(delete);
        actions.add(clear);
        actions.add(forward);
        actions.add(new JLabel("to"));
        actions.add(forwardTarget);

        JPanel messagePanel = new JPanel(new BorderLayout());
        JScrollPane messagePane = new JScrollPane(messageTable);
        messagePane.setPreferredSize(new Dimension(600, 250));
        messagePanel.add(messagePane, BorderLayout.CENTER);
        messagePanel.add(actions, BorderLayout.SOUTH);
        JScrollPane queuePane = new JScrollPane(queueTable);
        queuePane.setPreferredSize(new Dimension(600, 250));
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, queuePane, messagePanel);
        split.setResizeWeight(0.5);
        add(split, BorderLayout.CENTER);
    }

    private JMSQueue chosenQueue() {
        int row = queueTable.getSelectedRow();
        return row < 0 ? null : queues.getRowItem(row);
    }

    private void withQueue(Consumer<JMSQueue> action) {
        JMSQueue queue = chosenQueue();
        if (queue != null) {
            action.accept(queue);
        }
    }

    private void browse() {
        withQueue(queue -> run("Browsing " + queue, () -> {
            List<Message> found = Collections.list(domain.enumerateMessages(queue));
            SwingUtilities.invokeLater(() -> messages.setData(found));
        }));
    }

    @Override
    protected void destinationsEnumerated(BrokerDestinations found, boolean topics) {
        List<JMSQueue> listed = new ArrayList<>();
        for (JMSDestination destination : found.getDestinations()) {
            listed.add((JMSQueue) destination);
        }
        queues.setData(listed);
        messages.setData(List.of());
        forwardTarget.setModel(new DefaultComboBoxModel<>(listed.toArray(new JMSQueue[0])));
    }
}
