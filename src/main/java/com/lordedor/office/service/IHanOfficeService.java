/*
 * This file is auto-generated.  DO NOT MODIFY.
 * Original file: com/lordedor/office/service/IHanOfficeService.aidl
 */
package com.lordedor.office.service;
/**
 * Contract for a document service reached over binder: setup and teardown calls, registration of a
 * callback together with an IEncryptInterface, and calls to open, create, edit and save a
 * document. Further calls return page counts, page bitmaps or path strings, strings for sheets and
 * slide notes, and link data. Each method is one blocking transaction whose code is listed at the
 * end of Stub. Proxy writes the token and arguments in declaration order, and the matching case in
 * onTransact reads them back in that same order.
 */
public interface IHanOfficeService extends android.os.IInterface
{
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.lordedor.office.service.IHanOfficeService
  {
    /**
     * Identifies this contract on the wire: Proxy puts it first in each request, enforceInterface
     * compares it on arrival, and attachInterface registers the stub under it so local lookups can
     * find it.
     */
    private static final java.lang.String DESCRIPTOR = "com.lordedor.office.service.IHanOfficeService";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // After this registration, queryLocalInterface(DESCRIPTOR) on this binder returns the stub
      // itself, which is what lets asInterface skip the Proxy for callers in the same process.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.lordedor.office.service.IHanOfficeService interface,
     * generating a proxy if needed.
     */
    public static com.lordedor.office.service.IHanOfficeService asInterface(android.os.IBinder obj)
    {
      // A null binder gives null, not a Proxy wrapping null, so callers must test the result
      // before calling through it.
      if ((obj==null)) {
        return null;
      }
      // Asks the binder for a local object registered under DESCRIPTOR; a stub in this process
      // answers with itself, while a binder proxy to another process answers null.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // The type check stops an object that was attached under the same string but is of another
      // type from being cast; such an object falls through to a Proxy instead.
      if (((iin!=null)&&(iin instanceof com.lordedor.office.service.IHanOfficeService))) {
        return ((com.lordedor.office.service.IHanOfficeService)iin);
      }
      return new com.lordedor.office.service.IHanOfficeService.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      // The stub is its own binder, so writeStrongBinder on the result hands out this very object;
      // Proxy.asBinder instead returns the remote binder it wraps.
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        // Answers the platform's descriptor query with the descriptor string, without any token
        // check, since that query carries no token.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_initialize:
        {
          // Every case starts with enforceInterface because the token is the first item in the
          // parcel. The call both verifies the token and moves the read position past it, so the
          // argument reads that follow begin at the right place.
          data.enforceInterface(descriptor);
          boolean _result = this.initialize();
          reply.writeNoException();
          // Booleans cross as ints, 1 for true and 0 for false, and the proxy reads any nonzero
          // value as true.
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_initializeE:
        {
          data.enforceInterface(descriptor);
          boolean _arg0;
          // The same rule applies on the way in: 0 gives false and any nonzero int gives true,
          // matching the 1 or 0 the proxy writes for sd_save.
          _arg0 = (0!=data.readInt());
          boolean _result = this.initializeE(_arg0);
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_unInitialize:
        {
          data.enforceInterface(descriptor);
          this.unInitialize();
          // Void calls still write the success header, because Proxy.unInitialize calls
          // readException and needs a header to read.
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_registerCallback:
        {
          data.enforceInterface(descriptor);
          com.lordedor.office.service.IServiceCallback _arg0;
          // The two binders are read in the order Proxy.registerCallback wrote them, callback
          // first. The second goes to IEncryptInterface.Stub.asInterface, which gives null for a
          // null binder, the local object for one from this process, and a Proxy otherwise.
          _arg0 = com.lordedor.office.service.IServiceCallback.Stub.asInterface(data.readStrongBinder());
          com.lordedor.office.service.IEncryptInterface _arg1;
          _arg1 = com.lordedor.office.service.IEncryptInterface.Stub.asInterface(data.readStrongBinder());
          this.registerCallback(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_unregisterCallback:
        {
          data.enforceInterface(descriptor);
          // Nothing follows the token, so the request names no particular registration.
          this.unregisterCallback();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_openDocument:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          // Reads path, zoom, pageHeight and type in the exact order and types Proxy.openDocument
          // writes them; a float read where an int was written would reinterpret the bits rather
          // than fail.
          _arg0 = data.readString();
          float _arg1;
          _arg1 = data.readFloat();
          int _arg2;
          _arg2 = data.readInt();
          int _arg3;
          _arg3 = data.readInt();
          // The int result is written after the success header, exactly where Proxy.openDocument
          // reads it back.
          int _result = this.openDocument(_arg0, _arg1, _arg2, _arg3);
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_openEncryptDocument:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          float _arg1;
          _arg1 = data.readFloat();
          int _arg2;
          _arg2 = data.readInt();
          int _arg3;
          _arg3 = data.readInt();
          java.lang.String _arg4;
          // The first four items are the same as openDocument's, with the pwd string appended
          // last; the two calls are told apart only by their transaction codes.
          _arg4 = data.readString();
          int _result = this.openEncryptDocument(_arg0, _arg1, _arg2, _arg3, _arg4);
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_closeDocument:
        {
          data.enforceInterface(descriptor);
          this.closeDocument();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getTotalPageNum:
        {
          data.enforceInterface(descriptor);
          // There are no arguments; the int result is written after the success header and read by
          // Proxy.getTotalPageNum in that order.
          int _result = this.getTotalPageNum();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_getPageBitmap:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          int _arg1;
          _arg1 = data.readInt();
          int _arg2;
          _arg2 = data.readInt();
          android.graphics.Bitmap _result = this.getPageBitmap(_arg0, _arg1, _arg2);
          reply.writeNoException();
          // The returned page may be null, and the 1/0 flag lets the proxy tell null from a
          // bitmap. PARCELABLE_WRITE_RETURN_VALUE tells writeToParcel that the object is being
          // written as a return value.
          if ((_result!=null)) {
            reply.writeInt(1);
            _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_getPathPageBitmap:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          int _arg1;
          _arg1 = data.readInt();
          int _arg2;
          _arg2 = data.readInt();
          java.lang.String _arg3;
          _arg3 = data.readString();
          // Only a string comes back here, so no bitmap pixels travel in the reply; width, height
          // and pageNum precede the path string.
          java.lang.String _result = this.getPathPageBitmap(_arg0, _arg1, _arg2, _arg3);
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_getPathPageBitmapIncOleLink:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          int _arg1;
          _arg1 = data.readInt();
          int _arg2;
          _arg2 = data.readInt();
          java.lang.String _arg3;
          _arg3 = data.readString();
          // The request and reply layout is the same as getPathPageBitmap's; only the transaction
          // code routes it to getPathPageBitmapIncOleLink, so swapping the two codes would
          // silently swap the handlers.
          java.lang.String _result = this.getPathPageBitmapIncOleLink(_arg0, _arg1, _arg2, _arg3);
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_getPathPageBitmapWithColor:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          int _arg1;
          _arg1 = data.readInt();
          int _arg2;
          _arg2 = data.readInt();
          java.lang.String _arg3;
          _arg3 = data.readString();
          int _arg4;
          // The int after the path is backColor, which is the only difference from
          // getPathPageBitmap's layout.
          _arg4 = data.readInt();
          java.lang.String _result = this.getPathPageBitmapWithColor(_arg0, _arg1, _arg2, _arg3, _arg4);
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_getPathPageBitmapImgType:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          int _arg1;
          _arg1 = data.readInt();
          int _arg2;
          _arg2 = data.readInt();
          java.lang.String _arg3;
          _arg3 = data.readString();
          int _arg4;
          _arg4 = data.readInt();
          int _arg5;
          _arg5 = data.readInt();
          // backColor and imgType are both ints written after the path, backColor first. Because
          // their types match, swapping the write order on one side would pass each value into the
          // other parameter with no error.
          java.lang.String _result = this.getPathPageBitmapImgType(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_newDocument:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          int _arg1;
          _arg1 = data.readInt();
          // Reads width then height, and returns the boolean as 1 or 0.
          boolean _result = this.newDocument(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_insertImage:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          java.lang.String _arg1;
          _arg1 = data.readString();
          android.graphics.Bitmap _arg2;
          // The bitmap is optional: the flag after the path string says whether Bitmap.CREATOR
          // must read a bitmap or bmp arrives as null.
          if ((0!=data.readInt())) {
            _arg2 = android.graphics.Bitmap.CREATOR.createFromParcel(data);
          }
          else {
            _arg2 = null;
          }
          int _result = this.insertImage(_arg0, _arg1, _arg2);
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_insertHyperLinkInfo:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          int _arg1;
          _arg1 = data.readInt();
          int _arg2;
          _arg2 = data.readInt();
          java.lang.String _arg3;
          _arg3 = data.readString();
          android.graphics.Rect _arg4;
          // The bounds Rect is optional like the bitmap above; when the flag is nonzero,
          // Rect.CREATOR reads the four edge ints that Rect.writeToParcel wrote on the proxy side.
          if ((0!=data.readInt())) {
            _arg4 = android.graphics.Rect.CREATOR.createFromParcel(data);
          }
          else {
            _arg4 = null;
          }
          int _result = this.insertHyperLinkInfo(_arg0, _arg1, _arg2, _arg3, _arg4);
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_insertPageAfter:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          // A single page number goes in, and the receiver's int goes back unchanged.
          int _result = this.insertPageAfter(_arg0);
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_saveDocument:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          // The path string may be null, which writeString and readString carry across as null;
          // the boolean result is encoded as 1 or 0.
          boolean _result = this.saveDocument(_arg0);
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_getSlideNoteString:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          // getSlideNoteString and getSheetName each take one int and return a string that may be
          // null.
          java.lang.String _result = this.getSlideNoteString(_arg0);
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_getSheetName:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          java.lang.String _result = this.getSheetName(_arg0);
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_getHyperLinkInfo:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          // The map goes out through writeMap, which writes each key and value with writeValue, so
          // every entry must be a type Parcel can write or the call fails with RuntimeException. A
          // null map is written as length -1 and read back as null.
          java.util.Map _result = this.getHyperLinkInfo(_arg0);
          reply.writeNoException();
          reply.writeMap(_result);
          return true;
        }
        case TRANSACTION_getSheetCount:
        {
          data.enforceInterface(descriptor);
          // getSheetCount, getSheetPageOfPage and getSheetNumOfPage all reply with a single int
          // after the success header; the last two take one page number as their only argument.
          int _result = this.getSheetCount();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_getSheetPageOfPage:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          int _result = this.getSheetPageOfPage(_arg0);
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_getSheetNumOfPage:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          int _result = this.getSheetNumOfPage(_arg0);
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_cancel:
        {
          data.enforceInterface(descriptor);
          // cancel comes in as its own transaction. Incoming transactions run on binder threads,
          // so a cancel sent from another client thread can arrive while an earlier call on this
          // interface is still running.
          int _result = this.cancel();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        default:
        {
          // Codes this interface does not define go to Binder.onTransact, which handles the
          // platform's built-in codes and returns false for the rest.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    /**
     * On the calling side, each method takes two parcels from the pool, writes the token and
     * arguments, and blocks in transact with flag 0. It then lets readException rethrow a remote
     * failure, reads any result, and recycles both parcels in finally.
     */
    private static class Proxy implements com.lordedor.office.service.IHanOfficeService
    {
      /**
       * The binder that every method of this Proxy sends its transaction through.
       */
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        // mRemote is set only here, so a Proxy stays tied to the binder it was built for; if that
        // binder's process dies, later calls fail with RemoteException.
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        // Returns the local constant without a round trip, so it reflects what this side expects,
        // not what the remote binder reports.
        return DESCRIPTOR;
      }
      @Override public boolean initialize() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Only the token is sent; the reply holds the success header and then a 1/0 result.
          mRemote.transact(Stub.TRANSACTION_initialize, _data, _reply, 0);
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          // Recycling in finally returns both parcels to the pool even when transact throws
          // RemoteException or readException rethrows; a parcel must not be read after recycle.
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public boolean initializeE(boolean sd_save) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // sd_save goes out as 1 or 0, the form that case TRANSACTION_initializeE decodes.
          _data.writeInt(((sd_save)?(1):(0)));
          mRemote.transact(Stub.TRANSACTION_initializeE, _data, _reply, 0);
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void unInitialize() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_unInitialize, _data, _reply, 0);
          // readException is still needed with no result to read, because it is how a failure the
          // receiver reports in the reply header is rethrown here.
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void registerCallback(com.lordedor.office.service.IServiceCallback callback, com.lordedor.office.service.IEncryptInterface crypt_interface) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // A null callback or crypt_interface is sent as a null binder. Otherwise its binder is
          // sent, which for a stub is the object itself, and the receiver can call into it through
          // that binder for as long as it holds it.
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          _data.writeStrongBinder((((crypt_interface!=null))?(crypt_interface.asBinder()):(null)));
          mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void unregisterCallback() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          // Only the token is sent, matching the empty argument list read in the
          // unregisterCallback case.
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public int openDocument(java.lang.String path, float zoom, int pageHeight, int type) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // The order here is path, zoom, pageHeight, type; zoom is the one float in the request
          // and must be read with readFloat at the same position.
          _data.writeString(path);
          _data.writeFloat(zoom);
          _data.writeInt(pageHeight);
          _data.writeInt(type);
          mRemote.transact(Stub.TRANSACTION_openDocument, _data, _reply, 0);
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int openEncryptDocument(java.lang.String path, float zoom, int pageHeight, int type, java.lang.String pwd) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(path);
          _data.writeFloat(zoom);
          _data.writeInt(pageHeight);
          _data.writeInt(type);
          // pwd is written last, after the four items shared with openDocument.
          _data.writeString(pwd);
          mRemote.transact(Stub.TRANSACTION_openEncryptDocument, _data, _reply, 0);
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void closeDocument() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Only the token is sent and only the success header comes back; readException is what
          // turns a reported failure into an exception here.
          mRemote.transact(Stub.TRANSACTION_closeDocument, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public int getTotalPageNum() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // The count is read directly after the header and returned as the receiver produced it,
          // with no range check on this side.
          mRemote.transact(Stub.TRANSACTION_getTotalPageNum, _data, _reply, 0);
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public android.graphics.Bitmap getPageBitmap(int width, int height, int pageNum) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        android.graphics.Bitmap _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(width);
          _data.writeInt(height);
          _data.writeInt(pageNum);
          mRemote.transact(Stub.TRANSACTION_getPageBitmap, _data, _reply, 0);
          _reply.readException();
          // A zero flag means the receiver returned null; otherwise Bitmap.CREATOR rebuilds the
          // bitmap from the reply.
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
      @Override public java.lang.String getPathPageBitmap(int width, int height, int pageNum, java.lang.String path) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(width);
          _data.writeInt(height);
          _data.writeInt(pageNum);
          _data.writeString(path);
          mRemote.transact(Stub.TRANSACTION_getPathPageBitmap, _data, _reply, 0);
          _reply.readException();
          // The string result may be null; readString returns null when the receiver wrote null.
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public java.lang.String getPathPageBitmapIncOleLink(int width, int height, int pageNum, java.lang.String path) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(width);
          _data.writeInt(height);
          _data.writeInt(pageNum);
          _data.writeString(path);
          // The parcel contents are the same as getPathPageBitmap's;
          // TRANSACTION_getPathPageBitmapIncOleLink alone selects the other handler.
          mRemote.transact(Stub.TRANSACTION_getPathPageBitmapIncOleLink, _data, _reply, 0);
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public java.lang.String getPathPageBitmapWithColor(int width, int height, int pageNum, java.lang.String path, int backColor) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(width);
          _data.writeInt(height);
          _data.writeInt(pageNum);
          _data.writeString(path);
          _data.writeInt(backColor);
          mRemote.transact(Stub.TRANSACTION_getPathPageBitmapWithColor, _data, _reply, 0);
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public java.lang.String getPathPageBitmapImgType(int width, int height, int pageNum, java.lang.String path, int backColor, int imgType) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(width);
          _data.writeInt(height);
          _data.writeInt(pageNum);
          _data.writeString(path);
          _data.writeInt(backColor);
          // imgType is written after backColor; both are plain ints, so only their position tells
          // the receiver which is which.
          _data.writeInt(imgType);
          mRemote.transact(Stub.TRANSACTION_getPathPageBitmapImgType, _data, _reply, 0);
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public boolean newDocument(int width, int height) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(width);
          _data.writeInt(height);
          // width then height, read in that order by the newDocument case.
          mRemote.transact(Stub.TRANSACTION_newDocument, _data, _reply, 0);
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int insertImage(int pageNum, java.lang.String path, android.graphics.Bitmap bmp) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(pageNum);
          _data.writeString(path);
          // bmp is optional: a 0 flag sends no bitmap, and a flag of 1 is followed by the bitmap's
          // own parcel data, written with flags 0.
          if ((bmp!=null)) {
            _data.writeInt(1);
            bmp.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_insertImage, _data, _reply, 0);
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int insertHyperLinkInfo(int imgPageNum, int type, int fileType, java.lang.String path, android.graphics.Rect bounds) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(imgPageNum);
          _data.writeInt(type);
          _data.writeInt(fileType);
          _data.writeString(path);
          // bounds follows the path with the same optional flag, and Rect.writeToParcel adds its
          // four edges after the 1.
          if ((bounds!=null)) {
            _data.writeInt(1);
            bounds.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_insertHyperLinkInfo, _data, _reply, 0);
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int insertPageAfter(int pageNum) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(pageNum);
          mRemote.transact(Stub.TRANSACTION_insertPageAfter, _data, _reply, 0);
          _reply.readException();
          // The result is whatever int the receiver returned, passed through unchanged.
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public boolean saveDocument(java.lang.String path) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(path);
          mRemote.transact(Stub.TRANSACTION_saveDocument, _data, _reply, 0);
          _reply.readException();
          // Any nonzero int in the reply becomes true.
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public java.lang.String getSlideNoteString(int pageNum) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(pageNum);
          mRemote.transact(Stub.TRANSACTION_getSlideNoteString, _data, _reply, 0);
          _reply.readException();
          // pageNum is the only argument, and the string may come back null.
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public java.lang.String getSheetName(int sheetNum) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(sheetNum);
          mRemote.transact(Stub.TRANSACTION_getSheetName, _data, _reply, 0);
          _reply.readException();
          // sheetNum is the only argument; the receiver's string comes back as it is, null
          // included.
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public java.util.Map getHyperLinkInfo(int pageNum) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.util.Map _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(pageNum);
          mRemote.transact(Stub.TRANSACTION_getHyperLinkInfo, _data, _reply, 0);
          _reply.readException();
          // readHashMap needs a class loader to rebuild Parcelable or Serializable values in the
          // map; with this class's loader, values of types it cannot load make the read throw.
          java.lang.ClassLoader cl = (java.lang.ClassLoader)this.getClass().getClassLoader();
          _result = _reply.readHashMap(cl);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int getSheetCount() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getSheetCount, _data, _reply, 0);
          _reply.readException();
          // There are no arguments; the single int result is read right after the header.
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int getSheetPageOfPage(int pageNum) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(pageNum);
          mRemote.transact(Stub.TRANSACTION_getSheetPageOfPage, _data, _reply, 0);
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int getSheetNumOfPage(int pageNum) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(pageNum);
          // This sends the same single page number as getSheetPageOfPage; only the transaction
          // code tells the two apart.
          mRemote.transact(Stub.TRANSACTION_getSheetNumOfPage, _data, _reply, 0);
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int cancel() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // cancel is a blocking call like the rest, so the calling thread waits for the
          // receiver's int before continuing.
          mRemote.transact(Stub.TRANSACTION_cancel, _data, _reply, 0);
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
    }
    /**
     * Each code is FIRST_CALL_TRANSACTION, which is 1, plus the offset, so initialize is 1,
     * openDocument is 1 + 5 = 6 and cancel is 1 + 25 = 26. Both ends must use the same offsets, so
     * a new call goes after cancel rather than in between.
     */
    static final int TRANSACTION_initialize = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_initializeE = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_unInitialize = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_registerCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_unregisterCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_openDocument = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_openEncryptDocument = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
    static final int TRANSACTION_closeDocument = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
    static final int TRANSACTION_getTotalPageNum = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
    static final int TRANSACTION_getPageBitmap = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
    static final int TRANSACTION_getPathPageBitmap = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
    /**
     * getPathPageBitmap (1 + 10 = 11) and getPathPageBitmapIncOleLink (1 + 11 = 12) share a parcel
     * layout, so these two numbers are the only thing that separates them.
     */
    static final int TRANSACTION_getPathPageBitmapIncOleLink = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
    static final int TRANSACTION_getPathPageBitmapWithColor = (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);
    static final int TRANSACTION_getPathPageBitmapImgType = (android.os.IBinder.FIRST_CALL_TRANSACTION + 13);
    static final int TRANSACTION_newDocument = (android.os.IBinder.FIRST_CALL_TRANSACTION + 14);
    static final int TRANSACTION_insertImage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 15);
    static final int TRANSACTION_insertHyperLinkInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 16);
    static final int TRANSACTION_insertPageAfter = (android.os.IBinder.FIRST_CALL_TRANSACTION + 17);
    static final int TRANSACTION_saveDocument = (android.os.IBinder.FIRST_CALL_TRANSACTION + 18);
    static final int TRANSACTION_getSlideNoteString = (android.os.IBinder.FIRST_CALL_TRANSACTION + 19);
    static final int TRANSACTION_getSheetName = (android.os.IBinder.FIRST_CALL_TRANSACTION + 20);
    static final int TRANSACTION_getHyperLinkInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 21);
    static final int TRANSACTION_getSheetCount = (android.os.IBinder.FIRST_CALL_TRANSACTION + 22);
    static final int TRANSACTION_getSheetPageOfPage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 23);
    static final int TRANSACTION_getSheetNumOfPage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 24);
    static final int TRANSACTION_cancel = (android.os.IBinder.FIRST_CALL_TRANSACTION + 25);
  }
  public boolean initialize() throws android.os.RemoteException;
  public boolean initializeE(boolean sd_save) throws android.os.RemoteException;
  public void unInitialize() throws android.os.RemoteException;
  /**
   * Either argument may be null; each goes across as a binder, or as a null binder for null.
   */
  public void registerCallback(com.lordedor.office.service.IServiceCallback callback, com.lordedor.office.service.IEncryptInterface crypt_interface) throws android.os.RemoteException;
  public void unregisterCallback() throws android.os.RemoteException;
  public int openDocument(java.lang.String path, float zoom, int pageHeight, int type) throws android.os.RemoteException;
  public int openEncryptDocument(java.lang.String path, float zoom, int pageHeight, int type, java.lang.String pwd) throws android.os.RemoteException;
  public void closeDocument() throws android.os.RemoteException;
  public int getTotalPageNum() throws android.os.RemoteException;
  /**
   * May return null, in which case the reply carries a lone 0 flag and no bitmap.
   */
  public android.graphics.Bitmap getPageBitmap(int width, int height, int pageNum) throws android.os.RemoteException;
  public java.lang.String getPathPageBitmap(int width, int height, int pageNum, java.lang.String path) throws android.os.RemoteException;
  public java.lang.String getPathPageBitmapIncOleLink(int width, int height, int pageNum, java.lang.String path) throws android.os.RemoteException;
  public java.lang.String getPathPageBitmapWithColor(int width, int height, int pageNum, java.lang.String path, int backColor) throws android.os.RemoteException;
  public java.lang.String getPathPageBitmapImgType(int width, int height, int pageNum, java.lang.String path, int backColor, int imgType) throws android.os.RemoteException;
  public boolean newDocument(int width, int height) throws android.os.RemoteException;
  public int insertImage(int pageNum, java.lang.String path, android.graphics.Bitmap bmp) throws android.os.RemoteException;
  /**
   * bounds may be null; it then travels as a 0 flag with no Rect data.
   */
  public int insertHyperLinkInfo(int imgPageNum, int type, int fileType, java.lang.String path, android.graphics.Rect bounds) throws android.os.RemoteException;
  public int insertPageAfter(int pageNum) throws android.os.RemoteException;
  public boolean saveDocument(java.lang.String path) throws android.os.RemoteException;
  public java.lang.String getSlideNoteString(int pageNum) throws android.os.RemoteException;
  public java.lang.String getSheetName(int sheetNum) throws android.os.RemoteException;
  /**
   * Raw Map: the proxy side rebuilds it as a HashMap with readHashMap, and a null map arrives as
   * null.
   */
  public java.util.Map getHyperLinkInfo(int pageNum) throws android.os.RemoteException;
  public int getSheetCount() throws android.os.RemoteException;
  public int getSheetPageOfPage(int pageNum) throws android.os.RemoteException;
  public int getSheetNumOfPage(int pageNum) throws android.os.RemoteException;
  public int cancel() throws android.os.RemoteException;
}
