package nl.queuemanager.ui.util.validation;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

/**
 * Stand-in for the host's validator of a text field that must hold a whole number, or may be left
 * empty when allowed; it tells its listener the outcome.
 */
public class LongValidator extends InputVerifier {
    private final ValidationStatusListener listener;
    private final String message;
    private final boolean allowEmpty;

    public LongValidator(ValidationStatusListener listener, String message, boolean allowEmpty) {
        this.listener = listener;
        this.message = message;
        this.allowEmpty = allowEmpty;
    }

    @Override
    public boolean verify(JComponent input) {
        String text = ((JTextComponent) input).getText().trim();
        boolean valid;
        if (text.isEmpty()) {
            valid = allowEmpty;
        } else {
            try {
                Long.parseLong(text);
                valid = true;
            } catch (NumberFormatException e) {
                valid = false;
            }
        }
        return NotEmptyValidator.report(listener, input, message, valid);
    }
}
