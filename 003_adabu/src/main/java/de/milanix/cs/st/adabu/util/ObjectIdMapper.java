package de.milanix.cs.st.adabu.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Maps objects (the tracer's class, method and field names) to ids and back. Ids are dense from 0
 * in order of first add, so they never collide with the tracer's negative sentinels.
 */
public class ObjectIdMapper<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final HashMap<T, Integer> objectToId = new HashMap<T, Integer>();
	private final ArrayList<T> idToObject = new ArrayList<T>();

	public synchronized boolean contains(final T object) {
		return objectToId.containsKey(object);
	}

	/**
	 * Returns the id of object, assigning the next one if it has none yet.
	 */
	public synchronized int add(final T object) {
		Integer id = objectToId.get(object);
		if (id == null) {
			id = idToObject.size();
			idToObject.add(object);
			objectToId.put(object, id);
		}
		return id;
	}

	/**
	 * The object must have been added.
	 */
	public synchronized int getId(final T object) {
		return objectToId.get(object);
	}

	/**
	 * Returns null for an id that was never handed out.
	 */
	public synchronized T getObject(final int id) {
		if (id < 0 || id >= idToObject.size()) {
			return null;
		}
		return idToObject.get(id);
	}
}
