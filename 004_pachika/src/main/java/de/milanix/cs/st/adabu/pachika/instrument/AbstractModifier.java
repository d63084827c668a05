/*
 * Base for modifiers that gives them the ASM opcode constants and an empty init step.
 */
package de.milanix.cs.st.adabu.pachika.instrument;

import de.milanix.cs.st.adabu.pachika.IModifier;

import org.objectweb.asm.Opcodes;

public abstract class AbstractModifier implements IModifier, Opcodes {

    @Override
    public void init() throws Exception {}

}
