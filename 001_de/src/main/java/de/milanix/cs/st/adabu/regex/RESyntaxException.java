package de.milanix.cs.st.adabu.regex;

/**
 * This exception is thrown if the regular expression is syntacticaly wrong.
 */
public class RESyntaxException extends RuntimeException {

  /**
   * Constructs a <code>RESyntaxException</code> for the given input.
   *
   * @param msg
   *          The message of the exception
   */
  public RESyntaxException(final String msg) {
    // Every message is prefixed with "Syntax error: ", so callers pass only the detail.
    super("Syntax error: " + msg);
  }
}
