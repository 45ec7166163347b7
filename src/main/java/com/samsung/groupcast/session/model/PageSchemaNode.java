/*
 * Declares the shape a page state tree may take: each node holds typed property declarations and
 * named child schema nodes, both keyed by name. A schema is built with createNode and the
 * createXxxProperty calls. A PageStateNode copies the child nodes once when it is constructed but
 * looks up properties through getProperty each time a value is set. A child node added after a
 * state node exists therefore never appears in that state node, while a property added later is
 * accepted.
 */
package com.samsung.groupcast.session.model;

import com.samsung.groupcast.utility.StringTools;
import com.samsung.groupcast.utility.Verify;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PageSchemaNode
{
    /**
     * Holds declared properties. Only the presence of a name is checked when values are set, not
     * its declared type.
     */
    private final HashMap<String, PageProperty> mPropertyByName;
    /**
     * Child schemas. The names here never overlap a property name at the moment createNode runs.
     */
    private final HashMap<String, PageSchemaNode> mNodeByName;
    
    /**
     * These type tags are stored in each PageProperty. TYPE_NODE is not used by any create method
     * in this class.
     */
    public static final int TYPE_NODE   = 0;
    public static final int TYPE_STRING = 1;
    public static final int TYPE_INT    = 2;
    public static final int TYPE_LONG   = 3;
    public static final int TYPE_DOUBLE = 4;
    public static final int TYPE_ARRAY_STRING   = 5;
    public static final int TYPE_ARRAY_INT      = 6;
    public static final int TYPE_ARRAY_LONG     = 7;
    public static final int TYPE_ARRAY_DOUBLE   = 8;

    public PageSchemaNode()
    {
        mPropertyByName = new HashMap<String, PageProperty>();
        mNodeByName = new HashMap<String, PageSchemaNode>();
    }

    // public get
    public Map<String, PageSchemaNode> getNodes() { return Collections.unmodifiableMap(mNodeByName);}
    /**
     * Returns null for an undeclared name, and PageStateNode turns that into an exception on set
     * or append.
     */
    public PageProperty getProperty(String name) { return mPropertyByName.get(name); }

    // creates
    public PageSchemaNode createNode(String name)
    {
        // A duplicate name fails whether it is already taken by a node or by a property, so one
        // name never refers to both.
        Verify.notNull("name", name);
        
        if (mNodeByName.containsKey(name))
            throw new RuntimeException("a node already exists for name:" + name);
         
        if (mPropertyByName.containsKey(name))
            throw new RuntimeException("a property already exists for name:" + name);

        // The child starts empty. The caller adds properties through the returned reference, as in
        // createNode(name).createIntProperty(...).
        PageSchemaNode page = new PageSchemaNode();
        mNodeByName.put(name, page);
        return page;
    }

    /**
     * A second call with the same name replaces the earlier record, including its type.
     */
    public void createStringProperty(String name)
    {
        Verify.notNull("name", name);

        PageProperty record = new PageProperty(PageSchemaNode.TYPE_STRING, name);
        mPropertyByName.put(name, record);
    }

    public void createIntProperty(String name)
    {
        Verify.notNull("name", name);

        PageProperty record = new PageProperty(PageSchemaNode.TYPE_INT, name);
        mPropertyByName.put(name, record);
    }

    public void createLongProperty(String name)
    {
        Verify.notNull("name", name);
        
        PageProperty record = new PageProperty(PageSchemaNode.TYPE_LONG, name);
        mPropertyByName.put(name, record);
    }

    public void createDoubleProperty(String name)
    {
        Verify.notNull("name", name);

        PageProperty record = new PageProperty(PageSchemaNode.TYPE_DOUBLE, name);
        mPropertyByName.put(name, record);
    }

    public void createStringArrayProperty(String name)
    {
        Verify.notNull("name", name);
        
        PageProperty record = new PageProperty(PageSchemaNode.TYPE_ARRAY_STRING, name);
        mPropertyByName.put(name, record);        
    }

    public void createIntArrayProperty(String name)
    {
        Verify.notNull("name", name);

        PageProperty record = new PageProperty(PageSchemaNode.TYPE_ARRAY_INT, name);
        mPropertyByName.put(name, record);        
    }

    public void createLongArrayProperty(String name)
    {
        Verify.notNull("name", name);

        PageProperty record = new PageProperty(PageSchemaNode.TYPE_ARRAY_LONG, name);
        mPropertyByName.put(name, record);        
    }

    public void createDoubleArrayProperty(String name)
    {
        Verify.notNull("name", name);
        
        PageProperty record = new PageProperty(PageSchemaNode.TYPE_ARRAY_DOUBLE, name);
        mPropertyByName.put(name, record);        
    }

    @Override
    public String toString()
    {
        return StringTools.getDebugString(getClass(), "properties", mPropertyByName, "nodes", mNodeByName);
    }
}
