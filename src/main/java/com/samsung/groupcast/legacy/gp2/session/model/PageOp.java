/*
 * Represents one edit to a page state tree as an op code, a property name and a value, and carries
 * it to and from a JSON array laid out as [op, name, value]. The static factories and the JSON
 * constructor are the only ways to build one, and the JSON constructor throws on any code it does
 * not know, so every instance holds one of the twelve codes. apply hands the value to
 * PageStateNode.set for the set codes and to PageStateNode.append for the append codes.
 * getJsonRepresentation writes the same layout the JSON constructor reads, so a round trip
 * rebuilds an op with the same code, name and an equivalent value.
 */
package com.samsung.groupcast.legacy.gp2.session.model;

import com.samsung.groupcast.misc.utility.StringTools;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

class PageOp {
    public static PageOp set(String name, String value) {
        return new PageOp(OP_SET_STRING, name, value);
    }

    public static PageOp set(String name, int value) {
        return new PageOp(OP_SET_INT, name, value);
    }

    public static PageOp set(String name, long value) {
        return new PageOp(OP_SET_LONG, name, value);
    }

    public static PageOp set(String name, double value) {
        return new PageOp(OP_SET_DOUBLE, name, value);
    }

    /**
     * The collection is stored as given, not copied, so later changes by the caller show up in
     * apply and in the JSON output.
     */
    public static PageOp setStringArray(String name, Collection<String> value) {
        return new PageOp(OP_SET_STRING_ARRAY, name, value);
    }

    public static PageOp setIntArray(String name, Collection<Integer> value) {
        return new PageOp(OP_SET_INT_ARRAY, name, value);
    }

    public static PageOp setLongArray(String name, Collection<Long> value) {
        return new PageOp(OP_SET_LONG_ARRAY, name, value);
    }

    public static PageOp setDoubleArray(String name, Collection<Double> value) {
        return new PageOp(OP_SET_DOUBLE_ARRAY, name, value);
    }

    /**
     * Append ops add one element to a list under the name instead of replacing the value;
     * PageStateNode.append creates that list on first use.
     */
    public static PageOp append(String name, String value) {
        return new PageOp(OP_APPEND_STRING, name, value);
    }

    public static PageOp append(String name, int value) {
        return new PageOp(OP_APPEND_INT, name, value);
    }

    public static PageOp append(String name, long value) {
        return new PageOp(OP_APPEND_LONG, name, value);
    }

    public static PageOp append(String name, double value) {
        return new PageOp(OP_APPEND_DOUBLE, name, value);
    }

    private PageOp(int op, String name, Object value) {
        mOp = op;
        mName = name;
        mValue = value;
    }

    /**
     * Reads elements by position: index 0 is the op code, 1 the name and 2 the value, parsed with
     * the getter that matches the code. For example [1, "zoom", 2] becomes a set-int op with value
     * 2, and [4, "tags", ["a","b"]] becomes a set-string-array op holding an ArrayList of "a" and
     * "b". Any elements after index 2 are never read.
     */
    public PageOp(JSONArray json) throws JSONException {
        int i = 0;

        mOp = json.getInt(i++);
        mName = json.getString(i++);

        switch (mOp)
        {
            case OP_SET_STRING: {
                mValue = json.getString(i++);
            }
            break;
            case OP_SET_INT: {
                mValue = json.getInt(i++);
            }
            break;
            case OP_SET_LONG: {
                mValue = json.getLong(i++);
            }
            break;
            case OP_SET_DOUBLE: {
                mValue = json.getDouble(i++);
            }
            break;
            // Array values are copied element by element into an ArrayList sized to the JSON
            // array, so apply later stores a plain Java collection rather than the JSONArray
            // itself.
            case OP_SET_STRING_ARRAY: {
                JSONArray jsonArray = json.getJSONArray(i++);

                int count = jsonArray.length();
                Collection<String> value = new ArrayList<>(count);

                for (int j = 0; j < count; ++j) {
                    value.add(jsonArray.getString(j));
                }

                mValue = value;
            }
            break;
            case OP_SET_INT_ARRAY: {
                JSONArray jsonArray = json.getJSONArray(i++);

                int count = jsonArray.length();
                Collection<Integer> value = new ArrayList<>(count);

                for (int j = 0; j < count; ++j) {
                    value.add(jsonArray.getInt(j));
                }

                mValue = value;
            }
            break;
            case OP_SET_LONG_ARRAY: {
                JSONArray jsonArray = json.getJSONArray(i++);

                int count = jsonArray.length();
                Collection<Long> value = new ArrayList<>(count);

                for (int j = 0; j < count; ++j) {
                    value.add(jsonArray.getLong(j));
                }

                mValue = value;
            }
            break;
            case OP_SET_DOUBLE_ARRAY: {
                JSONArray jsonArray = json.getJSONArray(i++);

                int count = jsonArray.length();
                Collection<Double> value = new ArrayList<>(count);

                for (int j = 0; j < count; ++j) {
                    value.add(jsonArray.getDouble(j));
                }

                mValue = value;
            }
            break;
            case OP_APPEND_STRING: {
                mValue = json.getString(i++);
            }
            break;
            case OP_APPEND_INT: {
                mValue = json.getInt(i++);
            }
            break;
            case OP_APPEND_LONG: {
                mValue = json.getLong(i++);
            }
            break;
            case OP_APPEND_DOUBLE: {
                mValue = json.getDouble(i++);
            }
            break;
            // Any code outside 0 to 11 is rejected here, which is what keeps apply and
            // getJsonRepresentation from ever meeting an unknown code.
            default: {
                throw new JSONException("unknown op code");
            }
        }
    }

    /**
     * Set codes, the array ones included, overwrite the named property with the whole value;
     * append codes add the single value to that property's list.
     */
    public void apply(PageStateNode node) {
        switch(mOp) {
            case OP_APPEND_DOUBLE:
            case OP_APPEND_INT:
            case OP_APPEND_LONG:
            case OP_APPEND_STRING: {
                node.append(mName, mValue);
            }
            break;
            case OP_SET_DOUBLE:
            case OP_SET_INT:
            case OP_SET_LONG:
            case OP_SET_STRING:
            case OP_SET_STRING_ARRAY:
            case OP_SET_INT_ARRAY:
            case OP_SET_LONG_ARRAY:
            case OP_SET_DOUBLE_ARRAY: {
                node.set(mName, mValue);
            }
            break;
        }
    }

    /**
     * Produces the layout the JSON constructor reads. Scalars are put directly, while collections
     * are wrapped in a new JSONArray, so a set-string-array op for "tags" holding "a" and "b"
     * yields [4, "tags", ["a","b"]].
     */
    @SuppressWarnings("unchecked")
    public JSONArray getJsonRepresentation() {
        JSONArray json = new JSONArray();

        json.put(mOp);
        json.put(mName);

        switch(mOp) {
            case OP_APPEND_DOUBLE:
            case OP_APPEND_INT:
            case OP_APPEND_LONG:
            case OP_APPEND_STRING: {
                json.put(mValue);
            }
            break;
            case OP_SET_DOUBLE:
            case OP_SET_INT:
            case OP_SET_LONG:
            case OP_SET_STRING: {
                json.put(mValue);
            }
            break;
            case OP_SET_STRING_ARRAY:
            case OP_SET_INT_ARRAY:
            case OP_SET_LONG_ARRAY:
            case OP_SET_DOUBLE_ARRAY: {
                JSONArray value = new JSONArray((Collection) mValue);
                json.put(value);
            }
            break;
        }

        return json;
    }

    public String toString() {
        return StringTools.getDebugString(getClass(),
                "op", mOp,
                "name", mName,
                "value", mValue);
    }

    /**
     * These numbers are the first element of the JSON form, so changing one changes what already
     * serialized arrays decode to.
     */
    private static final int OP_SET_STRING = 0;
    private static final int OP_SET_INT = 1;
    private static final int OP_SET_LONG = 2;
    private static final int OP_SET_DOUBLE = 3;
    private static final int OP_SET_STRING_ARRAY = 4;
    private static final int OP_SET_INT_ARRAY = 5;
    private static final int OP_SET_LONG_ARRAY = 6;
    private static final int OP_SET_DOUBLE_ARRAY = 7;
    private static final int OP_APPEND_STRING = 8;
    private static final int OP_APPEND_INT = 9;
    private static final int OP_APPEND_LONG = 10;
    private static final int OP_APPEND_DOUBLE = 11;

    private final int mOp;
    private final String mName;
    private final Object mValue;
}
