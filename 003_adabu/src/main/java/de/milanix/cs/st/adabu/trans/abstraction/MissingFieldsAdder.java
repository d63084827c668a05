package de.milanix.cs.st.adabu.trans.abstraction;

import de.milanix.cs.st.adabu.core.heappath.HeapPath;
import de.milanix.cs.st.adabu.trans.model.MethodInvocationSet;
import de.milanix.cs.st.adabu.trans.model.TransitiveObjectModel;
import de.milanix.cs.st.adabu.trans.model.TransitiveObjectState;
import de.milanix.cs.st.adabu.util.abstraction.SimpleStateAbstracter;
import de.milanix.cs.st.adabu.util.datastructures.GraphNode;

import java.util.HashSet;
import java.util.Set;

/**
 * Gives every state every path of a path set; a path a state lacks gets the JVM default value of
 * its field, as a field holds that value until something is written to it.
 */
public class MissingFieldsAdder extends StateAbstracter {

	private Set<HeapPath> allPaths;

	public MissingFieldsAdder(TransitiveObjectModel model) {
		this(model, getObjectFieldPaths(model));
	}

	/**
	 * @param allPaths the paths every state gets, e.g. those of several models
	 */
	public MissingFieldsAdder(TransitiveObjectModel model, Set<HeapPath> allPaths) {
		super(model);
		this.allPaths = allPaths;
	}

	/** The paths of all states of the model. */
	public static Set<HeapPath> getObjectFieldPaths(TransitiveObjectModel model) {
		Set<HeapPath> result = new HashSet<HeapPath>();
		for (GraphNode<TransitiveObjectState, MethodInvocationSet> node : model.getModel().getNodes()) {
			result.addAll(node.getData().getFieldValues().keySet());
		}
		if (model.getStartingState() != null) {
			result.addAll(model.getStartingState().getFieldValues().keySet());
		}
		return result;
	}

	@Override
	protected TransitiveObjectState getAbstractState(TransitiveObjectState oldState) {
		TransitiveObjectState result = new TransitiveObjectState(oldState.getObjectId(), oldState.getTemporalOrderNumber());
		result.getFieldValues().putAll(oldState.getFieldValues());
		for (HeapPath path : allPaths) {
			if (!result.containsValueForPath(path)) {
				result.setFieldValue(path, SimpleStateAbstracter.getDefaultValueForField(path.getAccessedField()));
			}
		}
		return result;
	}
}
