package nl.queuemanager.ui;

import com.google.common.eventbus.Subscribe;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import nl.queuemanager.core.jms.BrokerDestinations;
import nl.queuemanager.core.jms.DomainEvent;
import nl.queuemanager.core.jms.JMSDomain;
import nl.queuemanager.core.jms.JMSFeature;
import nl.queuemanager.core.task.TaskExecutor;
import nl.queuemanager.core.tasks.TaskFactory;
import nl.queuemanager.jms.JMSBroker;
import nl.queuemanager.ui.util.ListTableModel;

/**
 * Stand-in for what the host's screens share: a broker chooser filled when the brokers are
 * enumerated; choosing a broker connects to it and enumerates its destinations. Every domain call
 * runs as a task on the host's task executor. Enabled while connected.
 */
abstract class DomainTabPanel extends JPanel implements UITab {
    protected final JMSDomain domain;
    protected final JComboBox<JMSBroker> brokerCombo = new JComboBox<>();
    protected final JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
    private final TaskExecutor worker;
    private final TaskFactory taskFactory;
    private final String name;
    private final boolean wantsQueues;
    private final boolean wantsTopics;

    DomainTabPanel(String name, JMSDomain domain, TaskExecutor worker, TaskFactory taskFactory,
            boolean wantsQueues, boolean wantsTopics) {
        super(new BorderLayout(5, 5));
        this.name = name;
        this.domain = domain;
        this.worker = worker;
        this.taskFactory = taskFactory;
        this.wantsQueues = wantsQueues;
        this.wantsTopics = wantsTopics;
        top.add(new JLabel("Broker:"));
        top.add(brokerCombo);
        add(top, BorderLayout.NORTH);
        brokerCombo.addActionListener(e -> brokerChosen());
    }

    protected JMSBroker getBroker() {
        return (JMSBroker) brokerCombo.getSelectedItem();
    }

    private void brokerChosen() {
        JMSBroker broker = getBroker();
        if (broker != null) {
            worker.execute(taskFactory.connectToBroker(broker));
            enumerate(broker);
        }
    }

    protected void enumerate(JMSBroker broker) {
        if (wantsQueues && domain.isFeatureSupported(JMSFeature.DESTINATION_TYPE_QUEUE)) {
            worker.execute(taskFactory.enumerateQueues(broker, null));
        }
        if (wantsTopics && domain.isFeatureSupported(JMSFeature.DESTINATION_TYPE_TOPIC)) {
            worker.execute(taskFactory.enumerateTopics(broker, null));
        }
    }

    protected void run(String description, TaskFactory.DomainCall call) {
        worker.execute(taskFactory.task(description, call));
    }

    @Subscribe
    @SuppressWarnings("unchecked")
    public void handleDomainEvent(DomainEvent event) {
        switch (event.getId()) {
            case BROKERS_ENUMERATED -> SwingUtilities.invokeLater(() -> {
                brokerCombo.setModel(new DefaultComboBoxModel<>(((List<JMSBroker>) event.getInfo()).toArray(new JMSBroker[0])));
                brokerChosen();
            });
            case QUEUES_ENUMERATED, TOPICS_ENUMERATED -> {
                BrokerDestinations found = (BrokerDestinations) event.getInfo();
                boolean topics = event.getId() == DomainEvent.EVENT.TOPICS_ENUMERATED;
                if (found.getBroker().equals(getBroker()) && (topics ? wantsTopics : wantsQueues)) {
                    SwingUtilities.invokeLater(() -> destinationsEnumerated(found, topics));
                }
            }
            default -> {
            }
        }
    }

    /**
     * The broker's queues, or its topics, were enumerated; called on the event dispatch thread.
     */
    protected abstract void destinationsEnumerated(BrokerDestinations found, boolean topics);

    @Override
    public String getUITabName() {
        return name;
    }

    @Override
    public JComponent getUITabComponent() {
        return this;
    }

    @Override
    public ConnectionState[] getUITabEnabledStates() {
        return new ConnectionState[] { ConnectionState.CONNECTED };
    }

    /**
     * A read-only table model that shows each row item through the given column function.
     */
    static final class Table<T> extends ListTableModel<T> {
        private final Column<T> column;

        Table(String[] names, Column<T> column) {
            setColumnNames(names);
            this.column = column;
        }

        @Override
        public Object getColumnValue(T item, int columnIndex) {
            try {
                return column.value(item, columnIndex);
            } catch (Exception e) {
                return e.getMessage();
            }
        }

        @FunctionalInterface
        interface Column<T> {
            Object value(T item, int column) throws Exception;
        }
    }
}
