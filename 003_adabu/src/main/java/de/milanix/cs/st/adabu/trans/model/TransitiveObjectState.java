package de.milanix.cs.st.adabu.trans.model;

import de.milanix.cs.st.adabu.core.heappath.HeapPath;
import de.milanix.cs.st.adabu.core.state.Value;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A snapshot of an object: the values of its fields and of the fields of the objects it
 * references, keyed by heap path. Two states are equal when these values are; the object id and
 * the temporal order number are left out, so states of different objects and runs compare.
 */
public class TransitiveObjectState implements Serializable {

	private static final long serialVersionUID = -3105785935447394190L;

	private Integer objectId;

	/** Position in the order in which a model first met its states; 0 until set. */
	private int temporalOrderNumber;

	private HashMap<HeapPath, Value> fieldValues = new HashMap<HeapPath, Value>();

	public TransitiveObjectState(Integer objectId) {
		this(objectId, 0);
	}

	public TransitiveObjectState(Integer objectId, int temporalOrderNumber) {
		this.objectId = objectId;
		this.temporalOrderNumber = temporalOrderNumber;
	}

	public Integer getObjectId() {
		return objectId;
	}

	public int getTemporalOrderNumber() {
		return temporalOrderNumber;
	}

	public void setTemporalOrderNumber(int temporalOrderNumber) {
		this.temporalOrderNumber = temporalOrderNumber;
	}

	public Map<HeapPath, Value> getFieldValues() {
		return fieldValues;
	}

	public Value getFieldValue(HeapPath path) {
		return fieldValues.get(path);
	}

	public void setFieldValue(HeapPath path, Value value) {
		fieldValues.put(path, value);
	}

	public boolean containsValueForPath(HeapPath path) {
		return fieldValues.containsKey(path);
	}

	/** True if this state holds every path of the other state with the same value. */
	public boolean subsumes(TransitiveObjectState other) {
		for (Map.Entry<HeapPath, Value> entry : other.fieldValues.entrySet()) {
			Value value = fieldValues.get(entry.getKey());
			if (value == null || !value.equals(entry.getValue())) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean equals(Object object) {
		return object instanceof TransitiveObjectState && fieldValues.equals(((TransitiveObjectState) object).fieldValues);
	}

	@Override
	public int hashCode() {
		return fieldValues.hashCode();
	}

	/** The entries sorted by path, e.g. "[x=(I=1), y=(I=0)]". */
	@Override
	public String toString() {
		List<String> entries = new ArrayList<String>();
		for (Map.Entry<HeapPath, Value> entry : fieldValues.entrySet()) {
			entries.add(entry.getKey() + "=" + entry.getValue());
		}
		Collections.sort(entries);
		return entries.toString();
	}
}
