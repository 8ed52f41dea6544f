package nl.queuemanager.ui.task;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import nl.queuemanager.core.jms.DomainEvent;
import nl.queuemanager.core.task.TaskEvent;

/**
 * Stand-in for the host's status bar: the task that is running, and the last task failure or
 * asynchronous error.
 */
@Singleton
public class TaskQueuePanel extends JPanel {
    private final JLabel running = new JLabel("Ready");
    private final JLabel error = new JLabel(" ");

    @Inject
    public TaskQueuePanel(EventBus eventBus) {
        super(new BorderLayout(10, 0));
        setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
        error.setForeground(Color.RED.darker());
        add(running, BorderLayout.WEST);
        add(error, BorderLayout.CENTER);
        eventBus.register(this);
    }

    public void showStatusBars(boolean visible) {
        setVisible(visible);
    }

    @Subscribe
    public void handleTaskEvent(TaskEvent event) {
        switch (event.getId()) {
            case TASK_STARTED -> show(running, "Running: " + event.getTask());
            case TASK_FINISHED -> show(running, "Ready");
            case TASK_ERROR -> show(error, "Failed: " + event.getTask() + ": " + event.getError().getMessage());
        }
    }

    @Subscribe
    public void handleDomainEvent(DomainEvent event) {
        if (event.getId() == DomainEvent.EVENT.ASYNC_ERROR) {
            Object info = event.getInfo();
            show(error, "Error: " + (info instanceof Throwable t ? t.getMessage() : info));
        }
    }

    private static void show(JLabel label, String text) {
        SwingUtilities.invokeLater(() -> {
            label.setText(text);
            label.setToolTipText(text);
        });
    }
}
