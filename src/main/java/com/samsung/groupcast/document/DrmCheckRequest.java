/*
 * Carries a non-null document path, plus an optional PickerManager the caller may attach, for a
 * DRM check. complete passes a result and path to the request's DrmCheckListeners.
 */
package com.samsung.groupcast.document;

import com.samsung.groupcast.picker.PickerManager;
import com.samsung.groupcast.requests.BaseRequest;
import com.samsung.groupcast.requests.Notifier;
import com.samsung.groupcast.requests.Request;
import com.samsung.groupcast.requests.RequestListener;
import com.samsung.groupcast.requests.Result;
import com.samsung.groupcast.requests.Starter;
import com.samsung.groupcast.utility.StringTools;
import com.samsung.groupcast.utility.Verify;

public class DrmCheckRequest extends BaseRequest<DrmCheckListener> {
	private final String mPath;
	/**
	 * Stays null unless setPickerManager is called; the request only stores it for whoever reads
	 * it later.
	 */
	private PickerManager mPickerManager = null;
	
	public DrmCheckRequest(String path, Starter starter) {
		super(starter);
		Verify.notNull("path", path);
		mPath = path;
	}
	
	public String getDocumentPath() {
		return mPath;
	}

	public void setPickerManager (PickerManager manager) {
		mPickerManager = manager;
	}
	
	public PickerManager getPickerManager () {
		return mPickerManager;
	}

	/**
	 * Wraps the result and path in a Notifier so BaseRequest can call each listener. The casts
	 * rely on only DrmCheckListeners being attached, as the type parameter requires.
	 */
	public void complete(final Result result, final String path) {
		complete(new Notifier() {
			@Override
			public void notifyListener(Request baseRequest, RequestListener baseListener) {
				DrmCheckRequest request = (DrmCheckRequest)baseRequest;
				DrmCheckListener listener = (DrmCheckListener)baseListener;
				listener.onComplete(request, result, path);
			}
		});
	}
	
	@Override
	public String toString() {
		return StringTools.getDebugString(getClass(),
				"path", mPath);
	}
}
