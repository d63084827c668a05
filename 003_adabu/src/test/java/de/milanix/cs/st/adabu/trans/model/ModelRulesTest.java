/*
 * Checks the rules the transitive object models rest on, using a node type with a reference field
 * and an int field. Object states must compare by their heap paths and values alone, ignoring
 * object ids and temporal order numbers. One state subsumes another when it holds all of the
 * other's entries with equal values, and minimize folds subsumed states into the states that
 * subsume them. Heap path clones must grow independently, and the defaults for unset fields must
 * equal traced values. The helpers take object ids as arguments, so a test can change the ids
 * while the paths and values stay the same.
 */
package de.milanix.cs.st.adabu.trans.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import de.milanix.cs.st.adabu.core.heappath.AbstractHeapPathElement;
import de.milanix.cs.st.adabu.core.heappath.FieldAccess;
import de.milanix.cs.st.adabu.core.heappath.HeapPath;
import de.milanix.cs.st.adabu.core.state.Value;
import de.milanix.cs.st.adabu.util.abstraction.SimpleStateAbstracter;
import de.milanix.cs.st.adabu.util.asm.FieldIdentifier;
import de.milanix.cs.st.adabu.util.asm.MethodIdentifier;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The rules the models rest on: states and paths compare without object ids, subsumption, and
 * independent path copies.
 */
public class ModelRulesTest {

	private static final FieldIdentifier NEXT = new FieldIdentifier("demo/Node", "next", "Ldemo/Node;", false);
	private static final FieldIdentifier VALUE = new FieldIdentifier("demo/Node", "value", "I", false);

	/** The path next.value, taken from object owner whose next is object next. */
	private static HeapPath nextValue(int owner, int next) {
		// The successor element is the first constructor argument, so the outer access reads NEXT
		// on owner and its successor reads VALUE on next.
		return new HeapPath(new FieldAccess(new FieldAccess(null, next, VALUE, false), owner, NEXT, false));
	}

	/** An object's value field and that of its next object, both holding value. */
	private static TransitiveObjectState state(int objectId, int next, int value) {
		TransitiveObjectState result = new TransitiveObjectState(objectId);
		// The state gets two entries, the object's own value and its next object's value, both set
		// to value. So state(1, 2, 5) and state(3, 4, 5) differ only in their object ids.
		result.setFieldValue(new HeapPath(new FieldAccess(null, objectId, VALUE, false)), new Value(value, "I"));
		result.setFieldValue(nextValue(objectId, next), new Value(value, "I"));
		return result;
	}

	@Test
	public void statesAreEqualByPathsAndValuesOnly() {
		TransitiveObjectState first = state(1, 2, 5);
		TransitiveObjectState other = state(3, 4, 5);
		// The order number is set on one side only, so the two asserts below also show that it
		// takes no part in equals or hashCode.
		other.setTemporalOrderNumber(9);
		assertEquals(first, other);
		assertEquals(first.hashCode(), other.hashCode());
		// A single changed value, 5 to 6 on both paths, is enough to break equality.
		assertNotEquals(first, state(1, 2, 6));
	}

	@Test
	public void subsumingStateHoldsEveryEntryOfTheOther() {
		TransitiveObjectState rich = state(1, 2, 5);
		TransitiveObjectState poor = new TransitiveObjectState(1);
		poor.setFieldValue(nextValue(1, 2), new Value(5, "I"));
		// poor holds only the next.value entry, while rich holds that entry plus the direct value
		// entry. So subsumption holds in one direction only.
		assertTrue(rich.subsumes(poor));
		assertFalse(poor.subsumes(rich));
		// Once poor's entry is 6 against rich's 5, rich no longer subsumes it: the paths must
		// match and so must the values.
		poor.setFieldValue(nextValue(1, 2), new Value(6, "I"));
		assertFalse(rich.subsumes(poor));
	}

	private static MethodInvocation call(String method) {
		// Only the method identifier is given. The three remaining constructor arguments are null.
		return new MethodInvocation(MethodIdentifier.parseFromIdentifier("demo/Node." + method + "()V#1"), null, null, null);
	}

	@Test
	public void minimizeMergesSubsumedStatesAndKeepsUnrelatedOnes() {
		TransitiveObjectState poor = new TransitiveObjectState(1);
		poor.setFieldValue(nextValue(1, 2), new Value(5, "I"));
		TransitiveObjectModel model = new TransitiveObjectModel("demo/Node", 1);
		// poor is subsumed by state(1, 2, 5), so minimize should merge the two. The fill
		// transition then becomes a self-loop on the richer state, which is the expected model
		// built below.
		model.addTransition(poor, state(1, 2, 5), call("fill"));
		// subsumes neither state nor is subsumed by one
		model.addTransition(state(1, 2, 5), state(1, 2, 6), call("bump"));
		TransitiveObjectModel expected = new TransitiveObjectModel("demo/Node", 1);
		expected.addTransition(state(1, 2, 5), state(1, 2, 5), call("fill"));
		expected.addTransition(state(1, 2, 5), state(1, 2, 6), call("bump"));
		// The expected model wraps expected's graph through the three-argument constructor, and
		// that model is compared with the result of minimize.
		assertEquals(new TransitiveObjectModel("demo/Node", 1, expected.getModel()), model.minimize());
	}

	@Test
	public void cloneIsIndependentAndAppendAddsOneElement() {
		HeapPath path = new HeapPath(new FieldAccess(null, 1, NEXT, false));
		HeapPath clone = path.clone();
		// an element whose successor chain must not be followed on append
		AbstractHeapPathElement chained = new FieldAccess(new FieldAccess(null, 2, VALUE, false), 2, NEXT, false);
		// Only chained itself may be added, not its successor: the clone grows from one element to
		// two, while the original path keeps one element.
		clone.appendElement(chained);
		assertEquals(1, path.size());
		assertEquals(2, clone.size());
		List<AbstractHeapPathElement> elements = new ArrayList<AbstractHeapPathElement>();
		for (AbstractHeapPathElement element : clone) {
			elements.add(element);
		}
		// The iterator yields the appended element itself as the second entry.
		assertEquals(chained, elements.get(1));
		assertEquals(NEXT, clone.getAccessedField());
		// Both elements read NEXT. The VALUE access that hangs off chained's successor appears
		// neither in the string nor in the accessed field.
		assertEquals("next.next", clone.toString());
	}

	@Test
	public void defaultNullReferenceEqualsTracedNull() {
		// The reference field's default is a null reference, and it equals the Value a trace gives
		// as -3 with the field's type. The int field's default is 0 with type I.
		Value defaultValue = SimpleStateAbstracter.getDefaultValueForField(NEXT);
		assertTrue(defaultValue.isNullReference());
		assertEquals(new Value(-3, NEXT.getType()), defaultValue);
		assertEquals(new Value(0, "I"), SimpleStateAbstracter.getDefaultValueForField(VALUE));
	}
}
