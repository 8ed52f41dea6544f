package at.syvafen.stubs.launcher;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import nl.queuemanager.AddUITabEvent;
import nl.queuemanager.ConnectivityProviderPlugin;
import nl.queuemanager.core.jms.DomainEvent;
import nl.queuemanager.core.task.TaskExecutor;
import nl.queuemanager.core.tasks.TaskFactory;
import nl.queuemanager.ui.TabAwarePanel;
import nl.queuemanager.ui.UITab;
import nl.queuemanager.ui.settings.SettingsPanel;
import nl.queuemanager.ui.task.TaskQueuePanel;

/**
 * Stand-in for the host's main window: one tab for each AddUITabEvent, in key order, each
 * registered on the event bus and enabled in the connection states it names; a Settings menu
 * with the bound settings pages; the status bar. After a connect it enumerates the brokers.
 */
final class HostWindow {
    private final Injector injector;
    private final List<AutoCloseable> services;
    private final JFrame frame;
    private final JTabbedPane tabbedPane = new JTabbedPane();
    private final TreeMap<Integer, UITab> tabs = new TreeMap<>();
    private final EventBus eventBus;
    private UITab.ConnectionState state = UITab.ConnectionState.DISCONNECTED;
    private Component selected;

    HostWindow(Injector injector, String plugin, List<AutoCloseable> services) {
        this.injector = injector;
        this.services = services;
        this.eventBus = injector.getInstance(EventBus.class);
        frame = new JFrame("Queue manager host stand-in: " + plugin);
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        JMenuItem preferences = new JMenuItem("Preferences...");
        preferences.addActionListener(e -> showSettings());
        JMenu settings = new JMenu("Settings");
        settings.add(preferences);
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(settings);
        frame.setJMenuBar(menuBar);
        frame.add(tabbedPane, BorderLayout.CENTER);
        frame.add(injector.getInstance(TaskQueuePanel.class), BorderLayout.SOUTH);
        tabbedPane.addChangeListener(e -> tabSelected());
    }

    void start() {
        eventBus.register(this);
        injector.getInstance(ConnectivityProviderPlugin.class).initialize();
        frame.setSize(new Dimension(1200, 800));
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    @Subscribe
    public void addTab(AddUITabEvent event) {
        UITab tab = event.getTab();
        tabs.put(event.getKey(), tab);
        eventBus.register(tab);
        onEdt(() -> {
            tabbedPane.insertTab(tab.getUITabName(), null, tab.getUITabComponent(), null,
                    tabs.headMap(event.getKey()).size());
            updateTabStates();
        });
    }

    @Subscribe
    public void handleDomainEvent(DomainEvent event) {
        if (event.getId() == DomainEvent.EVENT.JMX_CONNECT || event.getId() == DomainEvent.EVENT.JMX_DISCONNECT) {
            boolean connected = event.getId() == DomainEvent.EVENT.JMX_CONNECT;
            onEdt(() -> {
                state = connected ? UITab.ConnectionState.CONNECTED : UITab.ConnectionState.DISCONNECTED;
                updateTabStates();
            });
            if (connected) {
                injector.getInstance(TaskExecutor.class).execute(injector.getInstance(TaskFactory.class).enumerateBrokers());
            }
        }
    }

    private void updateTabStates() {
        int index = 0;
        for (UITab tab : tabs.values()) {
            tabbedPane.setEnabledAt(index++, Arrays.asList(tab.getUITabEnabledStates()).contains(state));
        }
    }

    private void tabSelected() {
        if (selected instanceof TabAwarePanel previous) {
            previous.onTabDeselected();
        }
        selected = tabbedPane.getSelectedComponent();
        if (selected instanceof TabAwarePanel current) {
            current.onTabSelected();
        }
    }

    private void showSettings() {
        Set<SettingsPanel> pages = injector.getInstance(Key.get(new TypeLiteral<Set<SettingsPanel>>() { }));
        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        for (SettingsPanel page : pages) {
            page.readSettings();
            content.add(page.getUIPanel());
        }
        if (JOptionPane.showConfirmDialog(frame, new JScrollPane(content), "Settings", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            pages.forEach(SettingsPanel::saveSettings);
        }
    }

    private void close() {
        frame.dispose();
        for (AutoCloseable service : services) {
            try {
                service.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        System.exit(0);
    }

    private static void onEdt(Runnable action) {
        if (SwingUtilities.isEventDispatchThread()) {
            action.run();
        } else {
            SwingUtilities.invokeLater(action);
        }
    }
}
