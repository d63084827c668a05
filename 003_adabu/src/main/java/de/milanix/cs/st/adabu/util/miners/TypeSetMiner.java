package de.milanix.cs.st.adabu.util.miners;

import de.milanix.cs.st.adabu.core.AbstractTraceFileReader;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Collects the ids of the objects created in a trace, per class (internal name such as
 * "java/util/List").
 */
public class TypeSetMiner extends AbstractTraceFileReader {

	private Map<String, Set<Integer>> typeSet = new HashMap<String, Set<Integer>>();

	public TypeSetMiner(File traceFile) {
		super(traceFile);
	}

	@Override
	protected void handleObjectCreatedEvent(Integer threadId, Integer newObjectId, String className, int newSiteId) {
		Set<Integer> objectIds = typeSet.get(className);
		if (objectIds == null) {
			objectIds = new HashSet<Integer>();
			typeSet.put(className, objectIds);
		}
		objectIds.add(newObjectId);
	}

	public Map<String, Set<Integer>> getTypeSet() {
		return typeSet;
	}
}
