package de.milanix.cs.st.ibugs.util.affectedmethods.parser;

/**
 * A source file could not be parsed.
 */
public class ParseException extends Exception {

    private static final long serialVersionUID = 4937253601822510312L;

    public ParseException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
