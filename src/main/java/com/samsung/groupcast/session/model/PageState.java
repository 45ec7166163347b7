/*
 * Holds a flat map of page values keyed by string with no schema, so any key and any value,
 * including null, is accepted. Every read, write and debug dump runs under one private lock, so
 * callers on different threads never touch the HashMap at the same time.
 */
package com.samsung.groupcast.session.model;

import com.samsung.groupcast.utility.StringTools;

import java.util.HashMap;

public class PageState
{
    private final HashMap<String, Object> mValues;
    /**
     * This is a private lock object, so outside code cannot synchronize on it and block these
     * methods.
     */
    private final Object mSync;

    public PageState()
    {
        mValues = new HashMap<String, Object>();
        mSync = new Object();
    }

    public Object getValue(String key)
    {
        synchronized (mSync)
        {
            return mValues.get(key);
        }
    }

    public void setValue(String key, Object value)
    {
        synchronized (mSync)
        {
            mValues.put(key, value);
        }
    }

    @Override
    public String toString()
    {
        synchronized (mSync)
        {
            return StringTools.getDebugString(getClass(), "values", mValues);
        }
    }
}
