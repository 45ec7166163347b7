package com.samsung.groupcast.utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers for the HTTP download code.
 */
public class IOUtils {

    /**
     * Closes the stream if there is one, ignoring a failure to close.
     */
    public static void close(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // nothing left to do with it
            }
        }
    }

    /**
     * Writes everything the stream gives into the file, replacing its contents.
     */
    public static void copy(InputStream in, File toFile) throws IOException {
        final OutputStream out = new FileOutputStream(toFile);
        try {
            final byte[] buffer = new byte[FileTools.SIZE_8K];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
