package de.milanix.cs.st.adabu.core.state;

import de.milanix.cs.st.adabu.util.asm.FieldIdentifier;
import de.milanix.cs.st.adabu.util.asm.MethodIdentifier;
import de.milanix.cs.st.adabu.util.asm.MyType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The current field values of one traced object or array. Array elements are pseudo-fields named
 * by their index (see {@link #getIdentifierForIndex(int, String)}).
 */
public class ObjectState extends State {

	/** Class name of the pseudo-fields that stand for array elements. */
	private static final String ARRAY_ELEMENT_OWNER = "[]";

	private int objectId;

	/** Allocation site, -1 if unknown. */
	private int siteId;

	private MyType type;

	private MethodIdentifier creatingMethod;

	private boolean isArray;

	private HashMap<FieldIdentifier, Value> fieldValues = new HashMap<FieldIdentifier, Value>();

	public ObjectState(int objectId, int siteId, MyType type, MethodIdentifier creatingMethod, boolean isArray) {
		this.objectId = objectId;
		this.siteId = siteId;
		this.type = type;
		this.creatingMethod = creatingMethod;
		this.isArray = isArray;
	}

	/** The identifier of the element at index of an array whose elements have the given descriptor. */
	public static FieldIdentifier getIdentifierForIndex(int index, String elementDescriptor) {
		return new FieldIdentifier(ARRAY_ELEMENT_OWNER, String.valueOf(index), elementDescriptor, false);
	}

	/** The identifier of the element at index of this array. */
	public FieldIdentifier getIdentifierForIndex(int index) {
		return getIdentifierForIndex(index, type.getTypeString().substring(1));
	}

	public Map<FieldIdentifier, Value> getFieldValues() {
		return fieldValues;
	}

	/** The value of the field, null if none is known. */
	public Value getValue(FieldIdentifier identifier) {
		return fieldValues.get(identifier);
	}

	public void setValue(FieldIdentifier identifier, Value value) {
		fieldValues.put(identifier, value);
	}

	/** The known fields that hold object references. */
	public Set<FieldIdentifier> getComplexFields() {
		Set<FieldIdentifier> result = new HashSet<FieldIdentifier>();
		for (FieldIdentifier identifier : fieldValues.keySet()) {
			if (identifier.isComplexType()) {
				result.add(identifier);
			}
		}
		return result;
	}

	public int getObjectId() {
		return objectId;
	}

	public MyType getType() {
		return type;
	}

	public boolean isArray() {
		return isArray;
	}

	@Override
	public String toString() {
		return type.getTypeString() + "#" + objectId + fieldValues;
	}
}
