/*
 * Base for messages whose body is an ordered list of byte arrays. While building a message,
 * subclasses append fields with the write methods; on receipt they pull them back with the read
 * methods. Numbers and strings travel as the text of the value, objects as Java serialization, and
 * byte arrays unchanged. One cursor walks the list, so each read consumes the next entry whatever
 * its kind, and reads must mirror the write sequence exactly.
 */
package com.samsung.groupcast.core.messaging;

import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.misc.utility.StringTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseMessage implements Message {
	
	/**
	 * One entry per written field, in write order.
	 */
	private final ArrayList<byte[]> mPayload = new ArrayList<byte[]>();
	private final String mType;
	/**
	 * Index of the next entry to read; it starts at 0 and only grows, so a message can be read
	 * through once.
	 */
	private int mReadIndex;
	
	public BaseMessage(String type)
	{
		mType = type;
	}
	
	/**
	 * The list is copied, but the byte arrays inside it are shared with the caller's list.
	 */
	public BaseMessage(String type, List<byte[]> payload)
	{
		mType = type;
		mPayload.addAll(payload);
	}

    @Override
    public String getType() {
        return mType;
    }

    @Override
    public List<byte[]> getPayload() {
        // Returns the internal list itself, so a caller's changes alter this message.
        return mPayload;
    }

    protected void writeString(String value)
    {
        // Null is sent as an empty string, so readString on the other side returns "" rather than
        // null.
        if(value == null){
            value = "";
        }
        // getBytes here and new String in readString both use the platform default charset.
        mPayload.add(value.getBytes());
    }
	
	protected void writeInt(int value)
	{
        // Stored as decimal text: writeInt(-42) adds the three bytes of "-42", which readInt
        // parses back.
        String number = String.valueOf(value);
		mPayload.add(number.getBytes());
	}

	protected void writeLong(long value)
	{
        String number = String.valueOf(value);
        mPayload.add(number.getBytes());
	}
	
	protected void writeFloat(float value)
	{
        String number = String.valueOf(value);
        mPayload.add(number.getBytes());
	}
	
	protected void writeObject(Object value)
	{
        ByteArrayOutputStream byteArrayOs = new ByteArrayOutputStream();
		ObjectOutput os = null;
		try {
	        os = new ObjectOutputStream(byteArrayOs);
	        os.writeObject(value);
	        byte[] data = null;
	        data = byteArrayOs.toByteArray();
	        mPayload.add(data);
	        Logger.i(getClass().toString(), "size:" + data.length);
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        try {
				os.close();
				byteArrayOs.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	}

    protected void writeByteArray(byte[] value)
    {
        // A null array adds no entry at all.
        if(value != null)
        {
            mPayload.add(value);
        }
    }

    protected byte[] readByteArray()
    {
        byte[] data = null;
        try
        {
            // The post-increment runs before get, so the cursor moves past the slot even when the
            // index is out of range and null is returned.
            data = mPayload.get(mReadIndex++);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return data;
    }

	protected Object readObject()
	{
		// Unlike readByteArray, reading past the end throws here instead of returning null.
		byte[] data = mPayload.get(mReadIndex++);
        Logger.i(getClass().toString(), "size:" + data.length);

        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        Object object = null;
        ObjectInput in = null;
        try {
          in = new ObjectInputStream(byteArrayInputStream) {
              // A peer chooses these bytes, so only the program's own classes and plain java.lang
              // values are read from them.
              @Override
              protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                  // Every class in the object graph passes through this check. java.lang.String
                  // passes; java.util.HashMap and java.lang.reflect.Proxy are refused. The
                  // InvalidClassException is caught below, and the method returns null.
                  if (!desc.getName().startsWith("com.samsung.groupcast.") && !desc.getName().matches("java\\.lang\\.[^.]+")) {
                      throw new InvalidClassException(desc.getName(), "not a message value");
                  }
                  return super.resolveClass(desc);
              }
          };
          object = in.readObject();
        } catch(ClassNotFoundException e){
            e.printStackTrace();
        }catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
                byteArrayInputStream.close();
                // the stream stays null when the payload has no valid header
                if (in != null) {
                    in.close();
                }
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        // Null both for a serialized null and for any failure, so callers cannot tell the two
        // apart.
        return object;
	}
	
	protected String readString()
	{
        String string = new String(mPayload.get(mReadIndex++));
		return string;
	}
	
	protected int readInt()
	{
        String string = new String(mPayload.get(mReadIndex++));
		// Integer.valueOf throws NumberFormatException on text that is not a whole number, such as
		// an entry written by writeFloat.
		return Integer.valueOf(string);
	}
	
	protected long readLong()
	{
        String string = new String(mPayload.get(mReadIndex++));
		return Long.valueOf(string);
	}
	
	protected float readFloat()
	{
        String string = new String(mPayload.get(mReadIndex++));
		return Float.valueOf(string);
	}
	
	@Override
	public String toString() {
		return StringTools.getDebugString(getClass(), 
				"type", mType, 
				"payloadCount", mPayload.size());
	}
}
