/*
 * Values of the report field ACT.
 */
package com.braroto.cmf.statistics;

import java.util.Locale;

/**
 * Values of the report field ACT; each is the lower-case constant name.
 */
public enum ActionType {
    TG, INIT, PLAY, SEEK, BLOCK, END, UPGRADE, RESULT;

    public String getName() {
        // Locale.US keeps the lower-casing independent of the device language; UPGRADE always
        // becomes "upgrade".
        return name().toLowerCase(Locale.US);
    }
}
