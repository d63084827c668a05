package de.milanix.cs.st.adabu.trans.miner;

import de.milanix.cs.st.adabu.core.InvokedMethod;
import de.milanix.cs.st.adabu.core.StateKeepingTraceFileReader;
import de.milanix.cs.st.adabu.core.heappath.AbstractHeapPathElement;
import de.milanix.cs.st.adabu.core.heappath.FieldAccess;
import de.milanix.cs.st.adabu.core.heappath.HeapPath;
import de.milanix.cs.st.adabu.core.heappath.ParameterAccess;
import de.milanix.cs.st.adabu.core.heappath.ReturnValueAccess;
import de.milanix.cs.st.adabu.core.heappath.StaticFieldAccess;
import de.milanix.cs.st.adabu.core.state.ObjectState;
import de.milanix.cs.st.adabu.core.state.Value;
import de.milanix.cs.st.adabu.trans.model.AccessibleObjectValue;
import de.milanix.cs.st.adabu.trans.model.ObjectField;
import de.milanix.cs.st.adabu.trans.model.ObjectFieldValue;
import de.milanix.cs.st.adabu.util.ObjectPool;
import de.milanix.cs.st.adabu.util.asm.FieldIdentifier;
import de.milanix.cs.st.adabu.util.asm.MethodIdentifier;
import de.milanix.cs.st.adabu.util.asm.MyType;
import de.milanix.cs.st.adabu.util.collections.IntHashSet;
import de.milanix.cs.st.adabu.util.collections.IntIterator;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

@SuppressWarnings("boxing")
/**
 * Abstract class that keeps track of live {@link ObjectState} and traces for each
 * call the objects it accesses and writes to.
 * 
 */
public abstract class FieldAccessTracingTraceFileReader extends
        StateKeepingTraceFileReader {

    public static final int DEFAULT_HEAP_TRAVERSAL_DEPTH = 2;
    public static final int DEFAULT_STACK_DEPTH = 2;

    /**
     * This map contains at top of stack the set of objects that have been
     * created by the active method.
     */
    private HashMap<Integer, Stack<IntHashSet>> threadIdToCreatedObjectStackMap;
    private HashMap<Integer, Stack<HashSet<ObjectFieldValue>>> threadIdToAllFieldsReadStackMap;

    /**
     * This map contains at top of stack the set of externally changed objects
     * and their fields which have been read by the active method.
     * 
     * If field "public static x" of a class "A" has been updated and read,
     * "[static_A,"x",object reference to x]" will appear as an element in the
     * set.
     */
    private HashMap<Integer, Stack<HashSet<AccessibleObjectValue>>> threadIdToFieldsReadStackMap;

    /**
     * The concrete objects and fields that have been written to by this method.
     */
    private HashMap<Integer, Stack<HashSet<ObjectFieldValue>>> threadIdToFieldsWrittenStackMap;

    /**
     * If true, writes to static fields will be propagated back to the caller.
     */
    private boolean propagateStaticFieldWrites = false;
    /**
     * If true, reads of static fields will be propagated back to the caller.
     */
    private boolean propagateStaticFieldReads = false;

    /**
     * ObjectPool for reuse of {@link HashSet}
     */
    private ObjectPool<HashSet<ObjectFieldValue>> objectFieldValuePool = new ObjectPool<HashSet<ObjectFieldValue>>();
    /**
     * ObjectPool for reuse of {@link HashSet}
     */
    private ObjectPool<HashSet<AccessibleObjectValue>> accessibleObjectValuePool = new ObjectPool<HashSet<AccessibleObjectValue>>();

    /**
     * Maximum depth of traversal of the heap.
     */
    private int heapTraversalDepth;

    
	public FieldAccessTracingTraceFileReader(File traceFile) {
		this(traceFile, DEFAULT_HEAP_TRAVERSAL_DEPTH);
	}
	
    public FieldAccessTracingTraceFileReader(File traceFile, int heapTraversalDepth) {
        super(traceFile);
        this.heapTraversalDepth = heapTraversalDepth;

        /* Maps for storing the information requested by subclasses */
        threadIdToCreatedObjectStackMap = new HashMap<Integer, Stack<IntHashSet>>();
        threadIdToFieldsReadStackMap = new HashMap<Integer, Stack<HashSet<AccessibleObjectValue>>>();
        threadIdToFieldsWrittenStackMap = new HashMap<Integer, Stack<HashSet<ObjectFieldValue>>>();
        threadIdToAllFieldsReadStackMap = new HashMap<Integer, Stack<HashSet<ObjectFieldValue>>>();
    }

    /**
     * Returns the ids of the objects referenced from the parameters, the
     * returned value and the static context.
     * 
     * @param parameters
     *            the parameters of the method
     * @param returnedValue
     *            the value returned by the method, may be null
     * @return the set of object IDs
     */
    protected IntHashSet getReferencedObjects(
            HashMap<HeapPath, Value> parameters, Value returnedValue) {
        // A new set on every call; handleMethodEndEvent puts it into intHashSetPool afterwards.
        IntHashSet result = new IntHashSet();
        for (HeapPath path : parameters.keySet()) {
            Value parameterValue = parameters.get(path);
            if (parameterValue.getType().isArrayType()
                    || parameterValue.getType().isComplexType()) {

                // The parameter object itself is added as well as everything reachable from it.
                result.add(parameterValue.getObjectId());
                addReferencedObjectsToSet(parameterValue.getObjectId(), result);
            }
        }

        /*
         * If the method returned an objects reference, this object will be
         * returned by the method and we need to consider it visible.
         */
        if (returnedValue != null) {
            MyType valueType = returnedValue.getType();
            if (valueType.isComplexType() || valueType.isArrayType()) {
                int returnedObjectId = returnedValue.getObjectId();
                // Skips a second traversal when the returned object was already reached from a
                // parameter.
                if (!result.contains(returnedObjectId)) {
                    result.add(returnedObjectId);
                    addReferencedObjectsToSet(returnedObjectId, result);
                }
            }
        }

        /* Everything reachable from static context (id -2) is visible */
        result.add(-2);
        // Id -2 is always in the result, so filterFieldWrites never drops writes to static fields;
        // only the propagate flags decide about them.
        addReferencedObjectsToSet(-2, result);

        return result;
    }

    /**
     * Maps the parameter values onto heap paths (for instance,
     * "1=(int=321,objId=1)" will be mapped on
     * "[par(1);class:package.myparameter;localObject:1]:(int=321,objId=1)"
     */
    protected HashMap<HeapPath, Value> getParameters(
            HashMap<Integer, Value> parameterValues, InvokedMethod activeMethod) {
        // Each parameter becomes a single-element path with no following element; the key is the
        // parameter number.
        HashMap<HeapPath, Value> result = new HashMap<HeapPath, Value>(
                parameterValues.size());
        for (Integer parameterId : parameterValues.keySet()) {
            Value value = parameterValues.get(parameterId);
            ParameterAccess access = new ParameterAccess(null,
                    activeMethod.getIdentifier(), parameterId,
                    value.getObjectId());
            HeapPath path = new HeapPath(access);
            result.put(path, value);
        }
        return result;
    }

    /**
     * Called once per method end, after the access information has been handed to the caller and
     * before created objects that are no longer visible are removed.
     */
    protected abstract void handleFieldInformationAtMethodEnd(Integer threadId,
            InvokedMethod activeMethod, HashMap<HeapPath, Value> parameters,
            Value returnedValue,
            HashMap<Integer, HashMap<FieldIdentifier, Value>> changedObjects,
            HashSet<AccessibleObjectValue> fieldsRead,
            HashSet<ObjectFieldValue> fieldsWritten, IntHashSet visibleObjects,
            IntHashSet createdObjects);

    /**
     * At this point, the stack frame for the method is still on top of the
     * stack.
     */
    @Override
    protected void handleMethodEndEvent(Integer threadId,
            MethodIdentifier identifier, String exceptionClass) {
        // Read before the super call, which pops this frame; afterwards the top of the call stack
        // is the caller.
        InvokedMethod activeMethod = getActiveMethod(threadId);
        // Clone: the super call removes the parameter set from
        // threadIdToParameterSetStackMap, but it is still needed afterwards
        HashMap<Integer, Value> parameterValues = (HashMap<Integer, Value>) threadIdToParameterSetStackMap
                .get(threadId).peek().clone();
        HashMap<HeapPath, Value> parameters = getParameters(parameterValues,
                activeMethod);
        HashMap<Integer, HashMap<FieldIdentifier, Value>> changedObjects = threadIdToExternalFieldWriteInformationMap
                .get(threadId).peek();
        if (changedObjects.size() > 0) {
            // Copied so the subclass receives this method's external writes as they stood before
            // the super call. An empty map is passed as is, which saves the copy.
            changedObjects = (HashMap<Integer, HashMap<FieldIdentifier, Value>>) changedObjects
                    .clone();
        }
        // Removed rather than read, so a later method end on this thread without a return value
        // does not pick up this one.
        Value returnedValue = threadIdToReturnedValueMap.remove(threadId);

        // Remove stacks from stack map, process information and copy result to
        // caller stack-map
        super.handleMethodEndEvent(threadId, identifier, exceptionClass);

        // Calculate visibleObjects after super was called, otherwise
        // removed objects might still be counted.
        IntHashSet visibleObjects = getReferencedObjects(parameters,
                returnedValue);

        // The four shadow stacks are pushed together in handleMethodStartEvent and must be popped
        // together here, or they fall out of step with the call stack.
        HashSet<AccessibleObjectValue> fieldsRead = threadIdToFieldsReadStackMap
                .get(threadId).pop();
        HashSet<ObjectFieldValue> fieldsWritten = threadIdToFieldsWrittenStackMap
                .get(threadId).pop();
        HashSet<ObjectFieldValue> allFieldsRead = threadIdToAllFieldsReadStackMap
                .get(threadId).pop();
        IntHashSet createdObjects = threadIdToCreatedObjectStackMap.get(
                threadId).pop();

        // Copy field write information to calling method's stack
        HashSet<ObjectFieldValue> filteredFieldsWritten = filterFieldWrites(
                fieldsWritten, visibleObjects);
        // Runs after the pops, so the peeks inside act on the caller's frame.
        propagateAccessInformation(threadId, filteredFieldsWritten,
                allFieldsRead, createdObjects, visibleObjects);
        
        // fieldsRead and visibleObjects are cleared and pooled once this returns, so an
        // implementation that keeps them must copy them. filteredFieldsWritten and createdObjects
        // are not reused here.
        handleFieldInformationAtMethodEnd(threadId, activeMethod, parameters,
                returnedValue, changedObjects, fieldsRead, filteredFieldsWritten,
                visibleObjects, createdObjects);

        // Runs after the subclass hook so the subclass can still look up the state of objects that
        // are about to be removed.
        cleanUp(visibleObjects, createdObjects);

        /* Reuse data structures */
        visibleObjects.clear();
        // Cleared before pooling, because handleMethodStartEvent takes pooled sets as they are.
        intHashSetPool.addObject(visibleObjects);
        fieldsRead.clear();
        accessibleObjectValuePool.addObject(fieldsRead);
        fieldsWritten.clear();
        objectFieldValuePool.addObject(fieldsWritten);
        allFieldsRead.clear();
        objectFieldValuePool.addObject(allFieldsRead);
    }

    /**
     * Keeps only writes to objects the caller can still reach. Writes to objects that became
     * unreachable are dropped. Returns a new set and leaves the input unchanged.
     */
    protected HashSet<ObjectFieldValue> filterFieldWrites(
            HashSet<ObjectFieldValue> writtenFields, IntHashSet visibleObjects) {
        HashSet<ObjectFieldValue> result = new HashSet<ObjectFieldValue>(
                writtenFields.size());
        for (ObjectFieldValue objectFieldValue : writtenFields) {
            int idOfModifiedObject = objectFieldValue.getField().getObjectId();
            if (visibleObjects.contains(idOfModifiedObject)) {
                result.add(objectFieldValue);
            }
        }
        return result;
    }

    /**
     * Cleans up objects that are no longer referenced from the analyzed code
     * (visible objects).
     * 
     * @param visibleObjects
     * @param createdObjects
     */
    protected void cleanUp(IntHashSet visibleObjects, IntHashSet createdObjects) {
        // Only objects created by the finished invocation are removed. Visible ones were handed to
        // the caller and are cleaned up when it ends.
        for (IntIterator iterator = createdObjects.iterator(); iterator
                .hasNext();) {
            int createdObjectId = iterator.nextInt();
            if (!visibleObjects.contains(createdObjectId)) {
                removeObject(createdObjectId);
            }
        }
    }

    /**
     * Created objects that survive the call count as created by the caller, so the caller ignores
     * reads of them and removes them once they are no longer visible.
     */
    protected void propagateCreatedObjects(IntHashSet createdObjects,
            IntHashSet visibleObjects, IntHashSet callingMethodCreatedObjects) {
        // Iterate over all objects created by this method which are still
        // live/visible
        for (IntIterator iterator = createdObjects.iterator(); iterator
                .hasNext();) {
            // If an object created by this method has still been reachable from
            // the
            // caller (== it is referenced from within the stack frame of the
            // caller once
            // this method has finished executing) the caller must be notified
            // about it.
            int createdObjectId = iterator.nextInt();
            if (visibleObjects.contains(createdObjectId)) {
                callingMethodCreatedObjects.add(createdObjectId);
            }
        }
    }
    
    /**
     * Copies the field reads, field writes and still visible created objects
     * of the finished method to the stack frame of the calling method, if
     * there is one.
     * 
     * @param fieldsWritten
     * @param allFieldsRead
     * @param visibleObjects
     * @param createdObjects
     */
    protected void propagateAccessInformation(Integer threadId,
            HashSet<ObjectFieldValue> fieldsWritten,
            HashSet<ObjectFieldValue> allFieldsRead,
            IntHashSet createdObjects,
            IntHashSet visibleObjects) {

        // The finished frame is already popped, so a size of zero means it was the outermost call
        // and nothing is propagated.
        if (threadIdToCallStackMap.get(threadId).size() > 0) {
            IntHashSet callingMethodCreatedObjects = threadIdToCreatedObjectStackMap
                    .get(threadId).peek();
            HashSet<AccessibleObjectValue> callingMethodFieldsRead = threadIdToFieldsReadStackMap
                    .get(threadId).peek();
            HashSet<ObjectFieldValue> callingMethodFieldsWritten = threadIdToFieldsWrittenStackMap
                    .get(threadId).peek();
            HashSet<ObjectFieldValue> callingMethodAllFieldsRead = threadIdToAllFieldsReadStackMap
                    .get(threadId).peek();

            // The caller's parameters, used to express the read relative to the caller.
            HashMap<Integer, Value> callingMethodParameters = threadIdToParameterSetStackMap
                    .get(threadId).peek();
            InvokedMethod callingMethod = threadIdToCallStackMap.get(threadId)
                    .peek();
            
            /**
             * Propagate field reads
             */
            for (ObjectFieldValue objectFieldValue : allFieldsRead) {

                // Reads are dropped when the caller made the object, wrote the field itself or
                // already recorded the read. In each case the value does not come from outside the
                // caller.
                Integer idOfReadObject = objectFieldValue.getField()
                        .getObjectId();
                FieldIdentifier fieldIdentifier = objectFieldValue.getField()
                        .getIdentifier();

                /* Static field has been read */
                if ((idOfReadObject.equals(-2) && !propagateStaticFieldReads)
                        /* object was created by the caller */
                        || callingMethodCreatedObjects
                                .contains(idOfReadObject)
                        /* the caller has written to this field */
                        || callingMethodFieldsWritten
                                .contains(objectFieldValue)
                        /* the caller has read this field */
                        || callingMethodAllFieldsRead.contains(objectFieldValue)) {
                    continue;
                }

                /* add field to list of read fields */
                callingMethodAllFieldsRead.add(objectFieldValue);
                /**
                 * Convert this field access into an AccessibleObjectValue
                 * relative to the caller.
                 */
                HeapPath path = getHeapPathForObject(idOfReadObject,
                        fieldIdentifier, heapTraversalDepth,
                        callingMethodParameters, callingMethod.getIdentifier(),
                        null);
                if (path != null) {
                    callingMethodFieldsRead.add(new AccessibleObjectValue(path,
                            objectFieldValue.getValue()));
                }

            }

            /*
             * Add field writes to the set of field writes of the caller
             */
            for (ObjectFieldValue objectFieldValue : fieldsWritten) {

                Integer idOfModifiedObject = objectFieldValue.getField()
                        .getObjectId();

                /* Static field has been written */
                if (idOfModifiedObject.equals(-2)
                        && !propagateStaticFieldWrites) {
                    continue;
                }

                /**
                 * Add field to list of modified fields
                 */
                callingMethodFieldsWritten.remove(objectFieldValue);
                callingMethodFieldsWritten.add(objectFieldValue);
            }

            // Done last. Created objects are not used by the read or write loops above.
            propagateCreatedObjects(createdObjects, visibleObjects,
                    callingMethodCreatedObjects);
        }
    }

    /**
     * Resolves heap paths for the given written fields; fields without a path
     * are skipped.
     * 
     * @param objects
     * @param parameters
     * @param activeMethod
     * @param returnedValue
     */
    protected Vector<AccessibleObjectValue> getHeapPathsForWrittenFields(
            HashSet<ObjectFieldValue> objects,
            HashMap<Integer, Value> parameters, MethodIdentifier activeMethod,
            Value returnedValue) {
        // Written fields with no path from the parameters, the returned value or the static
        // context are left out, so the result can be smaller than the input.
        Vector<AccessibleObjectValue> result = new Vector<AccessibleObjectValue>();
        for (ObjectFieldValue object : objects) {
            HeapPath path = getHeapPathForObject(object.getField()
                    .getObjectId(), object.getField().getIdentifier(),
                    heapTraversalDepth, parameters, activeMethod, returnedValue);
            if (path != null) {
                result.add(new AccessibleObjectValue(path,
                        object.getValue()));
            }
        }
        return result;
    }

    /**
     * Pushes new shadow stack entries after the stack frame has been created
     * in the super class.
     */
    @Override
    protected void handleMethodStartEvent(Integer threadId,
            MethodIdentifier identifier, int thisObjectId) {
        // The super call first sets up the frame and the call stack entry that the peeks in the
        // read and write handlers rely on.
        super.handleMethodStartEvent(threadId, identifier, thisObjectId);

        /* Push a new entry for the new stack frame */

        IntHashSet createdObjects;
        // Pooled sets come back cleared from handleMethodEndEvent, so reuse starts empty.
        if (intHashSetPool.size() > 0) {
            createdObjects = intHashSetPool.getObject();
        } else {
            createdObjects = new IntHashSet(20);
        }
        getOrCreateObjectStackMapForThread(threadId).push(createdObjects);

        HashSet<AccessibleObjectValue> fieldsRead;
        if (accessibleObjectValuePool.size() > 0) {
            fieldsRead = accessibleObjectValuePool.getObject();
        } else {
            fieldsRead = new HashSet<AccessibleObjectValue>();
        }
        getOrCreateFieldsReadStackMapForThread(threadId).push(fieldsRead);

        HashSet<ObjectFieldValue> fieldsWritten;
        // fieldsWritten and allFieldsRead share one pool, and both are returned to it at method
        // end.
        if (objectFieldValuePool.size() > 0) {
            fieldsWritten = objectFieldValuePool.getObject();
        } else {
            fieldsWritten = new HashSet<ObjectFieldValue>();
        }

        getOrCreateFieldsWrittenStackMapForThread(threadId).push(fieldsWritten);

        HashSet<ObjectFieldValue> allFieldsRead;
        if (objectFieldValuePool.size() > 0) {
            allFieldsRead = objectFieldValuePool.getObject();
        } else {
            allFieldsRead = new HashSet<ObjectFieldValue>();
        }
        getOrCreateAllFieldsReadStackMapForThread(threadId).push(allFieldsRead);
    }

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

    protected Stack<HashSet<ObjectFieldValue>> getOrCreateAllFieldsReadStackMapForThread(
            Integer threadId) {
        Stack<HashSet<ObjectFieldValue>> result = threadIdToAllFieldsReadStackMap
                .get(threadId);
        if (result == null) {
            result = new Stack<HashSet<ObjectFieldValue>>();
            threadIdToAllFieldsReadStackMap.put(threadId, result);
        }
        return result;
    }

    protected Stack<HashSet<AccessibleObjectValue>> getOrCreateFieldsReadStackMapForThread(
            Integer threadId) {
        Stack<HashSet<AccessibleObjectValue>> result = threadIdToFieldsReadStackMap
                .get(threadId);
        if (result == null) {
            result = new Stack<HashSet<AccessibleObjectValue>>();
            threadIdToFieldsReadStackMap.put(threadId, result);
        }
        return result;
    }

    protected Stack<HashSet<ObjectFieldValue>> getOrCreateFieldsWrittenStackMapForThread(
            Integer threadId) {
        Stack<HashSet<ObjectFieldValue>> result = threadIdToFieldsWrittenStackMap
                .get(threadId);
        if (result == null) {
            result = new Stack<HashSet<ObjectFieldValue>>();
            threadIdToFieldsWrittenStackMap.put(threadId, result);
        }
        return result;
    }

    @Override
    protected void handleArrayCreatedEvent(Integer threadId, int newArrayId,
            String typeDesc) {
        super.handleArrayCreatedEvent(threadId, newArrayId, typeDesc);
        // Uses the top frame, so a method must have started on this thread before any object or
        // array is created.
        getOrCreateObjectStackMapForThread(threadId).peek().add(newArrayId);
    }

    @Override
    protected void handleObjectCreatedEvent(Integer threadId,
            Integer newObjectId, String className, int newSiteId) {
        super.handleObjectCreatedEvent(threadId, newObjectId, className,
                newSiteId);
        /**
         * Here, an object is added to the set of objects created by the called
         * method
         */
        getOrCreateObjectStackMapForThread(threadId).peek().add(newObjectId);
    }

    @Override
    protected void processArrayRead(Integer threadId, int index,
            Integer arrayId, FieldIdentifier identifier, Value value) {
        super.processArrayRead(threadId, index, arrayId, identifier, value);
        // Reads of arrays created by this invocation, or of elements it wrote itself, are not
        // external reads and are skipped.
        boolean arrayCreatedByThisInvocation = threadIdToCreatedObjectStackMap
                .get(threadId).peek().contains(arrayId);
        ObjectFieldValue objectFieldValue = new ObjectFieldValue(
                new ObjectField(arrayId, identifier), value);
        boolean arrayFieldAlreadyWritten = threadIdToFieldsWrittenStackMap
                .get(threadId).peek().contains(objectFieldValue);
        if (arrayCreatedByThisInvocation || arrayFieldAlreadyWritten) {
            return;
        }
        HashSet<ObjectFieldValue> allFieldsRead = threadIdToAllFieldsReadStackMap
                .get(threadId).peek();
        allFieldsRead.add(objectFieldValue);
        // The path is relative to the active method's parameters and the static context. The
        // returned value is not known yet, so null is passed.
        HeapPath path = getHeapPathForObject(arrayId, identifier,
                heapTraversalDepth, threadIdToParameterSetStackMap.get(threadId)
                        .peek(), threadIdToCallStackMap.get(threadId).peek()
                        .getIdentifier(), null);
        if (path != null) {
            threadIdToFieldsReadStackMap.get(threadId).peek().add(new AccessibleObjectValue(path, value));
        }
    }

    @Override
    protected void processFieldRead(Integer threadId,
            FieldIdentifier identifier, Integer targetObjectId, Value value) {
        super.processFieldRead(threadId, identifier, targetObjectId, value);
        // Same filter as processArrayRead: objects created here and fields written here do not
        // count as external reads.
        boolean objectCreatedByThisInvocation = threadIdToCreatedObjectStackMap
                .get(threadId).peek().contains(targetObjectId);
        ObjectFieldValue objectFieldValue = new ObjectFieldValue(
                new ObjectField(targetObjectId, identifier), value);
        boolean fieldAlreadyWritten = threadIdToFieldsWrittenStackMap
                .get(threadId).peek().contains(objectFieldValue);
        if (objectCreatedByThisInvocation || fieldAlreadyWritten) {
            return;
        }
        HashSet<ObjectFieldValue> allFieldsRead = threadIdToAllFieldsReadStackMap
                .get(threadId).peek();
        allFieldsRead.add(objectFieldValue);
        HeapPath path = getHeapPathForObject(targetObjectId, identifier,
                heapTraversalDepth, threadIdToParameterSetStackMap.get(threadId)
                        .peek(), threadIdToCallStackMap.get(threadId).peek()
                        .getIdentifier(), null);
        if (path != null) {
            threadIdToFieldsReadStackMap.get(threadId).peek().add(new AccessibleObjectValue(path, value));
        }
    }

    @Override
    protected void processArrayWrite(Integer threadId, int index,
            Integer arrayId, FieldIdentifier identifier, Value value) {
        super.processArrayWrite(threadId, index, arrayId, identifier, value);
        // Every write is recorded, including writes to objects created in this invocation.
        // filterFieldWrites and cleanUp sort them out at method end.
        ObjectFieldValue ofv = new ObjectFieldValue(new ObjectField(arrayId,
                identifier), value);
        HashSet<ObjectFieldValue> writtenFields = threadIdToFieldsWrittenStackMap
                .get(threadId).peek();
        // Remove before re-adding as the set will not update an element.
        writtenFields.remove(ofv);
        writtenFields.add(ofv);
    }

    @Override
    protected void processFieldWrite(Integer threadId,
            FieldIdentifier identifier, Integer targetObjectId, Value value) {
        super.processFieldWrite(threadId, identifier, targetObjectId, value);
        ObjectFieldValue ofv = new ObjectFieldValue(new ObjectField(
                targetObjectId, identifier), value);
        HashSet<ObjectFieldValue> writtenFields = threadIdToFieldsWrittenStackMap
                .get(threadId).peek();
        // Remove before re-adding as the set will not update an element.
        writtenFields.remove(ofv);
        writtenFields.add(ofv);
    }

    /**
     * Traverses the heap to find the sought object. Returns a path from
     * the fields of the given object state to the sought object, or null if
     * it is not found within the given depth.
     * 
     * @param objectState
     * @param soughtObjectId
     * @param depth
     */
    private FieldAccess traverseHeapForObject(ObjectState objectState,
            Integer soughtObjectId, int depth) {

        /* go through the fields and register containers of complex type */
        Map<FieldIdentifier, Value> fieldValues = objectState.getFieldValues();

        // The first match in the map's iteration order wins. Other paths to the same object are
        // not looked for.
        for (FieldIdentifier fieldIdentifier : fieldValues.keySet()) {

            /*
             * We only proceed to traverse fields of complex type. If the field
             * has been expanded, it still appears as having complex type
             */
            if (!(fieldIdentifier.isComplexType() || fieldIdentifier
                    .isArrayType())) {
                continue;
            }

            Value value = fieldValues.get(fieldIdentifier);
            if (value.isNull()) {
                continue;
            }

            /* value has non null reference */
            Integer nextObjectId = value.getObjectId();
            // A direct reference matches even at depth 0, so depth counts extra levels of descent.
            // With depth 1, the object's own fields and the fields of the objects they reference
            // are checked.
            if (nextObjectId.equals(soughtObjectId)) {
                return new FieldAccess(null,
                        objectState.getObjectId(), fieldIdentifier,
                        objectState.isArray());
            }

            /* stop descending at the depth limit */
            if (depth <= 0) {
                continue;
            }

            ObjectState nextObjectState = (ObjectState) objectIdToStateMap.get(nextObjectId);
            /* No state known for the referenced object */
            if (nextObjectState == null) {
                continue;
            }

            AbstractHeapPathElement remainingPathElement = traverseHeapForObject(
                    nextObjectState, soughtObjectId, depth - 1);
            if (remainingPathElement != null) {
                // Paths are built from the inside out: each level wraps the remaining path, so the
                // result begins at this object's field.
                return new FieldAccess(remainingPathElement,
                        objectState.getObjectId(), fieldIdentifier,
                        objectState.isArray());
            }

        }

        return null;
    }

    /**
     * Transforms a sought object and a field (field and object state are closely related) to a
     * complete path starting from the specified method. The return value may be null if
     * the object could not be found or if the maximum depth was reached.
     * 
     * @param objectId
     *            the id of the object we want to associate a path with
     * @param fieldIdentifier
     * @param depth
     * @param parameters
     * @param activeMethod
     * @param returnedValue 
     */
    protected HeapPath getHeapPathForObject(Integer objectId,
            FieldIdentifier fieldIdentifier, int depth,
            HashMap<Integer, Value> parameters, MethodIdentifier activeMethod, Value returnedValue) {
        /* Return static context path (id -2) */
        if (objectId.equals(-2)) {
            // Static fields need no search: the path is the static context followed by the field.
            FieldAccess fieldAccess = new FieldAccess(null,
                    -2, fieldIdentifier, false);
            AbstractHeapPathElement pathStart = new StaticFieldAccess(
                    fieldAccess);
            return new HeapPath(pathStart);
        }

        Vector<Integer> parameterIds = new Vector<Integer>(parameters.keySet());
        // Sorted so parameters are tried in ascending order and the lowest-numbered parameter that
        // reaches the object provides the path.
        Collections.sort(parameterIds);

        /* Return path to parameter */
        for (Integer parameterId : parameterIds) {
            Value parameterValue = parameters.get(parameterId);

            /* Only objects and arrays will have a path traversing them */
            if (!parameterValue.getType().isComplexType()
                    && !parameterValue.getType().isArrayType()) {
                continue;
            }

            Integer parameterObjectId = parameterValue.getObjectId();
            // The object is the parameter itself, so the path is the parameter followed directly
            // by the field.
            if (parameterObjectId.equals(objectId)) {
                FieldAccess fieldAccess = new FieldAccess(null,
                        parameterObjectId, fieldIdentifier, false);
                AbstractHeapPathElement pathStart = new ParameterAccess(
                        fieldAccess, activeMethod, parameterId,
                        parameterObjectId);
                return new HeapPath(pathStart);
            }

            ObjectState parameterState = (ObjectState) objectIdToStateMap
                    .get(parameterObjectId);

            /**
             * No state known for the parameter object, skip it
             */
            if (parameterState == null) {
                continue;
            }

            /* move along the heap to the final location pointed to */
            AbstractHeapPathElement pathElement = traverseHeapForObject(
                    parameterState, objectId, depth - 1);
            if (pathElement != null) {
                FieldAccess fieldAccess = new FieldAccess(null, objectId,
                        fieldIdentifier, false);
                AbstractHeapPathElement pathStart = new ParameterAccess(
                        pathElement, activeMethod, parameterId,
                        parameterObjectId);
                HeapPath heapPath = new HeapPath(pathStart);
                // The traversal path ends at the reference to the object, so the accessed field is
                // appended after it.
                heapPath.appendElement(fieldAccess);
                return heapPath;
            }
        }
        
        
        /* Return path to returned object */
        /*
         * If the method returned an objects reference, this object will be
         * returned by the method and we need to consider it visible.
         */
        if (returnedValue != null) {
            MyType type = returnedValue.getType();
            // The returned object is matched only directly. Objects reachable from it are not
            // searched.
            if (type.isArrayType() || type.isComplexType()) {
                Integer returnedObjectId = returnedValue.getObjectId();
                if (returnedObjectId.equals(objectId)) {
                    FieldAccess fieldAccess = new FieldAccess(null,
                            returnedObjectId, fieldIdentifier, false);
                    ReturnValueAccess pathStart = new ReturnValueAccess(fieldAccess,
                            returnedObjectId, activeMethod);
                    return new HeapPath(pathStart);
                }
            }
        }

        /* If we're here, the objectId was not found */
        if (depth > 1) {
            ObjectState staticObjectState = (ObjectState) objectIdToStateMap
                    .get(-2);
            FieldAccess pathElement = traverseHeapForObject(staticObjectState,
                    objectId, depth - 1);

            if (pathElement != null) {
                FieldAccess fieldAccess = new FieldAccess(null, objectId,
                        fieldIdentifier, false);
                AbstractHeapPathElement pathStart = new StaticFieldAccess(
                        pathElement);
                HeapPath heapPath = new HeapPath(pathStart);
                heapPath.appendElement(fieldAccess);
                return heapPath;
            }
            return null;
        }
        return null;
    }
}
