/*
 * Runs one Python script file through Jython against a message and reads the decision from the
 * variable named result. The static block sets up the Jython runtime once, when the class loads.
 * Each call then opens and closes its own interpreter with message, out and count bound, so
 * scripts share no variables between runs.
 */
package at.syvafen.scripting.delegate;

import at.syvafen.scripting.ScriptExecutor;
import at.syvafen.scripting.ScriptTextMessage;

import java.io.File;
import java.io.PrintWriter;
import java.util.Properties;

import org.python.core.PyBoolean;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.util.PythonInterpreter;

/**
 * Runs a Python (Jython 2.7) script; the variable "result" after the run says whether the action
 * applies.
 */
public class PythonExecutor implements ScriptExecutor {
    static {
        Properties options = new Properties();
        options.setProperty("python.import.site", "false");
        options.setProperty("python.cachedir.skip", "true");
        // Done before any interpreter is made: the site import and the package cache directory are
        // turned off for every later interpreter.
        PythonInterpreter.initialize(System.getProperties(), options, new String[0]);
    }

    @Override
    public boolean execute(ScriptTextMessage message, File script, PrintWriter out, int count) throws ScriptExecutionException {
        PyObject result;
        try (PythonInterpreter interpreter = new PythonInterpreter()) {
            interpreter.set("message", message);
            interpreter.set("out", out);
            interpreter.set("count", count);
            interpreter.execfile(script.getAbsolutePath());
            // get gives null when the script never assigned result, and null then fails the check
            // below like any other non-boolean.
            result = interpreter.get("result");
        } catch (PyException e) {
            throw new ScriptExecutionException("Error in script " + script + ": " + e, e);
        }
        // Only a Python bool counts; an int such as 1 or a string fails, with the value named in
        // the error.
        if (result instanceof PyBoolean applies) {
            return applies.getBooleanValue();
        }
        throw new ScriptExecutionException("Script " + script + " set result to " + result + " instead of True or False");
    }
}
