/*
 * Public entry to the package-private LicenseManager: initialize determines and caches the license
 * status, and format and guard then gate output and features on it.
 */
package at.syvafen.common.util;

import javax.jms.JMSException;

import nl.queuemanager.core.configuration.CoreConfiguration;

public class Helper {
    public static void initialize(CoreConfiguration config) {
        LicenseManager.getLicenseStatus(config);
    }

    public static String format(String input) {
        return LicenseManager.format(input);
    }

    public static void guard() throws JMSException {
        // Throws JMSException until the status has been determined as active, so call initialize
        // first.
        LicenseManager.isCommercial();
    }

}
