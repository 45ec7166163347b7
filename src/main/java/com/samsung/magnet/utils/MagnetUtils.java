/*
 * Deletes file trees depth-first, and flattens a list of byte arrays into a Bundle as one count
 * entry plus one numbered entry per part, then reads them back in the same order. The put and get
 * methods agree only through the two key constants, so a change to either must be made on both
 * sides. The array methods just convert to and from the list methods.
 */
package com.samsung.magnet.utils;

import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File clean-up and the Bundle form of binary payloads exchanged by the agent and the service
 * (a count and one byte array per part).
 */
public class MagnetUtils {

    /**
     * Part i is stored under the prefix followed by i, so a three-part payload uses payload_0,
     * payload_1 and payload_2.
     */
    private static final String PAYLOAD_COUNT = "payload_count";
    private static final String PAYLOAD_PART = "payload_";

    /**
     * The contents go first because File.delete fails on a directory that still has entries.
     */
    public static void deleteAll(File file) {
        deleteAllContentsInDirectory(file);
        file.delete();
    }

    public static void deleteAllContentsInDirectory(File dir) {
        // listFiles returns null for a plain file or on an I/O error, so a plain file skips the
        // loop.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
    }

    public static void putArrayOfBytesOnBundle(byte[][] payload, Bundle bundle) {
        // A null payload is written as count zero, so reading it back yields an empty array, not
        // null.
        putByteArrayListOnBundle(payload == null ? null : Arrays.asList(payload), bundle);
    }

    public static byte[][] getArrayOfBytes(Bundle bundle) {
        return getByteArrayList(bundle).toArray(new byte[0][]);
    }

    public static void putByteArrayListOnBundle(List<byte[]> payload, Bundle bundle) {
        int count = payload == null ? 0 : payload.size();
        bundle.putInt(PAYLOAD_COUNT, count);
        for (int i = 0; i < count; i++) {
            bundle.putByteArray(PAYLOAD_PART + i, payload.get(i));
        }
    }

    public static List<byte[]> getByteArrayList(Bundle bundle) {
        // getInt gives 0 when the key is absent, so a bundle never filled reads back as an empty
        // list.
        int count = bundle.getInt(PAYLOAD_COUNT);
        List<byte[]> payload = new ArrayList<byte[]>(count);
        for (int i = 0; i < count; i++) {
            payload.add(bundle.getByteArray(PAYLOAD_PART + i));
        }
        return payload;
    }
}
