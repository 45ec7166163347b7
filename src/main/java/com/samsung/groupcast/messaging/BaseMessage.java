/*
 * Builds and reads a message body as an ordered list of byte chunks, one chunk for each written
 * value. Writers append chunks, and readers take them back in the same order through a single
 * cursor. A reader must therefore call the read methods in exactly the order the values were
 * written: writeString then writeInt is read with readString then readInt. Numbers travel as
 * decimal text, strings as their default-charset bytes, and objects as Java serialization.
 */
package com.samsung.groupcast.messaging;

import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.utility.StringTools;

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
    
    private final String mType;
    private final ArrayList<byte[]> mPayload = new ArrayList<byte[]>();
    
    /**
     * Index of the next chunk to read. It starts at 0, is never reset, and advances even when a
     * read fails.
     */
    private int mReadIndex;

    public BaseMessage(String type) {
        mType = type;
    }

    /**
     * Copies the chunk list but not the arrays inside it.
     */
    public BaseMessage(String type, List<byte[]> payload) {
        mType = type;
        mPayload.addAll(payload);
    }

    @Override
    public String getType() {
        return mType;
    }

    @Override
    public List<byte[]> getPayload() {
        // Returns the live list, so callers also see chunks written afterwards.
        return mPayload;
    }

    protected void writeString(String value) {
        // Null becomes an empty chunk, so it reads back as an empty string rather than null.
        if (value == null) {
            value = "";
        }
        mPayload.add(value.getBytes());
    }

    protected void writeInt(int value) {
        // For example, 42 is stored as the bytes of the text 42, and readInt parses that text
        // back.
        String string = String.valueOf(value);
        mPayload.add(string.getBytes());
    }

    protected void writeLong(long value) {
        String string = String.valueOf(value);
        mPayload.add(string.getBytes());
    }

    protected void writeFloat(float value) {
        String string = String.valueOf(value);
        mPayload.add(string.getBytes());
    }

    protected void writeObject(Object value) {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutput out = null;
        try {
            out = new ObjectOutputStream(bos);
            // No chunk is added if serialization throws.
            out.writeObject(value);
            byte[] payload = bos.toByteArray();
            mPayload.add(payload);
            
            Logger.i(this.getClass().toString(), "size:" + payload.length);
            
        }catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                out.close();
                bos.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    protected void writeByteArray(byte[] value) {
        // A null array adds no chunk, so the reader has to know whether one was written.
        if (value != null) {
            mPayload.add(value);
        }
    }
    
    protected byte[] readByteArray() {
        byte[] array = null;
        try {
            // Reading past the end logs the error and returns null, while the cursor still moves
            // on.
            array = mPayload.get(mReadIndex++);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }
    
    protected Object readObject() {
        Object ret = null;
        byte[] bb = mPayload.get(mReadIndex++);
        Logger.i(this.getClass().toString(), "size:" + bb.length);
        ByteArrayInputStream bis = new ByteArrayInputStream(bb);
        ObjectInput in = null;
        try {
            in = new ObjectInputStream(bis) {
                // A peer chooses these bytes, so only the program's own classes and plain java.lang
                // values are read from them.
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // The pattern admits only classes placed directly in java.lang, not
                    // subpackages such as java.lang.reflect. A rejected class raises
                    // InvalidClassException, which the catch below turns into a null result.
                    if (!desc.getName().startsWith("com.samsung.groupcast.") && !desc.getName().matches("java\\.lang\\.[^.]+")) {
                        throw new InvalidClassException(desc.getName(), "not a message value");
                    }
                    return super.resolveClass(desc);
                }
            };
            ret = in.readObject();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bis.close();
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return ret;
    }

    protected String readString() {
        String s = new String(mPayload.get(mReadIndex++));
        return s;
    }

    protected int readInt() {
        String s = new String(mPayload.get(mReadIndex++));
        // Integer.valueOf throws NumberFormatException if the chunk is not decimal text, and by
        // then the cursor has already moved.
        return Integer.valueOf(s);
    }

    protected long readLong() {
        String s = new String(mPayload.get(mReadIndex++));
        return Long.valueOf(s);
    }

    protected float readFloat() {
        String s = new String(mPayload.get(mReadIndex++));
        return Float.valueOf(s);
    }

    @Override
    public String toString() {
        return StringTools.getDebugString(getClass(), "type", mType, "payloadCount", mPayload.size());
    }

}
