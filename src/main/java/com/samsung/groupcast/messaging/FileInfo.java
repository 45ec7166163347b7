/*
 * Holds an ordered list of strings that describe a file transfer and converts it to and from JSON
 * array text. Index 0 holds the data type, index 1 the data id and index 2 the issue id, and
 * further values may be appended after them.
 */
package com.samsung.groupcast.messaging;

import com.samsung.groupcast.utility.Verify;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public final class FileInfo {

    private final ArrayList<String> mValues = new ArrayList<String>();

    public FileInfo(DataKey dataKey, String fileIssueId) {
        Verify.notNull("dataKey", dataKey);
        Verify.notNull("fileIssueId", fileIssueId);
        
        mValues.add(dataKey.getDataType());
        mValues.add(dataKey.getDataId());
        mValues.add(fileIssueId);
    }

    /**
     * Invalid JSON raises RuntimeException. Each element is read with getString, so numbers arrive
     * as text. With fewer than three elements, getDataKey or getFileIssueId throws an index error.
     */
    public FileInfo(String stringRepresentation) {
        Verify.notNull("stringRepresentation", stringRepresentation);

        try {
            JSONArray json = new JSONArray(stringRepresentation);
            int count = json.length();
            for (int i = 0; i < count; ++i) {
                String value = json.getString(i);
                mValues.add(value);
            }
        }
        catch (JSONException e) {
            throw new RuntimeException("string representation is invalid: " + stringRepresentation);
        }
    }

    public DataKey getDataKey() {
        String dataType = mValues.get(0);
        String dataId = mValues.get(1);
        
        return new DataKey(dataType, dataId);
    }

    public String getFileIssueId() {
        return mValues.get(2);
    }

    public String get(int index) {
        return mValues.get(index);
    }

    public void appendValue(String value) {
        Verify.notNull("value", value);
        mValues.add(value);
    }

    /**
     * Type CONTENT, id a and issue 7 give the text ["CONTENT","a","7"], which the parsing
     * constructor turns back into the same list.
     */
    public String getStringRepresentation() {
        JSONArray json = new JSONArray();
        for (String value : mValues) {
            json.put(value);
        }
        return json.toString();
    }
    
    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + mValues;
    }
}
