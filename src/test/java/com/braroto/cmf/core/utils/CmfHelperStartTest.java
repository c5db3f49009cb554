/*
 * Checks how CmfHelper starts its native parts. Each test calls startCmf, or initCmf then start.
 * It then reads mStatus, which the start listener fills with one "part code" entry per event, and
 * the service connections that Robolectric records as bound or unbound. The tests cover a normal
 * start, a lost service, ssl_auth where LinkShell comes from the service, only_lecplayer, the
 * shape of LinkShell URLs, a failed library load and bind, and network-change notices reaching the
 * local LinkShell or the service.
 */
package com.braroto.cmf.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ServiceConnection;

import com.braroto.cmf.CmfHelper;
import com.braroto.cmf.CmfTestBase;
import com.braroto.cmf.MediaService;
import com.braroto.cmf.plugin.PluginManager;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipOutputStream;

/**
 * Starting the services: the local LinkShell, MediaService hosting CdeService, the start
 * handshake and the binder.
 */
public class CmfHelperStartTest extends CmfTestBase {

    /**
     * The tests only build URLs from this and never fetch it; it already has a query, so LinkShell
     * parameters are joined with &.
     */
    private static final String URL = "http://127.0.0.1:1/g3/clip.mp4?a=1";

    @Test
    public void startsLinkShellAndCde() throws Exception {
        startCmf("port=0");

        // Both parts report code 0, LinkShell first.
        assertEquals("[linkshell 0, cde 0]", mStatus.toString());
        CmfHelper helper = CmfHelper.getInstance();
        assertTrue(helper.cdeReady());
        // The report version is the CDE version with a "cde." prefix.
        assertEquals("cde." + helper.getCdeVersion(), helper.getCdeReportVersion());
        long port = CmfHelperImpl.getInstance().getCdePort();
        assertTrue(port > 0);
        assertTrue(helper.getPlayUrl(URL).startsWith("http://127.0.0.1:" + port + "/"));

        // Taken before stop so the test can check that this same connection gets unbound.
        ServiceConnection connection = shadowOf(mApp).getBoundServiceConnections().get(0);
        helper.stop();
        assertTrue(shadowOf(mApp).getUnboundServiceConnections().contains(connection));
        assertFalse(helper.cdeReady());
    }

    @Test
    public void lostServiceIsReported() throws Exception {
        startCmf("port=0");
        ServiceConnection connection = shadowOf(mApp).getBoundServiceConnections().get(0);

        // Calling the disconnect callback directly imitates losing the service. The listener then
        // gets a "disconnected" entry and play URLs fall back to port 0.
        connection.onServiceDisconnected(new ComponentName(mApp, MediaService.class));

        assertEquals("[linkshell 0, cde 0, disconnected]", mStatus.toString());
        assertTrue(CmfHelper.getInstance().getPlayUrl(URL).startsWith("http://127.0.0.1:0/"));
    }

    @Test
    public void sslAuthTakesLinkShellFromTheService() throws Exception {
        startCmf("port=0&ssl_auth=1");

        assertEquals("[linkshell 0, cde 0]", mStatus.toString());
        CmfHelper helper = CmfHelper.getInstance();
        assertTrue(helper.linkShellReady());
        // With ssl_auth the URL still gets the lsse parameter. After stop LinkShell is not ready
        // and has no version.
        assertTrue(helper.getLinkShellUrl(URL, true).contains("lsse="));
        helper.stop();
        assertFalse(helper.linkShellReady());
        assertNull(helper.getLinkShellVersion());
    }

    @Test
    public void onlyLecPlayerStartsNothing() throws Exception {
        initCmf("only_lecplayer=1");
        // The listener is set here by hand because start is called directly; with only_lecplayer=1
        // nothing is reported, bound or made ready.
        CmfHelper.getInstance().setOnStartStatusChangeListener(mStatusListener);
        CmfHelper.getInstance().start();
        idle();

        assertTrue(mStatus.isEmpty());
        assertTrue(shadowOf(mApp).getBoundServiceConnections().isEmpty());
        assertFalse(CmfHelper.getInstance().linkShellReady());
    }

    @Test
    public void linkShellUrls() throws Exception {
        startCmf("port=0");
        CmfHelper helper = CmfHelper.getInstance();

        assertTrue(helper.linkShellReady());
        assertEquals("standin-linkshell-1.0", helper.getLinkShellVersion());
        // With true as the second argument, the input gets &lsse= appended. With false, an
        // existing lstm=1 is dropped while other parameters such as a=1 stay, and a plain URL gets
        // &lstm= appended. An empty URL comes back empty.
        assertTrue(helper.getLinkShellUrl(URL, true).startsWith(URL + "&lsse="));
        String refreshed = helper.getLinkShellUrl(URL + "&lstm=1", false);
        assertTrue(refreshed, refreshed.contains("a=1"));
        assertFalse(refreshed, refreshed.contains("lstm=1&") || refreshed.endsWith("lstm=1"));
        assertTrue(helper.getLinkShellUrl(URL, false).startsWith(URL + "&lstm="));
        assertEquals("", helper.getLinkShellUrl("", true));
    }

    @Test
    public void missingLibraryAndFailedBind() throws Exception {
        // An active upgrade without the native libraries: neither LinkShell nor CDE can load.
        File apk = new File(PluginManager.getApkRootPath(mApp) + PluginManager.DOWNLOAD_APK_NAME);
        // Closing a fresh ZipOutputStream writes an archive with no entries, so there is no
        // library asset inside.
        new ZipOutputStream(new FileOutputStream(apk)).close();
        startCmf("port=0");
        // Each part reports its own negative code, LinkShell first.
        assertEquals("[linkshell -5, cde -7]", mStatus.toString());

        setUpCmf();
        // mStatus is cleared so only the second start's entries count.
        mStatus.clear();
        // Makes bindService fail for MediaService under Robolectric; the last status must then be
        // the same cde -7 seen for the missing library.
        shadowOf(mApp).declareComponentUnbindable(new ComponentName(mApp, MediaService.class));
        initCmf("port=0");
        CmfHelper.getInstance().setOnStartStatusChangeListener(mStatusListener);
        CmfHelper.getInstance().start();
        assertEquals("cde -7", mStatus.get(mStatus.size() - 1));
    }

    @Test
    public void networkChangeReachesLocalLinkShell() throws Exception {
        // The service cannot be bound, so only the local LinkShell is told.
        setNetworkConnected(false);
        shadowOf(mApp).declareComponentUnbindable(new ComponentName(mApp, MediaService.class));
        initCmf("port=0");
        CmfHelper helper = CmfHelper.getInstance();
        helper.start();
        // With no network the URL ends with lsnt=0; after connecting and notifying it must end
        // with lsnt=1.
        assertTrue(helper.getLinkShellUrl(URL, true), helper.getLinkShellUrl(URL, true).endsWith("lsnt=0"));

        connectNetwork();
        helper.notifyNetworkChanged();

        assertTrue(helper.getLinkShellUrl(URL, true), helper.getLinkShellUrl(URL, true).endsWith("lsnt=1"));
    }

    @Test
    public void networkChangeReachesService() throws Exception {
        setNetworkConnected(false);
        // With ssl_auth, LinkShell runs in the bound service, so here the notice has to reach it
        // through the service.
        startCmf("port=0&ssl_auth=1");
        CmfHelper helper = CmfHelper.getInstance();
        assertTrue(helper.getLinkShellUrl(URL, true), helper.getLinkShellUrl(URL, true).endsWith("lsnt=0"));

        connectNetwork();
        helper.notifyNetworkChanged();

        assertTrue(helper.getLinkShellUrl(URL, true), helper.getLinkShellUrl(URL, true).endsWith("lsnt=1"));
    }

    /**
     * Marks the shadow network connected and runs NetworkUtils.detectNetwork, so detection has run
     * on the new state before the tests call notifyNetworkChanged.
     */
    private void connectNetwork() {
        setNetworkConnected(true);
        com.braroto.cmf.utils.NetworkUtils.detectNetwork(mApp);
    }
}
