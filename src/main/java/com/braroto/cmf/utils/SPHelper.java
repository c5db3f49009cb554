/*
 * Reads and writes strings in the library's private SharedPreferences file, which getInstance
 * reopens through the given context on every call.
 */
package com.braroto.cmf.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's own preferences. A missing key reads as "", since values go straight into URLs.
 */
public final class SPHelper {

    private static final String PREFERENCES_NAME = "cmf_preferences";

    private final SharedPreferences mPreferences;

    private SPHelper(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The context keeps its preferences cached, so a new helper per call is cheap.
     */
    public static SPHelper getInstance(Context context) {
        return new SPHelper(context);
    }

    public String getString(String key) {
        // A stored empty string and a missing key read the same.
        return mPreferences.getString(key, "");
    }

    public boolean putStringAndCommit(String key, String value) {
        // commit blocks until the value is stored, and its success flag is passed back to the
        // caller.
        return mPreferences.edit().putString(key, value).commit();
    }
}
