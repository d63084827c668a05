package de.milanix.cs.st.adabu.trans.model;

import de.milanix.cs.st.adabu.core.heappath.HeapPath;
import de.milanix.cs.st.adabu.core.state.Value;

/**
 * A value reached by a heap path relative to a method. Equality looks at the path only, so a set
 * keeps the first value seen for each path.
 */
public class AccessibleObjectValue {

	private HeapPath path;

	private Value value;

	public AccessibleObjectValue(HeapPath path, Value value) {
		this.path = path;
		this.value = value;
	}

	public HeapPath getPath() {
		return path;
	}

	@Override
	public boolean equals(Object object) {
		return object instanceof AccessibleObjectValue && path.equals(((AccessibleObjectValue) object).path);
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	@Override
	public String toString() {
		return path + "=" + value;
	}
}
