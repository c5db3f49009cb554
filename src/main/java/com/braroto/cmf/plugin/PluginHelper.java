/*
 * Contract through which the public helper reaches the core. It covers the lifecycle (start, stop,
 * upgrade detection and progress), readiness and version queries for the local services, and
 * per-channel play, stop, pause, resume and state URL builders. It also covers per-channel
 * download state and speed queries, playback controls that act directly, preload, free-flow mode
 * and listener registration. Methods taking a linkshellUrl or url identify the channel by that
 * string.
 */
package com.braroto.cmf.plugin;

import android.content.Context;

import com.braroto.cmf.CmfHelper;
import com.braroto.cmf.MediaSource;

/**
 * What CmfHelper hands on to the core (CmfHelperImpl).
 */
public interface PluginHelper {

    void start();

    void stop();

    void startUpgradeDetect();

    int getUpgradePercentage();

    boolean linkShellReady();

    String getLinkShellVersion();

    String getLinkShellUrl(String url, boolean complete);

    boolean cdeReady();

    String getCdeVersion();

    String getCdeReportVersion();

    String getCacheUrlWithData(String data, String ext, String g3Url, String other);

    long getStateTotalDuration(String linkshellUrl);

    long getStateDownloadedDuration(String url);

    double getStateDownloadedPercent(String url);

    long getStateUrgentReceiveSpeed(String url);

    long getStateLastReceiveSpeed(String url);

    void setChannelSeekPosition(String url, double position);

    String getPlayUrl(String linkshellUrl);

    String getPlayUrl(String linkshellUrl, String ext);

    String getPlayStopUrl(String linkshellUrl);

    String getPlayPauseUrl(String linkshellUrl);

    String getPlayResumeUrl(String linkshellUrl);

    String getPlayStateUrl(String linkshellUrl);

    String getSupportUrl(String serviceNumberUrl);

    void stopPlay(String linkshellUrl);

    void pausePlay(String linkshellUrl);

    void resumePlay(String linkshellUrl);

    long getDownloadSpeed(String linkshellUrl);

    String getSupportNumber(String serviceNumberUrl);

    boolean openFreeFlowMode();

    void stopFreeFlowMode();

    boolean preload(MediaSource mediaSource);

    void stopPreload();

    void resetPreloadTaskId(String taskId);

    void setOnForceUpgradeListener(CmfHelper.OnForceUpgradeListener listener);

    void setOnStartStatusChangeListener(CmfHelper.OnStartStatusChangeListener listener);

    void notifyNetworkChanged();

    String getLecPlayerVersion();

    String getBatteryPercentage();

    Context getContext();
}
