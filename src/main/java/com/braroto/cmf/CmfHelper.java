/*
 * A process-wide facade over the core. init parses the start string, and only on its first call it
 * sets up the global helpers and creates the single instance with the application context and app
 * id. Every call to init passes the raw start string to CmfHelperImpl.init and rebinds
 * mPluginHelper to the core's instance. getInstance throws until init has run. All remaining
 * instance methods only forward to mPluginHelper, so they act on whatever core object the last
 * init installed.
 */
package com.braroto.cmf;

import android.content.Context;

import com.braroto.cmf.core.BuildConfig;
import com.braroto.cmf.core.utils.CmfHelperImpl;
import com.braroto.cmf.plugin.PluginHelper;
import com.braroto.cmf.plugin.PluginManager;
import com.braroto.cmf.statistics.DataReporter;
import com.braroto.cmf.statistics.FieldType;
import com.braroto.cmf.utils.DomainHelper;
import com.braroto.cmf.utils.NetworkUtils;
import com.braroto.cmf.utils.StringUtils;

import java.util.HashMap;

/**
 * The app's entry to the library. init once with the start parameters ("k=v&k=v": app_id,
 * root_domain of the services, port of the local CDE, ssl_auth, only_lecplayer, ...), then call
 * start(). Every other call is handed to the core.
 */
public class CmfHelper {

    /**
     * Set by the first init and never cleared in this class, so later inits reuse it.
     */
    private static CmfHelper sInstance;

    private final Context mContext;
    private final String mAppId;
    /**
     * Not final because every init replaces it; every forwarding method reads it.
     */
    private PluginHelper mPluginHelper;

    private CmfHelper(Context context, String appId) {
        mContext = context;
        mAppId = appId;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. A null context throws
     * before anything is set up. Later calls keep the first context and app id, but still pass
     * their own start string to the core, and the result returned is the core's.
     */
    public static synchronized boolean init(Context context, String startParams) {
        if (context == null) {
            throw new IllegalArgumentException("Illegal Context argument.");
        }
        // A null parse result is treated as an empty parameter map, so the app id becomes null.
        HashMap<String, String> params = StringUtils.parseParams(startParams);
        if (params == null) {
            params = new HashMap<String, String>();
        }
        // The singleton keeps the application context rather than the caller's, so an activity
        // passed to init is not held for the life of the process.
        Context appContext = context.getApplicationContext();
        if (sInstance == null) {
            // These four set-up steps run in this order and only once per process.
            DomainHelper.init(params);
            DataReporter.init();
            NetworkUtils.detectNetwork(appContext);
            PluginManager.init(appContext);
            sInstance = new CmfHelper(appContext, params.get(FieldType.APP_ID.getName()));
        }
        // The core receives the unparsed string, not the map built above.
        boolean result = CmfHelperImpl.init(appContext, startParams);
        sInstance.mPluginHelper = CmfHelperImpl.getInstance();
        return result;
    }

    /**
     * Throws IllegalStateException until init has run once.
     */
    public static CmfHelper getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Not initialized");
        }
        return sInstance;
    }

    /**
     * The version comes from the core module's BuildConfig, not from a value that is set at run
     * time.
     */
    public String getVersion() {
        return BuildConfig.VERSION_NAME;
    }

    public String getAppId() {
        return mAppId;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Like every method below, this forwards to the core helper installed by the most recent init.
     */
    public void start() {
        mPluginHelper.start();
    }

    public void stop() {
        mPluginHelper.stop();
    }

    public void startUpgradeDetect() {
        mPluginHelper.startUpgradeDetect();
    }

    public int getUpgradePercentage() {
        return mPluginHelper.getUpgradePercentage();
    }

    public boolean linkShellReady() {
        return mPluginHelper.linkShellReady();
    }

    public String getLinkShellVersion() {
        return mPluginHelper.getLinkShellVersion();
    }

    public String getLinkShellUrl(String url, boolean complete) {
        return mPluginHelper.getLinkShellUrl(url, complete);
    }

    public boolean cdeReady() {
        return mPluginHelper.cdeReady();
    }

    public String getCdeVersion() {
        return mPluginHelper.getCdeVersion();
    }

    public String getCdeReportVersion() {
        return mPluginHelper.getCdeReportVersion();
    }

    public String getCacheUrlWithData(String data, String ext, String g3Url, String other) {
        return mPluginHelper.getCacheUrlWithData(data, ext, g3Url, other);
    }

    public long getStateTotalDuration(String linkshellUrl) {
        return mPluginHelper.getStateTotalDuration(linkshellUrl);
    }

    public long getStateDownloadedDuration(String url) {
        return mPluginHelper.getStateDownloadedDuration(url);
    }

    public double getStateDownloadedPercent(String url) {
        return mPluginHelper.getStateDownloadedPercent(url);
    }

    public long getStateUrgentReceiveSpeed(String url) {
        return mPluginHelper.getStateUrgentReceiveSpeed(url);
    }

    public long getStateLastReceiveSpeed(String url) {
        return mPluginHelper.getStateLastReceiveSpeed(url);
    }

    public void setChannelSeekPosition(String url, double position) {
        mPluginHelper.setChannelSeekPosition(url, position);
    }

    public String getPlayUrl(String linkshellUrl) {
        return mPluginHelper.getPlayUrl(linkshellUrl);
    }

    public String getPlayUrl(String linkshellUrl, String ext) {
        return mPluginHelper.getPlayUrl(linkshellUrl, ext);
    }

    public String getPlayStopUrl(String linkshellUrl) {
        return mPluginHelper.getPlayStopUrl(linkshellUrl);
    }

    public String getPlayPauseUrl(String linkshellUrl) {
        return mPluginHelper.getPlayPauseUrl(linkshellUrl);
    }

    public String getPlayResumeUrl(String linkshellUrl) {
        return mPluginHelper.getPlayResumeUrl(linkshellUrl);
    }

    public String getPlayStateUrl(String linkshellUrl) {
        return mPluginHelper.getPlayStateUrl(linkshellUrl);
    }

    public String getSupportUrl(String serviceNumberUrl) {
        return mPluginHelper.getSupportUrl(serviceNumberUrl);
    }

    public void stopPlay(String linkshellUrl) {
        mPluginHelper.stopPlay(linkshellUrl);
    }

    public void pausePlay(String linkshellUrl) {
        mPluginHelper.pausePlay(linkshellUrl);
    }

    public void resumePlay(String linkshellUrl) {
        mPluginHelper.resumePlay(linkshellUrl);
    }

    public long getDownloadSpeed(String linkshellUrl) {
        return mPluginHelper.getDownloadSpeed(linkshellUrl);
    }

    public String getSupportNumber(String serviceNumberUrl) {
        return mPluginHelper.getSupportNumber(serviceNumberUrl);
    }

    public boolean openFreeFlowMode() {
        return mPluginHelper.openFreeFlowMode();
    }

    public void stopFreeFlowMode() {
        mPluginHelper.stopFreeFlowMode();
    }

    public boolean preload(MediaSource mediaSource) {
        return mPluginHelper.preload(mediaSource);
    }

    public void stopPreload() {
        mPluginHelper.stopPreload();
    }

    public void resetPreloadTaskId(String taskId) {
        mPluginHelper.resetPreloadTaskId(taskId);
    }

    public void setOnForceUpgradeListener(OnForceUpgradeListener listener) {
        mPluginHelper.setOnForceUpgradeListener(listener);
    }

    public void setOnStartStatusChangeListener(OnStartStatusChangeListener listener) {
        mPluginHelper.setOnStartStatusChangeListener(listener);
    }

    public void notifyNetworkChanged() {
        mPluginHelper.notifyNetworkChanged();
    }

    public String getLecPlayerVersion() {
        return mPluginHelper.getLecPlayerVersion();
    }

    public String getBatteryPercentage() {
        return mPluginHelper.getBatteryPercentage();
    }

    /**
     * Start results: 0 ready; -5 the local library did not load; -6 LinkShell started but not
     * ready; -7 the service could not be bound or its library did not load; -8 no binder; -9
     * LinkShell not started.
     */
    public interface OnStartStatusChangeListener {
        void onLinkShellStartComplete(int status);

        /**
         * ExampleActivity starts playback from this callback.
         */
        void onCdeStartComplete(int status);

        void onMediaServiceDisconnected();
    }

    /**
     * A forced upgrade of the core.
     */
    public interface OnForceUpgradeListener {
        void onUpgradeStart();

        void onUpgradeEnd(boolean success);
    }
}
