/*
 * Exercises JexlExecutor and PythonExecutor on small scripts written to a temporary folder and on
 * the sample scripts under readonly. The tests cover the decision each engine returns and the
 * output it writes. They check that a script's changes land in the output copy of a ScriptMessage
 * while the input message stays unchanged. They check that a failing or non-boolean script raises
 * ScriptExecutionException naming the script file.
 */
package at.syvafen.scripting.delegate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.syvafen.scripting.ScriptExecutor;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.jms.TextMessage;

import nl.queuemanager.jms.impl.MessageFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScriptExecutorsTest {
    @TempDir
    Path dir;

    private File script(String name, String source) throws Exception {
        return Files.writeString(dir.resolve(name), source).toFile();
    }

    /**
     * Every test message carries the string property kind=order, which the JEXL decision script
     * checks.
     */
    private static ScriptMessage message(String text) throws Exception {
        TextMessage message = MessageFactory.createTextMessage();
        message.setText(text);
        message.setStringProperty("kind", "order");
        return new ScriptMessage(message);
    }

    @Test
    void jexlAndPythonScriptsDecide() throws Exception {
        // A JEXL script's value is its last expression, so this one is true for count 1 and false
        // for count 2, where count < 2 fails.
        File jexl = script("decide.jexl", "out.println('#' + count); message.getProperty('kind') == 'order' && count < 2");
        // The Python script must assign result: text "yes" gives True, "no" gives False.
        File python = script("decide.py", "out.println('#%d' % count)\nresult = message.getText() == 'yes'");
        StringWriter output = new StringWriter();
        PrintWriter out = new PrintWriter(output, true);

        assertTrue(new JexlExecutor().execute(message("yes"), jexl, out, 1));
        assertFalse(new JexlExecutor().execute(message("yes"), jexl, out, 2));
        assertTrue(new PythonExecutor().execute(message("yes"), python, out, 3));
        assertFalse(new PythonExecutor().execute(message("no"), python, out, 4));
        // The samples skip a message without text, as the Generator source makes.
        assertFalse(new JexlExecutor().execute(message(null), Path.of("readonly", "sample.jexl").toFile(), out, 5));
        // The sample paths are relative, so they resolve against the working directory, which must
        // hold the readonly folder.
        assertFalse(new PythonExecutor().execute(message(null), Path.of("readonly", "sample.py").toFile(), out, 6));
        // All whitespace is folded into single spaces, so the six printed lines compare as one
        // string; both samples print the run's number and None for the missing text.
        assertEquals("#1 #2 #3 #4 Message 5: None Message 6: None", output.toString().trim().replaceAll("\\s+", " "));
    }

    @Test
    void scriptChangesGoToTheCopyOnly() throws Exception {
        File jexl = script("change.jexl", "message.setText('changed'); message.setProperty('seen', count); true");
        File python = script("change.py", "message.setText('changed too')\nmessage.setProperty('seen', count)\nresult = True");
        // The same checks run for both engines, each with its own script chosen below.
        for (ScriptExecutor executor : new ScriptExecutor[] {new JexlExecutor(), new PythonExecutor()}) {
            ScriptMessage message = message("original");
            File script = executor instanceof JexlExecutor ? jexl : python;

            assertTrue(executor.execute(message, script, new PrintWriter(new StringWriter()), 7));

            // The script changed the output message: new text and an int property seen equal to
            // the count, 7.
            TextMessage output = (TextMessage) message.getOutputMessage();
            assertTrue(output.getText().startsWith("changed"));
            assertEquals(7, output.getIntProperty("seen"));
            // The input message keeps its text and has no seen property, so the script worked on a
            // separate copy.
            TextMessage input = (TextMessage) message.getInputMessage();
            assertEquals("original", input.getText());
            assertNull(input.getObjectProperty("seen"));
        }
    }

    @Test
    void failingScriptsNameTheirFile() throws Exception {
        PrintWriter out = new PrintWriter(new StringWriter());
        // Under strict mode an unknown method is an error rather than null.
        File jexl = script("broken.jexl", "message.noSuchMethod()");
        File python = script("broken.py", "result = undefined_name");
        // Valid JEXL whose value is a string, so the failure comes from the result check rather
        // than from the engine.
        File notBoolean = script("text.jexl", "'yes'");

        for (File script : new File[] {jexl, notBoolean}) {
            ScriptExecutionException e = assertThrows(ScriptExecutionException.class,
                    () -> new JexlExecutor().execute(message("x"), script, out, 1));
            assertTrue(e.getMessage().contains(script.toString()), e.getMessage());
        }
        ScriptExecutionException e = assertThrows(ScriptExecutionException.class,
                () -> new PythonExecutor().execute(message("x"), python, out, 1));
        assertTrue(e.getMessage().contains(python.toString()), e.getMessage());
        // The Python error text is part of the message because the executor appends the
        // exception's string form, which names the undefined variable.
        assertTrue(e.getMessage().contains("undefined_name"), e.getMessage());
    }
}
