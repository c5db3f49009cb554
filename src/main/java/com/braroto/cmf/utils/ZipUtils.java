/*
 * Turns text into a deflated, Base64 string without line breaks, and back again, using UTF-8 both
 * ways. compress and uncompress must be used as a pair, because the default Deflater and Inflater
 * both expect the zlib header.
 */
package com.braroto.cmf.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Deflates text into Base64 so it can cross the binder as a String, and back.
 */
public final class ZipUtils {

    private ZipUtils() {
    }

    public static String compress(String text) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(text.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // finish has marked the end of the input, so this loop drains all output and then stops.
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        // end frees the native zlib memory at once; uncompress does the same in its finally block.
        deflater.end();
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public static String uncompress(String data) throws IOException {
        Inflater inflater = new Inflater();
        inflater.setInput(Base64.decode(data, Base64.NO_WRAP));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                // No output while more input is wanted means the data stopped before the end of
                // the stream. Without this check the loop would never end.
                if (count == 0 && inflater.needsInput()) {
                    throw new IOException("Truncated data.");
                }
                out.write(buffer, 0, count);
            }
        } catch (DataFormatException e) {
            throw new IOException(e);
        } finally {
            inflater.end();
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
