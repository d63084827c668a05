package de.milanix.cs.st.adabu.trans.model;

import de.milanix.cs.st.adabu.core.state.Value;

/**
 * A field of an object and a value read from or written to it. Equality looks at the field only,
 * so a set holds one value per field.
 */
public class ObjectFieldValue {

	private ObjectField field;

	private Value value;

	public ObjectFieldValue(ObjectField field, Value value) {
		this.field = field;
		this.value = value;
	}

	public ObjectField getField() {
		return field;
	}

	public Value getValue() {
		return value;
	}

	@Override
	public boolean equals(Object object) {
		return object instanceof ObjectFieldValue && field.equals(((ObjectFieldValue) object).field);
	}

	@Override
	public int hashCode() {
		return field.hashCode();
	}

	@Override
	public String toString() {
		return field + "=" + value;
	}
}
