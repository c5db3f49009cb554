/*
 * Closes a Closeable for finally blocks: null is ignored and every exception from close is
 * swallowed, so it cannot hide the caller's own result.
 */
package com.braroto.cmf.utils;

import java.io.Closeable;

public final class IOUtils {

    private IOUtils() {
    }

    public static void closeSilently(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // nothing
            }
        }
    }
}
