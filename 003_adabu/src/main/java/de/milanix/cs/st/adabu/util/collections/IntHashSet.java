package de.milanix.cs.st.adabu.util.collections;

import java.util.Arrays;

/**
 * A set of arbitrary ints (negative ids included) with open addressing and linear probing. An
 * iterator can be re-bound to another set with {@link #iterator(MyIntIterator)}, so pooled
 * iterators need no new allocation.
 */
public class IntHashSet {

	private int[] keys;
	private boolean[] used;
	private int size = 0;

	public IntHashSet() {
		this(8);
	}

	/**
	 * @param initialCapacity a hint; the set grows as needed.
	 */
	public IntHashSet(final int initialCapacity) {
		int capacity = 4;
		while (capacity < initialCapacity * 2) {
			capacity <<= 1;
		}
		keys = new int[capacity];
		used = new boolean[capacity];
	}

	private int home(final int value) {
		final int hash = value * 0x9E3779B9;
		return (hash ^ (hash >>> 16)) & (keys.length - 1);
	}

	/**
	 * Slot holding value, or the free slot ending its probe run.
	 */
	private int find(final int value) {
		int index = home(value);
		while (used[index] && keys[index] != value) {
			index = (index + 1) & (keys.length - 1);
		}
		return index;
	}

	public boolean add(final int value) {
		final int index = find(value);
		if (used[index]) {
			return false;
		}
		used[index] = true;
		keys[index] = value;
		size++;
		if (size * 2 > keys.length) {
			final int[] oldKeys = keys;
			final boolean[] oldUsed = used;
			keys = new int[oldKeys.length * 2];
			used = new boolean[oldKeys.length * 2];
			for (int i = 0; i < oldKeys.length; i++) {
				if (oldUsed[i]) {
					final int slot = find(oldKeys[i]);
					used[slot] = true;
					keys[slot] = oldKeys[i];
				}
			}
		}
		return true;
	}

	public boolean contains(final int value) {
		return used[find(value)];
	}

	public boolean remove(final int value) {
		int hole = find(value);
		if (!used[hole]) {
			return false;
		}
		used[hole] = false;
		size--;
		// Shift later members of the probe run back into the hole, so that no lookup stops early.
		final int mask = keys.length - 1;
		for (int next = (hole + 1) & mask; used[next]; next = (next + 1) & mask) {
			final int home = home(keys[next]);
			final boolean reachable = hole <= next ? (hole < home && home <= next)
					: (hole < home || home <= next);
			if (!reachable) {
				keys[hole] = keys[next];
				used[hole] = true;
				used[next] = false;
				hole = next;
			}
		}
		return true;
	}

	/**
	 * Empties the set and keeps its table, for pooling.
	 */
	public void clear() {
		Arrays.fill(used, false);
		size = 0;
	}

	public IntIterator iterator() {
		final MyIntIterator iterator = new MyIntIterator();
		iterator(iterator);
		return iterator;
	}

	/**
	 * Binds the given iterator to this set and rewinds it.
	 */
	public void iterator(final MyIntIterator iterator) {
		iterator.set = this;
		iterator.index = -1;
		iterator.advance();
	}

	public static class MyIntIterator implements IntIterator {

		private IntHashSet set;
		private int index;

		private void advance() {
			do {
				index++;
			} while (index < set.used.length && !set.used[index]);
		}

		public boolean hasNext() {
			return index < set.used.length;
		}

		public int nextInt() {
			final int value = set.keys[index];
			advance();
			return value;
		}
	}
}
