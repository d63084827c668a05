package de.milanix.cs.st.adabu.util.source;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A set of class files, looked up by internal class name ("a/b/C"). Serializable, since a saved
 * call graph keeps its source.
 */
public interface ClassFileSource extends Serializable {

	/**
	 * @throws NoSuchElementException if the source has no such class.
	 */
	ClassFile getClassForName(String className) throws NoSuchElementException, IOException;

	/**
	 * All class files of the source; a name may come more than once.
	 */
	Iterator<ClassFile> getClassIterator();
}
