package nl.queuemanager.core.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Stand-in for the host's configuration: a section with keys, values and sub-sections. All
 * sections share one store, kept in one properties file that is written on every change. Section
 * paths are joined with '/', so keys may contain dots.
 */
public class Configuration {
    private final Store store;
    private final String key;
    private final String prefix;

    /**
     * The root section of the store kept in the given file; an existing file is read first.
     */
    public Configuration(Path file) {
        this(new Store(file), "", "");
    }

    private Configuration(Store store, String key, String prefix) {
        this.store = store;
        this.key = key;
        this.prefix = prefix;
    }

    /**
     * The sub-section with the given key, which exists once a value is set in it.
     */
    public Configuration sub(String key) {
        return new Configuration(store, key, prefix + key + "/");
    }

    /**
     * This section's own key within its parent.
     */
    public String getKey() {
        return key;
    }

    /**
     * The keys of this section's sub-sections, sorted.
     */
    public List<String> listKeys() {
        TreeSet<String> keys = new TreeSet<>();
        synchronized (store) {
            for (String name : store.props.stringPropertyNames()) {
                int slash = name.indexOf('/', prefix.length());
                if (name.startsWith(prefix) && slash > 0) {
                    keys.add(name.substring(prefix.length(), slash));
                }
            }
        }
        return List.copyOf(keys);
    }

    public String getValue(String key, String def) {
        synchronized (store) {
            return store.props.getProperty(prefix + key, def);
        }
    }

    /**
     * A null value removes the key.
     */
    public void setValue(String key, String value) {
        synchronized (store) {
            if (value == null) {
                store.props.remove(prefix + key);
            } else {
                store.props.setProperty(prefix + key, value);
            }
            store.save();
        }
    }

    /**
     * Removes the value and the sub-section with the given key.
     */
    public void del(String key) {
        synchronized (store) {
            String path = prefix + key;
            store.props.stringPropertyNames().stream()
                    .filter(name -> name.equals(path) || name.startsWith(path + "/"))
                    .forEach(store.props::remove);
            store.save();
        }
    }

    private static final class Store {
        private final Path file;
        private final Properties props = new Properties();

        private Store(Path file) {
            this.file = file;
            if (Files.exists(file)) {
                try (InputStream in = Files.newInputStream(file)) {
                    props.load(in);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }

        private void save() {
            try {
                if (file.getParent() != null) {
                    Files.createDirectories(file.getParent());
                }
                try (OutputStream out = Files.newOutputStream(file)) {
                    props.store(out, "queue manager host stand-in configuration");
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
