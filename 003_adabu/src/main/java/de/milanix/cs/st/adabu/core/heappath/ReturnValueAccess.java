/*
 * A path root for the value a method returned, typed by that method's declared return type.
 * Equality and hash use only the method, so two paths that end in different returned objects still
 * compare equal; objectId is kept but never compared.
 */
package de.milanix.cs.st.adabu.core.heappath;

import de.milanix.cs.st.adabu.util.asm.MethodIdentifier;
import de.milanix.cs.st.adabu.util.asm.MyType;

/**
 * The value returned by a method.
 */
public class ReturnValueAccess extends AbstractHeapPathElement {

	private static final long serialVersionUID = 3779436766513549390L;

	/** The object returned in the run the path was taken from. */
	private Integer objectId;

	private MethodIdentifier method;

	public ReturnValueAccess(AbstractHeapPathElement next, Integer objectId, MethodIdentifier method) {
		super(next);
		this.objectId = objectId;
		this.method = method;
	}

	@Override
	public MyType getType() {
		return new MyType(method.getReturnType());
	}

	@Override
	public boolean equals(Object object) {
		return object instanceof ReturnValueAccess && method.equals(((ReturnValueAccess) object).method);
	}

	@Override
	public int hashCode() {
		// The offset of 3 keeps this hash apart from a ThisAccess on the same method, which adds
		// 5.
		return method.hashCode() + 3;
	}

	@Override
	public String toString() {
		return "return";
	}
}
