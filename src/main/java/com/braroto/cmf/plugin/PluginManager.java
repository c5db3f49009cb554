/*
 * Lays out the core's private folders under the app's data directory and decides, once per
 * start-up, which APK is active. init promotes a finished download to the upgrade APK, removes
 * libraries tied to the previous upgrade, records the version in preferences and caches the chosen
 * path for getApkPath. init must therefore run before getApkPath is read.
 */
package com.braroto.cmf.plugin;

import android.content.Context;
import android.os.Environment;

import com.braroto.cmf.core.BuildConfig;
import com.braroto.cmf.utils.FileHelper;
import com.braroto.cmf.utils.Logger;
import com.braroto.cmf.utils.SPHelper;

import java.io.File;

/**
 * Where the core's files live, and which APK is active: a downloaded upgrade, once taken on at
 * start-up, or else the app's own APK.
 */
public final class PluginManager {

    private static final String TAG = "PluginManager";

    public static final String DOWNLOAD_APK_NAME = "cmf-download.apk";
    public static final String UPGRADE_APK_NAME = "cmf-upgrade.apk";
    private static final String UPGRADE_LIB_SUFFIX = "-upgrade.so";

    /**
     * volatile so the path set by init is visible on other threads; it stays null until init has
     * run.
     */
    private static volatile String sApkPath;

    private PluginManager() {
    }

    /**
     * Start-up: a downloaded cmf-download.apk becomes the active cmf-upgrade.apk, its version (SP
     * local_version) is recorded as SP use_version, and libraries taken from an older upgrade are
     * dropped.
     */
    public static void init(Context context) {
        String apkRootPath = getApkRootPath(context);
        // Both paths sit in the "plugin" private folder; getApkRootPath ends in a separator, so
        // the names are appended directly.
        File downloadApk = new File(apkRootPath + DOWNLOAD_APK_NAME);
        File upgradeApk = new File(apkRootPath + UPGRADE_APK_NAME);
        // renameFile first deletes any existing cmf-upgrade.apk, so a promoted download replaces
        // the previous upgrade.
        if (downloadApk.exists() && FileHelper.renameFile(downloadApk, upgradeApk)) {
            File[] libs = new File(getLibRootPath(context)).listFiles();
            if (libs != null) {
                for (File lib : libs) {
                    // Only files whose names end in "-upgrade.so" are removed; other libraries in
                    // the folder stay.
                    if (lib.getName().endsWith(UPGRADE_LIB_SUFFIX)) {
                        lib.delete();
                    }
                }
            }
            SPHelper spHelper = SPHelper.getInstance(context);
            // local_version is copied into use_version and committed at once, so the recorded
            // version matches the APK that has just become active.
            spHelper.putStringAndCommit("use_version", spHelper.getString("local_version"));
            Logger.i(TAG, "init. the upgrade(%s) is active.", spHelper.getString("use_version"));
        }
        // This runs on every init, whether or not a download was promoted: an existing upgrade APK
        // wins, and otherwise the installed APK's sourceDir is used.
        sApkPath = upgradeApk.exists() ? upgradeApk.getAbsolutePath() : context.getApplicationInfo().sourceDir;
    }

    public static String getApkRootPath(Context context) {
        // Context.getDir creates the folder if it does not exist yet, so callers can write into
        // the returned path.
        return context.getDir("plugin", Context.MODE_PRIVATE).getAbsolutePath() + File.separator;
    }

    public static String getLibRootPath(Context context) {
        return context.getDir("libs", Context.MODE_PRIVATE).getAbsolutePath() + File.separator;
    }

    /**
     * The folder of libraries placed on external storage; its parent holds CmfLocalConfig.json.
     * Empty when external storage is not available.
     */
    public static String getExternalLibRootPath(Context context) {
        // getExternalFilesDir can also return null while storage is mounted; both cases yield "".
        File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? context.getExternalFilesDir("libs") : null;
        return dir == null ? "" : dir.getAbsolutePath() + File.separator;
    }

    /**
     * The active APK, set by init.
     */
    public static String getApkPath() {
        return sApkPath;
    }

    /**
     * "arm32", or the name of the build's other CPU flavour.
     */
    public static String getCpuType() {
        return BuildConfig.FLAVOR;
    }

    public static String getLecPlayerDmpLogPath(Context context) {
        return context.getDir("dmp", Context.MODE_PRIVATE).getAbsolutePath() + File.separator;
    }
}
