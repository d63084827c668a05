package de.milanix.cs.st.adabu.core.heappath;

import de.milanix.cs.st.adabu.util.asm.FieldIdentifier;
import de.milanix.cs.st.adabu.util.asm.MyType;

/**
 * Access to a field (or array element) of the object reached so far.
 */
public class FieldAccess extends AbstractHeapPathElement {

	private static final long serialVersionUID = -3362960150211744722L;

	/** The owner of the field in the run the path was taken from. */
	private Integer objectId;

	private FieldIdentifier fieldIdentifier;

	private boolean ownerIsArray;

	public FieldAccess(AbstractHeapPathElement next, Integer objectId, FieldIdentifier fieldIdentifier, boolean ownerIsArray) {
		super(next);
		this.objectId = objectId;
		this.fieldIdentifier = fieldIdentifier;
		this.ownerIsArray = ownerIsArray;
	}

	public FieldIdentifier getFieldIdentifier() {
		return fieldIdentifier;
	}

	@Override
	public MyType getType() {
		return fieldIdentifier.getMyType();
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof FieldAccess)) {
			return false;
		}
		FieldAccess other = (FieldAccess) object;
		return fieldIdentifier.equals(other.fieldIdentifier) && ownerIsArray == other.ownerIsArray;
	}

	@Override
	public int hashCode() {
		return fieldIdentifier.hashCode() + (ownerIsArray ? 1 : 0);
	}

	@Override
	public String toString() {
		return ownerIsArray ? "[" + fieldIdentifier.getFieldName() + "]" : fieldIdentifier.getFieldName();
	}
}
