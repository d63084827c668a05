package de.milanix.cs.st.tautoko.completion;

/** A class whose calls a generated modifier suppresses. */
public class SuppressionFixture {

	public static int calls;

	public void record(long value, int other) {
		calls++;
	}

	public void first() {
		record(1L, 2);
	}

	public void second() {
		int other = 4;
		record(3L, other);
	}
}
