/*
 * Collects device facts from Build, system services, resources and /proc/meminfo, and matches the
 * device model against fixed name lists. Each call queries its source afresh.
 */
package com.braroto.cmf.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.List;

public final class DeviceUtils {

    /**
     * Models whose system player reports MEDIA_INFO_VIDEO_RENDERING_START wrongly, models that
     * cannot use LEC hard decode, and Amlogic models that may use it although their CPU is
     * flagged. No model is known to need an entry here.
     */
    private static final String[] VIDEO_RENDERING_START_DEFECTIVE_DEVICES = {};
    /**
     * The lists are empty, so the three model checks below return false for every device.
     */
    private static final String[] LEC_HARD_DEFECTIVE_DEVICES = {};
    private static final String[] AMLOGIC_LEC_HARD_ALLOWED_DEVICES = {};

    private DeviceUtils() {
    }

    /**
     * The name of the process with the given pid, or null when it is not found.
     */
    public static String getProcessName(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing ActivityManager or a null process list both lead to null.
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == pid) {
                    return process.processName;
                }
            }
        }
        return null;
    }

    /**
     * getOsVersion and getAndroidVersion return the same Build value.
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Total memory in KiB, from /proc/meminfo or else from ActivityManager; never 0.
     */
    public static long getMemorySize() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/meminfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    // All non-digits are removed. For example, "MemTotal:     3849012 kB" becomes
                    // 3849012.
                    long kib = Long.parseLong(line.replaceAll("[^0-9]", ""));
                    // A zero value does not return; scanning goes on, and the fallback applies if
                    // nothing else matches.
                    if (kib > 0) {
                        return kib;
                    }
                }
            }
        } catch (Exception e) {
            Logger.w(e.toString());
        } finally {
            IOUtils.closeSilently(reader);
        }
        // The fallback is this process's heap limit in KiB, raised to at least 1, not the device's
        // total memory.
        return Math.max(1L, Runtime.getRuntime().maxMemory() / 1024L);
    }

    /**
     * "width*height" in pixels.
     */
    public static String getScreenResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, a 1080 by 1920 screen gives "1080*1920", in the current orientation's width
        // and height.
        return metrics.widthPixels + "*" + metrics.heightPixels;
    }

    public static int getDensityDpi(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * The device id, or "" when it cannot be read (no permission or no telephony).
     */
    @SuppressWarnings("deprecation")
    public static String getIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm == null ? null : tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Throwable t) {
            return "";
        }
    }

    public static String getLeRomVersion() {
        return Build.DISPLAY;
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    public static boolean isVideoRenderingStartDefectiveDevice() {
        return contains(VIDEO_RENDERING_START_DEFECTIVE_DEVICES, getDeviceName());
    }

    public static boolean isAmlogicAllowUseLecHard(String deviceName) {
        return contains(AMLOGIC_LEC_HARD_ALLOWED_DEVICES, deviceName);
    }

    public static boolean isLecHardDefectiveDevice(String deviceName) {
        return contains(LEC_HARD_DEFECTIVE_DEVICES, deviceName);
    }

    private static boolean contains(String[] names, String name) {
        for (String item : names) {
            // equalsIgnoreCase returns false for a null name, so a null device name never matches.
            if (item.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
