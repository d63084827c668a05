package de.milanix.cs.st.tautoko.cli;

import java.util.Set;

/**
 * Represents a transition of a typestate.
 * 
 */
public interface ITransition {
	/**
	 * @return identifier of the source state
	 */
	public String getSourceName();

	/**
	 * @return identifier of the destination state
	 */
	public String getDestinationName();
	
	/**
	 * @return transition marking (methods which triggered the transition)
	 */
	public Set<IMethodIdentifier> getMarking();
}
