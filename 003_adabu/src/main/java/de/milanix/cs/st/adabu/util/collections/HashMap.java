package de.milanix.cs.st.adabu.util.collections;

/**
 * The tracer's and the identifier maps' HashMap. It lives in adabu-core, so it loads from the boot
 * class path together with the tracer.
 */
public class HashMap<K, V> extends java.util.HashMap<K, V> {

	private static final long serialVersionUID = 1L;
}
