/*
 * Callback interface for receiving upgrade download progress, passed as an int percentage.
 */
package com.braroto.cmf.core.listener;

public interface OnUpgradingUpdateListener {

    void onUpgradingUpdate(int downloadPercent);
}
