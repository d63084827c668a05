package de.milanix.cs.st.adabu.util.asm;

import java.io.Serializable;

import org.objectweb.asm.Opcodes;

/**
 * Data structure for storing an identifier to point to a certain
 * method in a class.
 *
 *
 */
public class MethodIdentifier
		implements Serializable, Comparable<MethodIdentifier>, Opcodes {

	private static final long serialVersionUID = 331554027046287328L;

	/**
	 * the name of the method, which makes it uniquely identifiable
	 */
	protected String methodName = null;
	/**
	 * the signature of the method, which makes it uniquely identifiable
	 */
	protected String signature = null;
	/**
	 * the class the method resides in
	 */
	protected String className = null;
	/**
	 * could be 0 if default
	 */
	protected int access = -1;
	/**
	 * the string representation for faster access
	 */
	protected String toString = null;

	/**
	 * the hash code to be used in hash maps, saved for fast access
	 */
	protected int hashCode = -1;

	/**
	 * creates a new method identifier
	 */
	public MethodIdentifier(final String className, final String methodName,
			final String signature, final int access) {

		this.methodName = methodName;
		this.signature = signature;
		this.className = className;
		this.access = access;
		// toString() reads the fields assigned above, so it must come after them. The hash code is
		// derived from the string, so equal strings give equal hashes.
		toString = toString();
		hashCode = toString.hashCode();
	}

	/**
	 * creates a new method identifier
	 *
	 * @param methodIdentifier
	 */
	public MethodIdentifier(final String methodIdentifier) {
		// parse sets the fields that toString() reads, so it must run first.
		parse(methodIdentifier);
		toString = toString();
		hashCode = toString.hashCode();
	}

	/**
	 * Leaves toString null and hashCode -1. A subclass using this constructor must set both before
	 * instances are hashed or compared.
	 */
	protected MethodIdentifier() {

	}

	public String getClassName() {
		return className;
	}

	public String getMethodName() {
		return methodName;
	}

	public String getSignature() {
		return signature;
	}

	/**
	 * returns the return type of the method
	 *
	 * @return
	 */
	public String getReturnType() {
		// Everything after ')' is the return type. For example, "(I)Ljava/lang/String;" gives
		// "Ljava/lang/String;".
		return signature.substring(signature.indexOf(')') + 1);
	}

	public int getAccess() {
		return access;
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	@Override
	public boolean equals(final Object object) {
		final MethodIdentifier peer = (MethodIdentifier) object;
		// The cached hash is a quick reject. The string compared afterwards includes access, so
		// the same method with different flags is not equal.
		if (peer.hashCode == hashCode) {
			return peer.toString.equals(toString);
		}
		return false;
	}

	@Override
	public String toString() {
		// For example, class "a/B", method "foo", descriptor "(I)V" and access 1 give
		// "a/B.foo(I)V#1".
		return className + "." + methodName + signature + "#" + access;
	}

	/**
	 * Accepts the toString format. For example, "a/B.foo(I)V#9" gives class "a/B", method "foo",
	 * signature "(I)V" and access 9. Without '#', access is 0. The class part ends at the last
	 * '.', so the signature must contain no dots.
	 */
	private void parse(final String methodIdentifier) {
		className = methodIdentifier.substring(0,
				methodIdentifier.lastIndexOf('.'));
		methodName = methodIdentifier
				.substring(methodIdentifier.lastIndexOf('.') + 1,
						methodIdentifier.indexOf('('));
		if (methodIdentifier.indexOf('#') != -1) {
			signature = methodIdentifier.substring(
					methodIdentifier.indexOf('('),
					methodIdentifier.indexOf('#'));
			access = Integer.parseInt(methodIdentifier
					.substring(methodIdentifier.indexOf('#') + 1));
		} else {
			signature = methodIdentifier.substring(methodIdentifier
					.indexOf('('));
			access = 0;
		}

	}

	/**
	 * Special "factory" method to be able to store a method identifier as well
	 * as the access value in the string representation. Can be parsed into the
	 * given object value.
	 *
	 * @param methodIdentifier
	 *            the string representation of the a method identifier
	 * @return a newly created method identifier from the parameter
	 */
	public static MethodIdentifier parseFromIdentifier(
			final String methodIdentifier) {
		return new MethodIdentifier(methodIdentifier);
	}

	/**
	 * Special "factory" method to be able to store a method identifier as well
	 * as the access value in the string representation. Can be parsed into the
	 * given object value.
	 *
	 * @param methodIdentifier
	 *            the string representation of the a method identifier
	 * @param access
	 *            access of the method
	 * @return a newly created method identifier from the parameter
	 */
	public static MethodIdentifier parseFromIdentifier(
			final String methodIdentifier, final int access) {
		final MethodIdentifier result = new MethodIdentifier(methodIdentifier);
		result.access = access;
		result.toString = result.toString();
		result.hashCode = result.toString.hashCode();
		return result;
	}

	@Override
	public int compareTo(final MethodIdentifier identifier) {
		// A null argument compares as 0.
		if (identifier != null) {
			return toString().compareTo(identifier.toString());
		} else {
			return 0;
		}
	}

	/**
	 * Convenience method to check whether this method is a constructor.
	 *
	 * @return
	 */
	public boolean isConstructor() {
		// "<init>" is the JVM name of constructors. The static initializer "<clinit>" does not
		// count.
		return methodName.equals("<init>");
	}

	/**
	 * Convenience method to check whether this method is a static method.
	 *
	 * @return
	 */
	public boolean isStatic() {
		// A method with none of ACC_PUBLIC, ACC_PROTECTED or ACC_PRIVATE set is package-private,
		// and all three checks below return false for it.
		if ((access & ACC_STATIC) > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Convenience method to check whether this method is a protected method.
	 *
	 * @return
	 */
	public boolean isProtected() {
		if ((access & ACC_PROTECTED) > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Convenience method to check whether this method is a private method.
	 *
	 * @return
	 */
	public boolean isPrivate() {
		if ((access & ACC_PRIVATE) > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Convenience method to check whether this method is a public method.
	 *
	 * @return
	 */
	public boolean isPublic() {
		if ((access & ACC_PUBLIC) > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Checks whether the method takes parameters.
	 *
	 * @return
	 */
	public boolean hasParameters() {
		// A descriptor starting with "()" has an empty parameter list.
		return !signature.startsWith("()");
	}

	/**
	 * Checks whether a method is a function, i.e., returns a value, or is a
	 * procedure.
	 *
	 * @return
	 */
	public boolean isFunction() {
		// "V" is the descriptor for void.
		return !getReturnType().equals("V");
	}
}
