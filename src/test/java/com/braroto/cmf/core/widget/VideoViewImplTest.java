package com.braroto.cmf.core.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.widget.FrameLayout;

import com.braroto.cmf.CmfHelper;
import com.braroto.cmf.CmfTestBase;
import com.braroto.cmf.MediaPlayer;
import com.braroto.cmf.MediaSource;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoViewImplTest extends CmfTestBase {

    private final List<String> mEvents = new ArrayList<String>();

    @Test
    public void playsLocalFileWithSystemDecoder() throws Exception {
        CmfHelper.init(mApp, "app_id=1");
        File media = newFile("clip.mp4", 1024);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mApp, Uri.parse(media.getPath()), null),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        FrameLayout container = newContainer();
        VideoViewImpl view = new VideoViewImpl(container.getContext(), 2, 0);
        container.addView(view);
        listen(view);

        view.setVideoSource(new MediaSource(media.getPath()));
        view.start();
        createSurface(view, 0, 0);
        idle();

        assertTrue(mEvents.toString(), mEvents.contains("prepared"));
        assertEquals(3000, view.getDuration());
        assertTrue(view.isPlaying());
        view.seekTo(1000);
        idle();
        assertTrue(mEvents.contains("seekComplete"));
        assertEquals(1000, view.getCurrentPosition());
        view.pause();
        assertFalse(view.isPlaying());
        view.start();
        assertTrue(view.isPlaying());
        idleFor(2500);
        assertTrue(mEvents.toString(), mEvents.contains("completion"));
        view.stopPlayback();
    }

    private void listen(VideoViewImpl view) {
        view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mEvents.add("prepared");
            }
        });
        view.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                mEvents.add("seekComplete");
            }
        });
        view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mEvents.add("completion");
            }
        });
        view.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, String extra) {
                mEvents.add("error " + what + " " + extra);
                return true;
            }
        });
    }
}
