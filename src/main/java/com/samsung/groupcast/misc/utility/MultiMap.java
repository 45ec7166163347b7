/*
 * Keeps a set of distinct values for each key on top of a HashMap, with no synchronization. put
 * creates a key's set on first use, and remove(key, value) drops the key once its set is empty.
 * Because of that, size counts keys rather than values and never counts a key emptied that way.
 */
package com.samsung.groupcast.misc.utility;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class MultiMap<K, V> {

	private final HashMap<K, HashSet<V>> mValuesByKey;

	public MultiMap() {
		mValuesByKey = new HashMap<K, HashSet<V>>();
	}

	public boolean containsKey(K key) {
		return mValuesByKey.containsKey(key);
	}

	public Set<K> getKeySet() {
		return mValuesByKey.keySet();
	}
	
	public void clear() {
		mValuesByKey.clear();
	}

	/**
	 * Returns a fresh copy, or an empty set for an unknown key, so callers can change the result
	 * without touching the map.
	 */
	public Collection<V> get(K key) {
		HashSet<V> values = mValuesByKey.get(key);
		return (values == null) ? new HashSet<V>() : new HashSet<V>(values);
	}

	public void put(K key, V value) {
		HashSet<V> values = mValuesByKey.get(key);
		if (values == null) {
			values = new HashSet<V>();
			mValuesByKey.put(key, values);
		}
		values.add(value);
	}

	public Collection<V> remove(K key) {
		HashSet<V> set = mValuesByKey.remove(key);
		return (set == null) ? new HashSet<V>() : set;
	}

	public V remove(K key, V value) {
		HashSet<V> values = mValuesByKey.get(key);
		if (values == null) {
			return null;
		} else if (values.remove(value) == false) {
			return null;
		} else {
			if (values.isEmpty())
				mValuesByKey.remove(key);
			return value;
		}
	}

	public int size() {
		return mValuesByKey.size();
	}

	@Override
	public String toString() {
		return mValuesByKey.toString();
	}

}
