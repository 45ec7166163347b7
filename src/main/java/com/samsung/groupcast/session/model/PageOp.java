/*
 * Each instance is one named change to a page state node: it either sets a property to a scalar or
 * a collection, or appends one scalar to a list. Ops come from the static factories or from a
 * parsed JSON array, and getJsonRepresentation writes the same [code, name, value] layout back
 * out, so an op can be serialized and rebuilt. apply hands the value to PageStateNode.set or
 * PageStateNode.append, chosen by the op code. The integer codes are written into the JSON as they
 * are, so changing one changes how already serialized ops parse.
 */
package com.samsung.groupcast.session.model;

import com.samsung.groupcast.utility.StringTools;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

class PageOp
{
    /**
     * Op codes are stored at index 0 of the JSON form: 0-3 set a scalar, 4-7 set a collection and
     * 8-11 append a scalar.
     */
    private static final int OP_SET_STRING  = 0;
    private static final int OP_SET_INT     = 1;
    private static final int OP_SET_LONG    = 2;
    private static final int OP_SET_DOUBLE  = 3;

    private static final int OP_SET_STRING_ARRAY  = 4;
    private static final int OP_SET_INT_ARRAY     = 5;
    private static final int OP_SET_LONG_ARRAY    = 6;
    private static final int OP_SET_DOUBLE_ARRAY  = 7;
    
    private static final int OP_APPEND_STRING  = 8;
    private static final int OP_APPEND_INT     = 9;
    private static final int OP_APPEND_LONG    = 10;
    private static final int OP_APPEND_DOUBLE  = 11;

    /**
     * mOp fixes both the runtime type of mValue and which node method apply calls. mValue is a
     * String, Integer, Long or Double, or a Collection of these for the array codes.
     */
    private final int     mOp;
    private final String  mName;
    private final Object  mValue;

    public static PageOp set(String name, String value)
    {
        return new PageOp(OP_SET_STRING, name, value);
    }
    
    public static PageOp set(String name, int value)
    {
        return new PageOp(OP_SET_INT, name, value);
    }

    public static PageOp set(String name, long value)
    {
        return new PageOp(OP_SET_LONG, name, value);
    }

    public static PageOp set(String name, double value)
    {
        return new PageOp(OP_SET_DOUBLE, name, value);
    }
    
    /**
     * The caller's collection is stored by reference, so changes the caller makes later show up
     * when the op is applied or serialized.
     */
    public static PageOp setStringArray(String name, Collection<String> value)
    {
        return new PageOp(OP_SET_STRING_ARRAY , name, value);
    }
    
    public static PageOp setIntArray(String name, Collection<Integer> value)
    {
        return new PageOp(OP_SET_INT_ARRAY, name, value);
    }

    public static PageOp setLongArray(String name, Collection<Long> value)
    {
        return new PageOp(OP_SET_LONG_ARRAY, name, value);
    }

    public static PageOp setDoubleArray(String name, Collection<Double> value)
    {
        return new PageOp(OP_SET_DOUBLE_ARRAY, name, value);
    }
    
    /**
     * An append carries a single scalar, and the node adds it to the list kept under the name.
     */
    public static PageOp append(String name, String value)
    {
        return new PageOp(OP_APPEND_STRING, name, value);
    }
    
    public static PageOp append(String name, int value)
    {
        return new PageOp(OP_APPEND_INT, name, value);
    }

    public static PageOp append(String name, long value)
    {
        return new PageOp(OP_APPEND_LONG, name, value);
    }

    public static PageOp append(String name, double value)
    {
        return new PageOp(OP_APPEND_DOUBLE, name, value);
    }

    /**
     * The constructor is private, so every op is built either by a factory or by the JSON
     * constructor, and both keep the code and the value type consistent.
     */
    private PageOp(int op, String name, Object value)
    {
        mOp = op;
        mName = name;
        mValue = value;
    }

    /**
     * This expects [code, name, value]. For example, [9, "X", 4] parses as an append of Integer 4
     * to "X". The typed org.json getters throw JSONException when an element is missing or has the
     * wrong type.
     */
    public PageOp(JSONArray json) throws JSONException
    {
        mOp = json.getInt(0);
        mName = json.getString(1);
        
        switch (mOp)
        {
        case OP_SET_STRING:
        case OP_APPEND_STRING:
            mValue = json.getString(2);
            break;

        case OP_SET_INT:
        case OP_APPEND_INT:
            mValue = json.getInt(2);
            break;

        case OP_SET_LONG:
        case OP_APPEND_LONG:
            mValue = json.getLong(2);
            break;

        case OP_SET_DOUBLE:
        case OP_APPEND_DOUBLE:
            mValue = json.getDouble(2);
            break;

        case OP_SET_STRING_ARRAY:
            {
                // Array values are copied into a new ArrayList so that mValue has the same
                // Collection shape the factories produce. Each element is read with a typed
                // getter, so one bad element fails the whole parse.
                JSONArray jsonArray = json.getJSONArray(2);

                int count = jsonArray.length();
                ArrayList<String> list = new ArrayList<String>(count);

                for (int i=0; i<count; i++ )
                    list.add( jsonArray.getString(i) );

                mValue = list;
            }
            break;                

        case OP_SET_INT_ARRAY:
            {
                JSONArray jsonArray = json.getJSONArray(2);

                int count = jsonArray.length();
                ArrayList<Integer> list = new ArrayList<Integer>(count);

                for (int i=0; i<count; i++ )
                    list.add( jsonArray.getInt(i) );

                mValue = list;
            }
            break;                

        case OP_SET_LONG_ARRAY:
            {
                JSONArray jsonArray = json.getJSONArray(2);

                int count = jsonArray.length();
                ArrayList<Long> list = new ArrayList<Long>(count);

                for (int i=0; i<count; i++ )
                    list.add( jsonArray.getLong(i) );

                mValue = list;
            }
            break;                

        case OP_SET_DOUBLE_ARRAY:
            {
                JSONArray jsonArray = json.getJSONArray(2);

                int count = jsonArray.length();
                ArrayList<Double> list = new ArrayList<Double>(count);

                for (int i=0; i<count; i++ )
                    list.add( jsonArray.getDouble(i) );

                mValue = list;
            }
            break;                

        default:
            // Any code outside 0-11 is rejected here, so apply and getJsonRepresentation only ever
            // see known codes.
            throw new JSONException("unknown op code");
        }
    }

    /**
     * The set codes replace the value stored under the name. The append codes add to the list kept
     * under the name, and the node creates that list on the first append.
     */
    public void apply(PageStateNode node)
    {
        switch (mOp)
        {
        case OP_SET_STRING:
        case OP_SET_INT:
        case OP_SET_LONG:
        case OP_SET_DOUBLE:
        case OP_SET_STRING_ARRAY:
        case OP_SET_INT_ARRAY:
        case OP_SET_LONG_ARRAY:
        case OP_SET_DOUBLE_ARRAY:
            node.set(mName, mValue);
            break;
            
        case OP_APPEND_STRING:
        case OP_APPEND_INT:
        case OP_APPEND_LONG:
        case OP_APPEND_DOUBLE:
            node.append(mName, mValue);
            break;
        }
    }

    /**
     * The output mirrors what the JSON constructor reads, so a round trip keeps the code, the name
     * and the value.
     */
    public JSONArray getJsonRepresentation()
    {
        JSONArray json = new JSONArray();

        json.put(mOp);
        json.put(mName);
        
        switch (mOp)
        {
        case OP_SET_STRING:
        case OP_SET_INT:
        case OP_SET_LONG:
        case OP_SET_DOUBLE:
            json.put(mValue);
            break;
            
        case OP_SET_STRING_ARRAY:
        case OP_SET_INT_ARRAY:
        case OP_SET_LONG_ARRAY:
        case OP_SET_DOUBLE_ARRAY:
            {
                // The collection is nested as its own JSONArray so that index 2 holds an array,
                // which is what getJSONArray(2) in the parser expects.
                JSONArray array2 = new JSONArray( (Collection<?>)mValue ); 
                json.put(array2);
            }
            break;
            
        case OP_APPEND_STRING:
        case OP_APPEND_INT:
        case OP_APPEND_LONG:
        case OP_APPEND_DOUBLE:
            json.put(mValue);
            break;
        }
        
        return json;
    }

    @Override
    public String toString()
    {
        return StringTools.getDebugString(getClass(), "op", mOp, "name", mName, "value", mValue);
    }
}
