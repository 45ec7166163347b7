/*
 * Holds objects in one shared map under increasing integer ids, so an object can be passed around
 * as an int and taken back later. retain stores an object and returns its new id. release removes
 * the object and returns it, so each id gives its object back at most once. All methods are static
 * synchronized, and id 0 stands for null.
 */
package com.samsung.groupcast.application;

import java.util.HashMap;

/**
 * Keeps objects under integer ids so that they can be retrieved later by id.
 */
public class ObjectStore
{
    private static final ObjectStore INSTANCE = new ObjectStore();
    private final HashMap<Integer, Object> mObjects = new HashMap<Integer, Object>();

    /**
     * Starts at 1 so that no stored object gets id 0. Ids are never reused. Past Integer.MAX_VALUE
     * the increment wraps to negative values.
     */
    private int mCounter = 1;
    private static final int NULL_OBJECT_ID = 0;

    private ObjectStore()
    {

    }

    /**
     * A null object is not stored and gets id 0. Storing the same object twice gives two different
     * ids.
     */
    public synchronized static int retain( Object object )
    {
        int id = NULL_OBJECT_ID;

        if ( object == null ) {
            Logger.dx( ObjectStore.class, "retain", "object is null, returning null", "count", INSTANCE.mObjects.size() );
        } else {
            id = INSTANCE.mCounter++;
            INSTANCE.mObjects.put( id, object );
            Logger.dx( ObjectStore.class, "retain", null, "id", id, "count", INSTANCE.mObjects.size(), "object", object );
        }

        return id;
    }

    /**
     * Returns null for id 0, for an unknown id, or for an id that was already released. A second
     * release of the same id therefore gives null.
     */
    public synchronized static Object release( int id )
    {
        Object object = null;

        if ( id == NULL_OBJECT_ID ) {
            Logger.dx( ObjectStore.class, "release", "id is NULL_OBJECT_ID, returning null", "count", INSTANCE.mObjects.size() );
        } else {
            object = INSTANCE.mObjects.remove( id );
            if ( object == null ) {
                Logger.wx( ObjectStore.class, "release", "object not found", "id", id, "count", INSTANCE.mObjects.size() );
            } else {
                Logger.dx( ObjectStore.class, "release", null, "id", id, "count", INSTANCE.mObjects.size(), "object", object );
            }
        }

        return object;
    }

    /**
     * ObjectStore does not override hashCode, so this compares the given value with the
     * singleton's identity hash from Object, the same value getHash returns.
     */
    public synchronized static boolean isValid( int hashcode )
    {
        return ( INSTANCE.hashCode() == hashcode );
    }

    public synchronized static int getHash()
    {
        return INSTANCE.hashCode();
    }
}
