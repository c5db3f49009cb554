/*
 * Plays media in TextureVideoViewImpl against Robolectric's ShadowMediaPlayer. The view is added
 * to a container, given a source and started, and only then handed a SurfaceTexture through
 * onSurfaceTextureAvailable. After that, idle time drives prepare, seek and completion. The first
 * test registers media info for a local file and follows the listener events up to stopPlayback;
 * the second passes duration and size in the query and checks the reported width.
 */
package com.braroto.cmf.core.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.widget.FrameLayout;

import com.braroto.cmf.CmfTestBase;
import com.braroto.cmf.MediaSource;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

public class TextureVideoViewImplTest extends CmfTestBase {

    @Test
    public void playsLocalFileWithSystemDecoder() throws Exception {
        initCmf("");
        File media = newFile("clip.mp4", 1024);
        // ShadowMediaPlayer needs media info registered for the exact data source: here 3000 ms
        // long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mApp, Uri.parse(media.getPath()), null),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        FrameLayout container = newContainer();
        TextureVideoViewImpl view = new TextureVideoViewImpl(container.getContext(), 2, 0);
        container.addView(view);
        view.setOnPreparedListener(mp -> mEvents.add("prepared"));
        view.setOnSeekCompleteListener(mp -> mEvents.add("seekComplete"));
        view.setOnCompletionListener(mp -> mEvents.add("completion"));

        view.setVideoSource(new MediaSource(media.getPath()));
        view.start();
        // The surface arrives after start, so a start issued before the surface must still lead to
        // playing.
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        idle();

        assertEquals("[prepared]", mEvents.toString());
        assertEquals(3000, view.getDuration());
        assertTrue(view.isPlaying());
        view.seekTo(1000);
        idle();
        assertEquals(1000, view.getCurrentPosition());
        view.pause();
        assertFalse(view.isPlaying());
        view.start();
        assertTrue(view.isPlaying());
        // 2500 ms from position 1000 runs past the 3000 ms end, which fires completion.
        idleFor(2500);
        assertEquals("[prepared, seekComplete, completion]", mEvents.toString());

        // Reads the view's private mMediaPlayer and, inside it, the Android MediaPlayer, to check
        // its shadow state after stopPlayback.
        android.media.MediaPlayer player = (android.media.MediaPlayer) getField(getField(view, "mMediaPlayer"),
                "mMediaPlayer");
        view.stopPlayback();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void sizedVideoStartsOnTheViewSurface() throws Exception {
        initCmf("");
        String path = newFile("clip.mp4", 1024).getPath();
        FrameLayout container = newContainer();
        TextureVideoViewImpl view = new TextureVideoViewImpl(container.getContext(), 1, 0);
        container.addView(view);
        view.setOnPreparedListener(mp -> mEvents.add("prepared"));

        // No media info is registered for this source; duration and size come only from the query,
        // and the test expects a width of 854.
        view.setVideoSource(new MediaSource(path + "?duration=5000&width=854&height=480"));
        view.start();
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);

        waitFor(() -> view.isPlaying(), 5000);
        assertEquals(854, view.getVideoWidth());
    }
}
