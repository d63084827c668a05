/*
 * Rebuilds, from the trace events delivered to the handle methods, a model of every traced object:
 * its field and array-element values, which objects it points to, and which objects point to it.
 * Objects and arrays enter the model at their creation events, and field or element events then
 * update their states and the reference graphs. Each method start pushes a fresh parameter map and
 * a fresh external-field-write map onto per-thread stacks, and the matching method end pops them.
 * Parameter and field-write events therefore need a method start for their thread first. Emptied
 * sets and maps are returned to pools and taken out again when new ones are needed.
 */
package de.milanix.cs.st.adabu.core;

import de.milanix.cs.st.adabu.core.state.NullState;
import de.milanix.cs.st.adabu.core.state.ObjectState;
import de.milanix.cs.st.adabu.core.state.State;
import de.milanix.cs.st.adabu.core.state.UnknownObjectState;
import de.milanix.cs.st.adabu.core.state.Value;
import de.milanix.cs.st.adabu.util.ObjectPool;
import de.milanix.cs.st.adabu.util.abstraction.SimpleStateAbstracter;
import de.milanix.cs.st.adabu.util.asm.FieldIdentifier;
import de.milanix.cs.st.adabu.util.asm.MethodIdentifier;
import de.milanix.cs.st.adabu.util.asm.MyType;
import de.milanix.cs.st.adabu.util.collections.IntHashSet;
import de.milanix.cs.st.adabu.util.collections.IntIterator;

import java.io.File;
import java.io.IOException;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Stack;

/**
 * A TraceFileReader implementation that keeps track of the significant state of a test.
 */
public class StateKeepingTraceFileReader extends AbstractTraceFileReader {

    // FOR DEBUG:
    protected boolean debug = false;

    /**
     * Map (object id --&gt; state) containing the states of the objects that occurred during execution of the examined
     * test. Updated when an object changes its state somehow (is read from/written to, ...).
     */
    protected HashMap<Integer, State> objectIdToStateMap;
    /**
     * Map (object id --&gt; object ids) containing all objects pointed to by the object with the key id.
     */
    protected HashMap<Integer, IntHashSet> objectIdToPointsToMap;
    /**
     * Reverse of objectIdToPointsToMap: the key is the id of a referenced object, and the value
     * holds the ids of objects that had it in a field or element when it was written or read. Each
     * set is created lazily in updateReferencesMapWithFieldInformation.
     */
    protected HashMap<Integer, IntHashSet> objectIdToReferencedByMap;
    /**
     * Per thread, one parameter map per active call, keyed by parameter index. Method start pushes
     * a map and method end pops one, so the top map belongs to the innermost running call.
     */
    protected HashMap<Integer, Stack<HashMap<Integer, Value>>> threadIdToParameterSetStackMap;
    /**
     * The latest returned value per thread. It is overwritten by each return event and removed by
     * a void return and at every method end.
     */
    protected HashMap<Integer, Value> threadIdToReturnedValueMap;
    /**
     * Per thread, the constructor call that started with this id -2. It is kept until parameter 0
     * reveals the object id, and removed when that same call ends.
     */
    protected HashMap<Integer, InvokedMethod> threadIdToReflectionConstructorMap;
    /**
     * Per thread, a stack with one map per active call. Each map goes from object id to the fields
     * that call wrote on objects other than its own receiver, holding the last value written to
     * each field.
     */
    protected HashMap<Integer, Stack<HashMap<Integer, HashMap<FieldIdentifier, Value>>>> threadIdToExternalFieldWriteInformationMap;

    /**
     * The code clears each set before putting it back into this pool, so a set taken from it is
     * expected to be empty. Sets are taken when an object or array is created and when a reference
     * set is first needed.
     */
    protected ObjectPool<IntHashSet> intHashSetPool = new ObjectPool<IntHashSet>();
    /**
     * Supplies the stack a thread receives the first time getOrCreateParameterSetStackForThread
     * runs for it.
     */
    private ObjectPool<Stack<HashMap<Integer, Value>>> parameterStackPool =
            new ObjectPool<Stack<HashMap<Integer, Value>>>();
    /**
     * Parameter maps are cleared and added back here at method end, and taken again at the next
     * method start.
     */
    private ObjectPool<HashMap<Integer, Value>> parameterSetPool = new ObjectPool<HashMap<Integer, Value>>();
    /**
     * External-field-write maps cycle through this pool in the same way as the parameter maps:
     * cleared at method end, reused at method start.
     */
    private ObjectPool<HashMap<Integer, HashMap<FieldIdentifier, Value>>> externalFieldWriteInformationPool =
            new ObjectPool<HashMap<Integer, HashMap<FieldIdentifier, Value>>>();

    /**
     * Highest id passed to a creation handler so far; it stays -1 until the first creation.
     */
    protected int maxObjectId = -1;
    /**
     * A bit in this set is true for an object number if the object it refers to was or is stored in an object field
     * or an array element on the heap.
     */
    protected BitSet objectsStoredInFields;
    /**
     * A bit in this set is true for an object number if the object it refers to was removed from the internal maps
     * by {@link #removeObject(int)}.
     */
    protected BitSet removedObjects;
    /**
     * Generate an instance for a trace, given as a file.
     *
     * @param traceFile the trace file
     */
    public StateKeepingTraceFileReader (File traceFile) {
        super(traceFile);
        // Initial capacities only; the maps and bit sets grow as needed.
        objectIdToStateMap = new HashMap<Integer, State>(10000);
        objectIdToPointsToMap = new HashMap<Integer, IntHashSet>(10000);
        objectIdToReferencedByMap = new HashMap<Integer, IntHashSet>(10000);
        threadIdToParameterSetStackMap = new HashMap<Integer, Stack<HashMap<Integer, Value>>>();
        // Pseudo-object with id -2 for static fields. Field events whose target is null are
        // redirected to -2, so their values are stored in this state. Adding it before any event
        // makes containsKey(-2) succeed from the start.
        objectIdToStateMap.put(-2,
                new ObjectState(-2, -1, new MyType("Ljava/lang/reflect/STATIC;"),
                        new MethodIdentifier("java/lang/reflect/STATIC.NOMETHOD()V#8"), false));
        threadIdToReturnedValueMap = new HashMap<Integer, Value>();
        threadIdToExternalFieldWriteInformationMap = new HashMap<Integer,
                                                                        Stack<HashMap<Integer,
                                                                                             HashMap<FieldIdentifier,
                                                                                                                    Value>>>>();
        threadIdToReflectionConstructorMap = new HashMap<Integer, InvokedMethod>();
        objectsStoredInFields = new BitSet(100000);
        removedObjects = new BitSet(100000);
    }

    @Override
    protected void handleHasField (final Integer objectId, final FieldIdentifier fieldIdentifier) {
        // Gives the object a default value for a field it has no entry for yet, so the field
        // appears in the state before any read or write. A value already present is left alone.
        // Unknown ids and states that are not ObjectState are ignored.
        ObjectState objectState = getObjectState(objectId);
        if (objectState != null) {
            if (!objectState.getFieldValues().containsKey(fieldIdentifier)) {
                objectState.setValue(fieldIdentifier, SimpleStateAbstracter.getDefaultValueForField(fieldIdentifier));
            }
        }
    }

    /**
     * Removes the object from the internal maps unless it was stored in a field, and marks it as removed.
     */
    protected void removeObject (final int objectId) {
        // Negative ids, which include the STATIC pseudo-object -2, are never removed. Ids whose
        // bit is set in objectsStoredInFields are also kept. For example, an object 7 that was
        // only ever passed around is dropped, while an object 8 that was once written into a field
        // or array stays.
        if (objectId >= 0 && !objectsStoredInFields.get(objectId)) {
            objectIdToStateMap.remove(objectId);
            IntHashSet set = objectIdToPointsToMap.remove(objectId);
            if (set != null) {
                // Cleared before pooling so that the next user of the set starts empty.
                set.clear();
                intHashSetPool.addObject(set);
            }
            set = objectIdToReferencedByMap.remove(objectId);
            if (set != null) {
                set.clear();
                intHashSetPool.addObject(set);
            }
            // Only ids that passed the check above are marked, so the bit means the state and both
            // reference sets were discarded here.
            removedObjects.set(objectId);
        }
    }

    @Override
    protected void handleBooleanParameterPassedEvent (final Integer threadId, final int parameterId,
                                                      final boolean value) {
        processParameterPassed(threadId, parameterId, new Value(value, "Z"));
    }

    @Override
    protected void handleByteParameterPassedEvent (final Integer threadId, final int parameterId, final byte value) {
        processParameterPassed(threadId, parameterId, new Value(value, "B"));
    }

    @Override
    protected void handleCharParameterPassedEvent (final Integer threadId, final int parameterId, final char value) {
        processParameterPassed(threadId, parameterId, new Value(value, "C"));
    }

    @Override
    protected void handleDoubleParameterPassedEvent (final Integer threadId, final int parameterId, final double value) {
        processParameterPassed(threadId, parameterId, new Value(value, "D"));
    }

    @Override
    protected void handleFloatParameterPassedEvent (final Integer threadId, final int parameterId, final float value) {
        processParameterPassed(threadId, parameterId, new Value(value, "F"));
    }

    @Override
    protected void handleIntParameterPassedEvent (final Integer threadId, final int parameterId, final int value) {
        processParameterPassed(threadId, parameterId, new Value(value, "I"));
    }

    @Override
    protected void handleLongParameterPassedEvent (final Integer threadId, final int parameterId, final long value) {
        processParameterPassed(threadId, parameterId, new Value(value, "J"));
    }

    @Override
    protected void handleShortParameterPassedEvent (final Integer threadId, final int parameterId, final short value) {
        processParameterPassed(threadId, parameterId, new Value(value, "S"));
    }

    /**
     * Marks the written object as stored on the heap and, if the array is known, updates the reference maps and the
     * array state.
     */
    @Override
    protected void handleArrayWriteObjectEvent (final Integer threadId, final Integer arrayId, final int index,
                                                final int value, final String className) {

        // Marks the stored object as held on the heap, so removeObject keeps it. Negative values
        // are skipped because BitSet rejects negative indexes.
        if (value >= 0) {
            objectsStoredInFields.set(value);
        }
        // When the array's creation was not traced, only the heap mark above takes effect: the
        // reference maps and array state stay unchanged.
        ObjectState state = (ObjectState) objectIdToStateMap.get(arrayId);
        if (state != null) {
            // The element identifier, including its type, comes from the array's own state, so the
            // element type follows the array type recorded at creation.
            FieldIdentifier identifier = state.getIdentifierForIndex(index);
            updateReferencesMapWithFieldInformation(arrayId, identifier, value);
            processArrayWrite(threadId, index, arrayId, identifier,
                    new Value(value, identifier.getType()));
        }
    }

    protected void processArrayWrite (final Integer threadId, final int index, final Integer arrayId,
                                      final FieldIdentifier identifier, final Value value) {
        // Stores the value under the element's identifier. Writes to arrays with no recorded state
        // are dropped and reported only in debug mode.
        if (objectIdToStateMap.containsKey(arrayId)) {
            ObjectState arrayState = (ObjectState) objectIdToStateMap.get(arrayId);
            arrayState.setValue(identifier, value);
        } else {
            if (debug) {
                System.out.println(
                        "Not handling write for array " + arrayId + " because its creation was not traced.");
            }
        }
    }

    protected void processArrayRead (final Integer threadId, final int index, final Integer arrayId,
                                     final FieldIdentifier identifier, final Value value) {
        // A read also updates the stored element, so the value seen at the most recent access
        // becomes the element's current value.
        if (objectIdToStateMap.containsKey(arrayId)) {
            ObjectState arrayState = (ObjectState) objectIdToStateMap.get(arrayId);
            arrayState.setValue(identifier, value);
        } else {
            if (debug) {
                System.out.println(
                        "Not handling read for array " + arrayId + " because its creation was not traced.");
            }
        }
    }

    @Override
    protected void handleArrayReadObjectEvent (final Integer threadId, final Integer arrayId, final int index,
                                               final int value, final String className) {
        // Object element reads refresh the reference graphs as well, so a reference first seen on
        // a read still enters them.
        ObjectState state = (ObjectState) objectIdToStateMap.get(arrayId);
        if (state != null) {
            FieldIdentifier identifier = state.getIdentifierForIndex(index);
            updateReferencesMapWithFieldInformation(arrayId, identifier, value);
            processArrayRead(threadId, index, arrayId, identifier, new Value(value, identifier.getType()));
        }

    }

    @Override
    protected void handleArrayWriteDoubleEvent (final Integer threadId, final Integer arrayId, final int index,
                                                final double value) {
        // Primitive element identifiers are built from the index and descriptor letter alone. The
        // array lookup happens in processArrayWrite, which drops the write when the array is
        // unknown.
        FieldIdentifier fieldIdentifier = ObjectState.getIdentifierForIndex(index, "D");
        Value arrayValue = new Value(value, "D");
        processArrayWrite(threadId, index, arrayId, fieldIdentifier, arrayValue);
    }

    @Override
    protected void handleArrayWriteFloatEvent (final Integer threadId, final Integer arrayId, final int index,
                                               final float value) {
        FieldIdentifier fieldIdentifier = ObjectState.getIdentifierForIndex(index, "F");
        Value arrayValue = new Value(value, "F");
        processArrayWrite(threadId, index, arrayId, fieldIdentifier, arrayValue);

    }

    @Override
    protected void handleArrayWriteLongEvent (final Integer threadId, final Integer arrayId, final int index,
                                              final long value) {
        FieldIdentifier fieldIdentifier = ObjectState.getIdentifierForIndex(index, "J");
        Value arrayValue = new Value(value, "J");
        processArrayWrite(threadId, index, arrayId, fieldIdentifier, arrayValue);
    }

    @Override
    protected void handleArrayWriteIntEvent (final Integer threadId, final Integer arrayId, final int index,
                                             final int value) {
        FieldIdentifier fieldIdentifier = ObjectState.getIdentifierForIndex(index, "I");
        Value arrayValue = new Value(value, "I");
        processArrayWrite(threadId, index, arrayId, fieldIdentifier, arrayValue);
    }

    @Override
    protected void handleArrayWriteCharEvent (final Integer threadId, final Integer arrayId, final int index,
                                              final char value) {
        FieldIdentifier fieldIdentifier = ObjectState.getIdentifierForIndex(index, "C");
        Value arrayValue = new Value(value, "C");
        processArrayWrite(threadId, index, arrayId, fieldIdentifier, arrayValue);
    }

    @Override
    protected void handleArrayWriteShortEvent (final Integer threadId, final Integer arrayId, final int index,
                                               final short value) {
        FieldIdentifier fieldIdentifier = ObjectState.getIdentifierForIndex(index, "S");
        Value arrayValue = new Value(value, "S");
        processArrayWrite(threadId, index, arrayId, fieldIdentifier, arrayValue);
    }

    @Override
    protected void handleArrayWriteByteEvent (final Integer threadId, final Integer arrayId, final int index,
                                              final byte value) {
        FieldIdentifier fieldIdentifier = ObjectState.getIdentifierForIndex(index, "B");
        Value arrayValue = new Value(value, "B");
        processArrayWrite(threadId, index, arrayId, fieldIdentifier, arrayValue);
    }

    @Override
    protected void handleArrayReadByteEvent (final Integer threadId, final Integer arrayId, final int index,
                                             final byte value) {
        FieldIdentifier fieldIdentifier = ObjectState.getIdentifierForIndex(index, "B");
        Value arrayValue = new Value(value, "B");
        processArrayRead(threadId, index, arrayId, fieldIdentifier, arrayValue);
    }

    @Override
    protected void handleArrayReadDoubleEvent (final Integer threadId, final Integer arrayId, final int index,
                                               final double value) {
        FieldIdentifier fieldIdentifier = ObjectState.getIdentifierForIndex(index, "D");
        Value arrayValue = new Value(value, "D");
        processArrayRead(threadId, index, arrayId, fieldIdentifier, arrayValue);
    }

    @Override
    protected void handleArrayReadFloatEvent (final Integer threadId, final Integer arrayId, final int index,
                                              final float value) {
        FieldIdentifier fieldIdentifier = ObjectState.getIdentifierForIndex(index, "F");
        Value arrayValue = new Value(value, "F");
        processArrayRead(threadId, index, arrayId, fieldIdentifier, arrayValue);
    }

    @Override
    protected void handleArrayReadLongEvent (final Integer threadId, final Integer arrayId, final int index,
                                             final long value) {
        FieldIdentifier fieldIdentifier = ObjectState.getIdentifierForIndex(index, "J");
        Value arrayValue = new Value(value, "J");
        processArrayRead(threadId, index, arrayId, fieldIdentifier, arrayValue);
    }

    @Override
    protected void handleArrayReadIntEvent (final Integer threadId, final Integer arrayId, final int index,
                                            final int value) {
        FieldIdentifier fieldIdentifier = ObjectState.getIdentifierForIndex(index, "I");
        Value arrayValue = new Value(value, "I");
        processArrayRead(threadId, index, arrayId, fieldIdentifier, arrayValue);
    }

    @Override
    protected void handleArrayReadCharEvent (final Integer threadId, final Integer arrayId, final int index,
                                             final char value) {
        FieldIdentifier fieldIdentifier = ObjectState.getIdentifierForIndex(index, "C");
        Value arrayValue = new Value(value, "C");
        processArrayRead(threadId, index, arrayId, fieldIdentifier, arrayValue);
    }

    @Override
    protected void handleArrayReadShortEvent (final Integer threadId, final Integer arrayId, final int index,
                                              final short value) {
        FieldIdentifier fieldIdentifier = ObjectState.getIdentifierForIndex(index, "S");
        Value arrayValue = new Value(value, "S");
        processArrayRead(threadId, index, arrayId, fieldIdentifier, arrayValue);
    }

    @Override
    protected void handleArrayCreatedEvent (final Integer threadId, final int newArrayId, final String typeDesc) {
        // As the warning text says, an id of -3 stands for a null result, and such an array event
        // is ignored.
        if (newArrayId == -3) {
            if (debug) {
                System.out.println("Warning: Found array create event with null as result of call. This event will " +
                        "be ignored.");
            }
        } else {
            // The assertion only runs when assertions are enabled; otherwise an existing state for
            // this id is replaced.
            assert !objectIdToStateMap.containsKey(newArrayId) : "Key for new array " + newArrayId + " already in " +
                    "use.";
            // The array is attributed to the method on top of this thread's call stack, so a
            // method must be active on the thread.
            CallStack activeMethodStack = getOrCreateMethodStackForThread(threadId);
            MethodIdentifier activeMethod = activeMethodStack.peek().getIdentifier();
            // a typeDesc not starting with [ is an element class name and is wrapped into [L ... ;
            // a typeDesc starting with [ is used as it is
            String arrayType;
            // For example, "java/lang/String" becomes "[Ljava/lang/String;", while "[I" or
            // "[[Ljava/lang/Object;" are kept unchanged.
            if (!typeDesc.startsWith("[")) {
                arrayType = "[L" + typeDesc + ";";
            } else {
                arrayType = typeDesc;
            }
            MyType type = new MyType(arrayType);
            // Array states get site id -1 and pass true where doCreateObject passes false.
            ObjectState arrayState = new ObjectState(newArrayId, -1, type, activeMethod,
                    true);
            objectIdToStateMap.put(newArrayId, arrayState);
            maxObjectId = Math.max(newArrayId, maxObjectId);
            IntHashSet pointsToSet;
            // Reuses an emptied set from the pool when one is available, saving an allocation.
            if (intHashSetPool.size() > 0) {
                pointsToSet = intHashSetPool.getObject();
            } else {
                pointsToSet = new IntHashSet(20);
            }
            // Only the points-to set is created here; a referenced-by set appears when the array
            // is first stored somewhere.
            objectIdToPointsToMap.put(newArrayId, pointsToSet);
        }
    }

    @Override
    protected void handleObjectCreatedEvent (final Integer threadId, final Integer newObjectId, final String className,
                                             final int newSiteId) {
        // This warning is printed whether or not debug is on.
        if (newObjectId == -3) {
            System.out.println("Warning: newly created object is null.");
        }
        assert !objectIdToStateMap.containsKey(newObjectId) : "Key for new object " + newObjectId + " already in " +
                "use.";
        CallStack activeMethodStack = getOrCreateMethodStackForThread(threadId);
        assert !activeMethodStack.isEmpty() : "Empty stack when instance of " + className + " is created.";
        // A class name such as "java/util/ArrayList" becomes the descriptor
        // "Ljava/util/ArrayList;".
        MyType type = new MyType("L" + className + ";");
        doCreateObject(newObjectId, newSiteId, activeMethodStack.peek().getIdentifier(), type);
    }

    /**
     * Shared by ordinary creation events and by the reflective-constructor path in
     * processParameterPassed. Both register the state and an empty points-to set, and update
     * maxObjectId.
     */
    private void doCreateObject (final Integer newObjectId, final int newSiteId, final MethodIdentifier identifier,
                                 final MyType type) {
        ObjectState objectState = new ObjectState(newObjectId, newSiteId, type, identifier,
                false);
        objectIdToStateMap.put(newObjectId, objectState);
        maxObjectId = Math.max(newObjectId, maxObjectId);
        IntHashSet pointsToSet;
        if (intHashSetPool.size() > 0) {
            pointsToSet = intHashSetPool.getObject();
        } else {
            pointsToSet = new IntHashSet(20);
        }
        objectIdToPointsToMap.put(newObjectId, pointsToSet);
    }

    @Override
    protected void handleObjectParameterPassedEvent (final Integer threadId, final int parameterId, final int value) {
        // An object parameter takes its type from the object's tracked state when there is one;
        // otherwise it falls back to the java/lang/Object descriptor.
        ObjectState state = getObjectState(value);
        String typeString = "Ljava/lang/Object;";
        if (state != null) {
            typeString = state.getType().getTypeString();
        }
        processParameterPassed(threadId, parameterId, new Value(value, typeString));
    }

    protected void processParameterPassed (final Integer threadId, final int parameterId, final Value value) {
        // The stack is created at method start, so a parameter event on a thread that has not
        // started a method finds no stack.
        Stack<HashMap<Integer, Value>> parameterSetStack = threadIdToParameterSetStackMap.get(threadId);
        assert !parameterSetStack.isEmpty() : "Empty parameter set stack when trying to add a parameter.";
        // A second value for the same parameter index in the same call replaces the first.
        parameterSetStack.peek().put(parameterId, value);
        // While a constructor started with this id -2 is pending on this thread, parameter 0 of a
        // constructor carries the receiver. This is the first point where the code learns the
        // object's id.
        if (parameterId == 0 && threadIdToReflectionConstructorMap.containsKey(threadId)) {
            CallStack activeCallStack = threadIdToCallStackMap.get(threadId);
            InvokedMethod activeMethod = activeCallStack.getActiveMethod();
            // Checks the innermost call, which may be a nested constructor of the recorded call;
            // the recorded call itself is the one updated below.
            if (activeMethod.getIdentifier().isConstructor()) {
                Integer objectId = value.getDataAsInt();
                // Creation happens only once per id, so later constructors that receive the same
                // object as parameter 0 find it already present and skip this block.
                if (!objectIdToStateMap.containsKey(objectId)) {
                    // the constructor call was recorded without a this object; now that the objectId
                    // is known, attach it to the recorded call and create the object
                    InvokedMethod initialConstructorCall = threadIdToReflectionConstructorMap.get(threadId);
                    initialConstructorCall.setThisObjectId(objectId);
                    MyType type = new MyType("L" + initialConstructorCall.getIdentifier().getClassName() + ";");
                    // the method creating the object is the one calling the recorded constructor
                    InvokedMethod creatingMethod = activeCallStack.getMethodCalling(initialConstructorCall);
                    // When no calling method is found, the id is set on the recorded call but no
                    // object state is created.
                    if (creatingMethod != null) {
                        doCreateObject(objectId, -1, creatingMethod.getIdentifier(), type);
                    }
                }
            }
        }
    }

    /**
     * Updates {@link #objectIdToReferencedByMap} and {@link #objectIdToPointsToMap} for the given field of the object
     * and stores the new value in the object's state. A null objectId refers to the STATIC object.
     */
    protected void updateReferencesMapWithFieldInformation (final Integer objectId,
                                                            final FieldIdentifier identifier, final int value) {
        // Example: object 4's field f pointed to 9 and now gets 12. Object 4 leaves 9's
        // referenced-by set and joins 12's, and 4's points-to set loses 9 and gains 12.
        Integer targetObjectId = objectId;
        if (isNull(targetObjectId)) {
            targetObjectId = -2;
        }
        if (objectIdToStateMap.containsKey(targetObjectId)) {
            Value fieldValue;
            // A value that isNull treats as null is stored as a typed null reference.
            if (!isNull(value)) {
                fieldValue = new Value(value, identifier.getType());
            } else {
                fieldValue = new Value(null, identifier.getType());
            }

            ObjectState objectState = (ObjectState) objectIdToStateMap.get(targetObjectId);
            // The previous value is read before anything changes, so the edges it created can be
            // undone before the new edge is added.
            Value oldValue = objectState.getValue(identifier);
            IntHashSet oldReferencedByObjects;
            if (oldValue != null && !oldValue.isNullReference()) {
                oldReferencedByObjects = objectIdToReferencedByMap.get(oldValue.getObjectId());
                if (oldReferencedByObjects != null) {
                    oldReferencedByObjects.remove(objectId);
                }
            }
            if (!isNull(value)) {
                // The referenced-by set is created lazily, taken from the pool when one is
                // available.
                IntHashSet referencedByObjects = objectIdToReferencedByMap.get(value);
                if (referencedByObjects == null) {
                    if (intHashSetPool.size() > 0) {
                        referencedByObjects = intHashSetPool.getObject();
                    } else {
                        referencedByObjects = new IntHashSet(20);
                    }
                    objectIdToReferencedByMap.put(value, referencedByObjects);
                }
                referencedByObjects.add(objectId);
            }
            // Needed mainly for the STATIC pseudo-object -2, which never passes through a creation
            // handler and so has no points-to set until its first reference field.
            IntHashSet referencedObjects = objectIdToPointsToMap.get(targetObjectId);
            if (referencedObjects == null) {
                if (intHashSetPool.size() > 0) {
                    referencedObjects = intHashSetPool.getObject();
                } else {
                    referencedObjects = new IntHashSet(20);
                }
                objectIdToPointsToMap.put(targetObjectId, referencedObjects);
            }
            // TODO: Possible issue with the object being referenced from the former field!
            if (oldValue != null) {
                referencedObjects.remove(oldValue.getObjectId());
            }
            // a null reference points to no object
            if (!isNull(value)) {
                referencedObjects.add(value);
            }
            // and set the value in the objectstate
            objectState.setValue(identifier, fieldValue);
        }
    }

    @Override
    protected void handleFieldWriteObjectEvent (final Integer threadId, final Integer targetObjectId,
                                                final FieldIdentifier identifier, final int value,
                                                final String className) {
        // The reference graphs are updated first; processFieldWrite then stores the value, marks
        // heap storage and records writes to other objects.
        updateReferencesMapWithFieldInformation(targetObjectId, identifier, value);
        processFieldWrite(threadId, identifier, targetObjectId, new Value(value, identifier.getType()));
    }

    /**
     * If an object is referenced by a field of another object, its ID is saved in objectsStoredInFields. Note that
     * objects referenced by a local variable will never reach objectsStoredInFields. If the objectId is null, this
     * method assumes that a field of the STATIC "object" is written.
     */
    protected void processFieldWrite (final Integer threadId, final FieldIdentifier identifier, final Integer objectId,
                                      final Value value) {
        // Static targets take the first branch, so objects written into static fields do not get a
        // heap mark here.
        Integer targetObjectId = objectId;
        if (isNull(targetObjectId)) {
            targetObjectId = -2;
        } else {
            // Only non-null object references are marked; primitive values carry no object id.
            if (value.getType().isComplexType() && !value.isNull() && !value.isNullReference()) {
                objectsStoredInFields.set(value.getObjectId());
            }
        }
        CallStack callStack = threadIdToCallStackMap.get(threadId);
        InvokedMethod activeMethod = callStack.peek();
        // A write counts as external when its target is neither STATIC nor the active call's
        // receiver. Writes made inside a constructor whose receiver is still -2 are excluded,
        // because the receiver cannot be compared yet. Example: a call on object 3 writing a field
        // of object 5 is recorded, while writing its own field of object 3 is not.
        if (targetObjectId != -2 && (activeMethod.getThisObjectId() != targetObjectId.intValue() &&
                        !(activeMethod.getIdentifier().isConstructor() && activeMethod.getThisObjectId() == -2))) {
            processNonThisObjectFieldWrite(threadId, identifier, objectId, value, activeMethod);
        }
        if (objectIdToStateMap.containsKey(targetObjectId)) {
            ObjectState objectState = (ObjectState) objectIdToStateMap.get(targetObjectId);
            objectState.setValue(identifier, value);
        } else {
            if (debug) {
                System.out.println(
                        "Not handling field write for object " + targetObjectId + " because its creation was not traced.");
            }
        }
    }

    /**
     * Records into the map of the innermost call on this thread, which method start pushed. When a
     * call writes the same field of the same object several times, the last value is kept.
     */
    protected void processNonThisObjectFieldWrite (final Integer threadId, final FieldIdentifier identifier,
                                                   final Integer objectId, final Value value,
                                                   final InvokedMethod activeMethod) {
        Stack<HashMap<Integer, HashMap<FieldIdentifier, Value>>> stack =
                threadIdToExternalFieldWriteInformationMap.get(threadId);
        HashMap<Integer, HashMap<FieldIdentifier, Value>> changedObjectMap = stack.peek();
        HashMap<FieldIdentifier, Value> changedFields = changedObjectMap.get(objectId);
        if (changedFields == null) {
            changedFields = new HashMap<FieldIdentifier, Value>();
            changedObjectMap.put(objectId, changedFields);
        }
        changedFields.put(identifier, value);
    }

    protected void processFieldRead (final Integer threadId, final FieldIdentifier identifier, final Integer objectId,
                                     final Value value) {

        // Uses the same null-to-STATIC redirection as writes. A read stores the observed value as
        // the field's current one and does not touch heap marks or the external-write records.
        Integer targetObjectId = objectId;
        if (isNull(targetObjectId)) {
            targetObjectId = -2;
        }
        if (objectIdToStateMap.containsKey(targetObjectId)) {
            ObjectState objectState = (ObjectState) objectIdToStateMap.get(targetObjectId);
            objectState.setValue(identifier, value);
        } else {
            if (debug) {
                System.out.println(
                        "Not handling field read for object " + targetObjectId + " because its creation was " +
                                "not traced.");
            }
        }
    }

    @Override
    protected void handleFieldReadDoubleEvent (final Integer threadId, final Integer targetObjectId,
                                               final FieldIdentifier identifier, final double value) {
        // Primitive field values take their type from the field identifier rather than from a
        // fixed descriptor letter.
        Value fieldValue = new Value(value, identifier.getType());
        processFieldRead(threadId, identifier, targetObjectId, fieldValue);
    }

    @Override
    protected void handleFieldReadFloatEvent (final Integer threadId, final Integer targetObjectId,
                                              final FieldIdentifier identifier, final float value) {
        Value fieldValue = new Value(value, identifier.getType());
        processFieldRead(threadId, identifier, targetObjectId, fieldValue);
    }

    @Override
    protected void handleFieldReadLongEvent (final Integer threadId, final Integer targetObjectId,
                                             final FieldIdentifier identifier, final long value) {
        Value fieldValue = new Value(value, identifier.getType());
        processFieldRead(threadId, identifier, targetObjectId, fieldValue);
    }

    @Override
    protected void handleFieldReadIntEvent (final Integer threadId, final Integer targetObjectId,
                                            final FieldIdentifier identifier, final int value) {
        Value fieldValue = new Value(value, identifier.getType());
        processFieldRead(threadId, identifier, targetObjectId, fieldValue);
    }

    @Override
    protected void handleFieldReadCharEvent (final Integer threadId, final Integer targetObjectId,
                                             final FieldIdentifier identifier, final char value) {
        Value fieldValue = new Value(value, identifier.getType());
        processFieldRead(threadId, identifier, targetObjectId, fieldValue);
    }

    @Override
    protected void handleFieldReadShortEvent (final Integer threadId, final Integer targetObjectId,
                                              final FieldIdentifier identifier, final short value) {
        Value fieldValue = new Value(value, identifier.getType());
        processFieldRead(threadId, identifier, targetObjectId, fieldValue);
    }

    @Override
    protected void handleFieldReadByteEvent (final Integer threadId, final Integer targetObjectId,
                                             final FieldIdentifier identifier, final byte value) {
        Value fieldValue = new Value(value, identifier.getType());
        processFieldRead(threadId, identifier, targetObjectId, fieldValue);
    }

    @Override
    protected void handleFieldReadBooleanEvent (final Integer threadId, final Integer targetObjectId,
                                                final FieldIdentifier identifier, final boolean value) {
        Value fieldValue = new Value(value, identifier.getType());
        processFieldRead(threadId, identifier, targetObjectId, fieldValue);
    }

    @Override
    protected void handleFieldReadObjectEvent (final Integer threadId, final Integer targetObjectId,
                                               final FieldIdentifier identifier, final int value,
                                               final String className) {
        // An object read also updates the reference graphs, mirroring handleFieldWriteObjectEvent.
        updateReferencesMapWithFieldInformation(targetObjectId, identifier, value);
        processFieldRead(threadId, identifier, targetObjectId, new Value(value, identifier.getType()));
    }

    @Override
    protected void handleFieldWriteDoubleEvent (final Integer threadId, final Integer targetObjectId,
                                                final FieldIdentifier identifier, final double value) {
        // Primitive writes skip the reference graphs because they create no object edges.
        Value fieldValue = new Value(value, identifier.getType());

        processFieldWrite(threadId, identifier, targetObjectId, fieldValue);
    }

    @Override
    protected void handleFieldWriteFloatEvent (final Integer threadId, final Integer targetObjectId,
                                               final FieldIdentifier identifier, final float value) {
        Value fieldValue = new Value(value, identifier.getType());
        processFieldWrite(threadId, identifier, targetObjectId, fieldValue);
    }

    @Override
    protected void handleFieldWriteLongEvent (final Integer threadId, final Integer targetObjectId,
                                              final FieldIdentifier identifier, final long value) {
        Value fieldValue = new Value(value, identifier.getType());
        processFieldWrite(threadId, identifier, targetObjectId, fieldValue);
    }

    @Override
    protected void handleFieldWriteIntEvent (final Integer threadId, final Integer targetObjectId,
                                             final FieldIdentifier identifier, final int value) {
        Value fieldValue = new Value(value, identifier.getType());
        processFieldWrite(threadId, identifier, targetObjectId, fieldValue);
    }

    @Override
    protected void handleFieldWriteCharEvent (final Integer threadId, final Integer targetObjectId,
                                              final FieldIdentifier identifier, final char value) {
        Value fieldValue = new Value(value, identifier.getType());
        processFieldWrite(threadId, identifier, targetObjectId, fieldValue);
    }

    @Override
    protected void handleFieldWriteShortEvent (final Integer threadId, final Integer targetObjectId,
                                               final FieldIdentifier identifier, final short value) {
        Value fieldValue = new Value(value, identifier.getType());
        processFieldWrite(threadId, identifier, targetObjectId, fieldValue);
    }

    @Override
    protected void handleFieldWriteByteEvent (final Integer threadId, final Integer targetObjectId,
                                              final FieldIdentifier identifier, final byte value) {
        Value fieldValue = new Value(value, identifier.getType());
        processFieldWrite(threadId, identifier, targetObjectId, fieldValue);
    }

    @Override
    protected void handleFieldWriteBooleanEvent (final Integer threadId, final Integer targetObjectId,
                                                 final FieldIdentifier identifier, final boolean value) {
        Value fieldValue = new Value(value, identifier.getType());
        processFieldWrite(threadId, identifier, targetObjectId, fieldValue);
    }

    @Override
    protected void handleFinalizedEvent (final Integer threadId, final Integer objectId) {
        // Finalization only logs in debug mode; the object's state and references are kept.
        if (debug) {
            System.out.println("FINALIZE:\t" + objectId);
        }
    }

    @Override
    protected void handleDoubleReturnedEvent (final Integer threadId, final double returnedValue) {
        // Each return handler overwrites the thread's previous returned value.
        threadIdToReturnedValueMap.put(threadId, new Value(returnedValue, "D"));
    }

    @Override
    protected void handleFloatReturnedEvent (final Integer threadId, final float returnedValue) {
        threadIdToReturnedValueMap.put(threadId, new Value(returnedValue, "F"));
    }

    @Override
    protected void handleLongReturnedEvent (final Integer threadId, final long returnedValue) {
        threadIdToReturnedValueMap.put(threadId, new Value(returnedValue, "J"));
    }

    @Override
    protected void handleIntegerReturnedEvent (final Integer threadId, final int returnedValue) {
        threadIdToReturnedValueMap.put(threadId, new Value(returnedValue, "I"));
    }

    @Override
    protected void handleVoidReturnedEvent (final Integer threadId) {
        // must be done to delete old data!
        threadIdToReturnedValueMap.remove(threadId);
    }

    @Override
    protected void handleObjectReturnedEvent (final Integer threadId, final int returnedValue) {
        // Returned objects always get the generic java/lang/Object descriptor, unlike object
        // parameters, which use the tracked type.
        threadIdToReturnedValueMap.put(threadId, new Value(returnedValue, "Ljava/lang/Object;"));
    }

    @Override
    protected void handleMethodEndEvent (final Integer threadId, final MethodIdentifier identifier,
                                         final String exceptionClass) {
        // The ending call is read before the superclass handles the event, so the comparison with
        // the recorded reflective constructor uses the stack as it was when the end arrived.
        CallStack callStack = threadIdToCallStackMap.get(threadId);
        InvokedMethod activeMethod = callStack.peek();
        super.handleMethodEndEvent(threadId, identifier, exceptionClass);
        Stack<HashMap<Integer, Value>> parameterSetStack = threadIdToParameterSetStackMap.get(threadId);
        assert !parameterSetStack.isEmpty() : "Empty parameter set stack at end of method " + identifier.toString();
        // Each pop matches the push in handleMethodStartEvent, so unbalanced start and end events
        // would pair parameter maps with the wrong calls.
        HashMap<Integer, Value> parameters = parameterSetStack.pop();
        if (identifier.isConstructor() && threadIdToReflectionConstructorMap.containsKey(threadId)) {
            // the recorded constructor call without a this object ends here
            // and now it needs to be removed.
            InvokedMethod reflectionConstructorCall = threadIdToReflectionConstructorMap.get(threadId);
            // Only the end of the recorded call clears the entry; ends of constructors nested
            // inside it leave it in place.
            if (reflectionConstructorCall.equals(activeMethod)) {
                threadIdToReflectionConstructorMap.remove(threadId);
            }

        }
        // The map is emptied before pooling so that its reuse at the next method start begins with
        // no parameters.
        parameters.clear();
        parameterSetPool.addObject(parameters);
        Stack<HashMap<Integer, HashMap<FieldIdentifier, Value>>> fieldWriteInformationStack =
                threadIdToExternalFieldWriteInformationMap.get(threadId);
        // Popped in step with the parameter stack, discarding the field writes recorded for the
        // ending call.
        HashMap<Integer, HashMap<FieldIdentifier, Value>> externalFieldWriteInformation = fieldWriteInformationStack.pop();
        externalFieldWriteInformation.clear();
        externalFieldWriteInformationPool.addObject(externalFieldWriteInformation);
        // Any returned value stored for this thread is dropped with the end of the call.
        threadIdToReturnedValueMap.remove(threadId);
    }

    @Override
    protected void handleMethodStartEvent (final Integer threadId, final MethodIdentifier identifier,
                                           final int thisObjectId) {
        // The superclass is called first, so that getActiveMethod below can return the call that
        // is just starting.
        super.handleMethodStartEvent(threadId, identifier, thisObjectId);
        if (identifier.isConstructor() && thisObjectId == -2) {
            // Only the outermost pending constructor is recorded; constructors started inside it
            // with -2 do not replace it.
            if (!threadIdToReflectionConstructorMap.containsKey(threadId)) {
                // a constructor call without a known this object; remember it until the object id is passed
                threadIdToReflectionConstructorMap.put(threadId, threadIdToCallStackMap.get(threadId).getActiveMethod());
            }
        }
        // Every start pushes exactly one parameter map and one external-write map;
        // handleMethodEndEvent pops one of each.
        Stack<HashMap<Integer, Value>> parameterSetStack = getOrCreateParameterSetStackForThread(threadId);
        HashMap<Integer, Value> parameterSet;
        if (parameterSetPool.size() > 0) {
            parameterSet = parameterSetPool.getObject();
        } else {
            parameterSet = new HashMap<Integer, Value>();
        }
        parameterSetStack.push(parameterSet);
        HashMap<Integer, HashMap<FieldIdentifier, Value>> externalFieldWriteInformation;
        if (externalFieldWriteInformationPool.size() > 0) {
            externalFieldWriteInformation = externalFieldWriteInformationPool.getObject();
        } else {
            externalFieldWriteInformation = new HashMap<Integer, HashMap<FieldIdentifier, Value>>();
        }

        Stack<HashMap<Integer, HashMap<FieldIdentifier, Value>>> fieldWriteInformationStack =
                threadIdToExternalFieldWriteInformationMap.get(threadId);
        // The external-write stack for a thread is created on its first method start.
        if (fieldWriteInformationStack == null) {
            fieldWriteInformationStack = new Stack<HashMap<Integer, HashMap<FieldIdentifier, Value>>>();
            threadIdToExternalFieldWriteInformationMap.put(threadId, fieldWriteInformationStack);
        }
        fieldWriteInformationStack.push(externalFieldWriteInformation);
    }

    /**
     * Creates the thread's parameter stack on first use, preferring a pooled stack, and returns
     * the same stack on later calls.
     */
    protected Stack<HashMap<Integer, Value>> getOrCreateParameterSetStackForThread (final Integer threadId) {
        Stack<HashMap<Integer, Value>> result = threadIdToParameterSetStackMap.get(threadId);
        if (result == null) {
            if (parameterStackPool.size() > 0) {
                result = parameterStackPool.getObject();
            } else {
                result = new Stack<HashMap<Integer, Value>>();
            }
            threadIdToParameterSetStackMap.put(threadId, result);
        }
        return result;
    }

    @Override
    protected void handlePurgeEvent (final Integer objectId) {
        // Purging drops the state and the points-to set, but leaves referenced-by entries, heap
        // marks and removed marks unchanged.
        objectIdToStateMap.remove(objectId);
        IntHashSet purgedSet = objectIdToPointsToMap.remove(objectId);
        if (purgedSet != null) {
            purgedSet.clear();
            intHashSetPool.addObject(purgedSet);
        }
    }

    @Override
    protected void handleTraceEnd () throws IOException {
        // In debug mode, prints the remaining call-stack depth per thread.
        if (debug) {
            System.out.println("End of trace reached.");
            System.out.println("Sizes of call stacks:");
            for (Integer threadId : threadIdToCallStackMap.keySet()) {
                System.out.println(threadId + ": " + threadIdToCallStackMap.get(threadId).size());
            }

        }
    }

    /**
     * Returns null both for unknown ids and for states that are not ObjectState instances, so
     * callers cannot tell these two cases apart.
     */
    protected ObjectState getObjectState (final int objectId) {
        State result = objectIdToStateMap.get(objectId);
        if (result != null) {
            if (result instanceof ObjectState) {
                return (ObjectState) result;
            }
        }
        return null;
    }

    /**
     * Returns one of three results: the tracked state, an UnknownObjectState for an id with no
     * entry, or the shared NullState.NULL when isNull accepts the id.
     */
    public State getStateForObject (final Integer objectIdentifier) {
        if (!isNull(objectIdentifier)) {
            State state = objectIdToStateMap.get(objectIdentifier);
            if (state != null) {
                return state;
            } else {
                return new UnknownObjectState(objectIdentifier);
            }
        }
        return NullState.NULL;
    }

    /**
     * Returns the ids of all objects transitively referenced by the given object.
     */
    protected IntHashSet getObjectIdsReferencedByObject (final int objectId) {
        // The start object appears in the result only when a cycle leads back to it. For example,
        // with 1→2, 2→3 and 3→1, starting at 1 yields {2, 3, 1}.
        IntHashSet result = new IntHashSet(25);
        addReferencedObjectsToSet(objectId, result);
        return result;
    }

    /**
     * Depth-first walk over objectIdToPointsToMap. Objects without a points-to set end a branch,
     * and the contains check prevents revisiting an id, which stops cycles. Recursion depth grows
     * with the longest chain of references.
     */
    protected void addReferencedObjectsToSet (final Integer objectId, final IntHashSet referencedObjects) {
        IntHashSet objectsReferencedByObject = objectIdToPointsToMap.get(objectId);
        if (objectsReferencedByObject == null) {
            return;
        }
        // each level of the walk has its own iterator
        IntIterator iterator = objectsReferencedByObject.iterator();
        while (iterator.hasNext()) {
            int referencedObjectId = iterator.nextInt();
            if (!referencedObjects.contains(referencedObjectId)) {
                referencedObjects.add(referencedObjectId);
                addReferencedObjectsToSet(referencedObjectId, referencedObjects);
            }
        }
    }

    /**
     * Same walk as the IntHashSet overload but marks ids in a BitSet. BitSet.get and set reject
     * negative ids.
     */
    protected void addReferencedObjectsToSet (final Integer objectId, final BitSet referencedObjects) {
        IntHashSet objectsReferencedByObject = objectIdToPointsToMap.get(objectId);
        if (objectsReferencedByObject == null) {
            return;
        }
        // each level of the walk has its own iterator
        IntIterator iterator = objectsReferencedByObject.iterator();
        while (iterator.hasNext()) {
            int referencedObjectId = iterator.nextInt();
            if (!referencedObjects.get(referencedObjectId)) {
                referencedObjects.set(referencedObjectId);
                addReferencedObjectsToSet(referencedObjectId, referencedObjects);
            }
        }
    }

}
