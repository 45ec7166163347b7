/*
 * Ordered list of strings describing a file transfer: a DataKey's type and id, then a file issue
 * id, then any appended values. It is sent as a JSON array string and rebuilt from one.
 */
package com.samsung.groupcast.core.messaging;

import com.samsung.groupcast.misc.utility.Verify;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public final class FileInfo {

	private final ArrayList<String> mValues = new ArrayList<String>();
	
	public FileInfo(DataKey dataKey, String fileIssueId)
	{
		Verify.notNull("dataKey", dataKey);
		Verify.notNull("fileIssueId", fileIssueId);
		
		mValues.add(dataKey.getDataType());
		mValues.add(dataKey.getDataId());
		mValues.add(fileIssueId);
	}
	
	/**
	 * Keeps every array element in order; text that is not a JSON array throws RuntimeException.
	 * Fewer than three elements still parse, but then getDataKey or getFileIssueId throw
	 * IndexOutOfBoundsException.
	 */
	public FileInfo(String stringRepresentation)
	{
		Verify.notNull("stringRepresentation", stringRepresentation);
		
		try {
			JSONArray array = new JSONArray(stringRepresentation);
			int count = array.length();
			for (int i = 0; i < count; i++)
			{
				String value = array.getString(i);
				mValues.add(value);
			}
		} catch (JSONException e) {
			throw new RuntimeException("string representation is invalid: " + stringRepresentation);
		}
		
	}
	
	public DataKey getDataKey()
	{
		String type = mValues.get(0);
		String id = mValues.get(1);
		
		return new DataKey(type, id);
	}
	
	public String getFileIssueId()
	{
		return mValues.get(2);
	}
	
	public String get(int index)
	{
		return mValues.get(index);
	}
	
	/**
	 * Appended values follow the three fixed slots and are read back by position with get(3)
	 * onward.
	 */
	public void appendValue(String value)
	{
		Verify.notNull("value", value);
		mValues.add(value);
	}
	
	public String getStringRepresentation()
	{
		JSONArray array = new JSONArray();
		for (String value : mValues)
		{
			array.put(value);
		}
		
		// For example DataKey("CONTENT", "a1") with issue id "i9" gives ["CONTENT","a1","i9"].
		return array.toString();
	}
	
	@Override
	public String toString() {	
		return getClass().getSimpleName() + " " + mValues;
	}
	
}
