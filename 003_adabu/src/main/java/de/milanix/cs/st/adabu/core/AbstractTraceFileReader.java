/*
 * Decodes a binary event trace record by record: readTrace reads each tag and readRecord either
 * fills a name table or calls a protected hook, then handleTraceEnd runs once the stream is
 * exhausted. Name records fill the method, field and class maps that later records look up by id,
 * so a name must precede its first use. A call site record parks an id per thread that the next
 * method start takes. Subclasses override the empty hooks; overrides of the method start or end
 * hooks must call super to keep the stacks that getActiveMethod and methodEnd rely on.
 */
package de.milanix.cs.st.adabu.core;

import de.milanix.cs.st.adabu.util.asm.FieldIdentifier;
import de.milanix.cs.st.adabu.util.asm.MethodIdentifier;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Reads a trace file written by java.lang.adabu.Tracer and hands every record to a handle... hook.
 * A record is a tag byte, the id of the writing thread (except for purges) and the payload, all in
 * DataOutput encoding. The reader resolves method, field and class ids through the name records,
 * and keeps one call stack per thread: a method start pushes a frame, a method end of either kind
 * pops one. A trace cut off inside a record ends like a complete one.
 */
public abstract class AbstractTraceFileReader {

	private static Logger logger = Logger.getLogger(AbstractTraceFileReader.class);

	/** Class id written by the Tracer when there is no class to name. */
	private static final int IDENTIFIER_NULL = -4;

	/**
	 * The file readTrace() reads; readTrace(File) reads another file into the same maps and
	 * stacks.
	 */
	protected File traceFile;

	/**
	 * Filled lazily by getOrCreateMethodStackForThread and never cleared, so stacks carry over
	 * between readTrace calls.
	 */
	protected HashMap<Integer, CallStack> threadIdToCallStackMap = new HashMap<Integer, CallStack>();

	/**
	 * Filled by tag 2 records; a later record with the same id replaces the entry.
	 */
	private HashMap<Integer, MethodIdentifier> methodIdToIdentifierMap = new HashMap<Integer, MethodIdentifier>();

	private HashMap<Integer, FieldIdentifier> fieldIdToIdentifierMap = new HashMap<Integer, FieldIdentifier>();

	/**
	 * Filled by tag 4 records; a missing id yields null through className, not an error.
	 */
	private HashMap<Integer, String> classIdToNameMap = new HashMap<Integer, String>();

	/** Per thread, the call site announced for the next method start. */
	private HashMap<Integer, Integer> threadIdToCallSiteMap = new HashMap<Integer, Integer>();

	public AbstractTraceFileReader(File traceFile) {
		this.traceFile = traceFile;
	}

	public void readTrace() throws IOException {
		readTrace(traceFile);
	}

	public void readTrace(File file) throws IOException {
		// A 64 KiB buffer (1 << 16) keeps the many small reads from going to the file one by one.
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file), 1 << 16));
		long recordNumber = 0;
		try {
			int tag;
			// read() returns -1 only at an end between records, which ends the loop normally.
			while ((tag = in.read()) != -1) {
				try {
					readRecord(tag, in);
				} catch (EOFException exception) {
					logger.warn("Trace " + file + " ends inside record " + recordNumber + " (tag " + tag + ").");
					break;
				} catch (IOException exception) {
					throw new IOException("Trace " + file + ", record " + recordNumber + ": " + exception.getMessage(), exception);
				}
				// Records count from 0 and name records count too, so a reported number is the
				// index of the failing record.
				recordNumber++;
			}
		} finally {
			in.close();
		}
		handleTraceEnd();
	}

	private void readRecord(int tag, DataInputStream in) throws IOException {
		// A purge carries only an object id; reading a thread id here would shift every following
		// record by four bytes.
		if (tag == 48) { // EV_PURGE, the only record without a thread id
			handlePurgeEvent(in.readInt());
			return;
		}
		Integer threadId = in.readInt();
		switch (tag) {
		// Java evaluates arguments left to right, so the order of the read calls in each case is
		// the order of fields in the record; moving one reads the stream wrongly from then on.
		case 1: handleFinalizedEvent(threadId, in.readInt()); break;
		// Name records only fill tables; no hook sees them.
		case 2: methodIdToIdentifierMap.put(in.readInt(), MethodIdentifier.parseFromIdentifier(in.readUTF())); break;
		case 3: fieldIdToIdentifierMap.put(in.readInt(), FieldIdentifier.parseIdentifierFromString(in.readUTF())); break;
		case 4: classIdToNameMap.put(in.readInt(), in.readUTF()); break;
		// Method start: method id, then receiver id, which is -2 for a static call.
		case 5: handleMethodStartEvent(threadId, method(in.readInt()), in.readInt()); break;
		// Normal end: only the method id, and methodEnd gets null as exception class.
		case 6: methodEnd(threadId, method(in.readInt()), null); break;
		// Produces no event; the id waits for this thread's next method start, and a second call
		// site record before that start replaces the first.
		case 7: threadIdToCallSiteMap.put(threadId, in.readInt()); break;
		case 8: handleFieldWriteBooleanEvent(threadId, in.readInt(), field(in.readInt()), in.readBoolean()); break;
		case 9: handleFieldWriteByteEvent(threadId, in.readInt(), field(in.readInt()), in.readByte()); break;
		case 10: handleFieldWriteShortEvent(threadId, in.readInt(), field(in.readInt()), in.readShort()); break;
		case 11: handleFieldWriteCharEvent(threadId, in.readInt(), field(in.readInt()), in.readChar()); break;
		case 12: handleFieldWriteIntEvent(threadId, in.readInt(), field(in.readInt()), in.readInt()); break;
		case 13: handleFieldWriteLongEvent(threadId, in.readInt(), field(in.readInt()), in.readLong()); break;
		case 14: handleFieldWriteFloatEvent(threadId, in.readInt(), field(in.readInt()), in.readFloat()); break;
		case 15: handleFieldWriteDoubleEvent(threadId, in.readInt(), field(in.readInt()), in.readDouble()); break;
		// Object field write: target id, field id, value id, then the value's class id, which
		// className turns into null for IDENTIFIER_NULL.
		case 16: handleFieldWriteObjectEvent(threadId, in.readInt(), field(in.readInt()), in.readInt(), className(in.readInt())); break;
		case 17: handleObjectParameterPassedEvent(threadId, in.readInt(), in.readInt()); break;
		// Object creation: new object id, class id, then site id.
		case 18: handleObjectCreatedEvent(threadId, in.readInt(), className(in.readInt()), in.readInt()); break;
		case 19: handleObjectReturnedEvent(threadId, in.readInt()); break;
		case 20: handleArrayCreatedEvent(threadId, in.readInt(), in.readUTF()); break;
		case 21: handleArrayReadByteEvent(threadId, in.readInt(), in.readInt(), in.readByte()); break;
		case 22: handleArrayReadShortEvent(threadId, in.readInt(), in.readInt(), in.readShort()); break;
		case 23: handleArrayReadCharEvent(threadId, in.readInt(), in.readInt(), in.readChar()); break;
		case 24: handleArrayReadIntEvent(threadId, in.readInt(), in.readInt(), in.readInt()); break;
		case 25: handleArrayReadLongEvent(threadId, in.readInt(), in.readInt(), in.readLong()); break;
		case 26: handleArrayReadFloatEvent(threadId, in.readInt(), in.readInt(), in.readFloat()); break;
		case 27: handleArrayReadDoubleEvent(threadId, in.readInt(), in.readInt(), in.readDouble()); break;
		case 28: { // EV_ARRAYREAD_OBJECT: array id, array class id, index, value id
			int arrayId = in.readInt();
			String arrayClassName = className(in.readInt());
			int index = in.readInt();
			// The hook takes the index before the value and the class name last, unlike the wire
			// order, so the fields are read into locals first.
			handleArrayReadObjectEvent(threadId, arrayId, index, in.readInt(), arrayClassName);
			break;
		}
		case 29: handleArrayWriteByteEvent(threadId, in.readInt(), in.readInt(), in.readByte()); break;
		case 30: handleArrayWriteShortEvent(threadId, in.readInt(), in.readInt(), in.readShort()); break;
		case 31: handleArrayWriteCharEvent(threadId, in.readInt(), in.readInt(), in.readChar()); break;
		case 32: handleArrayWriteIntEvent(threadId, in.readInt(), in.readInt(), in.readInt()); break;
		case 33: handleArrayWriteLongEvent(threadId, in.readInt(), in.readInt(), in.readLong()); break;
		case 34: handleArrayWriteFloatEvent(threadId, in.readInt(), in.readInt(), in.readFloat()); break;
		case 35: handleArrayWriteDoubleEvent(threadId, in.readInt(), in.readInt(), in.readDouble()); break;
		case 36: { // EV_ARRAYWRITE_OBJECT: same order as 28
			int arrayId = in.readInt();
			String arrayClassName = className(in.readInt());
			int index = in.readInt();
			handleArrayWriteObjectEvent(threadId, arrayId, index, in.readInt(), arrayClassName);
			break;
		}
		// Exceptional end: method id, then the exception's class name as a UTF string.
		case 37: methodEnd(threadId, method(in.readInt()), in.readUTF()); break;
		// Both values are read only to stay aligned; no hook receives them.
		case 38: in.readInt(); in.readInt(); break; // EV_ASTORE: object id, site id
		case 39: handleFieldReadBooleanEvent(threadId, in.readInt(), field(in.readInt()), in.readBoolean()); break;
		case 40: handleFieldReadByteEvent(threadId, in.readInt(), field(in.readInt()), in.readByte()); break;
		case 41: handleFieldReadShortEvent(threadId, in.readInt(), field(in.readInt()), in.readShort()); break;
		case 42: handleFieldReadCharEvent(threadId, in.readInt(), field(in.readInt()), in.readChar()); break;
		case 43: handleFieldReadIntEvent(threadId, in.readInt(), field(in.readInt()), in.readInt()); break;
		case 44: handleFieldReadLongEvent(threadId, in.readInt(), field(in.readInt()), in.readLong()); break;
		case 45: handleFieldReadFloatEvent(threadId, in.readInt(), field(in.readInt()), in.readFloat()); break;
		case 46: handleFieldReadDoubleEvent(threadId, in.readInt(), field(in.readInt()), in.readDouble()); break;
		case 47: handleFieldReadObjectEvent(threadId, in.readInt(), field(in.readInt()), in.readInt(), className(in.readInt())); break;
		case 49: handleBooleanParameterPassedEvent(threadId, in.readInt(), in.readBoolean()); break;
		case 50: handleByteParameterPassedEvent(threadId, in.readInt(), in.readByte()); break;
		case 51: handleShortParameterPassedEvent(threadId, in.readInt(), in.readShort()); break;
		case 52: handleCharParameterPassedEvent(threadId, in.readInt(), in.readChar()); break;
		case 53: handleIntParameterPassedEvent(threadId, in.readInt(), in.readInt()); break;
		case 54: handleLongParameterPassedEvent(threadId, in.readInt(), in.readLong()); break;
		case 55: handleFloatParameterPassedEvent(threadId, in.readInt(), in.readFloat()); break;
		case 56: handleDoubleParameterPassedEvent(threadId, in.readInt(), in.readDouble()); break;
		case 57: handleIntegerReturnedEvent(threadId, in.readInt()); break;
		case 58: handleFloatReturnedEvent(threadId, in.readFloat()); break;
		case 59: handleLongReturnedEvent(threadId, in.readLong()); break;
		case 60: handleDoubleReturnedEvent(threadId, in.readDouble()); break;
		case 61: handleVoidReturnedEvent(threadId); break;
		case 62: in.readInt(); break; // EV_LINENUMBER
		default:
			// An unknown tag cannot be skipped, since each record's length is known only from its
			// tag; readTrace adds the record index to this message.
			throw new IOException("Unknown record tag " + tag);
		}
	}

	/**
	 * A method end on a thread without an active method has lost its start (the Tracer drops
	 * re-entrant calls); it is skipped.
	 */
	private void methodEnd(Integer threadId, MethodIdentifier identifier, String exceptionClass) {
		// Checking first means handleMethodEndEvent is reached only when there is a frame to pop.
		if (getActiveMethod(threadId) == null) {
			logger.debug("Skipping end of " + identifier + " on thread " + threadId + " without active method.");
		} else {
			handleMethodEndEvent(threadId, identifier, exceptionClass);
		}
	}

	/**
	 * An unknown id raises IOException, which readTrace reports with the record index.
	 */
	private MethodIdentifier method(int methodId) throws IOException {
		MethodIdentifier result = methodIdToIdentifierMap.get(methodId);
		if (result == null) {
			throw new IOException("No method name for id " + methodId);
		}
		return result;
	}

	private FieldIdentifier field(int fieldId) throws IOException {
		FieldIdentifier result = fieldIdToIdentifierMap.get(fieldId);
		if (result == null) {
			throw new IOException("No field name for id " + fieldId);
		}
		return result;
	}

	private String className(int classId) {
		// IDENTIFIER_NULL maps to null without a lookup; an id with no name record also gives
		// null.
		return classId == IDENTIFIER_NULL ? null : classIdToNameMap.get(classId);
	}

	/**
	 * Creates an empty stack the first time a thread id is seen, so a start on a new thread needs
	 * no setup.
	 */
	protected CallStack getOrCreateMethodStackForThread(Integer threadId) {
		CallStack result = threadIdToCallStackMap.get(threadId);
		if (result == null) {
			result = new CallStack(threadId);
			threadIdToCallStackMap.put(threadId, result);
		}
		return result;
	}

	/** The top frame of the thread's call stack, or null if there is none. */
	protected InvokedMethod getActiveMethod(Integer threadId) {
		CallStack callStack = threadIdToCallStackMap.get(threadId);
		return callStack == null ? null : callStack.peek();
	}

	/** True for a null id and for the sentinels ID_NULL (-3) and ID_STATIC (-2). */
	protected boolean isNull(Integer objectId) {
		// Compares int values, not Integer references, so boxed ids outside the small-value cache
		// still match the sentinels.
		return objectId == null || objectId.intValue() == -3 || objectId.intValue() == -2;
	}

	/** Pushes the new frame; it takes the call site announced last on this thread. */
	protected void handleMethodStartEvent(Integer threadId, MethodIdentifier identifier, int thisObjectId) {
		// remove makes an announced site apply to one start only; a start without one gets -1.
		Integer callSiteId = threadIdToCallSiteMap.remove(threadId);
		getOrCreateMethodStackForThread(threadId).push(
				new InvokedMethod(identifier, thisObjectId, callSiteId == null ? -1 : callSiteId));
	}

	/** Pops the ending frame, for a normal end (exceptionClass null) as for an exceptional one. */
	protected void handleMethodEndEvent(Integer threadId, MethodIdentifier identifier, String exceptionClass) {
		// The popped frame is taken as the ending method; a mismatch is only logged and the frame
		// stays popped, so the stack depth follows the number of ends.
		InvokedMethod ended = getOrCreateMethodStackForThread(threadId).pop();
		if (!ended.getIdentifier().equals(identifier)) {
			logger.debug("End of " + identifier + " pops frame of " + ended.getIdentifier());
		}
	}

	/**
	 * Hooks default to doing nothing; a subclass overrides only the records it needs.
	 */
	protected void handleObjectCreatedEvent(Integer threadId, Integer newObjectId, String className, int newSiteId) {
	}

	protected void handleArrayCreatedEvent(Integer threadId, int newArrayId, String typeDesc) {
	}

	protected void handleFinalizedEvent(Integer threadId, Integer objectId) {
	}

	protected void handlePurgeEvent(Integer objectId) {
	}

	/** No record leads here; kept for subclasses that learn of fields by other means. */
	protected void handleHasField(Integer objectId, FieldIdentifier fieldIdentifier) {
	}

	/**
	 * Called once after a full or cut-off read, with the stream already closed; an IOException
	 * thrown here passes out of readTrace.
	 */
	protected void handleTraceEnd() throws IOException {
	}

	protected void handleObjectParameterPassedEvent(Integer threadId, int parameterId, int value) {
	}

	protected void handleBooleanParameterPassedEvent(Integer threadId, int parameterId, boolean value) {
	}

	protected void handleByteParameterPassedEvent(Integer threadId, int parameterId, byte value) {
	}

	protected void handleShortParameterPassedEvent(Integer threadId, int parameterId, short value) {
	}

	protected void handleCharParameterPassedEvent(Integer threadId, int parameterId, char value) {
	}

	protected void handleIntParameterPassedEvent(Integer threadId, int parameterId, int value) {
	}

	protected void handleLongParameterPassedEvent(Integer threadId, int parameterId, long value) {
	}

	protected void handleFloatParameterPassedEvent(Integer threadId, int parameterId, float value) {
	}

	protected void handleDoubleParameterPassedEvent(Integer threadId, int parameterId, double value) {
	}

	protected void handleFieldWriteBooleanEvent(Integer threadId, Integer targetObjectId, FieldIdentifier identifier, boolean value) {
	}

	protected void handleFieldWriteByteEvent(Integer threadId, Integer targetObjectId, FieldIdentifier identifier, byte value) {
	}

	protected void handleFieldWriteShortEvent(Integer threadId, Integer targetObjectId, FieldIdentifier identifier, short value) {
	}

	protected void handleFieldWriteCharEvent(Integer threadId, Integer targetObjectId, FieldIdentifier identifier, char value) {
	}

	protected void handleFieldWriteIntEvent(Integer threadId, Integer targetObjectId, FieldIdentifier identifier, int value) {
	}

	protected void handleFieldWriteLongEvent(Integer threadId, Integer targetObjectId, FieldIdentifier identifier, long value) {
	}

	protected void handleFieldWriteFloatEvent(Integer threadId, Integer targetObjectId, FieldIdentifier identifier, float value) {
	}

	protected void handleFieldWriteDoubleEvent(Integer threadId, Integer targetObjectId, FieldIdentifier identifier, double value) {
	}

	/** className is the value's class, null for a null value. */
	protected void handleFieldWriteObjectEvent(Integer threadId, Integer targetObjectId, FieldIdentifier identifier, int value, String className) {
	}

	protected void handleFieldReadBooleanEvent(Integer threadId, Integer targetObjectId, FieldIdentifier identifier, boolean value) {
	}

	protected void handleFieldReadByteEvent(Integer threadId, Integer targetObjectId, FieldIdentifier identifier, byte value) {
	}

	protected void handleFieldReadShortEvent(Integer threadId, Integer targetObjectId, FieldIdentifier identifier, short value) {
	}

	protected void handleFieldReadCharEvent(Integer threadId, Integer targetObjectId, FieldIdentifier identifier, char value) {
	}

	protected void handleFieldReadIntEvent(Integer threadId, Integer targetObjectId, FieldIdentifier identifier, int value) {
	}

	protected void handleFieldReadLongEvent(Integer threadId, Integer targetObjectId, FieldIdentifier identifier, long value) {
	}

	protected void handleFieldReadFloatEvent(Integer threadId, Integer targetObjectId, FieldIdentifier identifier, float value) {
	}

	protected void handleFieldReadDoubleEvent(Integer threadId, Integer targetObjectId, FieldIdentifier identifier, double value) {
	}

	/**
	 * As for writes, className is the value's class, null for IDENTIFIER_NULL.
	 */
	protected void handleFieldReadObjectEvent(Integer threadId, Integer targetObjectId, FieldIdentifier identifier, int value, String className) {
	}

	protected void handleArrayReadByteEvent(Integer threadId, Integer arrayId, int index, byte value) {
	}

	protected void handleArrayReadShortEvent(Integer threadId, Integer arrayId, int index, short value) {
	}

	protected void handleArrayReadCharEvent(Integer threadId, Integer arrayId, int index, char value) {
	}

	protected void handleArrayReadIntEvent(Integer threadId, Integer arrayId, int index, int value) {
	}

	protected void handleArrayReadLongEvent(Integer threadId, Integer arrayId, int index, long value) {
	}

	protected void handleArrayReadFloatEvent(Integer threadId, Integer arrayId, int index, float value) {
	}

	protected void handleArrayReadDoubleEvent(Integer threadId, Integer arrayId, int index, double value) {
	}

	/** className is the array's class, null for a null array. */
	protected void handleArrayReadObjectEvent(Integer threadId, Integer arrayId, int index, int value, String className) {
	}

	protected void handleArrayWriteByteEvent(Integer threadId, Integer arrayId, int index, byte value) {
	}

	protected void handleArrayWriteShortEvent(Integer threadId, Integer arrayId, int index, short value) {
	}

	protected void handleArrayWriteCharEvent(Integer threadId, Integer arrayId, int index, char value) {
	}

	protected void handleArrayWriteIntEvent(Integer threadId, Integer arrayId, int index, int value) {
	}

	protected void handleArrayWriteLongEvent(Integer threadId, Integer arrayId, int index, long value) {
	}

	protected void handleArrayWriteFloatEvent(Integer threadId, Integer arrayId, int index, float value) {
	}

	protected void handleArrayWriteDoubleEvent(Integer threadId, Integer arrayId, int index, double value) {
	}

	/**
	 * className comes from the array class id, as in the object array read hook.
	 */
	protected void handleArrayWriteObjectEvent(Integer threadId, Integer arrayId, int index, int value, String className) {
	}

	protected void handleObjectReturnedEvent(Integer threadId, int returnedValue) {
	}

	protected void handleIntegerReturnedEvent(Integer threadId, int returnedValue) {
	}

	protected void handleFloatReturnedEvent(Integer threadId, float returnedValue) {
	}

	protected void handleLongReturnedEvent(Integer threadId, long returnedValue) {
	}

	protected void handleDoubleReturnedEvent(Integer threadId, double returnedValue) {
	}

	protected void handleVoidReturnedEvent(Integer threadId) {
	}
}
