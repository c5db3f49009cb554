/*
 * Picks, stages and loads one native shared library from three sources: an external copy on
 * storage, a cached "upgrade" copy or a cached "native" copy, extracting from the apk assets when
 * no cached copy exists. init and initLocal only ever raise or clear the shared static flag that
 * loadLibrary reads, so they must run first for the external preference to count. loadLibrary
 * copies or renames the chosen file to the fixed lib%s.so path and calls System.load on it.
 * Afterwards it renames the file back to its source name, or deletes an external copy, and retries
 * with another source on failure.
 */
package com.braroto.cmf.core.utils;

import android.content.Context;

import com.braroto.cmf.plugin.PluginManager;
import com.braroto.cmf.utils.CpuUtils;
import com.braroto.cmf.utils.DataUtils;
import com.braroto.cmf.utils.FileHelper;
import com.braroto.cmf.utils.Logger;
import com.braroto.cmf.utils.PermissionsChecker;
import com.braroto.cmf.utils.StringUtils;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class LibraryHelper {

	private static final String TAG = "LibraryHelper";

	/**
	 * For libName "curl" these give libcurl-native.so, libcurl-upgrade.so, the asset
	 * libcurl.so.<abi> and the staged load name libcurl.so.
	 */
	public static final String FORMAT_NATIVE_LIB_NAME = "lib%s-native.so";
	public static final String FORMAT_UPGRADE_LIB_NAME = "lib%s-upgrade.so";
	public static final String FORMAT_ASSETS_LIB_NAME = "lib%s.so.%s";
	public static final String FORMAT_LOAD_LIB_NAME = "lib%s.so";

	public static final String KEY_PRIORITY_LOAD_EXTERNAL_LIB = "priority_load_external_lib";

	public static final String LIB_NAME_CDE = "cde";
	public static final String LIB_NAME_CRYPTO = "crypto";
	public static final String LIB_NAME_SSL = "ssl";
	public static final String LIB_NAME_CURL = "curl";
	public static final String LIB_NAME_LECPLAYER = "lecplayer";

	private static final String JSON_FILE_NAME_CMF_LOCAL_CONFIG = "CmfLocalConfig.json";

	/**
	 * Shared by init, initLocal and loadLibrary; set true by either init method, and cleared again
	 * only by init when read permission is missing.
	 */
	private static boolean sPriorityLoadExternalLib = false;

	/**
	 * Only the exact string "1" enables the flag; a null map, a missing key or any other value
	 * leaves the flag unchanged rather than resetting it.
	 */
	public static void init(Context context, HashMap<String, String> initParams) {
		if (initParams != null) {
			String priorityLoadExternalLib = initParams.get(KEY_PRIORITY_LOAD_EXTERNAL_LIB);
			if ("1".equals(priorityLoadExternalLib)) {
				sPriorityLoadExternalLib = true;
				Logger.i(TAG, "init. start parameter configuration priority load external libraries.");

				// The external copy lives on external storage, so without read permission the
				// requested preference is withdrawn.
				if (PermissionsChecker.lacksPermission(context, "android.permission.READ_EXTERNAL_STORAGE")) {
					Logger.i(TAG, "init. current process lack of permission(android.permission.READ_EXTERNAL_STORAGE)");
					sPriorityLoadExternalLib = false;
				}
			}
		}
	}

	/**
	 * The config file sits one level above the external library root, e.g. root /x/libs gives
	 * /x/CmfLocalConfig.json; this path does not check read permission.
	 */
	public static void initLocal(Context context) {
		if (context != null) {
			final String externalLibRootPath = PluginManager.getExternalLibRootPath(context);
			if (StringUtils.isEmpty(externalLibRootPath)) {
				Logger.i(TAG, "initLocal. external library storage is not available.");
			} else {
				File cmfLocalConfig = new File(new File(externalLibRootPath).getParentFile(),
						JSON_FILE_NAME_CMF_LOCAL_CONFIG);
				if (!cmfLocalConfig.exists()) {
					return;
				}

				final String configJson = DataUtils
						.getFileContent(cmfLocalConfig.getAbsolutePath());
				if (!StringUtils.isEmpty(configJson)) {
					try {
						// optInt yields 0 for a missing or non-numeric key, so only a value of 1
						// enables the flag; parse errors are logged and otherwise ignored.
						if (new JSONObject(configJson)
								.optInt(KEY_PRIORITY_LOAD_EXTERNAL_LIB) == 1) {
							sPriorityLoadExternalLib = true;
							Logger.i(TAG, "initLocal. local file configuration priority load "
									+ "external libraries.");
						}
					} catch (Exception e) {
						Logger.e(TAG, "initLocal. " + e.toString());
					}
				}
			}
		}
	}

	/**
	 * Returns true only if one of up to three System.load attempts succeeded; a null context or
	 * empty name returns false without touching any file.
	 */
	public static boolean loadLibrary(Context context, String libName, boolean allowFallback) {
		Logger.i(TAG, "loadLibrary. start load %s library.", libName);
		boolean result = false;
		if (context != null && !StringUtils.isEmpty(libName)) {
			boolean isUseExternal = false;
			boolean isUseNative = false;
			final long startTime = System.nanoTime();
			final String apkRootPath = PluginManager.getApkRootPath(context);
			final String libRootPath = PluginManager.getLibRootPath(context);
			final String apkPath = PluginManager.getApkPath();

			// Paths are built by plain concatenation, so libRootPath is expected to end with a
			// separator.
			File loadLibraryFile = new File(libRootPath + String.format(FORMAT_LOAD_LIB_NAME, libName));
			File nativeLibraryFile = new File(libRootPath + String.format(FORMAT_NATIVE_LIB_NAME,
					libName));
			File upgradeLibraryFile = new File(libRootPath + String.format(FORMAT_UPGRADE_LIB_NAME,
					libName));
			// The external copy is named like libcurl.so.<abi> under the external root.
			File externalLibraryFile = new File(PluginManager.getExternalLibRootPath(context)
					+ String.format(FORMAT_LOAD_LIB_NAME, libName) + "." +
					CpuUtils.getCpuAbi());

			final String loadLibraryPath = loadLibraryFile.getAbsolutePath();

			// Removes a stale staged file so each attempt loads a freshly staged copy.
			if (loadLibraryFile.exists()) {
				loadLibraryFile.delete();
			}

			// The external file is copied rather than renamed so the original stays on storage;
			// the staged copy is deleted after a successful load.
			if (sPriorityLoadExternalLib && externalLibraryFile.exists()) {
				isUseExternal = true;
				FileHelper.copyFile(externalLibraryFile, loadLibraryFile);
			} else if ((apkRootPath + PluginManager.UPGRADE_APK_NAME).equals(apkPath)) {
				if (upgradeLibraryFile.exists()) {
					FileHelper.renameFile(upgradeLibraryFile, loadLibraryFile);
				} else {
					extractLibrary(context, libName, loadLibraryPath, apkPath);
				}
			} else {
				isUseNative = true;
				if (nativeLibraryFile.exists()) {
					FileHelper.renameFile(nativeLibraryFile, loadLibraryFile);
				} else {
					extractLibrary(context, libName, loadLibraryPath, apkPath);
				}
			}

			// loadType only labels log messages.
			String loadType = null;
			if (isUseExternal) {
				loadType = "external";
			} else if (isUseNative) {
				loadType = "native";
			} else {
				loadType = "upgrade";
			}

			Logger.i(TAG, "loadLibrary. the first time load %s library start(%s), load path(%s)", libName,
					loadType, loadLibraryPath);
			try {
				// After a successful load the staged file is renamed back to its source name, so
				// the next call reuses it instead of extracting again.
				System.load(loadLibraryPath);
				if (isUseExternal) {
					loadLibraryFile.delete();
				} else if (isUseNative) {
					FileHelper.renameFile(loadLibraryFile, nativeLibraryFile);
				} else {
					FileHelper.renameFile(loadLibraryFile, upgradeLibraryFile);
				}
				final long totalTime = System.nanoTime() - startTime;
				Logger.i(TAG, "loadLibrary. the first time load %s library successfully(%s), spend time(%s)",
						libName, loadType, StringUtils.formatTime(totalTime));
				result = true;
			} catch (Throwable t) {
				Logger.e(TAG, "loadLibrary. the first time load %s library failed(%s). %s", libName,
						loadType, t.toString());
				// The staged file was the renamed cached copy, so deleting it forces the next
				// attempt to extract from assets.
				loadLibraryFile.delete();
				// Fall back from external to upgrade/native, or from upgrade to native
				if (isUseExternal || (!isUseNative && allowFallback)) {
					// External falls back to upgrade only when running from the upgrade apk,
					// otherwise straight to native.
					if (isUseExternal && (apkRootPath + PluginManager.UPGRADE_APK_NAME)
							.equals(apkPath)) {
						if (upgradeLibraryFile.exists()) {
							FileHelper.renameFile(upgradeLibraryFile, loadLibraryFile);
						} else {
							extractLibrary(context, libName, loadLibraryPath, apkPath);
						}
					} else {
						isUseNative = true;
						if (nativeLibraryFile.exists()) {
							FileHelper.renameFile(nativeLibraryFile, loadLibraryFile);
						} else {
							extractLibrary(context, libName, loadLibraryPath, apkPath);
						}
					}

					if (isUseNative) {
						loadType = "native";
					} else {
						loadType = "upgrade";
					}

					Logger.i(TAG, "loadLibrary. the second time load %s library start(%s), load path" +
							"(%s)", libName, loadType, loadLibraryPath);
					try {
						System.load(loadLibraryPath);
						if (isUseNative) {
							FileHelper.renameFile(loadLibraryFile, nativeLibraryFile);
						} else {
							FileHelper.renameFile(loadLibraryFile, upgradeLibraryFile);
						}

						final long totalTime = System.nanoTime() - startTime;
						Logger.i(TAG, "loadLibrary. the second time load %s library successfully(%s)," +
								" spend time(%s)", libName, loadType, StringUtils.formatTime(totalTime));
						result = true;
					} catch (Throwable ex) {
						Logger.e(TAG, "loadLibrary. the second time load %s library failed(%s). %s",
								libName, loadType, ex.toString());
						loadLibraryFile.delete();

						// Reached only via external, then upgrade, then native, and only with
						// allowFallback; a first upgrade attempt already fell back to native, so
						// isUseNative blocks a third try.
						if (!isUseNative && allowFallback) {
							if (nativeLibraryFile.exists()) {
								FileHelper.renameFile(nativeLibraryFile, loadLibraryFile);
							} else {
								extractLibrary(context, libName, loadLibraryPath, apkPath);
							}
							Logger.i(TAG, "loadLibrary. the third time load %s library start(native), load " +
									"path(%s)", libName, loadLibraryPath);
							try {
								System.load(loadLibraryPath);
								FileHelper.renameFile(loadLibraryFile, nativeLibraryFile);
								final long totalTime = System.nanoTime() - startTime;
								Logger.i(TAG, "loadLibrary. the third time load %s library " +
										"successfully(native), spend time(%s)", libName,
										StringUtils.formatTime(totalTime));
								result = true;
							} catch (Throwable throwable) {
								Logger.e(TAG, "loadLibrary. the third time load %s library " +
										"failed(native). %s", libName, throwable.toString());
								loadLibraryFile.delete();
							}
						}
					}
				}
			}
		} else {
			Logger.e(TAG, "loadLibrary. illegal parameter.");
		}
		return result;
	}

	/**
	 * Checks for the ABI-specific asset, e.g. libcurl.so.<abi>, inside the given apk.
	 */
	public static boolean existLibrary(Context context, String libName, String apkPath) {
		return FileHelper.existFileInAssets(context, String.format(FORMAT_ASSETS_LIB_NAME, libName,
				CpuUtils.getCpuAbi()), apkPath);
	}

	/**
	 * loadLibrary ignores this return value, so a failed extraction shows up as a System.load
	 * failure on the missing staged file.
	 */
	public static boolean extractLibrary(Context context, String libName, String desPath, String apkPath) {
		return FileHelper.extractFileFromAssets(context, String.format(FORMAT_ASSETS_LIB_NAME, libName,
				CpuUtils.getCpuAbi()), desPath, apkPath);
	}
}
