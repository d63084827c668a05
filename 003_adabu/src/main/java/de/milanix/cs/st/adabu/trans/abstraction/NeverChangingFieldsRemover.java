/*
 * Finds in prepare the heap paths that hold an equal value in every node state of the model, then
 * copies each state without those paths; StateAbstracter calls prepare once before mapping any
 * state, and states left with equal values merge.
 */
package de.milanix.cs.st.adabu.trans.abstraction;

import de.milanix.cs.st.adabu.core.heappath.HeapPath;
import de.milanix.cs.st.adabu.core.state.Value;
import de.milanix.cs.st.adabu.trans.model.MethodInvocationSet;
import de.milanix.cs.st.adabu.trans.model.TransitiveObjectModel;
import de.milanix.cs.st.adabu.trans.model.TransitiveObjectState;
import de.milanix.cs.st.adabu.util.datastructures.GraphNode;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Drops the paths that hold one and the same value in every state of the model.
 */
public class NeverChangingFieldsRemover extends StateAbstracter {

	private Set<HeapPath> neverChangingPaths = new HashSet<HeapPath>();

	public NeverChangingFieldsRemover(TransitiveObjectModel model) {
		super(model);
	}

	@Override
	protected void prepare() {
		Vector<GraphNode<TransitiveObjectState, MethodInvocationSet>> nodes = model.getModel().getNodes();
		// An empty model leaves the set empty, so getAbstractState then copies every path.
		if (nodes.isEmpty()) {
			return;
		}
		Map<HeapPath, Value> firstValues = nodes.get(0).getData().getFieldValues();
		neverChangingPaths.addAll(firstValues.keySet());
		for (GraphNode<TransitiveObjectState, MethodInvocationSet> node : nodes) {
			Map<HeapPath, Value> values = node.getData().getFieldValues();
			// A path missing from a state gets null from values.get, fails equals and is dropped;
			// e.g. x=(I=1) in all states stays in the set, while y=(I=0) then y=(I=1) is removed.
			for (Iterator<HeapPath> iterator = neverChangingPaths.iterator(); iterator.hasNext();) {
				HeapPath path = iterator.next();
				if (!firstValues.get(path).equals(values.get(path))) {
					iterator.remove();
				}
			}
		}
	}

	@Override
	protected TransitiveObjectState getAbstractState(TransitiveObjectState oldState) {
		// Keeps the object id and order number; only constant paths are left out.
		TransitiveObjectState result = new TransitiveObjectState(oldState.getObjectId(), oldState.getTemporalOrderNumber());
		for (Map.Entry<HeapPath, Value> entry : oldState.getFieldValues().entrySet()) {
			if (!neverChangingPaths.contains(entry.getKey())) {
				result.setFieldValue(entry.getKey(), entry.getValue());
			}
		}
		return result;
	}
}
