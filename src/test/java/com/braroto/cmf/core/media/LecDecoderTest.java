/*
 * Exercises MediaPlayerImpl and the two video views across decoder types 0, 1 and 2, where type 2
 * is the platform player that Robolectric's ShadowMediaPlayer drives from registered MediaInfo.
 * Clips come from newFile or annexB, and the duration, width and height query on the path set what
 * the LEC core reports for them. Listener callbacks are recorded in mEvents as strings such as
 * "prepared", "info 3" or "decoder 2", and each test waits on them with waitFor. The static flags
 * sAllowUseLecHard and sServerAllowUseLecHard are shared by every test, so a test that changes
 * them sets them back.
 */
package com.braroto.cmf.core.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.braroto.cmf.CmfHelper;
import com.braroto.cmf.CmfTestBase;
import com.braroto.cmf.MediaSource;
import com.braroto.cmf.core.widget.TextureVideoViewImpl;
import com.braroto.cmf.core.widget.VideoViewImpl;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * The LEC decoders (0 hard, 1 soft) through the liblecplayer stand-in, in both views and in
 * MediaPlayerImpl itself.
 */
public class LecDecoderTest extends CmfTestBase {

    @After
    public void restoreDevice() {
        // The flag is static and would carry into the next test, so hard decoding stays off unless
        // a test turns it on itself.
        MediaPlayerImpl.sAllowUseLecHard = false;
    }

    @Test
    public void playsWithLecSoftAndHardDecoders() throws Exception {
        initCmf("");
        String path = newFile("clip.mp4", 1024).getPath();
        // Decoder type 1 is the soft decoder; the query gives the clip 1.5 s of play at 854x480.
        VideoViewImpl view = playInView(new MediaSource(path + "?duration=1500&width=854&height=480"), 1);
        view.setOnSeekCompleteListener(mp -> mEvents.add("seekComplete"));
        waitFor(() -> mEvents.contains("prepared"), 5000);
        assertEquals(854, view.getVideoWidth());
        // The surface takes the video size before the wait for info 3, the platform's code for the
        // start of video rendering.
        resizeSurface(view, 854, 480);
        waitFor(() -> mEvents.contains("info 3"), 5000);
        // The position must advance while playing and hold still while paused; the 200 ms and 100
        // ms sleeps give the clock time to move.
        Thread.sleep(200);
        assertTrue(view.getCurrentPosition() > 0);
        view.pause();
        int paused = view.getCurrentPosition();
        Thread.sleep(100);
        assertEquals(paused, view.getCurrentPosition());
        // Seeking to 1000 of the 1500 ms leaves only 500 ms to play, so completion follows soon
        // after start.
        view.seekTo(1000);
        waitFor(() -> mEvents.contains("seekComplete"), 5000);
        view.start();
        waitFor(() -> mEvents.contains("completion"), 5000);
        view.stopPlayback();

        // No file exists at this path, so the soft decoder must report an error whose what value
        // is 201.
        VideoViewImpl missing = playInView(new MediaSource(path + ".missing"), 1);
        waitFor(() -> mEvents.stream().anyMatch(event -> event.startsWith("error 201")), 5000);
        missing.stopPlayback();

        // Hard decode where the device can; where the server forbids it, the system player.
        MediaPlayerImpl.sAllowUseLecHard = true;
        // With the device flag on, a request for type 0 keeps type 0.
        assertEquals(0, playInView(new MediaSource(path + "?duration=1500"), 0).getDecoderType());
        // With the server flag off, type 0 falls back to the system player, which needs MediaInfo
        // for this exact path without a query: 1500 ms long, no preparation delay.
        MediaPlayerImpl.sServerAllowUseLecHard = false;
        // Cleared so the check for "decoder 2" sees only this playback.
        mEvents.clear();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mApp, Uri.parse(path), null),
                new ShadowMediaPlayer.MediaInfo(1500, 0));
        assertEquals(2, playInView(new MediaSource(path), 0).getDecoderType());
        assertTrue(mEvents.toString(), mEvents.contains("decoder 2"));
        // Put back so later tests start with the server allowing hard decoding.
        MediaPlayerImpl.sServerAllowUseLecHard = true;
    }

    @Test
    public void switchDecoderKeepsPosition() throws Exception {
        initCmf("");
        // The same string, query included, is both the LEC source and the ShadowMediaPlayer key,
        // so either decoder can open the 20 s clip.
        String path = newFile("clip.mp4", 1024).getPath() + "?duration=20000";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mApp, Uri.parse(path), null),
                new ShadowMediaPlayer.MediaInfo(20000, 0));
        TextureVideoViewImpl view = newTextureView(1);
        view.setVideoSource(new MediaSource(path));
        view.start();
        // Robolectric never creates the texture, so the callback is called directly with a 320x240
        // one; playing is awaited only after that.
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        waitFor(() -> view.isPlaying(), 5000);
        view.seekTo(5000);

        // The switch to the system player runs on the looper, hence idle(); the position must come
        // back at or beyond the 5000 ms seek.
        assertTrue(view.switchDecoder(2));
        idle();
        assertEquals(2, view.getDecoderType());
        assertTrue(mEvents.contains("decoder 2"));
        assertTrue("" + view.getCurrentPosition(), view.getCurrentPosition() >= 5000);

        // The new soft core has to prepare again before it plays, so this waits on isPlaying, not
        // idle.
        assertTrue(view.switchDecoder(1));
        waitFor(() -> view.isPlaying(), 5000);
        assertEquals(1, view.getDecoderType());
        assertTrue(view.getCurrentPosition() >= 5000);
    }

    @Test
    public void suspendKeepsLecAndReopensSystemPlayer() throws Exception {
        initCmf("");
        String path = newFile("clip.mp4", 1024).getPath();
        VideoViewImpl lec = playInView(new MediaSource(path + "?duration=20000"), 1);
        waitFor(() -> mEvents.contains("info 3"), 5000);
        // The view's mMediaPlayer field is read so that its identity can be compared across
        // suspend and resume.
        Object player = getField(lec, "mMediaPlayer");
        lec.suspend();
        assertFalse(lec.isPlaying());
        lec.resume();
        // The soft player survives a suspend: the same object comes back after resume, and it
        // plays again.
        assertSame(player, getField(lec, "mMediaPlayer"));
        assertTrue(lec.isPlaying());

        // The system player cannot suspend: it is released and opened again where it was.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(20000, 0);
        // The shadow sends info 3 at 10 ms, which the LEC core sends by itself.
        info.scheduleInfoAtOffset(10, 3, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mApp, Uri.parse(path), null), info);
        VideoViewImpl system = playInView(new MediaSource(path), 2);
        // Three seconds of clock carry playback to about 3000 ms, the position checked after
        // reopening.
        idleFor(3000);
        // Two levels down: the view's MediaPlayerImpl, then the android.media.MediaPlayer inside
        // it.
        android.media.MediaPlayer before = (android.media.MediaPlayer) getField(getField(system, "mMediaPlayer"), "mMediaPlayer");
        system.suspend();
        // State END shows that suspend released the platform player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(before).getState());
        system.resume();
        idle();
        assertNotSame(before, getField(getField(system, "mMediaPlayer"), "mMediaPlayer"));
        assertTrue(system.isPlaying());
        // The reopened player must be a new object, playing, and back at the 3000 ms reached
        // before.
        assertTrue(system.getCurrentPosition() >= 3000);
    }

    @Test
    public void tuningReachesTheCore() throws Exception {
        initCmf("");
        newServerMedia("clip.mp4", 512 * 1024);
        // Type 1 creates the LecPlayerImpl core at construction, so its parameters can be read
        // before any data source is set.
        MediaPlayerImpl player = new MediaPlayerImpl(1);
        // The core starts with the high watermark first.
        assertEquals(3000, ((LecPlayerImpl) getField(player, "mMediaPlayer"))
                .getParameter(LecPlayerImpl.PARAMETER_CACHE_WATERMARK_MS));
        player.setCachePreSize(1200);
        player.setCacheMaxSize(40000);
        // Of the two watermark values only the first, 4000, is read back under
        // PARAMETER_CACHE_WATERMARK_MS, just as the default 3000 was.
        player.setCacheWatermark(4000, 800);
        player.setMaxDelayTime(700);
        player.setRtspPreferTcp();
        player.setLogLevel(3);
        player.setParameter(55, 7, 0);
        // The core is fetched again after the setters; each value must appear under its parameter,
        // and setParameter(55, 7, 0) shows that a raw key passes through as given.
        LecPlayerImpl core = (LecPlayerImpl) getField(player, "mMediaPlayer");
        assertEquals(1200, core.getParameter(LecPlayerImpl.PARAMETER_CACHE_PRE_MS));
        assertEquals(40000, core.getParameter(LecPlayerImpl.PARAMETER_CACHE_MAX_MS));
        assertEquals(4000, core.getParameter(LecPlayerImpl.PARAMETER_CACHE_WATERMARK_MS));
        assertEquals(700, core.getParameter(LecPlayerImpl.PARAMETER_MAX_DELAY_MS));
        assertEquals(1, core.getParameter(LecPlayerImpl.PARAMETER_RTSP_PREFER_TCP));
        assertEquals(3, core.getParameter(LecPlayerImpl.PARAMETER_LOG_LEVEL));
        assertEquals(7, core.getParameter(55));
        assertEquals("standin-1.0.0", CmfHelper.getInstance().getLecPlayerVersion());

        player.setOnPreparedListener(mp -> mp.toString());
        player.setDataSource(mApp, new MediaSource(serverUrl("/media/clip.mp4?width=640&height=360")), null, false);
        player.prepareAsync();
        player.start();
        // 25 frames per second and a nonzero download speed show the core both decoding and
        // counting bytes from the HTTP server.
        waitFor(() -> player.getFramesPerSecond() == 25 && player.getDownloadSpeed() > 0, 5000);
        player.release();
    }

    @Test
    public void longProgrammeReportsBufferPercentage() throws Exception {
        initCmf("");
        String path = newFile("clip.mp4", 1024).getPath();
        MediaPlayerImpl player = new MediaPlayerImpl(1);
        player.setOnPreparedListener(mp -> mEvents.add("prepared"));
        player.setOnBufferingUpdateListener((mp, percent) -> mEvents.add("buffer " + percent));
        // 7200000 ms is two hours, and the seek to 3600000 lands at the middle.
        player.setDataSource(mApp, new MediaSource(path + "?duration=7200000"), null, false);
        player.prepareAsync();
        waitFor(() -> mEvents.contains("prepared"), 5000);
        player.seekTo(3600000);

        // Called directly rather than left to a timer; for a local file the result must be 100,
        // both in the listener event and from getCachePercentage.
        player.detectBufferingUpdate();

        assertTrue(mEvents.toString(), mEvents.contains("buffer 100"));
        assertEquals(100, player.getCachePercentage());
        // The LEC decoder types do not apply to the system player.
        MediaPlayerImpl system = new MediaPlayerImpl(2);
        // On a type 2 player the request for type 1 is ignored.
        system.setDecoderType(1);
        assertEquals(2, system.getDecoderType());
        system.release();
        player.release();
    }

    @Test
    public void systemPlayerHandsOverToLecAndBack() throws Exception {
        initCmf("");
        // rtmp is not for the system player: LEC takes it, with the settings kept so far.
        MediaPlayerImpl player = new MediaPlayerImpl(2);
        // Registered before setDataSource so that the switch is recorded; mEvents must then hold
        // that one event and nothing else.
        player.setOnDecoderChangedListener(type -> mEvents.add("decoder " + type));
        // Set while still type 2, it must show up on the LEC core that takes over.
        player.setCachePreSize(1500);
        // prepare is never called here: setDataSource alone makes the switch for the rtmp scheme.
        player.setDataSource(mApp, new MediaSource("rtmp://127.0.0.1:1/live/stream"), null, false);
        assertEquals(1, player.getDecoderType());
        assertEquals("[decoder 1]", mEvents.toString());
        assertEquals(1500, ((LecPlayerImpl) getField(player, "mMediaPlayer"))
                .getParameter(LecPlayerImpl.PARAMETER_CACHE_PRE_MS));
        player.release();

        // A playlist LEC cannot play goes to the system player, on the same surface.
        File list = serverFile("media/list.m3u8");
        // A playlist with only its header and end tag, which the shadow can open through its 1000
        // ms MediaInfo.
        Files.write(list.toPath(), "#EXTM3U\n#EXT-X-ENDLIST\n".getBytes());
        String url = serverUrl("/media/list.m3u8");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mApp, Uri.parse(url), null),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayerImpl lec = new MediaPlayerImpl(1);
        // The holder is given before the data source, and after the hand-over the system player
        // must hold the same object.
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder();
        lec.setDisplay(holder);
        lec.setOnPreparedListener(mp -> mEvents.add("prepared"));
        // Event 12 carries the playlist text, which is checked verbatim below.
        lec.setPlayerExpandEventCallback((mp, what, arg) -> mEvents.add("expand " + what + " " + arg));
        lec.setDataSource(mApp, new MediaSource(url), null, false);
        lec.prepareAsync();
        // The hand-over to type 2 happens during prepare, so both conditions are awaited together.
        waitFor(() -> mEvents.contains("prepared") && lec.getDecoderType() == 2, 5000);
        assertTrue(mEvents.toString(), mEvents.contains("expand 12 #EXTM3U\n#EXT-X-ENDLIST\n"));
        assertSame(holder, getField(getField(lec, "mMediaPlayer"), "mSurfaceHolder"));
        lec.release();
    }

    @Test
    public void hardDecodingFeedsTheCodecWrapper() throws Exception {
        initCmf("");
        MediaPlayerImpl.sAllowUseLecHard = true;
        // 40 frames of Annex B data, with the parameter sets that hard decoding needs.
        String path = annexB("clip.h264", 40).getPath();
        VideoViewImpl view = playInView(new MediaSource(path + "?duration=2000&width=320&height=240"), 0);
        waitFor(() -> mEvents.contains("prepared"), 5000);
        resizeSurface(view, 320, 240);
        // The frames that gave a picture in the last second.
        waitFor(() -> view.getFramesPerSecond() > 0, 5000);
        waitFor(() -> mEvents.contains("completion"), 5000);

        // The "decoder start" log under the LecAndroidMediaCodec tag shows that the codec wrapper
        // was started.
        assertTrue(ShadowLog.getLogsForTag("LecAndroidMediaCodec").stream()
                .anyMatch(log -> "decoder start".equals(log.msg)));
        // No "trySoft 1" event means hard decoding never fell back.
        assertFalse(mEvents.toString(), mEvents.contains("trySoft 1"));
    }

    @Test
    public void hardDecodingWithoutParameterSetsTriesSoft() throws Exception {
        initCmf("");
        MediaPlayerImpl.sAllowUseLecHard = true;
        // Unlike annexB output, this file is not built with parameter sets, so hard decoding must
        // ask for soft.
        playInView(new MediaSource(newFile("clip.mp4", 8192).getPath() + "?duration=500"), 0);
        waitFor(() -> mEvents.contains("completion"), 5000);

        // The fallback must happen during play, before completion, not after it.
        assertTrue(mEvents.toString(), mEvents.indexOf("trySoft 1") >= 0
                && mEvents.indexOf("trySoft 1") < mEvents.indexOf("completion"));
    }

    @Test
    public void coreFollowsWhatItReads() throws Exception {
        initCmf("");
        // A slow source: a quarter of the body (500 ms of play), a stall, then the rest.
        byte[] body = new byte[40000];
        CountDownLatch stall = new CountDownLatch(1);
        // Port 0 picks a free port, with a backlog of 1 on loopback only.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                // The request is read, up to 4096 bytes, and dropped before the answer is written.
                socket.getInputStream().read(new byte[4096]);
                OutputStream out = socket.getOutputStream();
                // Content-Length announces the whole body, so the client waits for the rest
                // instead of taking the stall as the end.
                out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
                out.write(body, 0, body.length / 4);
                out.flush();
                // The server thread blocks here until the test releases the stall.
                stall.await();
                out.write(body, body.length / 4, body.length - body.length / 4);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        TextureVideoViewImpl view = newTextureView(1);
        view.setOnInfoListener((mp, what, extra) -> mEvents.add("info " + what));
        view.setOnDownloadFinishedListener(() -> mEvents.add("downloaded"));
        view.setOnCompletionListener(mp -> mEvents.add("completion"));
        // Looping is on, so completion must never fire, as checked at the end.
        view.setLooping(true);
        view.setVideoSource(new MediaSource("http://127.0.0.1:" + server.getLocalPort()
                + "/clip.mp4?duration=2000&rotate=180"));
        view.start();
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);

        // Info 701 is the platform's buffering-start code; the position lies between the 500 ms
        // delivered and 800 ms.
        waitFor(() -> mEvents.contains("info 701"), 5000);
        assertEquals(180f, view.getRotation(), 0);
        int held = view.getCurrentPosition();
        assertTrue("" + held, held >= 500 && held < 800);
        assertTrue(view.getCachePercentage() < 100);
        // During the stall the position holds and the download has not finished.
        Thread.sleep(200);
        assertEquals(held, view.getCurrentPosition());
        assertFalse(mEvents.contains("downloaded"));

        // Releasing the rest must bring info 702, the buffering-end code, and the downloaded
        // event.
        stall.countDown();
        waitFor(() -> mEvents.contains("info 702") && mEvents.contains("downloaded"), 5000);
        // Looping: at the end it plays on from 0.
        waitFor(() -> view.getCurrentPosition() > 1500, 5000);
        waitFor(() -> view.getCurrentPosition() < 1000, 5000);
        assertFalse(mEvents.contains("completion"));
        view.stopPlayback();
        server.close();
    }

    /**
     * An Annex B H.264 stream: an SPS, a PPS, then an IDR slice and P slices of filler bytes.
     */
    private File annexB(String name, int frames) throws IOException {
        // Each frame is a four-byte start code, a header byte that differs for the first frame,
        // then 400 filler bytes: 40 frames give 40 * 405 = 16200 bytes after the 20 bytes of
        // parameter sets.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x1e, (byte) 0xda, 0x05, 0x07, (byte) 0xe4});
        out.write(new byte[]{0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80});
        byte[] filler = new byte[400];
        Arrays.fill(filler, (byte) 0x5a);
        for (int i = 0; i < frames; i++) {
            out.write(new byte[]{0, 0, 0, 1, (byte) (i == 0 ? 0x65 : 0x41)});
            out.write(filler);
        }
        File file = new File(mTemp.getRoot(), name);
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    /**
     * The view gets a parent from newContainer, and its decoder and error events go to mEvents as
     * "decoder N" and "error what extra"; callers add any other listeners.
     */
    private TextureVideoViewImpl newTextureView(int decoderType) {
        FrameLayout container = newContainer();
        TextureVideoViewImpl view = new TextureVideoViewImpl(container.getContext(), decoderType, 0);
        container.addView(view);
        view.setOnDecoderChangedListener(type -> mEvents.add("decoder " + type));
        view.setOnErrorListener((mp, what, extra) -> mEvents.add("error " + what + " " + extra));
        return view;
    }
}
