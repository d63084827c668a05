package de.milanix.cs.st.adabu.util.asm;

import de.milanix.cs.st.adabu.util.io.ObjectReaderWriter;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Class to map strings (method identifiers) to unique integers for
 * more space efficient data structures.
 *
 * Offers a forward mapping : Identifier -> Id, and a reverse mapping : Id ->
 * Identifier.
 *
 *
 */
public class IdentifierMap {

	/**
	 * The two maps are kept as inverses of each other.
	 */
	private HashMap<Integer, MethodIdentifier> idToIdentifierMap;
	private HashMap<MethodIdentifier, Integer> identifierToIdMap;
	private int idCounter = 0;

	/**
	 * creates a new identifier map
	 */
	public IdentifierMap() {
		idToIdentifierMap = new HashMap<Integer, MethodIdentifier>();
		identifierToIdMap = new HashMap<MethodIdentifier, Integer>();
	}

	/**
	 * Rebuilds the identifier maps from a forward mapping read from a stored
	 * file
	 */
	private IdentifierMap(
			final HashMap<MethodIdentifier, Integer> identifierToIdMap) {
		// Only the forward map is stored in files, so the reverse map is rebuilt here from its
		// entries.
		this.identifierToIdMap = identifierToIdMap;
		idToIdentifierMap = new HashMap<Integer, MethodIdentifier>();
		final Iterator<MethodIdentifier> identifierIterator = identifierToIdMap
				.keySet().iterator();
		while (identifierIterator.hasNext()) {
			final MethodIdentifier methodIdentifier = identifierIterator.next();
			final Integer identifier = identifierToIdMap.get(methodIdentifier);
			idToIdentifierMap.put(identifier, methodIdentifier);
			idCounter = Math.max(idCounter, identifier + 1);
		}
	}

	/**
	 * reverse mapping of unique integers to method identifiers
	 *
	 * @param identifier
	 *            unique identifier
	 * @return Method identifier pointed to by parameter
	 */
	public synchronized MethodIdentifier getMethodIdentifier(final int identifier) {
		return idToIdentifierMap.get(identifier);
	}

	/**
	 * get unique integer of given method identifier
	 *
	 * @param methodIdentifier
	 * @return
	 */
	public int getIdentifier(final MethodIdentifier methodIdentifier) {
		// Builds a new MethodIdentifier from the parts. It is equal to the argument because
		// equality compares the string form.
		return getIdentifier(methodIdentifier.getClassName(),
				methodIdentifier.getMethodName(),
				methodIdentifier.getSignature(), methodIdentifier.getAccess());
	}

	/**
	 * get the unique integer of the given method specified by the parameter. If
	 * there is not an existing entry for the parameter a new unique number is
	 * generated and returned.
	 *
	 * @param className
	 * @param methodName
	 * @param signature
	 * @param access
	 * @return returns the unique integer of the method specified by the given
	 *         parameter
	 */
	public int getIdentifier(final String className, final String methodName,
			final String signature, final int access) {
		// Built outside the lock because it touches no shared state.
		final MethodIdentifier methodIdentifier = new MethodIdentifier(
				className, methodName, signature, access);
		/*
		 * here one has to synchronize the method as two threads may have the
		 * not previously known method and looking it up and adding it has to
		 * be an atomic action.
		 */
		synchronized (this) {
			// Lookup and insertion share one lock, so two threads cannot give one method two ids.
			Integer identifier = identifierToIdMap.get(methodIdentifier);
			if (identifier != null) {
				return identifier;
			} else {
				// Ids are handed out 0, 1, 2, ... in order of first request.
				identifier = idCounter;
				idCounter++;
				idToIdentifierMap.put(identifier, methodIdentifier);
				identifierToIdMap.put(methodIdentifier, identifier);
				return identifier;
			}
		}

	}

	public synchronized void save(final String fileName) throws IOException {
		final ObjectReaderWriter<HashMap<MethodIdentifier, Integer>> writer = new ObjectReaderWriter<HashMap<MethodIdentifier, Integer>>();
		// Writes only the forward map. load rebuilds the reverse map from it.
		writer.write(identifierToIdMap, new File(fileName));
	}

	public static IdentifierMap load(final String fileName) throws IOException {
		final ObjectReaderWriter<HashMap<MethodIdentifier, Integer>> reader = new ObjectReaderWriter<HashMap<MethodIdentifier, Integer>>();
		// The file must hold a HashMap<MethodIdentifier, Integer> as written by save.
		return new IdentifierMap(reader.read(new File(fileName)));
	}
}
