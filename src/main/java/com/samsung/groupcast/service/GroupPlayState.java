/*
 * Bound by other apps through the action of its name (groupplay.sdk.ApplicationInterface); it
 * answers IGroupPlayState from this app's own group state.
 */
package com.samsung.groupcast.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.samsung.groupcast.session.model.Session;

public class GroupPlayState extends Service {

	private final IGroupPlayState.Stub mBinder = new IGroupPlayState.Stub() {
		@Override
		public boolean hasSession() {
			return Session.HasSession();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
