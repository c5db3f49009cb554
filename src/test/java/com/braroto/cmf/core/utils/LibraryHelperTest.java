/*
 * Checks which copy of the cde library LibraryHelper.loadLibrary uses, judged by the file it
 * leaves in the lib folder. libcde-native.so stands for the app's APK and libcde-upgrade.so for a
 * download APK with local_version set. An external file must be used without a native copy when
 * priority_load_external_lib is on, either from init parameters or from CmfLocalConfig.json. A bad
 * external file falls back to the APK. Library bytes always come from the asset in the app's own
 * APK.
 */
package com.braroto.cmf.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.braroto.cmf.CmfTestBase;
import com.braroto.cmf.plugin.PluginManager;
import com.braroto.cmf.utils.FileHelper;
import com.braroto.cmf.utils.SPHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Where LibraryHelper takes a native library from: the app's APK, an active upgrade APK, or the
 * external folder when asked, falling back to the APK.
 */
public class LibraryHelperTest extends CmfTestBase {

    private static final String ASSET = "libcde.so.armeabi-v7a";

    @Test
    public void loadsFromTheAppApk() throws Exception {
        initCmf("");

        assertTrue(LibraryHelper.loadLibrary(mApp, "cde", true));
        assertTrue(libFile("libcde-native.so").exists());
    }

    @Test
    public void loadsFromTheActiveUpgrade() throws Exception {
        File apk = new File(PluginManager.getApkRootPath(mApp) + PluginManager.DOWNLOAD_APK_NAME);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        zip.putNextEntry(new ZipEntry("assets/" + ASSET));
        zip.write(libraryBytes());
        zip.close();
        // local_version is set before init; after loading, use_version is expected to hold the
        // same value.
        SPHelper.getInstance(mApp).putStringAndCommit("local_version", "1.0.29");
        initCmf("");

        assertTrue(LibraryHelper.loadLibrary(mApp, "cde", true));
        assertTrue(libFile("libcde-upgrade.so").exists());
        // Only the upgrade copy is written; no native copy appears.
        assertFalse(libFile("libcde-native.so").exists());
        assertEquals("1.0.29", SPHelper.getInstance(mApp).getString("use_version"));
    }

    @Test
    public void loadsExternalLibraryWhenAsked() throws Exception {
        File external = externalLibrary(libraryBytes());
        initCmf("priority_load_external_lib=1");

        assertTrue(LibraryHelper.loadLibrary(mApp, "cde", true));
        assertTrue(external.exists());
        // No native copy is written when the external library is used.
        assertFalse(libFile("libcde-native.so").exists());
    }

    @Test
    public void localConfigAsksForExternalAndBadLibraryFallsBack() throws Exception {
        File external = externalLibrary("not a library".getBytes());
        // The config file goes in the parent of the external library folder. The library content
        // is not a real library, so loading must fall back to the app's APK and write
        // libcde-native.so.
        Files.write(new File(external.getParentFile().getParentFile(), "CmfLocalConfig.json").toPath(),
                "{\"priority_load_external_lib\":1}".getBytes());
        initCmf("");

        assertTrue(LibraryHelper.loadLibrary(mApp, "cde", true));
        assertTrue(libFile("libcde-native.so").exists());
    }

    private File externalLibrary(byte[] content) throws Exception {
        // Mounts external storage and grants read permission under Robolectric before writing the
        // file at the external lib path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(mApp).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        File file = new File(PluginManager.getExternalLibRootPath(mApp) + ASSET);
        Files.write(file.toPath(), content);
        return file;
    }

    /**
     * Extracts the asset from the app's APK into the temp folder and returns its bytes, so tests
     * can place a working library elsewhere.
     */
    private byte[] libraryBytes() throws Exception {
        File copy = new File(mTemp.getRoot(), ASSET);
        assertTrue(FileHelper.extractFileFromAssets(mApp, ASSET, copy.getPath(), mApp.getApplicationInfo().sourceDir));
        return Files.readAllBytes(copy.toPath());
    }

    private File libFile(String name) {
        return new File(PluginManager.getLibRootPath(mApp) + name);
    }
}
