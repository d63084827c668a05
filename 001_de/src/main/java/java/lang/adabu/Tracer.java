/*
 * Writes a binary trace of a running program: method starts and ends, returns, parameters, field
 * and array reads and writes, object and array creation, line numbers and call sites. Public
 * methods take the shared lock themselves or through a delegate, drop the event when isActive is
 * already set, and otherwise set that flag. They then turn objects and the current thread into
 * integer ids through one map and one counter, and pass the values to a private record writer.
 * Each event record starts with an event byte and the writing thread's id. Name records for
 * method, field and class ids are written at most once each, just before an event that needs them.
 * Object creation reserves an id per thread and type before any object reference is available and
 * binds the object to it later, and ids of dropped objects are queued and written as purge records
 * before the next event.
 */
package java.lang.adabu;

import de.milanix.cs.st.adabu.collections.IPurgeListener;
import de.milanix.cs.st.adabu.collections.ReferenceIdentityMap;
import de.milanix.cs.st.adabu.util.ObjectIdMapper;
import de.milanix.cs.st.adabu.util.collections.ArrayList;
import de.milanix.cs.st.adabu.util.collections.HashMap;
import de.milanix.cs.st.adabu.util.collections.HashSet;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The class has no instances and all state is static, so the static initializer opens the trace
 * file when the class is first initialized, which is at the first static call or field access.
 */
public class Tracer {

	/**
	 * Kept only as the bottom of the stream chain built in the initializer; all writing goes
	 * through dos.
	 */
	private static FileOutputStream fos;
	/**
	 * The shutdown hook sets this to null after closing it, and every writer tests it before
	 * writing, so nothing is written after shutdown.
	 */
	private static DataOutputStream dos;

	/**
	 * Public and never assigned in this class, so they must be set before the first event that
	 * needs a name; a null mapper makes those calls throw NullPointerException. The method and
	 * field mappers are only read here, while the class mapper also gets new names added for
	 * runtime classes and created types.
	 */
	public static ObjectIdMapper<String> classNameToIdMapper;
	public static ObjectIdMapper<String> methodNameToIdMapper;
	public static ObjectIdMapper<String> fieldNameToIdMapper;

	/**
	 * Ids whose name record is already in the file; the write*Identifier methods check and add
	 * here so each name record appears once per run.
	 */
	private static HashSet<Integer> writtenClassIdentifiers = new HashSet<Integer>();
	private static HashSet<Integer> writtenMethodIdentifiers = new HashSet<Integer>();
	private static HashSet<Integer> writtenFieldIdentifiers = new HashSet<Integer>();

	private static final String DEFAULT_FILENAME = "trace.out";
	/**
	 * -1, the default, turns off forced collections in objectCreated; any other value is compared
	 * against newObjectCounter there.
	 */
	private static int garbageCollectorInterval = -1;

	/**
	 * Records wait in this many bytes of buffer until it fills or the shutdown hook flushes, so
	 * the last partial buffer reaches the file only if that hook runs.
	 */
	private static final int BUFFERSIZE = 8192;

	/**
	 * Every event method and the shutdown hook synchronize on this. Java monitors are reentrant,
	 * so the nested helpers that lock it again on the same thread don't block.
	 */
	public static final Object lock = new Object();

	/**
	 * Leading byte of each record, telling the reader which payload follows; a reader of the file
	 * must use the same numbers. The return-object code sits out of order but no two codes share a
	 * value.
	 */
	private static final byte EV_FINALIZED = 1;
	private static final byte EV_METHODNAME = 2;
	private static final byte EV_FIELDNAME = 3;
	private static final byte EV_CLASSNAME = 4;
	private static final byte EV_METHODSTART = 5;
	private static final byte EV_METHODEND = 6;
	private static final byte EV_CALLSITE = 7;
	private static final byte EV_FIELDWRITE_BOOLEAN = 8;
	private static final byte EV_FIELDWRITE_BYTE = 9;
	private static final byte EV_FIELDWRITE_SHORT = 10;
	private static final byte EV_FIELDWRITE_CHAR = 11;
	private static final byte EV_FIELDWRITE_INT = 12;
	private static final byte EV_FIELDWRITE_LONG = 13;
	private static final byte EV_FIELDWRITE_FLOAT = 14;
	private static final byte EV_FIELDWRITE_DOUBLE = 15;
	private static final byte EV_FIELDWRITE_OBJECT = 16;
	private static final byte EV_PARAMETER_OBJECT = 17;
	private static final byte EV_OBJECTCREATED = 18;
	private static final byte EV_ARRAYCREATED = 20;
	private static final byte EV_ARRAYREAD_BYTE = 21;
	private static final byte EV_ARRAYREAD_SHORT = 22;
	private static final byte EV_ARRAYREAD_CHAR = 23;
	private static final byte EV_ARRAYREAD_INT = 24;
	private static final byte EV_ARRAYREAD_LONG = 25;
	private static final byte EV_ARRAYREAD_FLOAT = 26;
	private static final byte EV_ARRAYREAD_DOUBLE = 27;
	private static final byte EV_ARRAYREAD_OBJECT = 28;
	private static final byte EV_ARRAYWRITE_BYTE = 29;
	private static final byte EV_ARRAYWRITE_SHORT = 30;
	private static final byte EV_ARRAYWRITE_CHAR = 31;
	private static final byte EV_ARRAYWRITE_INT = 32;
	private static final byte EV_ARRAYWRITE_LONG = 33;
	private static final byte EV_ARRAYWRITE_FLOAT = 34;
	private static final byte EV_ARRAYWRITE_DOUBLE = 35;
	private static final byte EV_ARRAYWRITE_OBJECT = 36;
	private static final byte EV_EXCEPTIONAL_METHODEND = 37;
	private static final byte EV_ASTORE = 38;
	private static final byte EV_FIELDREAD_BOOLEAN = 39;
	private static final byte EV_FIELDREAD_BYTE = 40;
	private static final byte EV_FIELDREAD_SHORT = 41;
	private static final byte EV_FIELDREAD_CHAR = 42;
	private static final byte EV_FIELDREAD_INT = 43;
	private static final byte EV_FIELDREAD_LONG = 44;
	private static final byte EV_FIELDREAD_FLOAT = 45;
	private static final byte EV_FIELDREAD_DOUBLE = 46;
	private static final byte EV_FIELDREAD_OBJECT = 47;
	private static final byte EV_PURGE = 48;
	private static final byte EV_PARAMETER_BOOL = 49;
	private static final byte EV_PARAMETER_BYTE = 50;
	private static final byte EV_PARAMETER_SHORT = 51;
	private static final byte EV_PARAMETER_CHAR = 52;
	private static final byte EV_PARAMETER_INT = 53;
	private static final byte EV_PARAMETER_LONG = 54;
	private static final byte EV_PARAMETER_FLOAT = 55;
	private static final byte EV_PARAMETER_DOUBLE = 56;
	private static final byte EV_RETURN_OBJECT = 19;
	private static final byte EV_RETURN_INT = 57;
	private static final byte EV_RETURN_FLOAT = 58;
	private static final byte EV_RETURN_LONG = 59;
	private static final byte EV_RETURN_DOUBLE = 60;
	private static final byte EV_RETURN_VOID = 61;
	private static final byte EV_LINENUMBER = 62;

	/**
	 * Written where an object id goes when there is no receiver: static method starts, static
	 * field access, and constructor starts with no claimed id. Both values are negative, while
	 * counter ids start at 0 and count up.
	 */
	public static final int ID_STATIC = -2;
	/**
	 * getObjectId returns this for null, so null receivers, values and parameters all appear under
	 * one id.
	 */
	public static final int ID_NULL = -3;

	/**
	 * Class id written in object field and array records when the value (field events) or the
	 * array (array events) is null, so no class name is looked up.
	 */
	public static final int IDENTIFIER_NULL = -4;

	/**
	 * Maps objects, threads included, to Integer ids; entries it drops are reported to the
	 * listener registered in the initializer.
	 */
	private static ReferenceIdentityMap objectsToIds;
	/**
	 * Next id to hand out. getObjectId and claimObjectId both draw from it, so reserved ids and
	 * lazily assigned ids come from one sequence.
	 */
	private static int objectIdCounter = 0;
	/**
	 * Keyed by a thread's object id; each inner map goes from type descriptor to an id reserved by
	 * objectCreated and not yet bound to an object.
	 */
	private static HashMap<Integer, HashMap<String, Integer>> threadIdToClaimedIdsMap;
	/**
	 * Creations since the last forced collection; counted only when garbageCollectorInterval isn't
	 * -1.
	 */
	private static int newObjectCounter = 0;
	/**
	 * Ids reported by the purge listener, waiting for writePurgedObjects.
	 */
	private static ArrayList<Integer> objectsToPurge = new ArrayList<Integer>();

	static {
		// Settings come from system properties, e.g. -Dadabu.resultfilename=run.bin
		// -Dadabu.gcintervall=1000. A non-numeric interval makes parseInt throw
		// NumberFormatException, which fails class initialization.
		String fileName = System.getProperty("adabu.resultfilename",
				DEFAULT_FILENAME);
		garbageCollectorInterval = Integer.parseInt(System.getProperty(
				"adabu.gcintervall", "-1"));
		objectsToIds = new ReferenceIdentityMap(2, 0, true);

		threadIdToClaimedIdsMap = new HashMap<Integer, HashMap<String, Integer>>();

		// Tracing can't go on without an output stream, so any failure opening the file prints the
		// cause to standard output and ends the JVM with status -1.
		try {
			fos = new FileOutputStream(fileName);
			dos = new DataOutputStream(new BufferedOutputStream(fos, BUFFERSIZE));
		} catch (Throwable initError) {
			System.out
					.println("An error occured initializing tracer: " + initError);
			initError.printStackTrace(System.out);
			System.exit(-1);
		}
		// The hook closes the stream at JVM exit, including exits taken by the error paths in this
		// class; without it the buffered tail of the trace would not reach the file.
		Runtime.getRuntime().addShutdownHook(new Thread(new ShutdownThread()));
		// The listener only queues the id. A purge reported while a record is half written, for
		// example during getObjectId of the current thread inside a writer, so lands after that
		// record rather than inside it.
		objectsToIds.addPurgedListener(new IPurgeListener() {

			@Override
			public void mappedObjectPurged(Object object, Object id) {
				synchronized (lock) {
					// Purges are reported from inside tracer calls (the map purges on each lookup,
					// objectCreated after a forced collection), so each one is queued whether or
					// not isActive is set. Queued ids reach the file just before the next event
					// record.
					objectsToPurge.add((Integer) id);
				}
			}
		});
		intIntByteDataWriter = new IntIntByteDataWriter();
	}

	/**
	 * Reserves the next id without binding any object to it. objectCreated gets only a type
	 * descriptor, so this gives its creation record an id to name before an object reference is in
	 * hand.
	 */
	private static int claimObjectId() {
		synchronized (lock) {
			final int result = objectIdCounter;
			objectIdCounter++;
			return result;
		}
	}

	/**
	 * Copies this thread's claimed id from className to superClassName. The superclass
	 * constructor's constructorStarted call then finds the same id and names the object under
	 * construction. Example: claims {Sub→7} become {Sub→7, Base→7}. Nothing is copied when
	 * className has no claim.
	 */
	public static void registerSuperConstructorCall(final String className, final String superClassName) {
		synchronized (lock) {
			// isActive can only be set here while this thread is already inside tracer code, since
			// other threads wait on the lock, or after the shutdown hook ran; either way the event
			// is dropped.
			if (!isActive) {
				try {
					isActive = true;
					// The thread's own object id keys its claims, so claims made on one thread are
					// not visible on another.
					final int threadId = getObjectId(Thread.currentThread());
					final HashMap<String, Integer> claimedIds = getOrCreateClaimedIds(threadId);
					final Integer claimedId = claimedIds.get(className);
					if (claimedId != null) {
						claimedIds.put(superClassName, claimedId);
					}
				} finally {
					// Clearing the flag in finally keeps one exception from silencing every later
					// event on every thread.
					isActive = false;
				}
			}
		}
	}

	/**
	 * Removes the superclass entry added by registerSuperConstructorCall, leaving the subclass
	 * claim for updateObjectIdMap or objectInitialized to bind.
	 */
	public static void deregisterSuperConstructorCall(final String superClassName) {
		synchronized(lock) {
			if (!isActive) {
				try {
					isActive = true;
					final int threadId = getObjectId(Thread.currentThread());
					final HashMap<String, Integer> claimedIds = getOrCreateClaimedIds(threadId);
					claimedIds.remove(superClassName);
				} finally {
					isActive = false;
				}
			}
		}
	}

	/**
	 * Binds object to the id this thread claimed for typeDesc and removes the claim, so later
	 * getObjectId calls for the object return the id already used in its creation and
	 * constructor-start records. With no claim nothing is bound, and the object gets a fresh id
	 * the first time getObjectId sees it.
	 */
	public static void updateObjectIdMap(final Object object, final String typeDesc) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					final int threadId = getObjectId(Thread.currentThread());
					final HashMap<String, Integer> claimedIds = getOrCreateClaimedIds(threadId);
					final Integer claimedObjectId = claimedIds.remove(typeDesc);
					if (claimedObjectId != null) {
						objectsToIds.put(object, claimedObjectId);
					}
				} finally {
					isActive = false;
				}
			}
		}
	}

	// Set while the tracer itself is running, so that its own activity is not traced.
	public static boolean isActive = false;

	/**
	 * Returns the mapped id, or on first sight records and returns the next counter value.
	 * Example: counter at 5 and an unseen thread gives 5 and moves the counter to 6; that thread
	 * then gives 5 every time. Threads pass through here too, so thread ids and object ids share
	 * one number space.
	 */
	private static int getObjectId(final Object o) {
		if (o == null) {
			return ID_NULL;
		}
		synchronized (lock) {
			final Integer id = (Integer) objectsToIds.get(o);
			if (id != null) {
				return id.intValue();
			}
			final int currentId = objectIdCounter;
			objectsToIds.put(o, currentId);
			objectIdCounter++;
			return currentId;
		}
	}

	/**
	 * Name record layout: event byte, current thread id, numeric id, then the name through
	 * writeUTF. Unlike the event writers it doesn't write queued purges first, so those land
	 * before the next event record instead. A write failure ends the JVM with status -5.
	 */
	private static void writeIdentifier(final byte eventId, final int id, final String string) {
		if (dos != null) {
			synchronized (lock) {
				try {
					dos.writeByte(eventId);
					dos.writeInt(getObjectId(Thread.currentThread()));
					dos.writeInt(id);
					dos.writeUTF(string);
				} catch (IOException e) {
					System.out.println("An exception occured writing to the trace.");
					System.out.println(e);
					e.printStackTrace(System.out);
					System.exit(-5);
				}
			}
		}
	}

	/**
	 * Writes the name record for methodId at most once, marking the id only after the record is
	 * written. An id the mapper can't name ends the JVM with status 5, so every method id passed
	 * to a start event must be in methodNameToIdMapper first.
	 */
	private static void writeMethodIdentifier(int methodId) {
		synchronized (lock) {
			if (dos != null && !writtenMethodIdentifiers.contains(methodId)) {
				String methodName = methodNameToIdMapper.getObject(methodId);
				if (methodName != null) {
					writeIdentifier(EV_METHODNAME, methodId, methodName);
					writtenMethodIdentifiers.add(methodId);
				} else {
					System.out.println("No method name found for id " + methodId);
					System.exit(5);
				}
			}
		}
	}

	/**
	 * Same once-only scheme for class ids. The callers in this class add unknown names to the
	 * mapper just before calling, so the exit path is reached only for ids from elsewhere.
	 */
	private static void writeClassIdentifier(int classId) {
		synchronized (lock) {
			if (dos != null && !writtenClassIdentifiers.contains(classId)) {
				String className = classNameToIdMapper.getObject(classId);
				if (className != null) {
					writeIdentifier(EV_CLASSNAME, classId, className);
					writtenClassIdentifiers.add(classId);
				} else {
					System.out.println("No class name found for id " + classId);
					System.exit(5);
				}
			}
		}
	}

	/**
	 * Same once-only scheme for field ids; an unnamed field id ends the JVM with status 5.
	 */
	private static void writeFieldIdentifier(int fieldId) {
		synchronized (lock) {
			if (dos != null && !writtenFieldIdentifiers.contains(fieldId)) {
				String fieldName = fieldNameToIdMapper.getObject(fieldId);
				if (fieldName != null) {
					writeIdentifier(EV_FIELDNAME, fieldId, fieldName);
					writtenFieldIdentifiers.add(fieldId);
				} else {
					System.out.println("No field name found for id " + fieldId);
					System.exit(5);
				}
			}
		}
	}

	/**
	 * An object not seen before gets a fresh id here, so the record always carries an id.
	 */
	public static void objectFinalized(Object object) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeIEvent(EV_FINALIZED, getObjectId(object));
				} finally {
					isActive = false;
				}
			}
		}
	}

	/**
	 * Uses the id this thread claimed for typeDesc as the receiver, so the start record matches
	 * the earlier creation record. The claim stays in place for updateObjectIdMap or
	 * objectInitialized to consume. Without a claim the receiver is ID_STATIC.
	 */
	public static void constructorStarted(int methodId, String typeDesc) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					final int threadId = getObjectId(Thread.currentThread());
					final HashMap<String, Integer> claimedIds = getOrCreateClaimedIds(threadId);
					final Integer claimedId = claimedIds.get(typeDesc);
					final int result;
					if (claimedId != null) {
						result = claimedId.intValue();
					} else {
						result = ID_STATIC;
					}
					// The name record goes first, so a reader meets the method's name before any
					// record using its id.
					writeMethodIdentifier(methodId);
					writeIIEvent(EV_METHODSTART, methodId, result);
				} finally {
					isActive = false;
				}
			}
		}
	}

	/**
	 * The receiver goes through getObjectId, so an object bound earlier by objectInitialized
	 * appears under the id from its creation record.
	 */
	public static void dynamicMethodStarted(int methodId, Object thisObject) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeMethodIdentifier(methodId);
					writeIIEvent(EV_METHODSTART, methodId, getObjectId(thisObject));
				} finally {
					isActive = false;
				}
			}
		}
	}

	/**
	 * Records the method id and the exception's runtime class name. A null exception throws
	 * NullPointerException from getClass, with isActive still reset by finally. No name record is
	 * written here.
	 */
	public static void exDynamicMethodEnd(int methodId, Throwable exception) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeIUEvent(EV_EXCEPTIONAL_METHODEND, methodId,
							exception.getClass().getName());
				} finally {
					isActive = false;
				}
			}
		}
	}

	/**
	 * Shares the exceptional-end record, so the trace doesn't tell static and instance exceptional
	 * ends apart.
	 */
	public static void exStaticMethodEnd(int methodId, Throwable exception) {
		exDynamicMethodEnd(methodId, exception);
	}

	/**
	 * Writes only the method id and no name record; names come from the start events.
	 */
	public static void dynamicMethodEnded(int methodId) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeIEvent(EV_METHODEND, methodId);
				} finally {
					isActive = false;
				}
			}
		}
	}

	/**
	 * Identical record to dynamicMethodEnded, so a reader pairs ends with starts rather than by
	 * kind.
	 */
	public static void staticMethodEnded(int methodId) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeIEvent(EV_METHODEND, methodId);
				} finally {
					isActive = false;
				}
			}
		}
	}

	/**
	 * Static starts carry ID_STATIC where instance starts carry the receiver id, keeping one
	 * start-record layout.
	 */
	public static void staticMethodStarted(int methodId) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeMethodIdentifier(methodId);
					writeIIEvent(EV_METHODSTART, methodId, ID_STATIC);
				} finally {
					isActive = false;
				}
			}
		}
	}

	/**
	 * A void return writes a record holding only the event byte and the thread id.
	 */
	public static void functionReturned() {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeEvent(EV_RETURN_VOID);
				} finally {
					isActive = false;
				}
			}
		}
	}

	/**
	 * Writes the returned object's id, or ID_NULL for null.
	 */
	public static void functionReturned(Object object) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeIEvent(EV_RETURN_OBJECT, getObjectId(object));
				} finally {
					isActive = false;
				}
			}
		}
	}

	/**
	 * Source-level callers passing byte, short or char widen to this overload and are recorded as
	 * int. A boolean boxes and reaches the Object overload instead.
	 */
	public static void functionReturned(int value) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeIEvent(EV_RETURN_INT, value);
				} finally {
					isActive = false;
				}
			}
		}
	}

	/**
	 * Long, float and double returns each have their own event code and payload width.
	 */
	public static void functionReturned(long value) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeJEvent(EV_RETURN_LONG, value);
				} finally {
					isActive = false;
				}
			}
		}
	}

	public static void functionReturned(float value) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeFEvent(EV_RETURN_FLOAT, value);
				} finally {
					isActive = false;
				}
			}
		}
	}

	public static void functionReturned(double value) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeDEvent(EV_RETURN_DOUBLE, value);
				} finally {
					isActive = false;
				}
			}
		}
	}

	/**
	 * Reserves an id for the object about to exist and files it under typeDesc in this thread's
	 * claims. It then makes sure typeDesc has a class id and name record and writes the creation
	 * record with object id, class id and site id. constructorStarted later reads the claim, and
	 * updateObjectIdMap or objectInitialized bind it to the real object.
	 */
	public static void objectCreated(final String typeDesc, final int newSiteId) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					// The thread id is fetched before claiming, so a thread first seen here takes
					// the lower id. Example: counter 10 and a new thread gives thread 10, object
					// 11, counter 12.
					final int threadId = getObjectId(Thread.currentThread());
					final int objectId = claimObjectId();
					final HashMap<String, Integer> claimedObjectIds = getOrCreateClaimedIds(threadId);
					claimedObjectIds.put(typeDesc, objectId);

					final int classId;
					// Unknown descriptors are added to the class mapper, so every created type
					// gets a class id even if it wasn't registered beforehand.
					if (!classNameToIdMapper.contains(typeDesc)) {
						classId = classNameToIdMapper.add(typeDesc);
					} else {
						classId = classNameToIdMapper.getId(typeDesc);
					}
					writeClassIdentifier(classId);
					writeIIIEvent(EV_OBJECTCREATED, objectId, classId, newSiteId);

					// Example with interval 3: the first three creations raise the counter to 3
					// without collecting. The fourth collects, resets to 0 and counts itself,
					// leaving 1, so collections follow at the 7th, 10th and later creations. An
					// interval of 0, or any negative other than -1, collects on every creation.
					if (garbageCollectorInterval != -1) {
						if (newObjectCounter >= garbageCollectorInterval) {
							System.out.println("Invoking Garbage Collector");
							System.gc();
							newObjectCounter = 0;
							// The purge after the forced collection lets the map report dropped
							// entries; their ids reach the file through the listener's queue.
							objectsToIds.purge();
						}
						newObjectCounter++;
					}
				} finally {
					isActive = false;
				}
			}
		}
	}

	/**
	 * Performs the same claim-and-bind step as updateObjectIdMap.
	 */
	public static void objectInitialized(Object object, String typeDesc, int newSiteId) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					final int threadId = getObjectId(Thread.currentThread());
					final HashMap<String, Integer> claimedObjectIds = getOrCreateClaimedIds(threadId);
					final Integer claimedObjectId = claimedObjectIds.remove(typeDesc);
					if (claimedObjectId != null) {
						objectsToIds.put(object, claimedObjectId);
					}
				} finally {
					isActive = false;
				}
			}
		}
	}

	/**
	 * Payload is the stored object's id then the site id; null is recorded as ID_NULL.
	 */
	public static void traceAStore(Object object, int aStoreSiteId) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeIIEvent(EV_ASTORE, getObjectId(object), aStoreSiteId);
				} finally {
					isActive = false;
				}
			}
		}
	}

	/**
	 * Records only the call site id after the thread id.
	 */
	public static void traceCallSite(int callSiteId) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeIEvent(EV_CALLSITE, callSiteId);
				} finally {
					isActive = false;
				}
			}
		}
	}

	/**
	 * Each parameterPassed overload writes the parameter id then the value, with its own event
	 * code per type; objects are written as their ids, ID_NULL for null.
	 */
	public static void parameterPassed(int parameterId, Object parameter) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeIIEvent(EV_PARAMETER_OBJECT, parameterId, getObjectId(parameter));
				} finally {
					isActive = false;
				}
			}
		}
	}

	/**
	 * The boolean payload is written with writeBoolean after the parameter id.
	 */
	public static void parameterPassed(int parameterId, boolean parameter) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeIZEvent(EV_PARAMETER_BOOL, parameterId, parameter);
				} finally {
					isActive = false;
				}
			}
		}
	}

	public static void parameterPassed(int parameterId, byte parameter) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeIBEvent(EV_PARAMETER_BYTE, parameterId, parameter);
				} finally {
					isActive = false;
				}
			}
		}
	}

	public static void parameterPassed(int parameterId, char parameter) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeICEvent(EV_PARAMETER_CHAR, parameterId, parameter);
				} finally {
					isActive = false;
				}
			}
		}
	}

	public static void parameterPassed(int parameterId, short parameter) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeISEvent(EV_PARAMETER_SHORT, parameterId, parameter);
				} finally {
					isActive = false;
				}
			}
		}
	}

	/**
	 * Int parameters share the two-int layout of method-start records but have their own event
	 * code.
	 */
	public static void parameterPassed(int parameterId, int parameter) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeIIEvent(EV_PARAMETER_INT, parameterId, parameter);
				} finally {
					isActive = false;
				}
			}
		}
	}

	public static void parameterPassed(int parameterId, long parameter) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeIJEvent(EV_PARAMETER_LONG, parameterId, parameter);
				} finally {
					isActive = false;
				}
			}
		}
	}

	public static void parameterPassed(int parameterId, float parameter) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeIFEvent(EV_PARAMETER_FLOAT, parameterId, parameter);
				} finally {
					isActive = false;
				}
			}
		}
	}

	public static void parameterPassed(int parameterId, double parameter) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeIDEvent(EV_PARAMETER_DOUBLE, parameterId, parameter);
				} finally {
					isActive = false;
				}
			}
		}
	}

	private static interface DataWriter {
		public void write(DataOutputStream dos) throws IOException;
	}

	private static class IntIntByteDataWriter implements DataWriter {

		private int intValue;
		private int intValue2;
		private byte byteValue;

		public void write(DataOutputStream dos) throws IOException {
			dos.writeInt(intValue);
			dos.writeInt(intValue2);
			dos.writeByte(byteValue);
		}
	}

	private static IntIntByteDataWriter intIntByteDataWriter;

	/**
	 * fieldRead and fieldWritten overloads share one pattern: field name record, then receiver id,
	 * then a record of receiver id, field id and value. When isStatic is true, target isn't looked
	 * up and the receiver is ID_STATIC; a null target on an instance access becomes ID_NULL.
	 */
	public static void fieldRead(Object target, byte value, int fieldId, boolean isStatic) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeFieldIdentifier(fieldId);
					final int objectId;
					if (!isStatic) {
						objectId = getObjectId(target);
					} else {
						objectId = ID_STATIC;
					}
					intIntByteDataWriter.intValue2 = fieldId;
					intIntByteDataWriter.byteValue = value;
					writeIIBEvent(EV_FIELDREAD_BYTE, objectId, fieldId, value);
				} finally {
					isActive = false;
				}
			}
		}
	}

	public static void fieldRead(Object target, boolean value, int fieldId, boolean isStatic) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeFieldIdentifier(fieldId);
					final int objectId;
					if (!isStatic) {
						objectId = getObjectId(target);
					} else {
						objectId = ID_STATIC;
					}
					writeIIZEvent(EV_FIELDREAD_BOOLEAN, objectId, fieldId, value);
				} finally {
					isActive = false;
				}
			}
		}
	}

	public static void fieldRead(Object target, short value, int fieldId, boolean isStatic) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeFieldIdentifier(fieldId);
					final int objectId;
					if (!isStatic) {
						objectId = getObjectId(target);
					} else {
						objectId = ID_STATIC;
					}
					writeIISEvent(EV_FIELDREAD_SHORT, objectId, fieldId, value);
				} finally {
					isActive = false;
				}
			}
		}
	}

	public static void fieldRead(Object target, char value, int fieldId, boolean isStatic) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeFieldIdentifier(fieldId);
					final int objectId;
					if (!isStatic) {
						objectId = getObjectId(target);
					} else {
						objectId = ID_STATIC;
					}
					writeIICEvent(EV_FIELDREAD_CHAR, objectId, fieldId, value);
				} finally {
					isActive = false;
				}
			}
		}
	}

	public static void fieldRead(Object target, int value, int fieldId, boolean isStatic) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeFieldIdentifier(fieldId);
					final int objectId;
					if (!isStatic) {
						objectId = getObjectId(target);
					} else {
						objectId = ID_STATIC;
					}
					writeIIIEvent(EV_FIELDREAD_INT, objectId, fieldId, value);
				} finally {
					isActive = false;
				}
			}
		}
	}

	public static void fieldRead(Object target, long value, int fieldId, boolean isStatic) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeFieldIdentifier(fieldId);
					final int objectId;
					if (!isStatic) {
						objectId = getObjectId(target);
					} else {
						objectId = ID_STATIC;
					}
					writeIIJEvent(EV_FIELDREAD_LONG, objectId, fieldId, value);
				} finally {
					isActive = false;
				}
			}
		}
	}

	public static void fieldRead(Object target, float value, int fieldId, boolean isStatic) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeFieldIdentifier(fieldId);
					final int objectId;
					if (!isStatic) {
						objectId = getObjectId(target);
					} else {
						objectId = ID_STATIC;
					}
					writeIIFEvent(EV_FIELDREAD_FLOAT, objectId, fieldId, value);
				} finally {
					isActive = false;
				}
			}
		}
	}

	public static void fieldRead(Object target, double value, int fieldId, boolean isStatic) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeFieldIdentifier(fieldId);
					final int objectId;
					if (!isStatic) {
						objectId = getObjectId(target);
					} else {
						objectId = ID_STATIC;
					}
					writeIIDEvent(EV_FIELDREAD_DOUBLE, objectId, fieldId, value);
				} finally {
					isActive = false;
				}
			}
		}
	}

	/**
	 * Also finds a class id for the value's runtime class, adding new names to the class mapper
	 * and writing its name record once. A null value gives class IDENTIFIER_NULL and value
	 * ID_NULL. Payload order: receiver id, field id, value id, class id.
	 */
	public static void fieldRead(Object target, Object value, int fieldId, boolean isStatic) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeFieldIdentifier(fieldId);
					final int classId;
					if (value != null) {
						final String className = value.getClass().getName();
						if (className != null) {
							if (!classNameToIdMapper.contains(className)) {
								classId = classNameToIdMapper.add(className);
							} else {
								classId = classNameToIdMapper.getId(className);
							}
							writeClassIdentifier(classId);
						} else {
							classId = IDENTIFIER_NULL;
						}
					} else {
						classId = IDENTIFIER_NULL;
					}
					final int objectId;
					if (!isStatic) {
						objectId = getObjectId(target);
					} else {
						objectId = ID_STATIC;
					}
					writeIIIIEvent(EV_FIELDREAD_OBJECT, objectId, fieldId, getObjectId(value), classId);
				} finally {
					isActive = false;
				}
			}
		}
	}

	/**
	 * Boolean field writes use the same layout as boolean reads but a different event code.
	 */
	public static void fieldWritten(Object target, boolean value, int fieldId, boolean isStatic) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeFieldIdentifier(fieldId);
					final int objectId;
					if (!isStatic) {
						objectId = getObjectId(target);
					} else {
						objectId = ID_STATIC;
					}
					writeIIZEvent(EV_FIELDWRITE_BOOLEAN, objectId, fieldId, value);
				} finally {
					isActive = false;
				}
			}
		}
	}

	/**
	 * Not locked itself; each element goes through arrayCreated with typeDesc and arrayModified,
	 * which records the element in array at its index. With depth above 0 it recurses into each
	 * element as an Object[], dropping the first descriptor character. Example: typeDesc "[[I",
	 * depth 1 recurses with "[I" and depth 0, and that level doesn't recurse further.
	 */
	public static void addArraysRecursively(Object[] array, String typeDesc, int depth) {
		for (int counter = 0; counter < array.length; counter++) {
			arrayCreated(array[counter], typeDesc);
			arrayModified(array, counter, array[counter]);
			if (depth > 0) {
				addArraysRecursively((Object[]) array[counter], typeDesc.substring(1), depth - 1);
			}
		}
	}

	public static void fieldWritten(Object target, byte value, int fieldId, boolean isStatic) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeFieldIdentifier(fieldId);
					final int objectId;
					if (!isStatic) {
						objectId = getObjectId(target);
					} else {
						objectId = ID_STATIC;
					}
					writeIIBEvent(EV_FIELDWRITE_BYTE, objectId, fieldId, value);
				} finally {
					isActive = false;
				}
			}
		}
	}

	public static void fieldWritten(Object target, short value, int fieldId, boolean isStatic) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeFieldIdentifier(fieldId);
					final int objectId;
					if (!isStatic) {
						objectId = getObjectId(target);
					} else {
						objectId = ID_STATIC;
					}
					writeIISEvent(EV_FIELDWRITE_SHORT, objectId, fieldId, value);
				} finally {
					isActive = false;
				}
			}
		}
	}

	public static void fieldWritten(Object target, char value, int fieldId, boolean isStatic) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeFieldIdentifier(fieldId);
					final int objectId;
					if (!isStatic) {
						objectId = getObjectId(target);
					} else {
						objectId = ID_STATIC;
					}
					writeIICEvent(EV_FIELDWRITE_CHAR, objectId, fieldId, value);
				} finally {
					isActive = false;
				}
			}
		}
	}

	/**
	 * Int field writes share the three-int layout used by creation and int array records, told
	 * apart only by event code.
	 */
	public static void fieldWritten(Object target, int value, int fieldId, boolean isStatic) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeFieldIdentifier(fieldId);
					final int objectId;
					if (!isStatic) {
						objectId = getObjectId(target);
					} else {
						objectId = ID_STATIC;
					}
					writeIIIEvent(EV_FIELDWRITE_INT, objectId, fieldId, value);
				} finally {
					isActive = false;
				}
			}
		}
	}

	public static void fieldWritten(Object target, long value, int fieldId, boolean isStatic) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeFieldIdentifier(fieldId);
					final int objectId;
					if (!isStatic) {
						objectId = getObjectId(target);
					} else {
						objectId = ID_STATIC;
					}
					writeIIJEvent(EV_FIELDWRITE_LONG, objectId, fieldId, value);
				} finally {
					isActive = false;
				}
			}
		}
	}

	public static void fieldWritten(Object target, float value, int fieldId, boolean isStatic) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeFieldIdentifier(fieldId);
					final int objectId;
					if (!isStatic) {
						objectId = getObjectId(target);
					} else {
						objectId = ID_STATIC;
					}
					writeIIFEvent(EV_FIELDWRITE_FLOAT, objectId, fieldId, value);
				} finally {
					isActive = false;
				}
			}
		}
	}

	public static void fieldWritten(Object target, double value, int fieldId, boolean isStatic) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeFieldIdentifier(fieldId);
					final int objectId;
					if (!isStatic) {
						objectId = getObjectId(target);
					} else {
						objectId = ID_STATIC;
					}
					writeIIDEvent(EV_FIELDWRITE_DOUBLE, objectId, fieldId, value);
				} finally {
					isActive = false;
				}
			}
		}
	}

	/**
	 * Same payload and order as the object fieldRead, but the class name record is written before
	 * the field name record.
	 */
	public static void fieldWritten(Object target, Object value, int fieldId, boolean isStatic) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					final int classId;
					if (value != null) {
						final String className = value.getClass().getName();
						if (className != null) {
							if (!classNameToIdMapper.contains(className)) {
								classId = classNameToIdMapper.add(className);
							} else {
								classId = classNameToIdMapper.getId(className);
							}
							writeClassIdentifier(classId);
						} else {
							classId = IDENTIFIER_NULL;
						}
					} else {
						classId = IDENTIFIER_NULL;
					}
					writeFieldIdentifier(fieldId);
					final int objectId;
					if (!isStatic) {
						objectId = getObjectId(target);
					} else {
						objectId = ID_STATIC;
					}
					writeIIIIEvent(EV_FIELDWRITE_OBJECT, objectId, fieldId, getObjectId(value), classId);
				} finally {
					isActive = false;
				}
			}
		}
	}

	/**
	 * Records the array's id followed by typeDesc through writeUTF; an array not seen before gets
	 * its id here.
	 */
	public static void arrayCreated(Object object, String typeDesc) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeIUEvent(EV_ARRAYCREATED, getObjectId(object), typeDesc);
				} finally {
					isActive = false;
				}
			}
		}
	}

	/**
	 * Primitive arrayModified and arrayRead overloads write array id, index, then the value in its
	 * own width, with an event code per element type.
	 */
	public static void arrayModified(Object object, int index, char value) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeIICEvent(EV_ARRAYWRITE_CHAR, getObjectId(object), index, value);
				} finally {
					isActive = false;
				}
			}
		}
	}

	public static void arrayModified(Object object, int index, short value) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeIISEvent(EV_ARRAYWRITE_SHORT, getObjectId(object), index, value);
				} finally {
					isActive = false;
				}
			}
		}
	}

	public static void arrayModified(Object object, int index, long value) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeIIJEvent(EV_ARRAYWRITE_LONG, getObjectId(object), index, value);
				} finally {
					isActive = false;
				}
			}
		}
	}

	public static void arrayModified(Object object, int index, float value) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeIIFEvent(EV_ARRAYWRITE_FLOAT, getObjectId(object), index, value);
				} finally {
					isActive = false;
				}
			}
		}
	}

	public static void arrayModified(Object object, int index, double value) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeIIDEvent(EV_ARRAYWRITE_DOUBLE, getObjectId(object), index, value);
				} finally {
					isActive = false;
				}
			}
		}
	}

	/**
	 * The class id here is that of the array object, not of the stored element; a null array gives
	 * IDENTIFIER_NULL and ID_NULL. Payload order is array id, class id, index, element id, which
	 * differs from the object field records, so a reader must decode the two record kinds
	 * separately.
	 */
	public static void arrayModified(Object object, int index, Object value) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					final int classId;
					if (object != null) {
						final String className = object.getClass().getName();
						if (className != null) {
							if (!classNameToIdMapper.contains(className)) {
								classId = classNameToIdMapper.add(className);
							} else {
								classId = classNameToIdMapper.getId(className);
							}
							writeClassIdentifier(classId);
						} else {
							classId = IDENTIFIER_NULL;
						}
					} else {
						classId = IDENTIFIER_NULL;
					}
					writeIIIIEvent(EV_ARRAYWRITE_OBJECT, getObjectId(object), classId,
							index, getObjectId(value));
				} finally {
					isActive = false;
				}
			}
		}
	}

	public static void arrayModified(Object object, int index, int value) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeIIIEvent(EV_ARRAYWRITE_INT, getObjectId(object), index, value);
				} finally {
					isActive = false;
				}
			}
		}
	}

	public static void arrayModified(Object object, int index, byte value) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeIIBEvent(EV_ARRAYWRITE_BYTE, getObjectId(object), index, value);
				} finally {
					isActive = false;
				}
			}
		}
	}

	public static void arrayRead(Object object, int index, char value) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeIICEvent(EV_ARRAYREAD_CHAR, getObjectId(object), index, value);
				} finally {
					isActive = false;
				}
			}
		}
	}

	public static void arrayRead(Object object, int index, short value) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeIISEvent(EV_ARRAYREAD_SHORT, getObjectId(object), index, value);
				} finally {
					isActive = false;
				}
			}
		}
	}

	public static void arrayRead(Object object, int index, long value) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeIIJEvent(EV_ARRAYREAD_LONG, getObjectId(object), index, value);
				} finally {
					isActive = false;
				}
			}
		}
	}

	public static void arrayRead(Object object, int index, float value) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeIIFEvent(EV_ARRAYREAD_FLOAT, getObjectId(object), index, value);
				} finally {
					isActive = false;
				}
			}
		}
	}

	public static void arrayRead(Object object, int index, double value) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeIIDEvent(EV_ARRAYREAD_DOUBLE, getObjectId(object), index, value);
				} finally {
					isActive = false;
				}
			}
		}
	}

	/**
	 * Same layout and class-id rule as the object arrayModified, under the array-read event code.
	 */
	public static void arrayRead(Object object, int index, Object value) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					final int classId;
					if (object != null) {
						final String className = object.getClass().getName();
						if (className != null) {
							if (!classNameToIdMapper.contains(className)) {
								classId = classNameToIdMapper.add(className);
							} else {
								classId = classNameToIdMapper.getId(className);
							}
							writeClassIdentifier(classId);
						} else {
							classId = IDENTIFIER_NULL;
						}
					} else {
						classId = IDENTIFIER_NULL;
					}
					writeIIIIEvent(EV_ARRAYREAD_OBJECT, getObjectId(object), classId,
							index, getObjectId(value));
				} finally {
					isActive = false;
				}
			}
		}
	}

	/**
	 * Records only the line number after the thread id.
	 */
	public static void lineNumberPassed(int lineNumber) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeIEvent(EV_LINENUMBER, lineNumber);
				} finally {
					isActive = false;
				}
			}
		}
	}

	public static void arrayRead(Object object, int index, int value) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeIIIEvent(EV_ARRAYREAD_INT, getObjectId(object), index, value);
				} finally {
					isActive = false;
				}
			}
		}
	}

	public static void arrayRead(Object object, int index, byte value) {
		synchronized (lock) {
			if (!isActive) {
				try {
					isActive = true;
					writeIIBEvent(EV_ARRAYREAD_BYTE, getObjectId(object), index, value);
				} finally {
					isActive = false;
				}
			}
		}
	}

	/**
	 * Each queued id becomes a purge record of event byte and id only, with no thread id, unlike
	 * every other record. The queue is then emptied. Callers hold the lock, so the listener can't
	 * add to the queue while it is being written.
	 */
	private static void writePurgedObjects() throws IOException {
		if (!objectsToPurge.isEmpty()) {
			for (int i = 0; i < objectsToPurge.size(); i++) {
				dos.writeByte(EV_PURGE);
				dos.writeInt(objectsToPurge.get(i));
			}
			objectsToPurge.clear();
		}
	}

	/**
	 * Returns this thread's claim map, creating and storing an empty one on first use. Callers
	 * hold the lock, which guards the outer map.
	 */
	private static HashMap<String, Integer> getOrCreateClaimedIds(final int threadId) {
		HashMap<String, Integer> result = threadIdToClaimedIdsMap.get(threadId);
		if (result == null) {
			result = new HashMap<String, Integer>();
			threadIdToClaimedIdsMap.put(threadId, result);
		}
		return result;
	}

	/**
	 * Holding the lock makes the hook wait for any record being written. isActive is never reset
	 * afterwards, so event methods called during the rest of shutdown return at once. If flush or
	 * close throws, the error is printed and dos stays set.
	 */
	private static class ShutdownThread implements Runnable {
		public void run() {
			synchronized (lock) {
				isActive = true;
				try {
					if (dos != null) {
						dos.flush();
						dos.close();
						dos = null;
					}
				} catch (IOException e) {
					System.out
					.println("An exception occured finalizing trace output stream.");
					e.printStackTrace(System.out);
				}
			}
		}
	}

	/**
	 * Event writers share one layout: queued purges, the event byte, the writing thread's id, then
	 * the arguments in parameter order. Any IOException prints the cause and ends the JVM with
	 * status -5.
	 */
	private static void writeEvent(byte eventId) {
		if (dos != null) {
			synchronized (lock) {
				try {
					writePurgedObjects();
					dos.writeByte(eventId);
					dos.writeInt(getObjectId(Thread.currentThread()));
				} catch (IOException e) {
					System.out.println("An exception occured writing to the trace.");
					System.out.println(e);
					e.printStackTrace(System.out);
					System.exit(-5);
				}
			}
		}
	}

	/**
	 * One int after the thread id: method ends, call sites, line numbers, finalization, and object
	 * and int returns.
	 */
	private static void writeIEvent(byte eventId, int one) {
		if (dos != null) {
			synchronized (lock) {
				try {
					writePurgedObjects();
					dos.writeByte(eventId);
					dos.writeInt(getObjectId(Thread.currentThread()));
					dos.writeInt(one);
				} catch (IOException e) {
					System.out.println("An exception occured writing to the trace.");
					System.out.println(e);
					e.printStackTrace(System.out);
					System.exit(-5);
				}
			}
		}
	}

	/**
	 * Long returns.
	 */
	private static void writeJEvent(byte eventId, long one) {
		if (dos != null) {
			synchronized (lock) {
				try {
					writePurgedObjects();
					dos.writeByte(eventId);
					dos.writeInt(getObjectId(Thread.currentThread()));
					dos.writeLong(one);
				} catch (IOException e) {
					System.out.println("An exception occured writing to the trace.");
					System.out.println(e);
					e.printStackTrace(System.out);
					System.exit(-5);
				}
			}
		}
	}

	/**
	 * Float returns.
	 */
	private static void writeFEvent(byte eventId, float one) {
		if (dos != null) {
			synchronized (lock) {
				try {
					writePurgedObjects();
					dos.writeByte(eventId);
					dos.writeInt(getObjectId(Thread.currentThread()));
					dos.writeFloat(one);
				} catch (IOException e) {
					System.out.println("An exception occured writing to the trace.");
					System.out.println(e);
					e.printStackTrace(System.out);
					System.exit(-5);
				}
			}
		}
	}

	private static void writeBEvent(byte eventId, byte one) {
		if (dos != null) {
			synchronized (lock) {
				try {
					writePurgedObjects();
					dos.writeByte(eventId);
					dos.writeInt(getObjectId(Thread.currentThread()));
					dos.writeByte(one);
				} catch (IOException e) {
					System.out.println("An exception occured writing to the trace.");
					System.out.println(e);
					e.printStackTrace(System.out);
					System.exit(-5);
				}
			}
		}
	}

	private static void writeZEvent(byte eventId, boolean one) {
		if (dos != null) {
			synchronized (lock) {
				try {
					writePurgedObjects();
					dos.writeByte(eventId);
					dos.writeInt(getObjectId(Thread.currentThread()));
					dos.writeBoolean(one);
				} catch (IOException e) {
					System.out.println("An exception occured writing to the trace.");
					System.out.println(e);
					e.printStackTrace(System.out);
					System.exit(-5);
				}
			}
		}
	}

	private static void writeSEvent(byte eventId, short one) {
		if (dos != null) {
			synchronized (lock) {
				try {
					writePurgedObjects();
					dos.writeByte(eventId);
					dos.writeInt(getObjectId(Thread.currentThread()));
					dos.writeShort(one);
				} catch (IOException e) {
					System.out.println("An exception occured writing to the trace.");
					System.out.println(e);
					e.printStackTrace(System.out);
					System.exit(-5);
				}
			}
		}
	}

	private static void writeCEvent(byte eventId, char one) {
		if (dos != null) {
			synchronized (lock) {
				try {
					writePurgedObjects();
					dos.writeByte(eventId);
					dos.writeInt(getObjectId(Thread.currentThread()));
					dos.writeChar(one);
				} catch (IOException e) {
					System.out.println("An exception occured writing to the trace.");
					System.out.println(e);
					e.printStackTrace(System.out);
					System.exit(-5);
				}
			}
		}
	}

	/**
	 * Double returns.
	 */
	private static void writeDEvent(byte eventId, double one) {
		if (dos != null) {
			synchronized (lock) {
				try {
					writePurgedObjects();
					dos.writeByte(eventId);
					dos.writeInt(getObjectId(Thread.currentThread()));
					dos.writeDouble(one);
				} catch (IOException e) {
					System.out.println("An exception occured writing to the trace.");
					System.out.println(e);
					e.printStackTrace(System.out);
					System.exit(-5);
				}
			}
		}
	}

	private static void writeUEvent(byte eventId, String one) {
		if (dos != null) {
			synchronized (lock) {
				try {
					writePurgedObjects();
					dos.writeByte(eventId);
					dos.writeInt(getObjectId(Thread.currentThread()));
					dos.writeUTF(one);
				} catch (IOException e) {
					System.out.println("An exception occured writing to the trace.");
					System.out.println(e);
					e.printStackTrace(System.out);
					System.exit(-5);
				}
			}
		}
	}

	/**
	 * Two ints: method starts (method id, receiver id), astore records, and int and object
	 * parameters.
	 */
	private static void writeIIEvent(byte eventId, int one, int two) {
		if (dos != null) {
			synchronized (lock) {
				try {
					writePurgedObjects();
					dos.writeByte(eventId);
					dos.writeInt(getObjectId(Thread.currentThread()));
					dos.writeInt(one);
					dos.writeInt(two);
				} catch (IOException e) {
					System.out.println("An exception occured writing to the trace.");
					System.out.println(e);
					e.printStackTrace(System.out);
					System.exit(-5);
				}
			}
		}
	}

	/**
	 * Short parameters: parameter id then the short.
	 */
	private static void writeISEvent(byte eventId, int one, short two) {
		if (dos != null) {
			synchronized (lock) {
				try {
					writePurgedObjects();
					dos.writeByte(eventId);
					dos.writeInt(getObjectId(Thread.currentThread()));
					dos.writeInt(one);
					dos.writeShort(two);
				} catch (IOException e) {
					System.out.println("An exception occured writing to the trace.");
					System.out.println(e);
					e.printStackTrace(System.out);
					System.exit(-5);
				}
			}
		}
	}

	/**
	 * Char parameters: parameter id then the char.
	 */
	private static void writeICEvent(byte eventId, int one, char two) {
		if (dos != null) {
			synchronized (lock) {
				try {
					writePurgedObjects();
					dos.writeByte(eventId);
					dos.writeInt(getObjectId(Thread.currentThread()));
					dos.writeInt(one);
					dos.writeChar(two);
				} catch (IOException e) {
					System.out.println("An exception occured writing to the trace.");
					System.out.println(e);
					e.printStackTrace(System.out);
					System.exit(-5);
				}
			}
		}
	}

	/**
	 * Byte parameters: parameter id then the byte.
	 */
	private static void writeIBEvent(byte eventId, int one, byte two) {
		if (dos != null) {
			synchronized (lock) {
				try {
					writePurgedObjects();
					dos.writeByte(eventId);
					dos.writeInt(getObjectId(Thread.currentThread()));
					dos.writeInt(one);
					dos.writeByte(two);
				} catch (IOException e) {
					System.out.println("An exception occured writing to the trace.");
					System.out.println(e);
					e.printStackTrace(System.out);
					System.exit(-5);
				}
			}
		}
	}

	/**
	 * Boolean parameters: parameter id then the boolean.
	 */
	private static void writeIZEvent(byte eventId, int one, boolean two) {
		if (dos != null) {
			synchronized (lock) {
				try {
					writePurgedObjects();
					dos.writeByte(eventId);
					dos.writeInt(getObjectId(Thread.currentThread()));
					dos.writeInt(one);
					dos.writeBoolean(two);
				} catch (IOException e) {
					System.out.println("An exception occured writing to the trace.");
					System.out.println(e);
					e.printStackTrace(System.out);
					System.exit(-5);
				}
			}
		}
	}

	/**
	 * Float parameters: parameter id then the float.
	 */
	private static void writeIFEvent(byte eventId, int one, float two) {
		if (dos != null) {
			synchronized (lock) {
				try {
					writePurgedObjects();
					dos.writeByte(eventId);
					dos.writeInt(getObjectId(Thread.currentThread()));
					dos.writeInt(one);
					dos.writeFloat(two);
				} catch (IOException e) {
					System.out.println("An exception occured writing to the trace.");
					System.out.println(e);
					e.printStackTrace(System.out);
					System.exit(-5);
				}
			}
		}
	}

	/**
	 * Double parameters: parameter id then the double.
	 */
	private static void writeIDEvent(byte eventId, int one, double two) {
		if (dos != null) {
			synchronized (lock) {
				try {
					writePurgedObjects();
					dos.writeByte(eventId);
					dos.writeInt(getObjectId(Thread.currentThread()));
					dos.writeInt(one);
					dos.writeDouble(two);
				} catch (IOException e) {
					System.out.println("An exception occured writing to the trace.");
					System.out.println(e);
					e.printStackTrace(System.out);
					System.exit(-5);
				}
			}
		}
	}

	/**
	 * Long parameters: parameter id then the long.
	 */
	private static void writeIJEvent(byte eventId, int one, long two) {
		if (dos != null) {
			synchronized (lock) {
				try {
					writePurgedObjects();
					dos.writeByte(eventId);
					dos.writeInt(getObjectId(Thread.currentThread()));
					dos.writeInt(one);
					dos.writeLong(two);
				} catch (IOException e) {
					System.out.println("An exception occured writing to the trace.");
					System.out.println(e);
					e.printStackTrace(System.out);
					System.exit(-5);
				}
			}
		}
	}

	/**
	 * Exceptional method ends and array creation: an int, then a string through writeUTF.
	 */
	private static void writeIUEvent(byte eventId, int one, String two) {
		if (dos != null) {
			synchronized (lock) {
				try {
					writePurgedObjects();
					dos.writeByte(eventId);
					dos.writeInt(getObjectId(Thread.currentThread()));
					dos.writeInt(one);
					dos.writeUTF(two);
				} catch (IOException e) {
					System.out.println("An exception occured writing to the trace.");
					System.out.println(e);
					e.printStackTrace(System.out);
					System.exit(-5);
				}
			}
		}
	}

	/**
	 * Three ints: object creation, int field reads and writes, and int array reads and writes.
	 */
	private static void writeIIIEvent(byte eventId, int one, int two, int three) {
		if (dos != null) {
			synchronized (lock) {
				try {
					writePurgedObjects();
					dos.writeByte(eventId);
					dos.writeInt(getObjectId(Thread.currentThread()));
					dos.writeInt(one);
					dos.writeInt(two);
					dos.writeInt(three);
				} catch (IOException e) {
					System.out.println("An exception occured writing to the trace.");
					System.out.println(e);
					e.printStackTrace(System.out);
					System.exit(-5);
				}
			}
		}
	}

	/**
	 * Short field and array events: two ints then the short.
	 */
	private static void writeIISEvent(byte eventId, int one, int two, short three) {
		if (dos != null) {
			synchronized (lock) {
				try {
					writePurgedObjects();
					dos.writeByte(eventId);
					dos.writeInt(getObjectId(Thread.currentThread()));
					dos.writeInt(one);
					dos.writeInt(two);
					dos.writeShort(three);
				} catch (IOException e) {
					System.out.println("An exception occured writing to the trace.");
					System.out.println(e);
					e.printStackTrace(System.out);
					System.exit(-5);
				}
			}
		}
	}

	/**
	 * Char field and array events: two ints then the char.
	 */
	private static void writeIICEvent(byte eventId, int one, int two, char three) {
		if (dos != null) {
			synchronized (lock) {
				try {
					writePurgedObjects();
					dos.writeByte(eventId);
					dos.writeInt(getObjectId(Thread.currentThread()));
					dos.writeInt(one);
					dos.writeInt(two);
					dos.writeChar(three);
				} catch (IOException e) {
					System.out.println("An exception occured writing to the trace.");
					System.out.println(e);
					e.printStackTrace(System.out);
					System.exit(-5);
				}
			}
		}
	}

	/**
	 * Byte field and array events: two ints then the byte.
	 */
	private static void writeIIBEvent(byte eventId, int one, int two, byte three) {
		if (dos != null) {
			synchronized (lock) {
				try {
					writePurgedObjects();
					dos.writeByte(eventId);
					dos.writeInt(getObjectId(Thread.currentThread()));
					dos.writeInt(one);
					dos.writeInt(two);
					dos.writeByte(three);
				} catch (IOException e) {
					System.out.println("An exception occured writing to the trace.");
					System.out.println(e);
					e.printStackTrace(System.out);
					System.exit(-5);
				}
			}
		}
	}

	/**
	 * Boolean field reads and writes: two ints then the boolean.
	 */
	private static void writeIIZEvent(byte eventId, int one, int two, boolean three) {
		if (dos != null) {
			synchronized (lock) {
				try {
					writePurgedObjects();
					dos.writeByte(eventId);
					dos.writeInt(getObjectId(Thread.currentThread()));
					dos.writeInt(one);
					dos.writeInt(two);
					dos.writeBoolean(three);
				} catch (IOException e) {
					System.out.println("An exception occured writing to the trace.");
					System.out.println(e);
					e.printStackTrace(System.out);
					System.exit(-5);
				}
			}
		}
	}

	/**
	 * Float field and array events: two ints then the float.
	 */
	private static void writeIIFEvent(byte eventId, int one, int two, float three) {
		if (dos != null) {
			synchronized (lock) {
				try {
					writePurgedObjects();
					dos.writeByte(eventId);
					dos.writeInt(getObjectId(Thread.currentThread()));
					dos.writeInt(one);
					dos.writeInt(two);
					dos.writeFloat(three);
				} catch (IOException e) {
					System.out.println("An exception occured writing to the trace.");
					System.out.println(e);
					e.printStackTrace(System.out);
					System.exit(-5);
				}
			}
		}
	}

	/**
	 * Double field and array events: two ints then the double.
	 */
	private static void writeIIDEvent(byte eventId, int one, int two, double three) {
		if (dos != null) {
			synchronized (lock) {
				try {
					writePurgedObjects();
					dos.writeByte(eventId);
					dos.writeInt(getObjectId(Thread.currentThread()));
					dos.writeInt(one);
					dos.writeInt(two);
					dos.writeDouble(three);
				} catch (IOException e) {
					System.out.println("An exception occured writing to the trace.");
					System.out.println(e);
					e.printStackTrace(System.out);
					System.exit(-5);
				}
			}
		}
	}

	/**
	 * Long field and array events: two ints then the long.
	 */
	private static void writeIIJEvent(byte eventId, int one, int two, long three) {
		if (dos != null) {
			synchronized (lock) {
				try {
					writePurgedObjects();
					dos.writeByte(eventId);
					dos.writeInt(getObjectId(Thread.currentThread()));
					dos.writeInt(one);
					dos.writeInt(two);
					dos.writeLong(three);
				} catch (IOException e) {
					System.out.println("An exception occured writing to the trace.");
					System.out.println(e);
					e.printStackTrace(System.out);
					System.exit(-5);
				}
			}
		}
	}

	/**
	 * Four ints for object field and array events; what each position holds depends on the caller,
	 * as the field and array methods above show.
	 */
	private static void writeIIIIEvent(byte eventId, int one, int two, int three, int four) {
		if (dos != null) {
			synchronized (lock) {
				try {
					writePurgedObjects();
					dos.writeByte(eventId);
					dos.writeInt(getObjectId(Thread.currentThread()));
					dos.writeInt(one);
					dos.writeInt(two);
					dos.writeInt(three);
					dos.writeInt(four);
				} catch (IOException e) {
					System.out.println("An exception occured writing to the trace.");
					System.out.println(e);
					e.printStackTrace(System.out);
					System.exit(-5);
				}
			}
		}
	}

}
