/*
 * Holds client-certificate settings (a key store file, its password, a private key alias and that
 * key's password) and writes them to or reads them from a Configuration under four fixed keys.
 * saveTo and loadFrom use the same keys, so values saved by one are read back by the other. The
 * reported principal name is the private key alias.
 */
package at.syvafen.common.util;

import com.google.common.base.Strings;

import java.io.File;

import javax.jms.ConnectionFactory;

import nl.queuemanager.core.configuration.Configuration;
import nl.queuemanager.core.util.Credentials;

public class ClientCertificateCredentials implements Credentials {
    /**
     * These keys are what saved settings are stored under; renaming one stops existing saved
     * values from loading.
     */
    private static final String SSL_KEY_STORE_PASSWORD = "ssl.key.store.password";
    private static final String SSL_KEY_STORE = "ssl.key.store";
    private static final String SSL_PRIVATE_KEY_ALIAS = "ssl.private.key.alias";
    private static final String SSL_PRIVATE_KEY_PASSWORD = "ssl.private.key.password";

    private File keyStoreFile;
    private String keyStorePassword;
    private String privateKeyAlias;
    private String privateKeyPassword;

    @Override
    public void apply(ConnectionFactory cf) throws Exception {
    }

    @Override
    public void saveTo(Configuration config) {
        if (getKeyStoreFile() != null) {
            config.setValue(SSL_KEY_STORE, this.getKeyStoreFile().getAbsolutePath());
        } else {
            // A null file removes the key instead of storing an empty path.
            config.del(SSL_KEY_STORE);
        }
        // The other three values are passed as they are, null included.
        config.setValue(SSL_KEY_STORE_PASSWORD, getKeyStorePassword());
        config.setValue(SSL_PRIVATE_KEY_ALIAS, getPrivateKeyAlias());
        config.setValue(SSL_PRIVATE_KEY_PASSWORD, getPrivateKeyPassword());
    }

    @Override
    public ClientCertificateCredentials loadFrom(Configuration config) {
        String keyStorePath = config.getValue(SSL_KEY_STORE, null);
        // An absent or empty path leaves keyStoreFile unchanged rather than resetting it to null.
        if (!Strings.isNullOrEmpty(keyStorePath)) {
            setKeyStoreFile(new File(keyStorePath));
        }
        // Unlike the file, these three become null when their key is absent.
        setKeyStorePassword(config.getValue(SSL_KEY_STORE_PASSWORD, null));
        setPrivateKeyAlias(config.getValue(SSL_PRIVATE_KEY_ALIAS, null));
        setPrivateKeyPassword(config.getValue(SSL_PRIVATE_KEY_PASSWORD, null));
        // Returns this so the call can be chained.
        return this;
    }

    @Override
    public String getPrincipalName() {
        return getPrivateKeyAlias();
    }

    public File getKeyStoreFile() {
        return keyStoreFile;
    }

    public void setKeyStoreFile(File keyStoreFile) {
        this.keyStoreFile = keyStoreFile;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    public String getPrivateKeyAlias() {
        return privateKeyAlias;
    }

    public void setPrivateKeyAlias(String privateKeyAlias) {
        this.privateKeyAlias = privateKeyAlias;
    }

    public String getPrivateKeyPassword() {
        return privateKeyPassword;
    }

    public void setPrivateKeyPassword(String privateKeyPassword) {
        this.privateKeyPassword = privateKeyPassword;
    }
}
