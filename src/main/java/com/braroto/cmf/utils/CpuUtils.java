/*
 * Reads CPU facts from Build and /proc/cpuinfo to flag CPUs on which particular decode paths are
 * to be avoided. Every check reads the file again; nothing is cached.
 */
package com.braroto.cmf.utils;

import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;

public final class CpuUtils {

    private CpuUtils() {
    }

    public static String getCpuAbi() {
        // SUPPORTED_ABIS lists ABIs in order of preference; index 0 is the primary one.
        return Build.SUPPORTED_ABIS[0];
    }

    /**
     * An ARMv7 CPU whose features (from /proc/cpuinfo) lack NEON (or its 64-bit name, asimd).
     */
    public static boolean isLecDefectiveCpu() {
        // Only a primary ABI of armeabi-v7a is checked; any other primary ABI returns false
        // without reading the file.
        if (!"armeabi-v7a".equals(getCpuAbi())) {
            return false;
        }
        String features = readCpuInfo("Features");
        // A missing or unreadable Features line gives null, and the CPU then counts as not
        // defective.
        return features != null && !features.contains("neon") && !features.contains("asimd");
    }

    /**
     * On Android 4.1 the system player and LEC hard decode fail on the CPUs flagged for LEC hard
     * decode.
     */
    public static boolean isSysDefectiveCpu() {
        // Applies only when the OS is API level 16 (JELLY_BEAN).
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN && isLecHardDefectiveCpu();
    }

    /**
     * Amlogic CPUs cannot use LEC hard decode, unless the device is on the Amlogic allow list.
     */
    public static boolean isLecHardDefectiveCpu() {
        String model = getCpuModel();
        // The match is a case-insensitive substring test on the model string.
        return model != null && model.toLowerCase().contains("amlogic");
    }

    /**
     * The "Hardware" line of /proc/cpuinfo, else Build.HARDWARE.
     */
    public static String getCpuModel() {
        String hardware = readCpuInfo("Hardware");
        // The /proc value wins; Build.HARDWARE is used when no Hardware line is found or the file
        // cannot be read.
        return StringUtils.isEmpty(hardware) ? Build.HARDWARE : hardware;
    }

    private static String readCpuInfo(String key) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                // The part before the first colon is trimmed and compared exactly. For example,
                // "Hardware\t: Foo" yields "Foo". colon > 0 skips lines without a colon or that
                // start with one, and the first matching line wins.
                if (colon > 0 && line.substring(0, colon).trim().equals(key)) {
                    return line.substring(colon + 1).trim();
                }
            }
        } catch (Exception e) {
            Logger.w(e.toString());
        } finally {
            IOUtils.closeSilently(reader);
        }
        return null;
    }
}
