/*
 * Keeps one shared object per content id for the whole process, guarded by one private instance
 * and its lock. getDrawing returns the stored object, or builds one through the supplied
 * ObjectCrator and stores it; removeDrawing and clearAll drop entries, after which the next
 * getDrawing builds a new one.
 */
package com.samsung.groupcast.application;

import java.util.HashMap;

public class DrawingStore
{
    private DrawingStore()
    {

    }

    private final static DrawingStore INSTANCE = new DrawingStore();

    private final HashMap<String, Object> mObjects = new HashMap<String, Object>();

    private final Object mLock = new Object();

    public static void removeDrawing(String contentId)
    {
        synchronized (INSTANCE.mLock)
        {
            INSTANCE.mObjects.remove(contentId);
        }
    }

    public static Object getDrawing(String contentId, ObjectCrator creator)
    {
        synchronized (INSTANCE.mLock)
        {
            // A key stored with a null value still counts as present, so null is returned without
            // calling creator.
            if (INSTANCE.mObjects.containsKey(contentId))
                return INSTANCE.mObjects.get(contentId);

            if (creator == null) return null;

            Object object = creator.createPrivateObject();

            INSTANCE.mObjects.put(contentId, object);

            return object;
        }
    }

    public static void clearAll()
    {
        synchronized (INSTANCE.mLock)
        {

            INSTANCE.mObjects.clear();
        }
    }

    public interface ObjectCrator
    {
        Object createPrivateObject();
    }
}
