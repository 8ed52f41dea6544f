package at.syvafen.scripting.ui;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Tree of a directory on disk. Every node's user object is a Path, except the root when no usable
 * root path is set, which holds a String placeholder. Subclasses choose which files appear and
 * what extra nodes follow the normal ones.
 */
public abstract class FileTree extends JTree {

    private final Icon folderIcon = UIManager.getIcon("FileView.directoryIcon");
    private final Icon fileIcon = UIManager.getIcon("FileView.fileIcon");
    private final Logger log;
    private Path rootPath;
    private boolean showExtraNodes = true;

    public FileTree() {
        // The logger is named after the runtime subclass, so log lines show which tree wrote them.
        // It is assigned before initTree because that chain may log.
        log = Logger.getLogger(getClass().getName());
        // rootPath is still null here, so the first model only holds the "No Root Path"
        // placeholder; setRootPath loads real content.
        initTree();
        setupDragAndDrop();
        setupContextMenu();
    }

    private void initTree() {
        setModel(createTreeModel());
        setCellRenderer(new FileTreeCellRenderer());
        // The root itself is hidden, so its children appear as top-level entries, and the handles
        // let those entries be expanded.
        setRootVisible(false);
        setShowsRootHandles(true);
    }

    private TreeModel createTreeModel() {
        DefaultMutableTreeNode root;
        // A null or non-existent root gives a String root. refreshTree never fills such a root,
        // because it only rebuilds under a Path user object.
        if (rootPath == null || !Files.exists(rootPath)) {
            root = new DefaultMutableTreeNode("No Root Path");
        } else {

            root = new DefaultMutableTreeNode(rootPath);

            addSortedNodes(root, rootPath);
            // Extra nodes are added after the sorted ones, so they always come last.
            if (showExtraNodes) {
                addExtraNodes(root);
            }
        }

        return new DefaultTreeModel(root);
    }

    /**
     * Add any extra nodes at the end of the normal ones
     */
    protected abstract void addExtraNodes(DefaultMutableTreeNode node);

    /**
     * Give a hint if this file should be shown in the jtree or not
     */
    protected boolean isFileToShow(Path path) {
        return true;
    }

    /**
     * Add all detected files in the given path to the node <br> (folders first,<br>
     * each group sorted alphabetically ascending)
     */
    protected void addSortedNodes(DefaultMutableTreeNode parent, Path path) {
        // The whole subtree is read eagerly and recursively. The directory is listed twice, once
        // for folders and once for files. Folders skip isFileToShow, so every folder appears, even
        // an empty one. Both groups use Path's natural order, which the file-system provider
        // defines.
        try {
            try (Stream<Path> foldersStream = Files.list(path)
                    .filter(Files::isDirectory)
                    .sorted()) {
                foldersStream.forEach(dir -> {
                    DefaultMutableTreeNode folderNode = new DefaultMutableTreeNode(dir);
                    parent.add(folderNode);
                    addSortedNodes(folderNode, dir);
                });
            }
            try (Stream<Path> filesStream = Files.list(path)
                    .filter(file -> !Files.isDirectory(file))
                    .filter(this::isFileToShow)
                    .sorted()) {
                filesStream.forEach(file -> parent.add(new DefaultMutableTreeNode(file)));
            }
        } catch (IOException e) {
            // If listing one directory fails, only that directory's children are skipped. Folders
            // added before a failed file listing stay in the tree.
            log.log(Level.SEVERE, "Error reading directory: " + path, e);
        }
    }

    /**
     * Set the given root path and adjust the tree model
     */
    public void setRootPath(Path path, boolean showExtraNodes) {
        this.rootPath = path;
        this.showExtraNodes = showExtraNodes;
        // The model is replaced, so selection and expansion state are lost.
        setModel(createTreeModel());
    }

    public void createNewFolder() {
        // This variant rebuilds the whole tree and skips allowCreateFolders. It also uses the root
        // whenever the selection is not a directory, rather than the selected file's parent. A
        // name that already exists is ignored without any message.
        String folderName = JOptionPane.showInputDialog(this, "Enter new folder name:");
        if (folderName != null && !folderName.trim().isEmpty()) {
            Path parentDir = getSelectedFile();
            if (parentDir == null || !Files.isDirectory(parentDir)) {
                parentDir = getRootPath();
            }
            // A name containing separators resolves to nested folders, and createDirectories
            // creates them all.
            Path newFolderPath = parentDir.resolve(folderName);
            if (Files.notExists(newFolderPath)) {
                try {
                    Files.createDirectories(newFolderPath);
                    refreshTree();
                } catch (IOException e) {
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(this, "Failed to create folder", "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Creates a new folder inside the selected folder or at the root location
     * if no folder is selected, with error handling and optimized UI updates.
     *
     * @param folderName the name of the folder to create
     */
    public void createNewFolder(String folderName) {
        // Determine the parent directory for the new folder
        Path parentPath = getSelectedFolder();
        // The root is used when nothing is selected or when the subclass refuses the selected
        // location.
        if (parentPath == null || !allowCreateFolders(parentPath)) {
            parentPath = rootPath; // Use the root if no folder is selected
        }

        if (parentPath == null) {
            JOptionPane.showMessageDialog(this, "Unable to create folder.", "Invalid Location", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // folderName is used as given, with no trimming.
        Path newPath = parentPath.resolve(folderName);

        try {
            // Create the directories
            Files.createDirectories(newPath);

            // Find the parent node in the tree model
            DefaultMutableTreeNode parentNode = findNodeByPath(parentPath);

            // If the parent node is found, add the new folder as a child; otherwise, refresh the
            // tree. A folder already in the tree, or a name such as "a/b" that makes intermediate
            // folders too, also goes through the refresh.
            if (parentNode != null && parentPath.equals(newPath.getParent()) && findNodeByPath(newPath) == null) {
                // Inserting through the model keeps the expansion state, which the full reload in
                // refreshTree would lose.
                addNodeToTree(parentNode, newPath);
            } else {
                refreshTree();  // Fallback if node isn't found
            }

        } catch (IOException e) {
            handleCreationError(newPath, true, e);
        }
    }

    protected boolean allowCreateFolders(Path parentPath) {
        return true;
    }

    /**
     * Adds a new node to the tree in the appropriate position and expands the
     * tree to display it.
     *
     * @param parentNode the parent node to add the new node to
     * @param newPath the path of the new folder to add
     */
    private void addNodeToTree(DefaultMutableTreeNode parentNode, Path newPath) {
        DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(newPath);

        // Get tree model and insert the node at the calculated index
        DefaultTreeModel model = (DefaultTreeModel) getModel();
        model.insertNodeInto(newNode, parentNode, getInsertionIndex(parentNode, newPath));

        // Expand the path to display the new folder
        expandPath(new TreePath(parentNode.getPath()));
    }

    private void handleCreationError(Path path, boolean isDirectory, IOException e) {
        String entryType = isDirectory ? "folder" : "file";
        log.severe("Failed to create new " + entryType + ": " + path);
        log.severe("Error: " + e.getMessage());
        e.printStackTrace();
        JOptionPane.showMessageDialog(this,
                "Failed to create new " + entryType,
                "Error",
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Determines the correct index to insert the new node, with folders first
     * and sorted alphabetically.
     *
     * @param parentNode the parent node to insert into
     * @param newPath the path of the new folder to add
     * @return the index at which to insert the new node
     */
    private int getInsertionIndex(DefaultMutableTreeNode parentNode, Path newPath) {
        // This assumes the children are already ordered folders first, then files, and it compares
        // names ignoring case. Example: with children [a/, c/, x.py], folder "B" gets index 1 and
        // file "b.py" gets index 2.
        int childCount = parentNode.getChildCount();
        boolean isFolder = Files.isDirectory(newPath);

        for (int i = 0; i < childCount; i++) {
            DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) parentNode.getChildAt(i);
            Path childPath = (Path) childNode.getUserObject();

            // Folder placement logic
            if (isFolder && !Files.isDirectory(childPath)) {
                // A new folder goes before the first file, even when it sorts after every existing
                // folder.
                return i;
            }
            if (isFolder == Files.isDirectory(childPath)
                    && newPath.getFileName().toString().compareToIgnoreCase(childPath.getFileName().toString()) < 0) {
                return i;
            }
        }

        return childCount; // Insert at the end if it's the last item
    }

    /**
     * Refresh the tree to reflect changes in the file system.
     */
    public void refreshTree() {
        // The tree is rebuilt from the root node's own Path, not from the rootPath field. The
        // reload collapses every expanded node.
        DefaultTreeModel model = (DefaultTreeModel) getModel();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
        root.removeAllChildren();

        if (root.getUserObject() instanceof Path) {
            addSortedNodes(root, (Path) root.getUserObject());
            if (showExtraNodes) {
                addExtraNodes(root);
            }
        }
        model.reload();
    }

    public Path getRootPath() {
        return rootPath;
    }

    /**
     * Custom cell renderer to display appropriate icons based on file type.
     */
    private class FileTreeCellRenderer extends DefaultTreeCellRenderer {

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value,
                boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            // The super call applies selection and focus colours, and the code below then replaces
            // icon and text. Non-Path nodes, such as the placeholder root, get the folder icon and
            // their toString. Files.isDirectory runs on every repaint.
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            Object userObject = node.getUserObject();

            if (userObject instanceof Path) {
                Path path = (Path) userObject;
                if (Files.isDirectory(path)) {
                    setIcon(getFolderIcon());
                } else {
                    setIcon(getFileIcon());
                }
                setText(getFileDisplayName(path));
            } else {
                // Handle non-Path objects
                setIcon(getFolderIcon());
                setText(userObject.toString());
            }

            return this;
        }
    }

    /**
     * This and getFileIcon are hooks, so subclasses can swap the icons.
     */
    protected Icon getFolderIcon() {
        return folderIcon;
    }

    protected Icon getFileIcon() {
        return fileIcon;
    }

    /**
     * @return the name to display in the tree
     */
    protected String getFileDisplayName(Path path) {
        // Returns the last name element; for example, /x/run.py gives "run.py".
        if (path != null) {
            return path.getFileName().toString();
        }
        return null;
    }

    /**
     * @return the current selected file or null
     */
    public Path getSelectedFile() {
        TreePath treePath = getSelectionPath();
        if (treePath != null) {
            Object node = treePath.getLastPathComponent();
            if (node instanceof DefaultMutableTreeNode) {
                Object userObject = ((DefaultMutableTreeNode) node).getUserObject();
                if (userObject instanceof Path) {
                    return (Path) userObject;
                }
            }
        }
        return null;
    }

    /**
     * @return the current selected folder or null
     */
    public Path getSelectedFolder() {
        // A selected file maps to the folder that contains it.
        Path path = getSelectedFile();
        if (path != null) {
            if (Files.isDirectory(path)) {
                return path;
            } else {
                return path.getParent();
            }
        }

        return null;
    }

    /**
     * This method does not ask for confirmation. The file system is changed first, and the node is
     * removed only after deletion succeeds. If a directory delete fails partway, some contents may
     * already be gone while the tree is unchanged. Returns false when nothing is selected or
     * deletion fails.
     */
    public boolean deleteSelectedItem() {
        Path path = getSelectedFile();
        if (path != null) {
            try {
                if (Files.isDirectory(path)) {
                    deleteDirectory(path);
                } else {
                    Files.delete(path);
                }
                DefaultTreeModel model = (DefaultTreeModel) getModel();
                DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) getLastSelectedPathComponent();
                model.removeNodeFromParent(selectedNode);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                log.severe("Failed to delete: " + path);
                return false;
            }
        }
        return false;
    }

    /**
     * Recursively deletes a directory and its contents.
     *
     * @param directory The directory to delete.
     * @throws IOException If an I/O error occurs.
     */
    private void deleteDirectory(Path directory) throws IOException {
        // The walk deletes each file in visitFile, and each directory in postVisitDirectory after
        // its contents, so the directory is empty when deleted. Symbolic links are not followed,
        // so a link is removed as a link, not its target.
        Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private void setupDragAndDrop() {
        setDragEnabled(true);
        setTransferHandler(new FileTreeTransferHandler());
    }

    /**
     * Exports the selected path as a string. On import it accepts a file list, as from the
     * desktop, or a string, as from this tree, and it always moves the source.
     */
    private class FileTreeTransferHandler extends TransferHandler {

        @Override
        public int getSourceActions(JComponent c) {
            // Both copy and move are offered to the source, but importData only ever moves.
            return COPY_OR_MOVE;
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            Path selectedFile = getSelectedFile();
            if (selectedFile != null) {
                return new StringSelection(selectedFile.toString());
            }
            return null;
        }

        @Override
        public boolean canImport(TransferSupport support) {
            // Only drops are accepted; clipboard paste is rejected.
            if (!support.isDrop()) {
                return false;
            }

            // Check if dragging files or text
            return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor) || support.isDataFlavorSupported(DataFlavor.stringFlavor);
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean importData(TransferSupport support) {
            if (!canImport(support)) {
                return false;
            }

            Transferable transferable = support.getTransferable();
            try {
                JTree.DropLocation dropLocation = (JTree.DropLocation) support.getDropLocation();
                TreePath path = dropLocation.getPath();
                DefaultMutableTreeNode targetNode = (DefaultMutableTreeNode) path.getLastPathComponent();
                Path targetPath = (Path) targetNode.getUserObject();
                // A drop on a file puts the items into that file's folder.
                if (!Files.isDirectory(targetPath)) {
                    targetPath = targetPath.getParent();
                }

                // When a file list and a string are both offered, the file list wins.
                if (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    List<File> files = (List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
                    for (File file : files) {
                        // Handle file copy or move
                        Path sourcePath = file.toPath();
                        Path destinationPath = targetPath.resolve(sourcePath.getFileName());
                        // A same-named entry in the target folder is overwritten. If a move fails,
                        // the files moved before it stay moved.
                        Files.move(sourcePath, destinationPath, StandardCopyOption.REPLACE_EXISTING);
                    }
                } else if (support.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                    String data = (String) transferable.getTransferData(DataFlavor.stringFlavor);
                    Path sourcePath = Paths.get(data);
                    Path destinationPath = targetPath.resolve(sourcePath.getFileName());
                    Files.move(sourcePath, destinationPath, StandardCopyOption.REPLACE_EXISTING);
                }

                // The rebuild is deferred until the drop has finished.
                SwingUtilities.invokeLater(() -> {
                    refreshTree();  // Refresh the tree after importing new files
                });

                return true;
            } catch (Exception e) {
                e.printStackTrace();
                log.severe("Error during drag and drop: " + e.getMessage());
                return false;
            }
        }
    }

    private void setupContextMenu() {
        JPopupMenu contextMenu = new JPopupMenu();
        JMenuItem newFolderItem = new JMenuItem("New Folder");
        newFolderItem.addActionListener(e -> {
            String folderName = JOptionPane.showInputDialog(FileTree.this, "Enter folder name:");
            // Unlike createNewFolder(), the name is not trimmed; only an empty string is rejected.
            if (folderName != null && !folderName.isEmpty()) {
                createNewFolder(folderName);
            }
        });
        contextMenu.add(newFolderItem);

        addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                // The popup trigger is checked on both press and release because platforms report
                // it on different events.
                handlePopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                handlePopup(e);
            }

            private void handlePopup(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    TreePath path = getPathForLocation(e.getX(), e.getY());
                    if (path != null) {
                        // Selecting the node under the cursor makes "New Folder" target it. A
                        // click on empty space keeps the previous selection.
                        setSelectionPath(path);
                    }
                    contextMenu.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });
    }

    private DefaultMutableTreeNode findNodeByPath(Path path) {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) getModel().getRoot();
        return findNodeByPathRecursive(root, path);
    }

    private DefaultMutableTreeNode findNodeByPathRecursive(DefaultMutableTreeNode node, Path path) {
        // Depth-first search that returns the first node whose Path equals the argument exactly.
        if (node.getUserObject() instanceof Path && ((Path) node.getUserObject()).equals(path)) {
            return node;
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) node.getChildAt(i);
            DefaultMutableTreeNode result = findNodeByPathRecursive(childNode, path);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

}
