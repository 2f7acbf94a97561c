package com.garlatia.wififm.common;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {
    /**
     * Closes the stream, if any, ignoring an IOException.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Nothing is left to do with a stream that does not close
            }
        }
    }
}
