/*
 * Reads a whole file into a String, returning null when any read fails.
 */
package com.braroto.cmf.utils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class DataUtils {

    private DataUtils() {
    }

    /**
     * The whole file as UTF-8 text, or null when it cannot be read.
     */
    public static String getFileContent(String path) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // Bytes are collected first and decoded once at the end, so a UTF-8 character split
            // across two reads is not broken.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        } finally {
            IOUtils.closeSilently(in);
        }
    }
}
