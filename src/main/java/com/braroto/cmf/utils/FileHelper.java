/*
 * File helpers that write bytes, copy files, rename over an existing target and read entries under
 * assets/ of an APK opened as a zip. All of them share the private copy routine and report failure
 * as false after logging.
 */
package com.braroto.cmf.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class FileHelper {

    private static final String ASSETS_FOLDER = "assets/";

    private FileHelper() {
    }

    public static boolean writeFile(byte[] data, String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        // Missing parent folders are created first, so a path inside a new folder can be written.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream out = null;
        try {
            // FileOutputStream truncates an existing file, so its old content is replaced.
            out = new FileOutputStream(file);
            out.write(data);
            return true;
        } catch (IOException e) {
            Logger.e("write file %s failed. %s", path, e.toString());
            return false;
        } finally {
            IOUtils.closeSilently(out);
        }
    }

    public static boolean copyFile(File src, File dst) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(src);
            // copy does not close the input stream, which is why this method closes it in finally.
            return copy(in, dst);
        } catch (IOException e) {
            Logger.e("copy file %s failed. %s", src, e.toString());
            return false;
        } finally {
            IOUtils.closeSilently(in);
        }
    }

    public static boolean renameFile(File src, File dst) {
        if (dst.exists()) {
            // The target is deleted first because File.renameTo onto an existing file is platform
            // dependent; the result depends only on the rename.
            dst.delete();
        }
        return src.renameTo(dst);
    }

    /**
     * Whether the APK (a zip) at apkPath holds assets/assetName.
     */
    public static boolean existFileInAssets(Context context, String assetName, String apkPath) {
        ZipFile zip = null;
        try {
            zip = new ZipFile(apkPath);
            // Entries are looked up by their path inside the zip, "assets/" followed by the name.
            return zip.getEntry(ASSETS_FOLDER + assetName) != null;
        } catch (IOException e) {
            return false;
        } finally {
            IOUtils.closeSilently(zip);
        }
    }

    /**
     * Copies assets/assetName of the APK at apkPath to destPath.
     */
    public static boolean extractFileFromAssets(Context context, String assetName, String destPath, String apkPath) {
        ZipFile zip = null;
        InputStream in = null;
        try {
            zip = new ZipFile(apkPath);
            ZipEntry entry = zip.getEntry(ASSETS_FOLDER + assetName);
            if (entry == null) {
                Logger.e("asset %s not found in %s", assetName, apkPath);
                return false;
            }
            in = zip.getInputStream(entry);
            // The destination is created or overwritten, and parent folders are made as needed.
            return copy(in, new File(destPath));
        } catch (IOException e) {
            Logger.e("extract asset %s failed. %s", assetName, e.toString());
            return false;
        } finally {
            // The entry stream is closed before the ZipFile it came from.
            IOUtils.closeSilently(in);
            IOUtils.closeSilently(zip);
        }
    }

    /**
     * The input stream stays open, and the caller owns it; only the output stream is closed here.
     */
    private static boolean copy(InputStream in, File dst) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // This truncates an existing destination; an exception thrown while copying leaves the
        // destination partly written.
        OutputStream out = new FileOutputStream(dst);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return true;
        } finally {
            IOUtils.closeSilently(out);
        }
    }
}
