/*
 * Sends one report in the background, with the work chosen by the report type. The stop-channel
 * type only calls the local report URL and, if requested, the play-stop URL. Every other type
 * first enriches the shared data map with channel information when a network is present,
 * optionally stops playback in pass-through mode, and then dispatches the map to DataReporter.
 * Heartbeats also get CPU and memory figures, sampled over one second. init must run before the
 * task to set the flags and URL; otherwise the flags stay false and the URL stays null.
 */
package com.braroto.cmf.core.task;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.text.format.Formatter;

import com.braroto.cmf.core.common.SilentTask;
import com.braroto.cmf.core.media.MediaManager;
import com.braroto.cmf.core.utils.CmfHelperImpl;
import com.braroto.cmf.core.utils.LocalUrlUtils;
import com.braroto.cmf.statistics.DataReporter;
import com.braroto.cmf.statistics.FieldType;
import com.braroto.cmf.utils.DeviceUtils;
import com.braroto.cmf.utils.DomainHelper;
import com.braroto.cmf.utils.IOUtils;
import com.braroto.cmf.utils.Logger;
import com.braroto.cmf.utils.NetworkUtils;
import com.braroto.cmf.utils.StringUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ReportDataTask extends SilentTask {

    private final int mReportType;
    private final String mTaskId;
    /**
     * Mutated in place by addChannelData and addCpuMemoryData before it is handed to DataReporter,
     * so the caller's map receives the added fields too.
     */
    private final HashMap<String, String> mDataMap;
    private boolean mPassTransfer;
    private boolean mStopChannel;
    private boolean mNewChannel;
    private String mUrl;

    public ReportDataTask(int reportType, String taskId, HashMap<String, String> dataMap) {
        mReportType = reportType;
        mTaskId = taskId;
        mDataMap = dataMap;
    }

    public void init(boolean passTransfer, boolean stopChannel, boolean newChannel, String url) {
        mPassTransfer = passTransfer;
        mStopChannel = stopChannel;
        mNewChannel = newChannel;
        mUrl = url;
    }

    @Override
    public void runInBackground() {
        // The stop-channel path neither reads nor extends mDataMap and never calls DataReporter;
        // the report response is discarded.
        if (mReportType == MediaManager.REPORT_TYPE_STOP_CHANNEL) {
            // 先上报cde数据
            NetworkUtils.doHttpGet(LocalUrlUtils.getReportUrl(mUrl, true), true, 5, 5, 10);

            // 然后根据需要停止播放
            if (mStopChannel) {
                NetworkUtils.doHttpGet(LocalUrlUtils.getPlayStopUrl(mUrl, null), false, 5, 5, 0);
            }
        } else {
            // Without a network, the map is reported exactly as the caller supplied it, with no
            // geo, qos or CDE fields added.
            if (NetworkUtils.hasNetwork()) {
                // 先加入channel数据
                addChannelData();
            }

            // Playback is stopped before reporting, and only in pass-through mode; outside the
            // stop-channel type, mStopChannel has no effect when mPassTransfer is false.
            if (mPassTransfer && mStopChannel) {
                // 透传且需要停止通道时，先停止播放
                NetworkUtils.doHttpGet(LocalUrlUtils.getPlayStopUrl(mUrl, null), false, 5, 5, 0);
            }

            // 然后上报数据
            switch (mReportType) {
                // All six player action types share one report call. A type not listed here
                // reaches default and nothing is reported, although channel data and the stop
                // request may already have run.
                case MediaManager.REPORT_TYPE_PLAYER_TG:
                case MediaManager.REPORT_TYPE_PLAYER_INIT:
                case MediaManager.REPORT_TYPE_PLAYER_PLAY:
                case MediaManager.REPORT_TYPE_PLAYER_SEEK:
                case MediaManager.REPORT_TYPE_PLAYER_BLOCK:
                case MediaManager.REPORT_TYPE_PLAYER_END:
                    DataReporter.getInstance().reportPlayerAction(mDataMap);
                    break;

                case MediaManager.REPORT_TYPE_CMF_HEARTBEAT:
                    // Blocks this worker for about one second because of the sampling sleep inside
                    // addCpuMemoryData.
                    addCpuMemoryData();
                    DataReporter.getInstance().reportCmfHeartbeat(mDataMap);
                    break;

                case MediaManager.REPORT_TYPE_CMF_ERR:
                    DataReporter.getInstance().reportCmfError(mDataMap);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Takes one of three paths. Without pass-through it reads geo, and sometimes qos, from an HTTP
     * response. With pass-through and a heartbeat it merges the reportUrl parameters from the
     * local report. In the other pass-through cases it reads group, geo, qos, module id and the
     * p2p flag from the local report.
     */
    private void addChannelData() {
        if (!mPassTransfer) {
            String url = mUrl;

            // 尽量从url中直接获取geo和qos信息
            boolean getQos = true;
            if (StringUtils.isEmpty(url) || (!url.startsWith("http://")) ||
                    (!url.contains("format=1&expect=1"))) {
                url = DomainHelper.getInstance().getG3CnRUrl();
                getQos = false;
            }

            final String json = NetworkUtils.doHttpGet(url, true, 5, 5, 10);
            Logger.d("task id(%s), url(%s), json(%s)", mTaskId, url, json);
            // An empty response leaves the map unchanged.
            if (!StringUtils.isEmpty(json)) {
                JSONObject jsonObject;
                try {
                    // optString stores an empty string when geo is absent. A parse failure returns
                    // early, so qos is then skipped as well.
                    jsonObject = new JSONObject(json);
                    // 直接自动解析geo地区信息
                    mDataMap.put(FieldType.GEO.getName(), jsonObject.optString("geo"));
                } catch (Exception e) {
                    Logger.w("get GEO info failed. " + e.toString());
                    return;
                }

                if (!getQos) {
                    return;
                }

                try {
                    // buss是逗号分隔的key=value列表，取出qos的值
                    final String buss = jsonObject.optString("buss");
                    // Example: buss "a=1,qos=3,b=2" gives the element "qos=3", and inner[1] is
                    // "3". Only the first element containing qos is used; one without "=" throws,
                    // which is caught and logged.
                    final String[] bussInfos = buss.split(",");
                    for (String bussInfo : bussInfos) {
                        if (bussInfo.contains("qos")) {
                            final String[] inner = bussInfo.split("=");
                            mDataMap.put(FieldType.QOS.getName(), inner[1]);
                            break;
                        }
                    }
                } catch (Exception e) {
                    Logger.w("get QOS info failed. " + e.toString());
                }
            }
        } else {
            // Query parameters of channel.reportUrl are merged into the map and overwrite any
            // existing keys with the same name.
            if (mReportType == MediaManager.REPORT_TYPE_CMF_HEARTBEAT) {
                // 根据返回的channel字段加入cde的流量统计数据
                final String json = NetworkUtils.doHttpGet(LocalUrlUtils.getReportUrl(
                        mUrl, true), true, 5, 5, 10);
                Logger.d("task id(%s), url(%s), CDE traffic json(%s)", mTaskId, mUrl, json);
                if (!StringUtils.isEmpty(json)) {
                    try {
                        final JSONObject jsonObject = new JSONObject(json);
                        final JSONObject channel = jsonObject.getJSONObject("channel");
                        // 把reportUrl中的参数一并加入上报数据
                        final HashMap<String, String> paramMap = StringUtils.parseParams(
                                channel.getString("reportUrl"));
                        if ((null != paramMap) && (!paramMap.isEmpty())) {
                            mDataMap.putAll(paramMap);
                        }
                    } catch (Exception e) {
                        Logger.w("get CDE traffic info failed. " + e.toString());
                    }
                }
            } else {
                // A 200 ms pause is taken only for a new channel with the TG or INIT type, before
                // the local report is queried.
                if (mNewChannel && ((mReportType == MediaManager.REPORT_TYPE_PLAYER_TG) ||
                        (mReportType == MediaManager.REPORT_TYPE_PLAYER_INIT))) {
                    // 新通道时先延迟一段时间再获取
                    try {
                        Thread.sleep(200);
                    } catch (Exception e) {
                        // nothing
                    }
                }

                // getJSONObject throws when a section is missing, so filling stops at that point
                // and earlier puts remain. For example, without the environment object, GID, GEO
                // and QOS are set but CDEID and P2P are not.
                final String json = NetworkUtils.doHttpGet(LocalUrlUtils.getReportUrl(
                        mUrl, false), true, 5, 5, 10);
                Logger.d("task id(%s), url(%s), CDE common json(%s)", mTaskId, mUrl, json);
                if (!StringUtils.isEmpty(json)) {
                    try {
                        final JSONObject jsonObject = new JSONObject(json);

                        final JSONObject channel = jsonObject.getJSONObject("channel");
                        mDataMap.put(FieldType.GID.getName(), channel.optString("p2pGroupId"));

                        final JSONObject context = channel.getJSONObject("context");
                        mDataMap.put(FieldType.GEO.getName(), context.optString("geo"));
                        mDataMap.put(FieldType.QOS.getName(), context.optString("qos"));

                        final JSONObject environment = jsonObject.getJSONObject("enviroment");
                        mDataMap.put(FieldType.CDEID.getName(), environment.optString("moduleId"));
                        // getBoolean throws when p2pEnabled is absent or not a boolean; the flag
                        // is stored as "1" or "0".
                        mDataMap.put(FieldType.P2P.getName(), environment.getBoolean("p2pEnabled") ? "1" : "0");
                    } catch (Exception e) {
                        Logger.w("get CDE common info failed. " + e.toString());
                    }
                }
            }
        }
    }

    /**
     * Reads /proc/stat and the app's /proc/pid/stat files twice, one second apart, and turns the
     * deltas into usage percentages. If the ActivityManager service is null, no fields are added.
     */
    private void addCpuMemoryData() {
        final Context context = CmfHelperImpl.getInstance().getContext();

        // 首先取得应用包名
        final String packageName = context.getPackageName();

        // 下面获取系统内存信息
        final ActivityManager am =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (null != am) {
            final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);

            final long deviceTotalMemory = DeviceUtils.getMemorySize();
            // availMem is in bytes, so this gives KB; for example, 2147483648 bytes gives 2097152.
            final long availableMemory = mi.availMem / 1024;

            // 下面开始获取cpu信息
            long totalCpuTime1 = 0;
            long totalCpuTime2 = 0;
            long idleCpuTime1 = 0;
            long idleCpuTime2 = 0;
            BufferedReader br = null;
            String line;
            try {
                br = new BufferedReader(new InputStreamReader(
                        new FileInputStream("/proc/stat")), 1000);
                line = br.readLine();
                // The first line reads "cpu  user nice system idle iowait irq softirq ...". The
                // double space after "cpu" yields an empty token at index 1, so indexes 2 to 8 are
                // user through softirq, and index 5 is idle. A failed read leaves both values at
                // 0.
                String[] infos = line.split(" ");
                idleCpuTime1 = Long.parseLong(infos[5]);
                totalCpuTime1 = Long.parseLong(infos[2]) + Long.parseLong(infos[3]) +
                        Long.parseLong(infos[4]) + idleCpuTime1 + Long.parseLong(infos[6]) +
                        Long.parseLong(infos[7]) + Long.parseLong(infos[8]);
            } catch (Exception e) {
                Logger.w(e.toString());
            } finally {
                IOUtils.closeSilently(br);
            }

            // 开始取得当前应用的cpu占用
            long appCpuTime1 = 0;
            final List<ActivityManager.RunningAppProcessInfo> appProcessList =
                    am.getRunningAppProcesses();
            if (appProcessList != null) {
                for (ActivityManager.RunningAppProcessInfo appProcess : appProcessList) {
                    // Prefix matching also counts secondary processes such as packageName:remote,
                    // and their CPU times are summed.
                    if (appProcess.processName.startsWith(packageName)) {
                        appCpuTime1 += getProcessCpuTime(appProcess.pid);
                    }
                }
            }

            // 延迟1秒钟再运行
            try {
                // Sets the sampling window; both samples must bracket this sleep for the deltas to
                // mean anything.
                Thread.sleep(1000);
            } catch (Exception e) {
                // nothing
            }

            br = null;
            try {
                br = new BufferedReader(new InputStreamReader(
                        new FileInputStream("/proc/stat")), 1000);
                line = br.readLine();
                String[] infos = line.split(" ");
                idleCpuTime2 = Long.parseLong(infos[5]);
                totalCpuTime2 = Long.parseLong(infos[2]) + Long.parseLong(infos[3]) +
                        Long.parseLong(infos[4]) + idleCpuTime2 + Long.parseLong(infos[6]) +
                        Long.parseLong(infos[7]) + Long.parseLong(infos[8]);
            } catch (Exception e) {
                Logger.w(e.toString());
            } finally {
                IOUtils.closeSilently(br);
            }

            long appCpuTime2 = 0;
            long appMemory = 0;
            final List<ActivityManager.RunningAppProcessInfo> appProcessList2 =
                    am.getRunningAppProcesses();
            if (appProcessList2 != null) {
                for (ActivityManager.RunningAppProcessInfo appProcess : appProcessList2) {
                    if (appProcess.processName.startsWith(packageName)) {
                        appCpuTime2 += getProcessCpuTime(appProcess.pid);

                        // getTotalPss is in kB, which is why the log multiplies it by 1024 to
                        // format bytes. appMemory sums it over all matching processes.
                        final Debug.MemoryInfo[] memInfos = am.getProcessMemoryInfo(new int[]{appProcess.pid});
                        appMemory += memInfos[0].getTotalPss();
                        Logger.d("process: %s(%s), use memory(%s)", appProcess.processName,
                                appProcess.pid, Formatter.formatFileSize(context, 1024L *
                                        memInfos[0].getTotalPss()));
                    }
                }
            }

            // 然后设置到数据对象中
            mDataMap.put(FieldType.DAM.getName(), String.valueOf(availableMemory));
            mDataMap.put(FieldType.AMO.getName(), String.valueOf(appMemory));
            mDataMap.put(FieldType.DMO.getName(), String.valueOf(deviceTotalMemory - availableMemory));

            // When both /proc/stat reads fail, the delta is 0 and neither ACO nor DCO is added.
            final long totalCpuTime = totalCpuTime2 - totalCpuTime1;
            float appCpuRate = 0.0f;
            float deviceCpuRate;
            if (totalCpuTime > 0) {
                final long appCpuTime = appCpuTime2 - appCpuTime1;
                if (appCpuTime <= 0) {
                    mDataMap.put(FieldType.ACO.getName(), String.valueOf(appCpuRate));
                } else {
                    // The integer division truncates to one decimal place. For example, app 30 and
                    // total 400 gives 30000 / 400 = 75, which becomes 7.5 percent.
                    appCpuRate = 1000L * appCpuTime / totalCpuTime / 10.0f;
                    mDataMap.put(FieldType.ACO.getName(), String.valueOf(appCpuRate));
                }

                final long idleCpuTime = idleCpuTime2 - idleCpuTime1;
                if (idleCpuTime <= 0) {
                    // A zero or negative idle delta is reported as fully busy.
                    deviceCpuRate = 100.0f;
                    mDataMap.put(FieldType.DCO.getName(), String.valueOf(deviceCpuRate));
                } else {
                    // Example: total 400 and idle 300 gives 1000 * 100 / 400 = 250, which becomes
                    // 25.0 percent.
                    deviceCpuRate = 1000L * (totalCpuTime - idleCpuTime) / totalCpuTime / 10.0f;
                    mDataMap.put(FieldType.DCO.getName(), String.valueOf(deviceCpuRate));
                }

                // The memory percentages here are only logged and are never put into the map.
                Logger.d("app memory usage(%s), app cpu usage(%s), total memory usage(%s), " +
                    "total cpu usage(%s)", 1000L * appMemory / deviceTotalMemory / 10.0f,
                        appCpuRate, 1000L * (deviceTotalMemory - availableMemory) / deviceTotalMemory
                    / 10.0f, deviceCpuRate);
            }
        }
    }

    /**
     * Sums fields 14 to 17 of /proc/pid/stat (utime, stime, cutime, cstime) in clock ticks, the
     * same unit as /proc/stat, so the ratios above are consistent. Any read or parse failure
     * returns 0.
     */
    private long getProcessCpuTime(int pid) {
        long appCpuTime = 0;
        BufferedReader br = null;
        String line;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(
                    "/proc/" + pid + "/stat")), 1000);
            line = br.readLine();
            String[] infos = line.split(" ");
            appCpuTime = Long.parseLong(infos[13]) + Long.parseLong(infos[14]) +
                    Long.parseLong(infos[15]) + Long.parseLong(infos[16]);
        } catch (Exception e) {
            Logger.w(e.toString());
        } finally {
            IOUtils.closeSilently(br);
        }
        return appCpuTime;
    }

}
