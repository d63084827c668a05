package de.milanix.cs.st.adabu.core;

import de.milanix.cs.st.adabu.util.asm.MethodIdentifier;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

/**
 * The active methods of one thread, bottom first. A clone copies the list of frames and shares
 * the frames themselves.
 */
public class CallStack implements Serializable {

	private static final long serialVersionUID = -4526771364394710815L;

	private int threadId;

	private Vector<InvokedMethod> frames = new Vector<InvokedMethod>();

	public CallStack(int threadId) {
		this.threadId = threadId;
	}

	public void push(InvokedMethod method) {
		frames.add(method);
	}

	public InvokedMethod pop() {
		return frames.remove(frames.size() - 1);
	}

	/** The top frame, or null for an empty stack. */
	public InvokedMethod peek() {
		return frames.isEmpty() ? null : frames.lastElement();
	}

	public InvokedMethod getActiveMethod() {
		return peek();
	}

	/** The frame below the top one, or null if there is none. */
	public InvokedMethod getCallingMethod() {
		return frames.size() < 2 ? null : frames.get(frames.size() - 2);
	}

	/** The frame directly below the given one, or null if it is the bottom or not on the stack. */
	public InvokedMethod getMethodCalling(InvokedMethod method) {
		int index = indexOf(method);
		return index > 0 ? frames.get(index - 1) : null;
	}

	/** The most recent activation of the given method, or null if it is not on the stack. */
	public InvokedMethod getTopmostInvocationOfMethod(MethodIdentifier identifier) {
		for (int i = frames.size() - 1; i >= 0; i--) {
			if (frames.get(i).getIdentifier().equals(identifier)) {
				return frames.get(i);
			}
		}
		return null;
	}

	/** The frame directly above the given one, or null if it is the top or not on the stack. */
	public InvokedMethod getMethodInvokedByTopmostInvocationOf(InvokedMethod method) {
		int index = indexOf(method);
		return index >= 0 && index < frames.size() - 1 ? frames.get(index + 1) : null;
	}

	private int indexOf(InvokedMethod method) {
		for (int i = frames.size() - 1; i >= 0; i--) {
			if (frames.get(i) == method) {
				return i;
			}
		}
		return -1;
	}

	/** The frames, bottom first. */
	public List<InvokedMethod> getCallStack() {
		return frames;
	}

	public int size() {
		return frames.size();
	}

	public boolean isEmpty() {
		return frames.isEmpty();
	}

	@Override
	public CallStack clone() {
		CallStack result = new CallStack(threadId);
		result.frames.addAll(frames);
		return result;
	}

	@Override
	public String toString() {
		return "thread " + threadId + ": " + frames;
	}
}
