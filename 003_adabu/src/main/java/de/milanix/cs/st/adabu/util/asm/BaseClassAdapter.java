/*
 * Sits in a visitor chain: visit stores the class header and passes it on unchanged to the wrapped
 * visitor, so the getters return null until a ClassReader has called visit, and a later visit
 * overwrites them.
 */
package de.milanix.cs.st.adabu.util.asm;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassVisitor;

/**
 * Records the name, super class name and interfaces of the visited class (internal names).
 */
public class BaseClassAdapter extends ClassAdapter {

	private String className;
	private String superClassName;
	private String[] interfaces;

	public BaseClassAdapter(final ClassVisitor cv) {
		super(cv);
	}

	@Override
	public void visit(final int version, final int access, final String name,
			final String signature, final String superName, final String[] interfaces) {
		this.className = name;
		this.superClassName = superName;
		this.interfaces = interfaces;
		// Forwarding lets later visitors in the chain see the same header.
		super.visit(version, access, name, signature, superName, interfaces);
	}

	public String getClassName() {
		return className;
	}

	/**
	 * null for java/lang/Object.
	 */
	public String getSuperClassName() {
		return superClassName;
	}

	public String[] getInterfaces() {
		return interfaces;
	}
}
