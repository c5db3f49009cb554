/*
 * Drives playback and reads back the statistics requests the test server received, grouped by kind
 * through reports(). ShadowMediaPlayer schedules a buffer underrun and an error at fixed play
 * offsets, and idleFor advances Robolectric's clock, so heartbeat timers fire without real
 * waiting. Assertions wait with waitFor and compare the act values sorted.
 */
package com.braroto.cmf.core.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;

import com.braroto.cmf.CmfTestBase;
import com.braroto.cmf.MediaSource;
import com.braroto.cmf.core.widget.VideoViewImpl;
import com.braroto.cmf.utils.NetworkUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Playback statistics reach the stand-in statistics receiver through ReportDataTask and
 * DataReporter.
 */
public class MediaManagerReportTest extends CmfTestBase {

    @Test
    public void playbackSendsActionsHeartbeatAndError() throws Exception {
        listNoAppProcess();
        initCmf("");
        String url = serverUrl("/g3/clip.mp4");
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(120000, 0);
        // An underrun at 40 s lasting 500 ms gives the block action; the error at 70 s carries
        // extra -1004.
        info.scheduleBufferUnderrunAtOffset(40000, 500);
        info.scheduleErrorAtOffset(70000, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mApp, Uri.parse(url), null), info);
        VideoViewImpl view = playInView(new MediaSource(url), 2);

        // From the 30 s seek, the steps add 71 s of clock: past the underrun at 40 s and the error
        // at 70 s, with time for exactly one heartbeat.
        view.seekTo(30000);
        idleFor(1000);
        idleFor(10000);
        idleFor(50000);
        idleFor(10000);
        view.stopPlayback();

        // Five action reports are expected, init, seek, block, play and end, along with one
        // heartbeat and one error.
        waitFor(() -> reports("play").size() == 5 && reports("heartbeat").size() == 1
                && reports("error").size() == 1, 10000);
        // Each report goes out from its own task, so they may arrive in any order.
        assertEquals("[block, end, init, play, seek]", actions());
        for (String line : reports("play")) {
            // Every action report must carry geo=CN.LOCAL.
            assertTrue(line, line.contains("geo=CN.LOCAL"));
        }
        assertTrue(reports("heartbeat").get(0).contains("p2p=0"));
        assertTrue(reports("error").get(0).contains("err=-1004"));
    }

    @Test
    public void playReportOfVideoCarriesResolution() throws Exception {
        newServerMedia("clip.mp4", 4096);
        initCmf("");
        VideoViewImpl view = playInView(new MediaSource(serverUrl("/g3/clip.mp4?duration=5000&width=854&height=480")), 1);
        waitFor(() -> mEvents.contains("prepared"), 5000);
        resizeSurface(view, 854, 480);

        waitFor(() -> reports("play").stream().anyMatch(line -> line.contains("act=play")), 5000);
        String play = reports("play").stream().filter(line -> line.contains("act=play")).findFirst().get();
        // The resolution is sent as width*height once the surface takes the video size.
        assertTrue(play, play.contains("vr=854*480"));
    }

    @Test
    public void nothingIsSentWithoutNetworkAndBeatsGoOnAfter() throws Exception {
        listNoAppProcess();
        // The network is down before init, so the 61 s of clock must send nothing; the real 1.5 s
        // sleep lets a background send land if one were made.
        setNetworkConnected(false);
        initCmf("");
        String url = serverUrl("/g3/clip.mp4");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mApp, Uri.parse(url), null),
                new ShadowMediaPlayer.MediaInfo(180000, 0));
        VideoViewImpl view = playInView(new MediaSource(url), 2);
        idleFor(61000);

        Thread.sleep(1500);
        assertTrue(reports("play").isEmpty());
        assertTrue(reports("heartbeat").isEmpty());

        setNetworkConnected(true);
        // As the CDE's network receiver would; this test starts no CDE.
        NetworkUtils.detectNetwork(mApp);
        // With the network back, another 60 s must give exactly one heartbeat.
        idleFor(60000);
        waitFor(() -> reports("heartbeat").size() == 1, 5000);
        view.stopPlayback();
    }

    /**
     * Robolectric has no per-process memory figures, so the host lists no app process.
     */
    private void listNoAppProcess() {
        ActivityManager am = (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(new ArrayList<ActivityManager.RunningAppProcessInfo>());
    }

    /**
     * The act values of the player action reports, sorted.
     */
    private String actions() throws Exception {
        List<String> acts = new ArrayList<String>();
        for (String line : reports("play")) {
            // end runs to the next '&' or the end of the line: "a=1&act=seek&b=2" gives "seek".
            int start = line.indexOf("act=") + 4;
            int end = line.indexOf('&', start);
            acts.add(line.substring(start, end < 0 ? line.length() : end));
        }
        Collections.sort(acts);
        return acts.toString();
    }
}
