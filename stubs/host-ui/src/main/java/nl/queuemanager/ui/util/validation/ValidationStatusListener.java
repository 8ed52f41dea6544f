package nl.queuemanager.ui.util.validation;

import javax.swing.JComponent;

/**
 * Stand-in for the host's listener that hears the outcome of a field's validation.
 */
public interface ValidationStatusListener {
    void validateFailed(JComponent component, String message);

    void validatePassed(JComponent component);
}
