package de.milanix.cs.st.adabu.core.deep.miner;

import java.io.File;
import java.util.Set;

/**
 * Mines deep transitive models for the objects with the given ids.
 */
public class ObjectSetDeepTransitiveModelMiner extends DeepTransitiveModelMiner {

	private Set<Integer> objectIds;

	public ObjectSetDeepTransitiveModelMiner(File traceFile, int maxHeapPathLength, Set<Integer> objectIds) {
		super(traceFile, maxHeapPathLength);
		this.objectIds = objectIds;
	}

	@Override
	protected boolean isInterestingObject(Integer objectId) {
		return objectIds.contains(objectId);
	}
}
