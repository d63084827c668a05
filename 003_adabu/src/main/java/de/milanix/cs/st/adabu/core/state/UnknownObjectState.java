package de.milanix.cs.st.adabu.core.state;

/**
 * The state of an object id whose creation was not traced.
 */
public class UnknownObjectState extends State {

	private Integer objectId;

	public UnknownObjectState(Integer objectId) {
		this.objectId = objectId;
	}

	@Override
	public String toString() {
		return "unknown object " + objectId;
	}
}
