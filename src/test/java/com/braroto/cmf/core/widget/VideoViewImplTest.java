/*
 * Drives VideoViewImpl through ShadowMediaPlayer, with listen recording every callback into
 * mEvents as short strings. newMedia registers media info for a file path both bare and with a
 * duration query. playWithController builds the view with the default controller under a lowered
 * SDK_INT. The tests cover system-decoder playback, the controller's labels, icons and clicks, a
 * single toggle per play/pause key pair, letterbox measuring and the error for an empty source.
 */
package com.braroto.cmf.core.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.braroto.cmf.CmfTestBase;
import com.braroto.cmf.MediaPlayer;
import com.braroto.cmf.MediaSource;
import com.braroto.cmf.core.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

public class VideoViewImplTest extends CmfTestBase {

    @Test
    public void playsLocalFileWithSystemDecoder() throws Exception {
        initCmf("");
        File media = newMedia("clip.mp4", 3000);
        FrameLayout container = newContainer();
        VideoViewImpl view = new VideoViewImpl(container.getContext(), 2, 0);
        container.addView(view);
        listen(view);

        view.setVideoSource(new MediaSource(media.getPath()));
        view.start();
        // The surface is created after start, as in the texture view test, so start must wait for
        // it.
        createSurface(view, 0, 0);
        idle();

        assertEquals("[prepared]", mEvents.toString());
        assertEquals(3000, view.getDuration());
        assertTrue(view.isPlaying());
        view.seekTo(1000);
        idle();
        assertEquals("[prepared, seekComplete]", mEvents.toString());
        assertEquals(1000, view.getCurrentPosition());
        view.pause();
        assertFalse(view.isPlaying());
        view.start();
        assertTrue(view.isPlaying());
        idleFor(2500);
        assertEquals("[prepared, seekComplete, completion]", mEvents.toString());

        android.media.MediaPlayer player = systemPlayer(view);
        view.stopPlayback();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void defaultControllerShowsStateAndControlsPlayback() throws Exception {
        initCmf("");
        // 65000 ms is shown as 01:05 in time_total.
        VideoViewImpl view = playWithController(newMedia("clip.mp4", 65000).getPath() + "?duration=65000", 1);
        waitFor(() -> view.isPlaying(), 5000);
        // Child 1 of the container is taken as the controller, added after the view at index 0.
        View controller = ((ViewGroup) view.getParent()).getChildAt(1);
        ImageButton playPause = find(controller, "play_pause");
        Button decoder = find(controller, "change_decoder");
        Button display = find(controller, "change_display");
        assertEquals("LEC软解", decoder.getText().toString());
        // One second of idle time lets the controller refresh its icon and times.
        idleFor(1000);
        assertEquals(R.drawable.mediacontroller_pause, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        assertEquals("01:05", this.<TextView>find(controller, "time_total").getText().toString());
        assertTrue(this.<TextView>find(controller, "time_current").getText().toString().startsWith("00:0"));

        playPause.performClick();
        assertFalse(view.isPlaying());
        assertEquals(R.drawable.mediacontroller_play, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        playPause.performClick();
        assertTrue(view.isPlaying());

        // One click on the display button moves to mode 1 and changes its label.
        display.performClick();
        assertEquals(1, view.getDisplayMode());
        assertEquals("比例缩放", display.getText().toString());

        // Switching the decoder from type 1 to 2 needs 200 ms of idle time before the type, label
        // and decoder event are checked.
        decoder.performClick();
        idleFor(200);
        assertEquals(2, view.getDecoderType());
        assertEquals("系统硬解", decoder.getText().toString());
        assertTrue(mEvents.toString(), mEvents.contains("decoder 2"));
    }

    @Test
    public void playPauseKeyTogglesOnce() throws Exception {
        initCmf("");
        VideoViewImpl view = playWithController(newMedia("clip.mp4", 3000).getPath(), 2);
        idle();
        View controller = ((ViewGroup) view.getParent()).getChildAt(1);

        controller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        controller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));

        assertFalse(view.isPlaying());
    }

    @Test
    public void displayModeZeroLetterboxes() throws Exception {
        initCmf("");
        String path = newFile("clip.mp4", 1024).getPath();
        VideoViewImpl view = playInView(new MediaSource(path + "?duration=5000&width=854&height=480"), 1);
        waitFor(() -> mEvents.contains("prepared"), 5000);

        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));

        // An 854x480 video measured into exactly 1080x1920 fills the width; the height is
        // 480*1080/854 = 518400/854, which integer division makes 607.
        assertEquals(1080, view.getMeasuredWidth());
        assertEquals(480 * 1080 / 854, view.getMeasuredHeight());
    }

    @Test
    public void emptySourceGivesError() throws Exception {
        initCmf("");
        FrameLayout container = newContainer();
        VideoViewImpl view = new VideoViewImpl(container.getContext(), 2, 0);
        container.addView(view);
        listen(view);

        // An empty source gives exactly one error, with what equal to 1, and no playback.
        view.setVideoSource(new MediaSource(""));
        idle();

        assertEquals(1, mEvents.size());
        assertTrue(mEvents.get(0), mEvents.get(0).startsWith("error 1 "));
        assertFalse(view.isPlaying());
    }

    /**
     * A media file that the system decoder plays for durationMs, also with a query.
     */
    private File newMedia(String name, int durationMs) throws Exception {
        File media = newFile(name, 1024);
        // Both the bare path and the path with ?duration= are registered, so whichever form
        // reaches the system player finds its info.
        for (String source : new String[]{media.getPath(), media.getPath() + "?duration=" + durationMs}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mApp, Uri.parse(source), null),
                    new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        }
        return media;
    }

    /**
     * Plays the source in a VideoViewImpl with the default controller, which exists below Android 6.
     */
    private VideoViewImpl playWithController(String source, int decoderType) {
        FrameLayout container = newContainer();
        VideoViewImpl view = new VideoViewImpl(container.getContext(), decoderType, 0);
        container.addView(view);
        listen(view);
        // SDK_INT is lowered only around useDefaultControlView, and the finally block sets it back
        // even if that call throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            view.useDefaultControlView(true);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        view.setVideoSource(new MediaSource(source));
        view.start();
        createSurface(view, 0, 0);
        return view;
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T find(View root, String id) {
        // Looks the id up by name in the app's resources and asserts the view exists, so a missing
        // id fails with its name.
        T view = (T) root.findViewById(mApp.getResources().getIdentifier(id, "id", mApp.getPackageName()));
        assertNotNull(id, view);
        return view;
    }

    private static android.media.MediaPlayer systemPlayer(VideoViewImpl view) throws Exception {
        // Reads the private mMediaPlayer of the view and then that wrapper's own mMediaPlayer,
        // which is the Android player.
        return (android.media.MediaPlayer) getField(getField(view, "mMediaPlayer"), "mMediaPlayer");
    }

    private void listen(VideoViewImpl view) {
        view.setOnPreparedListener(mp -> mEvents.add("prepared"));
        view.setOnSeekCompleteListener(mp -> mEvents.add("seekComplete"));
        view.setOnCompletionListener(mp -> mEvents.add("completion"));
        view.setOnDecoderChangedListener(type -> mEvents.add("decoder " + type));
        // Returning true marks the error handled; the test then expects no further events.
        view.setOnErrorListener((mp, what, extra) -> {
            mEvents.add("error " + what + " " + extra);
            return true;
        });
    }
}
