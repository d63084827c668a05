/*
 * Rewrites a class's access flags as ASM visits its header: visit masks the flags with CLEAR_MASK,
 * ORs in the configured modifiers (ACC_PUBLIC by default) and forwards the result to the wrapped
 * visitor.
 */
package de.milanix.cs.st.tautoko.instrument;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Fixes visibility of Java classes.
 *
 */
public class ClassVisibilityClassAdapter extends ClassAdapter implements Opcodes {
	
	private int modifiers;
	/**
	 * Applied with AND before modifiers is ORed in, so a flag it clears stays off unless modifiers
	 * sets it again.
	 */
	private final static int CLEAR_MASK = 0x7ffffff9;
	
	public ClassVisibilityClassAdapter(ClassVisitor parent) {
		this(parent, ACC_PUBLIC);
	}
	
	public ClassVisibilityClassAdapter(ClassVisitor parent, int modifiers) {
		super(parent);
		this.modifiers = modifiers;
	}

	@Override
	public void visit(int version, int access, String name, String signature,
			String superName, String[] interfaces) {
		// clear private and protected bits
		access = access & CLEAR_MASK;
		access = access | modifiers;
		super.visit(version, access, name, signature, superName, interfaces);
	}
	
	/**
	 * Prints a sample flag set in binary before and after the same mask-and-OR steps visit
	 * applies, to show which bits change.
	 */
	public static void main(String[] args) {
		int access = ACC_SYNTHETIC | ACC_INTERFACE | ACC_SUPER | ACC_PROTECTED;
		System.out.println(Integer.toBinaryString(access));
		access = access & CLEAR_MASK;
		access = access | ACC_PUBLIC;
		System.out.println(Integer.toBinaryString(access));
	}

}
