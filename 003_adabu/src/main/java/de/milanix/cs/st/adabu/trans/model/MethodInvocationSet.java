package de.milanix.cs.st.adabu.trans.model;

import de.milanix.cs.st.adabu.util.asm.MethodIdentifier;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The calls that lead along one model transition, in the order they were added.
 */
public class MethodInvocationSet implements Serializable, Iterable<MethodInvocation> {

	private static final long serialVersionUID = -5030064262262062186L;

	private LinkedHashSet<MethodInvocation> invocations = new LinkedHashSet<MethodInvocation>();

	public void addMethodInvocation(MethodInvocation invocation) {
		invocations.add(invocation);
	}

	public void addAll(MethodInvocationSet other) {
		invocations.addAll(other.invocations);
	}

	public void removeInvocation(MethodInvocation invocation) {
		invocations.remove(invocation);
	}

	public Set<MethodInvocation> getInvocations() {
		return invocations;
	}

	/** The calls of the given method; empty if there are none. */
	public Set<MethodInvocation> getAllInvocationsOfMethod(MethodIdentifier identifier) {
		Set<MethodInvocation> result = new LinkedHashSet<MethodInvocation>();
		for (MethodInvocation invocation : invocations) {
			if (invocation.getIdentifier().equals(identifier)) {
				result.add(invocation);
			}
		}
		return result;
	}

	/** Each called method once, in the order of its first call. */
	public List<MethodIdentifier> getInvokedMethods() {
		Set<MethodIdentifier> result = new LinkedHashSet<MethodIdentifier>();
		for (MethodInvocation invocation : invocations) {
			result.add(invocation.getIdentifier());
		}
		return new ArrayList<MethodIdentifier>(result);
	}

	public Iterator<MethodInvocation> iterator() {
		return invocations.iterator();
	}

	/** A set of its own holding the same invocations. */
	@Override
	public MethodInvocationSet clone() {
		MethodInvocationSet result = new MethodInvocationSet();
		result.invocations.addAll(invocations);
		return result;
	}

	/** The sorted names of the called methods, those that threw prefixed with "@". */
	@Override
	public String toString() {
		Set<String> names = new TreeSet<String>();
		for (MethodInvocation invocation : invocations) {
			names.add((invocation.exceptionRaised() ? "@" : "") + invocation.getIdentifier().getMethodName());
		}
		String result = names.toString();
		return result.substring(1, result.length() - 1);
	}
}
