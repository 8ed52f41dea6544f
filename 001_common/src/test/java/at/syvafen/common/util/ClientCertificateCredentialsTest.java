package at.syvafen.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Path;

import nl.queuemanager.core.configuration.Configuration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientCertificateCredentialsTest {

    @Test
    void savesToAndLoadsFromAConfiguration(@TempDir Path dir) {
        Configuration section = new Configuration(dir.resolve("config.properties")).sub("credentials");
        ClientCertificateCredentials saved = new ClientCertificateCredentials();
        saved.setKeyStoreFile(new File(dir.toFile(), "client.p12"));
        saved.setKeyStorePassword("store-secret");
        saved.setPrivateKeyAlias("client");
        saved.setPrivateKeyPassword("key-secret");
        saved.saveTo(section);

        ClientCertificateCredentials loaded = new ClientCertificateCredentials()
                .loadFrom(new Configuration(dir.resolve("config.properties")).sub("credentials"));
        assertEquals(saved.getKeyStoreFile().getAbsoluteFile(), loaded.getKeyStoreFile());
        assertEquals("store-secret", loaded.getKeyStorePassword());
        assertEquals("client", loaded.getPrincipalName());
        assertEquals("key-secret", loaded.getPrivateKeyPassword());

        saved.setKeyStoreFile(null);
        saved.saveTo(section);
        assertNull(new ClientCertificateCredentials().loadFrom(section).getKeyStoreFile());
    }
}
