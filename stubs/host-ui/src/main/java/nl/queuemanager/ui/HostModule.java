package nl.queuemanager.ui;

import com.google.common.eventbus.EventBus;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;

import java.nio.file.Path;
import java.nio.file.Paths;

import nl.queuemanager.core.configuration.Configuration;
import nl.queuemanager.ui.settings.SettingsPanel;

/**
 * Stand-in for the host's own bindings: one event bus, the configuration kept in the given file,
 * the tab map and the settings pages that plug-ins add to.
 */
public class HostModule extends AbstractModule {
    private final Path configFile;

    public HostModule(Path configFile) {
        this.configFile = configFile;
    }

    /**
     * The configuration file named by the system property host.config, by default under the
     * user's home.
     */
    public HostModule() {
        this(Paths.get(System.getProperty("host.config",
                Paths.get(System.getProperty("user.home"), ".queuemanager-host", "config.properties").toString())));
    }

    @Override
    protected void configure() {
        bind(EventBus.class).toInstance(new EventBus("host"));
        bind(Configuration.class).toInstance(new Configuration(configFile));
        MapBinder.newMapBinder(binder(), Integer.class, UITab.class);
        Multibinder.newSetBinder(binder(), SettingsPanel.class);
    }
}
