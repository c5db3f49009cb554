/*
 * Maps an app id to two keys joined by '|': the part before '|' belongs to arm32 builds and the
 * part after to the other CPU flavour.
 */
package com.braroto.cmf.utils;

import java.util.HashMap;

/**
 * The app keys of the plugin upgrade service, by app id: "0" is the default, "-1" the test
 * service and "-2" the test service on SV. Each value holds "arm32 key|other key". The real keys
 * are not known here, so these are placeholders.
 */
public final class AppIdUtils {

    private AppIdUtils() {
    }

    public static HashMap<String, String> getAppIdKeyMap() {
        // A new map is built on each call, so a caller may change it without affecting other
        // callers.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("0", "cmf-arm32-key|cmf-key");
        map.put("-1", "cmf-test-arm32-key|cmf-test-key");
        map.put("-2", "cmf-test-sv-arm32-key|cmf-test-sv-key");
        return map;
    }
}
