/*
 * Holds the settings of one Kafka connection, stores them in a Configuration node, reads them
 * back, and turns them into Kafka client Properties. saveTo and loadFrom use the same keys, and
 * credentials go in a nested node whose concrete type loadFrom picks from the authentication
 * scheme. getConsumerProperties layers the output of getSecurityProperties, then the free-form
 * properties, then bootstrap servers, group id and client id, so a later layer wins on an equal
 * key. The SSL flag, security protocol, SASL mechanism and credentials must agree with each other,
 * because getSecurityProperties casts and throws based on them.
 */
package at.syvafen.kafka.delegate;

import at.syvafen.common.util.ClientCertificateCredentials;
import at.syvafen.common.util.PropertiesConnectionDescriptor;
import at.syvafen.kafka.AuthenticationScheme;
import at.syvafen.kafka.KafkaSaslMechanism;

import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;
import java.util.UUID;

import lombok.EqualsAndHashCode;

import nl.queuemanager.core.configuration.Configuration;
import nl.queuemanager.core.util.BasicCredentials;
import nl.queuemanager.core.util.Credentials;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.config.SaslConfigs;
import org.apache.kafka.common.config.SslConfigs;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.security.plain.PlainLoginModule;
import org.apache.kafka.common.security.scram.ScramLoginModule;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Equality covers every instance field, including the generated key, so two descriptors with the
 * same settings but different keys are not equal.
 */
@EqualsAndHashCode
public class KafkaConnectionDescriptor implements PropertiesConnectionDescriptor {

  /**
   * Key names in the Configuration node, shared by saveTo and loadFrom; renaming one leaves values
   * saved under the old name unread.
   */
  public static final String DESCRIPTION = "description";
  public static final String BOOTSTRAPSERVERS = "bootstrapservers";
  public static final String GROUPID = "groupid";
  public static final String CLIENTID = "clientid";
  public static final String PARTITION = "partition";
  public static final String OFFSET = "offset";
  public static final String PROPERTIES = "properties";
  public static final String CONNECTION_METHOD = "connectionmethod";
  public static final String AUTHENTICATION_SCHEME = "authenticationscheme";
  public static final String SSLCHANNEL = "sslchannel";
  private static final String SSL_TRUST_STORE_PASSWORD = "ssl.trust.store.password";
  private static final String SSL_TRUST_STORE = "ssl.trust.store";
  private static final String SECURITYPROTOCOL = "securityprotocol";
  private static final String SASL_MECHANISM = "saslmechanism";
  private static final String CREDENTIALS = "credentials";

  private String groupId;
  private String clientId;
  /**
   * Null means not set; saveTo then deletes the stored key, and isValid rejects an offset whose
   * partition is null.
   */
  private Integer partition;
  private Long offset;
  private String key;
  private String description;
  private String bootstrapServers;
  /**
   * Free-form client settings, stored as a single properties-format string and merged over the
   * security settings in getConsumerProperties.
   */
  private Properties properties;
  private boolean sslChannel = false;
  private File trustStoreFile;
  private String trustStorePassword;
  /**
   * Null means no authentication, so getSecurityProperties emits only the protocol and the trust
   * store settings.
   */
  private AuthenticationScheme authenticationScheme = null;
  private Credentials credentials;
  private KafkaConnectionMethod connectionMethod = KafkaConnectionMethod.DEFAULT;
  /**
   * Defaults to PLAINTEXT for a new descriptor, while loadFrom falls back to SASL_PLAINTEXT when
   * the stored key is absent.
   */
  private SecurityProtocol securityProtocol = SecurityProtocol.PLAINTEXT;
  private KafkaSaslMechanism saslMechanism = KafkaSaslMechanism.NONE;

  /**
   * A new connection gets a random "c"-prefixed key and its own random group id, and points at
   * localhost:9092 with the string serializer defaults.
   */
  public KafkaConnectionDescriptor() {
    this("c" + UUID.randomUUID().toString(),
        "new connection",
        "localhost:9092",
        UUID.randomUUID().toString(),
        getDefaultProperties()
    );
  }

  public KafkaConnectionDescriptor(String description, String bootstrapServers, String groupId, Properties properties) {
    this("c" + UUID.randomUUID().toString(), description, bootstrapServers, groupId, properties);
  }

  /**
   * The given Properties object is kept as is, so later changes the caller makes to it show up in
   * this descriptor.
   */
  public KafkaConnectionDescriptor(String key, String description, String bootstrapServers, String groupId, Properties properties) {
    this.key = key;
    this.description = description;
    this.bootstrapServers = bootstrapServers;
    this.properties = properties;
    this.groupId = groupId;
  }

  /**
   * Consumer, producer and admin keys share one map, because getProducerProperties returns the
   * consumer set: consumption starts at the latest offset, auto-commit runs every 5000 ms, and the
   * admin API timeout is 10000 ms.
   */
  private static Properties getDefaultProperties() {
    Properties props = new Properties();
    props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "latest");
    props.put(ConsumerConfig.AUTO_COMMIT_INTERVAL_MS_CONFIG, "5000");
    props.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "true");
    props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
    props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
    props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
    props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
    props.put(AdminClientConfig.DEFAULT_API_TIMEOUT_MS_CONFIG, "10000");
    return props;
  }

  public Properties getSecurityProperties() {
    Properties props = new Properties();

    // An SSL channel needs an SSL-capable protocol; leaving PLAINTEXT selected with SSL on throws
    // here, before any property is built.
    if (sslChannel) {
      if (SecurityProtocol.PLAINTEXT.equals(getSecurityProtocol()))
        throw new IllegalStateException("SSL channel is selected but no security protocol is selected");
    }

    props.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, getSecurityProtocol().name());

    if (getAuthenticationScheme() != null) {
      if (AuthenticationScheme.CLIENT_CERTIFICATE.equals(getAuthenticationScheme())) {
        // The cast relies on the credentials matching the scheme, which loadFrom ensures by
        // choosing the credentials type from the scheme.
        var ccc = (ClientCertificateCredentials) getCredentials();
        var keyStoreFileName = ccc.getKeyStoreFile().getAbsolutePath();
        // Type follows the file name's ending regardless of case: "/certs/client.JKS" gives JKS,
        // while "client.p12" or any other name gives PKCS12.
        props.put(SslConfigs.SSL_KEYSTORE_TYPE_CONFIG, keyStoreFileName.toLowerCase().endsWith("jks") ? "JKS" : "PKCS12");
        props.put(SslConfigs.SSL_KEYSTORE_LOCATION_CONFIG, keyStoreFileName);
        props.put(SslConfigs.SSL_KEYSTORE_PASSWORD_CONFIG, ccc.getKeyStorePassword());
        props.put(SslConfigs.SSL_KEY_PASSWORD_CONFIG, ccc.getPrivateKeyPassword());
      } else {

        // Every non-null scheme other than CLIENT_CERTIFICATE is handled as user and password, so
        // the credentials must be BasicCredentials.
        var username = ((BasicCredentials) getCredentials()).getUsername();
        var password = ((BasicCredentials) getCredentials()).getPassword();

        // With PLAIN, user "u" and password "p", the JAAS value becomes PlainLoginModule's full
        // class name followed by required username="u" password="p"; and both SCRAM variants use
        // ScramLoginModule instead.
        switch (getSaslMechanism()) {
          case PLAIN -> {
            props.put(SaslConfigs.SASL_MECHANISM, "PLAIN");
            props.put(SaslConfigs.SASL_JAAS_CONFIG, String.format("%s required username=\"%s\" password=\"%s\";", PlainLoginModule.class.getName(), username, password));
          }
          case SCRAM_SHA_256 -> {
            props.put(SaslConfigs.SASL_MECHANISM, "SCRAM-SHA-256");
            props.put(SaslConfigs.SASL_JAAS_CONFIG, String.format("%s required username=\"%s\" password=\"%s\";", ScramLoginModule.class.getName(), username, password));
          }
          case SCRAM_SHA_512 -> {
            props.put(SaslConfigs.SASL_MECHANISM, "SCRAM-SHA-512");
            props.put(SaslConfigs.SASL_JAAS_CONFIG, String.format("%s required username=\"%s\" password=\"%s\";", ScramLoginModule.class.getName(), username, password));
          }
          // NONE reaches this branch, so a user/password scheme requires an explicit SASL
          // mechanism.
          default -> throw new IllegalStateException("No SASL mechanism selected");
        }


      }
    }

    // Trust store settings appear only when the SSL channel is on and a file is chosen; the type
    // follows the same jks-suffix rule as the key store.
    if (sslChannel && trustStoreFile != null) {
      var fileName = trustStoreFile.getAbsolutePath();
      props.put(SslConfigs.SSL_TRUSTSTORE_LOCATION_CONFIG, fileName);
      props.put(SslConfigs.SSL_TRUSTSTORE_PASSWORD_CONFIG, getTrustStorePassword());

      props.put(SslConfigs.SSL_TRUSTSTORE_TYPE_CONFIG, fileName.toLowerCase().endsWith("jks") ? "JKS" : "PKCS12");
    }

    return props;
  }

  public void saveTo(Configuration c) {
    c.setValue(DESCRIPTION, getDescription());
    c.setValue(BOOTSTRAPSERVERS, getBootstrapServers());
    c.setValue(GROUPID, getGroupId());

    // Optional values are written only when set, and a cleared one is deleted, so they stay absent
    // from the configuration rather than being stored as empty or kept from an earlier save.
    if (getClientId() != null)
      c.setValue(CLIENTID, getClientId());
    else
      c.del(CLIENTID);

    if (getPartition() != null)
      c.setValue(PARTITION, getPartition().toString());
    else
      c.del(PARTITION);

    if (getOffset() != null)
      c.setValue(OFFSET, getOffset().toString());
    else
      c.del(OFFSET);

    // convert2String returns null if writing fails, and that null is what gets stored.
    c.setValue(PROPERTIES, convert2String(getProperties()));
    c.setValue(SSLCHANNEL, Boolean.toString(isSslChannel()));
    c.setValue(SECURITYPROTOCOL, getSecurityProtocol().name());
    c.setValue(SASL_MECHANISM, getSaslMechanism().getPropertyValue());

    // Turning the SSL channel off also removes the stored trust store path and password.
    if (isSslChannel() && getTrustStoreFile() != null) {
      c.setValue(SSL_TRUST_STORE, getTrustStoreFile().getAbsolutePath());
      c.setValue(SSL_TRUST_STORE_PASSWORD, getTrustStorePassword());
    } else {
      c.del(SSL_TRUST_STORE);
      c.del(SSL_TRUST_STORE_PASSWORD);
    }

    c.setValue(CONNECTION_METHOD, getConnectionMethod().getPropertyValue());
    if (getAuthenticationScheme() != null)
      c.setValue(AUTHENTICATION_SCHEME, getAuthenticationScheme().getPropertyValue());
    else
      c.del(AUTHENTICATION_SCHEME);

    // When credentials are null, nothing is written or removed under the credentials node.
    if (getCredentials() != null)
      getCredentials().saveTo(c.sub(CREDENTIALS));

  }

  /**
   * Overwrites every field from the node and returns this, so a call can be chained onto a new
   * descriptor.
   */
  public KafkaConnectionDescriptor loadFrom(Configuration c) {

    setKey(c.getKey());
    setDescription(c.getValue(DESCRIPTION, null));
    setBootstrapServers(c.getValue(BOOTSTRAPSERVERS, null));
    setProperties(convert2Properties(c.getValue(PROPERTIES, null)));
    setGroupId(c.getValue(GROUPID, null));
    setClientId(c.getValue(CLIENTID, null));
    // A stored value that is not a whole number makes parseInt, or parseLong below, throw
    // NumberFormatException.
    setPartition(c.getValue(PARTITION, null) != null ? Integer.parseInt(c.getValue(PARTITION, null)) : null);
    setOffset(c.getValue(OFFSET, null) != null ? Long.parseLong(c.getValue(OFFSET, null)) : null);
    setSslChannel(Boolean.parseBoolean(c.getValue(SSLCHANNEL, "false")));

    // With the SSL channel off, the trust store fields keep whatever values they already had.
    if (isSslChannel()) {
      setTrustStoreFile(c.getValue(SSL_TRUST_STORE, null) != null ? new File(c.getValue(SSL_TRUST_STORE, null)) : null);
      setTrustStorePassword(c.getValue(SSL_TRUST_STORE_PASSWORD, null));
    }

    // An unknown stored name makes valueOf throw IllegalArgumentException.
    setSecurityProtocol(SecurityProtocol.valueOf(c.getValue(SECURITYPROTOCOL, SecurityProtocol.SASL_PLAINTEXT.name())));
    setSaslMechanism(KafkaSaslMechanism.fromPropertyValue(c.getValue(SASL_MECHANISM, KafkaSaslMechanism.NONE.getPropertyValue())));

    // The fallback "0" resolves to DEFAULT, so a missing key never yields null here.
    setConnectionMethod(KafkaConnectionMethod.fromPropertyValue(c.getValue(CONNECTION_METHOD, KafkaConnectionMethod.DEFAULT.getPropertyValue())));
    setAuthenticationScheme(AuthenticationScheme.fromPropertyValue(c.getValue(AUTHENTICATION_SCHEME, null)));

    // The credentials type follows the scheme that was just loaded; no scheme or any other scheme
    // leaves credentials null.
    var scheme = getAuthenticationScheme();
    if (scheme != null) {
      switch (scheme) {
        case USER_PASSWORD -> setCredentials(
            new BasicCredentials().loadFrom(c.sub(CREDENTIALS))
        );
        case CLIENT_CERTIFICATE -> setCredentials(
            new ClientCertificateCredentials().loadFrom(c.sub(CREDENTIALS))
        );
        default -> setCredentials(null);
      }
    } else
      setCredentials(null);
    return this;
  }


  /**
   * For servers "localhost:9092" and group "g1" this gives "[localhost:9092] - g1".
   */
  public String getDisplayName() {
    return String.format("[%s] - %s", getBootstrapServers(), getGroupId());
  }

  @Override
  public String toString() {
    // With description "prod" the result is "prod [localhost:9092] - g1"; a null or empty
    // description yields only the display name.
    if (Strings.isNullOrEmpty(getDescription()))
      return getDisplayName();

    return getDescription() + " " + getDisplayName();
  }


  /**
   * Properties.store adds a comment line and a timestamp line; on an IOException the stack trace
   * is printed and null is returned.
   */
  private String convert2String(Properties props) {
    try (StringWriter sw = new StringWriter()) {
      props.store(sw, "");
      return sw.toString();
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * A null or empty string gives empty Properties, so loadFrom always sets a non-null map; a read
   * error keeps whatever entries were parsed before it.
   */
  private Properties convert2Properties(String propsStr) {
    Properties props = new Properties();
    if (Strings.isNullOrEmpty(propsStr))
      return props;

    StringReader sr = new StringReader(propsStr);
    try {
      props.load(sr);
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (sr != null)
        sr.close();
    }
    return props;
  }

  /**
   * An offset without a partition is invalid; otherwise both group id and bootstrap servers must
   * be non-empty.
   */
  public boolean isValid() {
    if (getOffset() != null && getPartition() == null) {
      return false;
    }
    return !Strings.isNullOrEmpty(getGroupId()) && !Strings.isNullOrEmpty(getBootstrapServers());
  }

  /**
   * Free-form properties override security keys, and bootstrap servers, group id and client id
   * override both.
   */
  public Properties getConsumerProperties() {

    Properties props = new Properties();
    props.putAll(getSecurityProperties());
    props.putAll(getProperties());

    props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, getBootstrapServers());
    props.put(ConsumerConfig.GROUP_ID_CONFIG, getGroupId());

    if (getClientId() != null)
      props.put(ConsumerConfig.CLIENT_ID_CONFIG, getClientId());

    return props;
  }

  /**
   * Producers get the same combined set, including group id and consumer keys.
   */
  public Properties getProducerProperties() {
    return getConsumerProperties();
  }

  public String getGroupId() {
    return groupId;
  }

  public String getClientId() {
    return clientId;
  }

  public Integer getPartition() {
    return partition;
  }

  public Long getOffset() {
    return offset;
  }

  public String getKey() {
    return key;
  }

  public String getDescription() {
    return description;
  }

  public String getBootstrapServers() {
    return bootstrapServers;
  }

  public Properties getProperties() {
    return properties;
  }

  public boolean isSslChannel() {
    return sslChannel;
  }

  public File getTrustStoreFile() {
    return trustStoreFile;
  }

  public String getTrustStorePassword() {
    return trustStorePassword;
  }

  public AuthenticationScheme getAuthenticationScheme() {
    return authenticationScheme;
  }

  public Credentials getCredentials() {
    return credentials;
  }

  public KafkaConnectionMethod getConnectionMethod() {
    return connectionMethod;
  }

  public SecurityProtocol getSecurityProtocol() {
    return securityProtocol;
  }

  public KafkaSaslMechanism getSaslMechanism() {
    return saslMechanism;
  }

  public void setGroupId(String groupId) {
    this.groupId = groupId;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  public void setPartition(Integer partition) {
    this.partition = partition;
  }

  public void setOffset(Long offset) {
    this.offset = offset;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setBootstrapServers(String bootstrapServers) {
    this.bootstrapServers = bootstrapServers;
  }

  public void setProperties(Properties properties) {
    this.properties = properties;
  }

  public void setSslChannel(boolean sslChannel) {
    this.sslChannel = sslChannel;
  }

  public void setTrustStoreFile(File trustStoreFile) {
    this.trustStoreFile = trustStoreFile;
  }

  public void setTrustStorePassword(String trustStorePassword) {
    this.trustStorePassword = trustStorePassword;
  }

  public void setAuthenticationScheme(AuthenticationScheme authenticationScheme) {
    this.authenticationScheme = authenticationScheme;
  }

  public void setCredentials(Credentials credentials) {
    this.credentials = credentials;
  }

  public void setConnectionMethod(KafkaConnectionMethod connectionMethod) {
    this.connectionMethod = connectionMethod;
  }

  public void setSecurityProtocol(SecurityProtocol securityProtocol) {
    this.securityProtocol = securityProtocol;
  }

  public void setSaslMechanism(KafkaSaslMechanism saslMechanism) {
    this.saslMechanism = saslMechanism;
  }
}
