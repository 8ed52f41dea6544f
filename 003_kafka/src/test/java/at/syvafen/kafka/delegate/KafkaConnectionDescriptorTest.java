/*
 * Checks the Kafka connection descriptor on its own, with no broker. It covers saving to and
 * loading from a Configuration entry under the descriptor's getKey(), the Kafka client security
 * properties it derives from its SASL mechanism, authentication scheme and SSL settings, and its
 * validity rules. Two builders set up the cases used throughout: a user/password SASL descriptor
 * and a client-certificate SSL descriptor.
 */
package at.syvafen.kafka.delegate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.syvafen.common.util.ClientCertificateCredentials;
import at.syvafen.kafka.AuthenticationScheme;
import at.syvafen.kafka.KafkaSaslMechanism;

import java.io.File;
import java.nio.file.Path;
import java.util.Properties;

import nl.queuemanager.core.configuration.Configuration;
import nl.queuemanager.core.util.BasicCredentials;

import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KafkaConnectionDescriptorTest {

    /**
     * Builds a descriptor that authenticates with user "alice" and password "secret" over
     * SASL_PLAINTEXT with the given mechanism.
     */
    private static KafkaConnectionDescriptor withUser(KafkaSaslMechanism mechanism) {
        KafkaConnectionDescriptor d = new KafkaConnectionDescriptor();
        d.setConnectionMethod(KafkaConnectionMethod.AUTHENTICATION);
        d.setAuthenticationScheme(AuthenticationScheme.USER_PASSWORD);
        BasicCredentials credentials = new BasicCredentials();
        credentials.setUsername("alice");
        credentials.setPassword("secret");
        d.setCredentials(credentials);
        d.setSaslMechanism(mechanism);
        d.setSecurityProtocol(SecurityProtocol.SASL_PLAINTEXT);
        return d;
    }

    private static KafkaConnectionDescriptor withCertificate(File dir) {
        KafkaConnectionDescriptor d = new KafkaConnectionDescriptor();
        d.setConnectionMethod(KafkaConnectionMethod.AUTHENTICATION);
        d.setAuthenticationScheme(AuthenticationScheme.CLIENT_CERTIFICATE);
        d.setSecurityProtocol(SecurityProtocol.SSL);
        ClientCertificateCredentials credentials = new ClientCertificateCredentials();
        // For this file the security-properties test expects the keystore type "JKS", and for
        // trust.p12 it expects "PKCS12".
        credentials.setKeyStoreFile(new File(dir, "client.JKS"));
        credentials.setKeyStorePassword("store");
        credentials.setPrivateKeyAlias("client");
        credentials.setPrivateKeyPassword("key");
        d.setCredentials(credentials);
        return d;
    }

    @Test
    void savedConnectionsLoadBackWithTheirSecurity(@TempDir Path dir) {
        Configuration connections = new Configuration(dir.resolve("config.properties")).sub("Connections");
        KafkaConnectionDescriptor scram = withUser(KafkaSaslMechanism.SCRAM_SHA_256);
        scram.setSecurityProtocol(SecurityProtocol.SASL_SSL);
        scram.setSslChannel(true);
        scram.setTrustStoreFile(new File(dir.toFile(), "trust.p12"));
        scram.setTrustStorePassword("trust");
        scram.setClientId("client-1");
        scram.setPartition(2);
        scram.setOffset(42L);
        scram.getProperties().setProperty("max.poll.records", "10");
        // Saved under the descriptor's own key, which is also the key used to load it back.
        scram.saveTo(connections.sub(scram.getKey()));

        KafkaConnectionDescriptor loaded = new KafkaConnectionDescriptor().loadFrom(connections.sub(scram.getKey()));
        // The credentials are compared field by field here and then replaced by the original
        // object. The whole-descriptor equality below therefore does not depend on how credential
        // objects compare.
        BasicCredentials user = (BasicCredentials) loaded.getCredentials();
        assertEquals("alice", user.getUsername());
        assertEquals("secret", user.getPassword());
        loaded.setCredentials(scram.getCredentials());
        assertEquals(scram, loaded);
        assertEquals(KafkaSaslMechanism.SCRAM_SHA_256, loaded.getSaslMechanism());

        // Cleared values and a dropped scheme, saved over the same entry, stay cleared.
        scram.setClientId(null);
        scram.setPartition(null);
        scram.setOffset(null);
        scram.setConnectionMethod(KafkaConnectionMethod.DEFAULT);
        scram.setAuthenticationScheme(null);
        scram.setCredentials(null);
        scram.saveTo(connections.sub(scram.getKey()));
        // If saveTo left earlier keys in place, the loaded descriptor would still carry client-1,
        // partition 2, offset 42 and the old scheme, and would not equal the cleared one.
        assertEquals(scram, new KafkaConnectionDescriptor().loadFrom(connections.sub(scram.getKey())));

        KafkaConnectionDescriptor certificate = withCertificate(dir.toFile());
        certificate.saveTo(connections.sub(certificate.getKey()));
        ClientCertificateCredentials credentials = (ClientCertificateCredentials) new KafkaConnectionDescriptor()
                .loadFrom(connections.sub(certificate.getKey())).getCredentials();
        // The keystore path comes back as an equal File, and the three secrets come back
        // unchanged.
        assertEquals(new File(dir.toFile(), "client.JKS"), credentials.getKeyStoreFile());
        assertEquals("store", credentials.getKeyStorePassword());
        assertEquals("client", credentials.getPrivateKeyAlias());
        assertEquals("key", credentials.getPrivateKeyPassword());
    }

    @Test
    void securityPropertiesFollowTheMechanismAndScheme(@TempDir Path dir) {
        // PLAIN yields a PlainLoginModule JAAS entry with the username and password quoted inline.
        Properties plain = withUser(KafkaSaslMechanism.PLAIN).getSecurityProperties();
        assertEquals("SASL_PLAINTEXT", plain.getProperty("security.protocol"));
        assertEquals("PLAIN", plain.getProperty("sasl.mechanism"));
        assertEquals("org.apache.kafka.common.security.plain.PlainLoginModule required username=\"alice\" password=\"secret\";",
                plain.getProperty("sasl.jaas.config"));

        Properties scram = withUser(KafkaSaslMechanism.SCRAM_SHA_512).getSecurityProperties();
        // The enum constant SCRAM_SHA_512 maps to Kafka's hyphenated mechanism name.
        assertEquals("SCRAM-SHA-512", scram.getProperty("sasl.mechanism"));
        assertTrue(scram.getProperty("sasl.jaas.config").startsWith("org.apache.kafka.common.security.scram.ScramLoginModule required"));

        KafkaConnectionDescriptor certificate = withCertificate(dir.toFile());
        certificate.setSslChannel(true);
        certificate.setTrustStoreFile(new File(dir.toFile(), "trust.p12"));
        certificate.setTrustStorePassword("trust");
        // A certificate without SASL maps the keystore from the credentials and the key password
        // from the private key password. It adds truststore settings because the SSL channel is
        // on, and sets no sasl.mechanism.
        Properties ssl = certificate.getSecurityProperties();
        assertEquals("SSL", ssl.getProperty("security.protocol"));
        assertEquals("JKS", ssl.getProperty("ssl.keystore.type"));
        // The keystore location is written as an absolute path.
        assertEquals(new File(dir.toFile(), "client.JKS").getAbsolutePath(), ssl.getProperty("ssl.keystore.location"));
        assertEquals("store", ssl.getProperty("ssl.keystore.password"));
        assertEquals("key", ssl.getProperty("ssl.key.password"));
        assertEquals("PKCS12", ssl.getProperty("ssl.truststore.type"));
        assertEquals("trust", ssl.getProperty("ssl.truststore.password"));
        assertFalse(ssl.containsKey("sasl.mechanism"));

        // A user/password scheme with mechanism NONE cannot produce properties and throws instead
        // of leaving the SASL settings out.
        assertEquals("No SASL mechanism selected",
                assertThrows(IllegalStateException.class, () -> withUser(KafkaSaslMechanism.NONE).getSecurityProperties()).getMessage());
        // Turning on the SSL channel without choosing a security protocol is refused the same way.
        KafkaConnectionDescriptor sslWithoutProtocol = new KafkaConnectionDescriptor();
        sslWithoutProtocol.setSslChannel(true);
        assertEquals("SSL channel is selected but no security protocol is selected",
                assertThrows(IllegalStateException.class, sslWithoutProtocol::getSecurityProperties).getMessage());
    }

    @Test
    void anOffsetNeedsAPartition() {
        KafkaConnectionDescriptor d = new KafkaConnectionDescriptor();
        // Defaults are valid; an offset alone is not, because it needs a partition, and an empty
        // group ID makes the descriptor invalid again.
        assertTrue(d.isValid());
        d.setOffset(5L);
        assertFalse(d.isValid());
        d.setPartition(0);
        assertTrue(d.isValid());
        d.setGroupId("");
        assertFalse(d.isValid());
    }
}
