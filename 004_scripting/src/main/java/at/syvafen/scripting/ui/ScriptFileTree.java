/*
 * Shows only files ending in ".jexl" or ".py", matched case-insensitively. It appends the contents
 * of a "readonly" folder in the working directory, when present, after the root's entries. Folder
 * creation there is refused, so FileTree creates the folder at the root instead.
 */
package at.syvafen.scripting.ui;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.tree.DefaultMutableTreeNode;

public class ScriptFileTree extends FileTree {

	// This location is always shown at the end
	private final Path samplesLocation = Paths.get("readonly").toAbsolutePath();

	@Override
	protected void addExtraNodes(DefaultMutableTreeNode root) {
		if (Files.exists(samplesLocation)) {
			addSortedNodes(root, samplesLocation);
		}
	}

	@Override
	protected boolean isFileToShow(Path path) {
		String name = path.getFileName().toString().toLowerCase();
		return name.endsWith(".jexl") || name.endsWith(".py");
	}

	@Override
	protected boolean allowCreateFolders(Path parentPath) {
		// Disallow creating folders in the readonly folder
		return !parentPath.equals(samplesLocation) && !parentPath.startsWith(samplesLocation);
	}
}
