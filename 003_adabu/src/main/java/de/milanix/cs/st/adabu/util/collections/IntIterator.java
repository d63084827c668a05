package de.milanix.cs.st.adabu.util.collections;

/**
 * Iterator over primitive ints.
 */
public interface IntIterator {

	boolean hasNext();

	int nextInt();
}
