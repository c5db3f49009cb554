/*
 * Exercises channel jobs of the local CDE over HTTP through CmfHelper. A test puts media on the
 * test server, starts with port=0 and fetches a play URL, which creates a channel and relays the
 * bytes. The test then reads the channel through the helper's getters and the JSON state URL. The
 * getters always take the original URL, not the local play URL. Other tests cover the m3u8 cache
 * URL, the support-number proxy, the free-flow control parameters and reuse of a preload task by
 * playback.
 */
package com.braroto.cmf.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.braroto.cmf.CmfHelper;
import com.braroto.cmf.CmfTestBase;
import com.braroto.cmf.MediaSource;
import com.braroto.cmf.core.media.MediaManager;
import com.braroto.cmf.core.widget.VideoViewImpl;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Channel jobs of the local CDE (the LeService stand-in), through CmfHelper.
 */
public class CmfHelperChannelTest extends CmfTestBase {

    @Test
    public void channelControlAndState() throws Exception {
        newServerMedia("clip.mp4", 64 * 1024);
        startCmf("port=0");
        CmfHelper helper = CmfHelper.getInstance();
        String url = serverUrl("/g3/clip.mp4?duration=3000");
        // Before any play request there is no channel, so the duration getter gives -1.
        assertEquals(-1, helper.getStateTotalDuration(url));

        // Fetching the whole play URL relays every byte. The test then expects the 3000 from
        // duration=3000 in the query, downloaded duration equal to total duration, and 100
        // percent.
        httpGet(helper.getPlayUrl(url, null));
        assertEquals(3000, helper.getStateTotalDuration(url));
        assertEquals(3000, helper.getStateDownloadedDuration(url));
        assertEquals(100.0, helper.getStateDownloadedPercent(url), 0.001);
        assertTrue(helper.getStateLastReceiveSpeed(url) >= 0);
        assertTrue(helper.getStateUrgentReceiveSpeed(url) >= 0);
        assertTrue(helper.getDownloadSpeed(url) > 0);

        helper.pausePlay(url);
        // Status is polled through the JSON state for up to five seconds rather than read once
        // after the call.
        waitFor(() -> "paused".equals(state(url).getString("status")), 5000);
        helper.resumePlay(url);
        waitFor(() -> "running".equals(state(url).getString("status")), 5000);
        helper.setChannelSeekPosition(url, 12.5);
        // The seek position is read back at once, without waiting.
        assertEquals(12.5, state(url).getDouble("seek_position"), 0.001);
        helper.stopPlay(url);
        // After stop the channel is gone, so the getters fall back to -1.
        waitFor(() -> helper.getStateTotalDuration(url) == -1, 5000);
        assertEquals(-1, helper.getStateLastReceiveSpeed(url));
    }

    @Test
    public void cachedPlaylistPlaysBack() throws Exception {
        String m3u8 = "#EXTM3U\n#EXTINF:10,\n" + serverUrl("/media/clip.ts") + "\n#EXT-X-ENDLIST\n";
        String g3Url = serverUrl("/g3/clip.m3u8?key=k1&stream_id=s1");
        // Without the CDE running, getCacheUrlWithData gives back the original URL unchanged.
        assertEquals(g3Url, cachedUrlWithoutService(m3u8, g3Url));

        startCmf("port=0");
        String local = CmfHelper.getInstance().getCacheUrlWithData(m3u8, "m3u8", g3Url, "a=b");

        // With the CDE running, the URL points at its /play/cache path on the helper's CDE port.
        // The old key and stream_id come as oldkey and oldstream_id, and the extra data is
        // appended last. Fetching the URL returns the playlist text exactly.
        assertTrue(local, local.startsWith("http://127.0.0.1:" + CmfHelperImpl.getInstance().getCdePort() + "/play/cache?"));
        assertTrue(local, local.contains("&oldkey=k1&oldstream_id=s1") && local.endsWith("&a=b"));
        assertEquals(m3u8, new String(httpGet(local), "UTF-8"));
    }

    @Test
    public void supportNumberAndFreeFlowMode() throws Exception {
        startCmf("port=0");
        CmfHelper helper = CmfHelper.getInstance();

        assertEquals("4000000000", helper.getSupportNumber(serverUrl("/support")));
        // An unreachable support URL gives null rather than throwing.
        assertNull(helper.getSupportNumber("http://127.0.0.1:1/support"));
        assertTrue(helper.openFreeFlowMode());
        helper.stopFreeFlowMode();
        long port = CmfHelperImpl.getInstance().getCdePort();
        // After stopFreeFlowMode the test expects gslb.expect to read 3 in the CDE's control
        // parameters, polling the params control URL for five seconds.
        waitFor(() -> "3".equals(new JSONObject(new String(httpGet(LocalUrlUtils.getControlUrl(port, "params"))))
                .getJSONObject("params").getString("gslb.expect")), 5000);

        helper.stop();
        // Once the helper is stopped, free-flow mode can no longer be opened.
        assertFalse(helper.openFreeFlowMode());
    }

    @Test
    public void preloadWarmsTheChannelForPlay() throws Exception {
        newServerMedia("clip.mp4", 4096);
        startCmf("port=0");
        CmfHelper helper = CmfHelper.getInstance();
        String url = serverUrl("/g3/clip.mp4?duration=3000");
        MediaSource source = new MediaSource(url);
        source.setNeedTransfer(true);

        assertTrue(helper.preload(source));
        // preload fills the source's task id; the later assertions compare against it.
        String taskId = source.getTaskId();
        waitFor(() -> helper.getStateTotalDuration(url) == 3000, 5000);

        // Preloading the same source again keeps the task, and playing it takes the task over.
        MediaSource again = new MediaSource(url);
        again.setNeedTransfer(true);
        assertTrue(helper.preload(again));
        assertEquals(taskId, again.getTaskId());
        VideoViewImpl view = playInView(again, 1);
        waitFor(() -> view.isPlaying(), 5000);
        assertEquals(taskId, again.getTaskId());
        // Stopping preload while the view plays keeps the task's MediaManager, since playback has
        // taken the task over.
        helper.stopPreload();
        assertNotNull(MediaManager.getInstance(taskId));
        view.stopPlayback();

        MediaSource next = new MediaSource(url);
        next.setNeedTransfer(true);
        // After playback stops, a new preload still succeeds and preload(null) returns false. No
        // MediaManager then exists for the new task id, and the channel closes so duration goes
        // back to -1.
        assertTrue(helper.preload(next));
        assertFalse(helper.preload(null));
        assertNull(MediaManager.getInstance(next.getTaskId()));
        waitFor(() -> helper.getStateTotalDuration(url) == -1, 5000);
    }

    /**
     * Calls initCmf only, without startCmf, so the cache URL is requested while no CDE runs.
     */
    private String cachedUrlWithoutService(String m3u8, String g3Url) throws Exception {
        initCmf("");
        return CmfHelper.getInstance().getCacheUrlWithData(m3u8, "m3u8", g3Url, null);
    }

    /**
     * Fetches the helper's play-state URL and returns the state object, which holds status and
     * seek_position.
     */
    private static JSONObject state(String url) throws Exception {
        return new JSONObject(new String(httpGet(CmfHelper.getInstance().getPlayStateUrl(url)), "UTF-8"))
                .getJSONObject("state");
    }
}
