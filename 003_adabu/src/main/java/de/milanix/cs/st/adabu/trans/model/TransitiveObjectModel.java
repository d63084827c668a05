/*
 * Records, for one object, a state machine whose nodes are TransitiveObjectState values and whose
 * edges carry the MethodInvocationSet of calls seen between two states. addTransition is fed
 * successive pre/post state pairs: it keeps startingState as the first pre state and currentState
 * as the latest post state, and swaps the current node for a pre state that subsumes it. minimize
 * builds a subsumption graph, maps each state to its nearest root using Floyd-Warshall distances,
 * and returns a new model over those roots. removeFutureEquivalentStates merges unconnected states
 * in place until no pair qualifies. Equality and hashing compare state data plus per-edge method
 * identifiers and exception flags, and the hash is cached until a mutator of this class clears it.
 */
package de.milanix.cs.st.adabu.trans.model;

import de.milanix.cs.st.adabu.core.heappath.HeapPath;
import de.milanix.cs.st.adabu.core.state.Value;
import de.milanix.cs.st.adabu.util.asm.MethodIdentifier;
import de.milanix.cs.st.adabu.util.collections.Util;
import de.milanix.cs.st.adabu.util.datastructures.Graph;
import de.milanix.cs.st.adabu.util.datastructures.GraphEdge;
import de.milanix.cs.st.adabu.util.datastructures.GraphNode;
import de.milanix.cs.st.adabu.util.datastructures.IEdgeLengthMeasurer;
import de.milanix.cs.st.adabu.util.datastructures.assp.ASSPPResult;
import de.milanix.cs.st.adabu.util.datastructures.assp.FloydWarshall;
import de.milanix.cs.st.adabu.util.datastructures.assp.IASSPAlgorithm;
import de.milanix.cs.st.adabu.util.jung.EdgeContainer;
import de.milanix.cs.st.adabu.util.jung.IJungASSPAlgorithm;
import de.milanix.cs.st.adabu.util.jung.IJungDistanceMeasurer;
import de.milanix.cs.st.adabu.util.jung.JungASSPResult;
import de.milanix.cs.st.adabu.util.jung.JungFloydWarshall;
import de.milanix.cs.st.adabu.util.jung.JungPath;
import de.milanix.cs.st.adabu.util.jung.JungUtil;

import edu.uci.ics.jung.graph.DirectedGraph;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

public class TransitiveObjectModel implements Serializable {

	private static Logger logger = Logger.getLogger(TransitiveObjectModel.class);

	private static final long serialVersionUID = -2213603465617792127L;

	private String className;

	/**
	 * Compared in equals and folded into the cached hash, so setObjectId has to clear the cache.
	 */
	private Integer objectId;

	/**
	 * Nodes are looked up by their state data, and the code here checks containsNodeForData before
	 * creating a node, so each state value has at most one node.
	 */
	private Graph<TransitiveObjectState, MethodInvocationSet> model;

	/**
	 * Post state of the latest transition, or null before the first addTransition; the next pre
	 * state is compared against it.
	 */
	private TransitiveObjectState currentState = null;

	/**
	 * Pre state of the first addTransition; it is moved along when replaceNode or a merge in
	 * removeFutureEquivalentStates removes its node.
	 */
	private TransitiveObjectState startingState = null;

	/**
	 * The hash code is computed on the first hashCode call and then reused while this flag is
	 * true. Changes made through this class clear it.
	 */
	private boolean isHashCodeUpToDate = false;

	/**
	 * Valid only while isHashCodeUpToDate is true.
	 */
	private int hashCode;

	/**
	 * Next number handed out by createNodeForState, so the first pre state gets 1 and its post
	 * state 2; minimize orders surviving nodes by these numbers.
	 */
	private int temporalOrderCounter = 1;

	/**
	 * The given graph is used as is; starting and current state stay null and the counter starts
	 * at 1 even if the graph already has nodes.
	 */
	public TransitiveObjectModel(String className, Integer objectId, Graph<TransitiveObjectState, MethodInvocationSet> model) {
		this.className = className;
		this.objectId = objectId;
		this.model = model;
	}

	public TransitiveObjectModel(String className, Integer objectId) {
		this(className, objectId, new Graph<TransitiveObjectState, MethodInvocationSet>());
	}

	/**
	 * Returns the index of the state's node in getNodes, found by comparing each node with the one
	 * looked up by data.
	 */
	private int findStatePositionInModel(TransitiveObjectState state) {
		GraphNode<TransitiveObjectState, MethodInvocationSet> node = model.getNodeForData(state);
		Vector<GraphNode<TransitiveObjectState, MethodInvocationSet>> nodes = model.getNodes();
		int position = -1;
		for (int i = 0; i < nodes.size(); i++) {
			// No break, so the last matching index wins; the loop always scans the whole vector.
			if (nodes.get(i).equals(node)) position = i;
		}
		// With assertions disabled a missing state yields -1 instead of failing.
		assert (position != -1) : "Unable to find node for final state in list of nodes.";
		return position;
	}

	/**
	 * Appends the index of the starting and final state's node to the dotty text, or null where a
	 * state is unset.
	 */
	public String toVerboseString() {
		StringBuffer result = new StringBuffer(this.model.createDottyRepresentation());
		result.append("Starting state: ");
		if (getStartingState() != null) {
			result.append(findStatePositionInModel(this.startingState));
			result.append("\n");
		} else {
			result.append("null\n");
		}
		result.append("Final state: ");
		if (getCurrentState() != null) {
			result.append(findStatePositionInModel(this.currentState));
			result.append("\n");
		} else {
			result.append("null");
		}
		return result.toString();
	}

	/**
	 * Stamps the state with the next temporal order number as its node is made, so numbers follow
	 * the order in which states first enter the graph.
	 */
	private GraphNode<TransitiveObjectState, MethodInvocationSet> createNodeForState(TransitiveObjectState state) {
		GraphNode<TransitiveObjectState, MethodInvocationSet> node = this.model.createNode(state);
		state.setTemporalOrderNumber(this.temporalOrderCounter);
		this.temporalOrderCounter++;
		return node;
	}

	/**
	 * Records one call from preState to postState and advances currentState to postState. When
	 * preState differs from currentState but subsumes it, the current node is swapped for preState
	 * so the chain of transitions stays connected; the other mismatches only log. In every case
	 * the transition itself is recorded from preState.
	 */
	public void addTransition(TransitiveObjectState preState, TransitiveObjectState postState, MethodInvocation invocation) {
		this.isHashCodeUpToDate = false;
		// On the first call currentState is null and only the else branch runs.
		if (this.currentState != null) {
			if (!preState.equals(this.currentState)) {
				// Only a pre state that subsumes the current state, and is not yet in the graph,
				// may take over the current node with all its edges.
				if (preState.subsumes(this.currentState)) {
					if (!this.model.containsNodeForData(preState)) {
						replaceNode(this.currentState, preState);
						// Compared by reference, so startingState moves only when it is the very
						// object being replaced.
						if (this.currentState == this.startingState) {
							this.startingState = preState;
						}
						this.currentState = preState;
					} else {
						// preState already has its own node, so nothing is swapped and the
						// transition below starts from that existing node.
						logger.debug("Warning: Weird loss of state information in method " + invocation.getIdentifier());
					}
				} else {
					// No node is swapped here, so the recorded edge starts at preState and has no
					// link from currentState.
					if (this.model.containsNodeForData(preState)) {
						logger.debug("Warning: Possible state-changing inner-method call in method " + invocation.getIdentifier());
					} else {
						logger.debug("Warning: Missing state transition for object " + this.objectId + " in method " + invocation.getIdentifier());
					}
				}
			}
		} else {
			// The first pre state seen becomes the starting state.
			this.startingState = preState;
		}
		// Pre and post states may already be nodes from earlier calls; only unseen states get a
		// node and a temporal number.
		if (!this.model.containsNodeForData(preState)) {
			createNodeForState(preState);
		}
		GraphNode<TransitiveObjectState, MethodInvocationSet> preNode = this.model.getNodeForData(preState);
		if (!this.model.containsNodeForData(postState)) {
			createNodeForState(postState);
		}
		GraphNode<TransitiveObjectState, MethodInvocationSet> postNode = this.model.getNodeForData(postState);
		GraphEdge<TransitiveObjectState, MethodInvocationSet> edge;
		// At most one edge per ordered node pair is kept: a repeated S1 to S2 call adds its
		// invocation to the existing edge's set instead of adding a second edge.
		if (!preNode.hasOutgoingEdgeToNode(postNode)) {
			edge = this.model.createEdge(new MethodInvocationSet(), preNode, postNode);
		} else {
			edge = preNode.getOutgoingEdgeToNode(postNode);
		}
		edge.getData().addMethodInvocation(invocation);
		this.currentState = postState;
	}

	/**
	 * Moves all edges of oldState's node onto a new node for newState and then drops the old node.
	 * The caller must ensure newState is not yet in the graph, which addTransition checks before
	 * calling.
	 */
	private void replaceNode(TransitiveObjectState oldState, TransitiveObjectState newState) {
		assert (!this.model.containsNodeForData(newState)) : "Attempt to replace node with node that is already in model.";
		GraphNode<TransitiveObjectState, MethodInvocationSet> oldNode = this.model.getNodeForData(oldState);
		GraphNode<TransitiveObjectState, MethodInvocationSet> newNode = this.model.createNode(newState);
		Vector<GraphEdge<TransitiveObjectState, MethodInvocationSet>> incomingEdges = oldNode.getIncomingEdges();
		for (GraphEdge<TransitiveObjectState, MethodInvocationSet> graphEdge : incomingEdges) {
			GraphNode<TransitiveObjectState, MethodInvocationSet> startNode = graphEdge.getStartNode();
			TransitiveObjectState state = startNode.getData();
			// A self-loop on the old node becomes a self-loop on the new node, and the guard lets
			// only the first such edge create it.
			if (state.equals(oldState) && !newNode.hasOutgoingEdgeToNode(newNode)) {
				this.model.createEdge(graphEdge.getData(), newNode, newNode);
			} else {
				// The old edge's MethodInvocationSet object is passed to the new edge rather than
				// copied.
				this.model.createEdge(graphEdge.getData(), startNode, newNode);
			}
		}
		Vector<GraphEdge<TransitiveObjectState, MethodInvocationSet>> outgoingEdges = oldNode.getOutgoingEdges();
		for (GraphEdge<TransitiveObjectState, MethodInvocationSet> graphEdge : outgoingEdges) {
			GraphNode<TransitiveObjectState, MethodInvocationSet> endNode = graphEdge.getEndNode();
			TransitiveObjectState state = endNode.getData();
			if (state.equals(oldState) && !newNode.hasOutgoingEdgeToNode(newNode)) {
				this.model.createEdge(graphEdge.getData(), newNode, newNode);
			} else {
				this.model.createEdge(graphEdge.getData(), newNode, endNode);
			}
		}
		// Removed last so its incoming and outgoing edge lists are read before it goes.
		this.model.removeNode(oldNode);
	}

	/**
	 * Returns the live graph, not a copy.
	 */
	public Graph<TransitiveObjectState, MethodInvocationSet> getModel() {
		return this.model;
	}

	/**
	 * The next addTransition compares its pre state against this value.
	 */
	public void setCurrentState(TransitiveObjectState newState) {
		this.isHashCodeUpToDate = false;
		this.currentState = newState;
	}

	public TransitiveObjectState getCurrentState() {
		return this.currentState;
	}

	public TransitiveObjectState getStartingState() {
		return this.startingState;
	}

	public void setStartingState(TransitiveObjectState state) {
		this.isHashCodeUpToDate = false;
		this.startingState = state;
	}

	public Integer getObjectId() {
		return this.objectId;
	}

	public String getClassName() {
		return this.className;
	}

	/**
	 * True when every invocation in the first set has, in the second set, an invocation of the
	 * same method identifier with the same exception flag. Counts and any other invocation data
	 * are ignored, and only this one direction is checked: for a first set {m normal} and a second
	 * {m thrown, m normal} it returns true, and an empty first set always yields true.
	 */
	public static boolean areEqual(final MethodInvocationSet firstInvocationSet, final MethodInvocationSet secondInvocationSet) {
		Set<MethodInvocation> firstInvocations = firstInvocationSet.getInvocations();
		for (MethodInvocation methodInvocation : firstInvocations) {
			Set<MethodInvocation> allInvocationsOfMethod = secondInvocationSet.getAllInvocationsOfMethod(methodInvocation.getIdentifier());
			boolean hasSimilarInvocation = false;
			for (MethodInvocation anotherInvocation : allInvocationsOfMethod) {
				if (anotherInvocation.exceptionRaised() == methodInvocation.exceptionRaised()) {
					hasSimilarInvocation = true;
					break;
				}
			}
			if (!hasSimilarInvocation) return false;
		}
		return true;
	}

	/**
	 * Graphs match when node and edge counts agree, every first-graph state has a node in the
	 * second, and every first-graph edge has a second-graph edge between the same states whose
	 * invocations pass the set check above.
	 */
	public static boolean areEqual(Graph<TransitiveObjectState, MethodInvocationSet> firstModel, Graph<TransitiveObjectState, MethodInvocationSet> secondModel) {
		// Cheap count checks first; they also guarantee the node lookups below find a node for
		// every edge end.
		if (firstModel.getNumberOfNodes() != secondModel.getNumberOfNodes()) return false;
		if (firstModel.getNumberOfEdges() != secondModel.getNumberOfEdges()) return false;
		for (GraphNode<TransitiveObjectState, MethodInvocationSet> node : firstModel.getNodes()) {
			if (!secondModel.containsNodeForData(node.getData())) return false;
		}
		for (GraphEdge<TransitiveObjectState, MethodInvocationSet> edge : firstModel.getEdges()) {
			GraphNode<TransitiveObjectState, MethodInvocationSet> secondModelStartNode = secondModel.getNodeForData(edge.getStartNode().getData());
			GraphNode<TransitiveObjectState, MethodInvocationSet> secondModelEndNode = secondModel.getNodeForData(edge.getEndNode().getData());
			if (!secondModelStartNode.hasOutgoingEdgeToNode(secondModelEndNode)) return false;
			GraphEdge<TransitiveObjectState, MethodInvocationSet> secondModelEdge = secondModelStartNode.getOutgoingEdgeToNode(secondModelEndNode);
			if (!TransitiveObjectModel.areEqual(edge.getData(), secondModelEdge.getData())) return false;
		}
		return true;
	}

	/**
	 * Hashes only which method identifiers occur, split by exception flag, so repeated invocations
	 * of one method add once. With hash h for m, a set of two normal m calls and one throwing m
	 * call gives 17 + h + 2h.
	 */
	public static int getHashCode(MethodInvocationSet invocationSet) {
		int result = 17;
		Set<MethodIdentifier> exceptionalCalls = new HashSet<MethodIdentifier>();
		Set<MethodIdentifier> normalCalls = new HashSet<MethodIdentifier>();
		for (MethodInvocation invocation : invocationSet.getInvocations()) {
			if (invocation.exceptionRaised()) {
				exceptionalCalls.add(invocation.getIdentifier());
			} else {
				normalCalls.add(invocation.getIdentifier());
			}
		}
		// Summation makes the result independent of HashSet iteration order; overflow simply
		// wraps.
		for (MethodIdentifier methodIdentifier : normalCalls) {
			result += methodIdentifier.hashCode();
		}
		for (MethodIdentifier methodIdentifier : exceptionalCalls) {
			result += methodIdentifier.hashCode() * 2;
		}
		return result;
	}

	/**
	 * Sums node hashes and a weighted term per edge, so the result does not depend on node or edge
	 * order.
	 */
	public static int getHashCode(Graph<TransitiveObjectState, MethodInvocationSet> graph) {
		int result = 13;
		// We involve all nodes
		for (GraphNode<TransitiveObjectState, MethodInvocationSet> node : graph.getNodes()) {
			result += node.getData().hashCode();
		}
		for (GraphEdge<TransitiveObjectState, MethodInvocationSet> edge : graph.getEdges()) {
			// Unequal weights on the two ends separate directions: with hashes 1 for A and 5 for
			// B, A to B adds 2 + 15 = 17 and B to A adds 10 + 3 = 13, each plus the invocation
			// hash.
			result += 2 * edge.getStartNode().getData().hashCode() + getHashCode(edge.getData()) + 3 * edge.getEndNode().getData().hashCode();
		}
		return result;
	}

	@Override
	public boolean equals(Object object) {
		// Models are equal when class name, object id, graph, and both tracked states match, with
		// two null states counting as equal.
		if (object == null || !(object instanceof TransitiveObjectModel)) return false;
		TransitiveObjectModel anotherModel = (TransitiveObjectModel) object;
		if (!this.className.equals(anotherModel.className)) return false;
		if (!this.objectId.equals(anotherModel.objectId)) return false;
		if (!TransitiveObjectModel.areEqual(this.model, anotherModel.getModel())) return false;
		if ((this.startingState == null) != (anotherModel.startingState == null)) return false;
		if (this.startingState != null && !this.startingState.equals(anotherModel.startingState)) return false;
		if ((this.currentState == null) != (anotherModel.currentState == null)) return false;
		if (this.currentState != null && !this.currentState.equals(anotherModel.currentState)) return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Recomputed only after a mutator cleared the flag; fields are folded in a fixed order
		// through Util.updateHash.
		if (!this.isHashCodeUpToDate) {
			this.hashCode = 13;
			this.hashCode = Util.updateHash(this.hashCode, this.className.hashCode());
			this.hashCode = Util.updateHash(this.hashCode, this.objectId);
			this.hashCode = Util.updateHash(this.hashCode, getHashCode(this.model));
			if (this.currentState != null) {
				this.hashCode = Util.updateHash(this.hashCode, this.currentState.hashCode());
			} else {
				// A null state contributes the constant 13 in its place.
				this.hashCode = Util.updateHash(this.hashCode, 13);
			}
			if (this.startingState != null) {
				this.hashCode = Util.updateHash(this.hashCode, this.startingState.hashCode());
			} else {
				this.hashCode = Util.updateHash(this.hashCode, 13);
			}
			this.isHashCodeUpToDate = true;
		}
		return this.hashCode;
	}

	@Override
	public String toString() {
		return this.model.createDottyRepresentation();
	}

	/**
	 * Adds an edge first to second whenever first subsumes second. Every state appears; one in no
	 * subsumption relation is a root of its own. The running integer keeps edge data distinct.
	 */
	private Graph<TransitiveObjectState, Integer> getSubsumptionGraph() {
		// Compares every ordered pair of distinct states, so it costs n squared subsumes calls for
		// n states.
		int edgeIdCounter = 0;
		Graph<TransitiveObjectState, Integer> result = new Graph<TransitiveObjectState, Integer>();
		Vector<GraphNode<TransitiveObjectState, MethodInvocationSet>> nodes = this.model.getNodes();
		for (int i = 0; i < nodes.size(); i++) {
			TransitiveObjectState firstData = nodes.get(i).getData();
			if (!result.containsNodeForData(firstData)) {
				result.createNode(firstData);
			}
			for (int j = 0; j < nodes.size(); j++) {
				if (i == j) continue;
				TransitiveObjectState secondData = nodes.get(j).getData();
				if (firstData.subsumes(secondData)) {
					if (!result.containsNodeForData(firstData)) {
						result.createNode(firstData);
					}
					GraphNode<TransitiveObjectState, Integer> firstNode = result.getNodeForData(firstData);
					if (!result.containsNodeForData(secondData)) {
						result.createNode(secondData);
					}
					GraphNode<TransitiveObjectState, Integer> secondNode = result.getNodeForData(secondData);
					result.createEdge(edgeIdCounter, firstNode, secondNode);
					edgeIdCounter++;
				}
			}
		}
		return result;
	}

	/**
	 * Maps each state to a root of the subsumption graph, a state no other state subsumes. Roots
	 * map to themselves; every other state maps to the root with the fewest subsumption steps to
	 * it.
	 */
	private Map<TransitiveObjectState, TransitiveObjectState> getNodeMapping(Graph<TransitiveObjectState, Integer> subsumptionGraph) {
		HashSet<TransitiveObjectState> rootNodes = new HashSet<TransitiveObjectState>();
		for (GraphNode<TransitiveObjectState, Integer> node : subsumptionGraph.getNodes()) {
			// No incoming edge means no other state subsumes this one.
			if (node.getIncomingEdges().size() == 0) rootNodes.add(node.getData());
		}
		// Unit edge lengths make each distance the number of subsumption steps: if R subsumes A
		// and A subsumes B, B is 2 steps from R, or 1 if R also subsumes B directly.
		IASSPAlgorithm<TransitiveObjectState, Integer> algorithm = new FloydWarshall<TransitiveObjectState, Integer>();
		ASSPPResult<TransitiveObjectState, Integer> pathResults = algorithm.getShortestPaths(subsumptionGraph, new IEdgeLengthMeasurer<TransitiveObjectState, Integer>() {

			@Override
			public double getEdgeLength(GraphEdge<TransitiveObjectState, Integer> edge) {
				return 1;
			}
		});
		HashMap<TransitiveObjectState, TransitiveObjectState> result = new HashMap<TransitiveObjectState, TransitiveObjectState>();
		for (TransitiveObjectState state : rootNodes) {
			result.put(state, state);
		}
		for (GraphNode<TransitiveObjectState, Integer> node : subsumptionGraph.getNodes()) {
			TransitiveObjectState state = node.getData();
			if (rootNodes.contains(state)) continue;
			TransitiveObjectState maxSubsumptionState = null;
			// The strict comparison gives ties to whichever root HashSet iteration reaches first.
			double minDistance = Double.MAX_VALUE;
			for (TransitiveObjectState rootState : rootNodes) {
				GraphNode<TransitiveObjectState, Integer> startNode = subsumptionGraph.getNodeForData(rootState);
				double newDistance = pathResults.getDistance(startNode, node);
				// A distance of Double.MAX_VALUE is taken as no path, so unreachable roots are
				// never chosen.
				if (newDistance < Double.MAX_VALUE && newDistance < minDistance) {
					minDistance = newDistance;
					maxSubsumptionState = rootState;
				}
			}
			// Each non-root must be reachable from some root; a subsumption cycle with no root
			// above it would leave the state without one.
			assert (maxSubsumptionState != null) : "No root node for node " + node.getData();
			result.put(node.getData(), maxSubsumptionState);
		}
		return result;
	}

	/**
	 * Returns a minimized version of this model. This is achieved by collapsing subsumption chains.
	 * 
	 * @return minimized version of this model.
	 */
	public TransitiveObjectModel minimize() {
		// Builds a new graph over the root states only and redirects every old edge through the
		// state-to-root mapping; this model is left unchanged.
		Graph<TransitiveObjectState, Integer> subsumptionGraph = getSubsumptionGraph();
		Map<TransitiveObjectState, TransitiveObjectState> nodeMapping = getNodeMapping(subsumptionGraph);
		Graph<TransitiveObjectState, MethodInvocationSet> newGraph = new Graph<TransitiveObjectState, MethodInvocationSet>();
		HashSet<TransitiveObjectState> survivingNodes = new HashSet<TransitiveObjectState>();
		// The mapping's values are exactly the roots, so these are the only states that keep a
		// node.
		for (TransitiveObjectState state : nodeMapping.values()) {
			survivingNodes.add(state);
		}
		Vector<TransitiveObjectState> sortedSurvivingNodes = new Vector<TransitiveObjectState>(survivingNodes);
		// Creating nodes in temporal order keeps the new graph's node order matching the order in
		// which states first appeared.
		Collections.sort(sortedSurvivingNodes, new Comparator<TransitiveObjectState>() {

			@Override
			public int compare(TransitiveObjectState one, TransitiveObjectState two) {
				return (one.getTemporalOrderNumber() - two.getTemporalOrderNumber());
			}
		});
		for (TransitiveObjectState state : sortedSurvivingNodes) {
			if (!newGraph.containsNodeForData(state)) {
				newGraph.createNode(state);
			}
		}
		// Each old edge is moved to the roots of its ends: an edge between two states with the
		// same root becomes a self-loop on that root, and several old edges landing on one root
		// pair share one new edge.
		for (GraphEdge<TransitiveObjectState, MethodInvocationSet> oldEdge : this.model.getEdges()) {
			GraphNode<TransitiveObjectState, MethodInvocationSet> newStartNode = newGraph.getNodeForData(nodeMapping.get(oldEdge.getStartNode().getData()));
			GraphNode<TransitiveObjectState, MethodInvocationSet> newEndNode = newGraph.getNodeForData(nodeMapping.get(oldEdge.getEndNode().getData()));
			if (!newStartNode.hasOutgoingEdgeToNode(newEndNode)) {
				newGraph.createEdge(new MethodInvocationSet(), newStartNode, newEndNode);
			}
			// Invocations from all merged edges are added into that single edge's set.
			newStartNode.getOutgoingEdgeToNode(newEndNode).getData().addAll(oldEdge.getData());
		}
		// The result leaves starting and current state null and restarts the temporal counter.
		return new TransitiveObjectModel(this.className, this.objectId, newGraph);
	}

	public void setObjectId(Integer newValue) {
		this.isHashCodeUpToDate = false;
		this.objectId = newValue;
	}

	/**
	 * Breadth-first walk from startState collecting the heap paths read by every invocation on
	 * every edge reachable from it, including startState's own outgoing edges.
	 */
	private Set<HeapPath> getValuesReadOfSubsequentCalls(TransitiveObjectState startState, DirectedGraph<TransitiveObjectState, EdgeContainer<TransitiveObjectState, MethodInvocationSet>> jungGraph) {
		Set<TransitiveObjectState> visitedStates = new HashSet<TransitiveObjectState>();
		Queue<TransitiveObjectState> statesToProcess = new LinkedList<TransitiveObjectState>();
		statesToProcess.add(startState);
		Set<HeapPath> result = new HashSet<HeapPath>();
		while (statesToProcess.size() > 0) {
			TransitiveObjectState currentState = statesToProcess.poll();
			// States are marked visited when dequeued, so one may be queued twice; the result set
			// absorbs the repeats.
			visitedStates.add(currentState);
			Collection<EdgeContainer<TransitiveObjectState, MethodInvocationSet>> outEdges = jungGraph.getOutEdges(currentState);
			for (EdgeContainer<TransitiveObjectState, MethodInvocationSet> edgeContainer : outEdges) {
				if (!visitedStates.contains(edgeContainer.getEndNode())) {
					statesToProcess.add(edgeContainer.getEndNode());
				}
				MethodInvocationSet invocationSet = edgeContainer.getData();
				for (MethodInvocation methodInvocation : invocationSet) {
					result.addAll(methodInvocation.getValuesRead());
				}
			}
		}
		return result;
	}

	/**
	 * Returns the heap paths present in only one state plus those whose values differ: for {x=1,
	 * y=2} and {y=3, z=4} it returns x, y and z.
	 */
	public Set<HeapPath> getPathsWithDifferences(TransitiveObjectState firstState, TransitiveObjectState secondState) {
		Set<HeapPath> result = new HashSet<HeapPath>();
		for (HeapPath heapPath : firstState.getFieldValues().keySet()) {
			if (!secondState.containsValueForPath(heapPath)) {
				result.add(heapPath);
				continue;
			}
			Value firstValue = firstState.getFieldValue(heapPath);
			Value secondValue = secondState.getFieldValue(heapPath);
			if (!firstValue.equals(secondValue)) result.add(heapPath);
		}
		for (HeapPath heapPath : secondState.getFieldValues().keySet()) {
			if (!firstState.containsValueForPath(heapPath)) result.add(heapPath);
		}
		return result;
	}

	/**
	 * Merges pairs of states that are not connected by a path and whose differing field values are not read by any
	 * subsequent call from either state.
	 */
	public void removeFutureEquivalentStates() {
		// Each pass performs at most one merge and the loop ends after a pass that merges nothing.
		boolean nodesMerged = true;
		while (nodesMerged) {
			nodesMerged = false;
			// Graph and all-pairs paths are rebuilt every pass because the previous merge changed
			// the model.
			DirectedGraph<TransitiveObjectState, EdgeContainer<TransitiveObjectState, MethodInvocationSet>> jungGraph = JungUtil.convertToJungSparseMultiGraph(this.model);
			IJungASSPAlgorithm<TransitiveObjectState, EdgeContainer<TransitiveObjectState, MethodInvocationSet>> alg = new JungFloydWarshall<TransitiveObjectState, EdgeContainer<TransitiveObjectState, MethodInvocationSet>>();
			JungASSPResult<TransitiveObjectState, EdgeContainer<TransitiveObjectState, MethodInvocationSet>> result = alg.getShortestPaths(jungGraph, new IJungDistanceMeasurer<TransitiveObjectState, EdgeContainer<TransitiveObjectState, MethodInvocationSet>>() {

				@Override
				public double getEdgeLength(TransitiveObjectState startNode, TransitiveObjectState endNode, edu.uci.ics.jung.graph.Graph<TransitiveObjectState, EdgeContainer<TransitiveObjectState, MethodInvocationSet>> graph) {
					return 1;
				}
			});
			pairLoop: for (TransitiveObjectState firstState : jungGraph.getVertices()) {
				for (TransitiveObjectState secondState : jungGraph.getVertices()) {
					List<JungPath<TransitiveObjectState, EdgeContainer<TransitiveObjectState, MethodInvocationSet>>> paths = result.getAllShortestPaths(firstState, secondState);
					// A pair qualifies only if no shortest path exists in either direction,
					// meaning neither state can reach the other.
					if (paths.size() == 0) {
						paths = result.getAllShortestPaths(secondState, firstState);
						if (paths.size() == 0) {
							Set<HeapPath> firstFutureReadValues = getValuesReadOfSubsequentCalls(firstState, jungGraph);
							Set<HeapPath> secondFutureReadValues = getValuesReadOfSubsequentCalls(secondState, jungGraph);
							Set<HeapPath> differences = getPathsWithDifferences(firstState, secondState);
							Set<HeapPath> allFutureReadValues = new HashSet<HeapPath>(firstFutureReadValues.size() + secondFutureReadValues.size());
							allFutureReadValues.addAll(firstFutureReadValues);
							allFutureReadValues.addAll(secondFutureReadValues);
							// Keeps only the differing paths that some later call from either
							// state reads.
							allFutureReadValues.retainAll(differences);
							// If nothing read later differs, the states are treated as
							// interchangeable: A {x=1, y=0} and B {x=2, y=0} merge unless some
							// reachable call reads x.
							if (allFutureReadValues.size() == 0) {
								GraphNode<TransitiveObjectState, MethodInvocationSet> firstNode = this.model.getNodeForData(firstState);
								GraphNode<TransitiveObjectState, MethodInvocationSet> secondNode = this.model.getNodeForData(secondState);
								// Incoming edges of the second node are copied onto the first,
								// merging into an existing edge from the same start where one
								// exists.
								for (GraphEdge<TransitiveObjectState, MethodInvocationSet> edge : secondNode.getIncomingEdges()) {
									if (!this.model.containsEdge(edge.getStartNode(), firstNode)) {
										// The clone keeps the new edge's set separate from the set
										// of the edge that goes away with the second node.
										MethodInvocationSet clone = edge.getData().clone();
										this.model.createEdge(clone, edge.getStartNode(), firstNode);
									} else {
										GraphEdge<TransitiveObjectState, MethodInvocationSet> existingEdge = edge.getStartNode().getOutgoingEdgeToNode(firstNode);
										existingEdge.getData().addAll(edge.getData());
									}
								}
								// Outgoing edges are moved the same way, merging into an existing
								// edge from the first node to the same end.
								for (GraphEdge<TransitiveObjectState, MethodInvocationSet> edge : secondNode.getOutgoingEdges()) {
									if (!this.model.containsEdge(firstNode, edge.getEndNode())) {
										MethodInvocationSet clone = edge.getData().clone();
										this.model.createEdge(clone, firstNode, edge.getEndNode());
									} else {
										GraphEdge<TransitiveObjectState, MethodInvocationSet> existingEdge = edge.getEndNode().getIncomingEdgeFromNode(firstNode);
										existingEdge.getData().addAll(edge.getData());
									}
								}
								// Removed only after its edges were read and copied above.
								this.model.removeNode(secondNode);
								// the merged-away state lives on in the first one
								if (secondState.equals(this.startingState)) this.startingState = firstState;
								if (secondState.equals(this.currentState)) this.currentState = firstState;
								this.isHashCodeUpToDate = false;
								nodesMerged = true;
								// Restarts the whole scan, since the vertex collections and path
								// results now describe a graph that no longer exists.
								break pairLoop;
							}
						}
					}
				}
			}
		}
	}
}
