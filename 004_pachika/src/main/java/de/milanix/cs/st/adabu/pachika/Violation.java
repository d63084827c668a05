package de.milanix.cs.st.adabu.pachika;

import de.milanix.cs.st.adabu.core.heappath.HeapPath;
import de.milanix.cs.st.adabu.core.state.Value;
import de.milanix.cs.st.adabu.trans.model.MethodInvocation;
import de.milanix.cs.st.adabu.trans.model.MethodInvocationSet;
import de.milanix.cs.st.adabu.trans.model.TransitiveObjectState;
import de.milanix.cs.st.adabu.util.datastructures.GraphEdge;

import java.util.Map;

/**
 * A precondition violation seen in a failing run: the violated invocation, the edge of the failing
 * run's model whose start state violated the preconditions, and the violated preconditions, each
 * heap path mapped to the value the passing run expects there.
 */
public class Violation {

	private MethodInvocation methodInvocation;
	private GraphEdge<TransitiveObjectState, MethodInvocationSet> edge;
	private Map<HeapPath, Value> violatedPreconditions;

	public Violation(MethodInvocation methodInvocation, GraphEdge<TransitiveObjectState, MethodInvocationSet> edge,
	        Map<HeapPath, Value> violatedPreconditions) {
		this.methodInvocation = methodInvocation;
		this.edge = edge;
		this.violatedPreconditions = violatedPreconditions;
	}

	public MethodInvocation getMethodInvocation() {
		return methodInvocation;
	}

	public GraphEdge<TransitiveObjectState, MethodInvocationSet> getEdge() {
		return edge;
	}

	public Map<HeapPath, Value> getViolatedPreconditions() {
		return violatedPreconditions;
	}
}
