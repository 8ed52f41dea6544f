package nl.queuemanager.ui.util;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

/**
 * Stand-in for the host's syntax-highlighting text editor.
 */
public class JSearchableTextArea extends RSyntaxTextArea {
}
