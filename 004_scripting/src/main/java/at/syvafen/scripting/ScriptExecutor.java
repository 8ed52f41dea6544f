package at.syvafen.scripting;

import at.syvafen.scripting.delegate.ScriptExecutionException;

import java.io.File;
import java.io.PrintWriter;

/**
 * Runs one script file for one message and says whether the action applies to it. The script
 * sees the message as "message", the output as "out" and the message's number as "count".
 */
public interface ScriptExecutor {
    boolean execute(ScriptTextMessage message, File script, PrintWriter out, int count) throws ScriptExecutionException;
}
