/*
 * Holds the live values for one level of a page state tree, shaped by a PageSchemaNode. The
 * constructor recursively builds one child state node for each child schema node, so the whole
 * tree of nodes exists from the start and only values fill in later. set replaces a value and
 * append adds to a list, and both accept only names the schema declares as properties. The typed
 * getters cast whatever is stored, so asking for the wrong type or for an unset primitive fails at
 * read time.
 */
package com.samsung.groupcast.session.model;

import com.samsung.groupcast.utility.StringTools;
import com.samsung.groupcast.utility.Verify;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PageStateNode 
{
    private final PageSchemaNode mSchemaNode;

    private final HashMap<String, Object> mValueByName;
    private final HashMap<String, PageStateNode> mNodeByName;

    public PageStateNode(PageSchemaNode schemaNode)
    {
        Verify.notNull("name", schemaNode);

        mValueByName = new HashMap<String, Object>();
        mNodeByName = new HashMap<String, PageStateNode>();

        mSchemaNode = schemaNode;

        // Recursing into each child schema builds the full node tree now. getNode never creates
        // nodes later.
        Map<String, PageSchemaNode> nodes = mSchemaNode.getNodes();

        for (Map.Entry<String, PageSchemaNode> entry : nodes.entrySet())
        {
            String name = entry.getKey();
            PageSchemaNode schema = entry.getValue();
            PageStateNode node = new PageStateNode(schema);
            mNodeByName.put(name, node);
        }
    }
    
    public PageSchemaNode getSchema() { return mSchemaNode; }
    
    public boolean containsNode(String name)
    {
        Verify.notNull("name", name);
        
        return mNodeByName.containsKey(name);
    }

    public PageStateNode getNode(String name)
    {
        Verify.notNull("name", name);

        PageStateNode node = mNodeByName.get(name);

        // A name that is not a child node throws instead of returning null.
        if (node == null)
            throw new RuntimeException("node does not exist - name:" + name);

        return node;
    }

    public String getString(String name)
    {
        Verify.notNull("name", name);
        // Returns null if the property was never set. A value of another type throws
        // ClassCastException.
        return (String)mValueByName.get(name);
    }

    public int getInt(String name)
    {
        Verify.notNull("name", name);
        // Unboxing throws NullPointerException when nothing was set under the name, and the same
        // applies to getLong and getDouble.
        return (Integer)mValueByName.get(name);
    }

    public long getLong(String name)
    {
        Verify.notNull("name", name);
        return (Long)mValueByName.get(name);
    }

    public double getDouble(String name)
    {
        Verify.notNull("name", name);
        return (Double)mValueByName.get(name);
    }

    public Collection<String> getStringArray(String name)
    {
        Verify.notNull("name", name);

        // The cast does not check element types, so a mismatch only shows up when an element is
        // read as the wrong type.
        @SuppressWarnings("unchecked")
        Collection<String> value = (Collection<String>)mValueByName.get(name);
        return value;
    }

    public Collection<Integer> getIntArray(String name)
    {
        Verify.notNull("name", name);

        @SuppressWarnings("unchecked")
        Collection<Integer> value = (Collection<Integer>)mValueByName.get(name);
        return value;
    }

    public Collection<Long> getLongArray(String name)
    {
        Verify.notNull("name", name);

        @SuppressWarnings("unchecked")
        Collection<Long> value = (Collection<Long>)mValueByName.get(name);
        return value;
    }

    public Collection<Double> getDoubleArray(String name)
    {
        Verify.notNull("name", name);

        @SuppressWarnings("unchecked")
        Collection<Double> value = (Collection<Double>)mValueByName.get(name);
        return value;
    }

    /**
     * Only the declaration is checked, not that the value matches the declared type. A later call
     * replaces the earlier value, including a list built by append.
     */
    public void set(String name, Object value)
    {
        Verify.notNull("name", name);
        Verify.notNull("value", value);

        PageProperty prop = mSchemaNode.getProperty(name);

        if (prop == null)
            throw new RuntimeException("property does not exist - name:" + name);

        mValueByName.put(name, value);
    }

    @SuppressWarnings("unchecked")
    public void append(String name, Object value)
    {
        Verify.notNull("name", name);
        Verify.notNull("value", value);
        
        PageProperty prop = mSchemaNode.getProperty(name);                

        if ( prop == null )
            throw new RuntimeException("property does not exist - name:" + name);

        // If the name already holds a non-List value from set, this cast throws
        // ClassCastException. For example, appending 1.0 and then 2.0 to "X" leaves [1.0, 2.0].
        List<Object> list = (List<Object>)mValueByName.get(name);

        // grab or create the list
        if ( list == null )
        {
            // The new list is put into the map before the add, so the first value is kept.
            list = new ArrayList<Object>();
            mValueByName.put(name, list);
        }

        list.add(value);
    }

    @Override
    public String toString()
    {
        return StringTools.getDebugString(getClass(), "values", mValueByName, "nodes", mNodeByName);
    }
}
