/*
 * Lets the player core's Java code log through Logger. Each call passes the tag first, so a
 * one-word tag is used as the tag and msg is printed without formatting; a '%' in msg is therefore
 * kept as it is.
 */
package com.letv.lecplayer;

import com.braroto.cmf.utils.Logger;

/**
 * Log of the player core's Java side, written through the library's Logger.
 */
public final class LogTool {

    private LogTool() {
    }

    public static void d(String tag, String msg) {
        Logger.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Logger.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Logger.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Logger.e(tag, msg);
    }
}
