/*
 * Turns an object model, whose nodes are states and whose edges carry method invocation sets, into
 * a graph of string state names whose edges carry lists of method identifiers. convertModel first
 * names every distinct state: "start" for the starting state, and "node_0", "node_1" and so on for
 * the others in node order. It then creates one node per name plus a single "ex" node, and walks
 * every model edge. Methods with at least one normal invocation label an edge between the mapped
 * states, and methods with at least one throwing invocation are gathered on one edge from the
 * start state to "ex". hasRegularInvocation and hasExceptionalInvocation make that split, so one
 * method can appear on both edges.
 */
package de.milanix.cs.st.tautoko;

import de.milanix.cs.st.adabu.trans.model.MethodInvocation;
import de.milanix.cs.st.adabu.trans.model.MethodInvocationSet;
import de.milanix.cs.st.adabu.trans.model.TransitiveObjectModel;
import de.milanix.cs.st.adabu.trans.model.TransitiveObjectState;
import de.milanix.cs.st.adabu.util.asm.MethodIdentifier;
import de.milanix.cs.st.adabu.util.datastructures.Graph;
import de.milanix.cs.st.adabu.util.datastructures.GraphEdge;
import de.milanix.cs.st.adabu.util.datastructures.GraphNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * This class is used to convert object models into Type-States
 */
public class ModelToTypeStateConverter {

	/**
	 * The starting state is put in the mapping before numbering begins, so it never receives a
	 * node_ name.
	 */
	public static final String STATE_START = "start";
	/**
	 * Name of the single sink node; each source state gets at most one edge into it.
	 */
	public static final String STATE_EXCEPTION = "ex";

	/**
	 * Converts a model into a type-state
	 * 
	 * @param model
	 *            the model to convert
	 * @return a Graph representing a Type-State for the given model, the names of the nodes are the state identifiers
	 */
	public static Graph<String, List<MethodIdentifier>> convertModel(TransitiveObjectModel model) {
		// A HashMap keyed by state, so states that are equal under TransitiveObjectState's equals
		// and hashCode share one name.
		Map<TransitiveObjectState, String> stateToIdentifierMapping = new HashMap<TransitiveObjectState, String>();

		// mapping creation
		stateToIdentifierMapping.put(model.getStartingState(), STATE_START);
		// The counter only advances when a new name is issued, so with a start state and three
		// other distinct states the names are start, node_0, node_1 and node_2.
		int idCounter = 0;
		for (GraphNode<TransitiveObjectState, MethodInvocationSet> node : model.getModel().getNodes()) {
			TransitiveObjectState s = node.getData();
			// Skips the starting state, which is already named, and any state equal to one seen
			// before.
			if (!stateToIdentifierMapping.containsKey(s)) {				
				stateToIdentifierMapping.put(s, "node_" + idCounter);
				idCounter++;
			}			
		}
		
		// setup result
		Graph<String, List<MethodIdentifier>> result = new Graph<String, List<MethodIdentifier>>();
		// Each name is issued once, so this creates exactly one result node per distinct state.
		for(String nodeId : stateToIdentifierMapping.values()) {
			result.createNode(nodeId);
		}
		// exception node
		GraphNode<String, List<MethodIdentifier>> exceptionNode = result.createNode(STATE_EXCEPTION);
		
		// add edges
		for (GraphEdge<TransitiveObjectState, MethodInvocationSet> edge : model.getModel().getEdges()) {
			MethodInvocationSet methodInvocations = edge.getData();
			
			// Both endpoints are resolved through the mapping and then back to the result nodes
			// created above.
			String startNodeId = stateToIdentifierMapping.get(edge.getStartNode().getData());
			GraphNode<String, List<MethodIdentifier>> startNode = result.getNodeForData(startNodeId);
			String endNodeId = stateToIdentifierMapping.get(edge.getEndNode().getData());
			GraphNode<String, List<MethodIdentifier>> endNode = result.getNodeForData(endNodeId);			
			
			// create edge for regular method call
			List<MethodIdentifier> invokedMethods = methodInvocations.getInvokedMethods();
			// The label keeps the order of getInvokedMethods.
			List<MethodIdentifier> regularMethodInvocations = new Vector<MethodIdentifier>(invokedMethods.size());
			for(MethodIdentifier methodIdentifier : invokedMethods) {
				if(hasRegularInvocation(methodIdentifier, methodInvocations)) {
					regularMethodInvocations.add(methodIdentifier);
				}				
			}
			// If every call on an edge threw, no regular edge is created, so its end state may
			// have no incoming edge.
			if(regularMethodInvocations.size() > 0) {
				result.createEdge(regularMethodInvocations, startNode, endNode);
			}
			
			// create edge for exceptional method call
			List<MethodIdentifier> exceptionalMethodInvocations = new Vector<MethodIdentifier>(invokedMethods.size());
			for(MethodIdentifier methodIdentifier : invokedMethods) {
				if(hasExceptionalInvocation(methodIdentifier, methodInvocations)) {
					exceptionalMethodInvocations.add(methodIdentifier);
				}				
			}
			
			if(exceptionalMethodInvocations.size() > 0) {
				// Exceptional methods from different edges leaving the same state share one edge
				// to ex, and duplicates are skipped. Edges A->B with throwing f and A->C with
				// throwing f and g give one edge A->ex labelled [f, g].
				if(!result.containsEdge(startNode, exceptionNode)) {
					result.createEdge(exceptionalMethodInvocations, startNode, exceptionNode);
				} else {
					List<MethodIdentifier> existingEdgeData = startNode.getOutgoingEdgeToNode(exceptionNode).getData();
					for(MethodIdentifier methodIdentifier : exceptionalMethodInvocations) {
						if(!existingEdgeData.contains(methodIdentifier)) {
							existingEdgeData.add(methodIdentifier);
						}
					}
				}
			}
						
		}
		return result;
	}
	
	/**
	 * Returns true at the first invocation that ended without an exception, and false when none
	 * did or the set holds no invocation of the method.
	 */
	public static boolean hasRegularInvocation(MethodIdentifier methodIdentifier, MethodInvocationSet methodInvocations) {
		Set<MethodInvocation> currentMethodInvocations = methodInvocations.getAllInvocationsOfMethod(methodIdentifier);
		for(MethodInvocation methodInvocation : currentMethodInvocations) {
			if(!methodInvocation.exceptionRaised()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Counterpart of hasRegularInvocation: returns true at the first invocation that raised an
	 * exception.
	 */
	public static boolean hasExceptionalInvocation(MethodIdentifier methodIdentifier, MethodInvocationSet methodInvocations) {
		Set<MethodInvocation> currentMethodInvocations = methodInvocations.getAllInvocationsOfMethod(methodIdentifier);
		for(MethodInvocation methodInvocation : currentMethodInvocations) {
			if(methodInvocation.exceptionRaised()) {
				return true;
			}
		}
		return false;
	}
}
