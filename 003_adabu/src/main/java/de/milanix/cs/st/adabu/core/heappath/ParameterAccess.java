package de.milanix.cs.st.adabu.core.heappath;

import de.milanix.cs.st.adabu.util.asm.MethodIdentifier;
import de.milanix.cs.st.adabu.util.asm.MyType;

import org.objectweb.asm.Type;

/**
 * Access to a parameter of a method. The index is the local variable slot, so 0 is this for
 * instance methods.
 */
public class ParameterAccess extends AbstractHeapPathElement {

	private static final long serialVersionUID = 6279405536010442658L;

	private MethodIdentifier method;

	private Integer parameterIndex;

	/** The object passed in the run the path was taken from. */
	private Integer objectId;

	public ParameterAccess(AbstractHeapPathElement next, MethodIdentifier method, Integer parameterIndex, Integer objectId) {
		super(next);
		this.method = method;
		this.parameterIndex = parameterIndex;
		this.objectId = objectId;
	}

	public int getParameterIndex() {
		return parameterIndex;
	}

	/** The declared type of the parameter in the given slot, null if the slot holds none. */
	@Override
	public MyType getType() {
		int slot = 0;
		if (!method.isStatic()) {
			if (parameterIndex == 0) {
				return new MyType("L" + method.getClassName() + ";");
			}
			slot = 1;
		}
		for (Type argumentType : Type.getArgumentTypes(method.getSignature())) {
			if (slot == parameterIndex) {
				return new MyType(argumentType.getDescriptor());
			}
			slot += argumentType.getSize();
		}
		return null;
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof ParameterAccess)) {
			return false;
		}
		ParameterAccess other = (ParameterAccess) object;
		return method.equals(other.method) && parameterIndex.equals(other.parameterIndex);
	}

	@Override
	public int hashCode() {
		return method.hashCode() * 31 + parameterIndex;
	}

	@Override
	public String toString() {
		return "par(" + parameterIndex + ")";
	}
}
