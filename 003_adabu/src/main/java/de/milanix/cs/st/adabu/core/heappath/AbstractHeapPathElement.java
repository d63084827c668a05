package de.milanix.cs.st.adabu.core.heappath;

import de.milanix.cs.st.adabu.util.asm.MyType;

import java.io.Serializable;

/**
 * One step of a {@link HeapPath}. An element is built with its successor, so a chain of elements
 * reads from the root outwards. Equality of elements ignores the successor and object ids: it
 * compares what the step accesses, not which object it met in one run.
 */
public abstract class AbstractHeapPathElement implements Serializable {

	private static final long serialVersionUID = 2994779045934577406L;

	private AbstractHeapPathElement next;

	protected AbstractHeapPathElement(AbstractHeapPathElement next) {
		this.next = next;
	}

	public AbstractHeapPathElement getNext() {
		return next;
	}

	/** The type of the value this step yields. */
	public abstract MyType getType();
}
