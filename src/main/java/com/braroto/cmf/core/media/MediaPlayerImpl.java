/*
 * Wraps one Android media player and chooses at construction between an LEC hard decode player
 * (type 0), an LEC soft decode player (type 1) and the system android.media.MediaPlayer (type 2),
 * using device capability flags computed once at class load together with server policy flags.
 * Callers drive it like a MediaPlayer: setDataSource (or getCdeUrl) gets the URL to play from a
 * MediaManager, prepareAsync may first wait for an asynchronous error-code or response-code check,
 * and then come start, pause, seekTo, stop, reset and release. Adapters installed on the wrapped
 * player update mCurrentState and mTargetState, report to MediaManager tracking and forward events
 * to the caller's listeners. Settings given while the system player is active are stored in
 * fields, so they can be replayed if an rtmp or https stream forces a switch to an LEC player. A
 * stream that an LEC player hands back through its expand-event callback can be replayed on a new
 * system player.
 */
package com.braroto.cmf.core.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Proxy;
import android.net.Uri;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.braroto.cmf.MediaPlayer;
import com.braroto.cmf.MediaSource;
import com.braroto.cmf.core.task.GetErrorCodeTask;
import com.braroto.cmf.core.task.GetResponseCodeTask;
import com.braroto.cmf.core.utils.CmfHelperImpl;
import com.braroto.cmf.utils.CpuUtils;
import com.braroto.cmf.utils.DecoderUtils;
import com.braroto.cmf.utils.DeviceUtils;
import com.braroto.cmf.utils.Logger;
import com.braroto.cmf.utils.StringUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.UUID;

/**
 * Besides extending MediaPlayer, it receives MediaManager's periodic download-speed poll and the
 * results of the error-code and response-code tasks, and those results decide whether a deferred
 * prepareAsync goes ahead.
 */
public class MediaPlayerImpl extends MediaPlayer implements MediaManager.OnGetDownloadSpeedListener,
        GetErrorCodeTask.ErrorCodeCallback, GetResponseCodeTask.ResponseCodeCallback {

    /**
     * Used in setDataSource to build the "host:port" proxy option for LEC players from
     * Proxy.getDefaultHost() and Proxy.getDefaultPort().
     */
    private static final String FORMAT_HTTP_PROXY = "%s:%s";

    private static final int FOURK_VALUE_WIDTH = 3840;
    private static final int FOURK_VALUE_HEIGHT = 2160;
    private static final String CODEC_VALUE_H265 = "HEVC";
    private static final String M3U8_KEY_EXT_LETV_VIDEO = "EXT-LETV-VIDEO";
    private static final String M3U8_KEY_CODEC = "CODEC";
    private static final String M3U8_KEY_EXT_LETV_PIC_WIDTH = "EXT-LETV-PIC-WIDTH";
    private static final String M3U8_KEY_EXT_LETV_PIC_HEIGHT = "EXT-LETV-PIC-HEIGHT";

    /**
     * True only on API 17 or later on a device not reported by DeviceUtils as defective for
     * video-rendering start; createPlayer copies it into mVideoRenderingStartable when it creates
     * the system player.
     */
    private static boolean sSysVideoRenderingStartable;

    /**
     * createPlayer, setDecoderType and detectPlayerCanPlay need both the local flag and the
     * matching sServerAllow flag before they pick an LEC player or its hard decode mode.
     */
    public static boolean sAllowUseLec = false;                    //允许使用LEC
    public static boolean sAllowUseLecHard = false;                //允许使用Lec硬解码
    public static boolean sAllowUseSysHard = true;                 //允许使用系统播放器

    public static boolean sServerAllowUseLec = true;               //服务器允许使用LEC
    public static boolean sServerAllowUseLecHard = true;           //服务器允许使用LEC硬解码

    static {
        // Runs once when the class is loaded, before any instance chooses a decoder.
        init();
    }

    /**
     * The rendering flag is computed first because the two early returns below skip the rest;
     * after either return sAllowUseLec and sAllowUseLecHard stay false, while sAllowUseSysHard
     * keeps its default true, so new players fall back to the system player.
     */
    private static void init() {
        sSysVideoRenderingStartable = Build.VERSION_CODES.JELLY_BEAN_MR1 <= Build.VERSION.SDK_INT && !DeviceUtils.isVideoRenderingStartDefectiveDevice();
        if (CpuUtils.isLecDefectiveCpu()) {
            Logger.i("ARMv7 not contain neon instruction, do not support the use of LEC player.");
            return;
        }

        if (!LecPlayerImpl.sLoadLibrarySuccess) {
            Logger.i("LEC player library failed to load, can not use LEC player.");
            return;
        }

        String deviceName = DeviceUtils.getDeviceName();

        //指令可用, 库加载成功, 允许使用LEC, 但是并不保证播放成功.
        sAllowUseLec = true;

        // A CPU on this list turns off the system player, and this branch never sets
        // sAllowUseLecHard, so only LEC soft decoding is left; init sets sAllowUseLec before it
        // clears sAllowUseSysHard here.
        if (CpuUtils.isSysDefectiveCpu()) {
            Logger.i("hardware is the %s, in version 4.1 is not allowed to use the LEC hard decode player and system MediaPlayer.", CpuUtils.getCpuModel());
            sAllowUseSysHard = false;
        } else {
            // Hard decoding is enabled only if the CPU passes its check (or DeviceUtils allows
            // this device name as an exception), the device name is not listed as hard-decode
            // defective, and an H264 decoder is present; the chain stops at the first check that
            // fails and only logs the reason.
            if (CpuUtils.isLecHardDefectiveCpu() && !DeviceUtils.isAmlogicAllowUseLecHard(deviceName)) {
                Logger.i("hardware is the %s, LEC player does not support hard decode.", CpuUtils.getCpuModel());    //LEC不允许使用硬解码
            } else if (DeviceUtils.isLecHardDefectiveDevice(deviceName)) {
                Logger.i("equipment is the %s, LEC player does not support hard decode.", deviceName);
            } else if (DecoderUtils.isSupportH264()) {
                sAllowUseLecHard = true;
            } else {
                Logger.i("decoder does not support H264, LEC player does not support hard decode.");
            }
        }
    }

    /**
     * Passed to MediaManager's get-URL and set-source tracking; it stays true until stop() runs
     * resetParam, which sets it to false for every later source.
     */
    private boolean mAddPlayerId = true;            //是否执行player_id.

    private Context mContext;
    /**
     * Kept so enableSystemPlayer can repeat setDataSource on a new system player with the same
     * headers.
     */
    private Map<String, String> mHeaders;
    private String mTaskId;

    /**
     * Created by getCdeUrl or by the first setDataSource; while it is set, setDataSource plays
     * source.getSource() as given, and releaseMediaManager sets it back to null.
     */
    private MediaManager mMediaManager;
    /**
     * The URL that was actually given to the wrapped player; the response-code and error-code
     * checks and the replay in onGetResponseCode also use it.
     */
    private String mPlayUrl;
    /**
     * When this is non-empty, download speed and buffered percent are read from CmfHelperImpl by
     * this URL instead of from the LEC player.
     */
    private String mLinkShellUrl;
    private SurfaceHolder mSurfaceHolder;
    private android.media.MediaPlayer mMediaPlayer;
    /**
     * -1 means the duration is not known yet; onPrepared, getDuration and the buffering code fill
     * it in, and resetParam sets it back to -1.
     */
    private int mDuration = -1;
    /**
     * The last speed sent to the info listener as event 703, so the same speed is not sent twice.
     */
    private long mDownloadSpeed;

    //0空闲 1准备中 2已准备 3播放 4暂停 5停止 6播放完成 7挂起 -1错误
    private int mCurrentState = 0;
    /**
     * The state the caller has asked for, using the codes above; start() or pause() called before
     * the player is prepared only set 3 or 4 here, and onPrepared acts on 3.
     */
    private int mTargetState = 0;

    /**
     * -1 means not set. While the system player is active, the set* methods only store values
     * here; an LEC player gets them at once and the field goes back to -1, so these fields hold
     * only what detectPlayerCanPlay must replay after switching to LEC.
     */
    private int mCachePreSize = -1;
    private int mCacheMaxSize = -1;
    private int mCacheWatermarkHigh = -1;
    private int mCacheWatermarkLow = -1;
    private int mMaxDelayTime = -1;
    private int mLogLevel = -1;
    private int mParameterCmd = -1;
    private int mParameterParam1 = -1;
    private int mParameterParam2 = -1;
    /**
     * Same role as the -1 fields, but for a call that has no value: true means setRtspPreferTcp is
     * waiting to be replayed.
     */
    private boolean mRtspPreferTcpFlag;
    private int mComponentType = -1;
    private int mComponentFlags = -1;
    private long mComponentPCom = -1;
    private long mComponentPCont = -1;
    /**
     * -1 means setVolume was never called; unlike the cache fields this value is kept for every
     * decoder type and replayed onto any recreated player.
     */
    private float mLeftVolume = -1;
    private float mRightVolume = -1;
    private int mWakeMode = -1;

    /**
     * The Flag field records that a value was given, so a false value is replayed as well; the
     * same pairing is used for looping below.
     */
    private boolean mScreenOnWhilePlayingFlag;
    private boolean mScreenOnWhilePlaying;

    private boolean mLoopingFlag;
    private boolean mLooping;

    /**
     * The last percent reported to the buffering listener; resetParam sets it to -1 so the first
     * report after a restart always counts as a change.
     */
    private int mBufferPercentage;
    /**
     * The position requested by seekTo before playback started; with mManualFirstSeek set,
     * getCdeUrl and setDataSource write it back into the MediaSource.
     */
    private int mSeekWhenPrepared;
    /**
     * A seek that waits for onPrepared, mainly for the system player; 0 means no seek is pending,
     * and onPrepared clears it after using it.
     */
    private int mStartPlayPosition;
    /**
     * Timestamps taken with System.nanoTime(); they are only used to log how long each step took.
     */
    private long mStartTime;
    private long mInitStartTime;
    private long mSeekStartTime;
    private long mGetResponseCodeStartTime;
    private long mResumeStartTime;
    /**
     * The state in force before suspend, restored into both state fields by handleResume.
     */
    private int mStateWhenSuspended;

    private boolean mManualFirstSeek;               //手动首次seek
    private boolean mNeedCallbackSeekComplete;      //需要回调seek完成
    private boolean mVideoRenderingStartable;       //视频渲染开始是否可区分
    private boolean mVideoRenderingStarted;         //视频渲染已经开始
    /**
     * Set when onGetResponseCode replays an rtmp p2p stream; the next rendering-start event then
     * ends the buffering shown during the check and is not passed on as rendering start.
     */
    private boolean mReplay;
    private boolean mVideoStream;                   //视频宽高均大于0

    /**
     * 0 is LEC hard decode, 1 is LEC soft decode and 2 is the system MediaPlayer, as chosen by
     * createPlayer.
     */
    private int mDecoderType;                       //解码模式
    /**
     * Holds a decoder-change event that happened while no listener was registered;
     * setOnDecoderChangedListener delivers it later.
     */
    private boolean mNeedCallbackDecoderChanged;    //需要回调解码器已变化
    /**
     * 32 hex characters from a random UUID with the dashes removed, then "_" and the creation time
     * in milliseconds; used only to tag log lines.
     */
    private String mPlayerId;

    /**
     * The surface and view are kept apart from the wrapped player so they can be given to a player
     * that is recreated after a decoder switch.
     */
    private Surface mSurface;
    private View mView;
    /**
     * Set by resume() to its result; after a successful resume, a rendering-start event is only
     * logged and does not take the replay path.
     */
    private boolean mPlayerResumed;
    /**
     * Filled by the error adapter or by enableSystemPlayer and then passed by doOnError to
     * tracking and to the caller's error listener.
     */
    private int mErrorWhat;
    private String mErrorInfo;
    private MediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private MediaPlayer.OnLoadingStartListener mOnLoadingStartListener;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
    private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private MediaPlayer.OnInfoListener mOnInfoListener;
    private MediaPlayer.OnErrorListener mOnErrorListener;
    private MediaPlayer.OnDecoderChangedListener mOnDecoderChangedListener;
    private MediaPlayer.OnDownloadFinishedListener mOnDownloadFinishedListener;
    private MediaPlayer.OnOverloadProtectedListener mOnOverloadProtectedListener;
    private MediaPlayer.OnTrySoftDecoderListener mOnTrySoftDecoderListener;
    private MediaPlayer.OnVideoRotateListener mOnVideoRotateListener;
    private MediaPlayer.PlayerExpandEventCallback mPlayerExpandEventCallback;

    /**
     * The superclass is built first; no listeners exist yet, so any decoder fallback chosen by
     * createPlayer is kept in mNeedCallbackDecoderChanged.
     */
    public MediaPlayerImpl(int decoderType) {
        super(decoderType);
        createPlayer(decoderType);
    }

    /**
     * Also called after the old player has been released, from detectPlayerCanPlay with 0 or 1 and
     * from enableSystemPlayer with 2; it always creates a new player and a new player id.
     */
    private void createPlayer(int decoderType) {
        mPlayerId = String.format("%s_%s", UUID.randomUUID().toString().replaceAll("-", ""), System.currentTimeMillis());

        // An out-of-range request such as 5 or -1 becomes 0 (LEC hard) and marks a decoder change;
        // the checks below can still move it to another type.
        if (0 > decoderType || 2 < decoderType) {
            mNeedCallbackDecoderChanged = true;
            decoderType = 0;
        }

        // If the system player is requested but not allowed, it falls back to LEC hard when both
        // hard flags allow it, otherwise to LEC soft; init clears sAllowUseSysHard only after it
        // has set sAllowUseLec.
        if (2 == decoderType) { //请求使用系统播放器
            if (sAllowUseSysHard) {
                //使用系统播放器
            } else {
                Logger.w("player id(%s), local reason current device cannot use LEC hard decode player and system MediaPlayer.", mPlayerId);
                //不允许使用系统播放器
                mNeedCallbackDecoderChanged = true;
                if (sAllowUseLecHard && sServerAllowUseLecHard) {
                    decoderType = 0;
                } else {
                    decoderType = 1;
                }
            }
        } else {    //请求使用LEC播放器
            // For an LEC request that is blocked only for hard decoding, the result is the system
            // player if allowed, otherwise LEC soft. For example, a request for 0 with
            // sAllowUseLecHard false and sAllowUseSysHard true ends as 2. If LEC as a whole is
            // blocked, locally or by the server, the result is 2.
            if (sAllowUseLec) {
                //允许使用LEC播放器
                if (sServerAllowUseLec) {
                    //允许使用LEC播放器
                    if (0 == decoderType && !sAllowUseLecHard) {
                        Logger.w("player id(%s), local reason current device cannot use LEC hard decode player.", mPlayerId);
                        //不允许使用LEC硬解码播放器
                        mNeedCallbackDecoderChanged = true;
                        if (sAllowUseSysHard) {
                            decoderType = 2;
                        } else {
                            decoderType = 1;
                        }
                    } else if (0 == decoderType && !sServerAllowUseLecHard) {
                        Logger.w("player id(%s), server policy current device cannot use LEC hard decode player.", mPlayerId);
                        //不允许使用LEC硬解码播放器
                        mNeedCallbackDecoderChanged = true;
                        if (sAllowUseSysHard) {
                            decoderType = 2;
                        } else {
                            decoderType = 1;
                        }
                    } else {
                        //使用LEC播放器
                    }
                } else {
                    Logger.i("player id(%s), server policy current device cannot use LEC player.", mPlayerId);
                    //不允许使用LEC播放器
                    mNeedCallbackDecoderChanged = true;

                    decoderType = 2;
                }
            } else {
                Logger.w("player id(%s), local reason current device cannot use LEC player.", mPlayerId);
                //不允许使用LEC播放器
                mNeedCallbackDecoderChanged = true;
                decoderType = 2;
            }
        }

        mDecoderType = decoderType;
        // The LEC players can report rendering start themselves; the system player can only do so
        // when the static check allowed it, and otherwise start and size changes make up the
        // event.
        switch (mDecoderType) {
            case 1:
                Logger.i("player id(%s), create the LEC soft decode player.", mPlayerId);
                mVideoRenderingStartable = true;
                mMediaPlayer = new LecPlayerImpl(true);
                break;
            case 2:
                Logger.i("player id(%s), create the system MediaPlayer.", mPlayerId);
                mVideoRenderingStartable = sSysVideoRenderingStartable;
                mMediaPlayer = new android.media.MediaPlayer();
                break;
            default:
                Logger.i("player id(%s), create the LEC hard decode player.", mPlayerId);
                mVideoRenderingStartable = true;
                mMediaPlayer = new LecPlayerImpl(false);
                break;
        }

        // The change is reported at once only if a listener is already registered, as it can be
        // when the player is recreated; otherwise the flag stays set for
        // setOnDecoderChangedListener.
        if (mNeedCallbackDecoderChanged &&
                mOnDecoderChangedListener != null) {
            mNeedCallbackDecoderChanged = false;
            mOnDecoderChangedListener.onDecoderChanged(mDecoderType);
        }
    }

    /**
     * The view is stored even without a MediaManager, because getCdeUrl and setDataSource bind
     * mView to the MediaManager they create.
     */
    public void bindView(View view) {
        Logger.i("player id(%s), View(%s)", mPlayerId, view == null ? "null" : view.toString());
        mView = view;
        if (mMediaManager != null) {
            mMediaManager.bindView(view);
        }
    }
    
    /**
     * The pattern shared by the LEC tuning setters: nothing happens once the player is released;
     * with the system player the value is only stored for a later replay by detectPlayerCanPlay;
     * with an LEC player it is applied through setParameter and the stored value is cleared to -1.
     */
    public void setCachePreSize(int pre) {
        if (mMediaPlayer != null) {
            if (mDecoderType == 2) {    //使用系统播放器
                mCachePreSize = pre;
            } else {
                Logger.i("player id(%s), pre(%s)", mPlayerId, pre);
                ((LecPlayerImpl)mMediaPlayer).setParameter(LecPlayerImpl.PARAMETER_CACHE_PRE_MS, pre, 0);
                mCachePreSize = -1;
            }
        }
    }

    public void setCacheMaxSize(int max) {
        if (mMediaPlayer != null) {
            if (mDecoderType == 2) {    //使用系统播放器
                mCacheMaxSize = max;
            } else {
                Logger.i("player id(%s), max(%s)", mPlayerId, max);
                ((LecPlayerImpl)mMediaPlayer).setParameter(LecPlayerImpl.PARAMETER_CACHE_MAX_MS, max, 0);
                mCacheMaxSize = -1;
            }
        }
    }

    /**
     * The high and low values are stored and cleared together, and detectPlayerCanPlay replays
     * them only when the high value is not -1.
     */
    public void setCacheWatermark(int high, int low) {
        if (mMediaPlayer != null) {
            if (mDecoderType == 2) {    //使用系统播放器
                mCacheWatermarkHigh = high;
                mCacheWatermarkLow = low;
            } else {
                Logger.i("player id(%s), hight(%s), low(%s)", mPlayerId, high, low);
                ((LecPlayerImpl)mMediaPlayer).setParameter(LecPlayerImpl.PARAMETER_CACHE_WATERMARK_MS, high, low);
                mCacheWatermarkHigh = -1;
                mCacheWatermarkLow = -1;
            }
        }
    }

    public void setMaxDelayTime(int max) {
        if (mMediaPlayer != null) {
            if (mDecoderType == 2) {    //使用系统播放器
                mMaxDelayTime = max;
            } else {
                Logger.i("player id(%s), max(%s)", mPlayerId, max);
                ((LecPlayerImpl)mMediaPlayer).setParameter(LecPlayerImpl.PARAMETER_MAX_DELAY_MS, max, 0);
                mMaxDelayTime = -1;
            }
        }
    }

    /**
     * Sends the value 1 for PARAMETER_RTSP_PREFER_TCP; with the system player it only raises
     * mRtspPreferTcpFlag.
     */
    public void setRtspPreferTcp() {
        if (mMediaPlayer != null) {
            if (mDecoderType == 2) {    //使用系统播放器
                mRtspPreferTcpFlag = true;
            } else {
                Logger.i("player id(%s)", mPlayerId);
                ((LecPlayerImpl)mMediaPlayer).setParameter(LecPlayerImpl.PARAMETER_RTSP_PREFER_TCP, 1, 0);
                mRtspPreferTcpFlag = false;
            }
        }
    }

    public void setLogLevel(int level) {
        if (mMediaPlayer != null) {
            if (mDecoderType == 2) {    //使用系统播放器
                mLogLevel = level;
            } else {
                Logger.i("player id(%s), level(%s)", mPlayerId, level);
                ((LecPlayerImpl)mMediaPlayer).setParameter(LecPlayerImpl.PARAMETER_LOG_LEVEL, level, Logger.isOutputToLogcat() ? 0 : 1);
                mLogLevel = -1;
            }
        }
    }

    /**
     * A general pass-through to the LEC player; only the last call made under the system player is
     * stored, and it is replayed only if cmd is not -1.
     */
    public void setParameter(int cmd, int param1, int param2) {
        if (mMediaPlayer != null) {
            if (mDecoderType == 2) {    //使用系统播放器
                mParameterCmd = cmd;
                mParameterParam1 = param1;
                mParameterParam2 = param2;
            } else {
                Logger.i("player id(%s), cmd(%s), param1(%s), param2(%s)", mPlayerId, cmd, param1, param2);
                ((LecPlayerImpl)mMediaPlayer).setParameter(cmd, param1, param2);
                mParameterCmd = -1;
                mParameterParam1 = -1;
                mParameterParam2 = -1;
            }
        }
    }

    /**
     * Stored while the system player is active and replayed by detectPlayerCanPlay only when type
     * is not -1.
     */
    public void setComponent(int type, long pCom, long pCont, int flags) {
        if (mMediaPlayer != null) {
            if (mDecoderType == 2) {    //使用系统播放器
                mComponentType = type;
                mComponentPCom = pCom;
                mComponentPCont = pCont;
                mComponentFlags = flags;
            } else {
                Logger.i("player id(%s), type(%s), pCom(%s), pCont(%s), flags(%s)", mPlayerId, type, pCom, pCont, flags);
                ((LecPlayerImpl)mMediaPlayer).setComponent(type, pCom, pCont, flags);
                mComponentType = -1;
                mComponentPCom = -1;
                mComponentPCont = -1;
                mComponentFlags = -1;
            }
        }
    }

    /**
     * Only switches between LEC hard (0) and LEC soft (1) on the existing LEC player through
     * PARAMETER_DECODER_SOFTWARE. A request equal to the current type, any request while the
     * system player is active, a request for 2 or any other out-of-range value, and a released
     * player are all ignored.
     */
    public void setDecoderType(int decoderType) {
        if (mDecoderType != decoderType && mDecoderType != 2 &&
                0 <= decoderType && 1 >= decoderType &&
                mMediaPlayer != null) {
            // Uses the same flag checks as createPlayer, but instead of falling back it returns
            // and keeps the current decoder; the local and server LEC checks apply to soft
            // decoding too.
            if (sAllowUseLec) {
                //允许使用LEC播放器
                if (sServerAllowUseLec) {
                    //允许使用LEC播放器
                    if (0 == decoderType && !sAllowUseLecHard) {
                        Logger.w("player id(%s), local reason current device cannot use LEC hard decode player.", mPlayerId);
                        //不允许使用LEC硬解码
                        return;
                    } else if (0 == decoderType && !sServerAllowUseLecHard) {
                        Logger.w("player id(%s), server policy current device cannot use LEC hard decode player.", mPlayerId);
                        //不允许使用LEC硬解码
                        return;
                    } else {
                        //允许使用
                    }
                } else {
                    Logger.w("player id(%s), server policy current device cannot use LEC player.", mPlayerId);
                    //不允许使用LEC播放器
                    return;
                }
            } else {
                Logger.w("player id(%s), local reason current device cannot use LEC player.", mPlayerId);
                //不允许使用LEC播放器
                return;
            }

            mDecoderType = decoderType;
            if (mDecoderType == 1) {
                Logger.i("player id(%s), switch the LEC soft decode player.", mPlayerId);
                ((LecPlayerImpl)mMediaPlayer).setParameter(LecPlayerImpl.PARAMETER_DECODER_SOFTWARE, 1, 0);
            } else {
                Logger.i("player id(%s), switch the LEC hard decode player.", mPlayerId);
                ((LecPlayerImpl)mMediaPlayer).setParameter(LecPlayerImpl.PARAMETER_DECODER_SOFTWARE, 0, 0);
            }
            // Unlike createPlayer, a missing listener here sets the pending flag so that a later
            // setOnDecoderChangedListener reports the switch.
            if (mOnDecoderChangedListener != null) {
                mNeedCallbackDecoderChanged = false;
                mOnDecoderChangedListener.onDecoderChanged(mDecoderType);
            } else {
                mNeedCallbackDecoderChanged = true;
            }
        }
    }

    public int getDecoderType() {
        return mDecoderType;
    }

    public int getPlayerState() {
        return mCurrentState;
    }

    /**
     * The surface is stored even when no player exists, so attachDisplay can give it to a
     * recreated player; a kept surface takes priority over a kept holder.
     */
    public void setSurface(Surface surface) {
        Logger.i("player id(%s), Surface(%s), is valid(%s)",
                mPlayerId,
                surface == null ? "null" : surface.toString(),
                surface != null && surface.isValid());
        mSurface = surface;
            if (mMediaPlayer != null) {
        mMediaPlayer.setSurface(surface);
        }
    }

    /**
     * The holder is stored for attachDisplay, which uses it only when no surface is kept.
     */
    public void setDisplay(SurfaceHolder sh) {
        Surface surface = sh == null ? null : sh.getSurface();
        Logger.i("player id(%s), SurfaceHolder(%s), Surface(%s), is valid(%s)",
                mPlayerId,
                sh == null ? "null" : sh.toString(),
                surface == null ? "null" : surface.toString(),
                surface != null && surface.isValid());
        mSurfaceHolder = sh;
        if (mMediaPlayer != null) {
        mMediaPlayer.setDisplay(sh);
        }
    }

    /**
     * Gets the play URL through a new MediaManager without giving it to the wrapped player, using
     * the same steps as setDataSource's first-source branch. Because mMediaManager stays set
     * afterwards, a later setDataSource plays source.getSource() as given. Throws
     * IllegalArgumentException when the source or its original URL is missing.
     */
    public String getCdeUrl(final MediaSource source) throws IllegalArgumentException {
        Logger.i("player id(%s)", mPlayerId);

        // All later "spend time" logs up to prepared, rendering start, completion and error are
        // measured from here.
        mInitStartTime = System.nanoTime();

        if (source == null || StringUtils.isEmpty(source.getOriginalUrl())) {
            throw new IllegalArgumentException("Illegal MediaSource argument.");
        }

        // This can replace the wrapped player with an LEC one, so it must run before the first
        // seek below, which calls the wrapped player.
        detectPlayerCanPlay(source.getOriginalUrl());

        //首次播放
        if (!mManualFirstSeek) {
            //首次Seek
            int position = source.getPlayPosition();
            // A start position of 0 or less means no first seek. The LEC player gets seekTo
            // straight away; the system player keeps the position in mStartPlayPosition until
            // onPrepared. mNeedCallbackSeekComplete false keeps this seek from being reported to
            // the caller.
            if (0 < position) {
                mNeedCallbackSeekComplete = false;
                if (mDecoderType != 2) {
                    Logger.i("player id(%s), first seek position(%s)", mPlayerId, position);
                    mSeekStartTime = System.nanoTime();
                    mStartPlayPosition = 0;
                    mMediaPlayer.seekTo(position);
                    Logger.i("player id(%s), first seek spend time(%s)", mPlayerId, StringUtils.formatTime(System.nanoTime() - mSeekStartTime));
                } else {
                    mStartPlayPosition = position;
                }
            }
        } else {
            // After a seekTo made before playback, the remembered position replaces the one
            // carried by the source, so the MediaManager created next sees it.
            source.setPlayPosition(mSeekWhenPrepared);
        }

        //MediaManager
        mMediaManager = MediaManager.create(source);
        mMediaManager.trackMediaPlayBegin();

        //CmfHelper
        mTaskId = source.getTaskId();
        CmfHelperImpl.getInstance().resetPreloadTaskId(mTaskId);

        //回调
        mMediaManager.bindPlayer(this);
        mMediaManager.bindView(mView);
        // Registers this object for all three MediaManager callbacks; doOnError and
        // releaseMediaManager clear them again.
        mMediaManager.setListenerCallback(this, this, this);

        //获取
        mMediaManager.trackPlayerGetCdeUrl(mAddPlayerId);
        // The URL depends on the decoder type, so it is requested only after detectPlayerCanPlay
        // has settled the decoder.
        String url = mMediaManager.getPlayUrl(mDecoderType);
        mLinkShellUrl = mMediaManager.getLinkShellUrl();
        Logger.i("player id(%s), task id(%s), cde url(%s)", mPlayerId, mTaskId, url);

        return url;
    }

    /**
     * Resets both states to idle, then either builds a MediaManager and plays the URL it returns,
     * or, when getCdeUrl already made one, plays source.getSource() as given. switchSource only
     * goes to tracking. Throws IllegalArgumentException for a missing source and
     * IllegalStateException after release.
     */
    @SuppressLint("NewApi")
    public void setDataSource(Context context, MediaSource source, Map<String, String> headers, boolean switchSource) throws IllegalStateException, IOException, IllegalArgumentException, SecurityException {
        Logger.i("player id(%s)", mPlayerId);

        mCurrentState = 0;
        mTargetState = 0;

        //默认参数
        mContext = context;
        // Context and headers are kept so enableSystemPlayer can repeat this call on a new system
        // player.
        mHeaders = headers;

        if (source == null || StringUtils.isEmpty(source.getSource())) {
            throw new IllegalArgumentException("Illegal MediaSource argument.");
        }

        if (mMediaPlayer == null) {
            throw new IllegalStateException("Illegal MediaPlayer state.");
        }

        if (mMediaManager == null) {

            mInitStartTime = System.nanoTime();

            detectPlayerCanPlay(source.getSource());

            //首次播放
            if (!mManualFirstSeek) {
                //首次Seek
                int position = source.getPlayPosition();
                if (0 < position) {
                    mNeedCallbackSeekComplete = false;
                    if (mDecoderType != 2) {
                        Logger.i("player id(%s), first seek position(%s)", mPlayerId, position);
                        mSeekStartTime = System.nanoTime();
                        mStartPlayPosition = 0;
                        mMediaPlayer.seekTo(position);
                        Logger.i("player id(%s), first seek spend time(%s)", mPlayerId, StringUtils.formatTime(System.nanoTime() - mSeekStartTime));
                    } else {
                        mStartPlayPosition = position;
                    }
                }
            } else {
                source.setPlayPosition(mSeekWhenPrepared);
            }

            //MediaManager
            mMediaManager = MediaManager.create(source);
            mMediaManager.trackMediaPlayBegin();

            //CmfHelper
            mTaskId = source.getTaskId();
            CmfHelperImpl.getInstance().resetPreloadTaskId(mTaskId);

            //回调
            mMediaManager.bindPlayer(this);
            mMediaManager.bindView(mView);
            mMediaManager.setListenerCallback(this, this, this);

            mMediaManager.trackPlayerSetSource(switchSource, mAddPlayerId);
            mPlayUrl = mMediaManager.getPlayUrl(mDecoderType);
            mLinkShellUrl = mMediaManager.getLinkShellUrl();
        } else {
            mPlayUrl = source.getSource();   //直接播放
        }

        if (MediaManager.existProxy() && mDecoderType != 2) {
            if (mPlayUrl.contains("://127.0.0.1")) {
                ((LecPlayerImpl)mMediaPlayer).setOpt("http_proxy", "never");
            } else {
                ((LecPlayerImpl)mMediaPlayer).setOpt("http_proxy", String.format(FORMAT_HTTP_PROXY, Proxy.getDefaultHost(), Proxy.getDefaultPort()));
            }
        }

        // The adapters are installed on every call because stop() removes them and a player
        // recreated by detectPlayerCanPlay starts without any.
        initListener();

        Logger.i("player id(%s), task id(%s), real content(%s)", mPlayerId, mTaskId, mPlayUrl);
        // The overload that takes headers exists only from API 14, so older releases play the URI
        // without headers.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mMediaPlayer.setDataSource(context, Uri.parse(mPlayUrl));
        } else {
            mMediaPlayer.setDataSource(context, Uri.parse(mPlayUrl), headers);
        }

        Logger.i("player id(%s), task id(%s), spend time(%s)", mPlayerId, mTaskId, StringUtils.formatTime(System.nanoTime() - mInitStartTime));
    }

    private void detectPlayerCanPlay(String url) {
        //系统播放器不支持rtmp和https流时切换LEC播放器
        if ((url.startsWith("rtmp://") ||
                url.startsWith("https://")) &&
                mDecoderType == 2 &&
                sAllowUseLec &&
                sServerAllowUseLec) {
            Logger.i("System player does not support current stream(%s), playback will switch LEC player.", url);
            // Errors while tearing down the old player are only logged, so the switch to LEC
            // always goes ahead.
            try {
                reset(true);
                release(false, true);
            } catch (Exception e) {
                Logger.w(e.toString());
            }
            mNeedCallbackDecoderChanged = true;
            // The flag is raised before createPlayer so a registered listener hears about the
            // switch at once, or a later one does.
            createPlayer(!sAllowUseLecHard || !sServerAllowUseLecHard ? 1 : 0);     //创建LEC播放器
            //重新设置参数
            if (mCachePreSize != -1) {
                setCachePreSize(mCachePreSize);
            }
            if (mCacheMaxSize != -1) {
                setCacheMaxSize(mCacheMaxSize);
            }
            if (mCacheWatermarkHigh != -1) {
                setCacheWatermark(mCacheWatermarkHigh, mCacheWatermarkLow);
            }
            if (mMaxDelayTime != -1) {
                setMaxDelayTime(mMaxDelayTime);
            }
            if (mLogLevel != -1) {
                setLogLevel(mLogLevel);
            }
            if (mParameterCmd != -1) {
                setParameter(mParameterCmd, mParameterParam1, mParameterParam2);
            }
            if (mComponentType != -1) {
                setComponent(mComponentType, mComponentPCom, mComponentPCont, mComponentFlags);
            }
            if (mRtspPreferTcpFlag) {
                setRtspPreferTcp();
            }
            // Volume, wake mode, looping and screen-on are kept for any decoder type and are
            // applied directly to the new player.
            if (mLeftVolume != -1) {
                mMediaPlayer.setVolume(mLeftVolume, mRightVolume);
            }
            if (mWakeMode != -1) {
                mMediaPlayer.setWakeMode(mContext, mWakeMode);
            }
            if (mLoopingFlag) {
                mMediaPlayer.setLooping(mLooping);
            }
            if (mScreenOnWhilePlayingFlag) {
                mMediaPlayer.setScreenOnWhilePlaying(mScreenOnWhilePlaying);
            }

            //设置显示
            attachDisplay();
        }
    }

    /**
     * Gives the current player the kept surface, which wins over a kept holder.
     */
    private void attachDisplay() {
        if (mSurface != null) {
            mMediaPlayer.setSurface(mSurface);
        } else if (mSurfaceHolder != null) {
            mMediaPlayer.setDisplay(mSurfaceHolder);
        }
    }

    /**
     * 10秒后模拟播放完成.
     */
    private void simulationOnCompletion() {
        if (mMediaManager != null) {
            mMediaManager.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCurrentState = 6;
                    mTargetState = 6;
                    Logger.i("player id(%s), task id(%s), spend time(%s)",
                            mPlayerId, mTaskId, StringUtils.formatTime(System.nanoTime() - mInitStartTime));
                    handleRtmpP2P();
                }
            }, 1000 * 10);   //10秒
        }
    }

    /**
     * Installs adapters on the current wrapped player that turn its callbacks into state changes,
     * MediaManager tracking and calls to this class's listeners; the LEC-only events are hooked
     * only when the decoder is not 2, because they need the LecPlayerImpl cast.
     */
    private void initListener() {
        mMediaPlayer.setOnVideoSizeChangedListener(new android.media.MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(android.media.MediaPlayer mp, int width, int height) {
                Logger.i("player id(%s), task id(%s), video size(%sx%s)", mPlayerId, mTaskId, width, height);
                // Both dimensions must be positive, so a 0x0 report marks the stream as having no
                // video and blocks the rendering-start event that start() or a later size change
                // would otherwise make up.
                mVideoStream = width > 0 && height > 0;
                if (mMediaManager != null) {
                    mMediaManager.trackVideoSizeChanged(width, height);
                }
                if (mOnVideoSizeChangedListener != null) {
                    mOnVideoSizeChangedListener.onVideoSizeChanged(MediaPlayerImpl.this, width, height);
                }
                // A size change may be the last condition needed for the made-up rendering start
                // when playback is already running.
                manualCallbackVideoRenderingStart(false);
            }
        });

        mMediaPlayer.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(android.media.MediaPlayer mp) {
                mCurrentState = 2;
                Logger.i("player id(%s), task id(%s), spend time(%s)",
                        mPlayerId, mTaskId, StringUtils.formatTime(System.nanoTime() - mInitStartTime));

                // The duration is read once at prepare time and cached until resetParam or
                // getDuration clears it.
                mDuration = mp.getDuration();

                //首次播放
                if (mStartPlayPosition > 0) {
                    mSeekStartTime = System.nanoTime();
                    mp.seekTo(mStartPlayPosition);
                    mStartPlayPosition = 0;
                }

                if (mMediaManager != null) {
                    mMediaManager.trackPlayerPrepared(mDuration);
                }
                if (mOnPreparedListener != null) {
                    //关系到时间轴等ui显示
                    if (!mVideoRenderingStarted) {
                        mOnPreparedListener.onPrepared(MediaPlayerImpl.this);
                    }
                }

                // Carries out a start() that arrived while the player was still preparing.
                if (mTargetState == 3 &&
                        mCurrentState != 3) {
                    start();
                }
            }
        });

        mMediaPlayer.setOnBufferingUpdateListener(new android.media.MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(android.media.MediaPlayer mp, int percent) {
                // If the duration is unknown (-1), it is fetched only in a playback state and the
                // update is dropped when the duration is still 0 or less; a known duration of 0
                // also drops it. Values from 99 up are reported as 100 and negative values as 0,
                // so 99 becomes 100, and only changed values are passed on.
                if (mDuration < 0) {
                    if (!isInPlaybackState()) {
                        return;
                    }
                    mDuration = mMediaPlayer.getDuration();
                    if (mDuration <= 0) {
                        return;
                    }
                } else if (mDuration == 0) {
                    return;
                }

                if (percent >= 99) {
                    percent = 100;
                } else if (percent < 0) {
                    percent = 0;
                }

                if (mBufferPercentage != percent) {
                    mBufferPercentage = percent;
                    Logger.d("player id(%s), task id(%s), buffer percent(%s)", mPlayerId, mTaskId, mBufferPercentage);

                    if (mOnBufferingUpdateListener != null) {
                        mOnBufferingUpdateListener.onBufferingUpdate(MediaPlayerImpl.this, mBufferPercentage);
                    }
                }
            }
        });

        mMediaPlayer.setOnSeekCompleteListener(new android.media.MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(android.media.MediaPlayer mp) {
                // Seeks made before playback (first seeks) clear this flag, so only seekTo calls
                // made during playback are reported as complete.
                if (mNeedCallbackSeekComplete) {
                    Logger.i("player id(%s), task id(%s), spend time(%s)",
                            mPlayerId, mTaskId, StringUtils.formatTime(System.nanoTime() - mSeekStartTime));

                    if (mMediaManager != null) {
                        mMediaManager.trackPlayerSeekComplete();
                    }
                    if (mOnSeekCompleteListener != null) {
                        mOnSeekCompleteListener.onSeekComplete(MediaPlayerImpl.this);
                    }
                }
            }
        });

        mMediaPlayer.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(android.media.MediaPlayer mp) {
                // For an rtmp p2p stream, completion waits for the response-code check, whose
                // result (target state 6) chooses between completion and a replay.
                mCurrentState = 6;
                mTargetState = 6;
                Logger.i("player id(%s), task id(%s), spend time(%s)",
                        mPlayerId, mTaskId, StringUtils.formatTime(System.nanoTime() - mInitStartTime));
                if (!handleRtmpP2P()) {
                    doOnCompletion();
                }
            }
        });

        mMediaPlayer.setOnInfoListener(new android.media.MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(android.media.MediaPlayer mp, int what, int extra) {
                Logger.i("player id(%s), task id(%s), what(%s), extra(%s)", mPlayerId, mTaskId, what, extra);
                // Event 1000 is turned into the rendering-start code and falls through into that
                // case, since there is no break.
                switch (what) {
                    case 1000:
                        what = android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START;
                    case android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                        mVideoRenderingStarted = true;
                        // After a resume the event is only logged. On a replay the first frame
                        // ends the buffering that handleRtmpP2P showed, and the event is consumed
                        // without tracking and without being passed on as rendering start.
                        if (mPlayerResumed) {
                            Logger.i("player id(%s), task id(%s), spend time(%s), auto callback onVideoRenderingStart after resume.",
                                    mPlayerId, mTaskId, StringUtils.formatTime((System.nanoTime() - mResumeStartTime)));
                        } else {
                            Logger.i("player id(%s), task id(%s), spend time(%s), auto callback onVideoRenderingStart after prepare.",
                                    mPlayerId, mTaskId, StringUtils.formatTime((System.nanoTime() - mInitStartTime)));
                            if (mReplay) {
                                if (mMediaManager != null) {
                                    mMediaManager.stopDownloadSpeedGet();
                                }
                                if (mOnInfoListener != null) {
                                    mOnInfoListener.onInfo(MediaPlayerImpl.this, android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
                                }
                                return true;
                            }
                        }
                        if (mMediaManager != null) {
                            mMediaManager.trackVideoRenderingStart();
                        }
                        break;
                    case android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        if (mMediaManager != null) {
                            mMediaManager.trackPlayerBufferingStart();
                        }
                        break;
                    case android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        if (mMediaManager != null) {
                            mMediaManager.trackPlayerBufferingEnd();
                        }
                        break;
                    case 703:
                        // For an extra of 800 this gives 800 * 1024 / 8 = 102400.
                        extra = extra * 1024 / 8;  //Kbps 换算 Bps
                        break;
                    default:
                        break;
                }

                // Without a listener the event counts as not handled.
                return mOnInfoListener != null && mOnInfoListener.onInfo(MediaPlayerImpl.this, what, extra);
            }
        });

        mMediaPlayer.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                // An LEC player supplies its own error text, while the system player's extra is
                // turned into a string. For what equal to Integer.MIN_VALUE only the state changes
                // and no callback follows. An rtmp p2p stream first checks its response code, with
                // target state -1 leading to doOnError.
                mCurrentState = -1;
                mTargetState = -1;
                mErrorWhat = what;
                if (mMediaPlayer != null && mDecoderType != 2) {
                    mErrorInfo = ((LecPlayerImpl)mMediaPlayer).getErrorInfo();
                } else {
                    mErrorInfo = String.valueOf(extra);
                }
                Logger.e("player id(%s), task id(%s), spend time(%s), what(%s), extra(%s)",
                        mPlayerId, mTaskId, StringUtils.formatTime((System.nanoTime() - mInitStartTime)), what, mErrorInfo);
                if (Integer.MIN_VALUE != what) {
                    if (!handleRtmpP2P()) {
                        doOnError();
                    }
                }
                // Returning true marks the error as handled; for the system player this stops
                // Android from calling the completion listener after the error.
                return true;
            }
        });

        if (mDecoderType != 2) {
            ((LecPlayerImpl)mMediaPlayer).setOnTrySoftDecoderListener(new MediaPlayer.OnTrySoftDecoderListener() {
                @Override
                public void onTrySoftDecoder(int decoderType) {
                    Logger.i("player id(%s), task id(%s), try soft decoder.", mPlayerId, mTaskId);
                    if (mOnTrySoftDecoderListener != null) {
                        mOnTrySoftDecoderListener.onTrySoftDecoder(decoderType);
                    }
                }
            });
            ((LecPlayerImpl)mMediaPlayer).setOnDownloadFinishedListener(new MediaPlayer.OnDownloadFinishedListener() {
                @Override
                public void onDownloadFinished() {
                    Logger.i("player id(%s), task id(%s)", mPlayerId, mTaskId);
                    if (mOnDownloadFinishedListener != null) {
                        mOnDownloadFinishedListener.onDownloadFinished();
                    }
                }
            });
            ((LecPlayerImpl)mMediaPlayer).setOnVideoRotateListener(new MediaPlayer.OnVideoRotateListener() {
                @Override
                public void onVideoRotate(int degree) {
                    Logger.i("player id(%s), task id(%s), degree(%s).", mPlayerId, mTaskId, degree);
                    if (mOnVideoRotateListener != null) {
                        mOnVideoRotateListener.onVideoRotate(degree);
                    }
                }
            });
            ((LecPlayerImpl)mMediaPlayer).setPlayerExpandEventCallback(new MediaPlayer.PlayerExpandEventCallback() {
                @Override
                public boolean expandEventCallback(MediaPlayer mp, int what, Object arg) {
                    switch (what) {
                        // Event 12 carries a string argument; when the caller's callback returns
                        // true, playback moves to the system player through enableSystemPlayer.
                        // Every other event is only logged and passed on, and this adapter always
                        // returns false.
                        case 12:
                            String m3u8 = arg == null ? "null" : (String) arg;
                            Logger.i("player id(%s), task id(%s), what(%s), arg(%s)", mPlayerId, mTaskId, what, m3u8);
                            if (mPlayerExpandEventCallback != null && !StringUtils.isEmpty(m3u8)) {
                                if (mPlayerExpandEventCallback.expandEventCallback(MediaPlayerImpl.this, what, arg)) {
                                    enableSystemPlayer();
                                }
                            }
                            break;
                        default:
                            Logger.i("player id(%s), task id(%s), what(%s), arg(%s)", mPlayerId, mTaskId, what, arg);
                            if (mPlayerExpandEventCallback != null) {
                                mPlayerExpandEventCallback.expandEventCallback(MediaPlayerImpl.this, what, arg);
                            }
                            break;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * LEC不支持当前流, 切换系统播放器播放
     */
    private void enableSystemPlayer() {
        Logger.i("LEC player does not support current stream, playback will switch system player.");
        try {
            reset(false);
            release(false, false);
        } catch (Exception e) {
            Logger.e(e.toString());
        }

        mNeedCallbackDecoderChanged = true;
        createPlayer(2);
        // The surface kept by release(false, false) goes to the new player.
        attachDisplay();
        try {
            setDataSource(mContext, mMediaManager.getMediaSource(), mHeaders);
            prepareAsync();
        } catch (Exception e) {
            Logger.e("player id(%s), task id(%s), Enable the system MediaPlayer play failed, %s", mPlayerId, mTaskId, e.toString());
            mCurrentState = -1;
            mTargetState = -1;

            mErrorWhat = 1;
            mErrorInfo = e.toString();
            doOnError();
        }
    }

    /**
     * Returns true when the MediaManager reports an rtmp p2p channel and then starts an
     * asynchronous response-code check on mPlayUrl; onGetResponseCode later uses mTargetState to
     * decide between error, completion and replay. While the check runs, a caller that already
     * sees video is shown buffering.
     */
    private boolean handleRtmpP2P() {
        boolean isRtmpP2P = false;
        if (mMediaManager != null &&
                mMediaManager.isRtmpP2P()) {
            Logger.i("player id(%s), task id(%s), detection of CDE rtmp channel connection is normal.", mPlayerId, mTaskId);
            isRtmpP2P = true;

            mGetResponseCodeStartTime = System.nanoTime();

            if (mVideoRenderingStarted && mOnInfoListener != null) {
                mOnInfoListener.onInfo(this, android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
            }

            mMediaManager.trackResponseCodeAsyncGet(mPlayUrl);
        }
        return isRtmpP2P;
    }

    private void doOnCompletion() {
        if (mOnCompletionListener != null) {
            mOnCompletionListener.onCompletion(this);
        }
    }

    /**
     * Detaches this object's MediaManager callbacks and stops tracking before recording the error;
     * releaseMediaManager later sees state -1 and does not repeat these steps.
     */
    private void doOnError() {
        if (mMediaManager != null) {
            mMediaManager.setListenerCallback(null, null, null);
            mMediaManager.stopTrack();
            mMediaManager.trackPlayerError(mErrorWhat, mErrorInfo);
        }
        if (mOnErrorListener != null) {
            mOnErrorListener.onError(this, mErrorWhat, mErrorInfo);
        }
    }

    /**
     * Same as the four-argument form with switchSource false.
     */
    public void setDataSource(Context context, MediaSource source, Map<String, String> headers) throws IllegalStateException, IOException, IllegalArgumentException, SecurityException {
        setDataSource(context, source, headers, false);
    }

    public void setDataSource(Context context, MediaSource source) throws IllegalStateException, IOException, IllegalArgumentException, SecurityException {
        setDataSource(context, source, null);
    }

    /**
     * The blocking form; unlike prepareAsync it skips the overload-protection and RTSP
     * response-code checks. The state becomes 1 only after the wrapped prepare() returns.
     */
    public void prepare() throws IllegalStateException, IOException {
        if (mMediaPlayer == null) {
            throw new IllegalStateException("Illegal MediaPlayer state.");
        }

        mStartTime = System.nanoTime();
        Logger.i("player id(%s), task id(%s)", mPlayerId, mTaskId);

        if (mOnLoadingStartListener != null) {
            mOnLoadingStartListener.onLoadingStart(this);
        }
        mMediaPlayer.prepare();
        mCurrentState = 1;

        if (mMediaManager != null) {
            mMediaManager.trackPlayerPrepare();
        }

        long throughTime = System.nanoTime() - mStartTime;
        Logger.i("player id(%s), task id(%s), spend time(%s)",
                mPlayerId, mTaskId, StringUtils.formatTime(throughTime));
    }

    /**
     * When the MediaManager asks for overload protection, or the source is a pass-through RTSP
     * source, the real prepareAsync is put off: an asynchronous check on mPlayUrl runs, and
     * onGetErrorCode or onGetResponseCode calls prepareAsync later. The state stays where
     * setDataSource left it in the meantime.
     */
    public void prepareAsync() throws IllegalStateException {
        if (mMediaPlayer == null) {
            throw new IllegalStateException("Illegal MediaPlayer state.");
        }

        mStartTime = System.nanoTime();

        Logger.i("player id(%s), task id(%s)", mPlayerId, mTaskId);

        // Loading start is reported before the method knows which path it will take, so the
        // deferred paths report it too.
        if (mOnLoadingStartListener != null) {
            mOnLoadingStartListener.onLoadingStart(this);
        }

        if (mMediaManager != null) {
            if (mMediaManager.needOverLoadProtect()) {
                Logger.i("player id(%s), task id(%s), open overload protect mode.", mPlayerId, mTaskId);
                //异常开启返回码检测
                mMediaManager.trackErrorCodeAsyncGet(mPlayUrl);
                return;
            } else if (mMediaManager.passTransfer() &&
                    mMediaManager.useRtspProtocol()) {
                Logger.i("player id(%s), task id(%s), use rtsp protocol play.", mPlayerId, mTaskId);
                //RTSP
                mGetResponseCodeStartTime = System.nanoTime();
                mMediaManager.trackResponseCodeAsyncGet(mPlayUrl);
                return;
            }
        }

        mMediaPlayer.prepareAsync();
        mCurrentState = 1;

        if (mMediaManager != null) {
            mMediaManager.trackPlayerPrepare();
        }

        long throughTime = System.nanoTime() - mStartTime;
        Logger.i("player id(%s), task id(%s), spend time(%s)",
                mPlayerId, mTaskId, StringUtils.formatTime(throughTime));
    }

    @Override
    public void onGetErrorCode(int errorCode) {
        if (mMediaPlayer == null || mCurrentState == 5) {
            return; //播放器已经停止
        }

        Logger.i("player id(%s), task id(%s), spend time(%s), error code(%s)",
                mPlayerId, mTaskId,
                StringUtils.formatTime(System.nanoTime() - mInitStartTime),
                errorCode);

        if (mOnOverloadProtectedListener != null &&
                !mOnOverloadProtectedListener.onOverloadProtected(errorCode)) {
            Logger.i("player id(%s), task id(%s), upper choose not to play.", mPlayerId, mTaskId);
            return;
        }

        try {
            mStartTime = System.nanoTime();
            Logger.i("player id(%s), task id(%s), prepareAsync.", mPlayerId, mTaskId);

            if (mMediaPlayer != null) {
                mMediaPlayer.prepareAsync();
                mCurrentState = 1;
            }

            if (mMediaManager != null) {
                mMediaManager.trackPlayerPrepare();
            }

            long throughTime = System.nanoTime() - mStartTime;
            Logger.i("player id(%s), task id(%s), prepareAsync spend time(%s)",
                    mPlayerId, mTaskId, StringUtils.formatTime(throughTime));
        } catch (IllegalStateException e) {
            Logger.e("player id(%s), task id(%s), prepareAsync failed, %s", mPlayerId, mTaskId, e.toString());
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(this, 1, "In the invalid state asynchronous prepare");
            }
        }
    }

    @Override
    public void onGetResponseCode(int responseCode) {
        if (mMediaPlayer == null || mCurrentState == 5) {
            return; //播放器已经停止
        }

        Logger.i("player id(%s), task id(%s), spend time(%s), response code(%s)",
                mPlayerId, mTaskId,
                StringUtils.formatTime(System.nanoTime() - mGetResponseCodeStartTime),
                responseCode);

        if (responseCode != HttpURLConnection.HTTP_OK) {
            if (mTargetState == -1) {  //RTMP流异常
                Logger.i("player id(%s), task id(%s), rtmp server stream exception.", mPlayerId, mTaskId);
                if (mVideoRenderingStarted && mOnInfoListener != null) {
                    mOnInfoListener.onInfo(this, android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
                }
                doOnError();
            } else if (mTargetState == 6) {
                Logger.i("player id(%s), task id(%s), rtmp server stream end.", mPlayerId, mTaskId);
                if (mVideoRenderingStarted && mOnInfoListener != null) {
                    mOnInfoListener.onInfo(this, android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
                }
                doOnCompletion();
            } else {    //RTSP流异常
                Logger.i("player id(%s), task id(%s), rtsp server stream exception.", mPlayerId, mTaskId);
            }
            return;
        } else {
            // For example, a p2p stream completes, so the target is 6; a 200 code then leads to
            // stop, reset, setDataSource(mPlayUrl), target 3 and prepareAsync, and onPrepared
            // starts playback because the target is 3.
            if (mTargetState != -1 &&
                    mTargetState != 6) {
                try {
                    mStartTime = System.nanoTime();
                    Logger.i("player id(%s), task id(%s), prepareAsync.", mPlayerId, mTaskId);

                    if (mMediaPlayer != null) {
                        mMediaPlayer.prepareAsync();
                        mCurrentState = 1;
                    }

                    if (mMediaManager != null) {
                        mMediaManager.trackPlayerPrepare();
                    }

                    long throughTime = System.nanoTime() - mStartTime;
                    Logger.i("player id(%s), task id(%s), prepareAsync spend time(%s)",
                            mPlayerId, mTaskId, StringUtils.formatTime(throughTime));
                } catch (IllegalStateException e) {
                    Logger.e("player id(%s), task id(%s), prepareAsync failed, %s", mPlayerId, mTaskId, e.toString());
                    if (mOnErrorListener != null) {
                        mOnErrorListener.onError(this, 1, "In the invalid state asynchronous prepare");
                    }
                }
            } else {
                if (mMediaPlayer != null) {
                    Logger.i("player id(%s), task id(%s), replay the rtmp p2p stream.", mPlayerId, mTaskId);

                    // The replay reuses the same player and URL; resetting mInitStartTime measures
                    // the replay's timing from this point.
                    mReplay = true;
                    mInitStartTime = System.nanoTime();
                    try {
                        mMediaPlayer.stop();
                        mMediaPlayer.reset();
                        mMediaPlayer.setDataSource(mPlayUrl);

                        mTargetState = 3;
                        mMediaPlayer.prepareAsync();
                        mCurrentState = 1;
                    } catch (Exception e) {
                        Logger.e("player id(%s), task id(%s), replay failed, %s", mPlayerId, mTaskId, e.toString());
                        if (mTargetState == -1) {
                            doOnError();
                        } else if (mTargetState == 6) {
                            doOnCompletion();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onGetDownloadSpeed() {
        if (mMediaPlayer == null || mOnInfoListener == null || mCurrentState == 5) {
            return; //播放器已经停止
        }

        long speed = 0L;
        if (!StringUtils.isEmpty(mLinkShellUrl)) {
            speed = CmfHelperImpl.getInstance().getStateLastReceiveSpeed(mLinkShellUrl);
        } else if (mDecoderType != 2) {
            speed = ((LecPlayerImpl)mMediaPlayer).getParameter(LecPlayerImpl.PARAMETER_STATIS_DOWNLOAD_SPEED);
        }

        if (speed < 0) {
            speed = 0;
        }

        if (mDownloadSpeed != speed) {
            Logger.d("player id(%s), task id(%s), what(%s), extra(%s), manual callback download speed.",
                    mPlayerId, mTaskId, 703, speed);
            mOnInfoListener.onInfo(this, 703, speed);
            mDownloadSpeed = speed;
        }
    }

    /**
     * Throws after release. In states 0, 1, 5 and -1 it only records target 3, which onPrepared
     * acts on; note that after stop() this means start() only records the target.
     */
    public void start() throws IllegalStateException {
        if (mMediaPlayer == null) {
            throw new IllegalStateException("Illegal MediaPlayer state.");
        }

        mStartTime = System.nanoTime();
        Logger.i("player id(%s), task id(%s)", mPlayerId, mTaskId);

        if (!isInPlaybackState()) {
            mTargetState = 3;
            return;
        }

        mMediaPlayer.start();
        mCurrentState = 3;

        if (mMediaManager != null) {
            mMediaManager.trackPlayerStart();
        }

        long throughTime = System.nanoTime() - mStartTime;
        Logger.i("player id(%s), task id(%s), spend time(%s)",
                mPlayerId, mTaskId, StringUtils.formatTime(throughTime));

        // Lets a player that cannot report rendering start get a made-up event as soon as playback
        // begins.
        manualCallbackVideoRenderingStart(true);
    }

    /**
     * 播放器无法区分视频渲染开始时, 手动回调视频渲染开始
     * @param onPrepared true on prepared call; false on video size changed
     */
    private void manualCallbackVideoRenderingStart(boolean onPrepared) {
        if (mVideoStream && !mVideoRenderingStarted &&
                !mVideoRenderingStartable &&
                mCurrentState == 3) {
            Logger.i("player id(%s), task id(%s), spend time(%s), manual callback after %s.",
                    mPlayerId, mTaskId,
                    StringUtils.formatTime(System.nanoTime() - mInitStartTime),
                    onPrepared ? "onPrepared" : "onVideoSizeChanged");
            mVideoRenderingStarted = true;

            if (mMediaManager != null) {
                mMediaManager.trackVideoRenderingStart();
            }

            if (mOnInfoListener != null) {
                mOnInfoListener.onInfo(this, android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            }
        }
    }

    /**
     * Throws after release. The target is set first; resetParam then removes the adapters so the
     * wrapped player's late callbacks no longer reach the caller; the MediaManager is released;
     * and only then is the wrapped player stopped and the state set to 5.
     */
    public void stop() throws IllegalStateException {
        if (mMediaPlayer == null) {
            throw new IllegalStateException("Illegal MediaPlayer state.");
        }

        mStartTime = System.nanoTime();
        Logger.i("player id(%s), task id(%s)", mPlayerId, mTaskId);

        mTargetState = 5;

        //重置
        resetParam();

        releaseMediaManager();

        mMediaPlayer.stop();
        mCurrentState = 5;

        long throughTime = System.nanoTime() - mStartTime;
        Logger.i("player id(%s), task id(%s), spend time(%s)",
                mPlayerId, mTaskId, StringUtils.formatTime(throughTime));
    }

    /**
     * In the error state doOnError has already detached the callbacks and stopped tracking, so
     * that is skipped; stop and play end are tracked either way, and the reference is dropped so
     * the next source builds a new MediaManager.
     */
    private void releaseMediaManager() {
        if (mMediaManager != null) {
            if (mCurrentState != -1) {
                mMediaManager.setListenerCallback(null, null, null);
                mMediaManager.stopTrack();
            }
            mMediaManager.trackPlayerStop();
            mMediaManager.trackMediaPlayEnd();
            mMediaManager = null;
        }
    }

    /**
     * Clears the stored LEC settings, the adapters and the per-playback fields, so setDataSource
     * must run again (and reinstall the adapters) before the next playback; mAddPlayerId becomes
     * false for every later source.
     */
    private void resetParam() {
        mCachePreSize = -1;
        mCacheMaxSize = -1;
        mCacheWatermarkHigh = -1;
        mCacheWatermarkLow = -1;
        mMaxDelayTime = -1;
        mLogLevel = -1;
        mParameterCmd = -1;
        mParameterParam1 = -1;
        mParameterParam2 = -1;
        mComponentType = -1;
        mComponentFlags = -1;
        mComponentPCom = -1;
        mComponentPCont = -1;
        mRtspPreferTcpFlag = false;

        mMediaPlayer.setOnVideoSizeChangedListener(null);
        mMediaPlayer.setOnPreparedListener(null);
        mMediaPlayer.setOnBufferingUpdateListener(null);
        mMediaPlayer.setOnSeekCompleteListener(null);
        mMediaPlayer.setOnCompletionListener(null);
        mMediaPlayer.setOnInfoListener(null);
        mMediaPlayer.setOnErrorListener(null);
        if (mDecoderType != 2) {
            ((LecPlayerImpl)mMediaPlayer).setOnTrySoftDecoderListener(null);
            ((LecPlayerImpl)mMediaPlayer).setOnDownloadFinishedListener(null);
            ((LecPlayerImpl)mMediaPlayer).setOnVideoRotateListener(null);
            ((LecPlayerImpl)mMediaPlayer).setPlayerExpandEventCallback(null);
        }

        mDuration = -1;
        mDownloadSpeed = 0;         //恢复为0
        mStartPlayPosition = 0;
        mBufferPercentage = -1;
        mPlayUrl = null;
        mLinkShellUrl = null;
        mReplay = false;
        mVideoRenderingStarted = false;
        mPlayerResumed = false;
        mAddPlayerId = false;
        mNeedCallbackSeekComplete = true;
        mManualFirstSeek = false;
        mVideoStream = false;
    }

    /**
     * Throws after release. Before the player is prepared it only records target 4; since
     * onPrepared acts only on 3, this cancels a pending start.
     */
    public void pause() throws IllegalStateException {
        if (mMediaPlayer == null) {
            throw new IllegalStateException("Illegal MediaPlayer state.");
        }

        mStartTime = System.nanoTime();
        Logger.i("player id(%s), task id(%s)", mPlayerId, mTaskId);

        if (!isInPlaybackState()) {
            mTargetState = 4;
            return;
        }

        mMediaPlayer.pause();
        mCurrentState = 4;

        if (mMediaManager != null) {
            mMediaManager.trackPlayerPause();
        }

        long throughTime = System.nanoTime() - mStartTime;
        Logger.i("player id(%s), task id(%s), spend time(%s)",
                mPlayerId, mTaskId, StringUtils.formatTime(throughTime));
    }

    /**
     * Pauses the MediaManager channel with false, while handleSuspend passes true.
     */
    public void pauseCache() {
        mStartTime = System.nanoTime();
        Logger.i("player id(%s), task id(%s)", mPlayerId, mTaskId);

        if (mMediaManager != null) {
            mMediaManager.trackChannelPause(false);
        }

        if (mDecoderType != 2 && isInCachingState()) {
        }

        long throughTime = System.nanoTime() - mStartTime;
        Logger.i("player id(%s), task id(%s), spend time(%s)",
                mPlayerId, mTaskId, StringUtils.formatTime(throughTime));
    }

    /**
     * Resumes the MediaManager channel; it does not touch the player state.
     */
    public void resumeCache() {
        mStartTime = System.nanoTime();
        Logger.i("player id(%s), task id(%s)", mPlayerId, mTaskId);

        if (mMediaManager != null) {
            mMediaManager.trackChannelResume();
        }

        if (mDecoderType != 2 && isInCachingState()) {
        }

        long throughTime = System.nanoTime() - mStartTime;
        Logger.i("player id(%s), task id(%s), spend time(%s)",
                mPlayerId, mTaskId, StringUtils.formatTime(throughTime));
    }

    @Override
    public int getVideoWidth() {
        return mMediaPlayer != null ? mMediaPlayer.getVideoWidth() : 0;
    }

    @Override
    public int getVideoHeight() {
        return mMediaPlayer != null ? mMediaPlayer.getVideoHeight() : 0;
    }

    /**
     * Throws after release; outside a playback state it returns false without asking the wrapped
     * player.
     */
    public boolean isPlaying() throws IllegalStateException {
        if (mMediaPlayer == null) {
            throw new IllegalStateException("Illegal MediaPlayer state.");
        }
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    /**
     * Throws after release, and negative values become 0. Before playback, the position is
     * remembered for getCdeUrl or setDataSource and seek-complete is muted; an idle LEC player
     * gets the seek now, while any other case waits for onPrepared. During playback, the seek is
     * tracked, passed on and reported when complete.
     */
    public void seekTo(int msec) throws IllegalStateException {
        if (mMediaPlayer == null) {
            throw new IllegalStateException("Illegal MediaPlayer state.");
        }

        mSeekStartTime = System.nanoTime();
        Logger.i("player id(%s), task id(%s), seek position(%s)", mPlayerId, mTaskId, msec);
        if (msec < 0) {
            msec = 0;
        }

        if (!isInPlaybackState()) {
            mSeekWhenPrepared = msec;
            mManualFirstSeek = true;
            mNeedCallbackSeekComplete = false;
            // Only an LEC player that is still idle gets the seek at once; the system player, or
            // any player already preparing, waits for onPrepared through mStartPlayPosition.
            if (mDecoderType != 2 && mCurrentState == 0) {
                mStartPlayPosition = 0;
                mMediaPlayer.seekTo(msec);
                Logger.i("player id(%s), task id(%s), first seek spend time(%s)",
                        mPlayerId, mTaskId, StringUtils.formatTime(System.nanoTime() - mSeekStartTime));
            } else {
                mStartPlayPosition = msec;
            }
            return;
        }
        mManualFirstSeek = false;   //首次播放 并且 没有Seek过的情况下才会为true.
        mNeedCallbackSeekComplete = true;
        if (mMediaManager != null) {
            mMediaManager.trackPlayerSeekTo(msec);
        }
        mMediaPlayer.seekTo(msec);
        Logger.i("player id(%s), task id(%s), playing seek spend time(%s)",
                mPlayerId, mTaskId, StringUtils.formatTime(System.nanoTime() - mSeekStartTime));
    }

    /**
     * Reports 0 outside playback states instead of asking the wrapped player.
     */
    public int getCurrentPosition() {
        return isInPlaybackState() ? mMediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * Uses the same duration rules as the buffering adapter. Without a link-shell URL the percent
     * is (cached ms + position) * 1000 / duration / 10.0; for example 30000 cached, 60000 played
     * and 180000 total give 90000000 / 180000 = 500, then 50.0. The system player without a
     * link-shell URL returns early and relies on its own buffering updates.
     */
    public void detectBufferingUpdate() {
        if (mDuration < 0) {
            if (!isInPlaybackState()) {
                return;
            }
            mDuration = mMediaPlayer.getDuration();
            if (mDuration <= 0) {
                return;
            }
        } else if (mDuration == 0) {
            return;
        }

        double percent = 0;
        if (!StringUtils.isEmpty(mLinkShellUrl)) {
            percent = CmfHelperImpl.getInstance().getStateDownloadedPercent(mLinkShellUrl);
        } else {
            if (mDecoderType == 2) {
                return;
            }
            int cacheMilliSeconds = ((LecPlayerImpl)mMediaPlayer).getCacheDuration();
            int currentPosition = mMediaPlayer.getCurrentPosition();
            percent = (cacheMilliSeconds + currentPosition) * 1000L / mDuration / 10.0;
        }

        // Values from 99.0 up are reported as 100 and negative values as 0, and the result is cut
        // to an int before the change check, so 49.9 and 49.1 both report 49.
        if (percent >= 99.0) {
            percent = 100.0;
        } else if (percent < 0.0) {
            percent = 0.0;
        }

        if (mBufferPercentage != (int) percent) {
            mBufferPercentage = (int) percent;
            Logger.d("player id(%s), task id(%s), buffer percent(%s)", mPlayerId, mTaskId, mBufferPercentage);

            if (mOnBufferingUpdateListener != null) {
                mOnBufferingUpdateListener.onBufferingUpdate(this, mBufferPercentage);
            }
        }
    }

    /**
     * Returns the cached value in playback states and fetches it when it is below 0; outside
     * playback it resets the cache to -1 and returns -1.
     */
    public int getDuration() {
        if (isInPlaybackState()) {
            if (mDuration >= 0) {
                return mDuration;
            }
            mDuration = mMediaPlayer.getDuration();
            return mDuration;
        }
        mDuration = -1;
        return mDuration;
    }

    /**
     * Returns -1 for the system player or after release.
     */
    public int getCacheDuration() {
        if (mMediaPlayer != null && mDecoderType != 2) {
            return ((LecPlayerImpl)mMediaPlayer).getCacheDuration();
        } else {
            return -1;
        }
    }

    /**
     * A full release: clears the target state, releases the MediaManager and drops the kept
     * surface and holder.
     */
    public void release() {
        release(true, true);
    }

    /**
     * With the first flag false, as in the decoder-switch paths, the target state and the kept
     * surface or holder survive for the new player. The surface fields are only set to null, even
     * when the player was already released, and the Surface itself is not released here.
     */
    private void release(boolean releaseSurfaceAndClearTargetState, boolean releaseMediaManager) {
        if (mMediaPlayer != null) {
            mStartTime = System.nanoTime();
            Logger.i("player id(%s), task id(%s)", mPlayerId, mTaskId);

            if (releaseSurfaceAndClearTargetState) {
                mTargetState = 0;
            }

            if (releaseMediaManager) {
                releaseMediaManager();
            }

            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = 0;

            long throughTime = System.nanoTime() - mStartTime;
            Logger.i("player id(%s), task id(%s), spend time(%s)",
                    mPlayerId, mTaskId, StringUtils.formatTime(throughTime));
        }

        if (releaseSurfaceAndClearTargetState) {
            if (mSurface != null) {
                mSurface = null;
            }
        }

        if (releaseSurfaceAndClearTargetState) {
            if (mSurfaceHolder != null) {
                mSurfaceHolder = null;
            }
        }
    }

    /**
     * Resets the wrapped player and also releases the MediaManager.
     */
    public void reset() {
        reset(true);
    }

    /**
     * Neither state field changes here; the next setDataSource sets both back to 0.
     */
    private void reset(boolean releaseMediaManager) {
        if (mMediaPlayer != null) {
            mStartTime = System.nanoTime();
            Logger.i("player id(%s), task id(%s)", mPlayerId, mTaskId);

            if (releaseMediaManager) {
                releaseMediaManager();
            }

            mMediaPlayer.reset();

            long throughTime = System.nanoTime() - mStartTime;
            Logger.i("player id(%s), task id(%s), spend time(%s)",
                    mPlayerId, mTaskId, StringUtils.formatTime(throughTime));
        }
    }

    /**
     * Needs a playback state and a rendering start that has already happened; only LEC players can
     * succeed, and the method returns false otherwise.
     */
    public boolean suspend() {
        Logger.i("player id(%s), task id(%s)", mPlayerId, mTaskId);
        if (isInPlaybackState() && mVideoRenderingStarted) {
            mStartTime = System.nanoTime();
            boolean result = handleSuspend();
            Logger.i("player id(%s), task id(%s), spend time(%s), result(%s).",
                    mPlayerId,
                    mTaskId,
                    StringUtils.formatTime(System.nanoTime() - mStartTime),
                    result ? "success" : "failed");
            return result;
        } else {
            return false;
        }
    }

    /**
     * The MediaManager channel must pause first (or no MediaManager exists); then the LEC player
     * must suspend. Only when both succeed is the previous state saved and both state fields set
     * to 7.
     */
    private boolean handleSuspend() {
        boolean result = false;

        //CDE回调
        if (mMediaManager == null || mMediaManager.trackChannelPause(true)) {
            //LEC回调
            if (mDecoderType != 2 && ((LecPlayerImpl)mMediaPlayer).suspend()) {
                mStateWhenSuspended = mCurrentState;
                mCurrentState = 7;
                mTargetState = 7;

                if (mMediaManager != null) {
                    mMediaManager.trackPlayerSuspend();
                }

                result = true;
            }
        }

        return result;
    }

    /**
     * Works only from state 7; the result is also stored in mPlayerResumed so the next
     * rendering-start event is only logged.
     */
    public boolean resume() {
        boolean result = false;
        Logger.i("player id(%s), task id(%s)", mPlayerId, mTaskId);
        if (mMediaPlayer != null && mCurrentState == 7) {
            mResumeStartTime = System.nanoTime();
            result = handleResume();
            mPlayerResumed = result;    //记录播放器已复苏
            Logger.i("player id(%s), task id(%s), spend time(%s), result(%s).",
                    mPlayerId,
                    mTaskId,
                    StringUtils.formatTime(System.nanoTime() - mResumeStartTime),
                    result ? "success" : "failed");
        }
        return result;
    }

    /**
     * On success both state fields return to the saved state, for example 3 if playback was
     * running before suspend.
     */
    private boolean handleResume() {
        boolean result = false;
        if (mMediaManager == null || mMediaManager.trackChannelResume()) {
            if (mDecoderType != 2 && ((LecPlayerImpl)mMediaPlayer).resume()) {
                mCurrentState = mStateWhenSuspended;
                mTargetState = mStateWhenSuspended;

                if (mMediaManager != null) {
                    mMediaManager.trackPlayerResume();
                }

                result = true;
            }
        }
        return result;
    }

    /**
     * Stored even when no player exists, and replayed by detectPlayerCanPlay; the context given
     * here also replaces the one kept from setDataSource.
     */
    public void setWakeMode(Context context, int mode) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setWakeMode(context, mode);
        }
        mContext = context;
        mWakeMode = mode;
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setScreenOnWhilePlaying(screenOn);
        }
        mScreenOnWhilePlayingFlag = true;
        mScreenOnWhilePlaying = screenOn;
    }

    /**
     * Applied only to the current player; it is not stored for replay.
     */
    public void setAudioStreamType(int streamType) {
        if (mMediaPlayer != null) {
            Logger.i("player id(%s), streamtype(%s)", mPlayerId, streamType);
            mMediaPlayer.setAudioStreamType(streamType);
        }
    }

    public void setLooping(boolean looping) {
        if (mMediaPlayer != null) {
            Logger.i("player id(%s), looping(%s)", mPlayerId, looping);
            mMediaPlayer.setLooping(looping);
        }
        mLoopingFlag = true;
        mLooping = looping;
    }

    /**
     * Asks the current player, so it returns false after release even if setLooping stored true.
     */
    public boolean isLooping() {
        return mMediaPlayer != null && mMediaPlayer.isLooping();
    }

    public void setVolume(float leftVolume, float rightVolume) {
        if (mMediaPlayer != null) {
            Logger.i("player id(%s), leftVolume(%s), rightVolume(%s)", mPlayerId, leftVolume, rightVolume);
            mMediaPlayer.setVolume(leftVolume, rightVolume);
        }
        mLeftVolume = leftVolume;
        mRightVolume = rightVolume;
    }

    public void setAudioSessionId(int sessionId) throws IllegalStateException, IllegalArgumentException {
        if (mMediaPlayer == null) {
            throw new IllegalStateException("Illegal MediaPlayer state.");
        }

        Logger.i("player id(%s), sessionId(%s)", mPlayerId, sessionId);
        mMediaPlayer.setAudioSessionId(sessionId);
    }

    public int getAudioSessionId() {
        return mMediaPlayer != null ? mMediaPlayer.getAudioSessionId() : 0;
    }

    /**
     * Returns 0 for the system player or after release; the LEC statistic is a long that is cast
     * to int.
     */
    public int getFramesPerSecond() {
        return mMediaPlayer == null || mDecoderType == 2 ? 0 : (int)((LecPlayerImpl)mMediaPlayer).getParameter(LecPlayerImpl.PARAMETER_STATIS_FRAMES_PER_SECOND);
    }

    public long getLoseFpsCount() {
        return mMediaPlayer == null || mDecoderType == 2 ? 0 : ((LecPlayerImpl)mMediaPlayer).getParameter(LecPlayerImpl.PARAMETER_STATIS_LOSE_FPS_COUNT);
    }

    public String getVideoCode() {
        return "";
    }

    public String getAudioCode() {
        return "";
    }

    /**
     * Works only once a duration above 0 has been cached; it does not fetch the duration. The
     * percent is an integer, for example (30000 + 60000) * 100 / 180000 = 50, and unlike
     * detectBufferingUpdate it is not clamped.
     */
    public int getCachePercentage() {
        int percentage = 0;
        if (mMediaPlayer == null || mDuration <= 0) {
            return percentage;
        }

        if (!StringUtils.isEmpty(mLinkShellUrl)) {
            percentage = (int) CmfHelperImpl.getInstance().getStateDownloadedPercent(mLinkShellUrl);
        } else if (mDecoderType != 2) {
            int cacheMilliSeconds = ((LecPlayerImpl)mMediaPlayer).getCacheDuration();
            int currentPosition = mMediaPlayer.getCurrentPosition();
            percentage = (int) ((cacheMilliSeconds + currentPosition) * 100L / mDuration);
        }
        return percentage;
    }

    /**
     * The same sources as onGetDownloadSpeed, but negative values are returned as they are and
     * nothing is reported.
     */
    public long getDownloadSpeed() {
        long speed = 0L;
        if (mMediaPlayer != null) {
            if (!StringUtils.isEmpty(mLinkShellUrl)) {
                speed = CmfHelperImpl.getInstance().getStateLastReceiveSpeed(mLinkShellUrl);
            } else if (mDecoderType != 2) {
                speed = ((LecPlayerImpl)mMediaPlayer).getParameter(LecPlayerImpl.PARAMETER_STATIS_DOWNLOAD_SPEED);
            }
        }
        return speed;
    }

    /**
     * Only the LEC soft decode player (type 1) gets the window-changed parameter; the window
     * change is tracked for any decoder while a MediaManager exists.
     */
    public void notifySurfaceChanged() {
        if (mMediaPlayer != null && mDecoderType == 1) {
            Logger.i("player id(%s)", mPlayerId);
            ((LecPlayerImpl)mMediaPlayer).setParameter(LecPlayerImpl.PARAMETER_WINDOW_CHANGED, 0, 0);
        }
        if (mMediaManager != null) {
            mMediaManager.trackWindowChange();
        }
    }

    public void setOnLoadingStartListener(MediaPlayer.OnLoadingStartListener listener) {
        mOnLoadingStartListener = listener;
    }

    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    /**
     * Delivers a decoder change that happened before registration, for example a fallback chosen
     * in the constructor.
     */
    public void setOnDecoderChangedListener(MediaPlayer.OnDecoderChangedListener listener) {
        mOnDecoderChangedListener = listener;
        if (mNeedCallbackDecoderChanged &&
                mOnDecoderChangedListener != null) {
            mNeedCallbackDecoderChanged = false;
            mOnDecoderChangedListener.onDecoderChanged(mDecoderType);
        }
    }

    public void setOnDownloadFinishedListener(MediaPlayer.OnDownloadFinishedListener listener) {
        mOnDownloadFinishedListener = listener;
    }

    public void setOnOverloadProtectedListener(MediaPlayer.OnOverloadProtectedListener listener) {
        mOnOverloadProtectedListener = listener;
    }

    public void setOnTrySoftDecoderListener(MediaPlayer.OnTrySoftDecoderListener listener) {
        mOnTrySoftDecoderListener = listener;
    }

    public void setOnVideoRotateListener(MediaPlayer.OnVideoRotateListener listener) {
        mOnVideoRotateListener = listener;
    }

    public void setPlayerExpandEventCallback(MediaPlayer.PlayerExpandEventCallback callback) {
        mPlayerExpandEventCallback = callback;
    }

    /**
     * True for prepared, playing, paused, completed and suspended (2, 3, 4, 6, 7); false for idle,
     * preparing, stopped, error or a released player.
     */
    private boolean isInPlaybackState() {
        return (mMediaPlayer != null &&
                mCurrentState != 0 &&
                mCurrentState != 5 &&
                mCurrentState != -1 &&
                mCurrentState != 1);
    }

    /**
     * Like isInPlaybackState, but the preparing state (1) also counts.
     */
    private boolean isInCachingState() {
        return (mMediaPlayer != null &&
                mCurrentState != 0 &&
                mCurrentState != 5 &&
                mCurrentState != -1);
    }
}
