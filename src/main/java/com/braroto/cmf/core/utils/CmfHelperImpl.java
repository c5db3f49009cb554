/*
 * Connects the app to a bound media service and to an in-process LinkShell library through one
 * process-wide instance, which init builds from an ampersand-separated start-parameter string.
 * start first checks LinkShell through Encryption (unless ssl_auth is set), then registers
 * broadcast receivers and binds to MediaService or CdeService. Startup is reported to the status
 * listener only once both the service connection and the service's completion broadcast have
 * arrived, in whichever order they come. Binder-backed queries return a fixed fallback (0, -1,
 * false, null or the input) when no binder is held or the remote call fails. Playback control goes
 * through local URLs whose port is published at startup, and stop unbinds and clears the
 * connection flags so that start can bind again.
 */
package com.braroto.cmf.core.utils;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.letv.pp.security.Encryption;
import com.letv.pp.service.CdeService;
import com.letv.pp.service.ICmfBinder;
import com.braroto.cmf.CmfHelper;
import com.braroto.cmf.MediaService;
import com.braroto.cmf.MediaSource;
import com.braroto.cmf.common.TaskEngine;
import com.braroto.cmf.core.media.LecPlayerImpl;
import com.braroto.cmf.core.media.MediaManager;
import com.braroto.cmf.core.media.MediaPlayerImpl;
import com.braroto.cmf.core.response.ServerStrategyResponse;
import com.braroto.cmf.core.task.BackgroundTask;
import com.braroto.cmf.core.task.GetServerStrategyTask;
import com.braroto.cmf.plugin.PluginHelper;
import com.braroto.cmf.utils.Logger;
import com.braroto.cmf.utils.MD5Utils;
import com.braroto.cmf.utils.NetworkUtils;
import com.braroto.cmf.utils.StringUtils;
import com.braroto.cmf.utils.ZipUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CmfHelper的实现。
 */
public class CmfHelperImpl implements PluginHelper {

    /**
     * Chooses the service class that bindService targets: MediaService when true, CdeService when
     * false. It is read at bind time, so it must be set before start().
     */
    public static boolean sFromPlugin = true;

    /**
     * Written once by init under the class lock. getInstance throws IllegalStateException until
     * then.
     */
    private static CmfHelperImpl sSingleton;
    /**
     * Application context taken from the argument in the constructor, because the static singleton
     * holds it for the life of the process.
     */
    private final Context mContext;
    /**
     * Raw parameter string from init. bindService forwards it to the service with
     * lec_player_version appended.
     */
    private final String mStartParams;
    /**
     * Created lazily by bindService and dropped by stop, so a later start builds a fresh
     * connection.
     */
    private CmfServiceConnection mCmfServiceConnection;
    /**
     * True after a successful bindService call or on connection, and cleared by reset(). While it
     * is true, bindService replays cached status codes instead of binding again.
     */
    private boolean mBoundService;
    /**
     * Null until onServiceConnected supplies it, and cleared by reset(). Every remote call checks
     * it first.
     */
    private ICmfBinder mCmfBinder;
    private InternalBroadcastReceiver mInternalBroadcastReceiver;

    /**
     * 用于标识只需要LecPlayer, 而不需要CDE和LinkShell
     */
    public static final String KEY_ONLY_LECPLAYER = "only_lecplayer";

    /**
     * ssl授权参数
     */
    public static final String KEY_SSL_AUTH = "ssl_auth";

    /**
     * Set from only_lecplayer=1. When it is true, start does nothing, so no start callbacks fire.
     */
    private boolean mOnlyLecPlayer;
    /**
     * Read only when mOnlyLecPlayer is false. When true, LinkShell queries and status go through
     * the binder and the service broadcast. When false, they go through the in-process Encryption.
     */
    private boolean mSslAuth;

    /**
     * 需要手动去启动检测升级
     */
    private boolean mStartUpgradeDetectFlag;

    /**
     * Receives LinkShell and CDE start status codes plus the disconnect notice. Calls made while
     * it is null are dropped, not queued.
     */
    private CmfHelper.OnStartStatusChangeListener mOnStartStatusChangeListener;
    private CmfHelper.OnForceUpgradeListener mOnForceUpgradeListener;

    /**
     * Copied from the CDE_START_COMPLETE broadcast (0 when the extra is missing). They survive
     * reset() and are replayed by doStartComplete and by a repeated bindService.
     */
    private int mCdeStartStatusCode;
    private int mLinkShellStartStatusCode;

    private BatteryBroadcastReceiver mBatteryBroadcastReceiver;
    private VolumeBroadcastReceiver mVolumeBroadcastReceiver;

    /**
     * Written by BatteryBroadcastReceiver. It stays 0 until the first battery broadcast arrives.
     */
    private int mBatteryPercentage;

    /**
     * Together with mReceivedBroadcast, this forms the startup gate: doStartComplete acts only
     * when both flags are true.
     */
    private boolean mConnectedService;
    private boolean mReceivedBroadcast;

    /**
     * Created on the first startLinkShell call in which the native library loads. It stays null in
     * ssl_auth or LecPlayer-only mode.
     */
    private Encryption mEncryption;

    /**
     * Task id of the single tracked preload, or null when none is running.
     */
    private String mPreloadTaskId;

    /**
     * Throws on a null context. Later calls do not rebuild the singleton, so their startParams are
     * ignored, yet every call still submits a new strategy request. It always returns true.
     */
    public static boolean init(Context context, String startParams) {
        if (context == null) {
            throw new IllegalArgumentException("Illegal Context argument.");
        }
        if (sSingleton == null) {
            synchronized (CmfHelperImpl.class) {
                if (sSingleton == null) {
                    sSingleton = new CmfHelperImpl(context, startParams);
                }
            }
        }
        startGetServerStrategyTask(context);
        return true;
    }

    /**
     * Callers must run init first. Otherwise this throws instead of returning null.
     */
    public static CmfHelperImpl getInstance() {
        if (sSingleton == null) {
            throw new IllegalStateException("Not initialized");
        }
        return sSingleton;
    }

    private CmfHelperImpl(Context context, String startParams) {
        mContext = context.getApplicationContext();
        mStartParams = startParams;

        // LibraryHelper is initialised even when parsing yields null; in that case both mode flags
        // stay false.
        HashMap<String, String> params = StringUtils.parseParams(startParams);
        LibraryHelper.init(mContext, params);
        LibraryHelper.initLocal(mContext);
        if (params != null) {
            // For example, "only_lecplayer=1&ssl_auth=1" gives mOnlyLecPlayer true and mSslAuth
            // false, because the ssl flag is skipped in LecPlayer-only mode.
            mOnlyLecPlayer = "1".equals(params.get(KEY_ONLY_LECPLAYER));
            if (!mOnlyLecPlayer) {
                mSslAuth = "1".equals(params.get(KEY_SSL_AUTH));
            }
        }
    }

    /**
     * LinkShell is checked synchronously, and its callback fires inside this call. The bind then
     * completes asynchronously through CmfServiceConnection and InternalBroadcastReceiver.
     */
    @Override
    public void start() {
        if (!mOnlyLecPlayer) {
            startLinkShell();
            bindService();
        }
    }

    /**
     * Under ssl_auth the service reports LinkShell status in its broadcast, so nothing is checked
     * here. Otherwise the status is -5 when the library fails to load, -9 when LinkShell has not
     * started, -6 when it has started but is not ready, and 0 when ready.
     */
    private void startLinkShell() {
        if (mOnlyLecPlayer) {
            return;
        }

        if (mSslAuth) {
            return;
        }

        if (Encryption.loadLibrary(mContext)) {
            if (mEncryption == null) {
                mEncryption = new Encryption(mContext);
            }

            int status;
            if (!mEncryption.isLinkShellStarted()) {
                status = -9;
            } else {
                status = mEncryption.isLinkShellReady() ? 0 : -6;
            }

            callbackLinkShellStartComplete(status);
        } else {
            callbackLinkShellStartComplete(-5);
        }
    }

    /**
     * A second call while bound does not rebind. Once both the connection and the broadcast have
     * arrived, it replays the cached codes, or -8 when no binder was obtained. Before that point
     * it reports nothing.
     */
    private void bindService() {
        if (mBoundService) {
            Logger.i("the service has been success bind, ignore.");
            if (!mOnlyLecPlayer && mReceivedBroadcast && mConnectedService) {
                if (mSslAuth) {
                    callbackLinkShellStartComplete(mCmfBinder != null ? mLinkShellStartStatusCode : -8);
                }

                callbackCdeStartComplete(mCmfBinder != null ? mCdeStartStatusCode : -8);
            }
            return;
        }

        try {
            // Receivers are registered before binding so that the service's completion broadcast
            // can be received. An exception here skips the bind and leads to the -7 report below.
            registerReceiver();

            final Intent intent = new Intent();
            // The explicit class plus package keeps the bind inside this app.
            intent.setClass(mContext, sFromPlugin ? MediaService.class : CdeService.class);
            intent.setPackage(mContext.getPackageName());

            String version = LecPlayerImpl.getVersion();
            // Example: start params "a=1" with version "2.0 b" become
            // "a=1&lec_player_version=2.0+b". A null version leaves the value empty.
            intent.putExtra("start_params", mStartParams + "&lec_player_version=" + (version != null ?
                URLEncoder.encode(version) : ""));
            // Upgrade detection waits for startUpgradeDetect().
            intent.putExtra("manual_upgrade", true);

            if (mCmfServiceConnection == null) {
                mCmfServiceConnection = new CmfServiceConnection();
            }
            // A false result or a thrown exception leaves mBoundService false, and the block below
            // turns that into a -7 report.
            mBoundService = mContext.bindService(intent, mCmfServiceConnection, Context.BIND_AUTO_CREATE);
            Logger.i("bind service %s.", mBoundService ? "success" : "failed");

        } catch (Exception e) {
            Logger.e("bind service exception. " + e.toString());
        }

        // -7 marks a failed bind. LinkShell gets it too only under ssl_auth, because otherwise
        // startLinkShell already reported LinkShell.
        if (!mOnlyLecPlayer && !mBoundService) {
            if (mSslAuth) {
                callbackLinkShellStartComplete(-7);
            }
            callbackCdeStartComplete(-7);
        }
    }

    private void callbackLinkShellStartComplete(int status) {
        if (mOnStartStatusChangeListener != null) {
            mOnStartStatusChangeListener.onLinkShellStartComplete(status);
        }
    }

    private void callbackCdeStartComplete(int status) {
        if (mOnStartStatusChangeListener != null) {
            mOnStartStatusChangeListener.onCdeStartComplete(status);
        }
    }

    /**
     * Cached status codes, mEncryption, listeners, the upgrade flag and the preload id all survive
     * stop. Only the receivers, the connection and the state cleared by reset() are dropped.
     */
    @Override
    public void stop() {
        Logger.i("unbind service, the current is start(%s)", mBoundService);
        unregisterReceiver();
        if (mCmfServiceConnection != null) {
            try {
                mContext.unbindService(mCmfServiceConnection);
            } catch (Throwable throwable) {
                Logger.e(throwable.toString());
            }
            mCmfServiceConnection = null;
        }
        reset();
    }

    /**
     * This is one-shot, because the flag is never cleared, not even by reset(). If startup has not
     * finished, doStartComplete reads the flag and starts detection later, including after each
     * restart.
     */
    @Override
    public void startUpgradeDetect() {
        if (!mStartUpgradeDetectFlag) {
            mStartUpgradeDetectFlag = true;

            if (mReceivedBroadcast && mConnectedService) {
                Logger.i("manual start the upgrade detect.");
                try {
                    if (mCmfBinder != null) {
                        mCmfBinder.startUpgradeDetect();
                    }
                } catch (Exception e) {
                    Logger.e(e.toString());
                }
            } else {
                Logger.i("after the completion of the CDE initialization start upgrade detect.");
            }
        }
    }

    /**
     * Returns 0 when no binder is held or the remote call fails.
     */
    @Override
    public int getUpgradePercentage() {
        try {
            if (mCmfBinder != null) {
                return mCmfBinder.getUpgradePercentage();
            }
        } catch (Exception e) {
            Logger.e(e.toString());
        }
        return 0;
    }

    /**
     * ssl_auth chooses the source: the binder when set, the in-process Encryption otherwise. It
     * returns false when that source is absent or throws.
     */
    @Override
    public boolean linkShellReady() {
        boolean ready = false;
        if (mSslAuth) {
            if (mCmfBinder != null) {
                try {
                    ready = mCmfBinder.isLinkShellReady();
                } catch (Exception e) {
                    Logger.e(e.toString());
                }
            }
        } else if (mEncryption != null) {
            ready = mEncryption.isLinkShellReady();
        }

        return ready;
    }

    /**
     * Same source choice as linkShellReady. It returns null when the source is absent or the call
     * fails.
     */
    @Override
    public String getLinkShellVersion() {
        String version = null;
        if (mSslAuth) {
            if (mCmfBinder != null) {
                try {
                    version = mCmfBinder.getLinkShellVersion();
                } catch (Exception e) {
                    Logger.e(e.toString());
                }
            }
        } else if (mEncryption != null) {
            version = mEncryption.getLinkShellVersion();
        }
        return version;
    }

    /**
     * An empty or null url is returned unchanged. complete=false only refreshes the lstm
     * parameter. complete=true asks LinkShell first and falls back to the lstm refresh when the
     * answer is empty.
     */
    @Override
    public String getLinkShellUrl(String url, boolean complete) {
        if (!StringUtils.isEmpty(url)) {

            if (!complete) {
                url = getUrlWithFreshLstm(url);

            } else {

                String linkshellUrl = null;
                if (mSslAuth) {
                    if (mCmfBinder != null) {
                        try {
                            linkshellUrl = mCmfBinder.getLinkShellUrl(url);
                        } catch (Exception e) {
                            Logger.e(e.toString());
                        }
                    }
                } else if (mEncryption != null) {
                    linkshellUrl = mEncryption.getLinkShellUrl(url);
                }

                if (StringUtils.isEmpty(linkshellUrl)) {
                    linkshellUrl = getUrlWithFreshLstm(url);
                }

                url = linkshellUrl;
            }
        }
        return url;
    }

    private String getUrlWithFreshLstm(String url) {
        StringBuilder builder = new StringBuilder();
        if (url.contains("?") && !url.endsWith("?") && url.contains("lstm")) {
            String[] arr = url.split("\\?");
            builder.append(arr[0]).append("?");

            HashMap<String, String> map = StringUtils.parseParams(arr[1]);
            int index = 0;
            for (Map.Entry<String, String> entry : map.entrySet()) {
                index++;
                if (index > 1) {
                    builder.append("&");
                }
                if ("lstm".equals(entry.getKey())) {
                    builder.append("lstm=").append(System.currentTimeMillis());
                } else {
                    builder.append(entry.getKey()).append("=").append(entry.getValue());
                }
            }
        } else {
            // A URL already ending in "?" or "&" gets no extra separator, so "h?a=1&" becomes
            // "h?a=1&lstm=<millis>".
            if (!url.contains("?")) {
                url += "?";
            }

            builder.append(url);
            if (!url.endsWith("?") && !url.endsWith("&")) {
                builder.append("&");
            }
            builder.append("lstm=").append(System.currentTimeMillis());
        }

        return builder.toString();
    }

    /**
     * Returns false while disconnected or when the remote call fails.
     */
    @Override
    public boolean cdeReady() {
        try {
            if (mCmfBinder != null) {
                return mCmfBinder.isCdeReady();
            }
        } catch (Exception e) {
            Logger.e(e.toString());
        }
        return false;
    }

    @Override
    public String getCdeVersion() {
        try {
            if (mCmfBinder != null) {
                return mCmfBinder.getCdeVersion();
            }
        } catch (Exception e) {
            Logger.e(e.toString());
        }
        return null;
    }

    /**
     * Example: CDE version "1.2" is reported as "cde.1.2". When no version is available, the
     * result is null rather than "cde.null".
     */
    @Override
    public String getCdeReportVersion() {
        String version = getCdeVersion();
        return version == null ? null : "cde." + version;
    }

    /**
     * Returns 0 when not connected. That 0 then flows into the control URLs of the free-flow calls
     * and into LocalUrlUtils when published.
     */
    public long getCdePort() {
        try {
            if (mCmfBinder != null) {
                return mCmfBinder.getCdePort();
            }
        } catch (Exception e) {
            Logger.e(e.toString());
        }
        return 0;
    }

    /**
     * Compression runs before the binder check, so it is done even when disconnected. The g3Url
     * passed in is returned when data is empty, compression or the remote call fails, no binder is
     * held, or the service answers with an empty URL.
     */
    @Override
    public String getCacheUrlWithData(String data, String ext, String g3Url, String other) {
        if (!StringUtils.isEmpty(data)) {
            String cacheUrl = null;
            try {
                long startTime = System.nanoTime();
                String compressData = ZipUtils.compress(data);
                Logger.i("compress data spend time(%s)", StringUtils.formatTime(System.nanoTime() -
                        startTime));

                if (mCmfBinder != null) {
                    cacheUrl = mCmfBinder.getCacheUrlWithData(compressData, ext, g3Url, other);
                }
            } catch (Exception e) {
                Logger.e(e.toString());
            }

            if (!StringUtils.isEmpty(cacheUrl)) {
                g3Url = cacheUrl;
            }
        }
        return g3Url;
    }

    /**
     * This and the following state getters return -1 when the URL is empty, no binder is held, or
     * the remote call throws. That lets callers tell "unknown" from a real zero.
     */
    @Override
    public long getStateTotalDuration(String linkshellUrl) {
        long totalDuration = -1;
        if (!StringUtils.isEmpty(linkshellUrl)) {
            try {
                if (mCmfBinder != null) {
                    totalDuration = mCmfBinder.getStateTotalDuration(linkshellUrl);
                }
            } catch (Exception e) {
                Logger.e(e.toString());
            }
        }
        return totalDuration;
    }

    @Override
    public long getStateDownloadedDuration(String url) {
        long downloadDuration = -1;
        if (!StringUtils.isEmpty(url)) {
            try {
                if (mCmfBinder != null) {
                    downloadDuration = mCmfBinder.getStateDownloadedDuration(url);
                }
            } catch (Exception e) {
                Logger.e(e.toString());
            }
        }
        return downloadDuration;
    }

    /**
     * Same -1 fallback as the other state getters, but as a double, since the service reports a
     * fractional percentage.
     */
    @Override
    public double getStateDownloadedPercent(String url) {
        double downloadPercent = -1;
        if (!StringUtils.isEmpty(url)) {
            try {
                if (mCmfBinder != null) {
                    downloadPercent = mCmfBinder.getStateDownloadedPercent(url);
                }
            } catch (Exception e) {
                Logger.e(e.toString());
            }
        }

        return downloadPercent;
    }

    @Override
    public long getStateUrgentReceiveSpeed(String url) {
        long urgentReceiveSpeed = -1;
        if (!StringUtils.isEmpty(url)) {
            try {
                if (mCmfBinder != null) {
                    urgentReceiveSpeed = mCmfBinder.getStateUrgentReceiveSpeed(url);
                }
            } catch (Exception e) {
                Logger.e(e.toString());
            }

        }
        return urgentReceiveSpeed;
    }

    @Override
    public long getStateLastReceiveSpeed(String url) {
        long lastReceiveSpeed = -1;
        if (!StringUtils.isEmpty(url)) {
            try {
                if (mCmfBinder != null) {
                    lastReceiveSpeed = mCmfBinder.getStateLastReceiveSpeed(url);
                }
            } catch (Exception e) {
                Logger.e(e.toString());
            }
        }
        return lastReceiveSpeed;
    }

    /**
     * Silently ignored when the URL is empty or the service is not connected.
     */
    @Override
    public void setChannelSeekPosition(String url, double position) {
        if (!StringUtils.isEmpty(url)) {
            try {
                if (mCmfBinder != null) {
                    mCmfBinder.setChannelSeekPosition(url, position);
                }
            } catch (Exception e) {
                Logger.e(e.toString());
            }
        }
    }

    /**
     * Defaults the extension query to "ext=m3u8". Empty or null input is passed back untouched, as
     * in the sibling URL builders below.
     */
    @Override
    public String getPlayUrl(String linkshellUrl) {
        return !StringUtils.isEmpty(linkshellUrl) ? LocalUrlUtils.getPlayUrl(linkshellUrl, "ext=m3u8") :
                linkshellUrl;
    }

    @Override
    public String getPlayUrl(String linkshellUrl, String ext) {
        return !StringUtils.isEmpty(linkshellUrl) ? LocalUrlUtils.getPlayUrl(linkshellUrl, ext) : linkshellUrl;
    }

    @Override
    public String getPlayStopUrl(String linkshellUrl) {
        return !StringUtils.isEmpty(linkshellUrl) ? LocalUrlUtils.getPlayStopUrl(linkshellUrl, null) :
                linkshellUrl;
    }

    @Override
    public String getPlayPauseUrl(String linkshellUrl) {
        return !StringUtils.isEmpty(linkshellUrl) ? LocalUrlUtils.getPlayPauseUrl(linkshellUrl, null) :
                linkshellUrl;
    }

    @Override
    public String getPlayResumeUrl(String linkshellUrl) {
        return !StringUtils.isEmpty(linkshellUrl) ? LocalUrlUtils.getPlayResumeUrl(linkshellUrl, null) :
                linkshellUrl;
    }

    /**
     * Asks for the simple CDE state form with maxDuration=1000. getDownloadSpeed instead passes
     * null for its own state request.
     */
    @Override
    public String getPlayStateUrl(String linkshellUrl) {
        return !StringUtils.isEmpty(linkshellUrl) ? LocalUrlUtils.getPlayStateUrl(linkshellUrl,
                "cde=1&simple=1&maxDuration=1000") : linkshellUrl;
    }

    @Override
    public String getSupportUrl(String serviceNumberUrl) {
        return LocalUrlUtils.getSupportUrl(serviceNumberUrl);
    }

    /**
     * These three control calls are fire-and-forget: the URL is built now and fetched on
     * TaskEngine, and any result is discarded.
     */
    @Override
    public void stopPlay(String linkshellUrl) {
        if (!StringUtils.isEmpty(linkshellUrl)) {
            TaskEngine.getInstance().submit(new BackgroundTask(LocalUrlUtils.getPlayStopUrl(linkshellUrl, null)));
        }
    }

    @Override
    public void pausePlay(String linkshellUrl) {
        if (!StringUtils.isEmpty(linkshellUrl)) {
            TaskEngine.getInstance().submit(new BackgroundTask(LocalUrlUtils.getPlayPauseUrl(linkshellUrl, null)));
        }
    }

    @Override
    public void resumePlay(String linkshellUrl) {
        if (!StringUtils.isEmpty(linkshellUrl)) {
            TaskEngine.getInstance().submit(new BackgroundTask(LocalUrlUtils.getPlayResumeUrl(linkshellUrl, null)));
        }
    }

    /**
     * Runs the HTTP request on the calling thread. It reads state.resource.download_rate, so
     * {"state":{"resource":{"download_rate":1200}}} yields 1200. An empty URL, an empty reply or a
     * missing key leaves 0.
     */
    @Override
    public long getDownloadSpeed(String linkshellUrl) {
        long speed = 0;
        if (!StringUtils.isEmpty(linkshellUrl)) {
            String result = NetworkUtils.doHttpGet(LocalUrlUtils.getPlayStateUrl(linkshellUrl, null), true,
                    5, 5, 30);
            if (!StringUtils.isEmpty(result)) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    speed = jsonObject.getJSONObject("state").getJSONObject("resource").getLong("download_rate");
                } catch (Exception e) {
                    Logger.e(e.toString());
                }
            }
        }
        return speed;
    }

    /**
     * Blocking request on the calling thread. It returns the "serviceNumber" string from the
     * reply, or null when the reply is empty or lacks that key.
     */
    @Override
    public String getSupportNumber(String serviceNumberUrl) {
        String serviceNumber = null;
        String result = NetworkUtils.doHttpGet(LocalUrlUtils.getSupportUrl(serviceNumberUrl), true,
                5, 5, 30);

        if (StringUtils.isEmpty(result)) {
            Logger.i("data exception.");
        } else {
            try {
                JSONObject jsonObject = new JSONObject(result);
                serviceNumber = jsonObject.getString("serviceNumber");
                Logger.i("the support service number(%s)", serviceNumber);
            } catch (Exception e) {
                Logger.e(e.toString());
            }
        }

        return serviceNumber;
    }

    /**
     * Blocking request to the control endpoint on the current CDE port. {"errorCode":0} yields
     * true, while {"errorCode":3}, an empty reply or unparsable JSON yields false.
     */
    @Override
    public boolean openFreeFlowMode() {
        boolean success = true;

        String json = NetworkUtils.doHttpGet(LocalUrlUtils.getControlUrl(getCdePort(), "params?gslb.expect=1"), true,
                5, 5, 30);

        if (StringUtils.isEmpty(json)) {
            success = false;

        } else {
            try {
                JSONObject jsonObject = new JSONObject(json);
                success = jsonObject.getInt("errorCode") == 0;
                Logger.i("open result(%s)", success ? "success" : "failed");

            } catch (JSONException e) {
                Logger.e(e.toString());
                success = false;
            }
        }

        return success;
    }

    /**
     * Sends gslb.expect=3 to the same control path that openFreeFlowMode hits with gslb.expect=1.
     */
    @Override
    public void stopFreeFlowMode() {
        // The request runs in the background and its result is ignored.
        TaskEngine.getInstance().submit(new BackgroundTask(LocalUrlUtils.getControlUrl(getCdePort(), "params?gslb.expect=3")));
    }

    /**
     * A null source or empty source URL cancels any running preload and returns false. Only one
     * preload is tracked at a time.
     */
    @Override
    public boolean preload(MediaSource mediaSource) {
        boolean success = false;
        if (mediaSource == null || StringUtils.isEmpty(mediaSource.getSource())) {
            stopPreload();

        } else {
            if (mPreloadTaskId != null) {
                // An existing preload is kept and its task id reused only when the id contains the
                // MD5 of the new source's URL (the original URL when set, as MediaManager uses).
                // Otherwise it is stopped first.
                if (!mPreloadTaskId.contains(MD5Utils.getMD5String(!StringUtils.isEmpty(mediaSource
                        .getOriginalUrl()) ? mediaSource.getOriginalUrl() : mediaSource.getSource()))) {
                    stopPreload();
                } else {
                    mediaSource.setTaskId(mPreloadTaskId);
                }
            }

            // When the id was reused above, the manager is created with the existing task id. A
            // null id from preload() marks failure and also clears the tracking.
            MediaManager mediaManager = MediaManager.create(mediaSource);
            mPreloadTaskId = mediaManager.preload();

            success = mPreloadTaskId != null;
        }
        return success;
    }

    @Override
    public void stopPreload() {
        // The id is cleared even when no manager is still registered under it, so tracking never
        // points at a finished task.
        if (mPreloadTaskId != null) {
            MediaManager mediaManager = MediaManager.getInstance(mPreloadTaskId);
            mPreloadTaskId = null;
            if (mediaManager != null) {
                mediaManager.stopPreload();
            }
        }
    }

    @Override
    public void resetPreloadTaskId(String taskId) {
        // Clears only on an exact match, so a stale id from an earlier preload cannot drop
        // tracking of the current one.
        if (mPreloadTaskId != null && mPreloadTaskId.equals(taskId)) {
            mPreloadTaskId = null;
        }
    }

    /**
     * Replaces any earlier listener; null turns the upgrade callbacks off.
     */
    @Override
    public void setOnForceUpgradeListener(CmfHelper.OnForceUpgradeListener listener) {
        mOnForceUpgradeListener = listener;
    }

    /**
     * Set this before start(), because status callbacks fired while it is null are lost.
     */
    @Override
    public void setOnStartStatusChangeListener(CmfHelper.OnStartStatusChangeListener listener) {
        mOnStartStatusChangeListener = listener;
    }

    /**
     * Informs whichever LinkShell and service channels currently exist. Either may be absent, and
     * then it is skipped.
     */
    @Override
    public void notifyNetworkChanged() {
        if (mEncryption != null) {
            mEncryption.notifyNetworkChanged();
        }

        if (mCmfBinder != null) {
            try {
                mCmfBinder.notifyNetworkChanged(NetworkUtils.getNetworkType(), NetworkUtils.getNetworkName());
            } catch (Exception e) {
                Logger.e(e.toString());
            }
        }
    }

    @Override
    public String getLecPlayerVersion() {
        return LecPlayerImpl.getVersion();
    }

    /**
     * Returns "0" until the first battery broadcast has been received.
     */
    @Override
    public String getBatteryPercentage() {
        return String.valueOf(mBatteryPercentage);
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    /**
     * 注册监听器
     */
    private void registerReceiver() {
        // Each receiver is registered only while its field is null, so repeated bindService calls
        // do not register it twice. Failures registering the internal receiver are not caught here
        // and propagate to bindService.
        if (mInternalBroadcastReceiver == null) {
            mInternalBroadcastReceiver = new InternalBroadcastReceiver();
            IntentFilter filter = new IntentFilter(InternalBroadcastReceiver.ACTION_CDE_START_COMPLETE);
            filter.addAction(InternalBroadcastReceiver.ACTION_UPGRADE_START);
            filter.addAction(InternalBroadcastReceiver.ACTION_UPGRADE_END);
            // Only this app's own broadcasts reach it where Android can say so (13 on).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(mInternalBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(mInternalBroadcastReceiver, filter);
            }
        }

        // Volume and battery registration failures are only logged, so startup goes on without
        // them.
        if (mVolumeBroadcastReceiver == null) {
            try {
                mVolumeBroadcastReceiver = new VolumeBroadcastReceiver();
                IntentFilter filter = new IntentFilter(VolumeBroadcastReceiver.ACTION_VOLUME_CHANGED);
                mContext.registerReceiver(mVolumeBroadcastReceiver, filter);
            } catch (Throwable throwable) {
                Logger.e(throwable.toString());
            }
        }

        if (mBatteryBroadcastReceiver == null) {
            try {
                mBatteryBroadcastReceiver = new BatteryBroadcastReceiver();
                // ACTION_BATTERY_CHANGED is a sticky broadcast, so the current battery state is
                // delivered right after registration.
                IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                mContext.registerReceiver(mBatteryBroadcastReceiver, intentFilter);
            } catch (Throwable throwable) {
                Logger.e(throwable.toString());
            }
        }
    }

    /**
     * 注销监听器
     */
    private void unregisterReceiver() {
        // Each field is nulled even when unregistering throws, so the next registerReceiver
        // creates and registers a fresh receiver.
        if (mInternalBroadcastReceiver != null) {
            try {
                mContext.unregisterReceiver(mInternalBroadcastReceiver);
            } catch (Throwable throwable) {
                Logger.e(throwable.toString());
            }
            mInternalBroadcastReceiver = null;
        }

        if (mVolumeBroadcastReceiver != null) {
            try {
                mContext.unregisterReceiver(mVolumeBroadcastReceiver);
            } catch (Throwable throwable) {
                Logger.e(throwable.toString());
            }
            mVolumeBroadcastReceiver = null;
        }

        if (mBatteryBroadcastReceiver != null) {
            try {
                mContext.unregisterReceiver(mBatteryBroadcastReceiver);
            } catch (Throwable throwable) {
                Logger.e(throwable.toString());
            }
            mBatteryBroadcastReceiver = null;
        }
    }

    private void reset() {
        // Only the connection state is cleared. Cached status codes, the upgrade flag and the
        // preload id are kept.
        mCmfBinder = null;
        mReceivedBroadcast = false;
        mConnectedService = false;

        // 跟bindService对应
        mBoundService = false;
    }

    /**
     * 启动完毕
     */
    private void doStartComplete() {
        // Both the connection callback and the broadcast call this, and only the one that arrives
        // second passes the gate. Any later completion broadcast received while connected passes
        // again, so callbacks can repeat.
        if (mReceivedBroadcast && mConnectedService) {
            if (mStartUpgradeDetectFlag) {
                Logger.i("manual start the upgrade.");
                try {
                    // Reached only with mCmfBinder set: onServiceConnected calls this after
                    // obtaining it, and the broadcast path checks it first.
                    mCmfBinder.startUpgradeDetect();
                } catch (Exception e) {
                    Logger.e(e.toString());
                }
            }

            if (!mOnlyLecPlayer) {
                // The port is published before the callbacks, so a listener can build play and
                // control URLs as soon as it is told CDE started.
                LocalUrlUtils.setCdePort(getCdePort());

                if (mSslAuth) {
                    callbackLinkShellStartComplete(mLinkShellStartStatusCode);
                }
                callbackCdeStartComplete(mCdeStartStatusCode);
            }
        }
    }

    /**
     * Submitted on every init call. The callback derives two static MediaPlayerImpl flags. For
     * example, software allowed with hardware disallowed gives sServerAllowUseLec true and
     * sServerAllowUseLecHard false.
     */
    private static void startGetServerStrategyTask(Context context) {
        GetServerStrategyTask task = new GetServerStrategyTask(context, new GetServerStrategyTask
                .GetServerStrategyCallback() {
            @Override
            public void onServerResponse(ServerStrategyResponse serverStrategyResponse) {
                MediaPlayerImpl.sServerAllowUseLec = serverStrategyResponse.isAllowUseLecplayerSoftware() ||
                        serverStrategyResponse.isAllowUseLecplayerHardware();
                MediaPlayerImpl.sServerAllowUseLecHard = serverStrategyResponse.isAllowUseLecplayerHardware();
            }
        });

        // Relies on CmfHelper.getInstance() already returning an instance when init runs.
        task.getNetworkRequest().setAppId(CmfHelper.getInstance().getAppId());
        task.getNetworkRequest().setLecPlayerVersion(LecPlayerImpl.getVersion());
        TaskEngine.getInstance().submit(task);
    }

    /**
     * 音量变化监听器。
     */
    private class VolumeBroadcastReceiver extends BroadcastReceiver {
        /**
         * Each volume change is forwarded to every running MediaManager. Exceptions are logged so
         * the broadcast does not fail.
         */
        private static final String ACTION_VOLUME_CHANGED = "android.media.VOLUME_CHANGED_ACTION";
        private String mAction;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                try {
                    mAction = intent.getAction();
                    Logger.d("action(%s)", mAction);

                    if (ACTION_VOLUME_CHANGED.equals(mAction)) {
                        HashMap<String, MediaManager> runningManagers = MediaManager.getRunningManagers();
                        if (!runningManagers.isEmpty()) {
                            for (Map.Entry<String, MediaManager> entry : runningManagers.entrySet()) {
                                entry.getValue().trackVolumeAdjustment();
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.e(e, null);
                }
            }
        }
    }

    /**
     * 获取电量监听器。
     */
    private class BatteryBroadcastReceiver extends BroadcastReceiver {
        private String mAction;
        private int mLevel;
        private int mScale;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                try {
                    mAction = intent.getAction();
                    Logger.d("action(%s)", mAction);

                    if (Intent.ACTION_BATTERY_CHANGED.equals(mAction)) {
                        mLevel = intent.getIntExtra("level", 0);
                        mScale = intent.getIntExtra("scale", 100);
                        // Integer percentage with truncation: level 45 of scale 50 gives 90, and 1
                        // of 3 gives 33. Missing extras default to level 0 and scale 100, giving
                        // 0.
                        mBatteryPercentage = mLevel * 100 / mScale;
                        Logger.d("the battery percent(%s)", mBatteryPercentage);
                    }
                } catch (Exception e) {
                    Logger.e(e, null);
                }
            }
        }
    }

    /**
     * 广播接收器。
     */
    public class InternalBroadcastReceiver extends BroadcastReceiver {
        /**
         * CDE启动完成的广播
         */
        public static final String ACTION_CDE_START_COMPLETE = "com.braroto.cmf.action.CDE_START_COMPLETE";

        public static final String ACTION_SERVICE_BIND_COMPLETE = "com.braroto.cmf.action.SERVICE_BIND_COMPLETE";

        /**
         * 升级开始
         */
        public static final String ACTION_UPGRADE_START = "com.braroto.cmf.action.UPGRADE_START";

        /**
         * 升级结束
         */
        public static final String ACTION_UPGRADE_END = "com.braroto.cmf.action.UPGRADE_END";

        /**
         * 区分是哪个应用发出的广播, 只有跟本APP广播的标记相同, 才会接收此广播
         */
        public static final String KEY_BROADCAST_FLAG = "broadcast_flag";

        /**
         * cde启动状态码的键
         */
        public static final String KEY_CDE_START_STATUS_CODE = "cde_start_status_code";

        /**
         * linkshell启动状态码
         */
        public static final String KEY_LINKSHELL_START_STATUS_CODE = "linkshell_start_status_code";

        /**
         * Boolean extra of ACTION_UPGRADE_END. A missing extra reads as false, i.e. a failed
         * upgrade.
         */
        public static final String KEY_UPGRADE_RESULT = "upgrade_result";
        private String mAction;

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A null intent or a missing flag (null extra) is dropped the same way as another
                // app's flag.
                if (intent == null || !mContext.getPackageName().equals(intent.getStringExtra
                        (KEY_BROADCAST_FLAG))) {
                    return;
                }

                mAction = intent.getAction();
                if (ACTION_CDE_START_COMPLETE.equals(mAction)) {
                    // The codes default to 0 when absent. They are stored before the gate, so both
                    // doStartComplete and a later bindService replay report them.
                    mCdeStartStatusCode = intent.getIntExtra(KEY_CDE_START_STATUS_CODE, 0);
                    mLinkShellStartStatusCode = intent.getIntExtra(KEY_LINKSHELL_START_STATUS_CODE, 0);

                    if (mSslAuth) {
                        Logger.i("action(%s), cde start status code(%s), linkShell start status code(%s)", mAction,
                            mCdeStartStatusCode, mLinkShellStartStatusCode);
                    } else {
                        Logger.i("action(%s), cde start status code(%s)", mAction, mCdeStartStatusCode);
                    }

                    // The broadcast is recorded first. If the binder has not arrived yet,
                    // onServiceConnected finishes startup instead.
                    mReceivedBroadcast = true;
                    if (mCmfBinder != null) {
                        doStartComplete();
                    }

                } else if (ACTION_UPGRADE_START.equals(mAction)) {
                    Logger.i("action(%s)", mAction);
                    if (mOnForceUpgradeListener != null) {
                        mOnForceUpgradeListener.onUpgradeStart();
                    }

                } else if (ACTION_UPGRADE_END.equals(mAction)) {
                    boolean upgradeResult = intent.getBooleanExtra(KEY_UPGRADE_RESULT, false);
                    Logger.i("action(%s), upgrade result(%s)", mAction, upgradeResult);
                    if (mOnForceUpgradeListener != null) {
                        mOnForceUpgradeListener.onUpgradeEnd(upgradeResult);
                    }

                } else if (ACTION_SERVICE_BIND_COMPLETE.equals(mAction)) {
                    Logger.i("action(%s)", mAction);
                    mReceivedBroadcast = true;
                    if (mCmfBinder != null) {
                        doStartComplete();
                    }
                }
            } catch (Exception e) {
                Logger.e(e, null);
            }
        }
    }

    /**
     * 服务监听。
     */
    private class CmfServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Both flags are set even when no binder is obtained. That lets a later bindService
            // call replay -8 instead of binding again.
            mBoundService = mConnectedService = true;

            if (service != null) {
                // A null IBinder leaves mCmfBinder unset, which leads to the -8 report below.
                mCmfBinder = ICmfBinder.Stub.asInterface(service);
            }

            if (mCmfBinder == null) {
                Logger.i("connection service failed.");
                if (!mOnlyLecPlayer) {
                    if (mSslAuth) {
                        callbackLinkShellStartComplete(-8);
                    }
                    callbackCdeStartComplete(-8);
                }

            } else {
                Logger.i("connection service success.");

                try {
                    // The current network type and name are pushed before completion, so the
                    // service starts with up-to-date network info.
                    mCmfBinder.notifyNetworkChanged(NetworkUtils.getNetworkType(), NetworkUtils.getNetworkName());
                } catch (Exception e) {
                    Logger.e(e.toString());
                }

                doStartComplete();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.i("service abnormal exit.");
            // Unlike stop, receivers stay registered and no unbind is done; only the connection
            // state is cleared. The port is zeroed so control URLs stop pointing at the dead
            // service.
            reset();
            if (!mOnlyLecPlayer) {
                LocalUrlUtils.setCdePort(0);
            }

            // The listener is told of the disconnect in every mode, including LecPlayer-only mode.
            if (mOnStartStatusChangeListener != null) {
                mOnStartStatusChangeListener.onMediaServiceDisconnected();
            }
        }
    }
}
