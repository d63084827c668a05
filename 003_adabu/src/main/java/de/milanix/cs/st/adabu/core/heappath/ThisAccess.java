/*
 * A path root for the receiver of a method, typed as the method's declaring class wrapped in an
 * object descriptor. Like the other roots, equality and hash use only the method and ignore
 * objectId.
 */
package de.milanix.cs.st.adabu.core.heappath;

import de.milanix.cs.st.adabu.util.asm.MethodIdentifier;
import de.milanix.cs.st.adabu.util.asm.MyType;

/**
 * The this object of a method.
 */
public class ThisAccess extends AbstractHeapPathElement {

	private static final long serialVersionUID = -1207853164470994290L;

	private MethodIdentifier method;

	/** The this object in the run the path was taken from. */
	private int objectId;

	public ThisAccess(AbstractHeapPathElement next, MethodIdentifier method, int objectId) {
		super(next);
		this.method = method;
		this.objectId = objectId;
	}

	@Override
	public MyType getType() {
		// A class name such as a/B becomes the descriptor La/B;.
		return new MyType("L" + method.getClassName() + ";");
	}

	@Override
	public boolean equals(Object object) {
		return object instanceof ThisAccess && method.equals(((ThisAccess) object).method);
	}

	@Override
	public int hashCode() {
		return method.hashCode() + 5;
	}

	@Override
	public String toString() {
		return "this";
	}
}
