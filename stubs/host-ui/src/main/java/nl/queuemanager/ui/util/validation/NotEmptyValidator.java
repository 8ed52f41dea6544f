package nl.queuemanager.ui.util.validation;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

/**
 * Stand-in for the host's validator of a text field that must not be empty; it tells its listener
 * the outcome.
 */
public class NotEmptyValidator extends InputVerifier {
    private final ValidationStatusListener listener;
    private final String message;

    public NotEmptyValidator(ValidationStatusListener listener, String message) {
        this.listener = listener;
        this.message = message;
    }

    @Override
    public boolean verify(JComponent input) {
        return report(listener, input, message, !((JTextComponent) input).getText().trim().isEmpty());
    }

    static boolean report(ValidationStatusListener listener, JComponent input, String message, boolean valid) {
        if (valid) {
            listener.validatePassed(input);
        } else {
            listener.validateFailed(input, message);
        }
        return valid;
    }
}
