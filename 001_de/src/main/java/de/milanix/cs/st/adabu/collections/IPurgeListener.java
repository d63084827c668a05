package de.milanix.cs.st.adabu.collections;

/**
 * Told about each entry that a {@link ReferenceIdentityMap} drops because its key was collected.
 */
public interface IPurgeListener {

	/**
	 * @param object the key, null once it has been collected.
	 * @param id the value the key was mapped to.
	 */
	void mappedObjectPurged(Object object, Object id);
}
