package de.milanix.cs.st.tautoko.abstraction;

/** Classes whose int field assignments the abstraction looks at. */
public class AbstractionFixture {

	/** state is only assigned constants that javac pushes with ICONST_M1, BIPUSH and SIPUSH. */
	public static class Literals {
		int state;

		public void set() {
			state = -1;
			state = 10;
			state = 1000;
		}
	}

	/** state is only assigned constants here. */
	public static class Base {
		int state;

		public void reset() {
			state = 1;
		}
	}

	/** Assigns the inherited state a value that is not constant. */
	public static class Sub extends Base {
		public void set(int value) {
			state = value;
		}
	}
}
