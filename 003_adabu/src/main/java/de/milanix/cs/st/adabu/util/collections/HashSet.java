package de.milanix.cs.st.adabu.util.collections;

/**
 * The tracer's and the identifier maps' HashSet. It lives in adabu-core, so it loads from the boot
 * class path together with the tracer.
 */
public class HashSet<E> extends java.util.HashSet<E> {

	private static final long serialVersionUID = 1L;
}
