/*
 * Plays server media through the soft decoder by two routes and checks the URLs CmfHelper builds.
 * A plain MediaSource goes straight to the HTTP test server, while setNeedTransfer(true) sends it
 * through the local CDE, which these tests start with startCmf("port=0") instead of initCmf. Every
 * CDE URL shares the local address and carries the source URL, form-encoded, as its url parameter.
 */
package com.braroto.cmf.core.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.braroto.cmf.CmfHelper;
import com.braroto.cmf.CmfTestBase;
import com.braroto.cmf.MediaSource;
import com.braroto.cmf.core.widget.VideoViewImpl;

import org.junit.Test;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

/**
 * Which URL a source plays: the scheduler directly, or the local CDE channel, with the overload
 * and RTSP checks before prepare. The LEC soft decoder fetches what it plays.
 */
public class MediaManagerPlayUrlTest extends CmfTestBase {

    @Test
    public void directSourcePlaysThroughScheduler() throws Exception {
        newServerMedia("clip.mp4", 4096);
        initCmf("");

        // The duration, width and height in the query come back from getDuration and
        // getVideoWidth.
        VideoViewImpl view = playInView(new MediaSource(serverUrl("/g3/clip.mp4?duration=3000&width=854&height=480")), 1);
        waitFor(() -> mEvents.contains("prepared"), 5000);
        resizeSurface(view, 854, 480);
        waitFor(() -> view.isPlaying(), 5000);
        assertEquals(854, view.getVideoWidth());
        assertEquals(3000, view.getDuration());

        // A missing file on the server must end in error 201, and the view does not play.
        VideoViewImpl missing = playInView(new MediaSource(serverUrl("/g3/missing.mp4?duration=3000")), 1);
        waitFor(() -> mEvents.stream().anyMatch(event -> event.startsWith("error 201")), 5000);
        assertFalse(missing.isPlaying());
    }

    @Test
    public void transferredSourcePlaysThroughCde() throws Exception {
        File media = newServerMedia("clip.mp4", 64 * 1024);
        // port=0 lets the CDE pick a free port, which is read back from getCdePort.
        startCmf("port=0");
        String url = serverUrl("/g3/clip.mp4?duration=3000");
        MediaSource source = new MediaSource(url);
        source.setNeedTransfer(true);

        VideoViewImpl view = playInView(source, 1);
        waitFor(() -> view.isPlaying(), 5000);

        CmfHelper helper = CmfHelper.getInstance();
        assertEquals(3000, helper.getStateTotalDuration(url));
        String local = "http://127.0.0.1:" + com.braroto.cmf.core.utils.CmfHelperImpl.getInstance().getCdePort() + "/";
        String query = "?url=" + URLEncoder.encode(url, "UTF-8");
        // The play URL adds stream/1 and ext=m3u8; the state URL is checked only by prefix, as
        // more follows the query.
        assertEquals(local + "play/stream/1" + query + "&ext=m3u8", helper.getPlayUrl(url));
        assertEquals(local + "play/stop" + query, helper.getPlayStopUrl(url));
        assertEquals(local + "play/pause" + query, helper.getPlayPauseUrl(url));
        assertEquals(local + "play/resume" + query, helper.getPlayResumeUrl(url));
        assertTrue(helper.getPlayStateUrl(url).startsWith(local + "state/play" + query));
        // An empty source gives an empty URL.
        assertEquals("", helper.getPlayUrl(""));
        // Fetching the two-argument play URL with null returns the file's bytes unchanged.
        assertArrayEquals(Files.readAllBytes(media.toPath()), httpGet(helper.getPlayUrl(url, null)));
    }

    @Test
    public void overloadCheckComesBeforePrepare() throws Exception {
        newServerMedia("clip.mp4", 4096);
        startCmf("port=0");
        MediaSource source = new MediaSource(serverUrl("/g3/clip.mp4"));
        source.setNeedTransfer(true);
        source.setNeedEncrypt(true);
        source.setNeedOverLoadProtect(true);

        playInView(source, 1);
        waitFor(() -> mEvents.contains("prepared"), 5000);

        // "overload 0" must be the very first event, ahead of "prepared".
        assertEquals("overload 0", mEvents.get(0));
    }

    @Test
    public void rtspChannelIsCheckedBeforePrepare() throws Exception {
        newServerMedia("clip.mp4", 4096);
        startCmf("port=0");
        String url = serverUrl("/g3/clip.mp4");
        MediaSource source = new MediaSource(url);
        source.setNeedTransfer(true);
        // With the rtsp protocol type there must be no error event, and the state duration must
        // not be negative.
        source.setProtocolType("rtsp");

        VideoViewImpl view = playInView(source, 1);
        // After the channel check, LEC plays the channel's rtsp URL from the local CDE.
        waitFor(() -> view.isPlaying(), 5000);

        assertTrue(mEvents.toString(), mEvents.stream().noneMatch(event -> event.startsWith("error")));
        assertTrue(CmfHelper.getInstance().getStateTotalDuration(url) >= 0);
    }

}
