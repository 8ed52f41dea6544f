package at.syvafen.stubs.launcher;

import at.syvafen.aws.AwsMessagingModule;
import at.syvafen.kafka.KafkaMessagingModule;
import at.syvafen.scripting.ScriptingModule;
import at.syvafen.stubs.licence.LicenceServer;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import nl.queuemanager.ui.HostModule;

/**
 * Stand-in for the host program: starts the licence stand-in and the services the named plug-in
 * needs, then the host window with that plug-in and the scripting plug-in.
 * Usage: Launcher aws|kafka
 */
public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        String plugin = args.length > 0 ? args[0] : "";
        if (!plugin.equals("aws") && !plugin.equals("kafka")) {
            System.err.println("Usage: stubs/launcher/run aws|kafka");
            System.exit(2);
        }
        List<AutoCloseable> services = new ArrayList<>();
        services.add(LicenceServer.start(LicenceServer.DEFAULT_PORT).useForLicenceLookups());
        Module pluginModule;
        if (plugin.equals("aws")) {
            services.addAll(Services.startAws());
            pluginModule = new AwsMessagingModule();
        } else {
            services.add(Services.startKafka());
            pluginModule = new KafkaMessagingModule();
        }
        Injector injector = Guice.createInjector(new HostModule(), pluginModule, new ScriptingModule());
        SwingUtilities.invokeAndWait(() -> new HostWindow(injector, plugin, services).start());
    }
}
