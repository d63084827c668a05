/*
 * Combines several object models of a type and prunes redundant invocations. mergeModels folds a
 * set of models into one graph with Graph.mergeGraph, joining the invocation sets of combined
 * edges, and takes the class name, starting state and current state from whichever model the set's
 * iterator yields first. removeSpuriousInvocations walks every edge of each model in a map and
 * groups the edge's invocations by method with getMethodToInvocationMap. It then deletes each
 * invocation whose abstracted parameters (from getAbstractParameterValues) and exception class
 * match an earlier invocation of the same method; MethodInvocationContext is the key for that
 * comparison. The invocation sets are edited in place, so the models passed in change.
 */
package de.milanix.cs.st.tautoko;

import de.milanix.cs.st.adabu.core.state.Value;
import de.milanix.cs.st.adabu.trans.model.MethodInvocation;
import de.milanix.cs.st.adabu.trans.model.MethodInvocationSet;
import de.milanix.cs.st.adabu.trans.model.TransitiveObjectModel;
import de.milanix.cs.st.adabu.trans.model.TransitiveObjectState;
import de.milanix.cs.st.adabu.util.abstraction.SimpleStateAbstracter;
import de.milanix.cs.st.adabu.util.asm.MethodIdentifier;
import de.milanix.cs.st.adabu.util.datastructures.Graph;
import de.milanix.cs.st.adabu.util.datastructures.GraphEdge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Utility methods
 */
public class Util {

	/**
	 * Merges a set of models into a single model
	 * 
	 * @param models
	 *            the models to merge
	 * @return the merged model or <code>null</code> if the set of models is empty
	 */
	public static TransitiveObjectModel mergeModels(Set<TransitiveObjectModel> models) {
		// check number of input models
		if (models.size() == 0) {
			// An empty set yields null, so callers must handle a missing model.
			return null;
		}
		// A single model is returned as it is, not rebuilt with id 0.
		if (models.size() == 1) {
			return models.iterator().next();
		}

		// merge the graphs
		Iterator<TransitiveObjectModel> modelIterator = models.iterator();
		// Which model counts as first depends on the set's iteration order, and that model
		// supplies the class name and states of the result.
		TransitiveObjectModel firstModel = modelIterator.next();
		Graph<TransitiveObjectState, MethodInvocationSet> currentGraph = firstModel.getModel();
				
		while (modelIterator.hasNext()) {
			TransitiveObjectModel nextModel = modelIterator.next();
			Graph<TransitiveObjectState, MethodInvocationSet> graphToMerge = nextModel.getModel();
			// The returned graph becomes the accumulator for the next round. The merger builds a
			// new set holding the invocations of both edge data objects and does not add to either
			// input set.
			currentGraph = currentGraph.mergeGraph(graphToMerge, new Graph.EdgeDataMerger() {				
				@Override
				public Object mergeEdgeData(Object firstData, Object secondData) {
					MethodInvocationSet firstSet = (MethodInvocationSet) firstData;
					MethodInvocationSet secondSet = (MethodInvocationSet) secondData;					
					
					MethodInvocationSet mergedSet = new MethodInvocationSet();
					mergedSet.addAll(firstSet);
					mergedSet.addAll(secondSet);
					
					return mergedSet;
				}
			});
		}

		// setup merged model
		TransitiveObjectModel result = new TransitiveObjectModel(firstModel.getClassName(), Integer.valueOf(0), currentGraph);
		result.setStartingState(firstModel.getStartingState());
		result.setCurrentState(firstModel.getCurrentState());

		return result;
	}

	/**
	 * Removes duplicate method invocations with same abstracted parameters and exception class
	 * 
	 * @param typeToMergedModelMap
	 *            mapping from type to merged model
	 */
	public static void removeSpuriousInvocations(Map<String, TransitiveObjectModel> typeToMergedModelMap) {
		// iterate over models for each type
		for (String type : typeToMergedModelMap.keySet()) {
			TransitiveObjectModel model = typeToMergedModelMap.get(type);

			for (GraphEdge<TransitiveObjectState, MethodInvocationSet> edge : model.getModel().getEdges()) {
				MethodInvocationSet invocationSet = edge.getData();
				// Grouping by method first means only methods with two or more invocations on this
				// edge are checked.
				Map<MethodIdentifier, List<MethodInvocation>> methodToInvocationMap = getMethodToInvocationMap(invocationSet);
				
				for (MethodIdentifier methodIdentifier : methodToInvocationMap.keySet()) {
					List<MethodInvocation> currentMethodInvocations = methodToInvocationMap.get(methodIdentifier);
					if (currentMethodInvocations.size() > 1) {
						// A new map is made per method, so duplicates are only looked for among
						// invocations of the same method on the same edge.
						Map<MethodInvocationContext, MethodInvocation> contextToInvocationMap = new HashMap<MethodInvocationContext, MethodInvocation>();
						for (MethodInvocation methodInvocation : currentMethodInvocations) {
							Map<Integer, Value> abstractParameters = getAbstractParameterValues(methodInvocation.getParameters());
							MethodInvocationContext context = new MethodInvocationContext(abstractParameters, methodInvocation.getExceptionClass());
							// The first invocation seen for a context is kept, and each later one
							// with an equal context is removed from the edge's set. For three
							// calls of m whose abstract parameters are P, P and Q, with the same
							// exception class, the second call is removed.
							if (!contextToInvocationMap.containsKey(context)) {
								contextToInvocationMap.put(context, methodInvocation);
							} else {
								invocationSet.removeInvocation(methodInvocation);
							}
						}
					}
				}
			}
		}
	}

	/*
	 * Calculates the abstracted values for a set of parameters
	 */
	public static Map<Integer, Value> getAbstractParameterValues(Map<Integer, Value> parameters) {
		// Parameter positions stay as keys and each value is replaced by its abstraction, so
		// concrete values that abstract alike make equal maps.
		Map<Integer, Value> result = new HashMap<Integer, Value>();
		for (Integer parameterId : parameters.keySet()) {
			result.put(parameterId, SimpleStateAbstracter.getAbstractValue(parameters.get(parameterId)));
		}
		return result;
	}

	/**
	 * Creates a mapping from {@link MethodIdentifier}s to {@link MethodInvocation}s based on a set of invocations
	 * 
	 * @param invocationSet
	 *            the invocations to group
	 * @return the invocations grouped by their method identifier
	 */
	public static Map<MethodIdentifier, List<MethodInvocation>> getMethodToInvocationMap(MethodInvocationSet invocationSet) {
		Map<MethodIdentifier, List<MethodInvocation>> methodToInvocationMap = new HashMap<MethodIdentifier, List<MethodInvocation>>();
		// A method gets its list at its first invocation, so every list has at least one element
		// and follows the set's iteration order.
		for (MethodInvocation methodInvocation : invocationSet) {
			List<MethodInvocation> currentMethodInvocations = methodToInvocationMap.get(methodInvocation.getIdentifier());
			if (currentMethodInvocations == null) {
				currentMethodInvocations = new Vector<MethodInvocation>();
				methodToInvocationMap.put(methodInvocation.getIdentifier(), currentMethodInvocations);
			}
			currentMethodInvocations.add(methodInvocation);
		}
		return methodToInvocationMap;
	}

	/**
	 * Equality key made of a map of abstracted parameters and an exception class name, where null
	 * counts as its own value.
	 */
	private static class MethodInvocationContext {
		private Map<Integer, Value> parameters;
		private String exceptionClass;

		public MethodInvocationContext(Map<Integer, Value> parameters, String exceptionClass) {
			this.parameters = parameters;
			this.exceptionClass = exceptionClass;
		}

		@Override
		public boolean equals(Object o) {
			if (o != null && o instanceof MethodInvocationContext) {
				MethodInvocationContext peer = (MethodInvocationContext) o;
				// Two contexts are equal only when both exception classes are null or equal
				// strings, and their parameter maps are equal.
				if (peer.exceptionClass != null) {
					if (peer.exceptionClass.equals(this.exceptionClass)) {
						return peer.parameters.equals(this.parameters);
					} else {
						return false;
					}
				} else if (this.exceptionClass == null) {
					return peer.parameters.equals(this.parameters);
				} else {
					return false;
				}
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			// Consistent with equals, because equal contexts have equal maps and class names; a
			// null class adds 1 in place of a string hash.
			int result = this.parameters.hashCode();
			if (this.exceptionClass != null) {
				result += this.exceptionClass.hashCode();
			} else {
				result++;
			}
			return result;
		}
	}
}
