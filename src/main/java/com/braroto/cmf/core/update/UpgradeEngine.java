/*
 * Runs a background thread with its own Looper that periodically asks an upgrade server whether a
 * newer plugin package exists, downloads it, checks its MD5 against the server's value and writes
 * it into the plugin directory. The constructor builds a fixed query URL from the app id, a
 * CPU-specific app key and device fields, starts the thread, then blocks until run has published
 * the Looper so the handler can be bound to it. startUpgrade schedules the first check; each check
 * runs on the engine thread, picks the next delay from its outcome and reschedules itself until
 * stopUpgrade sets the stop flag. Every outcome is sent as a statistics action, and forced
 * upgrades are bracketed by start and end broadcasts.
 */
package com.braroto.cmf.core.update;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.braroto.cmf.core.listener.OnUpgradingUpdateListener;
import com.braroto.cmf.core.utils.CmfHelperImpl;
import com.braroto.cmf.plugin.PluginManager;
import com.braroto.cmf.statistics.ActionType;
import com.braroto.cmf.statistics.DataReporter;
import com.braroto.cmf.statistics.FieldType;
import com.braroto.cmf.utils.AppIdUtils;
import com.braroto.cmf.utils.DeviceUtils;
import com.braroto.cmf.utils.DomainHelper;
import com.braroto.cmf.utils.FileHelper;
import com.braroto.cmf.utils.IOUtils;
import com.braroto.cmf.utils.Logger;
import com.braroto.cmf.utils.MD5Utils;
import com.braroto.cmf.utils.NetworkUtils;
import com.braroto.cmf.utils.ProductUtils;
import com.braroto.cmf.utils.SPHelper;
import com.braroto.cmf.utils.StringUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

public class UpgradeEngine extends Thread
{
    private static final String TAG = "UpgradeEngine";

    /**
     * Wait before the first check after startUpgrade: 10 seconds.
     */
    private static final long DELAY_TIME_START = 10000L;
    /**
     * Three hours, used after a successful check and after failures not caused by the network.
     */
    private static final long DELAY_TIME_NORMAL = 3 * 60 * 60 * 1000L;
    /**
     * Two minutes, used to retry after early network failures and for every check in test mode.
     */
    private static final long DELAY_TIME_ABNORMAL = 2 * 60 * 1000L;

    private static final int MSG_CHECK_UPGRADE = 1;

    /**
     * Only this value of the response "code" field is accepted; any other value is reported with
     * result -1 and the check counts as failed.
     */
    private static final String STATUS_CODE_SUCCESS = "A000000";

    private final Context mContext;
    private final String mAppId;
    private final String mCmfId;
    private final String mLeRomVersion;

    /**
     * Cleared by init when no app key entry exists or it does not split into exactly two parts;
     * while false, startUpgrade and stopUpgrade do nothing.
     */
    private boolean mCanUpgrade = true;
    /**
     * Read from shared preferences at construction, sent as appversion and as the CMFV report
     * field, and replaced only after a downloaded package has been written.
     */
    private String mLocalVersion;
    private volatile boolean mIsStarted;

    private String mUpgradeBaseUrl;

    private OnUpgradingUpdateListener mListener;

    /**
     * Written by stopUpgrade on the caller's thread and read on the engine thread by the handler
     * and between download reads, hence volatile.
     */
    private volatile boolean mStopFlag;

    /**
     * Counts network failures; only a successful check resets it to zero.
     */
    private int mFailedCounter;
    private volatile long mDelayTime;
    private boolean mFailByNetwork;

    /**
     * When true, every check is rescheduled with the two-minute delay whatever its outcome.
     */
    private boolean mTestMode;

    /**
     * Set by run on the engine thread under the instance lock; getLooper waits until it is
     * non-null.
     */
    private Looper mLooper;
    private final UpgradeHandler mHandler;

    /**
     * params must not be null; app id and CMFID come from it. init runs before start because it
     * needs mAppId, and the handler is created after start because getLooper returns null for a
     * thread that is not yet alive.
     */
    public UpgradeEngine(Context context, HashMap<String, String> params)
    {
        if (context == null)
        {
            throw new IllegalArgumentException("Illegal Context argument");
        }

        mContext = context;
        mAppId = params.get(FieldType.APP_ID.getName());
        mCmfId = params.get(FieldType.CMFID.getName());
        mLeRomVersion = DeviceUtils.getLeRomVersion();

        mLocalVersion = SPHelper.getInstance(mContext).getString("local_version");

        init(params);
        start();
        mHandler = new UpgradeHandler(getLooper(), this);
    }

    @SuppressWarnings("deprecation")
    private void init(HashMap<String, String> params)
    {
        DomainHelper domainHelper = DomainHelper.getInstance();
        StringBuilder baseUrl = new StringBuilder(domainHelper.getPluginUpgradeUrl());

        HashMap<String, String> appIdKeyMap = AppIdUtils.getAppIdKeyMap();
        String appKey;

        if (domainHelper.isTestUpgrade())
        {
            String type = domainHelper.isUseSv() ? "-2" : "-1";
            appKey = appIdKeyMap.get(type);
        }
        else
        {
            String key = appIdKeyMap.containsKey(mAppId) ? mAppId : "0";
            appKey = appIdKeyMap.get(key);
        }
        if (appKey == null)
        {
            mCanUpgrade = false;
        }
        else
        {
            // the entry holds "arm32 key|other key"
            String[] keyArray = appKey.split("\\|");
            if (keyArray.length == 2)
            {
                baseUrl.append("appid=").append(URLEncoder.encode(mAppId));

                String key;
                // "arm32" selects the first key and every other CPU type the second; for an entry
                // "k1|k2" on arm32 the URL gets "&appkey=k1", appended without encoding.
                String type = PluginManager.getCpuType();
                if ("arm32".equals(type))
                {
                    key = keyArray[0];
                }
                else
                {
                    key = keyArray[1];
                }
                baseUrl.append("&appkey=").append(key);

                String appChannel = params.get(FieldType.APP_CHANNEL.getName());
                if (!StringUtils.isEmpty(appChannel))
                {
                    baseUrl.append("&app_channel=").append(URLEncoder.encode(appChannel));
                }
                // The encoded CMFID follows the literal text CMFID inside the devmodel parameter.
                baseUrl.append("&devmodel=CMFID").append(URLEncoder.encode(mCmfId));
                baseUrl.append("&devmodel2=").append(URLEncoder.encode(Build.MODEL));
                baseUrl.append("&package_name=").append(URLEncoder.encode(mContext.getPackageName()));

                // Built once; getUrl appends the per-request fields to this value.
                mUpgradeBaseUrl = baseUrl.toString().trim();
            }
            else
            {
                mCanUpgrade = false;
            }
        }
    }

    @Override
    public void run()
    {
        Looper.prepare();
        // Publishing under the lock with notifyAll wakes a constructor blocked in getLooper.
        synchronized (this)
        {
            mLooper = Looper.myLooper();
            notifyAll();
        }
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        Looper.loop();
    }

    public void setOnUpgradingUpdateListener(OnUpgradingUpdateListener listener)
    {
        mListener = listener;
    }

    /**
     * Resetting the stop flag and delay means a restart after stopUpgrade again waits ten seconds
     * before the first check.
     */
    public void startUpgrade()
    {
        if (mCanUpgrade && !mIsStarted)
        {
            Logger.i(TAG, "startUpgrade.");
            mIsStarted = true;
            mStopFlag = false;
            mDelayTime = DELAY_TIME_START;
            sendCheckUpgradeMsg();
        }
    }

    /**
     * The stop flag also makes a running download return null and keeps the handler from
     * rescheduling after the current check.
     */
    public void stopUpgrade()
    {
        if (mCanUpgrade && mIsStarted)
        {
            Logger.i(TAG, "stopUpgrade.");
            mIsStarted = false;
            mStopFlag = true;
            removeCheckUpgradeMsg();
        }
    }

    /**
     * Quitting the Looper ends Looper.loop, so run returns and the thread finishes; false means
     * the thread was not alive.
     */
    public boolean quit()
    {
        Looper looper = getLooper();
        if (looper != null)
        {
            looper.quit();
            return true;
        }
        return false;
    }

    /**
     * Returns null for a dead thread; otherwise waits on the instance monitor until run sets
     * mLooper or the thread dies, swallowing interrupts and waiting again.
     */
    private Looper getLooper()
    {
        if (!isAlive())
        {
            return null;
        }
        synchronized (this)
        {
            while (isAlive() && mLooper == null)
            {
                try
                {
                    wait();
                }
                catch (Exception e)
                {
                }
            }
        }
        return mLooper;
    }

    private void sendCheckUpgradeMsg()
    {
        // Uses the current mDelayTime, so the delay chosen by handleDetectUpgradeMsg applies to
        // the next check.
        mHandler.sendEmptyMessageDelayed(MSG_CHECK_UPGRADE, mDelayTime);
    }

    private void removeCheckUpgradeMsg()
    {
        mHandler.removeMessages(MSG_CHECK_UPGRADE);
    }

    /**
     * Example: the first network failure raises the counter to 1 and, since 1 < 5, the next check
     * comes two minutes later; from the fifth network failure on, three hours. Bad codes, MD5
     * mismatches, write failures and exceptions leave the counter alone and wait three hours.
     */
    private void handleDetectUpgradeMsg()
    {
        if (upgradeHandle())
        {
            mDelayTime = mTestMode ? DELAY_TIME_ABNORMAL : DELAY_TIME_NORMAL;
            mFailedCounter = 0;
        }
        else
        {
            if (mFailByNetwork)
            {
                Logger.i(TAG, "handleDetectUpgradeMsg. the number of network reason to upgrade failed(%s)", (++mFailedCounter));
            }
            if (mTestMode)
            {
                mDelayTime = DELAY_TIME_ABNORMAL;
            }
            else
            {
                mDelayTime = mFailedCounter < 5 && mFailByNetwork ? DELAY_TIME_ABNORMAL : DELAY_TIME_NORMAL;
            }
        }
    }

    /**
     * Returns true when no upgrade is needed, when a non-forced upgrade is deferred on a mobile
     * network, or when the package was saved; false otherwise.
     */
    private boolean upgradeHandle()
    {
        // Cleared first so it only reflects this call's outcome.
        mFailByNetwork = false;

        String url = getUrl();
        Logger.i(TAG, "upgradeHandle. upgrade request start, url(%s)", url);

        long ts = System.nanoTime();
        String json = NetworkUtils.doHttpGet(url, true, 10, 10, 30);
        Logger.i(TAG, "upgradeHandle. upgrade request end, spend time(%s), json(%s)", StringUtils.formatTime(System.nanoTime() - ts), json);

        // An empty response counts as a network failure and is reported under UPGRADE with result
        // -1.
        if (StringUtils.isEmpty(json))
        {
            reportCmfAction(ActionType.UPGRADE.getName(), null, -1);
            mFailByNetwork = true;
            return false;
        }

        // Declared outside the try so the catch block can report whatever version was read.
        String serverVersion = "";
        boolean isSendStartBroadcast = false;

        try
        {
            JSONObject jsonObj = new JSONObject(json);
            String code = jsonObj.getString("code");

            if (!STATUS_CODE_SUCCESS.equals(code))
            {
                Logger.i(TAG, "upgradeHandle. abnormal status code(%s)", code);
                reportCmfAction(ActionType.UPGRADE.getName(), null, -1);
                return false;
            }

            jsonObj = jsonObj.getJSONObject("data");
            int upgrade = jsonObj.getInt("upgrade");

            if (upgrade == 0)
            {
                Logger.i(TAG, "upgradeHandle. don't need to upgrade, upgrade value(%s)", upgrade);
                // No upgrade is reported with the local version and result 1.
                reportCmfAction(ActionType.UPGRADE.getName(), mLocalVersion, 1);
                return true;
            }
            else
            {
                serverVersion = jsonObj.optString("version");
                // Reported with result 0 as soon as an upgrade is offered, before any download.
                reportCmfAction(ActionType.UPGRADE.getName(), serverVersion, 0);

                // With uptype 1 the download goes ahead on any network; isSendStartBroadcast
                // records whether the start broadcast went out so an end broadcast is only sent to
                // match it.
                if (jsonObj.getInt("uptype") == 1)
                {
                    Logger.i(TAG, "upgradeHandle. forced to upgrade, start to download data.");
                    isSendStartBroadcast = sendBroadcast(true, true);
                }
                else
                {
                    // 不是强制更新，则只在无线网络下才更新
                    if (NetworkUtils.noPermissionNetwork() || NetworkUtils.isMobileNetwork())
                    {
                        Logger.i(TAG, "upgradeHandle. is not forced to upgrade, the current mobile network, not to download.");
                        // Deferral returns true, so the next check waits the normal delay instead
                        // of retrying quickly.
                        reportCmfAction(ActionType.RESULT.getName(), serverVersion, -8);
                        return true;
                    }
                }

                url = jsonObj.optString("upurl");
                url = DomainHelper.getInstance().replaceUrlForG3(url);
                Logger.i(TAG, "upgradeHandle. download the plugin file start, url(%s)", url);
                ts = System.nanoTime();

                // null covers a non-200 response, any exception and a cancellation by stopUpgrade;
                // all are treated as network failures.
                byte[] bytes = downloadFile(url);
                if (bytes == null)
                {
                    Logger.i(TAG, "upgradeHandle. download the plugin file failed.");
                    reportCmfAction(ActionType.RESULT.getName(), serverVersion, -2);
                    if (isSendStartBroadcast)
                    {
                        sendBroadcast(false, false);
                    }
                    mFailByNetwork = true;
                    return false;
                }
                Logger.i(TAG, "upgradeHandle. download the plugin file successfully, spend time(%s)", StringUtils.formatTime(System.nanoTime() - ts));

                ts = System.nanoTime();
                String fileMd5 = MD5Utils.getByteMD5(bytes);
                // optString gives an empty string when filemd5 is absent; the comparison ignores
                // case.
                String serverMd5 = jsonObj.optString("filemd5");
                if (!serverMd5.equalsIgnoreCase(fileMd5))
                {
                    Logger.i(TAG, "upgradeHandle. check the plugin file md5 error, read md5(%s), server md5(%s)", fileMd5, serverMd5);
                    reportCmfAction(ActionType.RESULT.getName(), serverVersion, -5);
                    if (isSendStartBroadcast)
                    {
                        sendBroadcast(false, false);
                    }
                    return false;
                }

                // Every download is written to the same file name under the plugin root path,
                // replacing the previous one.
                if (!FileHelper.writeFile(bytes, PluginManager.getApkRootPath(mContext) + PluginManager.DOWNLOAD_APK_NAME))
                {
                    Logger.i(TAG, "upgradeHandle. sava the plugin file to local failed.");
                    reportCmfAction(ActionType.RESULT.getName(), serverVersion, -7);
                    if (isSendStartBroadcast)
                    {
                        sendBroadcast(false, false);
                    }
                    return false;
                }
                reportCmfAction(ActionType.RESULT.getName(), serverVersion, 0);

                // The stored version changes only after the write succeeded, so the next request
                // reports it as appversion.
                mLocalVersion = serverVersion;
                SPHelper.getInstance(mContext).putStringAndCommit("local_version", serverVersion);
                Logger.i(TAG, "upgradeHandle. sava the plugin file to local successfully, spend time(%s)", StringUtils.formatTime(System.nanoTime() - ts));
                if (isSendStartBroadcast)
                {
                    sendBroadcast(false, true);
                }
            }
            return true;
        }
        catch (Exception e)
        {
            // Covers invalid JSON and missing code, data, upgrade or uptype fields; serverVersion
            // is empty if the failure came before it was read.
            Logger.e(TAG, "", e);
            reportCmfAction(ActionType.RESULT.getName(), serverVersion, -1);
            if (isSendStartBroadcast)
            {
                sendBroadcast(false, false);
            }
            return false;
        }
    }

    /**
     * Nothing is reported without a network. Result values used here: 1 no upgrade, 0 offered or
     * saved, -1 request or parse failure, -2 download failure, -5 MD5 mismatch, -7 write failure,
     * -8 deferred on mobile network.
     */
    private void reportCmfAction(String action, String serverVersion, int result)
    {
        if (NetworkUtils.hasNetwork())
        {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(FieldType.ACT.getName(), action);
            params.put(FieldType.TIME.getName(), String.valueOf(System.currentTimeMillis()));
            params.put(FieldType.APPID.getName(), mAppId);
            params.put(FieldType.CMFID.getName(), mCmfId);
            params.put(FieldType.DID.getName(), DeviceUtils.getIMEI(mContext));

            String mac;
            // The MAC of the current network type comes first and the other is appended after "*"
            // only if non-empty, e.g. WLAN "aa" and Ethernet "bb" on Wi-Fi give "aa*bb".
            if (NetworkUtils.isEthernetNetwork())
            {
                mac = NetworkUtils.getEthMac();
                String otherMac = NetworkUtils.getWlanMac();
                if (!StringUtils.isEmpty(otherMac))
                {
                    mac = mac + "*" + otherMac;
                }
            }
            else
            {
                mac = NetworkUtils.getWlanMac();
                String otherMac = NetworkUtils.getEthMac();
                if (!StringUtils.isEmpty(otherMac))
                {
                    mac = mac + "*" + otherMac;
                }
            }
            params.put(FieldType.MAC.getName(), mac);

            params.put(FieldType.NT.getName(), NetworkUtils.getNetworkName());
            params.put(FieldType.DT.getName(), ProductUtils.getProductName());
            params.put(FieldType.CMFV.getName(), mLocalVersion);
            params.put(FieldType.UM.getName(), String.valueOf(3));
            params.put(FieldType.SCMFV.getName(), serverVersion);
            params.put(FieldType.ROMV.getName(), mLeRomVersion);
            params.put(FieldType.RESULT.getName(), String.valueOf(result));

            DataReporter.getInstance().reportCmfAction(params);
        }
    }

    private String getUrl()
    {
        // Example result: base URL plus "&appversion=" and the local version, appended unencoded,
        // so a null mLocalVersion appends the text null.
        StringBuilder baseUrl = new StringBuilder(mUpgradeBaseUrl);

        baseUrl.append("&appversion=").append(mLocalVersion);

        // Prefers the Ethernet MAC, falls back to WLAN, and sends an empty value when both are
        // null.
        String mac = NetworkUtils.getEthMac();
        if (StringUtils.isEmpty(mac))
        {
            mac = NetworkUtils.getWlanMac();
        }
        if (mac == null) mac = "";
        baseUrl.append("&macaddr=").append(URLEncoder.encode(mac));

        return baseUrl.toString().trim();
    }

    /**
     * Reads the whole body into a pooled byte stream and returns the bytes only on end of stream;
     * a non-200 code, any exception or a cancellation returns null.
     */
    public byte[] downloadFile(String url)
    {
        byte[] result = null;
        HttpURLConnection conn = null;
        InputStream inputStream = null;
        NetworkUtils.PoolingByteArrayOutputStream os = null;
        byte[] buf = null;

        try
        {
            conn = NetworkUtils.getHttpURLConnection(url, 10, 10);
            int responseCode = conn.getResponseCode();
            if (responseCode != 200)
            {
                Logger.w(TAG, "downloadFile. abnormal response code(%s), url(%s)", responseCode, url);
                return null;
            }

            // -1 when the server sends no length; progress percentages are then skipped and only
            // the final 100 is reported.
            int fileSize = conn.getContentLength();

            inputStream = conn.getInputStream();
            os = new NetworkUtils.PoolingByteArrayOutputStream(NetworkUtils.sByteArrayPool);

            long interval = 50L;
            int downloadSize = 0;
            int lastDownloadPercent = 0;
            long startTime = System.currentTimeMillis();

            // Borrowed from the shared pool and handed back in the finally block, which also runs
            // on the early returns.
            buf = NetworkUtils.sByteArrayPool.getBuf(1024);

            while (true)
            {
                int numRead = inputStream.read(buf);
                if (numRead == -1)
                {
                    if (mListener != null)
                    {
                        mListener.onUpgradingUpdate(100);
                    }
                    result = os.toByteArray();
                    break;
                }
                os.write(buf, 0, numRead);
                downloadSize += numRead;

                if (mListener != null && fileSize > 0)
                {
                    // Example: 500,000 of 2,000,000 bytes gives 25; the listener is called only
                    // when the percentage changed and at least 50 ms passed since the last call.
                    int percent = (int) (downloadSize * 100L / fileSize);
                    if (lastDownloadPercent != percent)
                    {
                        if (System.currentTimeMillis() - startTime >= interval)
                        {
                            Logger.d(TAG, "downloadFile. download size(%s), file size(%s), download percent(%s)", downloadSize, fileSize, percent);
                            mListener.onUpgradingUpdate(percent);
                            lastDownloadPercent = percent;
                            startTime = System.currentTimeMillis();
                        }
                    }
                }

                if (mStopFlag)
                {
                    // A stop request cancels only while bytes remain; once downloadSize equals
                    // fileSize the loop reads on to end of stream.
                    if (downloadSize != fileSize)
                    {
                        Logger.w(TAG, "downloadFile. download task canceled, url(%s)", url);
                        return null;
                    }
                }
            }
        }
        catch (Exception e)
        {
            Logger.e(TAG, "", e);
        }
        finally
        {
            NetworkUtils.sByteArrayPool.returnBuf(buf);
            IOUtils.closeSilently(os);
            IOUtils.closeSilently(inputStream);
            try
            {
                if (conn != null)
                {
                    conn.disconnect();
                }
            }
            catch (Throwable e)
            {
                Logger.e(TAG, "downloadFile. " + e.toString());
            }
        }
        return result;
    }

    /**
     * Both intents carry the package name as KEY_BROADCAST_FLAG; only the end intent carries the
     * result. Returns false when sending throws.
     */
    private boolean sendBroadcast(boolean isStart, boolean result)
    {
        boolean sent = false;
        Intent intent;
        if (isStart)
        {
            Logger.i(TAG, "sendBroadcast. send upgrade start boradcast, process name(%s)", mContext.getPackageName());
            intent = new Intent(CmfHelperImpl.InternalBroadcastReceiver.ACTION_UPGRADE_START);
        }
        else
        {
            Logger.i(TAG, "sendBroadcast. send upgrade end boradcast, process name(%s), upgrade result(%s)", mContext.getPackageName(), result ? "successfully" : "failed");
            intent = new Intent(CmfHelperImpl.InternalBroadcastReceiver.ACTION_UPGRADE_END);
            intent.putExtra(CmfHelperImpl.InternalBroadcastReceiver.KEY_UPGRADE_RESULT, result);
        }
        intent.putExtra(CmfHelperImpl.InternalBroadcastReceiver.KEY_BROADCAST_FLAG, mContext.getPackageName());

        try
        {
            mContext.sendBroadcast(intent);
            sent = true;
        }
        catch (Exception e)
        {
            Logger.e(TAG, "sendBroadcast. " + e.toString());
        }
        return sent;
    }

    /**
     * Bound to the engine's Looper, so checks and downloads run on the engine thread, one at a
     * time.
     */
    private static final class UpgradeHandler extends Handler
    {
        private final UpgradeEngine mUpgradeEngine;

        public UpgradeHandler(Looper looper, UpgradeEngine engine)
        {
            super(looper);
            mUpgradeEngine = engine;
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_CHECK_UPGRADE:
                {
                    mUpgradeEngine.handleDetectUpgradeMsg();
                    // Checked after the check finishes, so a stop that arrived during it prevents
                    // rescheduling even though its message removal already happened.
                    if (!mUpgradeEngine.mStopFlag)
                    {
                        mUpgradeEngine.sendCheckUpgradeMsg();
                    }
                    break;
                }
            }
        }
    }
}
