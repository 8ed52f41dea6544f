package nl.queuemanager;

/**
 * Stand-in for the host's plug-in entry point: the host calls initialize once the plug-in's
 * module is in its injector.
 */
public interface ConnectivityProviderPlugin {
    void initialize();
}
