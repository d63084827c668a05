package de.milanix.cs.st.adabu.core.heappath;

import de.milanix.cs.st.adabu.util.asm.FieldIdentifier;
import de.milanix.cs.st.adabu.util.asm.MyType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A sequence of accesses from a root (a field of the object itself, a parameter, the static
 * context, a returned value or this) to a value on the heap. Two paths are equal when their
 * elements are, which ignores the object ids met on the way.
 */
public class HeapPath implements Serializable, Cloneable, Iterable<AbstractHeapPathElement> {

	private static final long serialVersionUID = -1937744316219096931L;

	private ArrayList<AbstractHeapPathElement> elements = new ArrayList<AbstractHeapPathElement>();

	/** The path made of start and the chain of its successors. */
	public HeapPath(AbstractHeapPathElement start) {
		for (AbstractHeapPathElement element = start; element != null; element = element.getNext()) {
			elements.add(element);
		}
	}

	/** Appends exactly this element, not its successors. */
	public void appendElement(AbstractHeapPathElement element) {
		elements.add(element);
	}

	public int size() {
		return elements.size();
	}

	public Iterator<AbstractHeapPathElement> iterator() {
		return elements.iterator();
	}

	/** The type of the value the path ends at. */
	public MyType getAccessedType() {
		return elements.get(elements.size() - 1).getType();
	}

	/** The field the path ends at, null if it does not end at a field. */
	public FieldIdentifier getAccessedField() {
		AbstractHeapPathElement last = elements.get(elements.size() - 1);
		return last instanceof FieldAccess ? ((FieldAccess) last).getFieldIdentifier() : null;
	}

	/** An independent copy; the elements themselves are shared. */
	@Override
	public HeapPath clone() {
		try {
			HeapPath result = (HeapPath) super.clone();
			result.elements = new ArrayList<AbstractHeapPathElement>(elements);
			return result;
		} catch (CloneNotSupportedException exception) {
			throw new AssertionError(exception);
		}
	}

	@Override
	public boolean equals(Object object) {
		return object instanceof HeapPath && elements.equals(((HeapPath) object).elements);
	}

	@Override
	public int hashCode() {
		return elements.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		for (AbstractHeapPathElement element : elements) {
			if (result.length() > 0) {
				result.append('.');
			}
			result.append(element);
		}
		return result.toString();
	}
}
