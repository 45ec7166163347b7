package com.samsung.groupcast.utility;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Container for storing (key, value) pairs where each key can be associated with any number of values. A pair
 * will only exist once in the collection but each unique pair will not affect other pairs with the same key.
 */
public class MultiMap<K, V>
{
    /**
     * Empty value sets are removed on pair removal, so a present key always has at least one
     * value.
     */
    public boolean containsKey(K key)
    {
        return mValuesByKey.containsKey(key);
    }
    
    
    ///////////////////////////////////////////////////////////////////////////
    // Member Accessors
    ///////////////////////////////////////////////////////////////////////////
    
    public Set<K> getKeySet()
    {
        return mValuesByKey.keySet();
    }
    
    
    ///////////////////////////////////////////////////////////////////////////
    // Public Interface /Public Member Functions
    ///////////////////////////////////////////////////////////////////////////
    
    /**
     * Clears all values in the collection.
     */
    public void clear()
    {
        mValuesByKey.clear();
    }
    
    public Collection<V> get(K key)
    {
        HashSet<V> result = mValuesByKey.get(key);
        // Returns a copy, so changing the result never affects the map; an unknown key gives an
        // empty set, never null.
        return result == null ? new HashSet<V>() : new HashSet<V>(result);
    }
    
    public void put(K key, V value)
    {
        HashSet<V> values = mValuesByKey.get(key);
        if( values == null )
        {
            values = new HashSet<V>();
            mValuesByKey.put(key, values);
        }

        values.add(value);
    }
    
    /**
     * Removes any values associated with the specified key.
     */
    public Collection<V> remove(K key)
    {
        HashSet<V> result = mValuesByKey.remove(key);
        // Unlike get, this hands back the stored set itself, which is no longer in the map.
        return result == null ? new HashSet<V>() : result;
    }

    /**
     * Removes a specific pair from the collection if one exists. Returns the
     * removed value, or null if the pair was not present.
     */
    public V remove(K key, V value)
    {
        V result = value;
        final HashSet<V> values = mValuesByKey.get(key);
        if( values == null )
            result = null;
        else if( values.remove(value) == false )
            result = null;
        else if( values.isEmpty() == true )
            mValuesByKey.remove(key);
        
        return result;
    }
    
    public int size()
    {
        // Counts keys, not pairs.
        return mValuesByKey.size();
    }
    
    @Override
    public String toString()
    {
        return mValuesByKey.toString();
    }

    
    ///////////////////////////////////////////////////////////////////////////
    // Fields
    ///////////////////////////////////////////////////////////////////////////
    
    private final HashMap<K, HashSet<V>> mValuesByKey = new HashMap<K, HashSet<V>>();

}
