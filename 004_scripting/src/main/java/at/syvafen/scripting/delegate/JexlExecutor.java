/*
 * Runs one JEXL script file against a message and turns the script's final value into the yes/no
 * answer. One engine, built once, serves every call. Each call gets a fresh context holding the
 * message, the output writer and the count, so no variables carry over between runs.
 */
package at.syvafen.scripting.delegate;

import at.syvafen.scripting.ScriptExecutor;
import at.syvafen.scripting.ScriptTextMessage;

import java.io.File;
import java.io.PrintWriter;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

/**
 * Runs a JEXL script; the value of the script says whether the action applies.
 */
public class JexlExecutor implements ScriptExecutor {
    // The restricted defaults, opened to the message type that scripts are handed.
    private static final JexlEngine ENGINE = new JexlBuilder()
            .permissions(JexlPermissions.RESTRICTED.compose("at.syvafen.scripting.*"))
            .strict(true).create();

    @Override
    public boolean execute(ScriptTextMessage message, File script, PrintWriter out, int count) throws ScriptExecutionException {
        MapContext context = new MapContext();
        context.set("message", message);
        context.set("out", out);
        context.set("count", count);
        Object result;
        try {
            // Strict mode makes an unknown method or variable throw here rather than give null.
            // The error is rethrown with the script's path in its text.
            result = ENGINE.createScript(script).execute(context);
        } catch (JexlException e) {
            throw new ScriptExecutionException("Error in script " + script + ": " + e.getMessage(), e);
        }
        if (result instanceof Boolean applies) {
            return applies;
        }
        // Any value other than a Boolean ends here, null included; a script whose last expression
        // is 'yes' fails rather than counting as true.
        throw new ScriptExecutionException("Script " + script + " returned " + result + " instead of true or false");
    }
}
