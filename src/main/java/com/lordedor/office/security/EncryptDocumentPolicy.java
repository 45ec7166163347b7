/*
 * Throttles repeated failed open attempts per document path. Both methods share one static map
 * from path to a record holding the time of the first request in the current window and a failure
 * count. Call requestOpen before each attempt and reportOpenResult after it, since
 * reportOpenResult only changes records that requestOpen created; success drops the record and
 * failure bumps its count. Once three failures build up, requestOpen answers false until more than
 * 60000 ms pass from the recorded time. For example, a first request at 0 followed by three
 * failures blocks a request at 30000, while a request at 60001 resets the record and returns true.
 */
package com.lordedor.office.security;

import android.util.Log;

import java.util.HashMap;

public class EncryptDocumentPolicy {
	private static final String TAG = "EncryptDocumentPolicy";
	public static final int PERMITTED_FAIL_COUNT = 3;
	public static final long DOCUMENT_BLOCK_TIME = 60000L; // ms
	
	/**
	 * Static, so every instance reads and writes the same records; paths match only as exact
	 * strings.
	 */
	private static HashMap<String, PolicyData> mPolicy = new HashMap<String, PolicyData>();
	
	public boolean requestOpen(String path, long time) {
		boolean ret = true;
		
		if(mPolicy == null) mPolicy = new HashMap<String, PolicyData>();
		
		if(mPolicy.size() == 0) {
			mPolicy.put(path, new PolicyData(path, time));
		} else if(mPolicy.containsKey(path)){
			PolicyData data = mPolicy.get(path);
			long during_time = time - data.getTime();
			Log.e(TAG, " during_time = " + (during_time/1000L));
			
			//reset 
			if((during_time > DOCUMENT_BLOCK_TIME)) {
				mPolicy.remove(path);
				mPolicy.put(path, new PolicyData(path, time));
			} else {
				// Inside the window the stored count decides, so a path with fewer than three
				// recorded failures may still open.
				ret = data.verify();
			}
		} else {
			mPolicy.put(path, new PolicyData(path, time));
		}
		return ret;
	}
	
	public boolean reportOpenResult(String path, boolean result) {
		boolean ret = true;
		if(result) {
			if(mPolicy != null) mPolicy.remove(path);
		} else {
			if(mPolicy != null && mPolicy.containsKey(path)) {
				PolicyData data = mPolicy.get(path);
				// The count rises before verify runs, so the third failure itself already returns
				// false (count 3 is not below 3).
				data.updateCount();
				mPolicy.remove(path);
				mPolicy.put(path, new PolicyData(data.getPath(), data.getTime(),data.getCount()));
				ret = data.verify();
			}
		}
		return ret;
	}
	
	private class PolicyData {
		private String document_path;
		private long req_time ;
		private int req_count;
	
		public PolicyData(String path, long time) {
			document_path = path;
			req_time = time;
			req_count = 0;
		}
		
		public PolicyData(String path, long time, int count) {
			document_path = path;
			req_time = time;
			req_count = count;
		}
		
		public long getTime() {
			return req_time;
		}
		
		public String getPath() {
			return document_path;
		}
		
		public int getCount() {
			return req_count;
		}
		
		public void updateCount() {
			req_count++;
		}
		
		public boolean verify() {
			boolean result = true;
			result = (req_count < PERMITTED_FAIL_COUNT);
			return result;
		}
	}
	
	/**
	 * The map is shared by every instance, so the end of one instance leaves its counts in place.
	 */
	@Override
	public void finalize() {
	}
}
