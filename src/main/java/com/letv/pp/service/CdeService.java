/*
 * Loads a native library, then starts a local media server wrapper (LeService) and the native
 * LinkShell component, and exposes both to clients through a binder. The first onBind calls start,
 * which builds one parameter string in init, creates the UpgradeEngine and LeService, starts both
 * components, registers a connectivity receiver and broadcasts the start result. The fields set
 * during start (mLeService, mUpgradeEngine, the LinkShell flags and the upgrade fields) are later
 * read by binder calls and network callbacks. onDestroy calls stop to tear everything down, and
 * kills the process when the service runs in a process of its own.
 */
package com.letv.pp.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;

import com.braroto.cmf.core.listener.OnUpgradingUpdateListener;
import com.braroto.cmf.core.update.UpgradeEngine;
import com.braroto.cmf.core.utils.CmfHelperImpl;
import com.braroto.cmf.core.utils.LibraryHelper;
import com.braroto.cmf.core.utils.LocalUrlUtils;
import com.braroto.cmf.plugin.PluginService;
import com.braroto.cmf.statistics.DataReporter;
import com.braroto.cmf.statistics.FieldType;
import com.braroto.cmf.utils.DeviceUtils;
import com.braroto.cmf.utils.DomainHelper;
import com.braroto.cmf.utils.Logger;
import com.braroto.cmf.utils.NetworkUtils;
import com.braroto.cmf.utils.ProductUtils;
import com.braroto.cmf.utils.SPHelper;
import com.braroto.cmf.utils.StringUtils;
import com.braroto.cmf.utils.ZipUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.UUID;

public class CdeService extends Service implements PluginService, OnUpgradingUpdateListener {

    private static final String TAG = "MediaServiceImpl";

    private static final String LINKSHELL_CONFIG_NETWORK_TYPE = "LINKSHELL_CONFIG_NETWORK_TYPE";

    private static final String DEFAULT_PORT = "26990";

    /**
     * These native methods only work after start has loaded the library; calling them earlier
     * throws UnsatisfiedLinkError, which is why their callers catch Throwable.
     */
    public native int initLinkShell();

    public native int setEnv(String key, String value);

    public native int getTime();

    public native String getVersion();

    public native String getURLFromLinkShell(String key);

    private Context mContext;

    /**
     * True when the process name differs from the package name. It decides whether the global
     * helpers are set up and closed here, and whether onDestroy kills the process.
     */
    private boolean mOnIndependentProcess;

    private String mProcessName;

    /**
     * Returned by every onBind; its methods read the fields set in start and return defaults while
     * those are null.
     */
    private final ICmfBinder.Stub mCmfBinder = new CmfBinder();

    private LeService mLeService;

    private NetworkBroadcastReceiver mNetworkBroadcastReceiver;

    private UpgradeEngine mUpgradeEngine;

    /**
     * True only when initLinkShell returned 0.
     */
    private boolean mLinkshellReady;

    /**
     * True once initLinkShell was called without throwing, whatever it returned.
     */
    private boolean mLinkshellStarted;

    /**
     * Volatile because the listener callback writes these and binder calls read them, on callers
     * that may differ.
     */
    private volatile int mUpgradePercentage;

    private volatile boolean mManualUpgrade;

    public CdeService() {
        // The service itself is the default context; setContext can replace it when the service is
        // hosted as a plugin.
        mContext = this;
    }

    /**
     * 设置Context上下文
     *
     * @param context
     */
    public void setContext(Context context) {
        // A null context is ignored, so mContext is never null.
        if (context != null) {
            mContext = context;
        }
    }

    @Override
    public void onCreate() {
        mProcessName = DeviceUtils.getProcessName(mContext, Process.myPid());
        Logger.i(TAG, "onCreate. the process name(%s)", mProcessName);
        super.onCreate();
        // When running as a plugin, getPackageName comes from mContext, so this compares against
        // the host package.
        mOnIndependentProcess = !getPackageName().equals(mProcessName);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Logger.i(TAG, "onStart. intent(%s)", intent);
        super.onStart(intent, Service.START_STICKY);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.i(TAG, "onStartCommand. intent(%s)", intent);
        // The intent is not used here; start only runs from onBind.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.i(TAG, "onBind. intent(%s)", intent);
        // start runs on every bind but returns at once after a successful start.
        start(intent);
        return mCmfBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        Logger.i(TAG, "onRebind. intent(%s)", intent);
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.i(TAG, "onUnbind. intent(%s)", intent);
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Logger.i(TAG, "onDestroy.");
        super.onDestroy();
        // stop runs after super.onDestroy. The process is killed only when it is separate, so a
        // shared host process is not killed.
        stop();
        if (mOnIndependentProcess) {
            Process.killProcess(Process.myPid());
        }
    }

    @Override
    public String getPackageName() {
        // When running as a plugin, the package name and package manager come from mContext
        // instead of this service.
        return CmfHelperImpl.sFromPlugin ? mContext.getPackageName() : super.getPackageName();
    }

    @Override
    public PackageManager getPackageManager() {
        return CmfHelperImpl.sFromPlugin ? mContext.getPackageManager() : super.getPackageManager();
    }

    @Override
    public void onUpgradingUpdate(int percent) {
        // Stores the latest value for getUpgradePercentage.
        mUpgradePercentage = percent;
    }

    private void start(Intent intent) {
        // mLeService stays null when the library fails to load, so a later bind retries the whole
        // start.
        if (mLeService != null) {
            Logger.i(TAG, "start. CDE and LinkShell has started.");
            return;
        }

        long startTime = System.nanoTime();
        int errorCode = 0;
        if (LibraryHelper.loadLibrary(mContext, LibraryHelper.LIB_NAME_CDE, true)) {
            String params = null;
            if (intent != null) {
                params = intent.getStringExtra("start_params");
                // manual_upgrade defaults to false, which allows automatic upgrades on network
                // changes.
                mManualUpgrade = intent.getBooleanExtra("manual_upgrade", false);
            }
            Logger.i(TAG, "start. start params(%s), manual upgrade(%s)", params, mManualUpgrade);
            // init must run before startCde because it creates mLeService and mUpgradeEngine.
            init(params);

            startCde();
            startLinkShell();
            registerReceiver();
        } else {
            // 加载库失败
            errorCode = -7;
        }
        // The broadcast is sent on success and on library failure (-7) alike.
        sendStartCompleteBroadcast(errorCode);
        Logger.i(TAG, "start. CDE and LinkShell start complete, total spend time(%s)", StringUtils.formatTime(System.nanoTime() - startTime));
    }

    private void init(String params) {
        // parseParams may return null; an empty map lets the checks below fall back to defaults.
        HashMap<String, String> paramMap = StringUtils.parseParams(params);
        if (paramMap == null) {
            paramMap = new HashMap<String, String>();
        }

        StringBuilder builder = new StringBuilder();
        // Caller parameters come first. The defaults below are appended only for absent keys,
        // while the device fields below are always appended.
        if (!StringUtils.isEmpty(params)) {
            builder.append(params);
        }

        // 应用ID
        if (StringUtils.isEmpty(paramMap.get(FieldType.APP_ID.getName()))) {
            // The default goes into paramMap as well, so UpgradeEngine and DomainHelper see the
            // same app_id as the string.
            paramMap.put(FieldType.APP_ID.getName(), "0");
            builder.append("&app_id=").append("0");
        }

        // CMFID
        if (StringUtils.isEmpty(paramMap.get(FieldType.CMFID.getName()))) {
            // A random UUID with dashes removed (32 hex digits) followed by the current time in
            // milliseconds.
            String cmfid = new StringBuilder(UUID.randomUUID().toString().replaceAll("-", "")).append(System.currentTimeMillis()).toString();
            paramMap.put(FieldType.CMFID.getName(), cmfid);
            builder.append("&cmfid=").append(cmfid);
        }

        // 端口
        if (StringUtils.isEmpty(paramMap.get(FieldType.PORT.getName())) && StringUtils.isEmpty(paramMap.get(FieldType.HTTP_PORT.getName()))) {
            // Added only when neither port nor http_port was given. It is not put into paramMap,
            // so only the string carries it.
            builder.append("&port=").append(DEFAULT_PORT);
        }

        // 存储目录
        if (StringUtils.isEmpty(paramMap.get(FieldType.DATA_DIR.getName()))) {
            // getDir creates the private directory when it is absent; like the port, this default
            // reaches only the string.
            builder.append("&data_dir=").append(mContext.getDir("datas", Context.MODE_PRIVATE).getAbsolutePath());
        }

        // 终端硬件类型
        builder.append("&hwtype=").append(URLEncoder.encode(ProductUtils.getProductName()));

        // 终端系统版本
        builder.append("&ostype=").append(URLEncoder.encode(DeviceUtils.getOsVersion()));

        // 内存大小
        builder.append("&memory_size=").append(DeviceUtils.getMemorySize() / 1024L);

        // 屏幕分辨率
        builder.append("&device_screen_resolution=").append(URLEncoder.encode(DeviceUtils.getScreenResolution(mContext)));

        // 屏幕像素密度
        builder.append("&device_dpi=").append(DeviceUtils.getDensityDpi(mContext));

        // 终端设备ID
        builder.append("&device_id=").append(DeviceUtils.getIMEI(mContext));

        // CMF版本
        builder.append("&cmf_version=").append(SPHelper.getInstance(mContext).getString("use_version"));

        // 启用RTL片源
        builder.append("&enable_rtl_stream=").append(1);

        // 混流是否生成私偏
        builder.append("&show_letv_cks=").append(1);

        // 不进行流量统计上报
        builder.append("&traffic_report=").append(0);

        // 启用播放帧阶段上报
        builder.append("&play_frame_stage_report=").append(1);

        // params now holds the full string for LeService. paramMap holds only the caller keys plus
        // the app_id and cmfid defaults.
        params = builder.toString();

        // These helpers are set up only in a separate process; stop closes DataReporter under the
        // same condition.
        if (mOnIndependentProcess) {
            DomainHelper.init(paramMap);
            DataReporter.init();
            NetworkUtils.detectNetwork(mContext);
        }
        mUpgradeEngine = new UpgradeEngine(mContext, paramMap);
        mUpgradeEngine.setOnUpgradingUpdateListener(this);
        mLeService = new LeService(mContext.getApplicationContext(), params);
    }

    private void startCde() {
        mLeService.startService();
    }

    private void startLinkShell() {
        try {
            long startTime = System.nanoTime();
            // The network type is set before initLinkShell so the native side has it at init time.
            setEnv(LINKSHELL_CONFIG_NETWORK_TYPE, String.valueOf(getLinkShellNetworkType()));
            int code = initLinkShell();
            mLinkshellReady = code == 0;
            mLinkshellStarted = true;
            Logger.i(TAG, "startLinkShell. init LinkShell %s, LinkShell version(%s), spend time(%s)", mLinkshellReady ? "successfully" : "failed", getVersion(),
                    StringUtils.formatTime(System.nanoTime() - startTime));
        } catch (Throwable t) {
            Logger.e(TAG, "startLinkShell. " + t.toString());
        }
    }

    /**
     * Mobile takes priority. Unknown and no-permission both become unknown, and any other type
     * passes through unchanged.
     */
    private int getLinkShellNetworkType() {
        int result = NetworkUtils.getNetworkType();
        if (NetworkUtils.isMobileNetwork()) {
            result = NetworkUtils.NETWORK_TYPE_MOBILE;
        } else if (NetworkUtils.unknownNetwork() || NetworkUtils.noPermissionNetwork()) {
            result = NetworkUtils.NETWORK_TYPE_UNKNOWN;
        }
        return result;
    }

    private void registerReceiver() {
        try {
            mNetworkBroadcastReceiver = new NetworkBroadcastReceiver();
            // CONNECTIVITY_ACTION is a sticky broadcast, so the receiver gets the current state
            // right after registering, which runs doNetworkChanged once at start.
            mContext.registerReceiver(mNetworkBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (Throwable t) {
            Logger.e(TAG, "registerReceiver. " + t.toString());
        }
    }

    private void sendStartCompleteBroadcast(int errorCode) {
        Intent intent = new Intent(CmfHelperImpl.InternalBroadcastReceiver.ACTION_CDE_START_COMPLETE);
        // The package name tags the broadcast so receivers can tell which package's service
        // finished.
        intent.putExtra(CmfHelperImpl.InternalBroadcastReceiver.KEY_BROADCAST_FLAG, getPackageName());
        intent.putExtra(CmfHelperImpl.InternalBroadcastReceiver.KEY_CDE_START_STATUS_CODE, errorCode);
        // LinkShell as the client reports it: -9 not started, -6 started but not ready, 0 ready.
        intent.putExtra(CmfHelperImpl.InternalBroadcastReceiver.KEY_LINKSHELL_START_STATUS_CODE,
                !mLinkshellStarted ? -9 : (mLinkshellReady ? 0 : -6));
        try {
            mContext.sendBroadcast(intent);
            Logger.i(TAG, "sendBoradcast. the first times send start complete boradcast, process name(%s) ", mProcessName);
        } catch (Throwable t) {
            Logger.w(TAG, "sendBoradcast. the first times send start complete boradcast failed, " + t.toString());
            try {
                // 0x04000000: 开机完成前只发给已注册的接收者
                intent.setFlags(0x04000000);
                sendBroadcast(intent);
                Logger.i(TAG, "sendBoradcast. the second times send start complete boradcast before boot completed, process name(%s)", mProcessName);
            } catch (Throwable e) {
                Logger.w(TAG, "sendBoradcast. the second times send start complete boradcast failed, " + e.toString());
            }
        }
    }

    private void stop() {
        // The receiver is removed first, so no network callback reaches LeService or the engine
        // while they are being shut down.
        unregisterReceiver();

        if (mLeService != null) {
            mLeService.stopService();
            // Clearing the reference makes binder calls return their defaults and lets a later
            // bind start again.
            mLeService = null;
        }

        if (mUpgradeEngine != null) {
            if (mOnIndependentProcess) {
                DataReporter.getInstance().close();
            }
            // Any running upgrade is stopped before the engine is quit and dropped.
            mUpgradeEngine.stopUpgrade();
            mUpgradeEngine.quit();
            mUpgradeEngine = null;
        }
    }

    private void unregisterReceiver() {
        try {
            if (mNetworkBroadcastReceiver != null) {
                mContext.unregisterReceiver(mNetworkBroadcastReceiver);
                // Cleared only after a successful unregister; if unregister throws, the reference
                // is kept.
                mNetworkBroadcastReceiver = null;
            }
        } catch (Throwable t) {
            Logger.e(TAG, "unregisterReceiver. " + t.toString());
        }
    }

    /**
     * Called by the receiver and by the binder. detectNetwork refreshes NetworkUtils before
     * getLinkShellNetworkType and hasNetwork read it.
     */
    private void doNetworkChanged() {
        NetworkUtils.detectNetwork(mContext);
        try {
            // setEnv throws when the native library is not loaded; that is caught so the steps
            // below still run.
            setEnv(LINKSHELL_CONFIG_NETWORK_TYPE, String.valueOf(getLinkShellNetworkType()));
        } catch (Throwable t) {
            Logger.e(TAG, "doNetworkChanged. " + t.toString());
        }

        if (mLeService != null) {
            mLeService.notifyNetworkChanged();
        }

        // In manual mode automatic upgrades wait for startUpgradeDetect().
        if (!mManualUpgrade && mUpgradeEngine != null) {
            if (NetworkUtils.hasNetwork()) {
                mUpgradeEngine.startUpgrade();
            } else {
                mUpgradeEngine.stopUpgrade();
            }
        }
    }

    private class NetworkBroadcastReceiver extends BroadcastReceiver {

        /**
         * Keeps the action of the last intent received.
         */
        private String mAction;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                mAction = intent.getAction();
                Logger.d(TAG, "onReceive. action(%s)", mAction);
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(mAction)) {
                    doNetworkChanged();
                }
            }
        }
    }

    private class CmfBinder extends ICmfBinder.Stub {

        /**
         * The last cache key handed out; it is read and written only inside synchronized(this) on
         * this binder.
         */
        private long mLastCacheKey;

        @Override
        public boolean isLinkShellReady() throws RemoteException {
            // False until initLinkShell has returned 0.
            return mLinkshellReady;
        }

        @Override
        public String getLinkShellVersion() throws RemoteException {
            try {
                // Returns null when LinkShell was not started or the native call throws.
                if (mLinkshellStarted) {
                    return getVersion();
                }
            } catch (Throwable t) {
                Logger.e(TAG, "getLinkShellUrl. " + t.toString());
            }
            return null;
        }

        @Override
        public String getLinkShellUrl(final String url) throws RemoteException {
            try {
                if (mLinkshellStarted) {
                    return getURLFromLinkShell(url);
                }
            } catch (Throwable t) {
                Logger.e(TAG, "getLinkShellUrl. " + t.toString());
            }
            return null;
        }

        @Override
        public boolean isCdeReady() throws RemoteException {
            // Ready means LeService exists and reports a positive server port.
            return mLeService != null && mLeService.getServerPort() > 0;
        }

        @Override
        public String getCdeVersion() throws RemoteException {
            return mLeService != null ? mLeService.getVersionString() : null;
        }

        @Override
        public long getCdePort() throws RemoteException {
            return mLeService != null ? mLeService.getServerPort() : 0;
        }

        /**
         * Uncompresses data, caches it under a unique key, takes the query from g3Url with key and
         * stream_id renamed, and builds a local play URL. Returns null when LeService is absent,
         * the text is empty, caching fails or anything throws.
         */
        @Override
        public String getCacheUrlWithData(String data, String ext, String g3Url, String other) throws RemoteException {
            if (mLeService == null) {
                return null;
            }
            try {
                long startTime = System.nanoTime();
                String text = ZipUtils.uncompress(data);
                Logger.i(TAG, "getCacheUrlWithData. uncompress data spend time(%s)", StringUtils.formatTime(System.nanoTime() - startTime));
                if (!StringUtils.isEmpty(text)) {
                    // The cache key is the current time in milliseconds, or one more than the last
                    // key when calls share a millisecond. The same key is passed to setKeyDataCache
                    // and to the play URL.
                    String key;
                    synchronized (this) {
                        // Example: last key 1000 and current time 1000 gives 1001; current time
                        // 1005 gives 1005. Keys strictly increase, so no two calls share one.
                        mLastCacheKey = Math.max(mLastCacheKey + 1, System.currentTimeMillis());
                        key = String.valueOf(mLastCacheKey);
                    }
                    if (mLeService.setKeyDataCache(key, text)) {
                        String query = "";
                        if (!StringUtils.isEmpty(g3Url)) {
                            int question = g3Url.indexOf("?");
                            // The '#' is searched only after the '?', so a '#' that comes before
                            // the '?' does not cut the query short.
                            int pound = question >= 0 ? g3Url.indexOf("#", question) : g3Url.indexOf("#");
                            if (question >= 0) {
                                if (pound > question) {
                                    query = g3Url.substring(question + 1, pound);
                                } else {
                                    query = g3Url.substring(question + 1);
                                }
                            }
                            if (!StringUtils.isEmpty(query)) {
                                // The leading '&' lets the first parameter match "&key=" too.
                                // Example: "a=1&key=x" becomes "&a=1&oldkey=x", so the old key
                                // does not clash with the new key in the local URL.
                                query = ("&" + query).replace("?key=", "?oldkey=").replace("&key=", "&oldkey=").replace("?stream_id=", "?oldstream_id=").replace("&stream_id=", "&oldstream_id=");
                            }
                        }
                        return LocalUrlUtils.getPlayCacheUrl(mLeService.getServerPort(), key, ext, query, other);
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "getCacheUrlWithData. " + e.toString());
            }
            return null;
        }

        @Override
        public long getStateLastReceiveSpeed(String key) throws RemoteException {
            if (mLeService == null) {
                // -2 means the service is not running. The other state getters below return the
                // same value in that case.
                return -2;
            }
            return mLeService.getStateLastReceiveSpeed(key);
        }

        @Override
        public long getStateUrgentReceiveSpeed(String key) throws RemoteException {
            return mLeService != null ? mLeService.getStateUrgentReceiveSpeed(key) : -2;
        }

        @Override
        public long getStateTotalDuration(String key) throws RemoteException {
            return mLeService != null ? mLeService.getStateTotalDuration(key) : -2;
        }

        @Override
        public long getStateDownloadedDuration(String key) throws RemoteException {
            return mLeService != null ? mLeService.getStateDownloadedDuration(key) : -2;
        }

        @Override
        public double getStateDownloadedPercent(String key) throws RemoteException {
            return mLeService != null ? mLeService.getStateDownloadedPercent(key) : -2;
        }

        @Override
        public int getUpgradePercentage() throws RemoteException {
            return mUpgradePercentage;
        }

        @Override
        public void startUpgradeDetect() throws RemoteException {
            // Acts only once: clearing the flag lets later network changes start upgrades
            // automatically. With no network nothing starts now, but the next connectivity change
            // will start it.
            if (mManualUpgrade && mUpgradeEngine != null) {
                mManualUpgrade = false;
                if (NetworkUtils.hasNetwork()) {
                    mUpgradeEngine.startUpgrade();
                }
            }
        }

        @Override
        public void setChannelSeekPosition(String key, double position) throws RemoteException {
            if (mLeService != null) {
                mLeService.setChannelSeekPosition(key, position);
            }
        }

        @Override
        public void notifyNetworkChanged(int networkType, String networkName) throws RemoteException {
            // The arguments are ignored; doNetworkChanged detects the network itself.
            doNetworkChanged();
        }

    }

}
