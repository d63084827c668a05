package de.milanix.cs.st.adabu.collections;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * A map that compares keys by identity (never calling their equals or hashCode) and holds them
 * weakly, values hard. The reference types follow commons-collections' ReferenceIdentityMap
 * (HARD = 0, SOFT = 1, WEAK = 2); only weak keys with hard values are supported. Entries whose key
 * was collected are dropped by purge(), which also runs at the start of get and put; the listeners
 * are told each dropped value, on the thread that purges. Not synchronized.
 */
public class ReferenceIdentityMap {

	private static class Entry extends WeakReference<Object> {
		private final int hash;
		private Object value;
		private Entry next;

		private Entry(final Object key, final Object value, final int hash,
				final ReferenceQueue<Object> queue, final Entry next) {
			super(key, queue);
			this.value = value;
			this.hash = hash;
			this.next = next;
		}
	}

	private Entry[] table = new Entry[64];
	private int size = 0;
	private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();
	private final ArrayList<IPurgeListener> listeners = new ArrayList<IPurgeListener>();

	/**
	 * @param purgeValues whether a purged entry lets go of its value; purged entries are
	 *            removed either way.
	 */
	public ReferenceIdentityMap(final int keyType, final int valueType, final boolean purgeValues) {
		if (keyType != 2 || valueType != 0) {
			throw new IllegalArgumentException("Only weak keys and hard values are supported.");
		}
	}

	private int indexFor(final int hash) {
		return hash & (table.length - 1);
	}

	public Object get(final Object key) {
		purge();
		final int hash = System.identityHashCode(key);
		for (Entry entry = table[indexFor(hash)]; entry != null; entry = entry.next) {
			if (entry.get() == key) {
				return entry.value;
			}
		}
		return null;
	}

	/**
	 * @return the value key was mapped to before, or null.
	 */
	public Object put(final Object key, final Object value) {
		purge();
		final int hash = System.identityHashCode(key);
		final int index = indexFor(hash);
		for (Entry entry = table[index]; entry != null; entry = entry.next) {
			if (entry.get() == key) {
				final Object old = entry.value;
				entry.value = value;
				return old;
			}
		}
		table[index] = new Entry(key, value, hash, queue, table[index]);
		if (++size > table.length * 3 / 4) {
			final Entry[] oldTable = table;
			table = new Entry[oldTable.length * 2];
			for (Entry entry : oldTable) {
				while (entry != null) {
					final Entry next = entry.next;
					entry.next = table[indexFor(entry.hash)];
					table[indexFor(entry.hash)] = entry;
					entry = next;
				}
			}
		}
		return null;
	}

	/**
	 * Drops the entries whose keys were collected and tells the listeners (key null, value).
	 */
	public void purge() {
		Object reference;
		while ((reference = queue.poll()) != null) {
			final Entry purged = (Entry) reference;
			final int index = indexFor(purged.hash);
			Entry previous = null;
			for (Entry entry = table[index]; entry != null; previous = entry, entry = entry.next) {
				if (entry == purged) {
					if (previous == null) {
						table[index] = entry.next;
					} else {
						previous.next = entry.next;
					}
					size--;
					final Object value = entry.value;
					entry.value = null;
					for (int i = 0; i < listeners.size(); i++) {
						listeners.get(i).mappedObjectPurged(null, value);
					}
					break;
				}
			}
		}
	}

	public void addPurgedListener(final IPurgeListener listener) {
		listeners.add(listener);
	}
}
