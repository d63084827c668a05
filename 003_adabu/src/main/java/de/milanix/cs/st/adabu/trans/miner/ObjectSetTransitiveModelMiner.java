package de.milanix.cs.st.adabu.trans.miner;

import de.milanix.cs.st.adabu.core.CallStack;
import de.milanix.cs.st.adabu.core.InvokedMethod;
import de.milanix.cs.st.adabu.core.heappath.FieldAccess;
import de.milanix.cs.st.adabu.core.heappath.HeapPath;
import de.milanix.cs.st.adabu.core.heappath.ParameterAccess;
import de.milanix.cs.st.adabu.core.state.ObjectState;
import de.milanix.cs.st.adabu.core.state.Value;
import de.milanix.cs.st.adabu.trans.model.AccessibleObjectValue;
import de.milanix.cs.st.adabu.trans.model.MethodInvocation;
import de.milanix.cs.st.adabu.trans.model.ObjectFieldValue;
import de.milanix.cs.st.adabu.trans.model.TransitiveObjectModel;
import de.milanix.cs.st.adabu.trans.model.TransitiveObjectState;
import de.milanix.cs.st.adabu.util.asm.FieldIdentifier;
import de.milanix.cs.st.adabu.util.asm.MethodIdentifier;
import de.milanix.cs.st.adabu.util.collections.IntHashSet;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Mines a model for each object with one of the given ids. Every call that ends on such an
 * object, unless the object called it on itself, is a transition from the object's current state
 * to its state after the call: the values of its fields and, down to the traversal depth, of the
 * fields of the objects they reference. The invocation records the paths the call read and wrote,
 * relative to its parameters and the static context.
 */
public class ObjectSetTransitiveModelMiner extends FieldAccessTracingTraceFileReader {

	private Set<Integer> objectIds;

	private int heapTraversalDepth;

	private HashMap<Integer, TransitiveObjectModel> objectIdToModelMap = new HashMap<Integer, TransitiveObjectModel>();

	/** Exception class of the method end being handled, null for a normal end. */
	private String exceptionClass;

	public ObjectSetTransitiveModelMiner(File traceFile, int heapTraversalDepth, Set<Integer> objectIds) {
		super(traceFile, heapTraversalDepth);
		this.heapTraversalDepth = heapTraversalDepth;
		this.objectIds = objectIds;
	}

	@Override
	protected void handleMethodEndEvent(Integer threadId, MethodIdentifier identifier, String exceptionClass) {
		this.exceptionClass = exceptionClass;
		super.handleMethodEndEvent(threadId, identifier, exceptionClass);
	}

	@Override
	protected void handleFieldInformationAtMethodEnd(Integer threadId, InvokedMethod activeMethod, HashMap<HeapPath, Value> parameters,
			Value returnedValue, HashMap<Integer, HashMap<FieldIdentifier, Value>> changedObjects, HashSet<AccessibleObjectValue> fieldsRead,
			HashSet<ObjectFieldValue> fieldsWritten, IntHashSet visibleObjects, IntHashSet createdObjects) {
		int objectId = activeMethod.getThisObjectId();
		ObjectState objectState = getObjectState(objectId);
		InvokedMethod caller = getActiveMethod(threadId);
		if (!objectIds.contains(objectId) || objectState == null || (caller != null && caller.getThisObjectId() == objectId)) {
			return;
		}
		TransitiveObjectModel model = objectIdToModelMap.get(objectId);
		if (model == null) {
			String typeString = objectState.getType().getTypeString();
			model = new TransitiveObjectModel(typeString.substring(1, typeString.length() - 1), objectId);
			TransitiveObjectState startingState = new TransitiveObjectState(objectId);
			model.setStartingState(startingState);
			model.setCurrentState(startingState);
			objectIdToModelMap.put(objectId, model);
		}
		TransitiveObjectState postState = new TransitiveObjectState(objectId);
		addFieldValues(postState, objectId, null, heapTraversalDepth);

		HashMap<Integer, Value> parameterValues = new HashMap<Integer, Value>();
		for (Map.Entry<HeapPath, Value> entry : parameters.entrySet()) {
			parameterValues.put(((ParameterAccess) entry.getKey().iterator().next()).getParameterIndex(), entry.getValue());
		}
		Set<HeapPath> valuesRead = new HashSet<HeapPath>();
		for (AccessibleObjectValue value : fieldsRead) {
			valuesRead.add(value.getPath());
		}
		Set<HeapPath> valuesWritten = new HashSet<HeapPath>();
		for (AccessibleObjectValue value : getHeapPathsForWrittenFields(fieldsWritten, parameterValues, activeMethod.getIdentifier(), returnedValue)) {
			valuesWritten.add(value.getPath());
		}
		// The ended frame is already popped; the invocation keeps the stack as it was during the call.
		CallStack callStack = getOrCreateMethodStackForThread(threadId).clone();
		callStack.push(activeMethod);
		MethodInvocation invocation = new MethodInvocation(activeMethod.getIdentifier(), valuesRead, valuesWritten, callStack);
		invocation.setExceptionClass(exceptionClass);
		invocation.setParameters(parameterValues);
		invocation.setCallSiteId(activeMethod.getCallSiteId());
		model.addTransition(model.getCurrentState(), postState, invocation);
	}

	/** Adds the fields of the object below pathStart (null for the object itself), recursing depth levels into references. */
	private void addFieldValues(TransitiveObjectState state, int objectId, HeapPath pathStart, int depth) {
		ObjectState objectState = getObjectState(objectId);
		if (objectState == null) {
			return;
		}
		for (Map.Entry<FieldIdentifier, Value> entry : objectState.getFieldValues().entrySet()) {
			FieldAccess access = new FieldAccess(null, objectId, entry.getKey(), objectState.isArray());
			HeapPath path;
			if (pathStart == null) {
				path = new HeapPath(access);
			} else {
				path = pathStart.clone();
				path.appendElement(access);
			}
			Value value = entry.getValue();
			state.setFieldValue(path, value);
			if (depth > 0 && (value.getType().isComplexType() || value.getType().isArrayType()) && !value.isNullReference()) {
				addFieldValues(state, value.getObjectId(), path, depth - 1);
			}
		}
	}

	/** The mined models; the list is the caller's own. */
	public List<TransitiveObjectModel> getModels() {
		return new Vector<TransitiveObjectModel>(objectIdToModelMap.values());
	}
}
