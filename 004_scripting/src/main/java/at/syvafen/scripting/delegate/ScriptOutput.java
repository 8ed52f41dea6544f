/*
 * Holds one private target string; no accessors or behaviour are defined.
 */
package at.syvafen.scripting.delegate;

public class ScriptOutput {
  private String target;
}
