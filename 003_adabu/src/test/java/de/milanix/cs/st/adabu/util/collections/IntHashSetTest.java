/*
 * Checks IntHashSet against java.util.HashSet with negative members, growth from a small start,
 * removals in the middle of the table, clear, and iterators rebound from one set to another.
 */
package de.milanix.cs.st.adabu.util.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class IntHashSetTest {

	private static Set<Integer> drain(IntIterator iterator) {
		Set<Integer> result = new HashSet<Integer>();
		while (iterator.hasNext()) {
			// HashSet.add returns false for a repeat, so each member must come out of the iterator
			// only once.
			assertTrue(result.add(iterator.nextInt()));
		}
		return result;
	}

	@Test
	public void holdsNegativeIdsThroughGrowthAndRemoval() {
		// Starting at 2 and adding the 203 values from -3 to 199 forces the set to grow many
		// times.
		IntHashSet set = new IntHashSet(2);
		Set<Integer> expected = new HashSet<Integer>();
		for (int id = -3; id < 200; id++) {
			assertTrue(set.add(id));
			expected.add(id);
		}
		assertFalse(set.add(-2));
		// removals in the middle of probe runs must not hide later members
		for (int id = -3; id < 200; id += 3) {
			assertTrue(set.remove(id));
			expected.remove(id);
		}
		assertFalse(set.remove(-3));
		// The range runs two values past both ends of the inserted range, so values that were
		// never added are checked too.
		for (int id = -5; id < 205; id++) {
			assertEquals(String.valueOf(id), expected.contains(id), set.contains(id));
		}
		assertEquals(expected, drain(set.iterator()));
		set.clear();
		assertFalse(set.contains(-2));
		assertFalse(set.iterator().hasNext());
	}

	@Test
	public void iteratorCanBeReboundToOtherSets() {
		IntHashSet.MyIntIterator iterator = (IntHashSet.MyIntIterator) new IntHashSet().iterator();
		assertFalse(iterator.hasNext());
		IntHashSet first = new IntHashSet();
		first.add(-2);
		first.add(7);
		IntHashSet second = new IntHashSet(20);
		second.add(-3);

		// Rebinding resets the iterator onto the given set. The third rebinding, back to first,
		// yields both of its members again.
		first.iterator(iterator);
		assertEquals(new HashSet<Integer>(java.util.Arrays.asList(-2, 7)), drain(iterator));
		second.iterator(iterator);
		assertEquals(new HashSet<Integer>(java.util.Arrays.asList(-3)), drain(iterator));
		first.iterator(iterator);
		assertEquals(2, drain(iterator).size());
	}
}
