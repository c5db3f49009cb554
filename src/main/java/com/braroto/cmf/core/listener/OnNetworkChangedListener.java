/*
 * Callback interface for being told that the network type has changed, passed as an int code.
 */
package com.braroto.cmf.core.listener;

public interface OnNetworkChangedListener {

    void onNetworkChanged(int networkType);
}
