/*
 * Parses the server's player policy JSON into two flags, which callers then read through the
 * getters. The same object is refilled by each successful parse, so readers always see the last
 * policy that parsed completely.
 */
package com.braroto.cmf.core.response;

import com.braroto.cmf.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The player policy of the server, e.g. {"allowUseLecplayerSoftware":true,
 * "allowUseLecplayerHardware":false}. One instance is reused: each parse sets every field.
 */
public class ServerStrategyResponse {

    private boolean mAllowUseLecplayerSoftware;
    private boolean mAllowUseLecplayerHardware;

    /**
     * Throws when the text is empty, is not JSON or lacks a field; the fields then keep their
     * values.
     */
    public void parseJsonString(String json) throws JSONException {
        if (StringUtils.isEmpty(json)) {
            throw new IllegalArgumentException("Empty server strategy.");
        }
        JSONObject jsonObject = new JSONObject(json);
        // Both values go into locals before either field is written. If the second key is missing
        // or not a boolean, the throw leaves the old pair intact instead of updating only one
        // flag.
        boolean software = jsonObject.getBoolean("allowUseLecplayerSoftware");
        boolean hardware = jsonObject.getBoolean("allowUseLecplayerHardware");
        mAllowUseLecplayerSoftware = software;
        mAllowUseLecplayerHardware = hardware;
    }

    public boolean isAllowUseLecplayerSoftware() {
        return mAllowUseLecplayerSoftware;
    }

    public boolean isAllowUseLecplayerHardware() {
        return mAllowUseLecplayerHardware;
    }
}
