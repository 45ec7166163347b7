/*
 * Records edits to page state as a tree: each node holds an ordered list of PageOp operations and
 * named child nodes. The setters and appenders only queue ops, and nothing changes until apply
 * walks the tree. apply runs this node's ops in order on the given PageStateNode, then runs each
 * child on the state node of the same name. The tree converts to compact JSON under keys O and N
 * and back through the JSON constructor.
 */
package com.samsung.groupcast.session.model;

import com.samsung.groupcast.utility.StringTools;
import com.samsung.groupcast.utility.Verify;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageEditNode
{
    private static final String KEY_OPS = "O";
    private static final String KEY_NODES = "N";

    private final HashMap<String, PageEditNode> mNodeByName = new HashMap<String, PageEditNode>();
    /**
     * Kept in the order queued, so a set followed by an append on the same name runs in that
     * order.
     */
    private final ArrayList<PageOp> mOps = new ArrayList<PageOp>();
    
    public PageEditNode()
    {
    }
    
    /**
     * Reads child nodes recursively. A missing O or N key leaves that part empty, which matches
     * getJsonRepresentation leaving empty parts out.
     */
    @SuppressWarnings("unchecked")
    public PageEditNode(final JSONObject json) throws JSONException
    {
        Verify.notNull("json", json);
        
        if (json.has(KEY_OPS))
        {
            final JSONArray ops = json.getJSONArray(KEY_OPS);
            final int count = ops.length();
            for (int i = 0; i < count; ++i)
            {
                final JSONArray opJson = ops.getJSONArray(i);
                final PageOp op = new PageOp(opJson);
                mOps.add(op);
            }
        }
        
        if (json.has(KEY_NODES))
        {
            final JSONObject nodes = json.getJSONObject(KEY_NODES);
            
            final Iterator<String> iterator = nodes.keys();
            while (iterator.hasNext())
            {
                final String name = iterator.next();
                final JSONObject nodeJson = nodes.getJSONObject(name);
                final PageEditNode node = new PageEditNode(nodeJson);
                mNodeByName.put(name, node);
            }
        }
    }
    
    public boolean containsNode(final String name)
    {
        Verify.notNull("name", name);
        
        return mNodeByName.containsKey(name);
    }
    
    /**
     * Creates and stores an empty child when none exists, so even a plain lookup adds a node;
     * containsNode tests without adding.
     */
    public PageEditNode getNode(final String name)
    {
        Verify.notNull("name", name);
       
        PageEditNode node = mNodeByName.get(name);
        if (node == null)
        {
            node = new PageEditNode();
            mNodeByName.put(name, node);
        }
        
        return node;
    }
    
    // Primitive Types
    
    public void setString(final String name, final String x)
    {
        Verify.notNull("name", name);
        
        // Only queues the op; page state is untouched until apply. The value is not checked, so a
        // null string goes into the op as it is.
        mOps.add(PageOp.set(name, x));
    }

    public void setInt(final String name, final int x)
    {
        Verify.notNull("name", name);
        
        mOps.add(PageOp.set(name, x));
    }

    public void setLong(final String name, final long x)
    {
        Verify.notNull("name", name);
        
        mOps.add(PageOp.set(name, x));
    }

    public void setDouble(final String name, final double x)
    {
        Verify.notNull("name", name);
        
        mOps.add(PageOp.set(name, x));
    }

    // Arrays
    
    public void setStringArray(final String name, final Collection<String> items)
    {
        Verify.notNull("name", name);
        
        mOps.add(PageOp.setStringArray(name, items));
    }
    
    public void setIntArray(final String name, final Collection<Integer> items)
    {
        Verify.notNull("name", name);
        
        mOps.add(PageOp.setIntArray(name, items));
    }
    
    public void setLongArray(final String name, final Collection<Long> items)
    {
        Verify.notNull("name", name);
        
        mOps.add(PageOp.setLongArray(name, items));
    }
    
    public void setDoubleArray(final String name, final Collection<Double> items)
    {
        Verify.notNull("name", name);
        
        mOps.add(PageOp.setDoubleArray(name, items));
    }
    
    public void appendString(final String name, final String x)
    {
        Verify.notNull("name", name);
        
        mOps.add(PageOp.append(name, x));
    }
    
    public void appendInt(final String name, final int x)
    {
        Verify.notNull("name", name);
        
        mOps.add(PageOp.append(name, x));
    }
    
    public void appendLong(final String name, final long x)
    {
        Verify.notNull("name", name);
        
        mOps.add(PageOp.append(name, x));
    }
    
    public void appendDouble(final String name, final double x)
    {
        Verify.notNull("name", name);
        
        mOps.add(PageOp.append(name, x));
    }
    
    /**
     * This node's ops run before any child's. Children run in HashMap order, so the order among
     * siblings is not fixed.
     */
    public void apply(final PageStateNode pageState)
    {
        for (PageOp op : mOps)
        {
            op.apply(pageState);
        }
        
        for (Map.Entry<String, PageEditNode> nodeEntry : mNodeByName.entrySet())
        {
            final String name = nodeEntry.getKey();
            final PageEditNode subEditNode = nodeEntry.getValue();
            final PageStateNode subStateNode = pageState.getNode(name);
            
            subEditNode.apply(subStateNode);
        }
    }

    /**
     * Empty parts are left out, so a node with no ops and no children becomes {}.
     */
    public JSONObject getJsonRepresentation()
    {
        try
        {
            final JSONObject json = new JSONObject();
            
            if (!mNodeByName.isEmpty())
            {
                final JSONObject nodesJson = new JSONObject();
                for (Map.Entry<String, PageEditNode> entry : mNodeByName.entrySet())
                {
                    final String name = entry.getKey();
                    final PageEditNode node = entry.getValue();
                    
                    final JSONObject nodeJson = node.getJsonRepresentation();
                    
                    nodesJson.put(name, nodeJson);
                }
                json.put(KEY_NODES, nodesJson);
            }
            
            if (!mOps.isEmpty())
            {
                final JSONArray opsJson = new JSONArray();
                for (PageOp op : mOps)
                {
                    final JSONArray opJson = op.getJsonRepresentation();
                    opsJson.put(opJson);
                }
                json.put(KEY_OPS, opsJson);
            }
            
            return json;
        }
        catch (JSONException exception)
        {
            // The JSONException is wrapped in an unchecked exception that keeps its message.
            throw new RuntimeException("exception while getting Json representation: " + exception.getMessage());
        }
    }
    
    @Override
    public String toString()
    {
        return StringTools.getDebugString(
            getClass(), 
                "ops", mOps,
                "nodes", mNodeByName); 
    }
}
