package de.milanix.cs.st.adabu.trans.abstraction;

import de.milanix.cs.st.adabu.trans.model.MethodInvocationSet;
import de.milanix.cs.st.adabu.trans.model.TransitiveObjectModel;
import de.milanix.cs.st.adabu.trans.model.TransitiveObjectState;
import de.milanix.cs.st.adabu.util.datastructures.Graph;
import de.milanix.cs.st.adabu.util.datastructures.GraphEdge;
import de.milanix.cs.st.adabu.util.datastructures.GraphNode;

import java.util.HashMap;

/**
 * Builds a new model whose states are the abstract states of the given model's states. States
 * with equal abstract states become one; transitions that then join the same pair of states share
 * one new invocation set. The given model stays unchanged.
 */
public abstract class StateAbstracter {

	protected TransitiveObjectModel model;

	private HashMap<TransitiveObjectState, TransitiveObjectState> abstractStates = new HashMap<TransitiveObjectState, TransitiveObjectState>();

	public StateAbstracter(TransitiveObjectModel model) {
		this.model = model;
	}

	/** Called once before the first getAbstractState. */
	protected void prepare() {
	}

	protected abstract TransitiveObjectState getAbstractState(TransitiveObjectState oldState);

	public TransitiveObjectModel createAbstractModel() {
		prepare();
		Graph<TransitiveObjectState, MethodInvocationSet> graph = new Graph<TransitiveObjectState, MethodInvocationSet>();
		for (GraphNode<TransitiveObjectState, MethodInvocationSet> node : model.getModel().getNodes()) {
			TransitiveObjectState state = abstractState(node.getData());
			if (!graph.containsNodeForData(state)) {
				graph.createNode(state);
			}
		}
		for (GraphEdge<TransitiveObjectState, MethodInvocationSet> edge : model.getModel().getEdges()) {
			GraphNode<TransitiveObjectState, MethodInvocationSet> start = graph.getNodeForData(abstractState(edge.getStartNode().getData()));
			GraphNode<TransitiveObjectState, MethodInvocationSet> end = graph.getNodeForData(abstractState(edge.getEndNode().getData()));
			if (!start.hasOutgoingEdgeToNode(end)) {
				graph.createEdge(new MethodInvocationSet(), start, end);
			}
			start.getOutgoingEdgeToNode(end).getData().addAll(edge.getData());
		}
		TransitiveObjectModel result = new TransitiveObjectModel(model.getClassName(), model.getObjectId(), graph);
		if (model.getStartingState() != null) {
			result.setStartingState(abstractState(model.getStartingState()));
		}
		if (model.getCurrentState() != null) {
			result.setCurrentState(abstractState(model.getCurrentState()));
		}
		return result;
	}

	/** The abstract state, computed once per distinct state. */
	private TransitiveObjectState abstractState(TransitiveObjectState state) {
		TransitiveObjectState result = abstractStates.get(state);
		if (result == null) {
			result = getAbstractState(state);
			abstractStates.put(state, result);
		}
		return result;
	}
}
