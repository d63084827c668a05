/*
 * Holds two values fixed at construction; with no equals or hashCode, pairs compare by identity.
 */
package de.milanix.cs.st.adabu.util;

/**
 * An immutable pair of two values.
 */
public class Pair<U, V> {

	private final U u;
	private final V v;

	public Pair(final U u, final V v) {
		this.u = u;
		this.v = v;
	}

	public U getU() {
		return u;
	}

	public V getV() {
		return v;
	}

	@Override
	public String toString() {
		return "(" + u + ", " + v + ")";
	}
}
