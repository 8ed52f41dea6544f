/*
 * Stores and restores a scenario: a display name, a script path and a ScriptConfiguration,
 * together in one UTF-8 properties file. The public constructor only picks the file and writes
 * nothing. save writes the configuration's properties plus the name and the absolute script path,
 * then reads the configuration back from what it wrote. load builds a scenario from an existing
 * file. The file path is fixed once, at construction.
 */
package at.syvafen.scripting.delegate;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * A named pairing of a script and a run configuration, kept as one .properties file in the
 * scenario folder: "name", "script" and the run configuration's properties. Saving again, also
 * after a rename, rewrites the same file.
 */
public class Scenario {
    private static final String NAME = "name";
    private static final String SCRIPT = "script";

    private String displayName;
    private final Path scenarioFile;
    private Path script;
    /**
     * script and scriptConfig stay null on a new scenario until its first save.
     */
    private ScriptConfiguration scriptConfig;

    /**
     * A new scenario, to be saved in the given folder under a file named after it.
     */
    public Scenario(String displayName, Path folder) {
        this.displayName = displayName;
        // Every character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore, so "Nightly run" gives Nightly_run.properties.
        String base = displayName.replaceAll("[^A-Za-z0-9._-]", "_");
        Path file = folder.resolve(base + ".properties");
        // Counts up from 2 until a free name is found: with Nightly_run.properties taken, the file
        // becomes Nightly_run-2.properties, then -3 and so on.
        for (int i = 2; Files.exists(file); i++) {
            file = folder.resolve(base + "-" + i + ".properties");
        }
        this.scenarioFile = file;
    }

    private Scenario(String displayName, Path scenarioFile, Path script, ScriptConfiguration scriptConfig) {
        this.displayName = displayName;
        this.scenarioFile = scenarioFile;
        this.script = script;
        this.scriptConfig = scriptConfig;
    }

    public static Scenario load(Path file) throws IOException {
        Properties props = new Properties();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            props.load(in);
        }
        // A file without a script key loads with a null script path rather than failing; a missing
        // name likewise gives a null display name.
        String script = props.getProperty(SCRIPT);
        return new Scenario(props.getProperty(NAME), file, script == null ? null : Paths.get(script),
                ScriptConfiguration.fromProperties(props));
    }

    public void save(ScriptConfiguration config, Path scriptPath) throws IOException {
        Properties props = config.toProperties();
        props.setProperty(NAME, displayName);
        props.setProperty(SCRIPT, scriptPath.toAbsolutePath().toString());
        // Creates the scenario folder on the first save, so the folder need not exist beforehand.
        Files.createDirectories(scenarioFile.toAbsolutePath().getParent());
        try (Writer out = Files.newBufferedWriter(scenarioFile, StandardCharsets.UTF_8)) {
            props.store(out, "Scenario " + displayName);
        }
        // The field keeps the path as given, while the file holds its absolute form, so a later
        // load returns the absolute path.
        this.script = scriptPath;
        // The kept configuration is the one read back from the written properties, so
        // getScriptConfig matches what load would give for this file.
        this.scriptConfig = ScriptConfiguration.fromProperties(props);
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Path getScript() {
        return script;
    }

    public ScriptConfiguration getScriptConfig() {
        return scriptConfig;
    }

    public Path getScenarioFile() {
        return scenarioFile;
    }
}
