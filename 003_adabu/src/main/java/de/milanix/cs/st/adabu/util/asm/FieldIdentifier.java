package de.milanix.cs.st.adabu.util.asm;

import org.apache.regexp.RE;

import java.io.Serializable;

import org.objectweb.asm.Type;

/**
 * Data structure for storing an identifier to point to a certain
 * field in a class.
 *
 */
public class FieldIdentifier
		implements Serializable, Comparable<FieldIdentifier> {

	private static final long serialVersionUID = -5602724279394211246L;

	private String className;
	private String fieldName;
	private String type;

	private boolean isStatic;

	/**
	 * the hash code to be used in hash maps, saved for fast access
	 */
	private int hashCode;

	/**
	 * the string representation for faster access
	 */
	private String toString;

	/**
	 * some information about the access modifier of the field like if it is
	 * final, public, ...
	 */
	private int access;

	/**
	 * Not serialized. getMyType rebuilds it lazily after deserialization.
	 */
	private transient MyType myType;

	public FieldIdentifier(final String className, final String fieldName,
			final String type, final boolean isStatic) {
		this.className = className;
		this.fieldName = fieldName;
		this.type = type;
		this.isStatic = isStatic;
		// The toString field is still null here, so toString() builds the string. Equal strings
		// give equal cached hash codes.
		toString = toString();
		hashCode = toString.hashCode();
	}

	public boolean isStatic() {
		return isStatic;
	}

	public String getClassName() {
		return className;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getType() {
		return type;
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	@Override
	public String toString() {
		// The string is built from fields that are set only in the constructor, so the cached
		// value stays valid. For example, "a/B", "x", "I", false gives "a/B%x%I%false".
		if (toString == null) {
			toString = className + "%" + fieldName + "%" + type + "%"
					+ isStatic;
		}
		return toString;
	}

	public MyType getMyType() {
		if (myType == null) {
			myType = new MyType(type);
		}
		return myType;
	}

	/**
	 * Intended way to create a FieldIdentifier, as it parses the Identifier
	 * contained in the String and thereby extracts the static information and
	 * returns it
	 *
	 * @param identifier
	 * @return
	 */
	public static FieldIdentifier parseIdentifierFromString(
			final String identifier) {

		// The pattern matches the format written by toString. Parts cannot contain '%', and the
		// last part must be true or false.
		final RE identifierPattern = new RE(
				"([^%]*)%([^%]*)%([^%]*)%(true|false)");
		if (identifierPattern.match(identifier)) {
			final String className = identifierPattern.getParen(1);
			final String fieldName = identifierPattern.getParen(2);
			final String type = identifierPattern.getParen(3);
			final boolean isStatic = Boolean.parseBoolean(identifierPattern
					.getParen(4));
			return new FieldIdentifier(className, fieldName, type, isStatic);
		}
		// Returns null when match reports no fit.
		return null;
	}

	@Override
	public boolean equals(final Object object) {
		final FieldIdentifier peer = (FieldIdentifier) object;
		// The cached hash is a cheap reject. Equality is decided by the cached strings, which
		// leave out access.
		if (peer.hashCode == hashCode) {
			return peer.toString.equals(toString);
		}
		return false;
	}

	@Override
	public int compareTo(final FieldIdentifier peer) {
		// Lexicographic order on the same string that equals uses, so the two stay consistent.
		return toString().compareTo(peer.toString());
	}

	/**
	 * Convenience method -- for more, see
	 * {@link de.milanix.cs.st.adabu.util.asm.MyType.getAsmType}
	 *
	 * @return
	 */
	public Type getAsmType() {
		return getMyType().getAsmType();
	}

	/**
	 * Convenience method -- for more, see
	 * {@link de.milanix.cs.st.adabu.util.asm.MyType.getArrayBasicType}
	 *
	 * @return
	 */
	public String getArrayBasicType() {
		return getMyType().getArrayBasicType();
	}

	/**
	 * Convenience method to check whether the field has an object type.
	 *
	 * @return
	 */
	public boolean isComplexType() {
		// Only Type.OBJECT counts here. Arrays have sort Type.ARRAY and return false.
		if (getAsmType().getSort() == Type.OBJECT) {
			return true;
		}
		return false;
	}

	/**
	 * Convenience method to check whether the field has an array type.
	 *
	 * @return
	 */
	public boolean isArrayType() {
		if (getAsmType().getSort() == Type.ARRAY) {
			return true;
		}
		return false;
	}

	/**
	 * Convenience method to check whether the field has type int.
	 *
	 * @return
	 */
	public boolean isIntegerType() {
		if (getAsmType().getSort() == Type.INT) {
			return true;
		}
		return false;
	}

	/**
	 * Convenience method to check whether the field has type short.
	 *
	 * @return
	 */
	public boolean isShortType() {
		if (getAsmType().getSort() == Type.SHORT) {
			return true;
		}
		return false;
	}

	/**
	 * Convenience method to check whether the field has type byte.
	 *
	 * @return
	 */
	public boolean isByteType() {
		if (getAsmType().getSort() == Type.BYTE) {
			return true;
		}
		return false;
	}

	/**
	 * Convenience method to check whether the field has type char.
	 *
	 * @return
	 */
	public boolean isCharType() {
		if (getAsmType().getSort() == Type.CHAR) {
			return true;
		}
		return false;
	}

	/**
	 * Convenience method to check whether the field has type long.
	 *
	 * @return
	 */
	public boolean isLongType() {
		if (getAsmType().getSort() == Type.LONG) {
			return true;
		}
		return false;
	}

	/**
	 * Convenience method to check whether the field has type float.
	 *
	 * @return
	 */
	public boolean isFloatType() {
		if (getAsmType().getSort() == Type.FLOAT) {
			return true;
		}
		return false;
	}

	/**
	 * Convenience method to check whether the field has type double.
	 *
	 * @return
	 */
	public boolean isDoubleType() {
		if (getAsmType().getSort() == Type.DOUBLE) {
			return true;
		}
		return false;
	}

	/**
	 * Convenience method to check whether the field has type boolean.
	 *
	 * @return
	 */
	public boolean isBooleanType() {
		if (getAsmType().getSort() == Type.BOOLEAN) {
			return true;
		}
		return false;
	}

	/**
	 * Access is not part of the string, so it does not affect hashCode, equals or compareTo.
	 */
	public void setAccess(final int access) {
		this.access = access;
	}

	public int getAccess() {
		return access;
	}
}
