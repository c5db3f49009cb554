/*
 * Reads the playback choices from the launching intent, starts the library with start parameters
 * built from the server extra, and builds the chosen video view with every listener attached in
 * onCreate. The source is not given to the view there: play() runs only when the start listener
 * reports the CDE start, and it sets the source, starts playback and begins a once-a-second
 * position print through mHandler. Completion and error both stop that print loop and finish the
 * activity, and onDestroy removes it again before stopping the helper. mView, mMediaSource and
 * mHandler are the state these callbacks share.
 */
package com.braroto.cmf.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.FrameLayout;

import com.braroto.cmf.CmfHelper;
import com.braroto.cmf.MediaPlayer;
import com.braroto.cmf.MediaSource;
import com.braroto.cmf.core.widget.MediaController;
import com.braroto.cmf.core.widget.TextureVideoViewImpl;
import com.braroto.cmf.core.widget.VideoViewImpl;

/**
 * An app's use of the library: start it against the maker's services (here the stand-in server),
 * then, once the CDE has started, play one source in a video view with the default controller,
 * printing every event and the position once a second.
 *
 * Intent extras: "source" (path or URL), "decoder" (0 LEC hard, 1 LEC soft, 2 system), "texture"
 * (TextureVideoViewImpl instead of VideoViewImpl), "transfer" (play through the local CDE) and
 * "server" (host:port of the services).
 */
public class ExampleActivity extends Activity {

    /**
     * Created while the activity is constructed on the main thread, so mPrintPosition runs on the
     * main looper, the same thread that touches the view.
     */
    private final Handler mHandler = new Handler();
    /**
     * Typed as the controller interface so that the position printing and start() work for either
     * view kind; play() casts back to the concrete class to set the source. Assigned only in
     * onCreate.
     */
    private MediaController.MediaPlayerControl mView;
    private MediaSource mMediaSource;

    /**
     * Reposts itself every 1000 ms, so it runs until removeCallbacks is called on completion, on
     * error or in onDestroy.
     */
    private final Runnable mPrintPosition = new Runnable() {
        @Override
        public void run() {
            print("position " + mView.getCurrentPosition() + " / " + mView.getDuration() + " ms");
            mHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String source = getIntent().getStringExtra("source");
        // Defaults to 2, the system player in the MediaPlayer decoder numbering.
        int decoder = getIntent().getIntExtra("decoder", 2);
        boolean texture = getIntent().getBooleanExtra("texture", false);
        boolean transfer = getIntent().getBooleanExtra("transfer", false);

        CmfHelper.init(this, "app_id=example&port=0&root_domain=" + getIntent().getStringExtra("server"));
        // Registered before start() so that the listener is already in place when the start
        // results are reported.
        CmfHelper.getInstance().setOnStartStatusChangeListener(new CmfHelper.OnStartStatusChangeListener() {
            @Override
            public void onLinkShellStartComplete(int status) {
                print("LinkShell started, status " + status);
            }

            @Override
            public void onCdeStartComplete(int status) {
                print("CDE started, status " + status);
                // Playback is attempted whatever the reported status, including a negative one.
                play();
            }

            @Override
            public void onMediaServiceDisconnected() {
                print("media service disconnected");
            }
        });
        CmfHelper.getInstance().start();

        // A bare FrameLayout holds the single video view that the host later finds by walking the
        // window.
        FrameLayout content = new FrameLayout(this);
        setContentView(content);
        // Built here but handed to the view only in play(), after the CDE has started.
        mMediaSource = new MediaSource(source);
        mMediaSource.setNeedTransfer(transfer);
        print("playing " + source + " with decoder " + decoder + (texture ? " in a TextureView" : " in a SurfaceView")
                + (transfer ? " through the CDE" : ""));
        // Both branches do the same thing and attach the same listener fields; they differ only in
        // the concrete view class.
        if (texture) {
            TextureVideoViewImpl view = new TextureVideoViewImpl(this, decoder, 0);
            content.addView(view);
            view.useDefaultControlView(false);
            view.setOnPreparedListener(mPreparedListener);
            view.setOnInfoListener(mInfoListener);
            view.setOnBufferingUpdateListener(mBufferingUpdateListener);
            view.setOnCompletionListener(mCompletionListener);
            view.setOnErrorListener(mErrorListener);
            view.setOnDecoderChangedListener(mDecoderChangedListener);
            view.setOnTrySoftDecoderListener(mTrySoftDecoderListener);
            mView = view;
        } else {
            VideoViewImpl view = new VideoViewImpl(this, decoder, 0);
            content.addView(view);
            view.useDefaultControlView(false);
            view.setOnPreparedListener(mPreparedListener);
            view.setOnInfoListener(mInfoListener);
            view.setOnBufferingUpdateListener(mBufferingUpdateListener);
            view.setOnCompletionListener(mCompletionListener);
            view.setOnErrorListener(mErrorListener);
            view.setOnDecoderChangedListener(mDecoderChangedListener);
            view.setOnTrySoftDecoderListener(mTrySoftDecoderListener);
            mView = view;
        }
    }

    /**
     * setVideoSource is not part of MediaPlayerControl, so the view's concrete class decides the
     * cast. The first position line comes one second after start().
     */
    private void play() {
        if (mView instanceof TextureVideoViewImpl) {
            ((TextureVideoViewImpl) mView).setVideoSource(mMediaSource);
        } else {
            ((VideoViewImpl) mView).setVideoSource(mMediaSource);
        }
        mView.start();
        mHandler.postDelayed(mPrintPosition, 1000);
    }

    @Override
    protected void onDestroy() {
        // The pending print is removed first, so the runnable cannot read the view after the
        // activity is gone.
        mHandler.removeCallbacks(mPrintPosition);
        CmfHelper.getInstance().stop();
        super.onDestroy();
    }

    /**
     * The listener fields are set when the activity is constructed, before onCreate runs, so they
     * are never null when onCreate registers them, even though they are declared below it.
     */
    private final MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            print("prepared, duration " + mView.getDuration() + " ms, video size " + mp.getVideoWidth() + "x"
                    + mp.getVideoHeight());
        }
    };

    private final MediaPlayer.OnInfoListener mInfoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, long extra) {
            print("info " + what + " (" + extra + ")");
            return false;
        }
    };

    private final MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener =
            new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    print("buffering " + percent + "%");
                }
            };

    private final MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            print("completion");
            // The loop is stopped before finish() so that no position line follows the completion
            // line.
            mHandler.removeCallbacks(mPrintPosition);
            finish();
        }
    };

    private final MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, String extra) {
            // The source is read from the intent again rather than from mMediaSource.
            print("error: cannot play " + getIntent().getStringExtra("source") + " (what " + what + ", " + extra + ")");
            mHandler.removeCallbacks(mPrintPosition);
            finish();
            return true;
        }
    };

    private final MediaPlayer.OnDecoderChangedListener mDecoderChangedListener =
            new MediaPlayer.OnDecoderChangedListener() {
                @Override
                public void onDecoderChanged(int decoderType) {
                    print("decoder changed to " + decoderType);
                }
            };

    private final MediaPlayer.OnTrySoftDecoderListener mTrySoftDecoderListener =
            new MediaPlayer.OnTrySoftDecoderListener() {
                @Override
                public void onTrySoftDecoder(int decoderType) {
                    // decoderType is the decoder that is now being tried.
                    print("hard decoding not possible, trying decoder " + decoderType);
                }
            };

    /**
     * Writes to standard output with a fixed prefix, so these lines can be picked out of the
     * host's output.
     */
    private static void print(String line) {
        System.out.println("[example] " + line);
    }
}
