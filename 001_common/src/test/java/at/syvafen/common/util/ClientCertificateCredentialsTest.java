/*
 * Saves credentials holding a key store file into a configuration section, then saves again with
 * the file cleared. A fresh load from that section must give no key store file, so the second save
 * has to remove the stored entry rather than keep the old one.
 */
package at.syvafen.common.util;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Path;

import nl.queuemanager.core.configuration.Configuration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientCertificateCredentialsTest {

    @Test
    void aRemovedKeyStoreIsNotLoadedBack(@TempDir Path dir) {
        Configuration section = new Configuration(dir.resolve("config.properties")).sub("credentials");
        ClientCertificateCredentials credentials = new ClientCertificateCredentials();
        credentials.setKeyStoreFile(new File(dir.toFile(), "client.p12"));
        credentials.saveTo(section);
        credentials.setKeyStoreFile(null);
        credentials.saveTo(section);
        assertNull(new ClientCertificateCredentials().loadFrom(section).getKeyStoreFile());
    }
}
