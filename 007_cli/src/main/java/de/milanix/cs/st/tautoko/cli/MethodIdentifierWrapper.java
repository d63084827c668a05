/*
 * Adapts a MethodIdentifier to IMethodIdentifier by forwarding the class name, method name and
 * signature, and by caching a method id built once from name plus signature.
 */
package de.milanix.cs.st.tautoko.cli;

import de.milanix.cs.st.adabu.util.asm.MethodIdentifier;

public class MethodIdentifierWrapper implements IMethodIdentifier {
	private MethodIdentifier identifier;
	private String methodId;

	public MethodIdentifierWrapper(MethodIdentifier identifier) {
		this.identifier = identifier;
		// For name "push" and signature "(I)V" the id is "push(I)V"; the class name is not part of
		// it.
		this.methodId = identifier.getMethodName() + identifier.getSignature();
	}

	public String getClassName() {
		return this.identifier.getClassName();
	}

	/**
	 * @return internal method identifier (method name followed by signature)
	 */
	public String getMethodId() {
		return methodId;
	}
	
	public String getMethodName() {
		return this.identifier.getMethodName();
	}

	public String getSignature() {
		return this.identifier.getSignature();
	}

	@Override
	public boolean equals(Object object) {
		// Equality holds against any IMethodIdentifier with the same class name, method name and
		// signature, not only against other wrappers.
		if (object != null && object instanceof IMethodIdentifier) {
			IMethodIdentifier anotherIdentifier = (IMethodIdentifier) object;
			if (anotherIdentifier.getClassName().equals(this.getClassName()) && anotherIdentifier.getMethodName().equals(this.getMethodName()) && anotherIdentifier.getSignature().equals(this.getSignature())) {
				return true;
			}
			return false;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// The hash comes from the wrapped identifier.
		return this.identifier.hashCode();
	}

}
