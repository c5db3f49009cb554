/*
 * Plays a MediaSource on this view's surface through one MediaPlayerImpl at a time, and lets an
 * optional MediaController show and drive playback. A player is built in openVideo only when both
 * a source and a surface holder exist, so a source set before the surface appears is opened later
 * by surfaceCreated. surfaceDestroyed releases the player unless it is suspended. Two fields work
 * as a pair: mCurrentState records what the player has reached, and mTargetState records what the
 * caller asked for. Because of this, a start or seekTo issued before preparation is applied later
 * by onPrepared or surfaceChanged. Private relay listeners pass player events on to the client
 * listeners and the controller.
 */
package com.braroto.cmf.core.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.braroto.cmf.MediaPlayer;
import com.braroto.cmf.MediaSource;
import com.braroto.cmf.VideoView;
import com.braroto.cmf.core.media.MediaManager;
import com.braroto.cmf.core.media.MediaPlayerImpl;
import com.braroto.cmf.utils.Logger;
import com.braroto.cmf.utils.StringUtils;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 可以让其他应用在这上面播放视频的View对象
 *
 */
public class VideoViewImpl extends VideoView implements MediaController.MediaPlayerControl
{
    /** 日志标记 */
    private static final String TAG = "VideoViewImpl";

    /** MediaPlayer状态：错误 */
    private static final int STATE_ERROR = -1;
    /** MediaPlayer状态：空闲 */
    private static final int STATE_IDLE = 0;
    /** MediaPlayer状态：准备中 */
    private static final int STATE_PREPARING = 1;
    /** MediaPlayer状态：已准备 */
    private static final int STATE_PREPARED = 2;
    /** MediaPlayer状态：播放中 */
    private static final int STATE_PLAYING = 3;
    /** MediaPlayer状态：暂停 */
    private static final int STATE_PAUSED = 4;
    /** MediaPlayer状态：播放完成 */
    private static final int STATE_PLAYBACK_COMPLETED = 5;
    /** MediaPlayer状态：挂起 */
    private static final int STATE_SUSPEND = 6;
    /** MediaPlayer状态：恢复 */
    private static final int STATE_RESUME = 7;
    /** MediaPlayer状态：不支持挂起 */
    private static final int STATE_SUSPEND_UNSUPPORTED = 8;
    
    /** 错误提示对话框标题 */
    private static final String ERROR_TITLE = "Cannot play video";
    /** 错误提示对话框消息1 */
    private static final String ERROR_INFO_1 = "Sorry, this video is not valid for streaming to device.";
    /** 错误提示对话框消息2 */
    private static final String ERROR_INFO_2 = "Sorry, this video cannot be played.";
    /** 错误提示对话框按键 */
    private static final String ERROR_BUTTON = "OK";
    
    /** 播放控制View */
    private MediaController mMediaController;
    /** 媒体播放器 */
    private MediaPlayerImpl mMediaPlayer;
    /** 视频源 */
    private MediaSource mMediaSource;
    /** 视频源HTTP头信息 */
    private Map<String, String> mHeaders;
    /** 控制View布局属性 */
    private ViewGroup.LayoutParams mLayoutParams;
    /** Surface持有器 */
    private SurfaceHolder mSurfaceHolder;
    /** 是否循环播放 */
    private boolean mLooping;
    /** 当前缓冲百分比 */
    private int mCurrentBufferPercentage;
    /** MediaPlayer状态：当前状态 */
    private int mCurrentState = STATE_IDLE;
    /** MediaPlayer状态：目标状态 */
    private int mTargetState = STATE_IDLE;
    /** MediaPlayer状态：挂起时状态 */
    private int mStateWhenSuspended;
    /** 准备完成后需要跳转的位置 */
    private int mSeekWhenPrepared;
    /** 输出设备的音频会话ID */
    private int mAudioSession;
    /** 解码方式 */
    private int mDecoderType;
    /** 显示模式 */
    private int mDisplayMode;
    /** 视频的宽度 */
    private int mVideoWidth;
    /** 视频的高度 */
    private int mVideoHeight;
    /** Surface的宽度 */
    private int mSurfaceWidth;
    /** Surface的高度 */
    private int mSurfaceHeight;
    /** 播放时长 */
    private int mDuration;
    /** 视频初始化加载开始侦听器 */
    private MediaPlayer.OnLoadingStartListener mOnLoadingStartListener;
    /** 视频准备侦听器 */
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    /** 视频缓冲侦听器 */
    private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
    /** 视频跳转完成侦听器 */
    private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
    /** 视频播放完成侦听器 */
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    /** 视频信息侦听器 */
    private MediaPlayer.OnInfoListener mOnInfoListener;
    /** 视频错误侦听器 */
    private MediaPlayer.OnErrorListener mOnErrorListener;
    /** 视频解码方式切换侦听器 */
    private MediaPlayer.OnDecoderChangedListener mOnDecoderChangedListener;
    /** 视频失败回退到软解侦听器 */
    private MediaPlayer.OnTrySoftDecoderListener mOnTrySoftDecoderListener;
    /** 视频下载完成侦听器 */
    private MediaPlayer.OnDownloadFinishedListener mOnDownloadFinishedListener;
    /** 视频过载保护侦听器 */
    private MediaPlayer.OnOverloadProtectedListener mOnOverloadProtectedListener;

    /** 视频初始化加载开始侦听器 */
    private final MediaPlayer.OnLoadingStartListener mLoadingStartListener =
            new MediaPlayer.OnLoadingStartListener()
            {
                // Forwards the loading-start event to the client listener, handing it mMediaPlayer
                // rather than the mp argument.
                @Override
                public void onLoadingStart(MediaPlayer mp)
                {
                    if (null != mOnLoadingStartListener)
                    {
                        mOnLoadingStartListener.onLoadingStart(mMediaPlayer);
                    }
                }
            };

    /** 视频量测大小回调响应 */
    private final MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangedListener =
            new MediaPlayer.OnVideoSizeChangedListener()
            {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
                {
                    // Reads the size from the player instead of the width and height arguments. If
                    // either dimension is zero, the surface size is left unchanged. These are the
                    // same fields onMeasure scales by.
                    mVideoWidth = mp.getVideoWidth();
                    mVideoHeight = mp.getVideoHeight();
                    if (mVideoWidth != 0 && mVideoHeight != 0)
                    {
                        getHolder().setFixedSize(mVideoWidth, mVideoHeight); // 将Surface尺寸设为视频尺寸
                    }
                }
            };

    /** 视频准备侦听器 */
    private final MediaPlayer.OnPreparedListener mPreparedListener =
            new MediaPlayer.OnPreparedListener()
            {
                // Runs once the prepareAsync call in openVideo finishes. From here on
                // isInPlaybackState is true, so start, seekTo and getDuration act on the player
                // instead of only recording targets.
                @Override
                public void onPrepared(MediaPlayer mp)
                {
                    // 更改状态准备
                    mCurrentState = STATE_PREPARED;

                    // 启用控制器
                    if (null != mMediaController)
                    {
                        mMediaController.setEnabled(true);
                    }

                    // 获取视频的尺寸
                    mVideoWidth = mp.getVideoWidth();
                    mVideoHeight = mp.getVideoHeight();

                    // 跳转到准备前保存的位置
                    int seekToPosition = mSeekWhenPrepared;
                    // Applies a position that seekTo saved before preparation; zero or negative
                    // means no seek is pending. seekTo clears mSeekWhenPrepared once it reaches
                    // the player, but the local copy is kept for the controller check further
                    // down.
                    if (0 < seekToPosition)
                    {
                        seekTo(seekToPosition);
                    }
                    
                    // 调用侦听器
                    if (null != mOnPreparedListener)
                    {
                        // The client listener runs after the pending seek is issued and before any
                        // automatic start made here.
                        mOnPreparedListener.onPrepared(mMediaPlayer);
                    }

                    // 如果视频的尺寸信息是有效的，设置surface的大小
                    if (0 != mVideoWidth && 0 != mVideoHeight)
                    {
                        // Playback starts here only when the surface already has the video's size.
                        // Otherwise surfaceChanged starts it once the fixed size takes effect and
                        // the surface reports matching dimensions.
                        getHolder().setFixedSize(mVideoWidth, mVideoHeight); // 将Surface尺寸设为视频尺寸

                        // Surface尺寸已与视频尺寸一致
                        if (mSurfaceWidth == mVideoWidth && mSurfaceHeight == mVideoHeight)
                        {
                            // 目标状态为播放时开始播放
                            if (mTargetState == STATE_PLAYING)
                            {
                                start();
                                if (null != mMediaController)
                                {
                                    mMediaController.showControllerView();
                                }
                            }
                            else if (!isPlaying() && (seekToPosition != 0 || getCurrentPosition() > 0))
                            {
                                // When no start is pending but a position is held, from a saved
                                // seek or earlier playback, the controller is shown through
                                // showControllerView(0) instead of the plain call.
                                if (null != mMediaController)
                                {
                                    // 显示控制器
                                    mMediaController.showControllerView(0);
                                }
                            }
                        }
                    }
                    else if (mTargetState == STATE_PLAYING)
                    {
                        // When either video dimension is 0 there is no surface resize to wait for,
                        // so a requested start happens at once.
                        start();
                    }
                }
            };

    /** 视频缓冲侦听器 */
    private final MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener =
            new MediaPlayer.OnBufferingUpdateListener()
            {
                // Caps the reported value at 100 but keeps lower values as given: 130 becomes 100,
                // 45 stays 45. The capped value goes to both the controller and the client
                // listener.
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent)
                {
                    // 保存当前缓冲百分比
                    mCurrentBufferPercentage = (100 < percent) ? 100 : percent;

                    // 更新状态栏
                    if (null != mMediaController)
                    {
                        mMediaController.updateBufferRate(mCurrentBufferPercentage);
                    }

                    // 调用侦听器
                    if (null != mOnBufferingUpdateListener)
                    {
                        mOnBufferingUpdateListener.onBufferingUpdate(mMediaPlayer, mCurrentBufferPercentage);
                    }
                }
            };

    /** 视频跳转完成侦听器 */
    private final MediaPlayer.OnSeekCompleteListener mSeekCompleteListener =
            new MediaPlayer.OnSeekCompleteListener()
            {
                // Unlike the other relays, this passes the mp argument through rather than
                // mMediaPlayer.
                @Override
                public void onSeekComplete(MediaPlayer mp)
                {
                    if (null != mOnSeekCompleteListener)
                    {
                        mOnSeekCompleteListener.onSeekComplete(mp);
                    }
                }
            };

    /** 视频播放完成侦听器 */
    private final MediaPlayer.OnCompletionListener mCompletionListener =
            new MediaPlayer.OnCompletionListener()
            {
                // Sets both states to completed, which keeps isInPlaybackState true, so start can
                // play the same player again without a reopen. The buffer indicator is hidden
                // before the client listener is told.
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    mCurrentState = STATE_PLAYBACK_COMPLETED;
                    mTargetState = STATE_PLAYBACK_COMPLETED;

                    if (null != mMediaController)
                    {
                        mMediaController.hideBufferView();
                    }
                    
                    if (null != mOnCompletionListener)
                    {
                        mOnCompletionListener.onCompletion(mMediaPlayer);
                    }
                }
            };

    /** 视频信息侦听器 */
    private final MediaPlayer.OnInfoListener mInfoListener = new MediaPlayer.OnInfoListener()
    {
        // Updates the controller for a few info codes, then forwards every code to the client
        // listener and returns true whatever the code.
        @Override
        public boolean onInfo(MediaPlayer mp, int what, long extra)
        {
            switch (what)
            {
                case android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    // 开始缓冲
                    if (null != mMediaController)
                    {
                        mMediaController.showBufferView();
                    }
                    break;

                case android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    // 缓冲结束
                    mCurrentBufferPercentage = 0;
                    // Buffering end, like rendering start, resets the stored percentage to 0, so
                    // getBufferPercentage starts from zero for the next buffering update.
                    if (null != mMediaController)
                    {
                        mMediaController.hideBufferView();
                    }
                    break;

                // Code 703 passes extra unchanged to the controller's updateSpeed.
                case 703:
                    // 更新下载速率
                    if (null != mMediaController)
                    {
                        mMediaController.updateSpeed(extra);
                    }
                    break;

                // Setting mVideoRenderingStarted is what allows suspend to try suspending the
                // player. openVideo clears it each time it builds a new player.
                case android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    // 视频开始渲染
                    mVideoRenderingStarted = true;
                    mCurrentBufferPercentage = 0;
                    if (null != mMediaController)
                    {
                        mMediaController.hideBufferView();
                    }
                    break;

                default:
                    break;
            }

            if (null != mOnInfoListener)
            {
                mOnInfoListener.onInfo(mMediaPlayer, what, extra);
            }
            return true;
        }
    };

    /** 视频错误侦听器 */
    private final MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener()
    {
        // Moves both states to error, which keeps isInPlaybackState false until openVideo builds a
        // new player. A client listener that returns true takes over the error, and no dialog is
        // shown.
        @Override
        public boolean onError(MediaPlayer mp, int what, String extra)
        {
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;

            if (null != mMediaController)
            {
                mMediaController.hideBufferView();
            }

            // 调用侦听器
            if ((null != mOnErrorListener)
                    && mOnErrorListener.onError(mMediaPlayer, what, extra))
            {
                return true;
            }

            // The dialog needs a window token. When the view is not attached, no dialog appears
            // and the final return still reports the error as handled.
            if (getWindowToken() != null)
            {
                String message;
                // Only a what value of 200 selects the first message. Every other code, including
                // the 1 passed from setVideoSource, switchVideoSource and openVideo, gets the
                // second.
                if (200 == what) // 不支持视频
                {
                    message = ERROR_INFO_1;
                }
                else
                {
                    message = ERROR_INFO_2;
                }

                // The dialog cannot be cancelled, so the OK button is its only way out. That
                // button reports completion to the client listener as though playback had ended.
                new AlertDialog.Builder(getContext())
                        .setTitle(ERROR_TITLE)
                        .setMessage(message)
                        .setPositiveButton(ERROR_BUTTON,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        if (null != mOnCompletionListener)
                                        {
                                            mOnCompletionListener.onCompletion(mMediaPlayer);
                                        }
                                    }
                                }).setCancelable(false).show();
            }

            return true;
        }
    };

    /** 视频解码方式切换侦听器 */
    private final MediaPlayer.OnDecoderChangedListener mDecoderChangedListener =
            new MediaPlayer.OnDecoderChangedListener()
            {
                @Override
                public void onDecoderChanged(int decoderType)
                {
                    // Stores the new type first, so getDecoderType already returns it when the
                    // client listener and the controller are told. switchDecoder also calls this
                    // relay directly.
                    mDecoderType = decoderType;
                    if (null != mOnDecoderChangedListener)
                    {
                        mOnDecoderChangedListener.onDecoderChanged(decoderType);
                    }

                    if (null != mMediaController)
                    {
                        mMediaController.updateDecoderName(decoderType);
                    }
                }
            };

    /** 视频更换软解码方式侦听器 */
    private final MediaPlayer.OnTrySoftDecoderListener mTrySoftDecoderListener =
            new MediaPlayer.OnTrySoftDecoderListener()
            {
                // Unlike onDecoderChanged, this leaves mDecoderType alone. getDecoderType keeps
                // returning the old value while the controller shows the fallback decoder name.
                @Override
                public void onTrySoftDecoder(int decoderType)
                {
                    if (null != mOnTrySoftDecoderListener)
                    {
                        mOnTrySoftDecoderListener.onTrySoftDecoder(decoderType);
                    }

                    if (null != mMediaController)
                    {
                        mMediaController.updateDecoderName(decoderType);
                    }
                }
            };

    /** 视频下载完成侦听器 */
    private final MediaPlayer.OnDownloadFinishedListener mDownloadFinishedListener =
            new MediaPlayer.OnDownloadFinishedListener()
            {
                @Override
                public void onDownloadFinished()
                {
                    if (null != mOnDownloadFinishedListener)
                    {
                        mOnDownloadFinishedListener.onDownloadFinished();
                    }
                }
            };
    
    /** 视频过载保护侦听器 */
    private final MediaPlayer.OnOverloadProtectedListener mOverloadProtectedListener =
            new MediaPlayer.OnOverloadProtectedListener()
            {
                // With no client listener this returns true; otherwise the client's answer goes
                // back to the player unchanged.
                @Override
                public boolean onOverloadProtected(int what)
                {
                    if (null != mOnOverloadProtectedListener)
                    {
                        return mOnOverloadProtectedListener.onOverloadProtected(what);
                    }
                    else
                    {
                        return true;
                    }
                }
            };

    /** View ID */
    private String mViewId;
    /** 当前播放的任务ID */
    private String mTaskId;
    /** 视频是否已渲染 */
    private boolean mVideoRenderingStarted;

    /** 是否切换视频源 */
    private boolean mSwitchSource;
    /** 控制器始终显示 */
    private boolean mAlwaysShow;
    
    /** Surface回调响应 */
    private final SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback()
    {
        // Records the surface size that onPrepared compares against the video size, and notifies
        // the player of the change before any start is attempted.
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
            Logger.d(TAG, "surfaceChanged. view id(%s), video size(%sx%s), surface size(%sx%s)",
                    mViewId, mVideoWidth, mVideoHeight, width, height);
            
            // 保存surface的尺寸
            mSurfaceWidth = width;
            mSurfaceHeight = height;
            if (null != mMediaPlayer)
            {
                mMediaPlayer.notifySurfaceChanged();
            }
            // Starts a pending play only when the surface now has exactly the video's size, which
            // is the case onPrepared leaves to this callback. A 1280x720 video on a 1280x720
            // surface starts; on a 1920x1080 surface it does not. If the player is still
            // preparing, start only records the target, and onPrepared starts it later.
            boolean isValidState = (mTargetState == STATE_PLAYING);
            boolean hasValidSize = (mVideoWidth == width && mVideoHeight == height);
            if ((null != mMediaPlayer) && isValidState && hasValidSize)
            {
                // Any non-zero saved seek is issued before start; if the player is not yet
                // prepared, seekTo just stores it again.
                if (0 != mSeekWhenPrepared)
                {
                    seekTo(mSeekWhenPrepared);
                }
                start();

                // 重新显示控制器
                if ((null != mMediaController) && mMediaController.isShowingControllerView())
                {
                    // Hiding and then showing again refreshes a controller that is already
                    // visible; a hidden controller stays hidden.
                    mMediaController.hideControllerView();
                    mMediaController.showControllerView();
                }
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
            Logger.i(TAG, "surfaceCreated. view id(%s)", mViewId);
            // The holder is saved first because both openVideo and the resume path need it. A
            // suspended player that resume marked as waiting gets the new surface and resumes. In
            // every other case a fresh player is opened, and that step does nothing while no
            // source is set.
            mSurfaceHolder = holder;

            if ((null != mMediaPlayer) && (mCurrentState == STATE_SUSPEND)
                    && (mTargetState == STATE_RESUME))
            {
                // 将新的Surface交给播放器，再恢复播放
                mMediaPlayer.setDisplay(mSurfaceHolder);
                resume();
            }
            else
            {
                // 开始播放
                openVideo();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
            // Clearing the holder stops openVideo from building a player until a new surface
            // exists. A suspended player stays alive across the surface loss. Any other player is
            // released with its target cleared, so a pending start is dropped.
            Logger.i(TAG, "surfaceDestroyed. view id(%s)", mViewId);
            mSurfaceHolder = null;

            if (null != mMediaController)
            {
                mMediaController.hideControllerView();
                mMediaController.hideBufferView();
            }

            // 非挂起状态时释放资源
            if (mCurrentState != STATE_SUSPEND)
            {
                release(true);
            }
        }
    };

    /**
     * 构造视频View
     * @param context 上下文
     * @param decoderType 解码方式
     * @param displayMode 显示模式
     */
    public VideoViewImpl(Context context, int decoderType, int displayMode)
    {
        super(context);
        // Construction alone opens nothing. Playback begins once a source is set and the surface
        // exists, in either order.
        init(decoderType, displayMode);
    }
    
    /**
     * 初始化
     * @param decoderType 解码方式
     * @param displayMode 显示模式
     */
    private void init(int decoderType, int displayMode)
    {
        // The view id joins a random UUID with its dashes removed and the creation time in
        // milliseconds, separated by an underscore. It appears only in log messages.
        mViewId = String.format("%s_%s", UUID.randomUUID().toString().replaceAll("-", ""),
                System.currentTimeMillis());
        Logger.i(TAG, "init. view id(%s)", mViewId);
        
        // 参数有效化
        if ((0 > displayMode) || (5 < displayMode))
        {
            // Out-of-range arguments fall back to 0. Display modes are accepted from 0 to 5 and
            // decoder types from 0 to 2, the same ranges that changeDisplay and switchDecoder
            // check.
            displayMode = 0;
        }
        if ((0 > decoderType) || (2 < decoderType))
        {
            decoderType = 0;
        }
        
        // 保存
        mDecoderType = decoderType;
        mDisplayMode = displayMode;
        mVideoWidth = 0;
        mVideoHeight = 0;
        // The callback drives the player's lifecycle: surfaceCreated opens or resumes the video,
        // and surfaceDestroyed releases it.
        getHolder().addCallback(mSHCallback); // 注册Surface回调
        // Android marks this type setting deprecated and ignores it on newer releases, where the
        // surface type is set automatically.
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS); // 设置Surface类型
        // Taking focus lets onKeyDown receive media key presses.
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    /**
     * 重新测量视频尺寸，调整至最合适的尺寸
     * @param widthMeasureSpec 宽度测量规范
     * @param heightMeasureSpec 高度测量规范
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // 获取推荐的最小尺寸
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        // getDefaultSize gives the spec size for AT_MOST and EXACTLY, and the video dimension for
        // UNSPECIFIED. The mode adjustments below run only once both video dimensions are known.
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        if ((mVideoWidth > 0) && (mVideoHeight > 0))
        {
            switch (mDisplayMode)
            {
                // Mode 0 can only shrink the height. A 1280x720 video in a 640x640 box gives
                // 1280*640 > 720*640, so the height becomes 720*640/1280 = 360. A video taller
                // than the box keeps the full box size.
                case 0:
                    // fixed ratio
                    if (mVideoWidth * height > mVideoHeight * width)
                    {
                        height = mVideoHeight * width / mVideoWidth;
                    }
                    break;

                // Mode 1 fits the video inside the box on either axis. A 1280x720 video in a
                // 1000x1000 box gets height 720*1000/1280 = 562 after integer division; a 720x1280
                // video in the same box gets width 562.
                case 1:
                    // 保持视频比例缩放至View内
                    if (mVideoWidth * height > mVideoHeight * width)
                    {
                        height = mVideoHeight * width / mVideoWidth;
                    }
                    else if (mVideoWidth * height < mVideoHeight * width)
                    {
                        width = mVideoWidth * height / mVideoHeight;
                    }
                    break;

                // Mode 3 ignores the measure spec and reports the video's own size, even when that
                // is larger than the box the parent offers.
                case 3:
                    // origin
                    width = mVideoWidth;
                    height = mVideoHeight;
                    break;

                // Mode 4 forces a 16:9 box whatever the video's own ratio. A 1000x1000 box becomes
                // 1000x562, and a 2000x900 box becomes 1600x900.
                case 4:
                    // 16:9
                    if ((width * 9) < (height * 16))
                    {
                        height = width * 9 / 16;
                    }
                    else if (width * 9 > height * 16)
                    {
                        width = height * 16 / 9;
                    }
                    break;

                // Mode 5 does the same for 4:3. A 1000x1000 box becomes 1000x750, and a 1600x900
                // box becomes 1200x900.
                case 5:
                    // 4:3
                    if ((width * 3) < (height * 4))
                    {
                        height = width * 3 / 4;
                    }
                    else if (width * 3 > height * 4)
                    {
                        width = height * 4 / 3;
                    }
                    break;

                // Mode 2, and any other value, keeps the size from getDefaultSize unchanged.
                default:
                    // 其他模式使用默认尺寸
                    break;
            }
        }

        Logger.d(TAG, "onMeasure. view id(%s), video size(%sx%s), surface size(%sx%s), measure size(%sx%s), default size(%sx%s)",
                mViewId, mVideoWidth, mVideoHeight, mSurfaceWidth, mSurfaceHeight, widthMeasureSpec, heightMeasureSpec, width, height);
        
        // 测量尺寸
        setMeasuredDimension(width, height);
    }

    /**
     * 设置是否使用默认MediaControlerView控制播放
     * @param alwaysShow 是否总是显示MediaControlerView界面
     */
    public void useDefaultControlView(boolean alwaysShow)
    {
        // The built-in controller is created only below API level M. On later releases this call
        // leaves both mAlwaysShow and the controller untouched, so every path guarded by a
        // null-controller check skips controller work.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            mAlwaysShow = alwaysShow;
            // Only the first call creates the controller. Later calls update mAlwaysShow, but the
            // controller keeps the flag it was first given.
            if (null == mMediaController)
            {
                mMediaController = new MediaController(getContext());
                mLayoutParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                mMediaController.setMediaPlayer(this, mAlwaysShow);
                // If a player already exists, the controller is added to this view's parent right
                // away; otherwise openVideo attaches it later.
                attachMediaController();
            }
        }   
    }

    /**
     * 设置是否循环播放
     * @param looping 循环播放
     */
    public void setLooping(boolean looping)
    {
        // The flag is kept even without a player, and openVideo applies it to each new player, so
        // looping carries over across source switches and reopens.
        if (mLooping != looping)
        {
            mLooping = looping;
            if (null != mMediaPlayer)
            {
                mMediaPlayer.setLooping(mLooping);
            }
        }
    }
    
    /**
     * 设置音量
     * @param left 左声道音量
     * @param right 右声道音量
     */
    public void setVolume(float left, float right)
    {
        // The volume goes only to the current player and is not kept for players that openVideo
        // builds later.
        if (null != mMediaPlayer)
        {
            mMediaPlayer.setVolume(left, right);
        }
    }

    /**
     * 使用视频路径，为网络视频，需要设置header
     */
    public void setVideoSource(MediaSource source, Map<String, String> headers)
    {
        // A null source, or one whose source string is empty, stops playback and reports error
        // code 1 through the internal error relay, which may show the dialog.
        if ((null != source) && !StringUtils.isEmpty(source.getSource()))
        {
            mMediaSource = source;
            mHeaders = headers;

            // 复位
            mSeekWhenPrepared = 0;
            // Passing false to setDataSource marks this as a fresh source, unlike
            // switchVideoSource, which passes true. Any seek still pending from the previous
            // source is dropped.
            mSwitchSource = false;

            // 尝试打开视频
            openVideo();

            // 请求重绘
            requestLayout();
            invalidate();
        }
        else
        {
            // stopPlayback runs first, so the error relay gets a null player and both states end
            // at error rather than idle.
            stopPlayback();
            Logger.e(TAG, "setVideoSource. view id(%s), invalid MediaSource parameter.", mViewId);
            
            // 调用侦听器，提示错误
            mErrorListener.onError(mMediaPlayer, 1, "Invalid MediaSource parameter");
        }
    }

    /**
     * 使用视频路径
     */
    public void setVideoSource(MediaSource source)
    {
        // Replaces any headers kept from an earlier call with null.
        setVideoSource(source, null);
    }
    
    /**
     * 切换视频源
     */
    public void switchVideoSource(MediaSource source)
    {
        // Unlike setVideoSource, this keeps mHeaders from the previous source and carries the
        // current playback point into the new source's play position.
        if ((null != source) && !StringUtils.isEmpty(source.getSource()))
        {
            // getDuration is above zero only in a playback state with a known length, and then the
            // live position is saved. Otherwise a seek still waiting for preparation is carried
            // over instead. Switching at 42000 ms stores 42000 in the new source.
            if (getDuration() > 0)
            {
                // 播放中切换，保存当前点
                source.setPlayPosition(mMediaPlayer.getCurrentPosition());
            }
            else if (mSeekWhenPrepared > 0)
            {
                // 播放开始前切换，获取之前保存的点
                source.setPlayPosition(mSeekWhenPrepared);
            }
            mMediaSource = source;
            
            // 复位
            mSeekWhenPrepared = 0;
            // openVideo passes this true flag to setDataSource; the other reopen paths set it back
            // to false.
            mSwitchSource = true;

            // 尝试打开视频
            openVideo();

            // 请求重绘
            requestLayout();
            invalidate();
        }
        else
        {
            stopPlayback();
            Logger.e(TAG, "switchVideoSource. view id(%s), invalid MediaSource parameter.", mViewId);

            // 调用侦听器，提示错误
            mErrorListener.onError(mMediaPlayer, 1, "Invalid MediaSource parameter");
        }
    }

    /**
     * 停止视频播放
     */
    public void stopPlayback()
    {
        // Acts only when a player exists. Both states return to idle, so a later start merely
        // records a target until a new source or surface opens a player.
        if (null != mMediaPlayer)
        {
            // Unlike release, this calls stop rather than reset before releasing.
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            mTargetState = STATE_IDLE;
        }
    }

    /**
     * 开始播放视频
     */
    private void openVideo()
    {
        // Does nothing until both a source and a surface holder exist. setVideoSource and
        // surfaceCreated each call this, so whichever happens second builds the player.
        if ((null != mMediaSource) && (null != mSurfaceHolder))
        {
            // 发送广播，让音乐播放器暂停
            Context context = getContext();
            // Broadcasts a pause command to the music service action before this view takes over
            // audio output.
            Intent intent = new Intent("com.android.music.musicservicecommand");
            intent.putExtra("command", "pause");
            context.sendBroadcast(intent);

            // 释放之前的MediaPlayer
            release(false);

            // The release(false) call above drops any old player but keeps mTargetState, so a
            // start requested earlier is applied by onPrepared on the new player.
            try
            {
                // 创建媒体播放器
                mMediaPlayer = new MediaPlayerImpl(mDecoderType);

                // 绑定View
                mMediaPlayer.bindView(this);

                // 获取音频会话
                if (0 != mAudioSession)
                {
                    // The first player's audio session id is remembered and reused for every later
                    // player, so the id stays the same across reopens. getAudioSessionId can also
                    // fill it in beforehand.
                    mMediaPlayer.setAudioSessionId(mAudioSession);
                }
                else
                {
                    mAudioSession = mMediaPlayer.getAudioSessionId();
                }

                // 初始化
                mVideoRenderingStarted = false;

                // 设置侦听器
                mMediaPlayer.setOnLoadingStartListener(mLoadingStartListener);
                mMediaPlayer.setOnVideoSizeChangedListener(mVideoSizeChangedListener);
                mMediaPlayer.setOnPreparedListener(mPreparedListener);
                // Setting -1 makes getDuration ask the new player again once it is prepared.
                mDuration = -1;
                mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
                mCurrentBufferPercentage = 0;
                
                // 设置完成、信息和错误侦听器
                mMediaPlayer.setOnSeekCompleteListener(mSeekCompleteListener);
                mMediaPlayer.setOnCompletionListener(mCompletionListener);
                mMediaPlayer.setOnInfoListener(mInfoListener);
                mMediaPlayer.setOnErrorListener(mErrorListener);
                
                // 设置解码、下载和过载侦听器
                mMediaPlayer.setOnDecoderChangedListener(mDecoderChangedListener);
                mMediaPlayer.setOnTrySoftDecoderListener(mTrySoftDecoderListener);
                mMediaPlayer.setOnDownloadFinishedListener(mDownloadFinishedListener);
                mMediaPlayer.setOnOverloadProtectedListener(mOverloadProtectedListener);
                
                // 设置自动循环播放
                mMediaPlayer.setLooping(mLooping);
                
                // 设置Display显示
                mMediaPlayer.setDisplay(mSurfaceHolder);
                
                // 设置音频流类型
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                
                // 保持屏幕开启
                mMediaPlayer.setScreenOnWhilePlaying(true);

                // 设置播放源
                mMediaPlayer.setDataSource(context, mMediaSource, mHeaders, mSwitchSource);
                // The task id is read after setDataSource, and switchDecoder uses it to look up
                // the MediaManager.
                mTaskId = mMediaSource.getTaskId();
                // prepareAsync returns at once, and onPrepared later moves the state to prepared.
                // Until then isInPlaybackState is false, so start and seekTo only record targets.
                mMediaPlayer.prepareAsync(); // 异步

                // 标记为准备中
                mCurrentState = STATE_PREPARING;
                
                // 绑定控制器
                attachMediaController();
            }
            catch (Exception ex)
            {
                // 记载异常信息
                Logger.w(TAG, ex, "openVideo. view id(%s), task id(%s), unable to open content(%s)",
                        mViewId, mTaskId, mMediaSource.toString());

                // 使播放失败
                mCurrentState = STATE_ERROR;
                // Any exception while building or configuring the player sets both states to error
                // and reports code 1 through the error relay.
                mTargetState = STATE_ERROR;
                mErrorListener.onError(mMediaPlayer, 1, "Illegal MediaPlayer state");
            }
        }
    }

    /**
     * Needs both a player and a controller, so it does work only when called from
     * useDefaultControlView with a player present or from openVideo with a controller present. The
     * controller is enabled here only if the player is already in a playback state; otherwise
     * onPrepared enables it.
     */
    private void attachMediaController()
    {
        if ((null != mMediaPlayer) && (null != mMediaController))
        {
            addControllerView();

            // 启用控制器
            mMediaController.setEnabled(isInPlaybackState());
            String name = mMediaSource.getName();
            // Without a source name, the last path segment of the source URI is shown: a source
            // ending in /videos/clip.mp4 shows clip.mp4. A URI with no path segments shows
            // unknown.
            if (StringUtils.isEmpty(name))
            {
                List<String> paths = Uri.parse(mMediaSource.getSource()).getPathSegments();
                if (null != paths && !paths.isEmpty())
                {
                    name = paths.get(paths.size() - 1);
                }
                else
                {
                    name = "unknown";
                }
            }
            mMediaController.setFileName(name);
            // The controller's mode flag is true only when the source type equals liv exactly.
            mMediaController.setMode("liv".equals(mMediaSource.getType()));
            mMediaController.showBufferView();
            // The buffer view and the controller start out visible, with Integer.MAX_VALUE passed
            // to showControllerView, until later events hide them.
            mMediaController.showControllerView(Integer.MAX_VALUE);
        }
    }

    /**
     * 添加播放控制View
     */
    private void addControllerView()
    {
        // 先从原父View中移除控制器
        ViewGroup oldParent = (ViewGroup) mMediaController.getParent();
        // The controller is first detached from whichever parent holds it, because Android refuses
        // to add a view that already has a parent to another ViewGroup.
        if (null != oldParent)
        {
            oldParent.removeView(mMediaController);
        }
        // The controller goes into this view's parent with full-size layout params, so this view
        // is expected to sit inside a ViewGroup by the time both a player and a controller exist.
        ViewGroup parentView = (ViewGroup) getParent();

        try
        {
            // A second removal from the new parent is attempted, and any exception it throws is
            // only logged.
            parentView.removeView(mMediaController);
        }
        catch (Exception ex)
        {
            Logger.w(TAG, "addControllerView. view id(%s), task id(%s), MediaController already remove.",
                    mViewId, mTaskId);
        }
        parentView.addView(mMediaController, mLayoutParams);
    }

    /**
     * 注册视频初始化加载开始侦听器
     * @param listener 侦听器
     */
    public void setOnLoadingStartListener(MediaPlayer.OnLoadingStartListener listener)
    {
        // Client listeners live in fields that are read when each event fires. They can be set
        // before or after a source is opened, each call replaces the earlier listener, and null
        // turns that relay off.
        mOnLoadingStartListener = listener;
    }

    /**
     * 注册视频准备侦听器
     * @param listener 侦听器
     */
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener)
    {
        mOnPreparedListener = listener;
    }

    /**
     * 注册媒体资源缓冲侦听器
     * @param listener 侦听器
     */
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener)
    {
        mOnBufferingUpdateListener = listener;
    }

    /**
     * 注册媒体资源文件流中跳转完成侦听器
     * @param listener 侦听器
     */
    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener)
    {
        mOnSeekCompleteListener = listener;
    }

    /**
     * 注册媒体文件播放完成侦听器
     * @param listener 侦听器
     */
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener)
    {
        mOnCompletionListener = listener;
    }

    /**
     * 注册视频信息侦听器
     * @param listener 侦听器
     */
    public void setOnInfoListener(MediaPlayer.OnInfoListener listener)
    {
        mOnInfoListener = listener;
    }

    /**
     * 注册视频错误侦听器
     * @param listener 侦听器
     */
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener)
    {
        // A listener that returns true suppresses the built-in error dialog.
        mOnErrorListener = listener;
    }

    /**
     * 注册视频解码方式切换侦听器
     * @param listener 侦听器
     */
    public void setOnDecoderChangedListener(MediaPlayer.OnDecoderChangedListener listener)
    {
        mOnDecoderChangedListener = listener;
    }

    /**
     * 注册视频失败回退到软解侦听器
     * @param listener 侦听器
     */
    public void setOnTrySoftDecoderListener(MediaPlayer.OnTrySoftDecoderListener listener)
    {
        mOnTrySoftDecoderListener = listener;
    }

    /**
     * 注册视频下载完成侦听器
     * @param listener 侦听器
     */
    public void setOnDownloadFinishedListener(MediaPlayer.OnDownloadFinishedListener listener)
    {
        mOnDownloadFinishedListener = listener;
    }
    
    /**
     * 注册视频过载保护侦听器
     * @param listener 侦听器
     */
    public void setOnOverloadProtectedListener(MediaPlayer.OnOverloadProtectedListener listener)
    {
        // Without this listener the internal relay answers true to the player.
        mOnOverloadProtectedListener = listener;
    }

    /**
     * 释放媒体资源
     * @param clearTargetState 清除目标状态
     */
    private void release(boolean clearTargetState)
    {
        // With no player nothing changes, including the target state.
        if (null != mMediaPlayer)
        {
            // reset precedes release. The target state survives unless clearTargetState is true.
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            // mCurrentState drops to idle even when the target is kept, so isInPlaybackState stays
            // false until a new player is prepared.
            mCurrentState = STATE_IDLE;
            if (clearTargetState)
            {
                mTargetState = STATE_IDLE;
            }
        }
    }

    /**
     * Touches toggle the controller only in a playback state. Returning false leaves the event
     * unconsumed either way.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (isInPlaybackState() && (null != mMediaController))
        {
            toggleMediaControlsVisibility();
        }
        return false;
    }

    /**
     * Trackball events follow the same rule as touch events.
     */
    @Override
    public boolean onTrackballEvent(MotionEvent ev)
    {
        if (isInPlaybackState() && (null != mMediaController))
        {
            toggleMediaControlsVisibility();
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back, volume, menu and call keys are never handled here and always go to
        // super.onKeyDown.
        boolean isKeyCodeSupported =
                (keyCode != KeyEvent.KEYCODE_BACK) && (keyCode != KeyEvent.KEYCODE_VOLUME_UP)
                        && (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN)
                        && (keyCode != KeyEvent.KEYCODE_MENU)
                        && (keyCode != KeyEvent.KEYCODE_CALL) && (keyCode != KeyEvent.KEYCODE_ENDCALL);
        if (isInPlaybackState() && isKeyCodeSupported && (null != mMediaController))
        {
            // Play/pause toggles playback: pausing shows the controller and starting hides it.
            // Each media key branch returns true even when nothing changed.
            if ((keyCode == KeyEvent.KEYCODE_HEADSETHOOK) || (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
            {
                if (mMediaPlayer.isPlaying())
                {
                    pause();
                    mMediaController.showControllerView();
                }
                else
                {
                    start();
                    mMediaController.hideControllerView();
                }
                return true;
            }
            else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY)
            {
                if (!mMediaPlayer.isPlaying())
                {
                    start();
                    mMediaController.hideControllerView();
                }
                return true;
            }
            else if (((keyCode == KeyEvent.KEYCODE_MEDIA_STOP) || (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE)))
            {
                if (mMediaPlayer.isPlaying())
                {
                    pause();
                    mMediaController.showControllerView();
                }
                return true;
            }
            else
            {
                // Any other supported key toggles the controller and still falls through to
                // super.onKeyDown.
                toggleMediaControlsVisibility();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * 切换播放控制View显示隐藏
     */
    private void toggleMediaControlsVisibility()
    {
        // Callers check for a non-null controller before calling this.
        if (mMediaController.isShowingControllerView())
        {
            mMediaController.hideControllerView();
        }
        else
        {
            mMediaController.showControllerView();
        }
    }

    /**
     * Records the playing target even when the player is not ready; that recorded target is how
     * onPrepared and surfaceChanged know to start it later. The player itself is started only in a
     * playback state.
     */
    @Override
    public void start()
    {
        if (isInPlaybackState())
        {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        }
        mTargetState = STATE_PLAYING;
    }

    /**
     * mCurrentState changes only if the player was actually playing, but the target is always set
     * to paused, which cancels a pending start.
     */
    @Override
    public void pause()
    {
        if (isInPlaybackState())
        {
            if (mMediaPlayer.isPlaying())
            {
                mMediaPlayer.pause();
                mCurrentState = STATE_PAUSED;
            }
        }
        mTargetState = STATE_PAUSED;
    }
    
    /**
     * 挂起视频资源，底层不支持挂起时释放MediaPlayer
     */
    public void suspend()
    {
        // Suspension is tried only after the first frame has rendered. Before that, or outside a
        // playback state, the call does nothing except hide the controller views.
        if (isInPlaybackState())
        {
            if (mVideoRenderingStarted)
            {
                // mStateWhenSuspended keeps the state that resume restores, such as playing or
                // paused.
                if (mMediaPlayer.suspend())
                {
                    // 标记状态
                    mStateWhenSuspended = mCurrentState;
                    mCurrentState = STATE_SUSPEND;
                    mTargetState = STATE_SUSPEND;
                }
                else
                {
                    // 不支持底层挂起，释放资源
                    Logger.w(TAG, "suspend. view id(%s), task id(%s), unable to suspend video, release MediaPlayer.",
                            mViewId, mTaskId);
                    // When the player cannot suspend, the current position, or a seek still
                    // pending, is written into the source that resume later hands to openVideo.
                    // Suspending at 90500 ms stores 90500.
                    if (mMediaPlayer.getDuration() > 0)
                    {
                        // 播放中，释放，保存当前点
                        mMediaSource.setPlayPosition(mMediaPlayer.getCurrentPosition());
                    }
                    else if (mSeekWhenPrepared > 0)
                    {
                        // 没真正开始播放就被挂起了，获取之前保存的点
                        mMediaSource.setPlayPosition(mSeekWhenPrepared);
                    }
                    
                    // 复位
                    mSeekWhenPrepared = 0;
                    mSwitchSource = false;
                    
                    // release(false) keeps mTargetState. mCurrentState is then set to the
                    // unsupported-suspend marker, which resume checks to decide to reopen the
                    // video.
                    release(false);
                    mCurrentState = STATE_SUSPEND_UNSUPPORTED;
                }
            }
        }
        
        // 隐藏View
        if (null != mMediaController)
        {
            mMediaController.hideControllerView();
            mMediaController.hideBufferView();
        }
    }

    /**
     * 恢复挂起前的视频资源
     */
    public void resume()
    {
        // Three cases. A suspended player whose surface is gone waits for surfaceCreated. A
        // suspended player that still has a surface resumes in place or is rebuilt. After an
        // unsupported suspend, openVideo builds a new player. Any other state makes the call a
        // no-op.
        if ((null == mSurfaceHolder) && (mCurrentState == STATE_SUSPEND))
        {
            // Surface已销毁，等待重新创建后再恢复
            mTargetState = STATE_RESUME;
        }
        else if ((null != mMediaPlayer) && (mCurrentState == STATE_SUSPEND))
        {
            // On success, both states return to what they were at suspend time.
            if (mMediaPlayer.resume())
            {
                mCurrentState = mStateWhenSuspended;
                mTargetState = mStateWhenSuspended;
            }
            else
            {
                Logger.w(TAG, "resume. view id(%s), task id(%s), unable to resume video, create MediaPlayer.",
                        mViewId, mTaskId);
                // If the player cannot resume, the position is saved into the source just as in
                // suspend, and openVideo replaces the player.
                if (mMediaPlayer.getDuration() > 0)
                {
                    // 播放中，释放，保存当前点
                    mMediaSource.setPlayPosition(mMediaPlayer.getCurrentPosition());
                }
                else if (mSeekWhenPrepared > 0)
                {
                    // 没真正开始播放就被挂起了，获取之前保存的点
                    mMediaSource.setPlayPosition(mSeekWhenPrepared);
                }

                // 复位
                mSeekWhenPrepared = 0;
                mSwitchSource = false;
                
                // 重新播放
                openVideo();
            }
        }
        else if (mCurrentState == STATE_SUSPEND_UNSUPPORTED)
        {
            // 重新创建MediaPlayer，继续播放
            openVideo();
        }
    }

    /**
     * The duration is cached after the first positive value from the player, while a zero or
     * negative answer is asked for again on the next call. Outside a playback state the cache
     * resets to -1, so callers treat a result above 0 as meaning playback with a known length.
     */
    @Override
    public int getDuration()
    {
        if (isInPlaybackState())
        {
            if (mDuration > 0)
            {
                return mDuration;
            }
            else
            {
                mDuration = mMediaPlayer.getDuration();
                return mDuration;
            }
        }
        else
        {
            mDuration = -1;
            return mDuration;
        }
    }

    /**
     * Returns 0 while idle or preparing. onPrepared uses this, together with the saved seek, to
     * decide whether to show the controller.
     */
    @Override
    public int getCurrentPosition()
    {
        if (isInPlaybackState())
        {
            return mMediaPlayer.getCurrentPosition();
        }
        else
        {
            return 0;
        }
    }

    @Override
    public void seekTo(int msec)
    {
        // Before preparation the position is only stored, for onPrepared or surfaceChanged to
        // apply later. In a playback state, negative values are clamped to 0 and any stored
        // position is cleared, so seekTo(-500) while playing seeks to 0.
        if (isInPlaybackState())
        {
            if (0 > msec)
            {
                msec = 0;
            }
            mMediaPlayer.seekTo(msec);
            mSeekWhenPrepared = 0;
        }
        else
        {
            mSeekWhenPrepared = msec;
        }
    }

    @Override
    public boolean isPlaying()
    {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }
    
    /**
     * 判断是否循环播放
     * @return true，是。false，否
     */
    public boolean isLooping()
    {
        // Reads from the player rather than from mLooping, so it returns false while no player
        // exists, even after setLooping(true).
        if (null != mMediaPlayer)
        {
            return mMediaPlayer.isLooping();
        }
        
        return false;
    }

    @Override
    public int getBufferPercentage()
    {
        // The value comes from the buffering callback. It is reset to 0 on buffering end, on
        // rendering start and by each openVideo.
        if (null != mMediaPlayer)
        {
            return mCurrentBufferPercentage;
        }
        return 0;
    }

    @Override
    public int getCachePercentage()
    {
        if (null != mMediaPlayer)
        {
            return mMediaPlayer.getCachePercentage();
        }
        return 0;
    }

    public int getAudioSessionId()
    {
        // 始终获得音频会话
        if (0 == mAudioSession)
        {
            // When no session id is known yet, a temporary player is built only to read its id and
            // is then reset and released. openVideo later gives that id to each real player.
            MediaPlayerImpl player = new MediaPlayerImpl(mDecoderType);
            mAudioSession = player.getAudioSessionId();
            player.reset();
            player.release();
        }

        return mAudioSession;
    }
    
    /**
     * 返回视频宽度
     * @return 视频宽度
     */
    public int getVideoWidth()
    {
        return mVideoWidth;
    }
    
    /**
     * 返回视频高度
     * @return 视频高度
     */
    public int getVideoHeight()
    {
        return mVideoHeight;
    }
    
    /**
     * 返回每秒帧数
     * @return 帧数
     */
    public int getFramesPerSecond()
    {
        int fps = 0;
        // Returns 0 outside a playback state.
        if (isInPlaybackState())
        {
            fps = mMediaPlayer.getFramesPerSecond();
        }

        return fps;
    }

    /**
     * 自适应尺寸
     * @param desiredSize 期望尺寸
     * @param measureSpec 规范
     * @return 适应尺寸
     */
    public int resolveAdjustedSize(int desiredSize, int measureSpec)
    {
        // Follows the MeasureSpec rules: UNSPECIFIED keeps the desired size, AT_MOST caps it and
        // EXACTLY replaces it. A desired 1280 gives 1080 under AT_MOST 1080 and 720 under EXACTLY
        // 720.
        int result = desiredSize;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        switch (specMode)
        {
            case MeasureSpec.UNSPECIFIED:
                // 如果UNSPECIFIED,使用尺寸
                result = desiredSize;
                break;

            case MeasureSpec.AT_MOST:
                // 取期望尺寸与允许尺寸中的较小值
                result = Math.min(desiredSize, specSize);
                break;

            case MeasureSpec.EXACTLY:
                // 没有选择,选择给我们的大小
                result = specSize;
                break;

            default:
                break;
        }
        return result;
    }
    
    /**
     * 返回显示模式
     * @return 显示模式
     */
    @Override
    public int getDisplayMode()
    {
        return mDisplayMode;
    }
    
    /**
     * 返回解码方式
     * @return 解码方式
     */
    @Override
    public int getDecoderType()
    {
        return mDecoderType;
    }
    
    /**
     * 获取下载速率
     * @return 下载速率
     */
    public long getDownloadSpeed()
    {
        long speed = 0;
        // Reads the speed from the player on demand, while the controller instead gets speed
        // values pushed through the info relay.
        if (null != mMediaPlayer)
        {
            speed = mMediaPlayer.getDownloadSpeed();
        }
        
        return speed;
    }

    /**
     * 切换播放显示模式
     * @param mode 显示模式
     * @return 是否成功
     */
    @Override
    public boolean changeDisplay(int mode)
    {
        boolean result = false;
        // Accepts the same 0 to 5 range as init and returns false for an out-of-range or unchanged
        // mode. A change only triggers a new layout pass, so onMeasure applies the mode without
        // touching the player.
        if ((0 > mode) || (5 < mode))
        {
            Logger.d(TAG, "changeDisplay. view id(%s), invalide display mode parameter.", mViewId);
        }
        else if (mode == mDisplayMode)
        {
            Logger.d(TAG, "changeDisplay. view id(%s), the same display mode, ignore.", mViewId);
        }
        else
        {
            mDisplayMode = mode;
            
            // 请求重绘
            requestLayout();
            invalidate();
            
            result = true;
        }
        
        return result;
    }
    
    /**
     * 切换播放解码方式
     * @param type 解码方式
     * @return 是否成功
     */
    @Override
    public boolean switchDecoder(int type)
    {
        // Returns false for an out-of-range or unchanged type, and for a type the device flags
        // rule out. Every type other than 2 needs MediaPlayerImpl.sAllowUseLec, and type 0 also
        // needs sAllowUseLecHard.
        boolean result = false;
        if ((0 > type) || (2 < type))
        {
            Logger.d(TAG, "switchDecoder. view id(%s), invalide decoder type parameter.", mViewId);
        }
        else if (type == mDecoderType)
        {
            Logger.d(TAG, "switchDecoder. view id(%s), the same decoder type, ignore.", mViewId);
        }
        else
        {
            // 判断当前设备是否支持LEC
            if (2 != type)
            {
                if (!MediaPlayerImpl.sAllowUseLec)
                {
                    Logger.w(TAG, "switchDecoder. view id(%s), on the current device does not support use LEC player.",
                            mViewId);
                    return false;
                }
                else
                {
                    if ((0 == type) && !MediaPlayerImpl.sAllowUseLecHard)
                    {
                        Logger.w(TAG,
                                "switchDecoder. view id(%s), on the current device does not support use LEC hardware player.",
                                mViewId);
                        return false;
                    }
                }
            }
            
            // mDecoderType is set before the relay runs, so the client listener and the controller
            // already see the new type.
            mDecoderType = type;
            if (null != mDecoderChangedListener)
            {
                mDecoderChangedListener.onDecoderChanged(mDecoderType);
            }
            
            // With no player, only the stored type changes, and the next openVideo builds its
            // player with it.
            if (null == mMediaPlayer)
            {
                // 未创建MediaPlayer，切换成功
                result = true;
            }
            else
            {
                // The playback point is saved into the source, as in suspend, before openVideo
                // rebuilds the player with the new decoder.
                if (getDuration() > 0)
                {
                    // 播放中，保存当前点
                    mMediaSource.setPlayPosition(mMediaPlayer.getCurrentPosition());
                }
                else if (mSeekWhenPrepared > 0)
                {
                    // 尚未开始播放，获取之前保存的点
                    mMediaSource.setPlayPosition(mSeekWhenPrepared);
                }
                
                // 复位
                mSeekWhenPrepared = 0;
                mSwitchSource = false;
                // If a MediaManager is registered under the current task id, it gets
                // trackChannelPause(true) before the reopen.
                MediaManager mgr = MediaManager.getInstance(mTaskId);
                if (null != mgr)
                {
                    mgr.trackChannelPause(true);
                }
                
                // 切换解码方式需要重新播放，所以释放当前MediaPlayer
                openVideo();
                
                result = true;
            }
        }
        
        return result;
    }

    /**
     * The player counts as usable from prepared onward, including the paused, completed and
     * suspended states. Error, idle and preparing are excluded, and so is having no player at all.
     */
    protected boolean isInPlaybackState()
    {
        return (mMediaPlayer != null) && (mCurrentState != STATE_ERROR)
                && (mCurrentState != STATE_IDLE) && (mCurrentState != STATE_PREPARING);
    }
}
