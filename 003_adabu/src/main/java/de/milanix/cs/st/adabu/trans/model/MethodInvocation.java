package de.milanix.cs.st.adabu.trans.model;

import de.milanix.cs.st.adabu.core.CallStack;
import de.milanix.cs.st.adabu.core.heappath.HeapPath;
import de.milanix.cs.st.adabu.core.state.Value;
import de.milanix.cs.st.adabu.util.asm.MethodIdentifier;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * One observed call of a method, the label of a model transition. Equality is identity: two calls
 * stay distinct even when they look alike.
 */
public class MethodInvocation implements Serializable {

	private static final long serialVersionUID = 8567370563512990475L;

	private MethodIdentifier identifier;

	/** Heap paths whose values the call read: its preconditions. */
	private Set<HeapPath> valuesRead;

	private Set<HeapPath> valuesWritten;

	/** The call stack with this call on top. */
	private CallStack callStack;

	/** Class of the exception that ended the call, null for a normal return. */
	private String exceptionClass;

	private Map<Integer, Value> parameters;

	private int callSiteId = -1;

	/** Path from the object the call ran on to the object of the model, null if it is the same. */
	private HeapPath accessedObjectPath;

	public MethodInvocation(MethodIdentifier identifier, Set<HeapPath> valuesRead, Set<HeapPath> valuesWritten, CallStack callStack) {
		this.identifier = identifier;
		this.valuesRead = valuesRead;
		this.valuesWritten = valuesWritten;
		this.callStack = callStack;
	}

	public MethodIdentifier getIdentifier() {
		return identifier;
	}

	public Set<HeapPath> getValuesRead() {
		return valuesRead;
	}

	public CallStack getCallStack() {
		return callStack;
	}

	public boolean exceptionRaised() {
		return exceptionClass != null;
	}

	public String getExceptionClass() {
		return exceptionClass;
	}

	public void setExceptionClass(String exceptionClass) {
		this.exceptionClass = exceptionClass;
	}

	public Map<Integer, Value> getParameters() {
		return parameters;
	}

	public void setParameters(Map<Integer, Value> parameters) {
		this.parameters = parameters;
	}

	public int getCallSiteId() {
		return callSiteId;
	}

	public void setCallSiteId(int callSiteId) {
		this.callSiteId = callSiteId;
	}

	public HeapPath getAccessedObjectPath() {
		return accessedObjectPath;
	}

	public void setAccessedObjectPath(HeapPath accessedObjectPath) {
		this.accessedObjectPath = accessedObjectPath;
	}

	@Override
	public String toString() {
		return exceptionRaised() ? identifier + " throwing " + exceptionClass : identifier.toString();
	}
}
