package de.milanix.cs.st.tautoko.cli;

/**
 * equals and hashCode are declared here because identifiers are held in the Set returned by
 * ITransition.getMarking.
 */
public interface IMethodIdentifier {
	/**
	 * @return name of the underlying method
	 */
	public String getMethodName();

	/**
	 * @return name of the underlying class
	 */
	public String getClassName();

	/**
	 * @return signature of the underlying method
	 */
	public String getSignature();

	@Override
	public boolean equals(Object object);

	@Override
	public int hashCode();
	
	public String getMethodId();
}
