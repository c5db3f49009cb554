/*
 * Scans the platform's codec list for a decoder that accepts H.264.
 */
package com.braroto.cmf.utils;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

public final class DecoderUtils {

    private static final String MIME_H264 = "video/avc";

    private DecoderUtils() {
    }

    /**
     * Whether the device has a decoder for H.264.
     */
    public static boolean isSupportH264() {
        // The ALL_CODECS list includes every codec on the device, not only those meant for regular
        // playback; encoders are skipped below.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                // MIME types are compared ignoring case, so "VIDEO/AVC" also matches.
                if (MIME_H264.equalsIgnoreCase(type)) {
                    return true;
                }
            }
        }
        return false;
    }
}
