/*
 * Defines a one-method Binder interface through which a remote side delivers a Map by calling
 * onHyperLink. Stub is the receiving end: it unpacks transaction TRANSACTION_onHyperLink and calls
 * the implementer's onHyperLink. Proxy is the sending end: it writes the interface token and the
 * map into a Parcel and waits on transact, whose flag 0 makes the call synchronous. asInterface
 * returns the local Stub when the binder lives in the same process, and otherwise wraps the binder
 * in a Proxy.
 */
package com.lordedor.office.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

public interface IServiceCallback extends IInterface {
	abstract class Stub extends Binder implements IServiceCallback {

		private static final String DESCRIPTOR = "com.lordedor.office.service.IServiceCallback";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}
		static final int TRANSACTION_onHyperLink = (IBinder.FIRST_CALL_TRANSACTION);
		public static IServiceCallback asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// A same-process binder yields the Stub itself, so calls skip parceling entirely.
			final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IServiceCallback) {
				return ((IServiceCallback) iin);
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws android.os.RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_onHyperLink: {
					// Rejects a parcel whose token was not written with this descriptor, matching
					// writeInterfaceToken in Proxy.
					data.enforceInterface(DESCRIPTOR);
					// readHashMap needs a class loader to rebuild any non-primitive values stored
					// in the map.
					ClassLoader cl = this.getClass().getClassLoader();
					Map result = data.readHashMap(cl);
					this.onHyperLink(result);
					// Writes the header that Proxy.onHyperLink consumes with readException,
					// keeping both sides' reply layouts in step.
					reply.writeNoException();
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IServiceCallback {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void onHyperLink(Map result) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeMap(result);
					mRemote.transact(TRANSACTION_onHyperLink, _data, _reply, 0);
					_reply.readException();
				} finally {
					// Recycling in finally returns both parcels to the pool even when transact
					// throws.
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
	void onHyperLink(Map result) throws RemoteException;
}
