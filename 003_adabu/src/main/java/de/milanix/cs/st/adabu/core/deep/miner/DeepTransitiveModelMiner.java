/*
 * Mines per-object transition models from the events of a trace file. For every method activation
 * it gathers the fields read, the fields written and the values they held before the first write.
 * At the method's end it turns the objects whose data changed into transitions of each object's
 * TransitiveObjectModel. handleMethodStartEvent pushes one frame of pooled maps and a
 * created-object set per thread, the read, write and creation callbacks fill the top frame, and
 * handleMethodEndEvent pops it, so start and end events must pair up per thread. States are
 * snapshots of an object's fields and, up to maxHeapPathLength levels deeper, of the objects they
 * reference; preconditions are heap paths from the receiver to fields read, and subclasses choose
 * through isInterestingObject which objects get models.
 */
package de.milanix.cs.st.adabu.core.deep.miner;

import de.milanix.cs.st.adabu.core.CallStack;
import de.milanix.cs.st.adabu.core.InvokedMethod;
import de.milanix.cs.st.adabu.core.StateKeepingTraceFileReader;
import de.milanix.cs.st.adabu.core.heappath.FieldAccess;
import de.milanix.cs.st.adabu.core.heappath.HeapPath;
import de.milanix.cs.st.adabu.core.state.ObjectState;
import de.milanix.cs.st.adabu.core.state.Value;
import de.milanix.cs.st.adabu.trans.model.MethodInvocation;
import de.milanix.cs.st.adabu.trans.model.ObjectField;
import de.milanix.cs.st.adabu.trans.model.TransitiveObjectModel;
import de.milanix.cs.st.adabu.trans.model.TransitiveObjectState;
import de.milanix.cs.st.adabu.util.ObjectPool;
import de.milanix.cs.st.adabu.util.asm.FieldIdentifier;
import de.milanix.cs.st.adabu.util.asm.MethodIdentifier;
import de.milanix.cs.st.adabu.util.asm.MyType;
import de.milanix.cs.st.adabu.util.collections.IntHashSet;
import de.milanix.cs.st.adabu.util.collections.IntHashSet.MyIntIterator;
import de.milanix.cs.st.adabu.util.collections.IntIterator;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Please note that this class does not build models for arrays.
 * 
 */
public abstract class DeepTransitiveModelMiner extends
		StateKeepingTraceFileReader {
	private Logger logger = Logger.getLogger(DeepTransitiveModelMiner.class);
	/**
	 * Depth bound shared by deep states, precondition paths and reference walks; each method
	 * counts it slightly differently, and with 0 a deep state holds only the object's own fields.
	 */
	private int maxHeapPathLength;
	/**
	 * Per thread, one map per active method frame with the innermost on top, holding each field's
	 * first value read in that frame.
	 */
	private HashMap<Integer, Stack<HashMap<ObjectField, Value>>> threadIdToFieldsReadMap;
	/**
	 * Same frame layout, holding the last value written to each field in the frame.
	 */
	private HashMap<Integer, Stack<HashMap<ObjectField, Value>>> threadIdToFieldsWrittenMap;
	/**
	 * Same frame layout, holding each field's value from just before the frame's first write to
	 * it; calculateChangedObjects compares these with the written values.
	 */
	private HashMap<Integer, Stack<HashMap<ObjectField, Value>>> threadIdToOldValuesMap;
	/**
	 * Per thread, the methods matching the finalizer pattern that have started and not yet ended;
	 * while this is non-empty no models are updated.
	 */
	private HashMap<Integer, Stack<MethodIdentifier>> threadIdToFinalizerMethodStackMap;
	/**
	 * Recycles the field maps pushed and popped per frame; a map is cleared when it is returned.
	 */
	private ObjectPool<HashMap<ObjectField, Value>> fieldMapPool = new ObjectPool<HashMap<ObjectField, Value>>();
	private ObjectPool<IntHashSet> intHashSetPool = new ObjectPool<IntHashSet>();
	/**
	 * Iterators are not reset on return; each user binds one through IntHashSet.iterator(iterator)
	 * before reading from it.
	 */
	private ObjectPool<MyIntIterator> iteratorPool = new ObjectPool<MyIntIterator>();
	/**
	 * Per thread, one set per frame of the objects and arrays created while that frame was on top.
	 */
	private HashMap<Integer, Stack<IntHashSet>> threadIdToCreatedObjectStackMap;

	// TODO: If needed, refactor to use IntHashsets instead
	private HashMap<Integer, TransitiveObjectModel> objectIdToModelMap;
	/**
	 * Last deep state recorded per object, used as the source state of that object's next
	 * transition.
	 */
	private HashMap<Integer, TransitiveObjectState> objectIdToTransitiveStateMap;
	/**
	 * Matched in full against MethodIdentifier.toString(); null means no method counts as a
	 * finalizer.
	 */
	private Pattern finalizerMethodPattern;

	// TODO: Also consider arrays

	public DeepTransitiveModelMiner(File traceFile, int maxHeapPathLength) {
		// No finalizer pattern, so isFinalizerMethod returns false unless a pattern is set later.
		this(traceFile, maxHeapPathLength, null);
	}

	public DeepTransitiveModelMiner(File traceFile, int maxHeapPathLength,
			Pattern finalizerMethodPattern) {
		super(traceFile);
		setFinalizerMethodPattern(finalizerMethodPattern);
		this.maxHeapPathLength = maxHeapPathLength;
		threadIdToFieldsReadMap = new HashMap<Integer, Stack<HashMap<ObjectField, Value>>>();
		threadIdToFieldsWrittenMap = new HashMap<Integer, Stack<HashMap<ObjectField, Value>>>();
		threadIdToOldValuesMap = new HashMap<Integer, Stack<HashMap<ObjectField, Value>>>();
		threadIdToFinalizerMethodStackMap = new HashMap<Integer, Stack<MethodIdentifier>>();
		threadIdToCreatedObjectStackMap = new HashMap<Integer, Stack<IntHashSet>>();
		objectIdToModelMap = new HashMap<Integer, TransitiveObjectModel>();
		objectIdToTransitiveStateMap = new HashMap<Integer, TransitiveObjectState>();
	}

	/** Record array read */
	@Override
	protected void processArrayRead(Integer threadId, int index,
			Integer arrayId, FieldIdentifier identifier, Value value) {
		// The read goes into the thread's top frame, which handleMethodStartEvent must have
		// pushed, since peek on an empty stack throws.
		super.processArrayRead(threadId, index, arrayId, identifier, value);
		HashMap<ObjectField, Value> fieldsRead = getOrCreateStack(threadId,
				threadIdToFieldsReadMap).peek();
		// The element index is not part of the key, so reads of different elements of one array
		// share one entry holding the first value read.
		addToMap(fieldsRead, arrayId, identifier, value, false);
	}

	/** Record array write */
	@Override
	protected void processArrayWrite(Integer threadId, int index,
			Integer arrayId, FieldIdentifier identifier, Value value) {
		// Taken before the superclass records the write, so the rescued value comes from the state
		// as it was before this write.
		rescueOldValue(threadId, identifier, arrayId);
		super.processArrayWrite(threadId, index, arrayId, identifier, value);
		HashMap<ObjectField, Value> fieldsWritten = getOrCreateStack(threadId,
				threadIdToFieldsWrittenMap).peek();
		// Writes overwrite, so the frame keeps the last value written to this array under this
		// identifier, whatever the index.
		addToMap(fieldsWritten, arrayId, identifier, value, true);
	}

	/** Record field read */
	@Override
	protected void processFieldRead(Integer threadId,
			FieldIdentifier identifier, Integer objectId, Value value) {
		super.processFieldRead(threadId, identifier, objectId, value);
		HashMap<ObjectField, Value> fieldsRead = getOrCreateStack(threadId,
				threadIdToFieldsReadMap).peek();
		// Reads do not overwrite: the first value read in the frame is the one kept.
		addToMap(fieldsRead, objectId, identifier, value, false);
	}

	/** Record field write */
	@Override
	protected void handleFieldWriteObjectEvent(Integer threadId,
			Integer targetObjectId, FieldIdentifier identifier, int value,
			String className) {
		// The old value of a reference field is rescued here, before the superclass handles the
		// write; processFieldWrite itself rescues only non-complex fields.
		rescueOldValue(threadId, identifier, targetObjectId);
		super.handleFieldWriteObjectEvent(threadId, targetObjectId, identifier,
				value, className);
	}

	@Override
	protected void processFieldWrite(Integer threadId,
			FieldIdentifier identifier, Integer objectId, Value value) {
		if (!identifier.isComplexType()) {
			rescueOldValue(threadId, identifier, objectId);
		}
		super.processFieldWrite(threadId, identifier, objectId, value);
		HashMap<ObjectField, Value> fieldsWritten = getOrCreateStack(threadId,
				threadIdToFieldsWrittenMap).peek();
		addToMap(fieldsWritten, objectId, identifier, value, true);
	}

	/**
	 * Records, once per field and frame, the value held before the first write, so a method that
	 * writes a field several times is compared with the value it started from. Nothing is recorded
	 * when the object has no state; calculateChangedObjects then treats the write as a change.
	 * Requires a frame for the thread pushed by handleMethodStartEvent, since the map lookup is
	 * unguarded.
	 */
	private void rescueOldValue(Integer threadId,
			FieldIdentifier identifier, Integer objectId) {
		ObjectState state = getObjectState(objectId);
		if (state != null) {
			Value oldValue = state.getValue(identifier);
			ObjectField field = new ObjectField(objectId, identifier);
			HashMap<ObjectField, Value> oldValueMap = threadIdToOldValuesMap
					.get(threadId).peek();
			if (!oldValueMap.containsKey(field)) {
				oldValueMap.put(field, oldValue);
			}
		}
	}

	/**
	 * Keys the entry by object id and field identifier; overwrite true keeps the latest value,
	 * false keeps the first one.
	 */
	private void addToMap(HashMap<ObjectField, Value> map, Integer objectId,
			FieldIdentifier identifier, Value value, boolean overwrite) {
		ObjectField objectField = new ObjectField(objectId, identifier);
		if (overwrite || !map.containsKey(objectField)) {
			map.put(objectField, value);
		}
	}

	/**
	 * Decides which objects get models; asked for each changed object and for the receiver at each
	 * method end.
	 */
	protected abstract boolean isInterestingObject(Integer objectId);

	/**
	 * Drops the first and last character of the type string; for a descriptor such as Lfoo/Bar;
	 * this yields foo/Bar.
	 */
	protected String getClassNameFromType(MyType type) {
		assert type.isComplexType();
		return type.getTypeString().substring(1,
				type.getTypeString().length() - 1);
	}

	/**
	 * The invocation starts with the given preconditions and an empty second set of heap paths,
	 * then gets the exception class, parameters and call site.
	 */
	private MethodInvocation getInvocation(MethodIdentifier identifier,
			CallStack callStack, HashSet<HeapPath> preconditions,
			Map<Integer, Value> parameters, int callSiteId, String exceptionClass) {
		MethodInvocation result = new MethodInvocation(identifier,
				preconditions, new HashSet<HeapPath>(), callStack);
		result.setExceptionClass(exceptionClass);
		result.setParameters(parameters);
		result.setCallSiteId(callSiteId);
		return result;
	}

	/**
	 * Adds one transition per interesting, non-array changed object that already has a model or is
	 * handled in a constructor, from the object's last recorded deep state to a freshly built one.
	 * All invocations made in one call share a single precondition set, computed lazily on first
	 * need. When the receiver is interesting but not among the changed objects, it gets a
	 * self-transition on its model's current state instead.
	 */
	protected void updateModelsForObjects(InvokedMethod activeMethod,
			IntHashSet changedObjects, MethodIdentifier identifier,
			CallStack callStack, HashMap<ObjectField, Value> fieldsRead,
			Map<Integer, Value> parameters, String exceptionClass) {
		// Pooled iterator, bound to changedObjects here and handed back after the loop.
		MyIntIterator iterator = getCachedOrNewIterator();
		changedObjects.iterator(iterator);
		HashSet<HeapPath> preconditions = null;
		while (iterator.hasNext()) {
			Integer objectId = iterator.nextInt();
			if (isInterestingObject(objectId)) {
				ObjectState state = getObjectState(objectId);
				if (state != null) {
					if (state.isArray()) {
						logger.debug("Ignoring changes for object " + objectId
								+ " because it's an array.");
						continue;
					}
					String className = getClassNameFromType(state.getType());
					TransitiveObjectModel model = objectIdToModelMap
							.get(objectId);
					if (model == null && !identifier.isConstructor()) {
						// Ignore changes for objects that have already been
						// created before
						// TODO: Refactor once we support incomplete traces
						continue;
					}
					// Reached here only when identifier is a constructor, so models made in this
					// loop start from a constructor call.
					if (model == null) {
						model = new TransitiveObjectModel(className, objectId);
						objectIdToModelMap.put(objectId, model);
					}
					// Built from the state after the method; it is stored as the object's last
					// state once the transition is added.
					TransitiveObjectState newState = getDeepStateForObject(objectId);
					TransitiveObjectState oldState = objectIdToTransitiveStateMap
							.get(objectId);
					if (oldState == null) {
						// But also create an initial state...
						oldState = new TransitiveObjectState(objectId);
						model.setStartingState(oldState);
						// the model startingState is also the currentHeadState
						// until we discover the next state
						model.setCurrentState(oldState);
					}
					// Each invocation gets a cloned stack with the ended method pushed on top; the
					// live stack itself is not pushed.
					CallStack clonedStack = callStack.clone();
					clonedStack.push(activeMethod);
					// Shared by all transitions of this call and computed only once an object
					// actually needs an invocation.
					if (preconditions == null) {
						preconditions = getHeapPaths(
								activeMethod.getThisObjectId(), fieldsRead);
					}
					MethodInvocation invocation = getInvocation(identifier,
							clonedStack, preconditions, parameters,
							activeMethod.getCallSiteId(), exceptionClass);
					// For objects other than the receiver, records the shortest path from the
					// changed object to the receiver through changed objects, if one exists within
					// the depth bound; the changed object has state here, which
					// getHeapPathForChangedObject requires.
					if (!objectId.equals(activeMethod.getThisObjectId())) {
						// Determine the heap path for the changed
						// object.
						HeapPath path = getHeapPathForChangedObject(
								changedObjects, objectId,
								activeMethod.getThisObjectId());
						if (path != null) {
							invocation.setAccessedObjectPath(path);
						}
					}
					model.addTransition(oldState, newState, invocation);
					objectIdToTransitiveStateMap.put(objectId, newState);
				}
			}
		}
		returnIteratorToPool(iterator);
		// Special case: an empty constructor does not cause any change in the
		// state...
		int thisObjectId = activeMethod.getThisObjectId();
		// handleMethodEndEvent adds the receiver of every non-static method to changedObjects, so
		// when called from there this branch arises only for static methods.
		if (isInterestingObject(thisObjectId)
				&& !changedObjects.contains(thisObjectId)) {
			ObjectState objectState = getObjectState(thisObjectId);
			if (objectState != null) {
				CallStack clonedStack = callStack.clone();
				clonedStack.push(activeMethod);
				if (preconditions == null) {
					preconditions = getHeapPaths(
							activeMethod.getThisObjectId(), fieldsRead);
				}
				MethodInvocation invocation = getInvocation(identifier,
						clonedStack, preconditions, parameters,
						activeMethod.getCallSiteId(), exceptionClass);
				TransitiveObjectModel model = objectIdToModelMap
						.get(thisObjectId);
				// A constructor on an object without a model starts one whose starting and current
				// state are one empty state, so the self-transition below has a source.
				if (model == null && activeMethod.getIdentifier().isConstructor()) {
					String className = getClassNameFromType(objectState.getType());
					model = new TransitiveObjectModel(className, thisObjectId);
					TransitiveObjectState startingState= new TransitiveObjectState(thisObjectId);
					model.setStartingState(startingState);
					model.setCurrentState(startingState);
					objectIdToModelMap.put(thisObjectId, model);
				}
				// Objects without a model outside constructors get no transition; otherwise the
				// method becomes a loop on the current state.
				if (model != null)
					model.addTransition(model.getCurrentState(),
						model.getCurrentState(), invocation);
			}
		}
	}

	/**
	 * Builds precondition paths from this to the fields read. Without state for this, for instance
	 * of an object the reader dropped, there are none. idToFieldMap keeps one read field per object,
	 * the last iterated. Each object completes at most one path because it is removed once used.
	 * For example, maxHeapPathLength 2 yields complete paths of up to 4 accesses, while 0 yields
	 * only this.f.g.
	 */
	private HashSet<HeapPath> getHeapPaths(int thisObjectId,
			HashMap<ObjectField, Value> fieldsRead) {
		// Indexed by object id; a path is completed when it reaches one of these objects.
		HashMap<Integer, ObjectField> idToFieldMap = new HashMap<Integer, ObjectField>();
		for (ObjectField field : fieldsRead.keySet()) {
			idToFieldMap.put(field.getObjectId(), field);
		}
		HashSet<HeapPath> allPaths = new HashSet<HeapPath>(fieldsRead.size());
		ObjectState startObjectState = getObjectState(thisObjectId);
		if (startObjectState == null) {
			return allPaths;
		}
		Set<FieldIdentifier> complexFields = startObjectState
				.getComplexFields();
		for (FieldIdentifier fieldIdentifier : complexFields) {
			Value value = startObjectState.getValue(fieldIdentifier);
			// Null references end the path; each non-null reference field of this starts a
			// one-access path.
			if (!value.isNullReference()) {
				Integer currentObjectId = value.getObjectId();
				FieldAccess fieldAccess = new FieldAccess(null,
						startObjectState.getObjectId(), fieldIdentifier, false);
				HeapPath path = new HeapPath(fieldAccess);
				// The target holds a read field, so this.f plus that read field is a complete
				// precondition path; removing the entry stops deeper or later paths from claiming
				// the same object.
				if (idToFieldMap.containsKey(currentObjectId)) {
					HeapPath completePath = path.clone();
					FieldAccess finalFieldAccess = new FieldAccess(null,
							currentObjectId, idToFieldMap.get(currentObjectId)
									.getIdentifier(), false);
					completePath.appendElement(finalFieldAccess);
					allPaths.add(completePath);
					idToFieldMap.remove(currentObjectId);
				}
				// With depth left, looks for read fields further down from the referenced object.
				if (maxHeapPathLength > 0)
					addPathsRecursively(value.getObjectId(), path, allPaths,
							idToFieldMap, maxHeapPathLength - 1);
			}
		}
		return allPaths;
	}

	/**
	 * Extends pathStart through every non-null reference field of objectId, completing paths at
	 * objects that still hold a read field, and recurses while the maxHeapPathLength parameter,
	 * which shadows the field, stays above zero. Fields are visited depth first, so which path
	 * claims an object depends on the iteration order of getComplexFields. There is no visited
	 * set; the depth bound alone ends cycles.
	 */
	protected void addPathsRecursively(int objectId, HeapPath pathStart,
			Set<HeapPath> allPaths, HashMap<Integer, ObjectField> idToFieldMap,
			int maxHeapPathLength) {
		ObjectState startObjectState = getObjectState(objectId);
		if (startObjectState != null) {
			Set<FieldIdentifier> complexFields = startObjectState
					.getComplexFields();
			for (FieldIdentifier fieldIdentifier : complexFields) {
				Value value = startObjectState.getValue(fieldIdentifier);
				if (!value.isNullReference()) {
					Integer currentObjectId = value.getObjectId();
					FieldAccess fieldAccess = new FieldAccess(null,
							startObjectState.getObjectId(), fieldIdentifier,
							false);
					// Cloned because pathStart is shared by every field of this object and by the
					// caller.
					HeapPath path = pathStart.clone();
					path.appendElement(fieldAccess);
					if (idToFieldMap.containsKey(currentObjectId)) {
						HeapPath completePath = path.clone();
						FieldAccess finalFieldAccess = new FieldAccess(null,
								currentObjectId,
								idToFieldMap.get(currentObjectId)
										.getIdentifier(), false);
						completePath.appendElement(finalFieldAccess);
						allPaths.add(completePath);
						idToFieldMap.remove(currentObjectId);
					}
					if (maxHeapPathLength > 0)
						addPathsRecursively(value.getObjectId(), path, allPaths,
								idToFieldMap, maxHeapPathLength - 1);
				}
			}
		} else {
			logger.trace("Unable to add paths because there is no state information for object "
					+ objectId);
		}
	}

	/**
	 * Collects into paths every path from fromObjectId to toObjectId that passes only through
	 * changed objects, at most maxHeapLength further accesses long. Reaching the target ends the
	 * branch even with depth left, and the target is accepted at depth 0 too. Example: called on
	 * changed c with path [from.f] and depth 1, where a field g of c points at to, it extends to
	 * [from.f, c.g] and the call on to adds it.
	 */
	protected void addPathsRecursively(Integer fromObjectId,
			HeapPath pathStart, IntHashSet changedObjects, Integer toObjectId,
			int maxHeapLength, List<HeapPath> paths) {
		ObjectState objectState = getObjectState(fromObjectId);
		if (objectState != null) {
			Set<FieldIdentifier> complexFields = objectState
					.getComplexFields();
			if (fromObjectId.equals(toObjectId)) {
				paths.add(pathStart);
			} else if (maxHeapLength > 0) {
				for (FieldIdentifier fieldIdentifier : complexFields) {
					Value value = objectState.getValue(fieldIdentifier);
					if (!value.isNullReference()&& changedObjects.contains(value.getObjectId())) {
						FieldAccess fieldAccess = new FieldAccess(null,
								objectState.getObjectId(), fieldIdentifier,
								false);
						HeapPath path = pathStart.clone();
						path.appendElement(fieldAccess);
						addPathsRecursively(value.getObjectId(), path, changedObjects, toObjectId,
								maxHeapLength - 1, paths);
					}
				}
			}
		}
	}

	/**
	 * Recursively searches for a heap path that connects the two given objects.
	 */
	protected HeapPath getHeapPathForChangedObject(
			IntHashSet changedObjects, Integer fromObjectId, Integer toObjectId) {
		// Each hop must land on an object in changedObjects, the target included, and fromObjectId
		// must have state. The first hop comes from the loop below and the rest get
		// maxHeapPathLength - 1, so found paths have at most maxHeapPathLength accesses, yet at
		// least 1 even when the bound is 0.
		List<HeapPath> paths = new Vector<HeapPath>();
		ObjectState startObjectState = getObjectState(fromObjectId);
		Set<FieldIdentifier> complexFields = startObjectState
				.getComplexFields();
		for (FieldIdentifier fieldIdentifier : complexFields) {
			Value value = startObjectState.getValue(fieldIdentifier);
			if (!value.isNullReference()
					&& changedObjects.contains(value.getObjectId())) {
				FieldAccess fieldAccess = new FieldAccess(null,
						startObjectState.getObjectId(), fieldIdentifier, false);
				HeapPath path = new HeapPath(fieldAccess);
				addPathsRecursively(value.getObjectId(), path, changedObjects,
						toObjectId, maxHeapPathLength - 1, paths);
			}
		}
		// Sorting by size puts the shortest path first; the sort is stable, so equal lengths keep
		// their discovery order.
		Collections.sort(paths, new Comparator<HeapPath>() {
			public int compare(HeapPath first, HeapPath second) {
				return first.size() - second.size();
			}
		});
		// null when no path exists within the bound.
		if (!paths.isEmpty()) {
			return paths.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Snapshots objectId as a map from heap path to value: each own field under a one-access path,
	 * and for reference or array fields the target's fields one level further per remaining unit
	 * of maxHeapPathLength. Example: with bound 1, object 5 whose next points at 7, and 7 holding
	 * val 3, yields [5.next] with the reference and [5.next, 7.val] with 3. Without state for the
	 * object the result is empty.
	 */
	protected TransitiveObjectState getDeepStateForObject(Integer objectId) {
		TransitiveObjectState newState = new TransitiveObjectState(objectId);
		ObjectState state = getObjectState(objectId);
		int heapDepth = maxHeapPathLength;
		if (state != null) {
			for (FieldIdentifier identifier : state.getFieldValues().keySet()) {
				FieldAccess fieldAccess = new FieldAccess(null, objectId,
						identifier, false);
				HeapPath path = new HeapPath(fieldAccess);
				Value value = state.getValue(identifier);
				newState.setFieldValue(path, value);
				MyType type = value.getType();
				// Array fields are followed as well, although arrays get no model of their own.
				if (heapDepth > 0
						&& (type.isComplexType() || type.isArrayType())) {
					Integer recursiveObjectId = value.getObjectId();
					addStateRecursively(newState, recursiveObjectId, path,
							heapDepth - 1);
				}
			}
			return newState;
		} else {
			return newState;
		}
	}

	/**
	 * Same walk one level down; objects without state add nothing, and only the depth count stops
	 * cycles.
	 */
	protected void addStateRecursively(TransitiveObjectState newState,
			Integer objectId, HeapPath pathStart, int heapDepth) {
		ObjectState state = getObjectState(objectId);
		if (state != null) {
			for (FieldIdentifier identifier : state.getFieldValues().keySet()) {
				FieldAccess fieldAccess = new FieldAccess(null, objectId,
						identifier, false);
				// Cloned so that sibling fields each extend their own copy of the shared prefix.
				HeapPath path = pathStart.clone();
				path.appendElement(fieldAccess);
				Value value = state.getValue(identifier);
				newState.setFieldValue(path, value);
				MyType type = value.getType();
				if (heapDepth > 0
						&& (type.isComplexType() || type.isArrayType())) {
					Integer recursiveObjectId = value.getObjectId();
					addStateRecursively(newState, recursiveObjectId, path,
							heapDepth - 1);
				}
			}
		} else {
			return;
		}
	}

	/**
	 * Closes the frame of the ending method. Receiver, call stack, parameters and returned value
	 * are read and the created-object set is popped before the superclass handles the end event;
	 * the read, write and old-value frames are popped after it. The changed objects drive
	 * updateModelsForObjects unless a finalizer is active or the method now on top of the call
	 * stack runs on the same receiver. Reads then move to the caller, unreachable created objects
	 * are removed and pooled collections go back.
	 */
	@Override
	protected void handleMethodEndEvent(Integer threadId,
			MethodIdentifier identifier, String exceptionClass) {
		InvokedMethod activeMethod = getActiveMethod(threadId);
		MethodIdentifier activeMethodIdentifier = activeMethod.getIdentifier();
		CallStack callStack = getOrCreateMethodStackForThread(threadId);
		// A shallow copy wrapped read-only, so the invocations built below keep this snapshot
		// whatever later happens to the thread's parameter map.
		Map<Integer, Value> parameters = Collections
				.unmodifiableMap((HashMap<Integer, Value>) threadIdToParameterSetStackMap
						.get(threadId).peek().clone());
		if (activeMethodIdentifier.isConstructor()
				&& activeMethod.getThisObjectId() == -2
				&& parameters.containsKey(0)) {
			// HACK: Read the actual value of *this* from the first
			// parameter
			int thisObjectId = parameters.get(0).getDataAsInt();
			// Registering the object as created puts it into the ending frame's created set, which
			// is still on top because the pop comes after this block.
			activeMethod.setThisObjectId(thisObjectId);
			handleObjectCreatedEvent(threadId, thisObjectId,
					activeMethodIdentifier.getClassName(), -1);
		}
		// Removed so that the value is consumed by this end event and not seen by the next one on
		// the thread.
		Value returnedValue = threadIdToReturnedValueMap.remove(threadId);
		IntHashSet visibleObjects = getVisibleObjects(parameters,
				returnedValue);
		IntHashSet createdObjects = threadIdToCreatedObjectStackMap
				.get(threadId).pop();
		super.handleMethodEndEvent(threadId, identifier, exceptionClass);
		HashMap<ObjectField, Value> fieldsRead = threadIdToFieldsReadMap.get(
				threadId).pop();
		HashMap<ObjectField, Value> fieldsWritten = threadIdToFieldsWrittenMap
				.get(threadId).pop();
		HashMap<ObjectField, Value> oldValues = threadIdToOldValuesMap.get(
				threadId).pop();
		// Objects whose fields changed plus objects referencing them; a pooled set returned at the
		// end of this method.
		IntHashSet changedObjects = calculateChangedObjects(fieldsWritten, oldValues);
		if (!activeMethodIdentifier.isStatic()) {
			changedObjects.add(activeMethod.getThisObjectId());
		}
		if (!isFinalizerMethodActive(threadId)
				&& !isInstanceMethodOnTop(threadId, activeMethod
						.getThisObjectId())) {
			updateModelsForObjects(activeMethod, changedObjects, identifier,
					callStack, fieldsRead, parameters, exceptionClass);
		}
		propagateFieldsReadInformation(threadId, fieldsRead);
		// Must run before the sets go back to the pool, since returning them clears them.
		cleanUp(visibleObjects, createdObjects);
		returnMapToPool(fieldsRead);
		returnMapToPool(fieldsWritten);
		returnMapToPool(oldValues);
		returnSetToPool(createdObjects);
		returnSetToPool(visibleObjects);
		returnSetToPool(changedObjects);
		// Popped only after the check above, so a finalizer's own end is also excluded from model
		// updates.
		if (isFinalizerMethod(identifier)) {
			getOrCreateFinalizerStackForThread(threadId).pop();
		}
	}

	/**
	 * Checks whether the method on top of the call stack of the given thread
	 * runs on the given object.
	 */
	protected boolean isInstanceMethodOnTop(Integer threadId, Integer objectId) {
		CallStack callStack = getOrCreateMethodStackForThread(threadId);
		if (callStack.size() > 0) {
			InvokedMethod activeMethod = callStack.getActiveMethod();
			if (activeMethod.getThisObjectId() == objectId.intValue()) {
				return true;
			} else {
				return false;
			}
		} else
			return false;
	}

	/**
	 * Hands the ended callee's reads to its caller, so the caller's preconditions can include
	 * fields read in nested calls. A field passes only if its object was not created in the
	 * caller's frame, lies within maxHeapPathLength reference levels of the caller's receiver, and
	 * is not yet in the caller's map, which keeps the caller's own first read. Static callers, or
	 * no caller at all, receive nothing.
	 */
	protected void propagateFieldsReadInformation(Integer threadId,
			HashMap<ObjectField, Value> fieldsRead) {
		// Pass the fields read on to the calling method
		InvokedMethod activeMethod = getActiveMethod(threadId);
		if (activeMethod != null && !activeMethod.getIdentifier().isStatic()) {
			int thisObjectId = activeMethod.getThisObjectId();
			HashMap<ObjectField, Value> callingMethodFieldsRead = threadIdToFieldsReadMap
					.get(threadId).peek();
			IntHashSet createdObjects = threadIdToCreatedObjectStackMap.get(
					threadId).peek();
			// Objects up to maxHeapPathLength reference levels from the receiver; a depth of 0
			// behaves like 1 and yields only the direct targets.
			IntHashSet referencedObjects = getReferencedObjects(thisObjectId,
					maxHeapPathLength);
			for (ObjectField field : fieldsRead.keySet()) {
				int accessedObjectId = field.getObjectId();
				// Does the called method consider the accessed field from an
				// object it just created?
				if (!createdObjects.contains(accessedObjectId)) {
					// If not (and we have not been there in the same method
					// before) -> propagate changed object information
					if (referencedObjects.contains(accessedObjectId)
							&& !callingMethodFieldsRead.containsKey(field)) {
						callingMethodFieldsRead.put(field, fieldsRead
								.get(field));
					}
				}
			}
		}
	}

	/**
	 * True between the start and end events of any method matching the finalizer pattern on this
	 * thread, including everything it calls.
	 */
	protected boolean isFinalizerMethodActive(Integer threadId) {
		if (getOrCreateFinalizerStackForThread(threadId).size()>0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Uses matches, so the pattern must cover the whole toString() of the identifier, not just a
	 * part of it.
	 */
	protected boolean isFinalizerMethod(MethodIdentifier identifier) {
		if (finalizerMethodPattern == null) {
			return false;
		} else {
			Matcher matcher = finalizerMethodPattern.matcher(identifier
					.toString());
			return matcher.matches();
		}
	}

	/**
	 * Marks an object changed when any field written in the frame has no rescued old value or ends
	 * with data not equal to its old data. Since the write map holds the last value, writing x
	 * from 1 to 2 and back to 1 leaves x unchanged, while 1 to 2 marks it. Every object
	 * referencing a changed object within maxHeapPathLength levels is then marked too. The
	 * returned set comes from the pool and is the caller's to return.
	 */
	protected IntHashSet calculateChangedObjects(
			HashMap<ObjectField, Value> fieldsWritten,
			HashMap<ObjectField, Value> oldValues) {
		IntHashSet changedObjects = getCachedOrNewSet();
		for (ObjectField field : fieldsWritten.keySet()) {
			Value newValue = fieldsWritten.get(field);
			Value oldValue = oldValues.get(field);
			if (oldValue == null || !(newValue.getData().equals(oldValue
					.getData()))) {
				changedObjects.add(field.getObjectId());
			}
		}
		// Get objects that point to the changed objects and mark them as
		// changed too
		IntHashSet result = getCachedOrNewSet();
		addAll(changedObjects, result);
		MyIntIterator iterator = getCachedOrNewIterator();
		changedObjects.iterator(iterator);
		while (iterator.hasNext()) {
			int objectId = iterator.nextInt();
			IntHashSet referencingObjects = getReferencingObjects(objectId,
					maxHeapPathLength);
			addAll(referencingObjects, result);
			returnSetToPool(referencingObjects);
		}
		returnIteratorToPool(iterator);
		// The intermediate set is recycled; only result leaves this method.
		returnSetToPool(changedObjects);
		return result;
	}

	protected void addAll(IntHashSet from, IntHashSet to) {
		MyIntIterator iterator = getCachedOrNewIterator();
		from.iterator(iterator);
		while (iterator.hasNext()) {
			to.add(iterator.nextInt());
		}
		returnIteratorToPool(iterator);
	}

	/**
	 * Collects the targets of objectId through objectIdToPointsToMap, recursing while heapDepth is
	 * above 1, so a depth of 1 or less gives direct targets only. With a pointing to b and b to c,
	 * depth 2 yields {b, c}. The start object is included only if a cycle leads back to it, and
	 * depth alone bounds the walk. The result is pooled, and empty for unknown objects.
	 */
	protected IntHashSet getReferencedObjects(Integer objectId, int heapDepth) {
		IntHashSet allReferencedObjects = getCachedOrNewSet();
		IntHashSet referencedObjects = objectIdToPointsToMap.get(objectId);
		if (referencedObjects!=null) {
			MyIntIterator iterator = getCachedOrNewIterator();
			referencedObjects.iterator(iterator);
			while (iterator.hasNext()) {
				int referencedObjectId = iterator.nextInt();
				allReferencedObjects.add(referencedObjectId);
				if (heapDepth > 1) {
					IntHashSet recursiveReferencedObjects = getReferencedObjects(
							referencedObjectId, heapDepth - 1);
					addAll(recursiveReferencedObjects, allReferencedObjects);
					returnSetToPool(recursiveReferencedObjects);
				}
			}
			returnIteratorToPool(iterator);
			return allReferencedObjects;
		} else
			return allReferencedObjects;
	}

	/**
	 * Mirror of getReferencedObjects over objectIdToReferencedByMap, walking from an object to the
	 * objects that point at it, with the same depth rule.
	 */
	protected IntHashSet getReferencingObjects(Integer objectId, int heapDepth) {
		IntHashSet allReferencingObjects = getCachedOrNewSet();
		IntHashSet referencingObjects = objectIdToReferencedByMap
				.get(objectId);
		if (referencingObjects!=null) {
			MyIntIterator iterator = getCachedOrNewIterator();
			referencingObjects.iterator(iterator);
			while (iterator.hasNext()) {
				int referencingObjectId = iterator.nextInt();
				allReferencingObjects.add(referencingObjectId);
				if (heapDepth > 1) {
					IntHashSet recursiveReferencingObjects = getReferencingObjects(
							referencingObjectId, heapDepth - 1);
					addAll(recursiveReferencingObjects, allReferencingObjects);
					returnSetToPool(recursiveReferencingObjects);
				}
			}
			returnIteratorToPool(iterator);
			return allReferencingObjects;
		} else
			return allReferencingObjects;
	}

	/**
	 * Removes each object created in the ending frame that is not among the objects gathered by
	 * getVisibleObjects from the parameters, the returned value and the placeholder -2.
	 */
	protected void cleanUp(IntHashSet visibleObjects,
			IntHashSet createdObjects) {
		for (IntIterator iterator = createdObjects.iterator(); iterator
				.hasNext();) {
			int createdObjectId = iterator.nextInt();
			if (!visibleObjects.contains(createdObjectId)) {
				removeObject(createdObjectId);
			}
		}
	}

	/**
	 * Gathers reference and array parameters, the returned reference and -2, each together with
	 * what addReferencedObjectsToSet adds for it.
	 */
	protected IntHashSet getVisibleObjects(Map<Integer, Value> parameters,
			Value returnedValue) {
		IntHashSet result = getCachedOrNewSet();
		for (Integer index : parameters.keySet()) {
			Value parameterValue = parameters.get(index);
			if (parameterValue.getType().isArrayType()
					|| parameterValue.getType().isComplexType()) {
				result.add(parameterValue.getObjectId());
				addReferencedObjectsToSet(parameterValue.getObjectId(), result);
			}
		}
		if (returnedValue != null) {
			MyType valueType = returnedValue.getType();
			if (valueType.isComplexType() || valueType.isArrayType()) {
				int returnedObjectId = returnedValue.getObjectId();
				// Skipped when the returned object is already in the set, for instance a returned
				// parameter, so its referenced objects are not added a second time.
				if (!result.contains(returnedObjectId)) {
					result.add(returnedObjectId);
					addReferencedObjectsToSet(returnedObjectId, result);
				}
			}
		}
		// Objects reachable from the placeholder id -2 stay visible as well
		result.add(-2);
		addReferencedObjectsToSet(-2, result);
		return result;
	}

	/**
	 * Opens a frame for the method: the superclass goes first, then the finalizer stack if the
	 * pattern matches, then one empty read, write and old-value map and one empty created-object
	 * set. Each push is undone by a pop in handleMethodEndEvent.
	 */
	@Override
	protected void handleMethodStartEvent(Integer threadId,
			MethodIdentifier identifier, int thisObjectId) {
		super.handleMethodStartEvent(threadId, identifier, thisObjectId);
		if (isFinalizerMethod(identifier)) {
			getOrCreateFinalizerStackForThread(threadId).push(identifier);
		}
		// Set all threadId maps to empty
		getOrCreateStack(threadId, threadIdToFieldsReadMap).push(getCachedOrNewMap());
		getOrCreateStack(threadId, threadIdToFieldsWrittenMap).push(getCachedOrNewMap());
		getOrCreateStack(threadId, threadIdToOldValuesMap).push(getCachedOrNewMap());
		this.getOrCreateObjectStackMapForThread(threadId).push(getCachedOrNewSet());
	}

	/**
	 * Creates the per-thread stack on first use; a new stack is empty, so callers that peek need a
	 * frame pushed first.
	 */
	private Stack<HashMap<ObjectField, Value>> getOrCreateStack(Integer threadId,
			HashMap<Integer, Stack<HashMap<ObjectField, Value>>> map) {
		Stack<HashMap<ObjectField, Value>> stack = map.get(threadId);
		if (stack== null) {
			stack = new Stack<HashMap<ObjectField,Value>>();
			map.put(threadId, stack);
		}
		return stack;
	}

	@Override
	protected void handleArrayCreatedEvent(Integer threadId, int newArrayId,
			String typeDesc) {
		super.handleArrayCreatedEvent(threadId, newArrayId, typeDesc);
		// Uses get rather than the creating lookup, so a method frame must already be open on this
		// thread.
		threadIdToCreatedObjectStackMap.get(threadId).peek().add(newArrayId);
	}

	@Override
	protected void handleObjectCreatedEvent(Integer threadId,
			Integer newObjectId, String className, int newSiteId) {
		super.handleObjectCreatedEvent(threadId, newObjectId, className,
				newSiteId);
		// Same requirement as for arrays: a frame must already be open on this thread.
		threadIdToCreatedObjectStackMap.get(threadId).peek().add(newObjectId);
	}

	/**
	 * Returns the current stack of created objects for a given thread id. If
	 * there is none, creates and returns a new one.
	 */
	protected Stack<IntHashSet> getOrCreateObjectStackMapForThread(
			Integer threadId) {
		Stack<IntHashSet> result = threadIdToCreatedObjectStackMap
				.get(threadId);
		if (result == null) {
			result = new Stack<IntHashSet>();
			threadIdToCreatedObjectStackMap.put(threadId, result);
		}
		return result;
	}

	/**
	 * Clearing here means every map handed out by getCachedOrNewMap starts empty.
	 */
	private void returnMapToPool(HashMap<ObjectField, Value> map) {
		map.clear();
		fieldMapPool.addObject(map);
	}

	/**
	 * Reuses a pooled map when one exists, otherwise allocates one with initial capacity 20.
	 */
	private HashMap<ObjectField, Value> getCachedOrNewMap() {
		if (fieldMapPool.size() > 0) {
			return fieldMapPool.getObject();
		} else {
			return new HashMap<ObjectField, Value>(20);
		}
	}

	/**
	 * Cleared for the same reason as maps; the caller must no longer use the set afterwards.
	 */
	private void returnSetToPool(IntHashSet set) {
		set.clear();
		intHashSetPool.addObject(set);
	}

	private IntHashSet getCachedOrNewSet() {
		if (intHashSetPool.size() > 0) {
			return intHashSetPool.getObject();
		} else
			return new IntHashSet(20);
	}

	private void returnIteratorToPool(MyIntIterator iterator) {
		iteratorPool.addObject(iterator);
	}

	/**
	 * A new iterator is taken from a throwaway empty set and cast to MyIntIterator; users bind it
	 * to their own set before iterating.
	 */
	private MyIntIterator getCachedOrNewIterator() {
		if (iteratorPool.size() > 0) {
			return iteratorPool
					.getObject();
		} else {
			return (MyIntIterator) new IntHashSet().iterator();
		}
	}

	/**
	 * Copies the current models into a new Vector in HashMap iteration order, so the returned list
	 * does not follow later changes to the map.
	 */
	public List<TransitiveObjectModel> getModels() {
		return new Vector<TransitiveObjectModel>(objectIdToModelMap.values());
	}

	public void setFinalizerMethodPattern(Pattern finalizerMethodPattern) {
		this.finalizerMethodPattern = finalizerMethodPattern;
	}

	public Pattern getFinalizerMethodPattern() {
		return finalizerMethodPattern;
	}

	/**
	 * Creates the per-thread stack on first access, so even a query for an unseen thread leaves an
	 * empty stack in the map.
	 */
	public Stack<MethodIdentifier> getOrCreateFinalizerStackForThread(
			Integer threadId) {
		Stack<MethodIdentifier> stack = threadIdToFinalizerMethodStackMap
				.get(threadId);
		if (stack == null) {
			stack = new Stack<MethodIdentifier>();
			threadIdToFinalizerMethodStackMap.put(threadId, stack);
		}
		return stack;
	}
}
