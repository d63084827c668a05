package de.milanix.cs.st.tautoko.examples;

/**
 * A simple state machine with three states and three transitions.
 * <ol>
 * <li>connect()</li>
 * <li>authenticate()</li>
 * <li>quit()</li>
 * </ol>
 * 
 * @model new MyProtocol
 *
 */
public class MyProtocol {

    /**
     * States start at 1; state begins as ST_DEFAULT.
     */
    public static final int ST_DEFAULT = 1;
    
    public static final int ST_CONNECTED = 2;
    
    public static final int ST_AUTHENTICATED = 3;
    
    private int state = ST_DEFAULT;
    
    
    /**
     * @observer
     * @transition from:=ST_DEFAULT to:=ST_CONNECTED on:connect
     */
    public void connect() {
        // Each transition is allowed from exactly one state; otherwise it throws and state stays
        // unchanged.
        if (state != ST_DEFAULT) {
            throw new IllegalStateException();
        }
        state = ST_CONNECTED;
    }
    
    /**
     * @observer
     * @transition from:=ST_CONNECTED to:=ST_AUTHENTICATED on:authenticate
     * @param userName
     * @param password
     */
    public void authenticate(final String userName, final String password) {
        if (state != ST_CONNECTED) {
            throw new IllegalStateException();
        }
        state = ST_AUTHENTICATED;
    }
    
    /**
     * @observer
     * @transition from:= * to:=ST_DEFAULT on:quit
     */
    public void quit() {
        // No state check, so quit works from any state, including ST_DEFAULT.
        state = ST_DEFAULT;
    }
}
