package de.milanix.cs.st.tautoko.instrument;

import org.objectweb.asm.Opcodes;

/**
 * Base class for modifiers with an empty default initialization.
 */
public abstract class AbstractModifier implements IModifier, Opcodes {

    /**
     * Modifiers that need no setup only have to implement transform.
     */
    @Override
    public void init() throws Exception {
    }

}
