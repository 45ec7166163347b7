/*
 * Stores the values of one node in a page state tree that follows a PageSchemaNode. Construction
 * walks the schema recursively and creates one child state node per schema child, so the state
 * tree mirrors the schema as it is at that moment and children added to the schema afterwards are
 * absent. Values are written through set and append, which PageOp.apply calls, and both require
 * the schema to declare the property; the typed getters cast whatever was stored.
 */
package com.samsung.groupcast.legacy.gp2.session.model;

import com.samsung.groupcast.misc.utility.StringTools;
import com.samsung.groupcast.misc.utility.Verify;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PageStateNode {

    public PageStateNode(PageSchemaNode schema) {
        Verify.notNull("name", schema);
        mSchemaNode = schema;

        Map<String, PageSchemaNode> nodes = mSchemaNode.getNodes();
        for(Map.Entry<String, PageSchemaNode> entry : nodes.entrySet()) {
            String name = entry.getKey();
            PageSchemaNode subSchema = entry.getValue();

            // Recursing here builds the whole subtree up front, so its depth equals the schema's
            // nesting depth.
            PageStateNode subNode = new PageStateNode(subSchema);
            mNodeByName.put(name, subNode);
        }
    }

    public PageSchemaNode getSchema() {
        return mSchemaNode;
    }

    public boolean containsNode(String name) {
        Verify.notNull("name", name);
        return mNodeByName.containsKey(name);
    }

    /**
     * Unlike containsNode, a missing child throws here, so call containsNode first when absence is
     * possible.
     */
    public PageStateNode getNode(String name) {
        Verify.notNull("name", name);

        PageStateNode node = mNodeByName.get(name);
        if(node == null) {
            throw new RuntimeException("node does not exist - name:" + name);
        }

        return node;
    }

    @SuppressWarnings("unused")
    public String getString(String name) {
        Verify.notNull("name", name);
        return (String) mValueByName.get(name);
    }

    /**
     * An unset property makes the unboxing cast throw NullPointerException, and a stored value of
     * another type throws ClassCastException; getString instead returns null when nothing is
     * stored.
     */
    @SuppressWarnings("unused")
    public int getInt(String name) {
        Verify.notNull("name", name);
        return (Integer) mValueByName.get(name);
    }

    @SuppressWarnings("unused")
    public long getLong(String name) {
        Verify.notNull("name", name);
        return (Long) mValueByName.get(name);
    }

    @SuppressWarnings("unused")
    public double getDouble(String name) {
        Verify.notNull("name", name);
        return (Double) mValueByName.get(name);
    }

    /**
     * The array getters return the stored collection itself, not a copy, so changes by the caller
     * alter this node's state; they return null when the property is unset.
     */
    @SuppressWarnings({"unchecked", "unused"})
    public Collection<String> getStringArray(String name) {
        Verify.notNull("name", name);
        return (Collection<String>)mValueByName.get(name);
    }

    @SuppressWarnings({"unchecked", "unused"})
    public Collection<Integer> getIntArray(String name) {
        Verify.notNull("name", name);
        return (Collection<Integer>) mValueByName.get(name);
    }

    @SuppressWarnings({"unchecked", "unused"})
    public Collection<Long> getLongArray(String name) {
        Verify.notNull("name", name);
        return (Collection<Long>) mValueByName.get(name);
    }

    @SuppressWarnings({"unchecked", "unused"})
    public Collection<Double> getDoubleArray(String name) {
        Verify.notNull("name", name);
        return (Collection<Double>) mValueByName.get(name);
    }

    /**
     * Checks only that the schema declares the name; the object is stored as given, and a later
     * set replaces it, including a list built up by append.
     */
    public void set(String name, Object value) {
        Verify.notNull("name", name);
        Verify.notNull("value", value);

        PageProperty property = mSchemaNode.getProperty(name);
        if(property == null) {
            throw new RuntimeException("property does not exist - name:" + name);
        }

        mValueByName.put(name, value);
    }

    /**
     * The first append for a name creates an ArrayList and later ones add to it, so
     * append("notes","x") then append("notes","y") leaves ["x","y"]. If set stored something that
     * is not a List under this name, the cast throws ClassCastException; a list stored by set,
     * such as the ArrayList a parsed PageOp holds, is extended in place.
     */
    @SuppressWarnings("unchecked")
    public void append(String name, Object value) {
        Verify.notNull("name", name);
        Verify.notNull("value", value);

        PageProperty property = mSchemaNode.getProperty(name);
        if(property == null) {
            throw new RuntimeException("property does not exist - name:" + name);
        }

        List<Object> list = (List<Object>)mValueByName.get(name);
        if(list == null) {
            list = new ArrayList<>();
            mValueByName.put(name, list);
        }

        list.add(value);
    }

    public String toString() {
        return StringTools.getDebugString(getClass(),
                "values", mValueByName,
                "nodes", mNodeByName);
    }

    private final PageSchemaNode mSchemaNode;
    private final HashMap<String, Object> mValueByName = new HashMap<>();
    private final HashMap<String, PageStateNode> mNodeByName = new HashMap<>();
}
