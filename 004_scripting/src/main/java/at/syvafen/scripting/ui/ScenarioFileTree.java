/*
 * Restricts the inherited file tree to regular files ending in ".properties", matched
 * case-insensitively, and labels each with its "name" property. It adds no extra nodes and draws a
 * star icon for every file. Folders still appear, because FileTree applies isFileToShow only to
 * non-directories.
 */
package at.syvafen.scripting.ui;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;

import jiconfont.icons.font_awesome.FontAwesome;
import jiconfont.swing.IconFontSwing;

public class ScenarioFileTree extends FileTree {
    
	/**
	 * Static, so it is built once for all instances; folders keep the inherited directory icon.
	 */
	private static final Icon fileIcon = IconFontSwing.buildIcon(FontAwesome.STAR, 15f, UIManager.getColor("Button.foreground"));

	@Override
	protected void addExtraNodes(DefaultMutableTreeNode node) {

	}

	@Override
	protected boolean isFileToShow(Path path) {
		if(path != null) {
			return Files.isRegularFile(path) && isScenarioFile(path);
		}
		return false;
	}

	private boolean isScenarioFile(Path path) {
		return path.getFileName().toString().toLowerCase().endsWith(".properties");
	}

	@Override
	protected String getFileDisplayName(Path pathToFile) {
		// Each render reopens and parses the file, so labels follow its current content:
		// "a.properties" with name=Alpha shows "Alpha", and with no name key it shows "a".
		if(pathToFile != null && isScenarioFile(pathToFile)) {
			Properties props = new Properties();
			try(InputStream inputStream = Files.newInputStream(pathToFile)) {
				props.load(inputStream);
				
	            // Without a name key the file name without its extension is shown, as on a read
	            // error.
	            String fileName = pathToFile.getFileName().toString();
	            return props.getProperty("name", fileName.substring(0, fileName.length() - ".properties".length()));
	            
			} catch (Exception e) {
				e.printStackTrace();
	            String fileName = pathToFile.getFileName().toString();
	            return fileName.substring(0, fileName.length() - ".properties".length()); // strip the .properties extension
	        }
		}
		
		// Folders and other paths fall back to the plain file name.
		return super.getFileDisplayName(pathToFile);
	}
	
    @Override
	protected Icon getFileIcon() {
    	return fileIcon;
    }

}
