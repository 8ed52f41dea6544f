package at.syvafen.scripting;

/**
 * What happens to a source message the script applies to: COPY leaves it at the source, MOVE
 * removes it from a source queue.
 */
public enum ScriptAction {
    COPY,
    MOVE
}
