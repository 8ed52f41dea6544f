/*
 * Checked exception for failed script message operations, often carrying a JMSException as its
 * cause.
 */
package at.syvafen.scripting.delegate;

public class ScriptMessageException extends Exception {
    public ScriptMessageException(final String message) {
        super(message);
    }

    public ScriptMessageException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
