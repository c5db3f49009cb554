/*
 * Adapts an Android MediaPlayer subclass onto a LecPlayer core instance held in mLecPlayer,
 * forwarding playback, surface, parameter and query calls to it. Core events arrive on
 * mPlayerCallback, are posted as Messages to an EventHandler bound to a looper, and are turned
 * into the standard MediaPlayer listener calls plus extra listeners for soft-decoder fallback,
 * download finish, rotation and an expand callback. A static initializer loads the native library
 * once, and construction throws if that load failed. Wake-lock and keep-screen-on state are shared
 * by start, pause, stop, suspend, release and the event handler through stayAwake and
 * updateSurfaceScreenOn. After release the core reference is null, so forwarding calls do nothing
 * and getters return defaults (0, or -1 for getStatus).
 */
package com.braroto.cmf.core.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.letv.lecplayer.LecPlayer;
import com.braroto.cmf.core.utils.CmfHelperImpl;
import com.braroto.cmf.core.utils.LibraryHelper;
import com.braroto.cmf.plugin.PluginManager;
import com.braroto.cmf.utils.Logger;

import java.io.IOException;
import java.util.Map;

/**
 * 播放内核层的Player<p/>
 * 负责与播放内核层{@link LecPlayer}的对接
 *
 */
public class LecPlayerImpl extends MediaPlayer {

    /**
     * Cache sizes in milliseconds, sent to the core once per instance by the constructor through
     * the PARAMETER_CACHE_* commands below.
     */
    private static final int CACHE_PRE_SIZE = 1000;
    private static final int CACHE_MAX_SIZE = 30000;
    private static final int CACHE_LOW_WATERMARK = 500;
    private static final int CACHE_HIGH_WATERMARK = 3000;

    // options ------------------------------------------
    /** 设置请求到开始拉流的缓冲时长（单位ms） */
    public static final int PARAMETER_CACHE_PRE_MS = 0;
    /** 设置启用缓冲的水位（单位ms） */
    public static final int PARAMETER_CACHE_WATERMARK_MS = 1;
    /** 设置缓冲的最大时长（单位ms） */
    public static final int PARAMETER_CACHE_MAX_MS = 4;
    /** 是否使用软解码 */
    public static final int PARAMETER_DECODER_SOFTWARE = 3;
    /** 设置日志级别 */
    public static final int PARAMETER_LOG_LEVEL = 301;
    /** 是否开启循环播放 */
    public static final int PARAMETER_LOOP_PLAY = 7;
    /** 是否自动开始播放 */
    public static final int PARAMETER_START_AUTO = 6;
    public static final int PARAMETER_ELEMENT = 2;
    /** 窗口变化通知 */
    public static final int PARAMETER_WINDOW_CHANGED = 5;
    /** 内存保护 **/
    public static final int PARAMETER_MEM_PROTECT = 8;
    public static final int PARAMETER_RTSP_PREFER_TCP = 10;
    public static final int PARAMETER_MAX_DELAY_MS = 9;

    /** 音频通道 */
    public static final int PARAMETER_USE_AUDIO_TRACK = 11;
    /** 返回接口版本。 */
    public static final int PARAMETER_VERSION = 300;
    public static final int PARAMETER_SOCKET_BUFFER = 400;
    /** 统计：每秒帧数 */
    public static final int PARAMETER_STATIS_FRAMES_PER_SECOND = 100;
    /** 统计：下载速度 */
    public static final int PARAMETER_STATIS_DOWNLOAD_SPEED = 101;
    /** 统计：丢帧数 */
    public static final int PARAMETER_STATIS_LOSE_FPS_COUNT = 102;

    public static final int PARAMETER_HTTP_PORT = 302;

    // output flags ------------------------------------------
    /** 输出类型:音频 */
    public static final int OUTPUT_TYPE_AUDIO = 1;
    /** 输出类型:视频 */
    public static final int OUTPUT_TYPE_VIDEO = 2;
    /** 输出类型:音频和视频 */
    public static final int OUTPUT_TYPE_ALL   = 3;

    // seek flags ------------------------------------------
    public static final int SEEK_FLAG_PRE = 0;
    /**
     * Values for the flag argument of seekTo(long, int), which passes the flag to the core
     * unchanged.
     */
    public static final int SEEK_FLAG_NXT = 1;

    /** 媒体事件（由LecPlayer.PlayerCallback回调）：播放器准备OK可以开始播放 */
    public static final int MEDIA_PREPARED = 0;
    /** 已经停止播放 */
    public static final int MEDIA_PLAYBACK_COMPLETE = 1;
    /** 视频尺寸变换 */
    public static final int MEDIA_SET_VIDEO_SIZE = 2;
    /** 画面渲染开始 */
    public static final int MEDIA_VIDEO_RENDERING_START = 3;
    /** 缓冲开始，可以根据这个消息做loading相关处理 */
    public static final int MEDIA_BUFFERING_START = 4;
    /** 结束缓冲 */
    public static final int MEDIA_BUFFERING_END = 5;
    /** 结束媒体seek */
    public static final int MEDIA_SEEK_COMPLETE = 6;
    /** 尝试使用软解 */
    public static final int MEDIA_TRY_SOFTWARE_DECODER = 7;
    /** 缓冲进度百分比 */
    public static final int MEDIA_BUFFERING_PERCENT = 8;
    /** 下载完成 */
    public static final int MEDIA_DOWNLOAD_FINISHED = 9;
    /** 视频旋转 */
    public static final int MEDIA_VIDEO_ROTATE = 11;
    // error code ------------------------------------------
    public static final int MEDIA_ERROR_UNKNOWN = 200;		// 未知错误
    /**
     * Error events 200 to 203 are the codes EventHandler routes to doError, and that code is
     * passed as the "what" argument of OnErrorListener.onError.
     */
    public static final int MEDIA_ERROR_PREPARE = 201;
    public static final int MEDIA_ERROR_DECODER = 202;
    public static final int MEDIA_ERROR_OUTPUT  = 203;

    /** 播放器内核库是否加载成功 */
    public static boolean sLoadLibrarySuccess = false;

    /**
     * Null only when neither the constructing thread's looper nor the main looper exists; in that
     * case mPlayerCallback drops every core event.
     */
    private EventHandler mEventHandler;
    /**
     * Holds the payload of the latest error event cast to String; it becomes "" only when that
     * cast throws, so a null payload leaves it null.
     */
    private String mErrorInfo = "";
    /**
     * Width and height stay 0 until the first MEDIA_SET_VIDEO_SIZE event and are only written by
     * EventHandler.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Created by setWakeMode; while it is null, stayAwake only records the flag and updates the
     * screen-on state.
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * Keep-screen-on is applied only when this and mStayAwake are both true; see
     * updateSurfaceScreenOn.
     */
    private boolean mScreenOnWhilePlaying;
    private boolean mStayAwake;
    /**
     * Stored by setDisplay and used only to toggle keep-screen-on; setSurface does not change it.
     */
    private SurfaceHolder mSurfaceHolder;

    /**
     * Mirrors the last loop value sent to the core; it starts false, so a first setLooping(false)
     * sends nothing.
     */
    private boolean mIsLooping;

    // 播放内核实例
    private LecPlayer mLecPlayer;

    /**
     * Static, so the log-level command is sent at most once per process, by the first instance
     * built while logcat output is off.
     */
    private static boolean sNativeLogLevelSet = false;

    static {
        // Runs once when the class is loaded, so CmfHelperImpl must already hold a context by
        // then.
        Context context = CmfHelperImpl.getInstance().getContext();
        // This result gates the constructor, getVersion and setDmpPath.
        sLoadLibrarySuccess = LibraryHelper.loadLibrary(context,LibraryHelper.LIB_NAME_LECPLAYER, true);
        if (sLoadLibrarySuccess) {
            try {

                // A Throwable from this setup is only logged; sLoadLibrarySuccess stays true, so
                // players can still be constructed.
                LecPlayer.setDmpPath(PluginManager.getLecPlayerDmpLogPath(context));
                LecPlayer.setNativeLogCallback(new LecPlayer.NativeLogCallback() {
                    @Override
                    public void nativeLogCallback(int level, String logMessage) {
                        // Native log lines are submitted to the file writer only while file output
                        // is enabled; otherwise they are dropped here.
                        if (Logger.LogWriter.isOutputToFile())
                            Logger.LogWriter.getInstance().submitData(level, null, logMessage);
                    }
                });
            } catch (Throwable e) {
                Logger.e(e.toString());
            }
        }
    }

    /**
     * 默认构造方法，不强制使用软解码
     * <p>
     * 使用完毕后应调用 {@link #release()} 释放资源。
     * </p>
     */
    public LecPlayerImpl() {
        // Delegates with forceSoftPlayer false, so the core decoder parameter is set to 0.
        this(false);
    }

    /**
     * 构造方法
     * @param forceSoftPlayer true 使用软解码，false默认使用硬解码
     */
    public LecPlayerImpl(boolean forceSoftPlayer) {

        // Fails fast, before any handler or core object is created, when the native library did
        // not load.
        if(!sLoadLibrarySuccess)
            throw new IllegalStateException("Illegal LecPlayer state.");

        Looper looper;
        // The constructing thread's looper is preferred, so listeners run on that thread;
        // otherwise events are delivered on the main looper.
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }

        // The constructor creates the core and attaches its listener.
        mLecPlayer = new LecPlayer();

        // The flag is set before the call so that no later instance repeats it, whichever instance
        // is the first.
        if (!sNativeLogLevelSet && !Logger.isOutputToLogcat()) {
            sNativeLogLevelSet = true;
            mLecPlayer.setParameter(PARAMETER_LOG_LEVEL, 2, 1);
        }
        // The callback is registered before the configuration calls, so any event the core raises
        // from then on is posted to mEventHandler.
        mLecPlayer.setCallback(mPlayerCallback);
        // Sends 1 to force the software decoder and 0 otherwise.
        mLecPlayer.setParameter(PARAMETER_DECODER_SOFTWARE, forceSoftPlayer ? 1 : 0, 0);
        mLecPlayer.setParameter(PARAMETER_CACHE_PRE_MS, CACHE_PRE_SIZE, 0);
        mLecPlayer.setParameter(PARAMETER_CACHE_MAX_MS, CACHE_MAX_SIZE, 0);
        // Buffering watermarks are 3000 ms high (v1) and 500 ms low (v2). The pre-roll is 1000 ms
        // and the buffer cap is 30000 ms.
        mLecPlayer.setParameter(PARAMETER_CACHE_WATERMARK_MS, CACHE_HIGH_WATERMARK, CACHE_LOW_WATERMARK);

    }

    /**
     * @return 返回播放内核版本
     */
    public static String getVersion() {
        // Returns null instead of calling into the core when the library failed to load.
        if (sLoadLibrarySuccess)
            return LecPlayer.getVersion();
        return null;
    }

    /**
     * Static counterpart to the path set in the static initializer; it does nothing when the
     * library is not loaded and only logs a Throwable.
     */
    public static void setDmpPath(String path) {
        if (sLoadLibrarySuccess) {
            try {
                LecPlayer.setDmpPath(path);
            } catch (Throwable e) {
                Logger.e(e.toString());
            }
        }
    }

    @Override
    public void setSurface(Surface surface) {
        // Only the core gets the surface; mSurfaceHolder and keep-screen-on are left as they were.
        if(null != mLecPlayer)
            mLecPlayer.setSurface(surface);
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        // The holder is stored before the core check, so keep-screen-on still follows it after
        // release has nulled the core.
        mSurfaceHolder = sh;
        if (null != sh) {
            if(null != mLecPlayer) {
                Surface surface = sh.getSurface();
                mLecPlayer.setSurface(surface);
            }
        } else {
            if(null != mLecPlayer)
                mLecPlayer.setSurface(null);
        }
        // Re-applies keep-screen-on to the new holder using the current mScreenOnWhilePlaying and
        // mStayAwake.
        updateSurfaceScreenOn();
    }

    @Override
    public void setDataSource(String path) throws IOException, IllegalArgumentException, IllegalStateException {
        if(null != mLecPlayer) {
            mLecPlayer.setDataSource(path);
        }
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        // The context is not used; only the URI's string form reaches the core.
        if(null != mLecPlayer) {
            mLecPlayer.setDataSource(uri.toString());
        }
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        // The headers map is not passed to the core; only the URI string is.
        if(null != mLecPlayer) {
            mLecPlayer.setDataSource(uri.toString());
        }
    }

    @Override
    public int getVideoWidth() {
        // Returns the cached value from the last size event, not a live query to the core.
        return mVideoWidth;
    }

    @Override
    public int getVideoHeight() {
        return mVideoHeight;
    }

    /**
     * Returns false with no side effects when the core is gone or refuses; on success it drops the
     * wake lock and removes every pending message, so queued events such as prepared or completion
     * are never delivered.
     */
    public boolean suspend() {
        if (mLecPlayer == null || !mLecPlayer.suspend()) {
            return false;
        }
        stayAwake(false);
        if (mEventHandler != null) {
            mEventHandler.removeCallbacksAndMessages(null);
        }
        return true;
    }

    /**
     * Re-acquires the wake lock only when the core reports playing status after resuming.
     */
    public boolean resume() {
        if (mLecPlayer == null || !mLecPlayer.resume()) {
            return false;
        }
        if (isPlaying())
            stayAwake(true);
        return true;
    }

    /**
     * Stream type is ignored; nothing reaches the core.
     */
    @Override
    public void setAudioStreamType(int streamtype) {
        // do nothing
    }

    @Override
    public void setLooping(boolean looping) {
        // Sends only when the value changes and the core exists; after release the stored flag is
        // frozen.
        if (mIsLooping != looping&&mLecPlayer != null) {
            mIsLooping = looping;
            mLecPlayer.setParameter(PARAMETER_LOOP_PLAY, looping?1:0, 0);
        }
    }

    @Override
    public boolean isLooping() {
        return mIsLooping;
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        if(null != mLecPlayer) {
            mLecPlayer.setVolume(leftVolume, rightVolume);
        }
    }

    @Override
    public void setAudioSessionId(int sessionId) throws IllegalArgumentException, IllegalStateException {
        // do nothing
    }

    /**
     * Always reports session 0, because session ids are not passed to the core.
     */
    @Override
    public int getAudioSessionId() {
        // do nothing
        return 0;
    }

    @Override
    public void attachAuxEffect(int effectId) {
        // do nothing
    }

    @Override
    public void setAuxEffectSendLevel(float level) {
        // do nothing
    }

    @Override
    public void prepare() throws IllegalStateException, IOException {
        if(null != mLecPlayer) {
            mLecPlayer.prepare();
        }
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        // The same core prepare call as prepare() is made. Readiness reaches OnPreparedListener
        // through MEDIA_PREPARED, and an IOException OnErrorListener through MEDIA_ERROR_PREPARE,
        // both posted by the core player to mPlayerCallback.
        if(null != mLecPlayer) {
            mLecPlayer.prepareAsync();
        }
    }

    @Override
    public void start() throws IllegalStateException {
        // The wake lock is taken before forwarding, even when the core has already been released.
        stayAwake(true);
        if(null != mLecPlayer) {
            mLecPlayer.start();
        }
    }

    @Override
    public void stop() throws IllegalStateException {
        // The wake lock is dropped before the core stops, so keep-screen-on turns off even if the
        // core call throws.
        stayAwake(false);
        if(null != mLecPlayer) {
            mLecPlayer.stop();
        }
    }

    @Override
    public void pause() throws IllegalStateException {
        stayAwake(false);
        if(null != mLecPlayer) {
            mLecPlayer.pause();
        }
    }

    @Override
    public void seekTo(long time, int flag) throws IllegalStateException {
        // flag takes SEEK_FLAG_PRE or SEEK_FLAG_NXT; time is passed to the core as a long.
        if(null != mLecPlayer) {
            mLecPlayer.seekTo(time, flag);
        }
    }
    @Override
    public void seekTo(int time) throws IllegalStateException {
        if(null != mLecPlayer) {
            mLecPlayer.seekTo(time);
        }
    }

    @Override
    public int getDuration() {
        // Returns 0 once the core has been released.
        return null != mLecPlayer ? mLecPlayer.getDuration() : 0;
    }

    /**
     * 获取视频已缓冲的时间,单位ms
     * @return 返回已缓冲的时间
     */
    public int getCacheDuration() {
        // The core's cached duration is narrowed to int by the cast; 0 once released.
        return (int)(null != mLecPlayer ? mLecPlayer.getCacheDuration() : 0);
    }

    @Override
    public int getCurrentPosition() {
        return null != mLecPlayer ? mLecPlayer.getCurrentPosition() : 0;
    }

    @Override
    public boolean isPlaying() {
        // 内核状态2表示正在播放
        return null != mLecPlayer && mLecPlayer.getStatus() == 2;
    }

    @Override
    public void release() {
        // Listeners are cleared but the handler queue is not, so events already posted are still
        // handled and find no listener; a queued size event still updates the width and height.
        stayAwake(false);
        updateSurfaceScreenOn();
        mOnPreparedListener = null;
        mOnBufferingUpdateListener = null;
        mOnCompletionListener = null;
        mOnSeekCompleteListener = null;
        mOnErrorListener = null;
        mOnInfoListener = null;
        mOnVideoSizeChangedListener = null;
        mOnTrySoftDecoderListener = null;
        mOnDownloadFinishedListener = null;
        mOnVideoRotateListener = null;
        mPlayerExpandEventCallback = null;
        // Nulling the core turns every later forwarding call into a no-op and makes getters return
        // defaults.
        if(null != mLecPlayer) {
            mLecPlayer.release();
            mLecPlayer = null;
        }
    }

    @Override
    public void reset() {
        // Nothing is forwarded to the core; only the wake lock is dropped and pending events are
        // discarded.
        stayAwake(false);
        if (mEventHandler != null)
            mEventHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Listener fields are read by EventHandler on its looper thread and written by the setters and
     * release.
     */
    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnSeekCompleteListener mOnSeekCompleteListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private OnErrorListener mOnErrorListener;
    private OnInfoListener mOnInfoListener;
    /**
     * These extra listener types belong to the framework's own MediaPlayer interface, not to
     * android.media.MediaPlayer.
     */
    private com.braroto.cmf.MediaPlayer.OnTrySoftDecoderListener mOnTrySoftDecoderListener;
    private com.braroto.cmf.MediaPlayer.OnDownloadFinishedListener mOnDownloadFinishedListener;
    private com.braroto.cmf.MediaPlayer.OnVideoRotateListener mOnVideoRotateListener;
    private com.braroto.cmf.MediaPlayer.PlayerExpandEventCallback mPlayerExpandEventCallback;

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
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

    public void setPlayerExpandEventCallback(com.braroto.cmf.MediaPlayer.PlayerExpandEventCallback callback) {
        mPlayerExpandEventCallback = callback;
    }

    @Override
    public void setWakeMode(Context context, int mode) {
        // An existing lock is released and replaced; washeld carries its held state so the new
        // lock is re-acquired if the old one was held.
        boolean washeld = false;
        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                washeld = true;
                mWakeLock.release();
            }
            mWakeLock = null;
        }

        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // ON_AFTER_RELEASE is always OR-ed into the caller's mode, and the lock is tagged with the
        // core class name.
        mWakeLock = pm.newWakeLock(mode|PowerManager.ON_AFTER_RELEASE, LecPlayer.class.getName());
        // With reference counting off, one release frees the lock however many times stayAwake
        // acquired it.
        mWakeLock.setReferenceCounted(false);
        if (washeld) {
            mWakeLock.acquire();
        }
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        // Keep-screen-on is re-applied only on an actual change.
        if (mScreenOnWhilePlaying != screenOn) {
            mScreenOnWhilePlaying = screenOn;
            updateSurfaceScreenOn();
        }
    }

    /**
     * 设置参数
     * @param cmd 参数
     * @param val1 参数值1
     * @param val2 参数值2
     */
    public void setParameter(int cmd, int val1, int val2) {
        // cmd takes the PARAMETER_* constants, and val1 and val2 are passed through; the
        // constructor uses the same call, for example the watermark command with high then low.
        if(null != mLecPlayer) {
            mLecPlayer.setParameter(cmd, val1, val2);
        }
    }

    /**
     * 设置组件参数
     * @param type 类型
     * @param pCom 组件参数
     * @param pCont 上下文
     * @param flags 标记
     */
    public void setComponent(int type, long pCom, long pCont, int flags) {
        // Arguments are forwarded to the core without any check or conversion.
        if(null != mLecPlayer) {
            mLecPlayer.setComponent(type, pCom, pCont, flags);
        }
    }

    /**
     * 获取参数值
     * @param cmd 参数CMD
     * @return 对应参数的参数值
     */
    public long getParameter(int cmd) {
        // Returns 0 when the core is released, which cannot be told apart from a real 0 value.
        return null != mLecPlayer ? mLecPlayer.getParameter(cmd) : 0;
    }

    /**
     * 获取播放内核的当前状态
     * @return 内核状态
     */
    public int getStatus() {
        // Returns -1 when the core is released, which is distinct from status 2, the status
        // isPlaying checks for.
        return null != mLecPlayer ? mLecPlayer.getStatus() : -1;
    }

    /**
     * 设置注入Option
     * @param key Option的Key
     * @param value Option值
     */
    public void setOpt(String key, String value) {
        // Key and value strings are forwarded unchanged.
        if(null != mLecPlayer) {
            mLecPlayer.setOpt(key, value);
        }
    }

    /**
     * May be called on any core thread; it only logs and posts, turning event into msg.what and
     * the payload into msg.obj, so listener code runs on the handler's looper.
     */
    private final LecPlayer.PlayerCallback mPlayerCallback = new LecPlayer.PlayerCallback() {
        @Override
        public void callback(int event, Object o) {
            Logger.d("event(%s), Object(%s)", event, o);
            if (mEventHandler != null)
                mEventHandler.sendMessage(mEventHandler.obtainMessage(event, o));
        }
    };

    /**
     * An inner class that also holds an explicit player reference; every listener field it reads
     * is reached through that reference.
     */
    private class EventHandler extends Handler {
        private final LecPlayerImpl mLecPlayerImpl;

        public EventHandler(LecPlayerImpl mp, Looper looper) {
            super(looper);
            mLecPlayerImpl = mp;
        }

        @Override
        public void handleMessage(Message msg) {

            // Each case returns, so an event is dispatched only once; core event numbers are
            // matched against the MEDIA_* constants of this class.
            switch (msg.what) {
                case MEDIA_PREPARED:
                    if (mLecPlayerImpl.mOnPreparedListener != null)
                        mLecPlayerImpl.mOnPreparedListener.onPrepared(mLecPlayerImpl);
                    return;

                case MEDIA_PLAYBACK_COMPLETE:
                    if (mLecPlayerImpl.mOnCompletionListener != null)
                        mLecPlayerImpl.mOnCompletionListener.onCompletion(mLecPlayerImpl);
                    mLecPlayerImpl.stayAwake(false);
                    return;

                // Expects an int[] of width then height; a bad payload is logged, the previous
                // size is kept, and the listener is still notified with it.
                case MEDIA_SET_VIDEO_SIZE:
                    try {
                        int[] size = (int[])msg.obj;
                        mLecPlayerImpl.mVideoWidth = size[0];
                        mLecPlayerImpl.mVideoHeight = size[1];
                    } catch (Exception e) {
                        Logger.e("event(%s), Object(%s), %s", msg.what, msg.obj, e.toString());
                    }
                    if (mLecPlayerImpl.mOnVideoSizeChangedListener != null)
                        mLecPlayerImpl.mOnVideoSizeChangedListener.onVideoSizeChanged(mLecPlayerImpl, mLecPlayerImpl.mVideoWidth, mLecPlayerImpl.mVideoHeight);
                    return;

                // All four error codes share one path: store the payload, then doError with the
                // code itself.
                case MEDIA_ERROR_UNKNOWN:
                case MEDIA_ERROR_PREPARE:
                case MEDIA_ERROR_DECODER:
                case MEDIA_ERROR_OUTPUT:
                    try {
                        // A payload of another type throws ClassCastException, which is caught
                        // below and clears the text to "".
                        mLecPlayerImpl.mErrorInfo = (String)msg.obj;
                    } catch (Exception e) {
                        Logger.e("event(%s), Object(%s), %s", msg.what, msg.obj, e.toString());
                        mLecPlayerImpl.mErrorInfo = "";
                    }
                    doError(msg.what);
                    return;

                // Core events are mapped to the android MEDIA_INFO_* codes, with ext1 always 0.
                case MEDIA_VIDEO_RENDERING_START:
                    doInfo(MEDIA_INFO_VIDEO_RENDERING_START, 0);
                    return;

                case MEDIA_BUFFERING_START:
                    doInfo(MEDIA_INFO_BUFFERING_START, 0);
                    return;

                case MEDIA_BUFFERING_END:
                    doInfo(MEDIA_INFO_BUFFERING_END, 0);
                    return;

                case MEDIA_SEEK_COMPLETE:
                    if (mLecPlayerImpl.mOnSeekCompleteListener != null)
                        mLecPlayerImpl.mOnSeekCompleteListener.onSeekComplete(mLecPlayerImpl);
                    return;

                // The listener always receives 1; the payload is not read.
                case MEDIA_TRY_SOFTWARE_DECODER:
                    if (mLecPlayerImpl.mOnTrySoftDecoderListener != null)
                        mLecPlayerImpl.mOnTrySoftDecoderListener.onTrySoftDecoder(1);
                    return;

                // percent stays 0 when the payload is not an int[] or is empty, and the listener
                // is still called.
                case MEDIA_BUFFERING_PERCENT:
                    int percent = 0;
                    try {
                        int[] data = (int[])msg.obj;
                        percent = data[0];
                    } catch (Exception e) {
                        Logger.e("event(%s), Object(%s), %s", msg.what, msg.obj, e.toString());
                    }
                    if (mLecPlayerImpl.mOnBufferingUpdateListener != null)
                        mLecPlayerImpl.mOnBufferingUpdateListener.onBufferingUpdate(mLecPlayerImpl, percent);
                    return;

                case MEDIA_DOWNLOAD_FINISHED:
                    if (mLecPlayerImpl.mOnDownloadFinishedListener != null)
                        mLecPlayerImpl.mOnDownloadFinishedListener.onDownloadFinished();
                    return;

                case MEDIA_VIDEO_ROTATE:
                    // The rotation payload is parsed only when a listener is set; a bad payload
                    // gives rotation 0.
                    if (mLecPlayerImpl.mOnVideoRotateListener != null) {
                        int rotate = 0;
                        try {
                            int[] data = (int[])msg.obj;
                            rotate = data[0];
                        } catch (Exception e) {
                            Logger.e("event(%s), Object(%s), %s", msg.what, msg.obj, e.toString());
                        }
                        mLecPlayerImpl.mOnVideoRotateListener.onVideoRotate(rotate);
                    }
                    return;

                // 扩展事件，直接交给扩展回调处理
                case 12:
                    // Event 12 goes to the expand callback without a warning, with null as its
                    // first argument.
                    if (mLecPlayerImpl.mPlayerExpandEventCallback != null)
                        mLecPlayerImpl.mPlayerExpandEventCallback.expandEventCallback(null, msg.what, msg.obj);
                    return;

                default:
                    // Unknown events are logged as warnings and then passed to the expand callback
                    // like event 12.
                    Logger.w("unknown event(%s), Object(%s)", msg.what, msg.obj);
                    if (mLecPlayerImpl.mPlayerExpandEventCallback != null)
                        mLecPlayerImpl.mPlayerExpandEventCallback.expandEventCallback(null, msg.what, msg.obj);
            }
        }

        /**
         * ext1 is passed through unchanged; every caller here passes 0.
         */
        private void doInfo(int what, int ext1) {
            if (mLecPlayerImpl.mOnInfoListener != null)
                mLecPlayerImpl.mOnInfoListener.onInfo(mLecPlayerImpl, what, ext1);
        }

        /**
         * With no error listener, error_was_handled stays false and the completion listener runs;
         * for example, an onError returning true for 202 skips onCompletion. The wake lock is
         * dropped in every case.
         */
        private void doError(int framework_err) {
            boolean error_was_handled = false;
            if (mLecPlayerImpl.mOnErrorListener != null)
                error_was_handled = mLecPlayerImpl.mOnErrorListener.onError(mLecPlayerImpl, framework_err, 0);
            if (mLecPlayerImpl.mOnCompletionListener != null && !error_was_handled)
                mLecPlayerImpl.mOnCompletionListener.onCompletion(mLecPlayerImpl);
            mLecPlayerImpl.stayAwake(false);
        }
    }

    /**
     * 获取错误信息
     * @return 错误信息
     */
    public String getErrorInfo() {
        return mErrorInfo;
    }

    /**
     * The flag is recorded even with no wake lock, so keep-screen-on still follows start and
     * pause.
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
    /**
     * Without a holder from setDisplay, keep-screen-on is never touched; with one, the screen
     * stays on only while both flags are true.
     */
    private void updateSurfaceScreenOn() {
        if (mSurfaceHolder != null) {
            mSurfaceHolder.setKeepScreenOn(mScreenOnWhilePlaying && mStayAwake);
        }
    }
}
