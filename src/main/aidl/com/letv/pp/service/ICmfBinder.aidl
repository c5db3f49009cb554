package com.letv.pp.service;

/**
 * Cross-process API of the CDE and LinkShell service, implemented by CdeService.CmfBinder.
 */
interface ICmfBinder {
    boolean isLinkShellReady();
    String getLinkShellVersion();
    String getLinkShellUrl(String url);
    boolean isCdeReady();
    String getCdeVersion();
    long getCdePort();
    String getCacheUrlWithData(String data, String ext, String g3Url, String other);
    long getStateTotalDuration(String key);
    long getStateDownloadedDuration(String key);
    double getStateDownloadedPercent(String key);
    long getStateUrgentReceiveSpeed(String key);
    long getStateLastReceiveSpeed(String key);
    void setChannelSeekPosition(String key, double position);
    int getUpgradePercentage();
    void startUpgradeDetect();
    void notifyNetworkChanged(int networkType, String networkName);
}
