/*
 * This file is auto-generated.  DO NOT MODIFY.
 * Original file: com/lordedor/office/service/IEncryptInterface.aidl
 */
package com.lordedor.office.service;
/**
 * Two-call contract: EnCrypt sends a bitmap and a save path and gets a string back, while DeCrypt
 * sends a source path and two ints and gets a bitmap back. Stub decodes requests on the receiving
 * side and Proxy encodes them on the calling side, so the parcel layout in each Proxy method must
 * match its case in onTransact item for item.
 */
public interface IEncryptInterface extends android.os.IInterface
{
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.lordedor.office.service.IEncryptInterface
  {
    /**
     * Proxy writes this token at the head of each request, and enforceInterface checks it before
     * any argument is read; if the two ends disagree, the receiver throws SecurityException and
     * the call fails.
     */
    private static final java.lang.String DESCRIPTOR = "com.lordedor.office.service.IEncryptInterface";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.lordedor.office.service.IEncryptInterface interface,
     * generating a proxy if needed.
     */
    public static com.lordedor.office.service.IEncryptInterface asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.lordedor.office.service.IEncryptInterface))) {
        return ((com.lordedor.office.service.IEncryptInterface)iin);
      }
      // Reached when no local object is registered under DESCRIPTOR, as for a binder from another
      // process; the Proxy then marshals every call through transact.
      return new com.lordedor.office.service.IEncryptInterface.Stub.Proxy(obj);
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
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_EnCrypt:
        {
          data.enforceInterface(descriptor);
          android.graphics.Bitmap _arg0;
          // Presence flag for the nullable bitmap: 0 stands for null, and anything else means a
          // parcelled Bitmap follows. The savepath string comes only after it, in the order
          // Proxy.EnCrypt writes them.
          if ((0!=data.readInt())) {
            _arg0 = android.graphics.Bitmap.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          java.lang.String _arg1;
          _arg1 = data.readString();
          java.lang.String _result = this.EnCrypt(_arg0, _arg1);
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_DeCrypt:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          int _arg1;
          _arg1 = data.readInt();
          int _arg2;
          _arg2 = data.readInt();
          android.graphics.Bitmap _result = this.DeCrypt(_arg0, _arg1, _arg2);
          reply.writeNoException();
          // The reply uses the same flag scheme: 1 followed by the bitmap, or a lone 0 that
          // Proxy.DeCrypt turns back into null.
          if ((_result!=null)) {
            reply.writeInt(1);
            _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.lordedor.office.service.IEncryptInterface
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
      @Override public java.lang.String EnCrypt(android.graphics.Bitmap bitmap, java.lang.String savepath) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((bitmap!=null)) {
            _data.writeInt(1);
            bitmap.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          _data.writeString(savepath);
          // Flag 0 makes the call blocking: this thread waits until the receiver's onTransact has
          // filled the reply, and a dead or unreachable receiver surfaces as RemoteException.
          mRemote.transact(Stub.TRANSACTION_EnCrypt, _data, _reply, 0);
          // Rethrows an exception the receiver recorded in the reply header; after
          // writeNoException the header reads as success and the string result follows.
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          // Returns both parcels to the pool whether or not transact or readException threw; they
          // must not be used after this.
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public android.graphics.Bitmap DeCrypt(java.lang.String srcpath, int sampleSize, int num) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        android.graphics.Bitmap _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(srcpath);
          _data.writeInt(sampleSize);
          _data.writeInt(num);
          mRemote.transact(Stub.TRANSACTION_DeCrypt, _data, _reply, 0);
          _reply.readException();
          if ((0!=_reply.readInt())) {
            _result = android.graphics.Bitmap.CREATOR.createFromParcel(_reply);
          }
          else {
            _result = null;
          }
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
    }
    /**
     * FIRST_CALL_TRANSACTION is 1, so EnCrypt travels as code 1 and DeCrypt as code 2; both ends
     * must map the same numbers to the same calls.
     */
    static final int TRANSACTION_EnCrypt = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_DeCrypt = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
  }
  public java.lang.String EnCrypt(android.graphics.Bitmap bitmap, java.lang.String savepath) throws android.os.RemoteException;
  public android.graphics.Bitmap DeCrypt(java.lang.String srcpath, int sampleSize, int num) throws android.os.RemoteException;
}
