/*
 * Identifies one field of one object by object id and field identifier, with value equality so it
 * can key hash sets and maps, as ObjectFieldValue does.
 */
package de.milanix.cs.st.adabu.trans.model;

import de.milanix.cs.st.adabu.util.asm.FieldIdentifier;

/**
 * A field of one object; the object id is -2 for static fields.
 */
public class ObjectField {

	private Integer objectId;

	private FieldIdentifier identifier;

	public ObjectField(Integer objectId, FieldIdentifier identifier) {
		this.objectId = objectId;
		this.identifier = identifier;
	}

	public Integer getObjectId() {
		return objectId;
	}

	public FieldIdentifier getIdentifier() {
		return identifier;
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof ObjectField)) {
			return false;
		}
		ObjectField other = (ObjectField) object;
		// Both parts must match; objectId and identifier are assumed non-null here and in
		// hashCode.
		return objectId.equals(other.objectId) && identifier.equals(other.identifier);
	}

	@Override
	public int hashCode() {
		return objectId.hashCode() * 31 + identifier.hashCode();
	}

	@Override
	public String toString() {
		// Prints e.g. "5.count", or "-2.count" for a static field.
		return objectId + "." + identifier.getFieldName();
	}
}
