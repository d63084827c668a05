package de.milanix.cs.st.adabu.util.abstraction;

import de.milanix.cs.st.adabu.core.state.Value;
import de.milanix.cs.st.adabu.util.asm.FieldIdentifier;
import de.milanix.cs.st.adabu.util.asm.MyType;

/**
 * Default and abstract values of fields.
 */
public class SimpleStateAbstracter {

	/** Object id of a null reference, as written by the Tracer. */
	private static final Integer ID_NULL = Integer.valueOf(-3);

	private SimpleStateAbstracter() {
	}

	/**
	 * The value a field has before anything is written to it: false, zero or a null reference,
	 * boxed as the trace reader boxes values of that type.
	 */
	public static Value getDefaultValueForField(FieldIdentifier field) {
		String type = field.getType();
		switch (type.charAt(0)) {
		case 'Z': return new Value(Boolean.FALSE, type);
		case 'B': return new Value(Byte.valueOf((byte) 0), type);
		case 'S': return new Value(Short.valueOf((short) 0), type);
		case 'C': return new Value(Character.valueOf('\0'), type);
		case 'I': return new Value(Integer.valueOf(0), type);
		case 'J': return new Value(Long.valueOf(0L), type);
		case 'F': return new Value(Float.valueOf(0f), type);
		case 'D': return new Value(Double.valueOf(0d), type);
		default: return new Value(ID_NULL, type);
		}
	}

	/**
	 * The abstract value of a value, of the same type: references become null or "not null",
	 * numbers and characters "negative", "zero" or "positive"; booleans and values that are
	 * already abstract stay as they are.
	 */
	public static Value getAbstractValue(Value value) {
		MyType type = value.getType();
		Object data = value.getData();
		if (type.isComplexType() || type.isArrayType()) {
			return new Value(value.isNullReference() ? null : "not null", type);
		}
		if (data instanceof Boolean || data instanceof String) {
			return value;
		}
		double number = data instanceof Character ? (Character) data : ((Number) data).doubleValue();
		return new Value(number < 0 ? "negative" : number > 0 ? "positive" : "zero", type);
	}
}
