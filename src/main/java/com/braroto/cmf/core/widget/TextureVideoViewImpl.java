/*
 * A TextureView-based video view that creates one MediaPlayerImpl for each opened source. It
 * tracks the state the player is in and the state the caller asked for, and drives an optional
 * MediaController overlay. setVideoSource, switchVideoSource, switchDecoder and resume store what
 * is needed and call openVideo. openVideo builds a player only once both a source and a Surface
 * exist, and onSurfaceTextureAvailable calls it again, so source and surface may arrive in either
 * order. Player callbacks pass through private listener fields that update state and the
 * controller, then forward to the listeners the caller registered. start, pause and seekTo act at
 * once in a playback state; otherwise they record a target state or a pending seek, which
 * onPrepared later applies.
 */
package com.braroto.cmf.core.widget;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewGroup;

import com.braroto.cmf.MediaPlayer;
import com.braroto.cmf.MediaPlayer.OnBufferingUpdateListener;
import com.braroto.cmf.MediaPlayer.OnCompletionListener;
import com.braroto.cmf.MediaPlayer.OnDecoderChangedListener;
import com.braroto.cmf.MediaPlayer.OnDownloadFinishedListener;
import com.braroto.cmf.MediaPlayer.OnErrorListener;
import com.braroto.cmf.MediaPlayer.OnInfoListener;
import com.braroto.cmf.MediaPlayer.OnLoadingStartListener;
import com.braroto.cmf.MediaPlayer.OnOverloadProtectedListener;
import com.braroto.cmf.MediaPlayer.OnPreparedListener;
import com.braroto.cmf.MediaPlayer.OnSeekCompleteListener;
import com.braroto.cmf.MediaPlayer.OnTrySoftDecoderListener;
import com.braroto.cmf.MediaPlayer.OnVideoRotateListener;
import com.braroto.cmf.MediaPlayer.OnVideoSizeChangedListener;
import com.braroto.cmf.MediaSource;
import com.braroto.cmf.TextureVideoView;
import com.braroto.cmf.core.media.MediaManager;
import com.braroto.cmf.core.media.MediaPlayerImpl;
import com.braroto.cmf.utils.Logger;
import com.braroto.cmf.utils.StringUtils;

import java.util.List;
import java.util.Map;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class TextureVideoViewImpl extends TextureVideoView
        implements MediaController.MediaPlayerControl {

    /**
     * mCurrentState takes these values. ERROR, IDLE and PREPARING make isInPlaybackState false,
     * and every other state lets calls reach the player. SUSPEND, RESUME and SUSPEND_UNSUPPORTED
     * are used only by suspend, resume and the surface callbacks.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;
    private static final int STATE_SUSPEND = 6;
    private static final int STATE_RESUME = 7;
    private static final int STATE_SUSPEND_UNSUPPORTED = 8;

    /**
     * Texts for the dialog that the internal error listener shows when no caller listener handles
     * an error.
     */
    private static final String ERROR_TITLE = "Cannot play video";
    private static final String ERROR_INFO_1 = "Sorry, this video is not valid for streaming to device.";
    private static final String ERROR_INFO_2 = "Sorry, this video cannot be played.";
    private static final String ERROR_BUTTON = "OK";

    /**
     * mCurrentState follows what the player has reached. mTargetState records what the caller last
     * asked for, so onPrepared can apply a start that was requested before the player was ready.
     */
    private int mCurrentState = STATE_IDLE;
    private int mTargetState = STATE_IDLE;

    /**
     * Created in onSurfaceTextureAvailable and released and nulled in onSurfaceTextureDestroyed.
     * openVideo does nothing while it is null.
     */
    private Surface mSurface;

    /**
     * Recorded by the surface callbacks. In this class they are read only for logging.
     */
    private int mSurfaceWidth;
    private int mSurfaceHeight;

    /**
     * Read from the player and 0 until it reports a size. onMeasure applies the display mode only
     * when both are positive.
     */
    private int mVideoWidth;
    private int mVideoHeight;

    private MediaSource mMediaSource;
    private Map<String, String> mHeaders;
    private MediaController mMediaController;
    private MediaPlayerImpl mMediaPlayer;

    /**
     * 0 means no session is known yet. The first player's session id is kept and set on every
     * later player, so successive players share one audio session.
     */
    private int mAudioSession;
    private int mCurrentBufferPercentage;
    /**
     * Position in milliseconds stored by seekTo outside a playback state. onPrepared and the
     * surface-size callback apply it. A seek that runs clears it, and every source or decoder
     * change clears it.
     */
    private int mSeekWhenPrepared;

    private OnLoadingStartListener mOnLoadingStartListener;
    private OnPreparedListener mOnPreparedListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnSeekCompleteListener mOnSeekCompleteListener;
    private OnCompletionListener mOnCompletionListener;
    private OnInfoListener mOnInfoListener;
    private OnErrorListener mOnErrorListener;
    private OnDecoderChangedListener mOnDecoderChangedListener;
    private OnTrySoftDecoderListener mOnTrySoftDecoderListener;
    private OnDownloadFinishedListener mOnDownloadFinishedListener;
    private OnOverloadProtectedListener mOnOverloadProtectedListener;

    /**
     * Kept here so that openVideo applies it to each new player, not only to the current one.
     */
    private boolean mLooping;

    /**
     * mDisplayMode is clamped to 0..5 and picks the sizing rule in onMeasure. mDecoderType is
     * clamped to 0..2 and passed to each new MediaPlayerImpl.
     */
    private int mDisplayMode;
    private int mDecoderType;

    /**
     * NOTE: We save the view's id to track down potential LogCat issues.
     */
    private String mViewId;

    /**
     * NOTE: We need save the task's id to reset decoder.
     */
    private String mTaskId;

    /**
     * mVideoRenderingStarted is cleared by each openVideo and set by the rendering-start info.
     * suspend does nothing until it is set. mNeedRestoreAlpha marks that resetRotation hid the
     * view.
     */
    private boolean mVideoRenderingStarted;
    private boolean mNeedRestoreAlpha;

    /**
     * The state before a successful suspend, restored as both current and target state by a
     * successful resume.
     */
    private int mStateWhenSuspended;

    /**
     * mDegree holds the negated rotation from the rotate listener, and -1 means no rotation is
     * applied. The scale fields hold the view scale saved before a quarter-turn rotation, and -1
     * means nothing was saved.
     */
    private int mDegree;
    private float mSavedScaleX = -1;
    private float mSavedScaleY = -1;

    /**
     * Used only when the default controller is created; mLayoutParams is passed each time the
     * controller is added to this view's parent.
     */
    private boolean mAlwaysShow;
    private ViewGroup.LayoutParams mLayoutParams;

    /**
     * Cached duration in milliseconds; -1 means unknown. openVideo resets it and getDuration fills
     * it.
     */
    private int mDuration;

    /**
     * Passed to setDataSource. Only switchVideoSource sets it to true; every other reopen path
     * sets it to false.
     */
    private boolean mSwitchSource;

    private final OnLoadingStartListener mLoadingStartListener
            = new OnLoadingStartListener() {

        // Forwards the view's current player field rather than the callback argument, as most
        // forwarding listeners here do.
        @Override
        public void onLoadingStart(MediaPlayer mp) {
            if (mOnLoadingStartListener != null) {
                mOnLoadingStartListener.onLoadingStart(mMediaPlayer);
            }
        }
    };

    private final OnVideoSizeChangedListener mVideoSizeChangedListener
            = new OnVideoSizeChangedListener() {

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            // The size is read from the player, not from the callback arguments. A layout is
            // requested only when both are non-zero, so onMeasure never divides by a zero video
            // size.
            mVideoWidth = mp.getVideoWidth();
            mVideoHeight = mp.getVideoHeight();

            if (mVideoWidth != 0 && mVideoHeight != 0) {
                resetSize();
            }
        }
    };

    private final OnPreparedListener mPreparedListener
            = new OnPreparedListener() {

        // The state is set to PREPARED before seeking so that seekTo sees a playback state and
        // seeks the player instead of storing the position again. A TextureView's surface takes
        // the view's size, not the video's, so there is no resize to wait for: a pending start is
        // done here.
        @Override
        public void onPrepared(MediaPlayer mp) {
            mCurrentState = STATE_PREPARED;

            if (mMediaController != null) {
                mMediaController.setEnabled(true);
            }

            mVideoWidth = mp.getVideoWidth();
            mVideoHeight = mp.getVideoHeight();

            // The position is copied before seekTo, because seekTo clears mSeekWhenPrepared once
            // it seeks; the later controller check still needs to know whether a seek was pending.
            int seekToPosition = mSeekWhenPrepared;
            if (seekToPosition > 0) {
                seekTo(seekToPosition);
            }

            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mMediaPlayer);
            }

            // NOTE: Once the video size is known, explicitly update the view size here.
            if ((mVideoWidth != 0) && (mVideoHeight != 0)) {
                resetSize();

                // With a surface and a requested start, playback begins and the controller is
                // shown. When paused at a non-zero or restored position, the controller is shown
                // with an argument of 0 instead.
                if (mSurface != null) {
                    if (mTargetState == STATE_PLAYING) {
                        start();
                        if (mMediaController != null) {
                            mMediaController.showControllerView();
                        }
                    } else if (!isPlaying()
                            && ((seekToPosition != 0)
                            || (getCurrentPosition() > 0))) {
                        if (mMediaController != null) {
                            mMediaController.showControllerView(0);
                        }
                    }
                }
            } else if (mTargetState == STATE_PLAYING) {
                start();
            }
        }
    };

    private final OnBufferingUpdateListener mBufferingUpdateListener
            = new OnBufferingUpdateListener() {

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            // Stored so that getBufferPercentage can answer without asking the player.
            mCurrentBufferPercentage = percent;

            if (mMediaController != null) {
                mMediaController.updateBufferRate(percent);
            }

            if (mOnBufferingUpdateListener != null) {
                mOnBufferingUpdateListener.onBufferingUpdate(mMediaPlayer, percent);
            }
        }
    };

    private final OnSeekCompleteListener mSeekCompleteListener
            = new OnSeekCompleteListener() {

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            if (mOnSeekCompleteListener != null) {
                mOnSeekCompleteListener.onSeekComplete(mp);
            }
        }
    };

    private final OnCompletionListener mCompletionListener
            = new OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            // PLAYBACK_COMPLETED is not excluded by isInPlaybackState, so after completion start
            // and seekTo still reach the player and can replay the video.
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            mTargetState = STATE_PLAYBACK_COMPLETED;

            if (mMediaController != null) {
                mMediaController.hideBufferView();
            }

            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(mMediaPlayer);
            }
        }
    };

    private final OnInfoListener mInfoListener = new OnInfoListener() {

        @Override
        public boolean onInfo(MediaPlayer mp, int what, long extra) {
            // Buffering start shows the buffer view. Rendering start records the first frame and
            // undoes the alpha set by resetRotation. Code 703 passes extra to updateSpeed. Every
            // code is then forwarded, and true is returned whatever the caller's listener returns.
            switch (what) {
                case android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    if (mMediaController != null) {
                        mMediaController.showBufferView();
                    }
                    break;

                case android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    mVideoRenderingStarted = true;

                    if (mNeedRestoreAlpha) {
                        mNeedRestoreAlpha = false;
                        setAlpha(1.0F);
                    }
                    // falls through: rendering start also hides the buffer view
                case android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    if (mMediaController != null) {
                        mMediaController.hideBufferView();
                    }
                    break;

                case 703:
                    if (mMediaController != null) {
                        mMediaController.updateSpeed(extra);
                    }
                    break;

                default:
                    break;
            }

            if (mOnInfoListener != null) {
                mOnInfoListener.onInfo(mMediaPlayer, what, extra);
            }

            return true;
        }
    };

    private final OnErrorListener mErrorListener = new OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, String extra) {
            // Both states become ERROR, so isInPlaybackState turns false and a later start only
            // records the target until a new openVideo.
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;

            if (mMediaController != null) {
                mMediaController.hideBufferView();
            }

            /**
             * NOTE: If an error listener has been set, calls it first.
             * If it has not (or it has but it returns false),
             * try to show a error dialog if possible.
             */
            if ((mOnErrorListener == null)
                    || !mOnErrorListener.onError(mMediaPlayer, what, extra)) {
                // The dialog is shown only while the view is attached to a window, since a null
                // token means no window to show it in. Code 200 selects the first message and any
                // other code the second. The dialog cannot be cancelled, and its button reports
                // completion to the caller.
                if (getWindowToken() != null) {
                    String message = (what == 200)
                            ? ERROR_INFO_1 : ERROR_INFO_2;

                    new AlertDialog.Builder(getContext())
                            .setTitle(ERROR_TITLE)
                            .setMessage(message)
                            .setPositiveButton(ERROR_BUTTON,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                            if (mOnCompletionListener != null) {
                                                mOnCompletionListener
                                                        .onCompletion(mMediaPlayer);
                                            }
                                        }
                                    })
                            .setCancelable(false)
                            .show();
                }
            }

            return true;
        }
    };

    private final OnDecoderChangedListener mDecoderChangedListener
            = new OnDecoderChangedListener() {

        @Override
        public void onDecoderChanged(int decoder) {
            // Storing the type makes getDecoderType report it and makes the next openVideo use it.
            // switchDecoder also calls this listener directly after a manual change.
            mDecoderType = decoder;

            if (mMediaController != null) {
                mMediaController.updateDecoderName(decoder);
            }

            if (mOnDecoderChangedListener != null) {
                mOnDecoderChangedListener.onDecoderChanged(decoder);
            }
        }
    };

    private final OnTrySoftDecoderListener mTrySoftDecoderListener
            = new OnTrySoftDecoderListener() {

        @Override
        public void onTrySoftDecoder(int decoder) {
            // Unlike a decoder change, this only relabels the controller and forwards;
            // mDecoderType stays as it was.
            if (mMediaController != null) {
                mMediaController.updateDecoderName(decoder);
            }

            if (mOnTrySoftDecoderListener != null) {
                mOnTrySoftDecoderListener.onTrySoftDecoder(decoder);
            }
        }
    };

    private final OnDownloadFinishedListener mDownloadFinishedListener
            = new OnDownloadFinishedListener() {

        @Override
        public void onDownloadFinished() {
            if (mOnDownloadFinishedListener != null) {
                mOnDownloadFinishedListener.onDownloadFinished();
            }
        }
    };

    private final OnOverloadProtectedListener mOverloadProtectedListener
            = new OnOverloadProtectedListener() {

        @Override
        public boolean onOverloadProtected(int errorCode) {
            // With no caller listener the answer is true; otherwise the caller's answer is
            // returned to the player unchanged.
            boolean canSwitch = true;

            if (mOnOverloadProtectedListener != null) {
                canSwitch = mOnOverloadProtectedListener
                        .onOverloadProtected(errorCode);
            }

            return canSwitch;
        }
    };

    private final OnVideoRotateListener mVideoRotateListener
            = new OnVideoRotateListener() {

        @Override
        public void onVideoRotate(int degrees) {
            // For quarter turns the view is also scaled by height/width so the rotated picture
            // fits the unrotated box. For a 1080x608 view, scale = 608/1080 ≈ 0.563, and the
            // turned content becomes about 342 wide and 608 high.
            mDegree = -degrees;
            setRotation(degrees);

            if ((degrees == 90) || (degrees == 270)
                    || (degrees == -90) || (degrees == -270)) {
                mSavedScaleX = getScaleX();
                mSavedScaleY = getScaleY();
                float scale = (float) getHeight() / getWidth();

                setScaleX(scale);
                setScaleY(scale);
            }
        }
    };

    /**
     * decoder and display are clamped by init, and playback cannot begin until a source is set and
     * the surface becomes available.
     */
    public TextureVideoViewImpl(Context context, int decoder, int display) {
        super(context);
        init(decoder, display);
    }

    /**
     * The id joins a dashless random UUID and the current time in ms. Values outside the ranges
     * fall back to 0. The view registers itself for surface callbacks, and it takes focus so that
     * onKeyDown receives keys.
     */
    private void init(int decoder, int display) {
        // NOTE: We save the view's id to track down potential LogCat issues.
        mViewId = String.format("%s_%s",
                UUID.randomUUID().toString().replaceAll("-", ""),
                System.currentTimeMillis());
        Logger.i("view id(%s)", mViewId);

        if ((display < 0) || (display > 5)) {
            display = 0;
        }

        if ((decoder < 0) || (decoder > 2)) {
            decoder = 0;
        }
        mDecoderType = decoder;

        mDisplayMode = display;

        setSurfaceTextureListener(this);

        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize returns the spec size for AT_MOST and EXACTLY, and the video size only
        // for UNSPECIFIED, so width and height usually start as the box the parent offers.
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);

        if ((mVideoWidth > 0) && (mVideoHeight > 0)) {
            // Mode 0 only shrinks the height of a video wider than the box: a 1080x1920 box with
            // 1920x1080 video gives height 1080*1080/1920 = 607. Mode 1 fits the video inside the
            // box on both axes. Mode 2 and any other mode keep the default sizes.
            switch (mDisplayMode) {
                case 0: {
                    if ((mVideoWidth * height) > (mVideoHeight * width)) {
                        height = (mVideoHeight * width) / mVideoWidth;
                    }

                    break;
                }

                case 1: {
                    // Example for mode 1: a 1920x1080 box with 480x640 video has 480*1080 <
                    // 640*1920, so the width becomes 480*1080/640 = 810.
                    if ((mVideoWidth * height) > (mVideoHeight * width)) {
                        height = (mVideoHeight * width) / mVideoWidth;
                    } else if ((mVideoWidth * height)
                            < (mVideoHeight * width)) {
                        width = (mVideoWidth * height) / mVideoHeight;
                    }

                    break;
                }

                case 4: {
                    // 16:9
                    if (width * 9 < height * 16) {
                        height = width * 9 / 16;
                    } else if (width * 9 > height * 16) {
                        width = height * 16 / 9;
                    }

                    break;
                }

                case 5: {
                    // 4:3
                    if (width * 3 < height * 4) {
                        // Example: a 1080x1920 box gives 1080*3 < 1920*4, so the height becomes
                        // 1080*3/4 = 810.
                        height = width * 3 / 4;
                    } else if (width * 3 > height * 4) {
                        width = height * 4 / 3;
                    }

                    break;
                }

                case 3: {
                    // original video size
                    width = mVideoWidth;
                    height = mVideoHeight;
                    break;
                }

                default:
                    break;
            }
        }

        Logger.d("view id(%s), video size(%sx%s), surface size(%sx%s), measure size(%sx%s), default size(%sx%s)",
                mViewId, mVideoWidth, mVideoHeight, mSurfaceWidth, mSurfaceHeight, widthMeasureSpec, heightMeasureSpec, width, height);

        setMeasuredDimension(width, height);
    }

    /**
     * Does nothing on Android M and later. The controller is created only once, so later calls
     * change mAlwaysShow but not the existing controller. If no player exists yet, the attach here
     * does nothing and openVideo attaches it later.
     */
    public void useDefaultControlView(boolean alwaysShow) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mAlwaysShow = alwaysShow;

            if (mMediaController == null) {
                mMediaController = new MediaController(getContext());
                mLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                mMediaController.setMediaPlayer(this, mAlwaysShow);
                attachMediaController();
            }
        }
    }

    public void setLooping(boolean looping) {
        // Only a change is applied. The value is stored either way, so later players get it
        // through openVideo.
        if (mLooping != looping) {
            mLooping = looping;

            if (mMediaPlayer != null) {
                mMediaPlayer.setLooping(mLooping);
            }
        }
    }

    public void setVolume(float leftVolume, float rightVolume) {
        // The volume is not stored; a player created by a later openVideo does not receive it.
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(leftVolume, rightVolume);
        }
    }

    public void setVideoSource(MediaSource source, Map<String, String> headers) {
        // A null source or one with an empty source string stops playback and reports error code 1
        // through the internal error listener, which may show the dialog. The previous source
        // stays stored.
        if ((source == null)
                || StringUtils.isEmpty(source.getSource())) {
            stopPlayback();
            Logger.e("view id(%s), invalid MediaSource parameter.", mViewId);
            mErrorListener.onError(mMediaPlayer,
                    1,
                    "Invalid MediaSource parameter");

            return;
        }

        // The headers are kept for every later reopen of this source, including reopens from
        // switchVideoSource and switchDecoder.
        mMediaSource = source;
        mHeaders = headers;

        mSeekWhenPrepared = 0;
        mSwitchSource = false;

        openVideo();

        resetSize();
    }

    public void setVideoSource(MediaSource source) {
        setVideoSource(source, null);
    }

    /**
     * Keeps the previous headers and carries the playback position into the new source. With a
     * known duration the current player position is used, for example 42000 ms; otherwise any
     * pending seek is used. The source change itself clears the pending seek.
     */
    public void switchVideoSource(MediaSource source) {
        if ((source == null)
                || StringUtils.isEmpty(source.getSource())) {
            stopPlayback();
            Logger.e("view id(%s), invalid MediaSource parameter.", mViewId);
            mErrorListener.onError(mMediaPlayer,
                    1,
                    "Invalid MediaSource parameter");

            return;
        }

        if (getDuration() > 0) {
            source.setPlayPosition(mMediaPlayer.getCurrentPosition());
        } else if (mSeekWhenPrepared > 0) {
            source.setPlayPosition(mSeekWhenPrepared);
        }

        mMediaSource = source;

        mSeekWhenPrepared = 0;
        mSwitchSource = true;

        openVideo();

        // A layout is requested without a known new video size, so onMeasure runs again with the
        // old size until the size callback arrives.
        requestLayout();
        invalidate();
    }

    public void stopPlayback() {
        // Uses stop and release, while the internal release uses reset and release. The states
        // return to IDLE only when a player existed.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            mTargetState = STATE_IDLE;
        }
    }

    private void openVideo() {
        // Returning quietly here is what lets the source and the surface arrive in either order;
        // whichever comes second triggers the open.
        if ((mMediaSource == null) || (mSurface == null)) {
            return;
        }

        // NOTE: We don't want the music service still play when video start.
        Context context = getContext();
        Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", "pause");
        context.sendBroadcast(intent);

        // The old player is dropped, but the target state is kept, so a start requested before or
        // during the reopen still runs in onPrepared.
        release(false);

        try {
            mMediaPlayer = new MediaPlayerImpl(mDecoderType);
            mMediaPlayer.bindView(this);

            // The first player's session id is kept and set on every later player.
            if (mAudioSession != 0) {
                mMediaPlayer.setAudioSessionId(mAudioSession);
            } else {
                mAudioSession = mMediaPlayer.getAudioSessionId();
            }

            mVideoRenderingStarted = false;
            mMediaPlayer.setOnLoadingStartListener(mLoadingStartListener);
            mMediaPlayer.setOnVideoSizeChangedListener(mVideoSizeChangedListener);
            mMediaPlayer.setOnPreparedListener(mPreparedListener);

            mDuration = -1;

            mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
            mCurrentBufferPercentage = 0;
            mMediaPlayer.setOnSeekCompleteListener(mSeekCompleteListener);
            mMediaPlayer.setOnCompletionListener(mCompletionListener);
            mMediaPlayer.setOnInfoListener(mInfoListener);
            mMediaPlayer.setOnErrorListener(mErrorListener);
            mMediaPlayer.setOnDecoderChangedListener(mDecoderChangedListener);
            mMediaPlayer.setOnTrySoftDecoderListener(mTrySoftDecoderListener);
            mMediaPlayer
                    .setOnDownloadFinishedListener(mDownloadFinishedListener);
            mMediaPlayer
                    .setOnOverloadProtectedListener(mOverloadProtectedListener);
            mMediaPlayer.setOnVideoRotateListener(mVideoRotateListener);

            // Looping and the surface are applied to each new player, since they are not carried
            // over from the released one.
            mMediaPlayer.setLooping(mLooping);
            mMediaPlayer.setSurface(mSurface);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setScreenOnWhilePlaying(true);

            mMediaPlayer
                    .setDataSource(context, mMediaSource, mHeaders, mSwitchSource);
            // The task id is kept for the MediaManager lookup in switchDecoder and for logging.
            mTaskId = mMediaSource.getTaskId();

            // Undoes a rotation left from the previous source before preparing.
            resetRotation();

            mMediaPlayer.prepareAsync();

            // NOTE: We don't go into ready state until everything is setup.
            mCurrentState = STATE_PREPARING;

            attachMediaController();
        } catch (Exception e) {
            // Any failure during setup ends in the ERROR state and reports code 1 through the
            // internal error listener.
            Logger.w("view id(%s), task id(%s), unable to open content(%s)",
                    mViewId, mTaskId, mMediaSource.toString());
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            mErrorListener.onError(mMediaPlayer,
                    1,
                    "Illegal MediaPlayer state");
        }
    }

    /**
     * Requires both a player and a controller. During openVideo the state is PREPARING, so the
     * controller stays disabled until onPrepared enables it. Without a name, the last path segment
     * of the source URI is used; for a path /videos/clip.mp4 that is clip.mp4, and "unknown" if
     * there is none. The type "liv" selects the controller's other mode.
     */
    private void attachMediaController() {
        if (mMediaPlayer != null && mMediaController != null) {
            addControllerView();

            mMediaController.setEnabled(isInPlaybackState());

            String name = mMediaSource.getName();
            if (StringUtils.isEmpty(name)) {
                Uri uri = Uri.parse(mMediaSource.getSource());
                List<String> segments = uri.getPathSegments();

                if (segments == null || segments.isEmpty()) {
                    name = "unknown";
                } else {
                    name = segments.get(segments.size() - 1);
                }
            }

            mMediaController.setFileName(name);
            mMediaController.setMode("liv".equals(mMediaSource.getType()));

            mMediaController.showBufferView();
            mMediaController.showControllerView(Integer.MAX_VALUE);
        }
    }

    private void addControllerView() {
        // The controller is first detached from any other parent, then removed from this view's
        // parent inside a try, so that addView never receives a view that already has a parent.
        // This view must have a ViewGroup parent.
        ViewGroup oldParent = (ViewGroup) mMediaController.getParent();
        if (oldParent != null) {
            oldParent.removeView(mMediaController);
        }

        ViewGroup parent = (ViewGroup) getParent();

        try {
            parent.removeView(mMediaController);
        } catch (Exception e) {
            Logger.w("view id(%s), task id(%s), MediaController already remove.",
                    mViewId, mTaskId);
        }

        parent.addView(mMediaController, mLayoutParams);
    }

    /**
     * Each setter keeps one listener and replaces the previous one; passing null stops forwarding
     * for that event.
     */
    public void setOnLoadingStartListener(OnLoadingStartListener listener) {
        mOnLoadingStartListener = listener;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnDecoderChangedListener(OnDecoderChangedListener listener) {
        mOnDecoderChangedListener = listener;
    }

    public void setOnTrySoftDecoderListener(OnTrySoftDecoderListener listener) {
        mOnTrySoftDecoderListener = listener;
    }

    public void setOnDownloadFinishedListener(OnDownloadFinishedListener listener) {
        mOnDownloadFinishedListener = listener;
    }

    public void setOnOverloadProtectedListener(OnOverloadProtectedListener listener) {
        mOnOverloadProtectedListener = listener;
    }

    /**
     * Example: desired 720 with AT_MOST 500 gives 500, with EXACTLY 500 gives 500, and with
     * UNSPECIFIED gives 720.
     */
    public int resolveAdjustedSize(int desiredSize, int measureSpec) {
        int result = desiredSize;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        switch (specMode) {
            case MeasureSpec.UNSPECIFIED: {
                // Parent says we can be as big as we want. Just don't be larger
                // than max size imposed on ourselves.
                result = desiredSize;
                break;
            }

            case MeasureSpec.AT_MOST: {
                // Parent says we can be as big as we want, up to specSize.
                // Don't be larger than specSize, and don't be larger than
                // the max size imposed on ourselves.
                result = Math.min(desiredSize, specSize);
                break;
            }

            case MeasureSpec.EXACTLY: {
                // No choice. Do what we are told.
                result = specSize;
                break;
            }

            default:
                break;
        }

        return result;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width,
                                          int height) {
        Logger.i("view id(%s), video size(%sx%s), surface size(%sx%s)", mViewId,
                mVideoWidth, mVideoHeight, width, height);

        mSurface = new Surface(texture);

        mSurfaceWidth = width;
        mSurfaceHeight = height;

        // A new surface normally reopens the video. A player suspended and then asked to resume
        // while the surface was missing is kept instead: it gets the new surface, and resume() now
        // reaches its second branch.
        if ((mMediaPlayer == null) || (mCurrentState != STATE_SUSPEND)
                || (mTargetState != STATE_RESUME)) {
            openVideo();
        } else {
            mMediaPlayer.setSurface(mSurface);
            resume();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width,
                                            int height) {
        Logger.i("view id(%s), video size(%sx%s), surface size(%sx%s)",
                mViewId, mVideoWidth, mVideoHeight, width, height);

        mSurfaceWidth = width;
        mSurfaceHeight = height;

        if (mMediaPlayer != null) {
            mMediaPlayer.notifySurfaceChanged();

            // Playback starts here only when a start was requested and the new surface size
            // exactly matches the video size. The controller, if visible, is hidden and shown
            // again.
            boolean isValidState = (mTargetState == STATE_PLAYING);
            boolean hasValidSize = ((mVideoWidth == width)
                    && (mVideoHeight == height));

            if (isValidState && hasValidSize) {
                if (mSeekWhenPrepared != 0) {
                    seekTo(mSeekWhenPrepared);
                }

                start();

                if ((mMediaController != null)
                        && mMediaController.isShowingControllerView()) {
                    mMediaController.hideControllerView();
                    mMediaController.showControllerView();
                }
            }
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        Logger.i("view id(%s)", mViewId);
        // The Surface is released here and, by returning true, its texture too. The next
        // available texture brings new ones.
        mSurface.release();
        mSurface = null;

        if (mMediaController != null) {
            mMediaController.hideControllerView();
            mMediaController.hideBufferView();
        }

        // A suspended player survives the surface loss so that resume can reuse it. In any other
        // state the player is released and the target state cleared.
        if (mCurrentState != STATE_SUSPEND) {
            release(true);
        }

        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        // empty
    }

    /**
     * clearTargetState false is used by openVideo and suspend so that the requested state
     * survives. The surface-destroyed path passes true.
     */
    private void release(boolean clearTargetState) {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;

            if (clearTargetState) {
                mTargetState = STATE_IDLE;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Controls toggle only in a playback state. Returning false leaves the event unconsumed,
        // so later events of the same gesture may not reach this view.
        if (isInPlaybackState() && (mMediaController != null)) {
            toggleMediaControlsVisibility();
        }

        return false;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        if (isInPlaybackState() && (mMediaController != null)) {
            toggleMediaControlsVisibility();
        }

        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // These keys always go straight to super. In a playback state isInPlaybackState guarantees
        // a player, so mMediaPlayer is not null below.
        boolean isKeyCodeSupported = (keyCode != KeyEvent.KEYCODE_BACK)
                && (keyCode != KeyEvent.KEYCODE_VOLUME_UP)
                && (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN)
                && (keyCode != KeyEvent.KEYCODE_MENU)
                && (keyCode != KeyEvent.KEYCODE_CALL)
                && (keyCode != KeyEvent.KEYCODE_ENDCALL);

        if (isInPlaybackState() && isKeyCodeSupported
                && (mMediaController != null)) {
            // Play/pause and headset hook toggle playback. Play only starts a paused player. Stop
            // only pauses. Any other supported key toggles the controls and still goes on to
            // super.
            if ((keyCode == KeyEvent.KEYCODE_HEADSETHOOK)
                    || (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)) {
                if (mMediaPlayer.isPlaying()) {
                    pause();
                    mMediaController.showControllerView();
                } else {
                    start();
                    mMediaController.hideControllerView();
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                if (!mMediaPlayer.isPlaying()) {
                    start();
                    mMediaController.hideControllerView();
                }
                return true;
            } else if ((keyCode == KeyEvent.KEYCODE_MEDIA_STOP)
                    || (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE)) {
                if (mMediaPlayer.isPlaying()) {
                    pause();
                    mMediaController.showControllerView();
                }
                return true;
            } else {
                toggleMediaControlsVisibility();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    private void toggleMediaControlsVisibility() {
        if (mMediaController.isShowingControllerView()) {
            mMediaController.hideControllerView();
        } else {
            mMediaController.showControllerView();
        }
    }

    @Override
    public void start() {
        // The target is set even outside a playback state, so onPrepared, or a surface size
        // change, starts playback later.
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        }

        mTargetState = STATE_PLAYING;
    }

    @Override
    public void pause() {
        // The target is PAUSED even if nothing was playing, which keeps onPrepared from starting a
        // player that is still preparing.
        if (isInPlaybackState()) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mCurrentState = STATE_PAUSED;
            }
        }

        mTargetState = STATE_PAUSED;
    }

    public void pauseCache() {
        // Passes through to the player and does nothing when there is none.
        if (mMediaPlayer != null) {
            mMediaPlayer.pauseCache();
        }
    }

    public void resumeCache() {
        if (mMediaPlayer != null) {
            mMediaPlayer.resumeCache();
        }
    }

    public void suspend() {
        // Runs only in a playback state and after the first frame was rendered. If the player
        // cannot suspend, the position is saved into the source; at 15000 ms, for example, the
        // play position becomes 15000. The player is then released, keeping the target state, and
        // marked SUSPEND_UNSUPPORTED so resume reopens it. The controller is hidden in all cases.
        if (isInPlaybackState()) {
            if (mVideoRenderingStarted) {
                if (mMediaPlayer.suspend()) {
                    mStateWhenSuspended = mCurrentState;
                    mCurrentState = STATE_SUSPEND;
                    mTargetState = STATE_SUSPEND;
                } else {
                    Logger.w("view id(%s), task id(%s), unable to suspend video, release MediaPlayer.", mViewId, mTaskId);
                    if (mMediaPlayer.getDuration() > 0) {
                        mMediaSource.setPlayPosition(mMediaPlayer.getCurrentPosition());
                    } else if (mSeekWhenPrepared > 0) {
                        mMediaSource.setPlayPosition(mSeekWhenPrepared);
                    }

                    mSeekWhenPrepared = 0;
                    mSwitchSource = false;

                    release(false);
                    mCurrentState = STATE_SUSPEND_UNSUPPORTED;
                }
            }
        }

        if (mMediaController != null) {
            mMediaController.hideControllerView();
            mMediaController.hideBufferView();
        }
    }

    public void resume() {
        // Without a surface, a suspended player only records RESUME, and onSurfaceTextureAvailable
        // finishes the job. With a surface, the player's own resume is tried and, if it fails, the
        // position is saved and the video reopened. After an unsupported suspend the video is
        // simply reopened.
        if ((mSurface == null) && (mCurrentState == STATE_SUSPEND)) {
            mTargetState = STATE_RESUME;
        } else if ((mMediaPlayer != null) && (mCurrentState == STATE_SUSPEND)) {
            if (mMediaPlayer.resume()) {
                mCurrentState = mStateWhenSuspended;
                mTargetState = mStateWhenSuspended;
            } else {
                Logger.w("view id(%s), task id(%s), unable to resume video, create MediaPlayer.", mViewId, mTaskId);
                if (mMediaPlayer.getDuration() > 0) {
                    mMediaSource.setPlayPosition(mMediaPlayer.getCurrentPosition());
                } else if (mSeekWhenPrepared > 0) {
                    mMediaSource.setPlayPosition(mSeekWhenPrepared);
                }

                mSeekWhenPrepared = 0;
                mSwitchSource = false;

                openVideo();
            }
        } else if (mCurrentState == STATE_SUSPEND_UNSUPPORTED) {
            openVideo();
        }
    }

    /**
     * Undoes a rotation applied by the rotate listener. mDegree starts at 0, not -1, so the very
     * first openVideo also takes this branch and hides the view (alpha 0). The alpha is restored
     * only when the info listener gets code 3. A -1 in mDegree, mSavedScaleX or mSavedScaleY means there is
     * nothing to undo.
     */
    private void resetRotation() {
        if (mDegree != -1) {
            mNeedRestoreAlpha = true;
            setAlpha(0.0F);

            setRotation(0.0F);
            mDegree = -1;
        }

        // The scale is restored only when a quarter-turn rotation saved one; after that the field
        // reads -1 again.
        if (mSavedScaleX != -1) {
            setScaleX(mSavedScaleX);
            mSavedScaleX = -1;
        }

        if (mSavedScaleY != -1) {
            setScaleY(mSavedScaleY);
            mSavedScaleY = -1;
        }
    }

    /**
     * Requests a new measure, so onMeasure applies the display mode to the current video size.
     */
    private void resetSize() {
        requestLayout();
        invalidate();
    }

    @Override
    public int getDuration() {
        // The first positive duration is cached. A non-positive answer is asked for again on the
        // next call, and outside a playback state the cache resets to -1. Callers here treat a
        // value above 0 as a player with a known position.
        if (isInPlaybackState()) {
            if (mDuration > 0) {
                return mDuration;
            }

            mDuration = mMediaPlayer.getDuration();
            return mDuration;
        }

        mDuration = -1;
        return mDuration;
    }

    public int getCacheDuration() {
        // -1 when there is no player.
        return (mMediaPlayer != null) ? mMediaPlayer.getCacheDuration() : -1;
    }

    @Override
    public int getCurrentPosition() {
        // 0 outside a playback state, even if a seek is pending.
        if (isInPlaybackState()) {
            return mMediaPlayer.getCurrentPosition();
        }

        return 0;
    }

    @Override
    public void seekTo(int millisecond) {
        // Negative positions are clamped only when seeking at once. A stored negative value is
        // ignored by onPrepared, which seeks only when above 0, but the surface-size path passes
        // it back here, where it is clamped to 0.
        if (isInPlaybackState()) {
            if (millisecond < 0) {
                millisecond = 0;
            }

            mMediaPlayer.seekTo(millisecond);
            mSeekWhenPrepared = 0;
        } else {
            mSeekWhenPrepared = millisecond;
        }
    }

    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    public boolean isLooping() {
        return (mMediaPlayer != null) && mMediaPlayer.isLooping();
    }

    @Override
    public int getBufferPercentage() {
        // The last value reported since the current player was opened; 0 when there is no player.
        return (mMediaPlayer != null) ? mCurrentBufferPercentage : 0;
    }

    @Override
    public int getCachePercentage() {
        return (mMediaPlayer != null) ? mMediaPlayer.getCachePercentage() : 0;
    }

    public int getAudioSessionId() {
        // If no session is known yet, a temporary player is created just to read an id and then
        // released. openVideo then sets that id on the next real player.
        if (mAudioSession == 0) {
            MediaPlayerImpl player = new MediaPlayerImpl(mDecoderType);
            mAudioSession = player.getAudioSessionId();
            player.reset();
            player.release();
        }

        return mAudioSession;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    public int getFramesPerSecond() {
        if (isInPlaybackState()) {
            return mMediaPlayer.getFramesPerSecond();
        }

        return 0;
    }

    @Override
    public int getDisplayMode() {
        return mDisplayMode;
    }

    @Override
    public int getDecoderType() {
        return mDecoderType;
    }

    public long getDownloadSpeed() {
        return (mMediaPlayer != null) ? mMediaPlayer.getDownloadSpeed() : 0;
    }

    @Override
    public boolean changeDisplay(int display) {
        boolean needLayout = false;

        // Only 0..5 is accepted. It returns true only when the mode actually changed and a new
        // layout was requested.
        if ((display >= 0)
                && (display <= 5)) {
            if (display == mDisplayMode) {
                Logger.d("view id(%s), the same display mode, ignore.", mViewId);
            } else {
                mDisplayMode = display;

                needLayout = true;
                requestLayout();
                invalidate();
            }
        } else {
            Logger.d("view id(%s), invalide display mode parameter.", mViewId);
        }

        return needLayout;
    }

    @Override
    public boolean switchDecoder(int decoder) {
        boolean changed = false;

        if ((decoder >= 0)
                && (decoder <= 2)) {
            if (decoder == mDecoderType) {
                Logger.d("view id(%s), the same decoder type, ignore.", mViewId);
            } else {
                // Decoders 0 and 1 need both static flags sAllowUseLec and sServerAllowUseLec.
                // Decoder 0 also needs sAllowUseLecHard and sServerAllowUseLecHard. Any failing
                // check returns false and leaves mDecoderType unchanged. Decoder 2 skips all of
                // these checks.
                if (decoder != 2) {
                    if (!(MediaPlayerImpl.sAllowUseLec)) {
                        Logger.w("view id(%s), local reason current device cannot use LEC player.", mViewId);
                        return false;
                    }

                    if (!(MediaPlayerImpl.sServerAllowUseLec)) {
                        Logger.w("view id(%s), server policy current device cannot use LEC player.", mViewId);
                        return false;
                    }

                    if ((decoder == 0)
                            && !(MediaPlayerImpl.sAllowUseLecHard)) {
                        Logger.w("view id(%s), local reason current device cannot use LEC hardware player.", mViewId);
                        return false;
                    }

                    if ((decoder == 0)
                            && !(MediaPlayerImpl.sServerAllowUseLecHard)) {
                        Logger.w("view id(%s), server policy current device cannot use LEC hardware player.", mViewId);
                        return false;
                    }
                }

                mDecoderType = decoder;

                // Going through the internal listener relabels the controller and also notifies
                // the caller's listener.
                if (mDecoderChangedListener != null) {
                    mDecoderChangedListener.onDecoderChanged(mDecoderType);
                }

                // Without a player, only the type is recorded for the next openVideo. Otherwise
                // the position is saved into the source, MediaManager for the task id gets
                // trackChannelPause(true), and the video is reopened with the new decoder.
                if (mMediaPlayer == null) {
                    changed = true;
                } else {
                    if (getDuration() > 0) {
                        mMediaSource.setPlayPosition(mMediaPlayer.getCurrentPosition());
                    } else if (mSeekWhenPrepared > 0) {
                        mMediaSource.setPlayPosition(mSeekWhenPrepared);
                    }

                    mSeekWhenPrepared = 0;
                    mSwitchSource = false;

                    MediaManager manager = MediaManager.getInstance(mTaskId);
                    if (manager != null) {
                        manager.trackChannelPause(true);
                    }

                    openVideo();

                    changed = true;
                }
            }
        } else {
            Logger.d("view id(%s), invalide decoder type parameter.", mViewId);
        }

        return changed;
    }

    protected boolean isInPlaybackState() {
        // PREPARED, PLAYING, PAUSED, PLAYBACK_COMPLETED and SUSPEND all count as playback states
        // when a player exists. SUSPEND_UNSUPPORTED comes with a null player and so does not
        // count.
        return (mMediaPlayer != null)
                && (mCurrentState != STATE_ERROR)
                && (mCurrentState != STATE_IDLE)
                && (mCurrentState != STATE_PREPARING);
    }
}
