/*
 * Computes MD5 digests as lower-case hex; text is hashed as its UTF-8 bytes.
 */
package com.braroto.cmf.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MD5Utils {

    private MD5Utils() {
    }

    public static String getMD5String(String text) {
        return getByteMD5(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Lower-case hex digest of the bytes.
     */
    public static String getByteMD5(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // The mask after the shift drops the sign bits of a negative byte, so 0xA5 gives
                // 'a' then '5'. The 16 digest bytes give 32 characters.
                builder.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so a missing one is reported as an unchecked
            // error.
            throw new IllegalStateException(e);
        }
    }
}
