/*
 * Wraps a native URL-rewriting component, configuring it from domain and network settings and
 * exposing its version and URL output. The static loadLibrary call loads the native library and
 * records the outcome. The constructor then passes three environment values through setEnv and
 * calls initLinkShell. The started flag gates later version lookups, URL lookups and network
 * updates, and each native failure is caught, logged and turned into a null result or a no-op.
 */
package com.letv.pp.security;

import android.content.Context;

import com.braroto.cmf.core.utils.LibraryHelper;
import com.braroto.cmf.utils.DomainHelper;
import com.braroto.cmf.utils.Logger;
import com.braroto.cmf.utils.NetworkUtils;

public class Encryption {

    private static final String TAG = "Encryption";

    public static final String LINKSHELL_CONFIG_CIBN = "LINKSHELL_CONFIG_CIBN";
    public static final String LINKSHELL_CONFIG_ROOT_DOMAIN = "LINKSHELL_CONFIG_ROOT_DOMAIN";
    public static final String LINKSHELL_CONFIG_NETWORK_TYPE = "LINKSHELL_CONFIG_NETWORK_TYPE";

    /**
     * Set by loadLibrary and reset to false by any later failed load.
     */
    public static boolean sLoadLibrarySuccess = false;

    private boolean mLinkShellStarted;
    private boolean mLinkShellReady;
    private final Context mContext;

    public static boolean loadLibrary(Context context) {
        sLoadLibrarySuccess = LibraryHelper.loadLibrary(context, LibraryHelper.LIB_NAME_CDE, true);
        return sLoadLibrarySuccess;
    }

    public Encryption(Context context) {
        this.mContext = context;
        startLinkShell();
    }

    private void startLinkShell() {
        try {
            long tStart = System.currentTimeMillis();

            // The native side reads these values during initLinkShell, so all three must be set
            // before it runs.
            setEnv(LINKSHELL_CONFIG_CIBN, DomainHelper.getInstance().isUseCibnDomain() ? "1" : "");
            setEnv(LINKSHELL_CONFIG_ROOT_DOMAIN, DomainHelper.getInstance().getRootDomain());

            int networkType = getLinkShellNetworkType();
            setEnv(LINKSHELL_CONFIG_NETWORK_TYPE, String.valueOf(networkType));

            // Ready means the native init returned 0, but started is set for any return code, so
            // later calls still reach native code after a failed init.
            mLinkShellReady = initLinkShell() == 0;
            mLinkShellStarted = true;

            long tEnd = System.currentTimeMillis();
            Logger.i(TAG, "startLinkShell. LinkShell init %s, spend time(%s ms)", (mLinkShellReady ? "successfully" : "failed"), tEnd - tStart);
        } catch (Throwable e) {
            Logger.e(TAG, "startLinkShell. " + e.toString());
        }
    }

    public boolean isLinkShellStarted() {
        return mLinkShellStarted;
    }

    public boolean isLinkShellReady() {
        return mLinkShellReady;
    }

    public String getLinkShellVersion() {
        String version = null;

        if (mLinkShellStarted) {
            try {
                version = getVersion();
            } catch (Throwable e) {
                Logger.e(TAG, "getLinkShellVersion. " + e.toString());
            }
        }

        return version;
    }

    /**
     * Returns null when start-up threw before init finished or when the native call throws, so
     * callers must handle null.
     */
    public String getLinkShellUrl(String url) {
        String result = null;

        if (mLinkShellStarted) {
            try {
                result = getURLFromLinkShell(url);
            } catch (Throwable e) {
                Logger.e(TAG, "getLinkshellUrl. " + e.toString());
            }
        }

        return result;
    }

    /**
     * Only the network type is sent again here, and the domain values set at start-up are not
     * refreshed.
     */
    public void notifyNetworkChanged() {
        if (mLinkShellStarted) {
            try {
                int networkType = getLinkShellNetworkType();
                setEnv(LINKSHELL_CONFIG_NETWORK_TYPE, String.valueOf(networkType));
            } catch (Throwable e) {
                Logger.e(TAG, "notifyNetworkChanged. " + e.toString());
            }
        }
    }

    /**
     * Any mobile link becomes the mobile constant, and an unknown network or a missing permission
     * becomes the unknown constant. Otherwise the raw value from getNetworkType passes through
     * unchanged.
     */
    private int getLinkShellNetworkType() {
        int networkType = NetworkUtils.getNetworkType();
        if (NetworkUtils.isMobileNetwork()) {
            networkType = NetworkUtils.NETWORK_TYPE_MOBILE;
        } else if (NetworkUtils.unknownNetwork() || NetworkUtils.noPermissionNetwork()) {
            networkType = NetworkUtils.NETWORK_TYPE_UNKNOWN;
        }

        return networkType;
    }

    private native int initLinkShell();

    private native String getVersion();

    private native String getURLFromLinkShell(String url);

    private native int getTime();

    private native int setEnv(String name, String value);
}
