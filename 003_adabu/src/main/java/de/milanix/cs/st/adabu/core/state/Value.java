package de.milanix.cs.st.adabu.core.state;

import de.milanix.cs.st.adabu.util.asm.MyType;

import java.io.Serializable;

/**
 * A traced value and its type. Primitive values are kept boxed as read from the trace; a reference
 * is kept as the Integer id of the object, where the id -3 (like null data) stands for null.
 */
public class Value implements Serializable {

	private static final long serialVersionUID = -6760474779939522364L;

	/** Object id of a null reference, as written by the Tracer. */
	private static final Integer ID_NULL = Integer.valueOf(-3);

	private Object data;

	private MyType type;

	/**
	 * @param typeDescriptor a JVM type descriptor such as "I" or "Ljava/lang/Object;"
	 */
	public Value(Object data, String typeDescriptor) {
		this(data, new MyType(typeDescriptor));
	}

	public Value(Object data, MyType type) {
		this.data = data;
		this.type = type;
	}

	public Object getData() {
		return data;
	}

	public int getDataAsInt() {
		return ((Integer) data).intValue();
	}

	/** The object id of a reference; -3 when the data is null or not an id. */
	public Integer getObjectId() {
		return data instanceof Integer ? (Integer) data : ID_NULL;
	}

	public MyType getType() {
		return type;
	}

	public boolean isNull() {
		return data == null;
	}

	public boolean isNullReference() {
		return (type.isComplexType() || type.isArrayType()) && (data == null || ID_NULL.equals(data));
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof Value)) {
			return false;
		}
		Value other = (Value) object;
		return type.equals(other.type) && (data == null ? other.data == null : data.equals(other.data));
	}

	@Override
	public int hashCode() {
		return type.hashCode() * 31 + (data == null ? 0 : data.hashCode());
	}

	@Override
	public String toString() {
		if (type.isComplexType() || type.isArrayType()) {
			return "(" + type.getTypeString() + ",objId=" + data + ")";
		}
		return "(" + type.getTypeString() + "=" + data + ")";
	}
}
