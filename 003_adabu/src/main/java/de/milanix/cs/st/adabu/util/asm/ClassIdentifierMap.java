package de.milanix.cs.st.adabu.util.asm;

import de.milanix.cs.st.adabu.util.collections.HashMap;
import de.milanix.cs.st.adabu.util.io.ObjectReaderWriter;

import java.io.File;
import java.io.IOException;

/**
 * Class to map unique strings to unique integers for persistent storage. This
 * method can be used for instance for mapping the name of classes to their
 * identifier.
 */
public class ClassIdentifierMap implements java.io.Serializable {

	/**
	 * The two maps are kept as inverses of each other. Both are written only inside the lock in
	 * getIdentifier.
	 */
	private HashMap<Integer, String> identifierToNameMap = null;
	private HashMap<String, Integer> nameToIdentifierMap = null;
	private int idCounter = 0;

	public ClassIdentifierMap() {
		identifierToNameMap = new HashMap<Integer, String>();
		nameToIdentifierMap = new HashMap<String, Integer>();
	}

	/**
	 * Ids are dense from 0 in order of first request. Within one map, the same name always gets
	 * the same id.
	 */
	public int getIdentifier(final String className) {
		/*
		 * here one has to synchronize the method as two threads may have the
		 * not previously known className and looking it up and adding it has
		 * to be an atomic action.
		 */
		synchronized (this) {
			Integer identifier = nameToIdentifierMap.get(className);
			if (identifier == null) {
				identifier = idCounter;
				idCounter++;
				identifierToNameMap.put(identifier, className);
				nameToIdentifierMap.put(className, identifier);
			}
			return identifier;
		}

	}

	public String getClassName(final int identifier) {
		return identifierToNameMap.get(identifier);
	}

	public void save(final String fileName) throws IOException {
		final ObjectReaderWriter<ClassIdentifierMap> writer = new ObjectReaderWriter<ClassIdentifierMap>();
		writer.write(this, new File(fileName));
	}

	public static ClassIdentifierMap load(final String fileName)
			throws IOException {
		final ObjectReaderWriter<ClassIdentifierMap> reader = new ObjectReaderWriter<ClassIdentifierMap>();
		return reader.read(new File(fileName));
	}
}
