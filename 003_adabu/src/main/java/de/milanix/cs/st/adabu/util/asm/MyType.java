/*
 * Wraps a JVM type descriptor string such as "I" or "[Ljava/lang/String;" and answers type
 * questions about it by comparing the sort of the matching ASM Type. Equality and hashing use only
 * the descriptor string, and the ASM Type is rebuilt from that string on first use.
 */
package de.milanix.cs.st.adabu.util.asm;

import java.io.Serializable;

import org.objectweb.asm.Type;

/**
 * Wrapper class for ASM types to make Typechecking easier.
 */

public class MyType implements Serializable {

	private static final long serialVersionUID = 1142649105802724929L;

	/**
	 * Transient, so it is null after deserialization; getAsmType rebuilds it from typeString on
	 * the next call.
	 */
	private transient Type asmType;

	private String typeString;

	public MyType(String typeString) {
		this.typeString = typeString;
	}

	/**
	 * asmType is transient and therefore is created lazily
	 * 
	 * @return the ASM type of this MyType instance, created lazily
	 */
	public Type getAsmType() {
		if (this.asmType == null)
			this.asmType = Type.getType(this.typeString);

		return asmType;
	}

	/**
	 * Getter for the typeString variable
	 * 
	 * @return the stored typeString variable
	 */
	public String getTypeString() {
		return typeString;
	}

	public String getArrayBasicType() {
		// Checked only when assertions are enabled; otherwise a non-array descriptor such as "I"
		// comes back unchanged from the loop.
		assert isArrayType();

		String type = this.typeString;
		Type asmType = Type.getType(type);

		while (true) {
			// getElementType strips all dimensions at once, so "[[Ljava/lang/String;" returns
			// "Ljava/lang/String;" on the second pass.
			if (asmType.getSort() == Type.ARRAY) {
				asmType = asmType.getElementType();
			} else {
				return asmType.getDescriptor();
			}
		}

	}

	public boolean isComplexType() {
		return getAsmType().getSort() == Type.OBJECT;
	}

	public boolean isArrayType() {
		return getAsmType().getSort() == Type.ARRAY;
	}

	public boolean isIntegerType() {
		return getAsmType().getSort() == Type.INT;
	}

	public boolean isShortType() {
		return getAsmType().getSort() == Type.SHORT;
	}

	public boolean isByteType() {
		return getAsmType().getSort() == Type.BYTE;
	}

	public boolean isCharType() {
		return getAsmType().getSort() == Type.CHAR;
	}

	public boolean isLongType() {
		return getAsmType().getSort() == Type.LONG;
	}

	public boolean isFloatType() {
		return getAsmType().getSort() == Type.FLOAT;
	}

	public boolean isDoubleType() {
		return getAsmType().getSort() == Type.DOUBLE;
	}

	public boolean isBooleanType() {
		return getAsmType().getSort() == Type.BOOLEAN;
	}

	@Override
	public String toString() {
		return this.typeString;
	}

	@Override
	public boolean equals(Object object) {

		if (object != null && object instanceof MyType) {
			// Two instances built from the same descriptor are equal, which matches the
			// string-based hashCode below.
			return ((MyType) object).typeString.equals(this.typeString);
		} else {
			return false;
		}
	}

	public boolean isFloatNumericalType() {
		return isDoubleType() || isFloatType();
	}

	public boolean isIntegralNumericalType() {
		// Boolean and char also count as integral here.
		return isIntegerType() || isLongType() || isShortType() || isByteType()
				|| isBooleanType() || isCharType();
	}

	@Override
	public int hashCode() {
		return this.typeString.hashCode();
	}

}
