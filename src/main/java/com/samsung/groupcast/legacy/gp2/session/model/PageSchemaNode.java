/*
 * Describes the shape of a page state tree: each schema node maps names to typed property records
 * and to child schema nodes. A schema is built top-down by calling createNode for children and the
 * create...Property methods for leaves, and PageStateNode reads it back through getNodes and
 * getProperty. A PageStateNode copies the child structure when it is constructed, so the schema
 * has to be complete before state nodes are made from it.
 */
package com.samsung.groupcast.legacy.gp2.session.model;

import com.samsung.groupcast.misc.utility.StringTools;
import com.samsung.groupcast.misc.utility.Verify;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PageSchemaNode {
    /**
     * Type codes stored in each PageProperty by the create...Property methods below.
     */
    public static final int TYPE_NODE = 0;
    public static final int TYPE_STRING = 1;
    public static final int TYPE_INT = 2;
    public static final int TYPE_LONG = 3;
    public static final int TYPE_DOUBLE = 4;
    public static final int TYPE_ARRAY_STRING = 5;
    public static final int TYPE_ARRAY_INT = 6;
    public static final int TYPE_ARRAY_LONG = 7;
    public static final int TYPE_ARRAY_DOUBLE = 8;

    /**
     * Returns a read-only view, so children can only be added through createNode; the view still
     * reflects children added later.
     */
    public Map<String, PageSchemaNode> getNodes() {
        return Collections.unmodifiableMap(mNodeByName);
    }

    /**
     * Returns null when no property of that name was created, which PageStateNode.set and append
     * turn into an exception.
     */
    public PageProperty getProperty(String name) {
        return mPropertyByName.get(name);
    }

    /**
     * A name must be unused among both the children and the properties of this node, and either
     * clash throws. The new child is returned so the caller can fill in its own properties and
     * children.
     */
    public PageSchemaNode createNode(String name) {
        Verify.notNull("name", name);

        if(mNodeByName.containsKey(name)) {
            throw new RuntimeException("a node already exists for name:" + name);
        }

        if(mPropertyByName.containsKey(name)) {
            throw new RuntimeException("a property already exists for name:" + name);
        }

        PageSchemaNode node = new PageSchemaNode();
        mNodeByName.put(name, node);

        return node;
    }

    /**
     * A later property call with the same name replaces the earlier record, so the last declared
     * type for a name is the one kept.
     */
    public void createStringProperty(String name) {
        Verify.notNull("name", name);
        PageProperty record = new PageProperty(TYPE_STRING, name);
        mPropertyByName.put(name, record);
    }

    public void createIntProperty(String name) {
        Verify.notNull("name", name);
        PageProperty record = new PageProperty(TYPE_INT, name);
        mPropertyByName.put(name, record);
    }

    public void createLongProperty(String name) {
        Verify.notNull("name", name);
        PageProperty record = new PageProperty(TYPE_LONG, name);
        mPropertyByName.put(name, record);
    }

    public void createDoubleProperty(String name) {
        Verify.notNull("name", name);
        PageProperty record = new PageProperty(TYPE_DOUBLE, name);
        mPropertyByName.put(name, record);
    }

    public void createStringArrayProperty(String name) {
        Verify.notNull("name", name);
        PageProperty record = new PageProperty(TYPE_ARRAY_STRING, name);
        mPropertyByName.put(name, record);
    }

    public void createIntArrayProperty(String name) {
        Verify.notNull("name", name);
        PageProperty record = new PageProperty(TYPE_ARRAY_INT, name);
        mPropertyByName.put(name, record);
    }

    public void createLongArrayProperty(String name) {
        Verify.notNull("name", name);
        PageProperty record = new PageProperty(TYPE_ARRAY_LONG, name);
        mPropertyByName.put(name, record);
    }

    public void createDoubleArrayProperty(String name) {
        Verify.notNull("name", name);
        PageProperty record = new PageProperty(TYPE_ARRAY_DOUBLE, name);
        mPropertyByName.put(name, record);
    }

    public String toString() {
        return StringTools.getDebugString(getClass(),
                "properties", mPropertyByName,
                "nodes", mNodeByName);
    }

    private final HashMap<String, PageProperty> mPropertyByName = new HashMap<>();
    private final HashMap<String, PageSchemaNode> mNodeByName = new HashMap<>();
}
