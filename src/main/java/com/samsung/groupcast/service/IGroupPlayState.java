/*
 * This file is auto-generated.  DO NOT MODIFY.
 * Original file: com/samsung/groupcast/service/IGroupPlayState.aidl
 */
package com.samsung.groupcast.service;
/**
 * Binder contract with one call, hasSession. The serving side extends Stub; a caller wraps the
 * binder it receives through Stub.asInterface.
 */
public interface IGroupPlayState extends android.os.IInterface
{
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.samsung.groupcast.service.IGroupPlayState
  {
    /**
     * Written as the interface token by Proxy and checked by enforceInterface in onTransact; if
     * the two sides use different strings, the call fails.
     */
    private static final java.lang.String DESCRIPTOR = "com.samsung.groupcast.service.IGroupPlayState";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.samsung.groupcast.service.IGroupPlayState interface,
     * generating a proxy if needed.
     */
    public static com.samsung.groupcast.service.IGroupPlayState asInterface(android.os.IBinder obj)
    {
      // A null binder gives null instead of a proxy.
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // A binder in the same process returns the Stub itself, so calls run directly without
      // parceling.
      if (((iin!=null)&&(iin instanceof com.samsung.groupcast.service.IGroupPlayState))) {
        return ((com.samsung.groupcast.service.IGroupPlayState)iin);
      }
      // A binder from another process is wrapped in a Proxy that marshals each call.
      return new com.samsung.groupcast.service.IGroupPlayState.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        // Answers the framework's query for the interface descriptor.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_hasSession:
        {
          // Checks the token that Proxy writes before transact.
          data.enforceInterface(descriptor);
          boolean _result = this.hasSession();
          reply.writeNoException();
          // The boolean travels as an int, 1 or 0; Proxy reads any nonzero value as true.
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        default:
        {
          // Codes this interface does not define go to Binder's own handling.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.samsung.groupcast.service.IGroupPlayState
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public boolean hasSession() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_hasSession, _data, _reply, 0);
          // Rethrows an exception reported by the remote side. It must come before readInt,
          // matching the writeNoException-then-writeInt order in onTransact.
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          // Both parcels go back to the pool even when transact or a read throws.
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
    }
    /**
     * Proxy and Stub share this code to identify the hasSession call.
     */
    static final int TRANSACTION_hasSession = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
  }
  public boolean hasSession() throws android.os.RemoteException;
}
