/*
 * Runs the plugin upgrade end to end through CmfHelper. newPluginApk first places an APK holding
 * the library asset on the test server. A test then calls startUpgradeDetect, advances idle time
 * by ten seconds and waits for the action report line with act=result. The first test then
 * restarts the helper to check that the download becomes the active APK, its version is stored and
 * the cde library loads from it. The other tests check the forced-upgrade listener and a download
 * whose checksum file was replaced.
 */
package com.braroto.cmf.core.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.braroto.cmf.CmfHelper;
import com.braroto.cmf.CmfTestBase;
import com.braroto.cmf.core.utils.LibraryHelper;
import com.braroto.cmf.plugin.PluginManager;
import com.braroto.cmf.utils.FileHelper;
import com.braroto.cmf.utils.SPHelper;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The plugin upgrade against the stand-in upgrade service: check, download, MD5, store, report,
 * and the download taken on at the next start.
 */
public class UpgradeEngineTest extends CmfTestBase {

    /**
     * Asset name inside the app's own APK; newPluginApk copies it out and repacks it under assets/
     * with the same name.
     */
    private static final String ASSET = "libcde.so.armeabi-v7a";

    /**
     * Filled by the force-upgrade listener in call order, so its toString gives the callback
     * sequence, e.g. [start, end true].
     */
    private final List<String> mUpgradeEvents = new ArrayList<String>();

    @Test
    public void manualDetectDownloadsAndNextStartTakesItOn() throws Exception {
        newPluginApk("1.0.29");
        startCmf("port=0");
        CmfHelper.getInstance().startUpgradeDetect();
        idleFor(10000);

        // get(1) below assumes the result line is the second action report, so the wait must end
        // only once such a line exists.
        waitFor(() -> reports("action").stream().anyMatch(line -> line.contains("act=result")), 10000);
        // The upgrade check request carries the app key and an empty appversion; the & on both
        // sides of the pattern keeps the match exact.
        assertTrue(reports("upgrade").get(0).contains("appkey=cmf-arm32-key&"));
        assertTrue(reports("upgrade").get(0).contains("&appversion=&"));
        assertTrue(reports("action").get(1).contains("result=0"));
        assertEquals(100, CmfHelper.getInstance().getUpgradePercentage());
        File download = new File(PluginManager.getApkRootPath(mApp) + PluginManager.DOWNLOAD_APK_NAME);
        assertTrue(download.exists());

        // The next start of the app takes the download on.
        mServiceController.destroy();
        // The field is cleared before setUpCmf and initCmf, so the helper is built afresh from the
        // files left on disk.
        mServiceController = null;
        setUpCmf();
        initCmf("");
        // After the restart the download file is gone and the APK path ends with UPGRADE_APK_NAME,
        // so the download was not kept under its own name.
        assertFalse(download.exists());
        assertEquals(PluginManager.getApkRootPath(mApp) + PluginManager.UPGRADE_APK_NAME, PluginManager.getApkPath());
        assertEquals("1.0.29", SPHelper.getInstance(mApp).getString("use_version"));
        assertTrue(LibraryHelper.loadLibrary(mApp, "cde", true));
        assertTrue(new File(PluginManager.getLibRootPath(mApp) + "libcde-upgrade.so").exists());
    }

    @Test
    public void forcedUpgradeIsBroadcast() throws Exception {
        newPluginApk("1.0.29");
        server().setUptype(1);
        startCmf("port=0");
        CmfHelper.getInstance().setOnForceUpgradeListener(new CmfHelper.OnForceUpgradeListener() {
            @Override
            public void onUpgradeStart() {
                mUpgradeEvents.add("start");
            }

            @Override
            public void onUpgradeEnd(boolean success) {
                mUpgradeEvents.add("end " + success);
            }
        });
        CmfHelper.getInstance().startUpgradeDetect();
        idleFor(10000);

        waitFor(() -> mUpgradeEvents.size() == 2, 10000);
        assertEquals("[start, end true]", mUpgradeEvents.toString());
    }

    @Test
    public void wrongMd5StoresNothing() throws Exception {
        File apk = newPluginApk("1.0.29");
        // Replaces the checksum file beside the APK with fixed content; the test then expects
        // result=-5 and no stored download.
        Files.write(new File(apk.getPath() + ".md5").toPath(), "00000000000000000000000000000000".getBytes());
        startCmf("port=0");
        CmfHelper.getInstance().startUpgradeDetect();
        idleFor(10000);

        waitFor(() -> reports("action").stream().anyMatch(line -> line.contains("act=result")), 10000);
        assertTrue(reports("action").get(1).contains("result=-5"));
        assertFalse(new File(PluginManager.getApkRootPath(mApp) + PluginManager.DOWNLOAD_APK_NAME).exists());
    }

    /**
     * Extracts the asset from the app's APK into the temp folder, then writes a zip with that
     * single entry to apks/<version>.apk under the test server's files. The zip is returned so a
     * test can write files beside it.
     */
    private File newPluginApk(String version) throws Exception {
        File copy = new File(mTemp.getRoot(), ASSET);
        assertTrue(FileHelper.extractFileFromAssets(mApp, ASSET, copy.getPath(), mApp.getApplicationInfo().sourceDir));
        File apk = serverFile("apks/" + version + ".apk");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        zip.putNextEntry(new ZipEntry("assets/" + ASSET));
        zip.write(Files.readAllBytes(copy.toPath()));
        zip.close();
        return apk;
    }
}
