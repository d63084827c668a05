package de.milanix.cs.st.adabu.core.state;

/**
 * The state of a null reference.
 */
public class NullState extends State {

	public static final NullState NULL = new NullState();

	private NullState() {
	}

	@Override
	public String toString() {
		return "null";
	}
}
