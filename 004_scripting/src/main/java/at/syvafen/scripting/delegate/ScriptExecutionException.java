package at.syvafen.scripting.delegate;

/**
 * Checked exception for a script run that failed: its source, the script or its result.
 */
public class ScriptExecutionException extends Exception {
    public ScriptExecutionException(final String message) {
        super(message);
    }

    public ScriptExecutionException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
