package de.milanix.cs.st.adabu.util.collections;

/**
 * The tracer's and the identifier maps' ArrayList. It lives in adabu-core, so it loads from the boot
 * class path together with the tracer.
 */
public class ArrayList<E> extends java.util.ArrayList<E> {

	private static final long serialVersionUID = 1L;
}
