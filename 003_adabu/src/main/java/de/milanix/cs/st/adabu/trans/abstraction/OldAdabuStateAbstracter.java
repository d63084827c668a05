/*
 * Maps each state to one with the same object id, order number and paths, each value replaced by
 * its abstract value; StateAbstracter then merges states that become equal, e.g. x=(I=3) and
 * x=(I=7) both become x=(I=positive).
 */
package de.milanix.cs.st.adabu.trans.abstraction;

import de.milanix.cs.st.adabu.core.heappath.HeapPath;
import de.milanix.cs.st.adabu.core.state.Value;
import de.milanix.cs.st.adabu.trans.model.TransitiveObjectModel;
import de.milanix.cs.st.adabu.trans.model.TransitiveObjectState;
import de.milanix.cs.st.adabu.util.abstraction.SimpleStateAbstracter;

import java.util.Map;

/**
 * Replaces every value by its abstract value (see {@link SimpleStateAbstracter#getAbstractValue(Value)}).
 */
public class OldAdabuStateAbstracter extends StateAbstracter {

	public OldAdabuStateAbstracter(TransitiveObjectModel model) {
		super(model);
	}

	@Override
	protected TransitiveObjectState getAbstractState(TransitiveObjectState oldState) {
		TransitiveObjectState result = new TransitiveObjectState(oldState.getObjectId(), oldState.getTemporalOrderNumber());
		for (Map.Entry<HeapPath, Value> entry : oldState.getFieldValues().entrySet()) {
			// Only values change, so each state keeps its full path set.
			result.setFieldValue(entry.getKey(), SimpleStateAbstracter.getAbstractValue(entry.getValue()));
		}
		return result;
	}
}
