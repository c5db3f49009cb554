/*
 * Returns the device's product name as reported by android.os.Build.
 */
package com.braroto.cmf.utils;

import android.os.Build;

public final class ProductUtils {

    private ProductUtils() {
    }

    public static String getProductName() {
        return Build.PRODUCT;
    }
}
