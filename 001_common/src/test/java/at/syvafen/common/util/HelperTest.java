/*
 * Initialises Helper against an empty configuration in a temporary directory and checks the
 * unlicensed outcome. The "licenseKey" preference is stored as "invalid", format returns "not
 * licensed" instead of the name it is given, and guard throws a JMSException whose message begins
 * with the licence notice.
 */
package at.syvafen.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import javax.jms.JMSException;

import nl.queuemanager.core.configuration.Configuration;
import nl.queuemanager.core.configuration.CoreConfiguration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HelperTest {

    @Test
    void withoutAKeyTheEvaluationAnswerIsStoredAndTheLicenceRefused(@TempDir Path dir) {
        CoreConfiguration config = new CoreConfiguration(new Configuration(dir.resolve("config.properties")));

        Helper.initialize(config);

        assertEquals("invalid", config.getUserPref("licenseKey", null));
        assertEquals("not licensed", Helper.format("orders"));
        JMSException refusal = assertThrows(JMSException.class, Helper::guard);
        assertTrue(refusal.getMessage().startsWith("This feature is only available with an active license."));
    }
}
