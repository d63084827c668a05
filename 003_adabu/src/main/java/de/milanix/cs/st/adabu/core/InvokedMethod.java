package de.milanix.cs.st.adabu.core;

import de.milanix.cs.st.adabu.util.asm.MethodIdentifier;

import java.io.Serializable;

/**
 * One activation of a method on a call stack. Equality is identity, so two activations of the
 * same method on the same object stay distinct.
 */
public class InvokedMethod implements Serializable {

	private static final long serialVersionUID = 4113270385516230381L;

	private MethodIdentifier identifier;

	/** -2 for static methods and for constructors whose object is not known yet. */
	private int thisObjectId;

	/** Index of the invoke instruction in the calling method, -1 if unknown. */
	private int callSiteId;

	public InvokedMethod(MethodIdentifier identifier, int thisObjectId, int callSiteId) {
		this.identifier = identifier;
		this.thisObjectId = thisObjectId;
		this.callSiteId = callSiteId;
	}

	public MethodIdentifier getIdentifier() {
		return identifier;
	}

	public int getThisObjectId() {
		return thisObjectId;
	}

	public void setThisObjectId(int thisObjectId) {
		this.thisObjectId = thisObjectId;
	}

	public int getCallSiteId() {
		return callSiteId;
	}

	@Override
	public String toString() {
		return identifier + " on " + thisObjectId + " from site " + callSiteId;
	}
}
