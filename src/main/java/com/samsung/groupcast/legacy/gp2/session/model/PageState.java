/*
 * Holds a flat map from key to value, with every read, write and toString done under one private
 * lock so the map can be shared between threads. The lock guards only the map; getValue returns
 * the stored objects themselves.
 */
package com.samsung.groupcast.legacy.gp2.session.model;

import com.samsung.groupcast.misc.utility.StringTools;

import java.util.HashMap;

public class PageState {
    public PageState() {
    }

    public Object getValue(String key) {
        synchronized(mSync) {
            return mValues.get(key);
        }
    }

    public void setValue(String key, Object value) {
        synchronized(mSync) {
            mValues.put(key, value);
        }
    }

    /**
     * toString reads the map while holding the lock.
     */
    public String toString() {
        synchronized(mSync) {
            return StringTools.getDebugString(getClass(),
                    "values", mValues);
        }
    }

    private final HashMap<String, Object> mValues = new HashMap<>();
    private final Object mSync = new Object();
}
