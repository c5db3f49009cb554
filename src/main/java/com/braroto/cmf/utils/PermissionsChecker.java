/*
 * Tells whether a permission is not granted, checking the calling process during an IPC and this
 * app otherwise.
 */
package com.braroto.cmf.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PermissionsChecker {

    private PermissionsChecker() {
    }

    public static boolean lacksPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED;
    }
}
