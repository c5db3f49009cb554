/*
 * Wraps a native player library behind the android.media.MediaPlayer API: public calls forward to
 * private native methods, and events come back through postEventFromNative. A static initializer
 * loads the library once, and sLoadLibrarySuccess gates everything after that; when loading fails,
 * both constructors throw. Each event goes straight to a PlayerCallback if one is set. Otherwise
 * it is packed into a Message and queued on EventHandler, which runs on the constructing thread's
 * looper (or the main looper), updates the video size and error text, and calls the stored
 * listeners. Wake-lock and keep-screen-on state are kept by stayAwake and updateSurfaceScreenOn
 * around start, pause, stop, completion, error and release.
 */
package com.letv.lecplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.braroto.cmf.CmfHelper;
import com.braroto.cmf.core.utils.LibraryHelper;
import com.braroto.cmf.plugin.PluginManager;
import com.braroto.cmf.utils.Logger;

import java.io.IOException;
import java.util.Map;

/**
 * Overrides the playback, data-source and listener calls of MediaPlayer so they drive the native
 * engine through the private native methods declared at the end of the class.
 */
public class LecPlayer extends MediaPlayer {

    /**
     * Values for the flag argument of seekTo(long, int); the one-argument seekTo always passes
     * SEEK_FLAG_PRE.
     */
    public static final int SEEK_FLAG_PRE = 0x00000000;
    public static final int SEEK_FLAG_NXT = 0x00000001;

    public static final int OUTPUT_TYPE_AUDIO = 0x1;
    public static final int OUTPUT_TYPE_VIDEO = 0x2;
    /**
     * Bit-mask union of the two output types: 0x1 | 0x2 gives 0x3.
     */
    public static final int OUTPUT_TYPE_ALL = (OUTPUT_TYPE_AUDIO | OUTPUT_TYPE_VIDEO);

    /**
     * Event codes passed as the what argument of postEventFromNative; EventHandler switches on
     * these same values. No code 10 is defined here, so an event 10 falls into the handler's
     * default branch and is logged as unknown.
     */
    public static final int MEDIA_PREPARED = 0;
    public static final int MEDIA_PLAYBACK_COMPLETE = 1;
    public static final int MEDIA_SET_VIDEO_SIZE = 2;
    public static final int MEDIA_VIDEO_RENDERING_START = 3;
    public static final int MEDIA_BUFFERING_START = 4;
    public static final int MEDIA_BUFFERING_END = 5;
    public static final int MEDIA_SEEK_COMPLETE = 6;
    public static final int MEDIA_TRY_SOFTWARE_DECODER = 7;
    public static final int MEDIA_BUFFERING_UPDATE = 8;
    public static final int MEDIA_DOWNLOAD_FINISHED = 9;
    public static final int MEDIA_VIDEO_ROTATE = 11;

    /**
     * Error event codes; each carries a String payload, which is stored in mErrorInfo and passed
     * as the what argument of OnErrorListener.onError.
     */
    public static final int MEDIA_ERROR_UNKNOWN = 200;
    public static final int MEDIA_ERROR_PREPARE = 201;
    public static final int MEDIA_ERROR_DECODER = 202;
    public static final int MEDIA_ERROR_OUTPUT = 203;

    /**
     * Parameter ids for setParameter and getParameter. The constructor sets ids 3, 0, 4 and 1, and
     * setLooping sets PARAMETER_LOOP_PLAY to 1 or 0.
     */
    public static final int PARAMETER_CACHE_PRE_MS = 0;
    public static final int PARAMETER_CACHE_WATERMARK_MS = 1;
    public static final int PARAMETER_ELEMENT = 2;
    public static final int PARAMETER_DECODER_SOFTWARE = 3;
    public static final int PARAMETER_WINDOW_CHANGED = 5;
    public static final int PARAMETER_CACHE_MAX_MS = 4;
    public static final int PARAMETER_START_AUTO = 6;
    public static final int PARAMETER_LOOP_PLAY = 7;
    public static final int PARAMETER_MEM_PROTECT = 8;
    public static final int PARAMETER_MAX_DELAY_MS = 9;
    public static final int PARAMETER_RTSP_PREFER_TCP = 10;
    public static final int PARAMETER_USE_AUDIO_TRACK = 11;

    public static final int PARAMETER_VERSION = 300;
    public static final int PARAMETER_LOG_LEVEL = 301;
    public static final int PARAMETER_HTTP_PORT = 302;

    public static final int PARAMETER_STATIS_FRAMES_PER_SECOND = 100;
    public static final int PARAMETER_STATIS_DOWNLOAD_SPEED = 101;
    public static final int PARAMETER_STATIS_LOSE_FPS_COUNT = 102;

    public static final int PARAMETER_SOCKET_BUFFER = 400;

    private static final String TAG = "LecPlayer";
    /**
     * All cache values derive from mCachePreSize = 1000: the maximum is 60000, the low watermark
     * 500 and the high watermark 3000. The constructor sends them to native, with the watermark
     * pair sent as (high, low) in v1 and v2.
     */
    private final int mCachePreSize = 1000;// 播放时缓存
    private final int mCacheMaxSize = mCachePreSize * 60;// 缓存最大值
    private final int mCacheLowWatermark = mCachePreSize / 2;// 缓存的时候低水位
    private final int mCacheHighWatermark = mCachePreSize * 3;// 缓存的时候高水位

    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
    private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
    private MediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private MediaPlayer.OnErrorListener mOnErrorListener;
    private MediaPlayer.OnInfoListener mOnInfoListener;
    private com.braroto.cmf.MediaPlayer.OnTrySoftDecoderListener mOnTrySoftDecoderListener;
    private com.braroto.cmf.MediaPlayer.OnDownloadFinishedListener mOnDownloadFinishedListener;
    private com.braroto.cmf.MediaPlayer.OnVideoRotateListener mOnVideoRotateListener;

    private PowerManager.WakeLock mWakeLock;
    private boolean mScreenOnWhilePlaying;
    private boolean mStayAwake;
    private int mVideoWidth;
    private int mVideoHeight;
    private Surface mSurface;
    private SurfaceHolder mSurfaceHolder;
    /**
     * Null only when neither the current thread nor the main thread has a looper;
     * postEventFromNative then drops every event unless a PlayerCallback is set.
     */
    private LecPlayer.EventHandler mEventHandler;
    /**
     * Read by EventHandler before dispatch; while it is zero, every queued message is dropped
     * without reaching a listener.
     */
    private long mNativeConetxt;
    /**
     * Text of the last error event, stored on the handler thread; it stays empty until the first
     * error arrives.
     */
    private String mErrorInfo = "";
    /**
     * Cached so that setLooping calls native only when the value actually changes.
     */
    private boolean mIsLooping;
    /**
     * When set, postEventFromNative hands every event to it and returns before the handler. In
     * that case the MediaPlayer listeners, mVideoWidth, mVideoHeight and mErrorInfo are not
     * updated.
     */
    private PlayerCallback mPlayerCallback;
    /**
     * Static, so one log sink is shared by all instances; nativeLogCallBack reads it.
     */
    private static NativeLogCallback sNativeLogCallback;

    /**
     * Takes every native event with its raw payload in place of this player's own listeners.
     */
    public interface PlayerCallback {
        void callback(int event, Object o);
    }

    /**
     * Takes the native log lines.
     */
    public interface NativeLogCallback {
        void nativeLogCallback(int level, String logMessage);
    }

    /**
     * Written once by the static block; the constructor, getVersion and setDmpPath check it before
     * calling native code.
     */
    static public boolean sLoadLibrarySuccess = false;

    static {
        // The library is loaded during class initialization, using the context held by the helper
        // singleton.
        Context context = CmfHelper.getInstance().getContext();
        /** 保证在使用时, 库已经加载完成. */
        sLoadLibrarySuccess = LibraryHelper.loadLibrary(context, LibraryHelper.LIB_NAME_LECPLAYER, true);
        if (sLoadLibrarySuccess) {
            // A failure to set the dump path is only logged and does not stop _native_setup from
            // running.
            try {
                _set_dmp_path(PluginManager.getLecPlayerDmpLogPath(context));
            } catch (Throwable e) {
                Logger.e(TAG, "", e);
            }

            // Runs only after a successful load, so at most once per class load.
            _native_setup();
        }
    }

    /**
     * Static native events are logged at error level only; they reach no listener or callback.
     */
    public static void postStaticEventFromNative(int what, Object obj) {
        Logger.e(TAG, "postStaticEventFromNative. event is " + what);
    }

    /**
     * Returns null when the library is missing rather than calling native code.
     */
    public static String getVersion() {
        if (sLoadLibrarySuccess) {
            return _getVersion();
        }

        return null;
    }

    /**
     * Does nothing when the library is missing; a native failure is logged and not rethrown.
     */
    public static void setDmpPath(String dmpPath) {
        if (sLoadLibrarySuccess) {
            try {
                _set_dmp_path(dmpPath);
            } catch (Throwable e) {
                Logger.e(TAG, "", e);
            }
        }
    }

    public LecPlayer() {
        this(false);// 默认的播放器实例使用硬解
    }

    /**
     * bForceSoftware is sent as PARAMETER_DECODER_SOFTWARE with the value 1 or 0. Events are
     * delivered on the looper of the thread that builds the player, falling back to the main
     * looper.
     */
    public LecPlayer(boolean bForceSoftware) {
        if (!sLoadLibrarySuccess) {
            throw new IllegalStateException("Illegal LecPlayer state.");
        }

        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }

        // _create must run first, because _setNavieListener and every setParameter call below act
        // on the native instance it makes.
        this._create();
        this._setNavieListener();

        // Per-instance defaults. For example, the watermark call sends v1 = 3000 and v2 = 500.
        this.setParameter(PARAMETER_DECODER_SOFTWARE, bForceSoftware ? 1 : 0, 0);
        this.setParameter(PARAMETER_CACHE_PRE_MS, mCachePreSize, 0);
        this.setParameter(PARAMETER_CACHE_MAX_MS, mCacheMaxSize, 0);
        this.setParameter(PARAMETER_CACHE_WATERMARK_MS, mCacheHighWatermark, mCacheLowWatermark);
    }

    /**
     * Stores the surface and forwards it to native; keep-screen-on is not touched here because no
     * SurfaceHolder is involved.
     */
    public void setSurface(Surface surface) {
        mSurface = surface;
        /* 设置 Surface 到 native. */
        this._setSurface(mSurface);
    }

    /**
     * A null holder also clears the surface in native. Keep-screen-on is then reapplied through
     * the new holder.
     */
    public void setDisplay(SurfaceHolder sh) {
        mSurfaceHolder = sh;
        if (sh != null) {
            mSurface = sh.getSurface();
        } else {
            mSurface = null;
        }
        /* 设置 Surface 到 native. */
        this._setSurface(mSurface);
        updateSurfaceScreenOn();
    }

    /**
     * Every overload passes a plain string URL to _setUrl; the Uri overloads use uri.toString().
     */
    public void setDataSource(String path) throws IOException,
            IllegalArgumentException, IllegalStateException {
        this._setUrl(path);
    }

    public void setDataSource(Context context, Uri uri)
            throws IOException, IllegalArgumentException, SecurityException,
            IllegalStateException {
        this._setUrl(uri.toString());
    }

    public void setDataSource(Context context, Uri uri,
            Map<String, String> headers) throws IOException,
            IllegalArgumentException, SecurityException, IllegalStateException {
        _setUrl(uri.toString());
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    /**
     * suspend and resume map to _suspend(1) and _suspend(0); any native result of zero or more
     * counts as success.
     */
    public boolean suspend() {
        return this._suspend(1) >= 0;
    }

    public boolean resume() {
        return this._suspend(0) >= 0;
    }

    public void setAudioStreamType(int streamtype) {
    }

    /**
     * Native is told only on a real change, so repeated setLooping(true) calls send
     * PARAMETER_LOOP_PLAY once.
     */
    public void setLooping(boolean looping) {
        if (mIsLooping != looping) {
            mIsLooping = looping;
            this.setParameter(PARAMETER_LOOP_PLAY, mIsLooping ? 1 : 0, 0);
        }
    }

    public boolean isLooping() {
        return mIsLooping;
    }

    public void setVolume(float leftVolume, float rightVolume) {
        this._set_volume(leftVolume);
    }

    public void setAudioSessionId(int sessionId) throws IllegalArgumentException,
            IllegalStateException {
    }

    public int getAudioSessionId() {
        return 0;
    }

    public void attachAuxEffect(int effectId) {
    }

    public void setAuxEffectSendLevel(float level) {
    }

    public void prepare() throws IllegalStateException, IOException {
        this._prepare();
    }

    /**
     * Runs the blocking prepare on the calling thread. An IOException is not rethrown to the
     * caller but reported as a prepare error.
     */
    public void prepareAsync() throws IllegalStateException {
        // The error event goes through postEventFromNative. It therefore reaches the
        // PlayerCallback or, through the handler, OnErrorListener and possibly
        // OnCompletionListener. An IllegalStateException from prepare still propagates to the
        // caller.
        try {
            this.prepare();
        } catch (IOException e) {
            Logger.e(TAG, "prepareAsync. " + e.toString());
            postEventFromNative(MEDIA_ERROR_PREPARE, e.toString());
        }
    }

    public void start() throws IllegalStateException {
        // The wake lock is taken before native start. stop and pause release it before their
        // native call.
        stayAwake(true);
        this._start();
    }

    public void stop() throws IllegalStateException {
        stayAwake(false);
        this._stop();
    }

    public void pause() throws IllegalStateException {
        stayAwake(false);
        this._pause();

    }

    public void seekTo(long msec, int flag) throws IllegalStateException {
        this._seek(msec, flag);
    }

    /**
     * The int position widens to long and always seeks with SEEK_FLAG_PRE.
     */
    public void seekTo(int msec) throws IllegalStateException {
        this._seek(msec, SEEK_FLAG_PRE);
    }

    public long getCacheDuration() {
        return this._getCacheDuration();
    }

    /**
     * The native long is cast to int to fit the MediaPlayer signature; getCurrentPosition does the
     * same.
     */
    public int getDuration() {
        return (int) this._getDuration();
    }

    public int getCurrentPosition() {
        return (int) this._getPosition();
    }

    public boolean isPlaying() {
        // Only native status 2 counts as playing; every other status value returns false.
        return this._getStatus() == 2;
    }

    /**
     * The wake lock and keep-screen-on are cleared first. The seven platform listeners are then
     * nulled, so messages still queued find no listener. Only after that is the native instance
     * released.
     */
    public void release() {
        stayAwake(false);
        updateSurfaceScreenOn();
        mOnPreparedListener = null;
        mOnBufferingUpdateListener = null;
        mOnCompletionListener = null;
        mOnSeekCompleteListener = null;
        mOnErrorListener = null;
        mOnInfoListener = null;
        mOnVideoSizeChangedListener = null;
        this._release();
    }

    /**
     * Only releases the wake lock and drops every pending handler message; no native call is made.
     */
    public void reset() {
        stayAwake(false);
        mEventHandler.removeCallbacksAndMessages(null);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    public void setOnVideoSizeChangedListener(
            MediaPlayer.OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setOnTrySoftDecoderListener(com.braroto.cmf.MediaPlayer.OnTrySoftDecoderListener listener) {
        mOnTrySoftDecoderListener = listener;
    }

    public void setOnDownloadFinishedListener(com.braroto.cmf.MediaPlayer.OnDownloadFinishedListener listener) {
        mOnDownloadFinishedListener = listener;
    }

    public void setOnVideoRotateListener(com.braroto.cmf.MediaPlayer.OnVideoRotateListener listener) {
        mOnVideoRotateListener = listener;
    }

    /**
     * Replaces any existing lock and carries its held state over. A lock held before the call is
     * released, and the new one is acquired.
     */
    public void setWakeMode(Context context, int mode) {

        boolean washeld = false;
        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                washeld = true;
                mWakeLock.release();
            }
            mWakeLock = null;
        }

        PowerManager pm = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        // ON_AFTER_RELEASE is OR-ed into the caller's mode.
        mWakeLock = pm.newWakeLock(mode | PowerManager.ON_AFTER_RELEASE,
                LecPlayer.class.getName());
        // Not reference-counted, so a single release frees the lock no matter how many times
        // stayAwake(true) acquired it.
        mWakeLock.setReferenceCounted(false);
        if (washeld) {
            mWakeLock.acquire();
        }
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
        // Only a change triggers updateSurfaceScreenOn.
        if (mScreenOnWhilePlaying != screenOn) {
            mScreenOnWhilePlaying = screenOn;
            updateSurfaceScreenOn();
        }
    }

    public void setParameter(int id, int v1, int v2) {
        this._setParameter(id, v1, v2);
    }

    public void setComponent(int id, long pCom, long pCont, int flags) {
        this._setComponent(id, pCom, pCont, flags);
    }

    public long getParameter(int id) {
        return this._getParameter(id);
    }

    /**
     * Logs every status read at debug level before returning it.
     */
    public int getStatus() {
        int status = this._getStatus();
        Logger.d(TAG, "getStatus. the status: " + status);
        return status;
    }

    public void setOpt(String key, String value) {
        this._setOpt(key, value);
    }

    public String getErrorInfo() {
        return mErrorInfo;
    }

    /**
     * Acquires or releases only when the held state must change. mStayAwake is recorded even
     * without a wake lock, so keep-screen-on still follows play state.
     */
    private void stayAwake(boolean awake) {
        if (mWakeLock != null) {
            if (awake && !mWakeLock.isHeld()) {
                mWakeLock.acquire();
            } else if (!awake && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
        mStayAwake = awake;
        updateSurfaceScreenOn();
    }

    private void updateSurfaceScreenOn() {
        if (mSurfaceHolder != null) {
            // The screen is kept on only when both flags are true. For example,
            // setScreenOnWhilePlaying(true) then start() gives true, and a later pause() gives
            // false.
            mSurfaceHolder.setKeepScreenOn(mScreenOnWhilePlaying && mStayAwake);
        }
    }

    public void setCallback(PlayerCallback callback) {
        mPlayerCallback = callback;
    }

    public static void setNativeLogCallback(NativeLogCallback callback) {
        sNativeLogCallback = callback;
    }

    /**
     * Single entry point for events; prepareAsync also calls it. Payloads are unpacked into
     * Message arguments so the handler does no casting for size, buffering or rotation.
     */
    public void postEventFromNative(int what, Object obj) {
        Logger.d(TAG, "postEventFromNative. event: %s, EventHandler: %s",
                what, mEventHandler);
        // Read once into a local, so a concurrent setCallback(null) cannot clear it between the
        // null check and the call.
        PlayerCallback callback = mPlayerCallback;
        if (callback != null) {
            callback.callback(what, obj);
            return;
        }
        if (mEventHandler != null) {
            Message m = null;
            switch (what) {
                case MEDIA_SET_VIDEO_SIZE:
                    int width = 0, height = 0;
                    try {
                        // The payload is an int array {width, height}. A wrong type is caught and
                        // leaves 0 x 0. An array of length 1 keeps its width and leaves the height
                        // at 0.
                        int[] data = (int[]) obj;
                        width = data[0];
                        height = data[1];
                    } catch (Exception e) {
                        Logger.e(TAG, "postEventFromNative. " + e.toString());
                    }

                    m = mEventHandler.obtainMessage(what, width, height);
                    break;
                case MEDIA_ERROR_UNKNOWN:
                case MEDIA_ERROR_PREPARE:
                case MEDIA_ERROR_DECODER:
                case MEDIA_ERROR_OUTPUT:
                    String errorInfo = "";
                    try {
                        // A non-String payload is caught and leaves the empty string. A null
                        // payload passes the cast, so mErrorInfo becomes null.
                        errorInfo = (String) obj;
                    } catch (Exception e) {
                        Logger.e(TAG, "postEventFromNative. " + e.toString());
                    }

                    m = mEventHandler.obtainMessage(what, errorInfo);
                    break;
                case MEDIA_BUFFERING_UPDATE:
                    int percent = 0;
                    try {
                        // Only the first element is used as the percent and goes in arg1; arg2 is
                        // 0.
                        int[] data = (int[]) obj;
                        percent = data[0];
                    } catch (Exception e) {
                        Logger.e(TAG, "postEventFromNative. " + e.toString());
                    }

                    m = mEventHandler.obtainMessage(what, percent, 0);
                    break;
                case MEDIA_VIDEO_ROTATE: {
                    int rotate = 0;
                    try {
                        // The rotation comes from the first array element and defaults to 0 if the
                        // payload is malformed.
                        int[] data = (int[]) obj;
                        rotate = data[0];
                    } catch (Exception e) {
                        Logger.e(TAG, "postEventFromNative. " + e.toString());
                    }

                    m = mEventHandler.obtainMessage(what, rotate, 0);
                    break;
                }
                default:
                    // Events such as prepared, completion, seek complete and buffering start or
                    // end carry no payload.
                    m = mEventHandler.obtainMessage(what);
                    break;
            }

            // The message is queued, so listeners run later on the handler's looper thread, not on
            // the thread that posted the event.
            mEventHandler.sendMessage(m);
        }
    }

    private class EventHandler extends Handler {
        private final LecPlayer mLecPlayer;

        public EventHandler(LecPlayer lecPlayer, Looper looper) {
            super(looper);
            mLecPlayer = lecPlayer;
        }

        @Override
        public void handleMessage(Message msg) {
            // Applies to every message type, including errors and completion.
            if (mLecPlayer.mNativeConetxt == 0) {
                return;
            }
            switch (msg.what) {
                case MEDIA_PREPARED:
                    if (mLecPlayer.mOnPreparedListener != null) {
                        mLecPlayer.mOnPreparedListener
                                .onPrepared(mLecPlayer);
                    }
                    return;
                case MEDIA_PLAYBACK_COMPLETE:
                    if (mLecPlayer.mOnCompletionListener != null) {
                        mLecPlayer.mOnCompletionListener
                                .onCompletion(mLecPlayer);
                    }
                    // The wake lock is released after the completion listener has run.
                    mLecPlayer.stayAwake(false);
                    return;
                case MEDIA_BUFFERING_UPDATE:
                    if (mLecPlayer.mOnBufferingUpdateListener != null) {
                        mLecPlayer.mOnBufferingUpdateListener
                                .onBufferingUpdate(mLecPlayer,
                                        msg.arg1);
                    }
                    return;
                case MEDIA_SEEK_COMPLETE:
                    if (mLecPlayer.mOnSeekCompleteListener != null) {
                        mLecPlayer.mOnSeekCompleteListener
                                .onSeekComplete(mLecPlayer);
                    }
                    return;
                case MEDIA_SET_VIDEO_SIZE:
                    mLecPlayer.mVideoWidth = msg.arg1;
                    mLecPlayer.mVideoHeight = msg.arg2;
                    if (mLecPlayer.mOnVideoSizeChangedListener != null) {
                        mLecPlayer.mOnVideoSizeChangedListener.onVideoSizeChanged(
                                mLecPlayer, mLecPlayer.mVideoWidth, mLecPlayer.mVideoHeight);
                    }
                    return;
                case MEDIA_ERROR_UNKNOWN:
                case MEDIA_ERROR_PREPARE:
                case MEDIA_ERROR_DECODER:
                case MEDIA_ERROR_OUTPUT:
                    // Stored before doError, so getErrorInfo called inside onError already returns
                    // the new text.
                    mLecPlayer.mErrorInfo = (String) msg.obj;
                    doError(msg.what);
                    return;
                case MEDIA_BUFFERING_START:
                    // Native buffering and render events are mapped to the platform MEDIA_INFO
                    // codes, with extra always 0.
                    doInfo(MEDIA_INFO_BUFFERING_START, 0);
                    return;
                case MEDIA_BUFFERING_END:
                    doInfo(MEDIA_INFO_BUFFERING_END, 0);
                    return;
                case MEDIA_VIDEO_RENDERING_START:
                    doInfo(MEDIA_INFO_VIDEO_RENDERING_START, 0);
                    return;
                case MEDIA_TRY_SOFTWARE_DECODER:
                    Logger.d(TAG, "handleMessage. try soft decoder.");
                    if (mLecPlayer.mOnTrySoftDecoderListener != null) {
                        // The argument passed is always 1.
                        mLecPlayer.mOnTrySoftDecoderListener.onTrySoftDecoder(1);
                    }
                    return;
                case MEDIA_DOWNLOAD_FINISHED: {
                    if (mLecPlayer.mOnDownloadFinishedListener != null) {
                        mLecPlayer.mOnDownloadFinishedListener.onDownloadFinished();
                    }
                    return;
                }
                case MEDIA_VIDEO_ROTATE: {
                    Logger.d(TAG, "handleMessage. video rotate(%s)", msg.arg1);
                    if (mLecPlayer.mOnVideoRotateListener != null) {
                        mLecPlayer.mOnVideoRotateListener.onVideoRotate(msg.arg1);
                    }
                    return;
                }
                // Reached by any code not listed above; it is logged and dropped.
                default:
                    Logger.w(TAG, "handleMessage. unknown message type: "
                            + msg.what);
                    return;
            }
        }

        private void doInfo(int what, int extra) {
            if (mLecPlayer.mOnInfoListener != null) {
                mLecPlayer.mOnInfoListener.onInfo(mLecPlayer, what, extra);
            }
        }

        /**
         * If there is no error listener, or it returns false, the completion listener fires. The
         * wake lock is released in every case.
         */
        private void doError(int framework_err) {
            boolean error_was_handled = false;
            if (mLecPlayer.mOnErrorListener != null) {
                error_was_handled = mLecPlayer.mOnErrorListener.onError(mLecPlayer,
                        framework_err, 0);
            }
            if (mLecPlayer.mOnCompletionListener != null && !error_was_handled) {
                mLecPlayer.mOnCompletionListener.onCompletion(mLecPlayer);
            }
            mLecPlayer.stayAwake(false);
        }
    }

    /*
     * Native callback.
     */
    public static void nativeLogCallBack(int prio, String logMessage) {
        // Read once into a local so a concurrent setNativeLogCallback(null) cannot clear it
        // mid-call.
        NativeLogCallback callback = sNativeLogCallback;
        if (callback != null) {
            callback.nativeLogCallback(prio, logMessage);
        }
    }

    /************************* native interface ***********************/
    public native static void print_native(int prio, String tag,
            String logMessage);

    private static native String _getVersion();

    /**
     * Two _create overloads exist; the constructor calls only the no-argument one.
     */
    private native int _create();

    private native int _create(LecAndroidMediaCodec codec);

    private native void _setSurface(Surface surface);

    private native void _setNavieListener();

    private native void _setUrl(String url) throws IOException,
            IllegalArgumentException, IllegalStateException;

    private native int _prepare() throws IOException, IllegalStateException;

    private native int _start() throws IllegalStateException;

    private native void _stop() throws IllegalStateException;

    private native void _pause() throws IllegalStateException;

    private native int _suspend(int suspend);

    private native void _seek(long msec, int flag) throws IllegalStateException;

    private native void _release();

    private native long _getCacheDuration();

    private native long _getDuration();

    private native long _getPosition();

    private native int _getStatus();

    private native int _set_volume(float volume);

    private native void _setParameter(int id, int v1, int v2);

    private native void _setComponent(int id, long pCom, long pCont, int flags);

    private native long _getParameter(int id);

    private native void _setOpt(String key, String value);

    /**
     * Static, so it works without an instance; the static block calls it before _native_setup.
     */
    private native static void _set_dmp_path(String dmpPath);

    /**
     * Called once from the static block after the library loads.
     */
    private static native void _native_setup();
}
