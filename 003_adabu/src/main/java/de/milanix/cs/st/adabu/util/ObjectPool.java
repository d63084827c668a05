package de.milanix.cs.st.adabu.util;

import java.util.ArrayList;

/**
 * A free list of reusable objects. Callers clear an object before adding it and check size()
 * before taking one; getObject on an empty pool returns null.
 */
public class ObjectPool<T> {

	private final ArrayList<T> objects = new ArrayList<T>();

	public void addObject(final T object) {
		objects.add(object);
	}

	public T getObject() {
		if (objects.isEmpty()) {
			return null;
		}
		return objects.remove(objects.size() - 1);
	}

	public int size() {
		return objects.size();
	}
}
