package de.milanix.cs.st.adabu.util.collections;

public final class Util {

	private Util() {
	}

	/**
	 * Mixes one more component into a running hash code (callers start with 13).
	 */
	public static int updateHash(final int hash, final int value) {
		return 31 * hash + value;
	}
}
