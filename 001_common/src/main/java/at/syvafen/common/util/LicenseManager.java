/*
 * Determines once per process whether the application holds an active license by reading DNS TXT
 * records, and caches the answer in a static field that format and isCommercial consult.
 * getLicenseStatus reads the stored license key. A key containing "oss" is marked invalid without
 * any lookup. Any other real key is checked by querying a name built from a hash of the user name
 * plus the key. A missing, blank or "Evaluation" key is first replaced by an evaluation key,
 * fetched the same way from hashes of user and host and saved to the preferences. Each lookup
 * falls back across resolvers and domains, and the raw TXT text becomes the status.
 */
package at.syvafen.common.util;

import com.google.common.base.Strings;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import nl.queuemanager.core.configuration.CoreConfiguration;

class LicenseManager {
    private static final String DOMAIN_POSTFIX = "lookup.vendor-one.example";
    private static final String DOMAIN_POSTFIX_OLD = "legacy.vendor-two.example";
    private static final String DNS_SERVER_IP = "203.0.113.10";

    private static final String INVALID = "invalid";
    private static final String ACTIVE = "active";
    private static final String COMMERCIAL_ONLY = "not licensed";

    private static int counter = 0;
    /**
     * Null means not yet determined; once set, later calls return it without lookups, and when
     * every lookup fails the empty result is cached too.
     */
    private static String status = null;

    static String getLicenseStatus(CoreConfiguration config) {
        if (status != null) {
            return status;
        }

        String license = config.getUserPref("licenseKey", null);
        if (license != null && !license.isBlank() && !"Evaluation".equals(license)) {
            // Case-insensitive: "MY-OSS-KEY" is marked invalid.
            if (license.toLowerCase().contains("oss")) {
                status = INVALID;
            } else {
                checkLicense(license);
            }
        } else {
            // An empty key from failed lookups is stored as well, and because it is blank the next
            // start asks for one again.
            license = getEvaluationLicense(config);
            checkLicense(license);
        }
        return status;
    }

    static String format(String input) {
        // Returns the input unchanged only when the status is exactly "active"; otherwise it
        // returns the fixed not-licensed text.
        if (ACTIVE.equals(status)) {
            return input;
        } else {
            return COMMERCIAL_ONLY;
        }
    }

    static void isCommercial() throws JMSException {
        if (ACTIVE.equals(status)) {
            return;
        } else {
            throw new JMSException(
                    "This feature is only available with an active license. Please contact help@vendor-one.example");
        }
    }

    private static String getEvaluationLicense(CoreConfiguration config) {
        status = INVALID;

        // request an evaluation key from the license server based on user and machine
        String userName = System.getProperty("user.name");
        String licenseinfo = getHashString(userName);
        String hostIdentifier = getHashString(getUniqueMachineIdentifier());

        licenseinfo = licenseinfo + "." + hostIdentifier;
        // Queries a name of the form "<user hash>.<host hash>.eval." followed by a domain postfix.
        String evalKey = getFirstTxtRecordWithBackup(licenseinfo + ".eval.");
        config.setUserPref("licenseKey", evalKey);
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
        }
        return evalKey;
    }

    private static void checkLicense(String license) {
        // look up the license status on the server based on user and license key
        String userName = System.getProperty("user.name");
        String licenseinfo = getHashString(userName);

        licenseinfo = licenseinfo + "." + license;
        // The TXT text is stored as the status unchanged; a key containing dots adds DNS labels to
        // the queried name.
        status = getFirstTxtRecordWithBackup(licenseinfo + ".lic.");
    }

    // SHA-1 hash of the input, framed by its first and last character.
    private static String getHashString(String input) {
        String hash;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // getBytes uses the platform default charset, so a non-ASCII user name can hash
            // differently between platforms.
            byte[] hashBytes = md.digest(input.getBytes());
            hash = bytesToHex(hashBytes);
        } catch (NoSuchAlgorithmException e) {
            // The fallback is a decimal int, which can start with a minus sign.
            hash = Integer.toString(input.hashCode()); // Fallback-Hash
        }

        // For "admin" this gives "a-" plus 40 hex digits plus "-n"; an empty input throws
        // StringIndexOutOfBoundsException.
        return input.charAt(0) + "-" + hash + "-" + input.charAt(input.length() - 1);
    }

    // Helper-function for bytes to Hex-string.
    private static String bytesToHex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            // Each signed byte becomes two lowercase hex digits, so -1 gives "ff" and a 20-byte
            // SHA-1 digest gives 40 characters.
            result.append(String.format("%02x", b));
        }
        return result.toString();
    }

    /**
     * Prefers the host name; the MAC address is tried only when resolving the local host fails.
     */
    public static String getUniqueMachineIdentifier() {
        try {
            InetAddress localhost = InetAddress.getLocalHost();
            return localhost.getHostName();
        } catch (UnknownHostException e) {
            // fall back to the MAC address of the local network interface
            try {
                NetworkInterface networkInterface = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
                if (networkInterface == null) {
                    // Twelve characters, the length of a six-byte MAC address in hex.
                    return "xxxxxxxxxxxx";
                }

                byte[] macAddress = networkInterface.getHardwareAddress();
                if (macAddress == null) {
                    return "xxxxxxxxxxxx";
                }
                return bytesToHex(macAddress);
            } catch (Exception e1) {
            }
        }
        return "xxxxxxxxxxxx";
    }

    private static String getFirstTxtRecordWithBackup(String prefix) {
        // A null DNS server lets the JNDI DNS provider use the system's configured resolvers.
        String result = getFirstTxtRecord(prefix, DOMAIN_POSTFIX, null);
        if (Strings.isNullOrEmpty(result)) {
            // The license.dns.server system property overrides the built-in server.
            result = getFirstTxtRecord(prefix, DOMAIN_POSTFIX, System.getProperty("license.dns.server", DNS_SERVER_IP));
        }
        if (Strings.isNullOrEmpty(result)) {
            // Last resort: the second domain through the default resolvers.
            result = getFirstTxtRecord(prefix, DOMAIN_POSTFIX_OLD, null);
        }
        return result;
    }

    private static String getFirstTxtRecord(
            String prefix, String domainPostfix, String dnsServer) {
        String hostname = prefix + domainPostfix;
        Hashtable<String, String> env = new Hashtable<>();
        env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
        if (dnsServer != null) {
            env.put("java.naming.provider.url", "dns://" + dnsServer);
        }

        try {
            DirContext dirContext = new InitialDirContext(env);
            if (dirContext == null) return "";
            Attributes attrs = dirContext.getAttributes(hostname, new String[] {"TXT"});
            if (attrs == null) return "";
            Attribute attr = attrs.get("TXT");
            if (attr == null) return "";
            // Uses only the first value of the TXT attribute.
            return unquote(attr.get().toString());
        } catch (NumberFormatException | NamingException e) {
            return "";
        }
    }

    private static String unquote(String text) {
        // Strips one pair of surrounding quotes, so a quoted active becomes active; a lone quote
        // character has length 1 and is returned unchanged.
        if (text.startsWith("\"") && text.endsWith("\"") && text.length() >= 2) {
            return text.substring(1, text.length() - 1);
        }
        return text;
    }
}
