/*
 * Tracks one media task for each source URL. create builds a manager or reuses one from a static
 * map keyed by task id. init works out the URL to play and the base report fields, and getPlayUrl
 * chooses between a local channel URL, built through LocalUrlUtils and CmfHelperImpl, and a direct
 * URL. The track* callbacks from player and push code update a pair of player states, counters,
 * timestamp strings and a channel state, and that channel state decides the pause, resume and stop
 * requests submitted on TaskEngine. A Handler runs the heartbeat, play-state polling, full-screen,
 * download-speed and push-detect timers, and every report starts from a copy of mBaseDataMap made
 * in initBasicData.
 */
package com.braroto.cmf.core.media;

import android.content.Context;
import android.media.AudioManager;
import android.net.Proxy;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.braroto.cmf.CmfHelper;
import com.braroto.cmf.MediaSource;
import com.braroto.cmf.common.TaskEngine;
import com.braroto.cmf.core.task.BackgroundTask;
import com.braroto.cmf.core.task.GetErrorCodeTask;
import com.braroto.cmf.core.task.GetResponseCodeTask;
import com.braroto.cmf.core.task.ReportDataTask;
import com.braroto.cmf.core.utils.CmfHelperImpl;
import com.braroto.cmf.core.utils.LocalUrlUtils;
import com.braroto.cmf.statistics.ActionType;
import com.braroto.cmf.statistics.FieldType;
import com.braroto.cmf.utils.Logger;
import com.braroto.cmf.utils.MD5Utils;
import com.braroto.cmf.utils.NetworkUtils;
import com.braroto.cmf.utils.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * Receives the codes from the error-code and response-code tasks it submits, and passes them on to
 * the callbacks given in setListenerCallback.
 */
public class MediaManager implements GetErrorCodeTask.ErrorCodeCallback,
        GetResponseCodeTask.ResponseCodeCallback {

    /**
     * A task id is the MD5 of the original URL and the creation time in milliseconds, joined by an
     * underscore. Two creates of the same URL in different milliseconds therefore get different
     * ids.
     */
    public static final String FORMAT_TASK_ID = "%s_%s";
    /**
     * Builds "x*y" strings for the screen location, the container size and the video size, for
     * example 1920*1080.
     */
    private static final String FORMAT_SIZE = "%s*%s";
    private static final String FORMAT_GROUP_ID = "group=%s";
    /**
     * playpos is written in seconds as a double, so 90500 ms becomes &playpos=90.5. The zero case
     * formats the int 0.
     */
    private static final String FORMAT_PLAY_POS = "&playpos=%s";
    /**
     * Each pause or buffer interval is written as "timestamp_count" at its start and
     * "-timestamp_count" at its end, and intervals are joined by "*". One pause therefore reads
     * like 1000_1-4000_1.
     */
    private static final String FORMAT_TIME_START = "%s_%s";
    private static final String FORMAT_TIME_END = "-%s_%s";
    /**
     * Seek pair: the position in seconds before the seek, a comma, and the position in seconds
     * where play moved again, for example 30,95.
     */
    private static final String FORMAT_SEEK = "%s,%s";

    /**
     * Message codes handled by EventHandler. Heartbeat, play-state check and download speed each
     * have a running flag; full-screen check and push detect do not.
     */
    private static final int MSG_CMF_HEART_BEAT = 1;
    private static final int MSG_PLAY_STATE_CHECK = 2;
    private static final int MSG_FULL_SCREEN_CHECK = 3;
    private static final int MSG_DOWNLOAD_SPEED_GET = 4;
    private static final int MSG_PUSH_STATE_DETECT = 5;

    /**
     * The heartbeat repeats every 60 s. Play state is polled every 500 ms, so two polls count as
     * one second of play, block or pause length.
     */
    private static final long DELAY_TIME_CMF_HEART_BEAT = 60000;
    private static final long DELAY_TIME_PLAY_STATE_CHECK = 500;
    private static final long DELAY_TIME_FULL_SCREEN_CHECK = 200;
    private static final long DELAY_TIME_DOWNLOAD_SPEED_GET = 1000;

    /**
     * Player states. The same values are reused for mChannelState, which only takes IDLE, RUNNING,
     * PAUSED and SUSPEND.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_SEEKING = 4;
    private static final int STATE_BUFFERING = 5;
    private static final int STATE_PAUSED = 6;
    private static final int STATE_RUNNING = 7;
    private static final int STATE_STOPPED = 8;
    private static final int STATE_SUSPEND = 9;

    /**
     * Sent as the DSO heartbeat field. Landscape is chosen when the display is wider than it is
     * tall.
     */
    private static final String ORIENTATION_PORTRAIT = "2";
    private static final String ORIENTATION_LANDSCAPE = "1";

    /**
     * Report kinds passed to ReportDataTask.
     */
    public static final int REPORT_TYPE_PLAYER_TG = 1;
    public static final int REPORT_TYPE_PLAYER_INIT = 2;
    public static final int REPORT_TYPE_PLAYER_PLAY = 3;
    public static final int REPORT_TYPE_PLAYER_SEEK = 4;
    public static final int REPORT_TYPE_PLAYER_BLOCK = 5;
    public static final int REPORT_TYPE_PLAYER_END = 6;
    public static final int REPORT_TYPE_CMF_HEARTBEAT = 7;
    public static final int REPORT_TYPE_CMF_ERR = 8;
    public static final int REPORT_TYPE_STOP_CHANNEL = 9;

    /**
     * Static registry from task id to manager, shared by every instance. create reuses an entry,
     * and stopPreload, trackMediaPlayEnd, trackMediaPushEnd and a preload without transfer remove
     * it.
     */
    private static HashMap<String, MediaManager> sRunningManagerMap = new HashMap<>();
    /**
     * Player id counter shared by all managers. reportPlayerInit increments it only when a new
     * player id is asked for.
     */
    private static int sPlayerId;
    /**
     * Group id counter that starts at the process id. getLocalPlayUrl increments it for each new
     * local channel URL.
     */
    private static long sGroupId = android.os.Process.myPid();
    /**
     * Serial number for error reports, shared across all managers. The action and heartbeat
     * serials, by contrast, belong to each instance.
     */
    private static int sErrorId;
    /**
     * Running flags make each start* call do nothing while its timer already runs, and each stop*
     * call do nothing while it does not. As a result, start queues at most one message of each
     * kind.
     */
    private boolean mCmfHeartbeatRunning;
    private boolean mDownloadSpeedGetting;
    private boolean mPlayStateChecking;

    /**
     * Fields common to every report. init fills them, and later TYPE and PREL are updated.
     * initBasicData copies this map, so a report can add fields without changing it.
     */
    private HashMap<String, String> mBaseDataMap;
    private CmfHelperImpl mCmfHelperImpl;
    private MediaSource mMediaSource;
    private MediaPlayerImpl mMediaPlayer;
    private GetErrorCodeTask.ErrorCodeCallback mErrorCodeCallback;
    private GetResponseCodeTask.ResponseCodeCallback mResponseCodeCallback;
    private ViewGroup mVideoContainer;
    private OnGetDownloadSpeedListener mDownloadSpeedListener;
    private OnDetectPushStateListener mOnDetectPushStateListener;
    private EventHandler mEventHandler;
    /**
     * Source URL as rewritten by init: only the path for file URIs, with uuid, format and expect
     * query parameters added when mPassEncrypt is set.
     */
    private String mOriginalUrl;
    private String mTaskId;
    /**
     * Channel URL from which local play, pause, resume and stop URLs are built. It is null
     * whenever play goes direct.
     */
    private String mLinkShellUrl;
    /**
     * Channel URL used for the push (silent) stream. getStreamSilentUrl and getPlayUrl each seed
     * their URL from the other's when it already exists, so both sides share one channel.
     */
    private String mPushLinkShellUrl;
    private String mDuration;
    private String mSeekDataPosition;
    private boolean mNewChannel;
    /**
     * -1 means no seek is pending. A seek sets it, and it is reset once that seek has been
     * reported.
     */
    private int mSeekToPosition = -1;

    /**
     * Previous and current player states. Seek complete, buffering end and resume restore the
     * current state from the last one.
     */
    private int mPlayerLastState;
    private int mPlayerCurrentState;
    private int mHeartbeatSerialNo;
    private int mActionSerialNo;
    /**
     * Player position in ms at the last play-state poll. Heartbeat, end and error reports use it,
     * and it also shows that play has moved after a seek.
     */
    private int mLastPosition;
    private int mPositionWhenSeek;
    private int mFullScreenCount;
    /**
     * Dropped-frame total seen at the last heartbeat, kept so each heartbeat reports only the
     * frames dropped since then.
     */
    private long mLoseFpsCount;
    private int mBlockCount;
    private int mPauseCount;
    /**
     * Counted in 500 ms polls. The heartbeat reports (n + 1) / 2 seconds, so 5 polls give 3.
     */
    private int mPlayLength;
    private int mBlockLength;
    private int mPauseLength;
    private long mTimeStampWhenInit;
    private long mTimeStampWhenSeek;
    private long mTimeStampWhenBlock;
    private long mTimeStampWhenPause;
    /**
     * Created in bindPlayer. Pause, buffering and start tracking append to them, so bindPlayer has
     * to come first.
     */
    private StringBuilder mBufferTimeStampSb;
    private StringBuilder mPauseTimeStampSb;

    private int mVideoContainerWidth;
    private int mVideoContainerHeight;
    private int mVolumeAdjustmentCount;

    /**
     * Set by getPlayUrl when play goes through the local channel. It chooses the channel URL over
     * the original URL for reports and adds CDEV to report data.
     */
    private boolean mPassTransfer;
    /**
     * mOverLoadProtect is computed once in init. mNeedOverLoadProtect is the choice made from it
     * on each getPlayUrl call.
     */
    private boolean mNeedOverLoadProtect;
    private boolean mOverLoadProtect;
    /**
     * True when the prepared duration is positive. It switches seek reporting on and marks TYPE as
     * vod instead of liv.
     */
    private boolean mVodStream;
    /**
     * Set once a positive video size is seen. It moves the PLAY report and the start of polling
     * from player start to rendering start.
     */
    private boolean mVideoStream;
    /**
     * True when the scheme is missing or is file. Such streams are returned as they are and never
     * report.
     */
    private boolean mLocalStream;
    private boolean mReportOpen;
    private boolean mPassEncrypt;
    /**
     * Make sure PLAY and the first BLOCK are each reported once per bindPlayer/stopTrack cycle.
     */
    private boolean mFirstPlayFlag;
    private boolean mFirstBlockFlag;
    /**
     * Whether a player or a push is currently using this task. The end callbacks read them to
     * decide which side stops the channel and removes the task.
     */
    private boolean mMediaPlaying;
    private boolean mMediaPushing;
    /**
     * Group id of this manager's channel, kept so that resuming an existing channel reuses it.
     */
    private long mCurrentGroupId;
    /**
     * STATE_IDLE means no local channel, STATE_RUNNING started, and STATE_PAUSED or STATE_SUSPEND
     * paused, with STATE_SUSPEND chosen when a pause passes changePauseState.
     */
    private int mChannelState;

    /**
     * The handler binds to the calling thread's looper when it has one, otherwise to the main
     * looper. All timer callbacks and reports run on that thread.
     */
    private MediaManager() {
        mCmfHelperImpl = CmfHelperImpl.getInstance();
        mEventHandler = new EventHandler(
                Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        mBaseDataMap = new HashMap<>();
    }

    private void init(MediaSource mediaSource) {
        mMediaSource = mediaSource;
        // An empty original URL falls back to the source.
        mOriginalUrl = !StringUtils.isEmpty(mediaSource.getOriginalUrl()) ? mediaSource
                .getOriginalUrl() : mediaSource.getSource();
        mTaskId = String.format(FORMAT_TASK_ID, MD5Utils.getMD5String(mOriginalUrl),
                System.currentTimeMillis());
        // The new id is written back into the source, so a later create with the same source finds
        // this manager in the map.
        mMediaSource.setTaskId(mTaskId);

        String type = mMediaSource.getType();
        String token = mMediaSource.getToken();
        String channelId = mMediaSource.getChannleId();
        String albumId = mMediaSource.getAlbumId();
        String videoId = mMediaSource.getVideoId();
        String liveId = mMediaSource.getLiveId();
        String station = mMediaSource.getStation();
        String adDuration = mMediaSource.getAdDuration();
        // A random UUID with its dashes removed, used as the session uuid unless the query already
        // has one.
        String uuid = UUID.randomUUID().toString().replaceAll("-", "");

        mBaseDataMap.clear();
        mBaseDataMap.put(FieldType.TASKID.getName(), mTaskId);
        mBaseDataMap.put(FieldType.TYPE.getName(), type);
        mBaseDataMap.put(FieldType.TOKEN.getName(), token);
        mBaseDataMap.put(FieldType.CID.getName(), channelId);
        mBaseDataMap.put(FieldType.PID.getName(), albumId);
        mBaseDataMap.put(FieldType.VID.getName(), videoId);
        mBaseDataMap.put(FieldType.LID.getName(), liveId);
        mBaseDataMap.put(FieldType.ST.getName(), station);
        mBaseDataMap.put(FieldType.ADUR.getName(), adDuration);
        mBaseDataMap.put(FieldType.CMFV.getName(), CmfHelper.getInstance().getVersion());
        // PREL stays "0" unless preload sets it to "1".
        mBaseDataMap.put(FieldType.PREL.getName(), "0");
        mBaseDataMap.put(FieldType.UUID.getName(), uuid);

        Uri originalUri = Uri.parse(mOriginalUrl);
        String scheme = originalUri.getScheme();
        // A URL without a scheme, or with the file scheme, counts as local: reporting, overload
        // protection and encryption handling are all off.
        if (scheme == null || scheme.equals("file")) {
            mLocalStream = true;
            mReportOpen = false;
            mOverLoadProtect = false;
            mPassEncrypt = false;
            if (scheme != null) {
                mOriginalUrl = originalUri.getPath();
            }
        } else {
            mLocalStream = false;
            mReportOpen = true;
            // The URL gets query rewriting when the source asks for encryption, is spliced, or the
            // URL contains platid, lstm or lsse.
            mPassEncrypt = mediaSource.needEncrypt() || mediaSource.isSpliced()
                    || mOriginalUrl.contains("platid") || mOriginalUrl.contains("lstm")
                    || mOriginalUrl.contains("lsse");

            String other = mediaSource.getOther();
            boolean requestF4m = mediaSource.isSpliced() || !mOriginalUrl.startsWith("http")
                    || mOriginalUrl.contains(".m3u8") && (other == null || !other
                    .contains("direct=0"))
                    || !mOriginalUrl.contains(".m3u8") && other != null && other
                    .contains("direct=1");
            // Overload protection needs the source to ask for it, the request not to be F4M, and
            // either encryption or an lstm URL.
            mOverLoadProtect =
                    mediaSource.needOverLoadProtect() && !requestF4m && (mediaSource.needEncrypt()
                            || mOriginalUrl.contains("lstm"));

            if (mPassEncrypt) {
                // Splits at "?"; parts[0] is the base and only parts[1] is parsed as the query.
                String[] parts = mOriginalUrl.split("\\?");
                if (parts != null && parts.length != 0) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(parts[0]);
                    if (parts.length == 1) {
                        if (mediaSource.needTransfer()) {
                            sb.append("?uuid=").append(uuid);
                        }
                        if (!requestF4m) {
                            sb.append(mediaSource.needTransfer() ? "&" : "?")
                                    .append("format=1&expect=1");
                        }
                        mOriginalUrl = sb.toString();
                    } else {
                        HashMap<String, String> paramMap = StringUtils.parseParams(parts[1]);
                        // A query that parses to nothing is handled the same way as having no
                        // query.
                        if (paramMap == null || paramMap.isEmpty()) {
                            if (mediaSource.needTransfer()) {
                                sb.append("?uuid=").append(uuid);
                            }

                            if (!requestF4m) {
                                sb.append(mediaSource.needTransfer() ? "&" : "?")
                                        .append("format=1&expect=1");
                            }
                            mOriginalUrl = sb.toString();
                        } else {
                            // Rebuilds the query from the parsed map, with "&" before every entry
                            // except the first.
                            boolean first = true;
                            sb.append("?");
                            Iterator<Map.Entry<String, String>> iterator = paramMap.entrySet()
                                    .iterator();
                            while (iterator.hasNext()) {
                                Map.Entry<String, String> entry = iterator.next();
                                if (!first) {
                                    sb.append("&");
                                }

                                // format and expect are forced to 1 unless the request is F4M, in
                                // which case the given values are kept.
                                if ("format".equals(entry.getKey())) {
                                    if (!requestF4m) {
                                        sb.append("format=1");
                                    } else {
                                        sb.append(entry.getKey()).append("=").append(entry
                                                .getValue());
                                    }
                                } else if ("expect".equals(entry.getKey())) {
                                    if (!requestF4m) {
                                        sb.append("expect=1");
                                    } else {
                                        sb.append(entry.getKey()).append("=").append(entry
                                                .getValue());
                                    }
                                } else if ("uuid".equals(entry.getKey())) {
                                    // Whether the generated uuid replaces this entry depends on
                                    // the map value under FieldType.UUID's name, not on this
                                    // entry's own value.
                                    if (StringUtils.isEmpty(paramMap.get(FieldType.UUID.getName()))) {
                                        sb.append("uuid=").append(uuid);
                                    } else {
                                        sb.append(entry.getKey()).append("=").append(entry
                                                .getValue());
                                    }
                                } else {
                                    sb.append(entry.getKey()).append("=").append(entry.getValue());
                                }

                                first = false;
                            }

                            // Adds uuid when transfer is needed and the query had none or an empty
                            // one.
                            if (mediaSource.needTransfer() && StringUtils
                                    .isEmpty(paramMap.get("uuid"))) {
                                sb.append("&uuid=").append(uuid);
                            }

                            // Adds format=1 and expect=1 for non-F4M requests when the query
                            // lacked them, so the rewritten URL always carries both.
                            if (!requestF4m) {
                                if (StringUtils.isEmpty(paramMap.get("format"))) {
                                    sb.append("&format=1");
                                }

                                if (StringUtils.isEmpty(paramMap.get("expect"))) {
                                    sb.append("&expect=1");
                                }
                            }
                            mOriginalUrl = sb.toString();
                            // Copies identifying query parameters into the base report fields. key
                            // is assigned inside each condition so that the put uses the same name
                            // that was tested.
                            String key;
                            if (!StringUtils
                                    .isEmpty(paramMap.get(key = FieldType.UUID.getName()))) {
                                mBaseDataMap.put(key, paramMap.get(key));
                            }

                            if (paramMap.containsKey(key = FieldType.P1.getName())) {
                                mBaseDataMap.put(key, paramMap.get(key));
                            }

                            if (paramMap.containsKey(key = FieldType.P2.getName())) {
                                mBaseDataMap.put(key, paramMap.get(key));
                            }

                            if (paramMap.containsKey(key = FieldType.PLATID.getName())) {
                                mBaseDataMap.put(key, paramMap.get(key));
                            }

                            if (paramMap.containsKey(key = FieldType.SPLATID.getName())) {
                                mBaseDataMap.put(key, paramMap.get(key));
                            }

                            if (paramMap.containsKey(key = FieldType.CH.getName())) {
                                mBaseDataMap.put(key, paramMap.get(key));
                            }

                            if (paramMap.containsKey(key = FieldType.CUSTID.getName())) {
                                mBaseDataMap.put(key, paramMap.get(key));
                            }

                            if (paramMap.containsKey(key = FieldType.TERMID.getName())) {
                                mBaseDataMap.put(key, paramMap.get(key));
                            }

                            if (paramMap.containsKey(key = FieldType.PAY.getName())) {
                                mBaseDataMap.put(key, paramMap.get(key));
                            }

                            // STREAM_ID wins over SID, and both are stored under SID. VTYPE and VT
                            // follow the same pattern under VT.
                            if (paramMap.containsKey(key = FieldType.STREAM_ID.getName())) {
                                mBaseDataMap.put(FieldType.SID.getName(), paramMap.get(key));
                            } else if (paramMap.containsKey(key = FieldType.SID.getName())) {
                                mBaseDataMap.put(FieldType.SID.getName(), paramMap.get(key));
                            }

                            if (paramMap.containsKey(key = FieldType.VTYPE.getName())) {
                                mBaseDataMap.put(FieldType.VT.getName(), paramMap.get(key));
                            } else if (paramMap.containsKey(key = FieldType.VT.getName())) {
                                mBaseDataMap.put(FieldType.VT.getName(), paramMap.get(key));
                            }

                            // From here on, query values only fill report fields that the source
                            // left empty.
                            if (StringUtils.isEmpty(type) && paramMap
                                    .containsKey(key = FieldType.TYPE.getName())) {
                                mBaseDataMap.put(key, paramMap.get(key));
                            }

                            if (StringUtils.isEmpty(token) && paramMap
                                    .containsKey(key = FieldType.TOKEN.getName())) {
                                mBaseDataMap.put(key, paramMap.get(key));
                            }

                            if (StringUtils.isEmpty(channelId) && paramMap
                                    .containsKey(key = FieldType.CID.getName())) {
                                mBaseDataMap.put(key, paramMap.get(key));
                            }

                            if (StringUtils.isEmpty(albumId) && paramMap
                                    .containsKey(key = FieldType.PID.getName())) {
                                mBaseDataMap.put(key, paramMap.get(key));
                            }

                            if (StringUtils.isEmpty(videoId) && paramMap
                                    .containsKey(key = FieldType.VID.getName())) {
                                mBaseDataMap.put(key, paramMap.get(key));
                            }

                            // For an empty live id, LIVEID is preferred over LID, and either is
                            // stored under LID. STATION and ST below work the same way.
                            if (StringUtils.isEmpty(liveId)) {
                                if (paramMap.containsKey(key = FieldType.LIVEID.getName())) {
                                    mBaseDataMap.put(FieldType.LID.getName(), paramMap.get(key));
                                } else if (paramMap.containsKey(key = FieldType.LID.getName())) {
                                    mBaseDataMap.put(FieldType.LID.getName(), paramMap.get(key));
                                }
                            }

                            if (StringUtils.isEmpty(station)) {
                                if (paramMap.containsKey(key = FieldType.STATION.getName())) {
                                    mBaseDataMap.put(FieldType.ST.getName(), paramMap.get(key));
                                } else if (paramMap.containsKey(key = FieldType.ST.getName())) {
                                    mBaseDataMap.put(FieldType.ST.getName(), paramMap.get(key));
                                }
                            }

                            if (StringUtils.isEmpty(adDuration) && paramMap
                                    .containsKey(key = FieldType.ADUR.getName())) {
                                mBaseDataMap.put(key, paramMap.get(key));
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Reuses a manager only when the source already carries a task id that is in the map.
     * Otherwise init gives the source a new id, and the put uses that new id.
     */
    public static MediaManager create(MediaSource mediaSource) {
        MediaManager mediaManager = getInstance(mediaSource.getTaskId());
        if (mediaManager == null) {
            mediaManager = new MediaManager();
            mediaManager.init(mediaSource);
            sRunningManagerMap.put(mediaSource.getTaskId(), mediaManager);
        }

        return mediaManager;
    }

    /**
     * An empty id gives null without looking in the map.
     */
    public static MediaManager getInstance(String taskId) {
        return StringUtils.isEmpty(taskId) ? null : sRunningManagerMap.get(taskId);
    }

    /**
     * Returns the static map itself, so changes made by callers affect the registry.
     */
    public static HashMap<String, MediaManager> getRunningManagers() {
        return sRunningManagerMap;
    }

    /**
     * A proxy is taken to exist when the system default proxy host is non-empty.
     */
    public static boolean existProxy() {
        return !StringUtils.isEmpty(Proxy.getDefaultHost());
    }

    /**
     * Decoder type 2 can go through a proxy only on the two device brands checked here; every
     * other decoder type always can.
     */
    public static boolean supportProxy(int decodeType) {
        return decodeType != 2 || Build.BRAND.equalsIgnoreCase("letv") || Build.BRAND
                .equalsIgnoreCase("leeco");
    }

    /**
     * Decoder type 2 does not receive a start position in the local play URL.
     */
    public static boolean supportFirstSeek(int decodeType) {
        return decodeType != 2;
    }

    public MediaSource getMediaSource() {
        return mMediaSource;
    }

    public Handler getHandler() {
        return mEventHandler;
    }

    /**
     * Picks the push channel URL the first time it is needed: the play channel URL if there is
     * one, else the original URL when there is no encryption, else a link-shell URL from
     * CmfHelperImpl. It is reused until trackMediaPushEnd clears it while playing.
     */
    public String getStreamSilentUrl() {
        if (StringUtils.isEmpty(mPushLinkShellUrl)) {
            if (!StringUtils.isEmpty(mLinkShellUrl)) {
                mPushLinkShellUrl = mLinkShellUrl;
            } else if (!mMediaSource.needEncrypt()) {
                mPushLinkShellUrl = mOriginalUrl;
            } else {
                mPushLinkShellUrl = mCmfHelperImpl.getLinkShellUrl(mOriginalUrl, true);
            }
        }

        return LocalUrlUtils.getStreamSilentUrl(mPushLinkShellUrl, mMediaSource.getOther());
    }

    /**
     * Chooses the play URL and sets mPassTransfer, mNewChannel, mNeedOverLoadProtect and
     * mLinkShellUrl, which later reports and URL helpers read. Local streams return the original
     * path, a live channel is resumed and reused, a new channel takes a new group id, and anything
     * else goes direct with format=1 turned into format=0.
     */
    public String getPlayUrl(int decodeType) {
        Logger.i("task id(%s), media source(%s)", mTaskId, mMediaSource.toString());

        if (mLocalStream) {
            mNeedOverLoadProtect = false;
            mNewChannel = false;
            mPassTransfer = false;
            mLinkShellUrl = null;
            return mOriginalUrl;
        } else {
            boolean isProxyAvailable = true;
            // A channel that is not idle may still exist. A total duration of zero or more from
            // CmfHelperImpl is treated as alive, and a negative one as gone.
            if (mChannelState != STATE_IDLE) {
                long stateTotalDuration = mCmfHelperImpl.getStateTotalDuration(mLinkShellUrl);
                Logger.d("task id(%s), channel state total duration(%s).", mTaskId,
                        stateTotalDuration);
                if (stateTotalDuration >= 0) {
                    Logger.i("task id(%s), channel still exist.", mTaskId);
                    mNewChannel = false;
                    if (mMediaSource.needTransfer()) {
                        isProxyAvailable = !existProxy() || supportProxy(decodeType);
                        // A paused or suspended channel is resumed before its URL is returned.
                        // Passing false keeps the current group id, so the player joins the same
                        // channel.
                        if (isProxyAvailable && mCmfHelperImpl.cdeReady()) {
                            if (mChannelState == STATE_PAUSED || mChannelState == STATE_SUSPEND) {
                                mChannelState = STATE_RUNNING;
                                TaskEngine.getInstance().submit(
                                        new BackgroundTask(
                                                LocalUrlUtils.getPlayResumeUrl(mLinkShellUrl,
                                                        null)));
                            }

                            return getLocalPlayUrl(false, decodeType,
                                    mMediaSource.getPlayPosition(), mMediaSource.getOther());
                        }
                    }

                    if (mMediaSource.needTransfer()) {
                        if (isProxyAvailable) {
                            Logger.w(
                                    "task id(%s), CDE not ready, will directly by the original uri play.",
                                    mTaskId);
                        } else {
                            Logger.w(
                                    "task id(%s), network set up proxy, but the current players do not support.",
                                    mTaskId);
                        }
                    }

                    // The channel exists but cannot be used here, so it is stopped and play goes
                    // through a link-shell URL with format=0.
                    mChannelState = STATE_IDLE;
                    TaskEngine.getInstance()
                            .submit(new BackgroundTask(LocalUrlUtils
                                    .getPlayStopUrl(mLinkShellUrl, null)));
                    mPassTransfer = false;
                    mNeedOverLoadProtect = mOverLoadProtect;
                    mLinkShellUrl = null;
                    return mCmfHelperImpl.getLinkShellUrl(mOriginalUrl, true)
                            .replace("format=1", "format=0");
                }

                Logger.w("task id(%s), channel does not exist.", mTaskId);
                // The channel has vanished, so it is marked idle and control falls through to the
                // new-channel path below.
                mChannelState = STATE_IDLE;
            }

            if (mMediaSource.needTransfer()) {
                isProxyAvailable = !existProxy() || supportProxy(decodeType);
                if (isProxyAvailable && mCmfHelperImpl.cdeReady()) {
                    mNewChannel = true;
                    mPassTransfer = true;
                    // Overload protection applies to a new channel only when the protocol type is
                    // http.
                    mNeedOverLoadProtect = mOverLoadProtect && "http"
                            .equals(mMediaSource.getProtocolType());
                    // A push channel URL is reused so that play and push share one channel.
                    // Otherwise the original URL is used when there is no encryption, or a
                    // link-shell URL when there is.
                    if (StringUtils.isEmpty(mLinkShellUrl)) {
                        if (!StringUtils.isEmpty(mPushLinkShellUrl)) {
                            mLinkShellUrl = mPushLinkShellUrl;
                        } else if (!mMediaSource.needEncrypt()) {
                            mLinkShellUrl = mOriginalUrl;
                        } else {
                            mLinkShellUrl = mCmfHelperImpl.getLinkShellUrl(mOriginalUrl, false);
                        }
                    }

                    return getLocalPlayUrl(true, decodeType, mMediaSource.getPlayPosition(),
                            mMediaSource.getOther());
                }
            }

            if (mMediaSource.needTransfer()) {
                if (isProxyAvailable) {
                    Logger.w(
                            "task id(%s), CDE not ready, will directly by the original uri play.",
                            mTaskId);
                } else {
                    Logger.w(
                            "task id(%s), network set up proxy, but the current players do not support.",
                            mTaskId);
                }
            }

            // Direct play: no channel and no channel URL, with overload protection taken from
            // init.
            mNewChannel = false;
            mPassTransfer = false;
            mNeedOverLoadProtect = mOverLoadProtect;
            mLinkShellUrl = null;
            return !mMediaSource.needEncrypt() ? mOriginalUrl.replace("format=1", "format=0")
                    : mCmfHelperImpl.getLinkShellUrl(mOriginalUrl, true)
                    .replace("format=1", "format=0");
        }
    }

    /**
     * Builds the query and passes it to the RTSP or HTTP URL builder. For example, group id 1235,
     * no RTMP, other "a=b", position 90500 and decoder 0 give group=1235&a=b&playpos=90.5.
     */
    private String getLocalPlayUrl(boolean changeGroupId, int decodeType, int playPosition,
            String other) {
        if (changeGroupId) {
            // The counter is static, so each new channel gets a group id that is distinct within
            // the process.
            ++sGroupId;
            mCurrentGroupId = sGroupId;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(String.format(FORMAT_GROUP_ID, mCurrentGroupId));
        if (isRtmpP2P()) {
            sb.append("&newtask=1");
        }

        if (!StringUtils.isEmpty(other)) {
            sb.append("&").append(other);
        }

        // A non-positive position, or decoder type 2, writes playpos=0.
        if (playPosition > 0 && supportFirstSeek(decodeType)) {
            sb.append(String.format(FORMAT_PLAY_POS, playPosition / 1000.0D));
        } else {
            sb.append(String.format(FORMAT_PLAY_POS, 0));
        }

        return useRtspProtocol() ? LocalUrlUtils
                .getRtspPlayUrl(mLinkShellUrl, sb.toString()) : LocalUrlUtils
                .getPlayUrl(mLinkShellUrl, sb.toString());
    }

    public String getLinkShellUrl() {
        return mLinkShellUrl;
    }

    public String getPushLinkShellUrl() {
        return mPushLinkShellUrl;
    }

    /**
     * True only for transfer play whose original URL starts with rtmp or contains scheme=rtmp.
     * Such play adds newtask=1 to the local URL.
     */
    public boolean isRtmpP2P() {
        return mPassTransfer && !StringUtils.isEmpty(mOriginalUrl) && (mOriginalUrl
                .startsWith("rtmp") || mOriginalUrl.contains("scheme=rtmp"));
    }

    public boolean passTransfer() {
        return mPassTransfer;
    }

    public boolean needOverLoadProtect() {
        return mNeedOverLoadProtect;
    }

    public boolean useRtspProtocol() {
        return "rtsp".equals(mMediaSource.getProtocolType());
    }

    /**
     * Starts a channel before any player exists, using decoder type 0. Without transfer the task
     * is dropped from the map and null is returned. Otherwise PREL is set, the channel is
     * requested (through an error-code task with overLoadProtect=1 when protection is needed),
     * heartbeats start, and the task id is returned.
     */
    public String preload() {
        String playUrl = getPlayUrl(0);
        if (!mPassTransfer) {
            sRunningManagerMap.remove(mTaskId);
            return null;
        } else {
            Logger.i("task id(%s), real content(%s)", mTaskId, playUrl);
            mBaseDataMap.put(FieldType.PREL.getName(), "1");
            if (mChannelState == STATE_IDLE) {
                mChannelState = STATE_RUNNING;
            }

            if (mNeedOverLoadProtect) {
                TaskEngine.getInstance()
                        .submit(new GetErrorCodeTask(mPassTransfer, playUrl + "&overLoadProtect=1",
                                null));
            } else {
                TaskEngine.getInstance().submit(new BackgroundTask(playUrl));
            }

            startCmfHeartbeat();
            return mTaskId;
        }
    }

    /**
     * Acts only when no player is bound and no push is running. stopCmfHeartbeat(true) sends the
     * final heartbeat with the stop-channel flag set.
     */
    public void stopPreload() {
        if (mMediaPlayer == null && !mMediaPushing) {
            Logger.i("task id(%s)", mTaskId);
            mChannelState = STATE_IDLE;

            stopTrack();
            stopCmfHeartbeat(true);
            sRunningManagerMap.remove(mTaskId);
        }
    }

    /**
     * Gives each bound player fresh pause and buffer timestamp buffers, and lets PLAY be reported
     * again.
     */
    public void bindPlayer(MediaPlayerImpl mediaPlayer) {
        mMediaPlayer = mediaPlayer;
        mPauseTimeStampSb = new StringBuilder();
        mBufferTimeStampSb = new StringBuilder();
        mFirstPlayFlag = false;
    }

    /**
     * Uses the view's parent as the video container and records its size. A parent that is not a
     * ViewGroup is logged and the previous container is kept; a null parent leaves the container
     * null.
     */
    public void bindView(View view) {
        if (view != null) {
            try {
                mVideoContainer = (ViewGroup) view.getParent();
                mVideoContainerWidth = mVideoContainer.getWidth();
                mVideoContainerHeight = mVideoContainer.getHeight();
            } catch (Exception e) {
                Logger.w(e.toString());
            }
        }
    }

    /**
     * Resets both player states and the init time that the PLAY report's UTIME is measured from,
     * then reports INIT.
     */
    public void trackPlayerGetCdeUrl(boolean changePlayerId) {
        mPlayerLastState = STATE_IDLE;
        mPlayerCurrentState = STATE_IDLE;
        mTimeStampWhenInit = System.currentTimeMillis();
        reportPlayerInit(0, changePlayerId);
    }

    /**
     * Like trackPlayerGetCdeUrl, but a source switch reports TG before INIT.
     */
    public void trackPlayerSetSource(boolean switchSource, boolean changePlayerId) {
        mPlayerLastState = STATE_IDLE;
        mPlayerCurrentState = STATE_IDLE;
        mTimeStampWhenInit = System.currentTimeMillis();
        if (switchSource) {
            reportPlayerTg(0);
        }

        reportPlayerInit(0, changePlayerId);
    }

    /**
     * Direct play probes the original URL. Channel play marks the channel running, probes the CDE
     * URL with overLoadProtect=1, and starts the heartbeat and, after 100 ms, speed polling.
     * Results come back through onGetErrorCode.
     */
    public void trackErrorCodeAsyncGet(String cdeUrl) {
        if (!mPassTransfer) {
            TaskEngine.getInstance()
                    .submit(new GetErrorCodeTask(mPassTransfer, mOriginalUrl, this));
        } else {
            if (mChannelState == STATE_IDLE) {
                mChannelState = STATE_RUNNING;
            }

            TaskEngine.getInstance().submit(
                    new GetErrorCodeTask(mPassTransfer, cdeUrl + "&overLoadProtect=1", this));
            startCmfHeartbeat();
            startDownloadSpeedGet(100);
        }
    }

    @Override
    public void onGetErrorCode(int errorCode) {
        if (mErrorCodeCallback != null) {
            mErrorCodeCallback.onGetErrorCode(errorCode);
        }
    }

    public void trackResponseCodeAsyncGet(String playUrl) {
        if (mPassTransfer && mChannelState == STATE_IDLE) {
            mChannelState = STATE_RUNNING;
        }

        TaskEngine.getInstance()
                .submit(new GetResponseCodeTask(playUrl.replace("stream/1.flv", "stream/silent")
                        .replace("&newtask=1", "").replace("rtsp://127.0.0.1:",
                                "http://127.0.0.1:").replace("stream/1", "stream/silent"), this));
        startCmfHeartbeat();
        startDownloadSpeedGet(100);
    }

    @Override
    public void onGetResponseCode(int responseCode) {
        if (mResponseCodeCallback != null) {
            mResponseCodeCallback.onGetResponseCode(responseCode);
        }
    }

    /**
     * A transfer session marks its channel running at prepare, then starts the heartbeat and speed
     * polling.
     */
    public void trackPlayerPrepare() {
        mPlayerLastState = mPlayerCurrentState;
        mPlayerCurrentState = STATE_PREPARING;
        if (mPassTransfer && mChannelState == STATE_IDLE) {
            mChannelState = STATE_RUNNING;
        }

        startCmfHeartbeat();
        startDownloadSpeedGet(100);
    }

    /**
     * Only a positive width and height mark the stream as video, and the mark is never cleared.
     */
    public void trackVideoSizeChanged(int width, int height) {
        if (!mVideoStream && width > 0 && height > 0) {
            mVideoStream = true;
        }

    }

    /**
     * Duration is in ms. A positive value marks VOD, and DUR is stored in whole seconds, so 125999
     * gives 125. While no video size has been seen, speed polling stops and play-state polling
     * starts here instead of in trackVideoRenderingStart.
     */
    public void trackPlayerPrepared(int duration) {
        mPlayerLastState = mPlayerCurrentState;
        mPlayerCurrentState = STATE_PREPARED;
        mVodStream = duration > 0;
        mBaseDataMap.put(FieldType.TYPE.getName(), mVodStream ? "vod" : "liv");
        mDuration = String.valueOf(duration / 1000);
        if (!mVideoStream) {
            stopDownloadSpeedGet();
            startPlayStateCheck(0);
        }
    }

    /**
     * Without a video size, the first start reports PLAY; video streams report it at rendering
     * start. A pending pause gets its end entry here.
     */
    public void trackPlayerStart() {
        mPlayerLastState = mPlayerCurrentState;
        mPlayerCurrentState = STATE_PLAYING;
        if (!mFirstPlayFlag && !mVideoStream) {
            mFirstPlayFlag = true;
            reportPlayerPlay(0);
        }

        if (mTimeStampWhenPause != 0) {
            mPauseTimeStampSb.append(
                    String.format(FORMAT_TIME_END, System.currentTimeMillis(), mPauseCount));
            mTimeStampWhenPause = 0;
        }

    }

    /**
     * Rendering start ends the speed polling begun at prepare and starts the 500 ms play-state
     * polling.
     */
    public void trackVideoRenderingStart() {
        if (!mFirstPlayFlag) {
            mFirstPlayFlag = true;
            reportPlayerPlay(0);
        }

        stopDownloadSpeedGet();
        startPlayStateCheck(0);
    }

    /**
     * Needs bindPlayer first. A second pause at time t appends "*t_2" to the existing entries.
     */
    public void trackPlayerPause() {
        mTimeStampWhenPause = System.currentTimeMillis();
        mPlayerLastState = mPlayerCurrentState;
        mPlayerCurrentState = STATE_PAUSED;
        ++mPauseCount;
        if (mPauseTimeStampSb.length() != 0) {
            mPauseTimeStampSb.append("*");
        }

        mPauseTimeStampSb
                .append(String.format(FORMAT_TIME_START, mTimeStampWhenPause, mPauseCount));
    }

    /**
     * Needs a bound player. It remembers where play was and, when a channel is in use, tells
     * CmfHelperImpl the target in seconds.
     */
    public void trackPlayerSeekTo(int position) {
        mTimeStampWhenSeek = System.currentTimeMillis();
        mPlayerLastState = mPlayerCurrentState;
        mPlayerCurrentState = STATE_SEEKING;
        mSeekToPosition = position;
        mPositionWhenSeek = mMediaPlayer.getCurrentPosition();
        if (!StringUtils.isEmpty(mLinkShellUrl)) {
            mCmfHelperImpl.setChannelSeekPosition(mLinkShellUrl, position / 1000.0D);
        }

    }

    public void trackPlayerSeekComplete() {
        mPlayerCurrentState = mPlayerLastState;
    }

    /**
     * The first block is reported once, and only after PLAY. For VOD it is also skipped while a
     * seek is pending, so buffering caused by a seek is not reported as a block.
     */
    public void trackPlayerBufferingStart() {
        mTimeStampWhenBlock = System.currentTimeMillis();
        mPlayerLastState = mPlayerCurrentState;
        mPlayerCurrentState = STATE_BUFFERING;
        startDownloadSpeedGet(0);
        ++mBlockCount;
        if (mBufferTimeStampSb.length() != 0) {
            mBufferTimeStampSb.append("*");
        }

        mBufferTimeStampSb
                .append(String.format(FORMAT_TIME_START, mTimeStampWhenBlock, mBlockCount));
        if (!mVodStream) {
            if (!mFirstBlockFlag && mFirstPlayFlag) {
                mFirstBlockFlag = true;
                reportPlayerBlock(0);
            }
        } else if (!mFirstBlockFlag && mFirstPlayFlag && mSeekToPosition < 0) {
            mFirstBlockFlag = true;
            reportPlayerBlock(0);
        }

    }

    /**
     * For VOD with a pending seek, the end of buffering completes the seek report.
     * checkSeekFirstPlay does the same from polling, and whichever runs first resets
     * mSeekToPosition, so only one report is sent.
     */
    public void trackPlayerBufferingEnd() {
        mPlayerCurrentState = mPlayerLastState;
        stopDownloadSpeedGet();
        if (mTimeStampWhenBlock != 0) {
            mBufferTimeStampSb.append(
                    String.format(FORMAT_TIME_END, System.currentTimeMillis(), mBlockCount));
            mTimeStampWhenBlock = 0;
        }

        if (mVodStream && mSeekToPosition >= 0) {
            mSeekDataPosition = String.format(FORMAT_SEEK, mPositionWhenSeek / 1000,
                    mMediaPlayer.getCurrentPosition() / 1000);
            mSeekToPosition = -1;
            reportPlayerSeek(0);
        }

    }

    /**
     * Returns true when there is no channel URL, and false when the channel was never started or
     * has vanished. changePauseState selects STATE_SUSPEND instead of STATE_PAUSED, and switching
     * between the two sends no further request.
     */
    public boolean trackChannelPause(boolean changePauseState) {
        boolean success = true;
        if (StringUtils.isEmpty(mLinkShellUrl)) {
            return true;
        } else if (mChannelState == STATE_IDLE) {
            return false;
        } else {
            long stateTotalDuration = mCmfHelperImpl.getStateTotalDuration(mLinkShellUrl);
            Logger.d("task id(%s), channel state total duration(%s).", mTaskId, stateTotalDuration);
            if (stateTotalDuration >= 0) {
                Logger.i("task id(%s), channel still exist.", mTaskId);
                // Only a running channel sends the pause request; switching between PAUSED and
                // SUSPEND just changes the state.
                if (mChannelState == STATE_RUNNING) {
                    mChannelState = changePauseState ? STATE_SUSPEND : STATE_PAUSED;
                    TaskEngine.getInstance()
                            .submit(new BackgroundTask(LocalUrlUtils
                                    .getPlayPauseUrl(mLinkShellUrl, null)));
                } else if (mChannelState == STATE_PAUSED && changePauseState) {
                    mChannelState = STATE_SUSPEND;
                } else if (mChannelState == STATE_SUSPEND && !changePauseState) {
                    mChannelState = STATE_PAUSED;
                }
            } else {
                Logger.w("task id(%s), channel does not exist.", mTaskId);
                mChannelState = STATE_IDLE;
                success = false;
            }

            return success;
        }
    }

    /**
     * Returns true when there is no channel URL. It returns false when the channel is idle, when
     * it has vanished, or when a proxy is set that the bound player's decoder cannot use. The
     * decoder check needs a bound player.
     */
    public boolean trackChannelResume() {
        boolean success = true;
        if (!StringUtils.isEmpty(mLinkShellUrl)) {
            if (mChannelState == STATE_IDLE) {
                return false;
            }

            long stateTotalDuration = mCmfHelperImpl.getStateTotalDuration(mLinkShellUrl);
            Logger.d("task id(%s), channel state total duration(%s).", mTaskId, stateTotalDuration);
            if (stateTotalDuration >= 0) {
                Logger.i("task id(%s), channel still exist.", mTaskId);
                if (!existProxy() || supportProxy(mMediaPlayer.getDecoderType())) {
                    if (mChannelState == STATE_PAUSED || mChannelState == STATE_SUSPEND) {
                        mChannelState = STATE_RUNNING;
                        TaskEngine.getInstance().submit(
                                new BackgroundTask(
                                        LocalUrlUtils.getPlayResumeUrl(mLinkShellUrl, null)));
                    }
                } else {
                    Logger.w(
                            "task id(%s), network set up proxy, but the current players do not support.", mTaskId);
                    success = false;
                }
            } else {
                Logger.w("task id(%s), channel does not exist.", mTaskId);
                mChannelState = STATE_IDLE;
                success = false;
            }
        }

        return success;
    }

    /**
     * stopCmfHeartbeat(false) sends a final heartbeat but leaves the channel running.
     */
    public void trackPlayerSuspend() {
        mPlayerLastState = mPlayerCurrentState;
        mPlayerCurrentState = STATE_SUSPEND;
        stopPlayStateCheck();
        stopCmfHeartbeat(false);
    }

    /**
     * Restores the state held before suspend and restarts the heartbeat and immediate speed
     * polling.
     */
    public void trackPlayerResume() {
        mPlayerCurrentState = mPlayerLastState;
        startCmfHeartbeat();
        startDownloadSpeedGet(0);
    }

    /**
     * Cancels every timer except push detect. The heartbeat message is removed without a report
     * and its flag is left set, so a following stopCmfHeartbeat, as in stopPreload, still sends
     * the final report.
     */
    public void stopTrack() {
        mEventHandler.removeMessages(MSG_CMF_HEART_BEAT);
        mEventHandler.removeMessages(MSG_FULL_SCREEN_CHECK);
        stopPlayStateCheck();
        stopDownloadSpeedGet();
        mFirstPlayFlag = false;
        mFirstBlockFlag = false;
    }

    /**
     * what is not used; only the error text is reported.
     */
    public void trackPlayerError(int what, String errorInfo) {
        mPlayerLastState = mPlayerCurrentState;
        mPlayerCurrentState = STATE_ERROR;
        reportCmfError(errorInfo);
    }

    public void trackPlayerStop() {
        mPlayerLastState = mPlayerCurrentState;
        mPlayerCurrentState = STATE_STOPPED;
        reportPlayerEnd(0);
    }

    public void trackMediaPlayBegin() {
        mMediaPlaying = true;
    }

    /**
     * While a push is active or the channel is suspended, the channel and task are kept. Otherwise
     * the final heartbeat also stops the channel and the task leaves the map.
     */
    public void trackMediaPlayEnd() {
        mMediaPlaying = false;
        if (mMediaPushing) {
            stopCmfHeartbeat(false);
        } else if (mChannelState == STATE_SUSPEND) {
            stopCmfHeartbeat(false);
        } else {
            stopCmfHeartbeat(true);
            sRunningManagerMap.remove(mTaskId);
        }
    }

    public void trackMediaPushBegin() {
        mMediaPushing = true;
    }

    /**
     * A push can start the channel when no player has done so.
     */
    public void trackMediaPushPrepare() {
        if (mChannelState == STATE_IDLE) {
            mChannelState = STATE_RUNNING;
        }
    }

    /**
     * Each call queues a single detect; nothing in this class repeats it.
     */
    public void startPushStateDetect(long delayTime) {
        mEventHandler.sendEmptyMessageDelayed(MSG_PUSH_STATE_DETECT, delayTime);
    }

    /**
     * While a player is still using the task, only the silent stream is stopped and the push URL
     * is cleared. Otherwise the channel is stopped if transfer was used, and the task is removed.
     */
    public void trackMediaPushEnd() {
        mMediaPushing = false;
        if (mMediaPlaying) {
            mEventHandler.removeMessages(MSG_PUSH_STATE_DETECT);
            TaskEngine.getInstance()
                    .submit(new BackgroundTask(LocalUrlUtils.getSilentStopUrl(mPushLinkShellUrl, null)));
            mPushLinkShellUrl = null;
        } else {
            if (mPassTransfer) {
                TaskEngine.getInstance()
                        .submit(new BackgroundTask(LocalUrlUtils
                                .getPlayStopUrl(mLinkShellUrl, null)));
            }

            sRunningManagerMap.remove(mTaskId);
        }
    }

    /**
     * The heartbeat reports half of this count, so 5 adjustments give 2.
     */
    public void trackVolumeAdjustment() {
        ++mVolumeAdjustmentCount;
    }

    /**
     * A pending check is removed before the new one is queued, so a burst of window changes leads
     * to a single check 200 ms after the last change.
     */
    public void trackWindowChange() {
        if (mVideoContainer != null) {
            mEventHandler.removeMessages(MSG_FULL_SCREEN_CHECK);
            mEventHandler.sendEmptyMessageDelayed(MSG_FULL_SCREEN_CHECK,
                    DELAY_TIME_FULL_SCREEN_CHECK);
        }

    }

    /**
     * The first beat comes 60 s after starting; reportCmfHeartbeat queues each one after that.
     */
    private void startCmfHeartbeat() {
        if (!mCmfHeartbeatRunning) {
            mCmfHeartbeatRunning = true;
            mEventHandler.sendEmptyMessageDelayed(MSG_CMF_HEART_BEAT, DELAY_TIME_CMF_HEART_BEAT);
        }

    }

    /**
     * The flag is cleared before reporting, so this final heartbeat does not queue another one.
     */
    private void stopCmfHeartbeat(boolean stopChannel) {
        if (mCmfHeartbeatRunning) {
            mCmfHeartbeatRunning = false;
            mEventHandler.removeMessages(MSG_CMF_HEART_BEAT);
            reportCmfHeartbeat(stopChannel);
        }

    }

    /**
     * delayTime is used only when polling was not already running; later runs use the 1 s
     * interval.
     */
    private void startDownloadSpeedGet(long delayTime) {
        if (!mDownloadSpeedGetting) {
            mDownloadSpeedGetting = true;
            mEventHandler.sendEmptyMessageDelayed(MSG_DOWNLOAD_SPEED_GET, delayTime);
        }

    }

    public void stopDownloadSpeedGet() {
        if (mDownloadSpeedGetting) {
            mDownloadSpeedGetting = false;
            mEventHandler.removeMessages(MSG_DOWNLOAD_SPEED_GET);
        }

    }

    private void startPlayStateCheck(long delayTime) {
        if (!mPlayStateChecking) {
            mPlayStateChecking = true;
            mEventHandler.sendEmptyMessageDelayed(MSG_PLAY_STATE_CHECK, delayTime);
        }

    }

    private void stopPlayStateCheck() {
        if (mPlayStateChecking) {
            mPlayStateChecking = false;
            mEventHandler.removeMessages(MSG_PLAY_STATE_CHECK);
        }

    }

    /**
     * Like every report below, it is skipped for local streams or an abnormal network. The action
     * serial is incremented only when a report is actually built.
     */
    private void reportPlayerTg(int errorCode) {
        if (mReportOpen && !NetworkUtils.abnormalNetwork()) {
            long beforeTime = System.nanoTime();
            HashMap<String, String> dataMap = initBasicData(false);
            dataMap.put(FieldType.ACT.getName(), ActionType.TG.getName());
            dataMap.put(FieldType.ERR.getName(), String.valueOf(errorCode));
            dataMap.put(FieldType.SN.getName(), String.valueOf(++mActionSerialNo));
            dataMap.put(FieldType.POS.getName(),
                    String.valueOf(mMediaSource.getPlayPosition() / 1000));
            ReportDataTask task = new ReportDataTask(REPORT_TYPE_PLAYER_TG, mTaskId, dataMap);
            // Arguments are the transfer flag, the stop-channel flag, the new-channel flag, and
            // the channel URL for transfer play or the original URL otherwise.
            task.init(mPassTransfer, false, mNewChannel,
                    mPassTransfer ? mLinkShellUrl : mOriginalUrl);
            TaskEngine.getInstance().submit(task);
            Logger.i("task id(%s), spend time(%s)", mTaskId,
                    StringUtils.formatTime(System.nanoTime() - beforeTime));
        }
    }

    /**
     * PLID increments the shared player id only when a new player is asked for.
     */
    private void reportPlayerInit(int errorCode, boolean changePlayerId) {
        if (mReportOpen && !NetworkUtils.abnormalNetwork()) {
            long beforeTime = System.nanoTime();
            HashMap<String, String> dataMap = initBasicData(false);
            dataMap.put(FieldType.ACT.getName(), ActionType.INIT.getName());
            dataMap.put(FieldType.ERR.getName(), String.valueOf(errorCode));
            dataMap.put(FieldType.SN.getName(), String.valueOf(++mActionSerialNo));
            dataMap.put(FieldType.PLID.getName(),
                    String.valueOf(changePlayerId ? ++sPlayerId : sPlayerId));
            ReportDataTask task = new ReportDataTask(REPORT_TYPE_PLAYER_INIT, mTaskId, dataMap);
            task.init(mPassTransfer, false, mNewChannel,
                    mPassTransfer ? mLinkShellUrl : mOriginalUrl);
            TaskEngine.getInstance().submit(task);
            Logger.i("task id(%s), spend time(%s)", mTaskId,
                    StringUtils.formatTime(System.nanoTime() - beforeTime));
        }
    }

    /**
     * Needs a bound player. UTIME is the time in ms since the last init; VC and VR are added only
     * for video streams.
     */
    private void reportPlayerPlay(int errorCode) {
        if (mReportOpen && !NetworkUtils.abnormalNetwork()) {
            long beforeTime = System.nanoTime();
            HashMap<String, String> dataMap = initBasicData(false);
            dataMap.put(FieldType.ACT.getName(), ActionType.PLAY.getName());
            dataMap.put(FieldType.ERR.getName(), String.valueOf(errorCode));
            dataMap.put(FieldType.SN.getName(), String.valueOf(++mActionSerialNo));
            dataMap.put(FieldType.UTIME.getName(),
                    String.valueOf(System.currentTimeMillis() - mTimeStampWhenInit));
            dataMap.put(FieldType.POS.getName(),
                    String.valueOf(mMediaPlayer.getCurrentPosition() / 1000));
            dataMap.put(FieldType.DET.getName(),
                    String.valueOf(getDecoderReportType(mMediaPlayer.getDecoderType())));
            dataMap.put(FieldType.VPT.getName(), "0");
            dataMap.put(FieldType.VCT.getName(), "0");
            dataMap.put(FieldType.AC.getName(), mMediaPlayer.getAudioCode());
            if (mVideoStream) {
                dataMap.put(FieldType.VC.getName(), mMediaPlayer.getVideoCode());
                dataMap.put(FieldType.VR.getName(), getVideoSize());
            }

            ReportDataTask task = new ReportDataTask(REPORT_TYPE_PLAYER_PLAY, mTaskId, dataMap);
            task.init(mPassTransfer, false, mNewChannel,
                    mPassTransfer ? mLinkShellUrl : mOriginalUrl);
            TaskEngine.getInstance().submit(task);
            Logger.i("task id(%s), spend time(%s)", mTaskId,
                    StringUtils.formatTime(System.nanoTime() - beforeTime));
        }
    }

    /**
     * UTIME is the time since the seek started, and POS is the before,after pair in seconds.
     */
    private void reportPlayerSeek(int errorCode) {
        if (mReportOpen && !NetworkUtils.abnormalNetwork()) {
            long beforeTime = System.nanoTime();
            HashMap<String, String> dataMap = initBasicData(false);
            dataMap.put(FieldType.ACT.getName(), ActionType.SEEK.getName());
            dataMap.put(FieldType.ERR.getName(), String.valueOf(errorCode));
            dataMap.put(FieldType.SN.getName(), String.valueOf(++mActionSerialNo));
            dataMap.put(FieldType.UTIME.getName(),
                    String.valueOf(System.currentTimeMillis() - mTimeStampWhenSeek));
            dataMap.put(FieldType.POS.getName(), mSeekDataPosition);
            ReportDataTask task = new ReportDataTask(REPORT_TYPE_PLAYER_SEEK, mTaskId, dataMap);
            task.init(mPassTransfer, false, mNewChannel,
                    mPassTransfer ? mLinkShellUrl : mOriginalUrl);
            TaskEngine.getInstance().submit(task);
            Logger.i("task id(%s), spend time(%s)", mTaskId,
                    StringUtils.formatTime(System.nanoTime() - beforeTime));
        }
    }

    private void reportPlayerBlock(int errorCode) {
        if (mReportOpen && !NetworkUtils.abnormalNetwork()) {
            long beforeTime = System.nanoTime();
            HashMap<String, String> dataMap = initBasicData(false);
            dataMap.put(FieldType.ACT.getName(), ActionType.BLOCK.getName());
            dataMap.put(FieldType.ERR.getName(), String.valueOf(errorCode));
            dataMap.put(FieldType.SN.getName(), String.valueOf(++mActionSerialNo));
            dataMap.put(FieldType.UTIME.getName(), "0");
            dataMap.put(FieldType.POS.getName(),
                    String.valueOf(mMediaPlayer.getCurrentPosition() / 1000));
            ReportDataTask task = new ReportDataTask(REPORT_TYPE_PLAYER_BLOCK, mTaskId, dataMap);
            task.init(mPassTransfer, false, mNewChannel,
                    mPassTransfer ? mLinkShellUrl : mOriginalUrl);
            TaskEngine.getInstance().submit(task);
            Logger.i("task id(%s), spend time(%s)", mTaskId,
                    StringUtils.formatTime(System.nanoTime() - beforeTime));
        }

    }

    /**
     * POS is the position from the last play-state poll, in seconds.
     */
    private void reportPlayerEnd(int errorCode) {
        if (mReportOpen && !NetworkUtils.abnormalNetwork()) {
            long beforeTime = System.nanoTime();
            HashMap<String, String> dataMap = initBasicData(false);
            dataMap.put(FieldType.ACT.getName(), ActionType.END.getName());
            dataMap.put(FieldType.ERR.getName(), String.valueOf(errorCode));
            dataMap.put(FieldType.SN.getName(), String.valueOf(++mActionSerialNo));
            dataMap.put(FieldType.POS.getName(), String.valueOf(mLastPosition / 1000));
            ReportDataTask task = new ReportDataTask(REPORT_TYPE_PLAYER_END, mTaskId, dataMap);
            task.init(mPassTransfer, false, mNewChannel,
                    mPassTransfer ? mLinkShellUrl : mOriginalUrl);
            TaskEngine.getInstance().submit(task);
            Logger.i("task id(%s), spend time(%s)", mTaskId,
                    StringUtils.formatTime(System.nanoTime() - beforeTime));
        }
    }

    /**
     * Reschedules the next beat before building this one, whether or not this one can be sent,
     * and only while mCmfHeartbeatRunning is set. stopCmfHeartbeat clears that flag first, so its
     * final report goes out without queuing another beat.
     */
    private void reportCmfHeartbeat(boolean stopChannel) {
        if (mCmfHeartbeatRunning) {
            mEventHandler
                    .sendEmptyMessageDelayed(MSG_CMF_HEART_BEAT, DELAY_TIME_CMF_HEART_BEAT);
        }

        // Without reporting, a transfer session still submits a STOP_CHANNEL task with no data,
        // carrying the stopChannel flag, and resets the interval counters.
        if (mReportOpen && !NetworkUtils.abnormalNetwork()) {
            long beforeTime = System.nanoTime();
            HashMap<String, String> dataMap = initBasicData(false);
            dataMap.put(FieldType.DAP.getName(), mCmfHelperImpl.getBatteryPercentage());
            dataMap.put(FieldType.DSB.getName(), getBrightnessPercentage());
            dataMap.put(FieldType.DV.getName(), getVolumePercentage());
            dataMap.put(FieldType.SN.getName(), String.valueOf(++mHeartbeatSerialNo));
            // For example, a total of 130 dropped frames now, against 100 at the last beat,
            // reports 30.
            dataMap.put(FieldType.VACNT.getName(), String.valueOf(mVolumeAdjustmentCount / 2));
            dataMap.put(FieldType.DSO.getName(), getScreenOrientation());
            dataMap.put(FieldType.IIPL.getName(), NetworkUtils.getIP());
            if (mVideoContainer != null) {
                dataMap.put(FieldType.FSCNT.getName(), String.valueOf(mFullScreenCount));
            }

            if (mMediaPlayer != null) {
                dataMap.put(FieldType.POS.getName(), String.valueOf(mLastPosition / 1000));
                dataMap.put(FieldType.FPS.getName(),
                        String.valueOf(mMediaPlayer.getFramesPerSecond()));
                long loseFpsCount = mMediaPlayer.getLoseFpsCount();
                dataMap.put(FieldType.VFN.getName(), String.valueOf(loseFpsCount - mLoseFpsCount));
                mLoseFpsCount = loseFpsCount;
                dataMap.put(FieldType.PT.getName(), String.valueOf((mPlayLength + 1) / 2));
                dataMap.put(FieldType.BCNT.getName(), String.valueOf(mBlockCount));
                dataMap.put(FieldType.BLEN.getName(), String.valueOf((mBlockLength + 1) / 2));
                dataMap.put(FieldType.BPOS.getName(), mBufferTimeStampSb.toString());
                dataMap.put(FieldType.PCNT.getName(), String.valueOf(mPauseCount));
                dataMap.put(FieldType.PLEN.getName(), String.valueOf((mPauseLength + 1) / 2));
                dataMap.put(FieldType.PPOS.getName(), mPauseTimeStampSb.toString());
            }

            if (!mPassTransfer) {
                dataMap.put(FieldType.P2P.getName(), "0");
            }

            ReportDataTask task = new ReportDataTask(REPORT_TYPE_CMF_HEARTBEAT, mTaskId, dataMap);
            task.init(mPassTransfer, stopChannel, mNewChannel,
                    mPassTransfer ? mLinkShellUrl : mOriginalUrl);
            TaskEngine.getInstance().submit(task);
            Logger.i("task id(%s), spend time(%s)", mTaskId,
                    StringUtils.formatTime(System.nanoTime() - beforeTime));
            // Counters are reset after each beat is sent, so each heartbeat covers one interval.
            initHeartbeatData();
        } else if (mPassTransfer) {
            ReportDataTask task = new ReportDataTask(REPORT_TYPE_STOP_CHANNEL, mTaskId, null);
            task.init(mPassTransfer, stopChannel, mNewChannel,
                    mPassTransfer ? mLinkShellUrl : mOriginalUrl);
            TaskEngine.getInstance().submit(task);
            initHeartbeatData();
        }
    }

    /**
     * Uses the shared error serial, and leaves out the video location and size fields.
     */
    private void reportCmfError(String errorInfo) {
        if (mReportOpen && !NetworkUtils.abnormalNetwork()) {
            long beforeTime = System.nanoTime();
            HashMap<String, String> dataMap = initBasicData(true);
            dataMap.put(FieldType.SN.getName(), String.valueOf(++sErrorId));
            if (mMediaPlayer != null) {
                dataMap.put(FieldType.POS.getName(), String.valueOf(mLastPosition / 1000));
                dataMap.put(FieldType.ERR.getName(), errorInfo);
                dataMap.put(FieldType.DET.getName(),
                        String.valueOf(getDecoderReportType(mMediaPlayer.getDecoderType())));
            }

            if (!mPassTransfer) {
                dataMap.put(FieldType.P2P.getName(), "0");
            }

            ReportDataTask task = new ReportDataTask(REPORT_TYPE_CMF_ERR, mTaskId, dataMap);
            task.init(mPassTransfer, false, mNewChannel,
                    mPassTransfer ? mLinkShellUrl : mOriginalUrl);
            TaskEngine.getInstance().submit(task);
            Logger.i("task id(%s), spend time(%s)", mTaskId,
                    StringUtils.formatTime(System.nanoTime() - beforeTime));
        }
    }

    /**
     * Maps decoder types 1 to 1 and 2 to 3; every other type maps to 2.
     */
    private int getDecoderReportType(int decoderType) {
        int reportType;
        switch (decoderType) {
        case 1:
            reportType = 1;
            break;
        case 2:
            reportType = 3;
            break;
        default:
            reportType = 2;
        }

        return reportType;
    }

    /**
     * Copies the base fields and adds the time, network, random number and app id. Optional fields
     * depend on the container, the decoder type, encryption, transfer and whether a duration is
     * known.
     */
    private HashMap<String, String> initBasicData(boolean ignoreVideoContainer) {
        HashMap<String, String> dataMap = new HashMap<>();
        dataMap.putAll(mBaseDataMap);
        dataMap.put(FieldType.TIME.getName(), String.valueOf(System.currentTimeMillis()));
        dataMap.put(FieldType.NT.getName(), NetworkUtils.getNetworkName());
        dataMap.put(FieldType.R.getName(), StringUtils.getRandomNumber());
        dataMap.put(FieldType.APPID.getName(), CmfHelper.getInstance().getAppId());
        if (!ignoreVideoContainer && mVideoContainer != null) {
            dataMap.put(FieldType.VDL.getName(), getVideoDisplayLocation());
            dataMap.put(FieldType.VDS.getName(), getVideoDisplaySize());
        }

        // PLV is added only when a player is bound and its decoder type is not 2.
        if (mMediaPlayer != null && mMediaPlayer.getDecoderType() != 2) {
            dataMap.put(FieldType.PLV.getName(), LecPlayerImpl.getVersion());
        }

        if (mPassEncrypt) {
            dataMap.put(FieldType.LSBV.getName(), mCmfHelperImpl.getLinkShellVersion());
        }

        if (mPassTransfer) {
            dataMap.put(FieldType.CDEV.getName(), mCmfHelperImpl.getCdeReportVersion());
        }

        if (mDuration != null) {
            dataMap.put(FieldType.DUR.getName(), mDuration);
        }

        return dataMap;
    }

    /**
     * Clears only the interval counters and timestamp strings; serials and the dropped-frame
     * baseline stay as they are.
     */
    private void initHeartbeatData() {
        mPlayLength = 0;
        mBlockCount = 0;
        mBlockLength = 0;
        mPauseCount = 0;
        mPauseLength = 0;
        mFullScreenCount = 0;
        mVolumeAdjustmentCount = 0;
        if (mPauseTimeStampSb != null) {
            mPauseTimeStampSb.delete(0, mPauseTimeStampSb.length());
        }

        if (mBufferTimeStampSb != null) {
            mBufferTimeStampSb.delete(0, mBufferTimeStampSb.length());
        }

    }

    private String getVideoDisplayLocation() {
        int[] location = new int[2];
        // Reads the container's position on screen, formatted as x*y.
        mVideoContainer.getLocationOnScreen(location);
        return String.format(FORMAT_SIZE, location[0], location[1]);
    }

    private String getVideoDisplaySize() {
        return String.format(FORMAT_SIZE, mVideoContainerWidth, mVideoContainerHeight);
    }

    private String getVideoSize() {
        return String.format(FORMAT_SIZE, mMediaPlayer.getVideoWidth(),
                mMediaPlayer.getVideoHeight());
    }

    /**
     * Brightness is read on a 0 to 255 scale, so 128 gives 50. A missing setting reads -1, and
     * integer division turns that into 0.
     */
    private String getBrightnessPercentage() {
        int brightness = Settings.System
                .getInt(mCmfHelperImpl.getContext().getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, -1);
        return String.valueOf(brightness * 100 / 255);
    }

    /**
     * For example, volume 7 of a maximum of 15 gives 46. The result is empty when no AudioManager
     * is available.
     */
    private String getVolumePercentage() {
        String percentage = "";
        AudioManager audioManager = (AudioManager) mCmfHelperImpl.getContext()
                .getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            int music = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxMusic = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            percentage = String.valueOf(music * 100 / maxMusic);
        }

        return percentage;
    }

    private String getScreenOrientation() {
        String orientation = "";
        WindowManager windowManager = (WindowManager) mCmfHelperImpl.getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            orientation =
                    displayMetrics.widthPixels > displayMetrics.heightPixels
                            ? ORIENTATION_LANDSCAPE : ORIENTATION_PORTRAIT;
        }

        return orientation;
    }

    private void detectPushState() {
        if (mOnDetectPushStateListener != null) {
            mOnDetectPushStateListener.onDetectPushState();
        }

    }

    /**
     * Queues the next poll first, and only while polling is on. Idle, preparing, prepared, error
     * and stopped states are skipped; every other state updates mLastPosition, and only playing,
     * buffering and paused add to a length.
     */
    private void checkPlayState() {
        if (mPlayStateChecking) {
            mEventHandler.sendEmptyMessageDelayed(MSG_PLAY_STATE_CHECK, DELAY_TIME_PLAY_STATE_CHECK);
        }

        if (mPlayerCurrentState != STATE_IDLE && mPlayerCurrentState != STATE_PREPARING
                && mPlayerCurrentState != STATE_PREPARED && mPlayerCurrentState != STATE_ERROR
                && mPlayerCurrentState != STATE_STOPPED) {
            int currentPosition = mMediaPlayer.getCurrentPosition();
            switch (mPlayerCurrentState) {
            case STATE_PLAYING:
                ++mPlayLength;
                checkSeekFirstPlay(currentPosition);
                break;

            case STATE_SEEKING:
                checkSeekFirstPlay(currentPosition);
                break;

            case STATE_BUFFERING:
                ++mBlockLength;
                break;

            case STATE_PAUSED:
                ++mPauseLength;
                checkSeekFirstPlay(currentPosition);
                break;

            }

            mLastPosition = currentPosition;
        }

    }

    /**
     * A pending VOD seek counts as complete once the position differs from the last poll. The pair
     * is reported in seconds, for example 30,95.
     */
    private void checkSeekFirstPlay(int currentPosition) {
        if (mVodStream && mSeekToPosition >= 0 && currentPosition != mLastPosition) {
            mSeekDataPosition = String.format(FORMAT_SEEK, mPositionWhenSeek / 1000,
                    currentPosition / 1000);
            mSeekToPosition = -1;
            reportPlayerSeek(0);
        }

    }

    /**
     * Counts a switch into or out of full screen when the new or the old container area equals the
     * screen area. For example, on a 1080*1920 screen, a change to 1920*1080 counts because both
     * areas are 2073600.
     */
    private void checkFullScreen() {
        if (mVideoContainer != null) {
            int containerWidth = mVideoContainer.getWidth();
            int containerHeight = mVideoContainer.getHeight();
            if (mVideoContainerWidth != containerWidth || mVideoContainerHeight != containerHeight) {
                WindowManager windowManager = (WindowManager) mCmfHelperImpl
                        .getContext().getSystemService(Context.WINDOW_SERVICE);
                if (windowManager == null) {
                    // Without a WindowManager the size is only recorded, and nothing is counted.
                    mVideoContainerWidth = containerWidth;
                    mVideoContainerHeight = containerHeight;
                    return;
                }

                DisplayMetrics displayMetrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                int deviceWidth = displayMetrics.widthPixels;
                int deviceHeight = displayMetrics.heightPixels;
                Logger.d(
                        "task id(%s), device screen size(%s*%s), last video container size(%s*%s), current video container size(%s*%s)",
                        mTaskId, deviceWidth, deviceHeight, mVideoContainerWidth,
                        mVideoContainerHeight, containerWidth, containerHeight);
                if (deviceWidth * deviceHeight == containerWidth * containerHeight
                        || deviceWidth * deviceHeight == mVideoContainerWidth * mVideoContainerHeight) {
                    ++mFullScreenCount;
                }

                mVideoContainerWidth = containerWidth;
                mVideoContainerHeight = containerHeight;
                Logger.d("task id(%s), full screen count(%s)", mTaskId, mFullScreenCount);
            }
        }

    }

    /**
     * Calls the listener before rescheduling. If the listener calls stopDownloadSpeedGet, the flag
     * is already cleared, so no further poll is queued.
     */
    private void getDownloadSpeed() {
        if (mDownloadSpeedListener != null) {
            mDownloadSpeedListener.onGetDownloadSpeed();
        }
        if (mDownloadSpeedGetting) {
            mEventHandler
                    .sendEmptyMessageDelayed(MSG_DOWNLOAD_SPEED_GET, DELAY_TIME_DOWNLOAD_SPEED_GET);
        }

    }

    /**
     * Any of the three may be null; each callback site checks for null before calling.
     */
    public void setListenerCallback(OnGetDownloadSpeedListener listener,
            GetErrorCodeTask.ErrorCodeCallback errorCodeCallback,
            GetResponseCodeTask.ResponseCodeCallback responseCodeCallback) {
        mDownloadSpeedListener = listener;
        mErrorCodeCallback = errorCodeCallback;
        mResponseCodeCallback = responseCodeCallback;
    }

    public void setOnDetectPushStateListener(OnDetectPushStateListener listener) {
        mOnDetectPushStateListener = listener;
    }

    public interface OnGetDownloadSpeedListener {
        void onGetDownloadSpeed();
    }

    public interface OnDetectPushStateListener {
        void onDetectPushState();
    }

    /**
     * Runs on the looper chosen in the constructor and sends each message code to its handler
     * method; unknown codes are ignored.
     */
    private class EventHandler extends Handler {
        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_CMF_HEART_BEAT:
                reportCmfHeartbeat(false);
                break;
            case MSG_PLAY_STATE_CHECK:
                checkPlayState();
                break;
            case MSG_FULL_SCREEN_CHECK:
                checkFullScreen();
                break;
            case MSG_DOWNLOAD_SPEED_GET:
                getDownloadSpeed();
                break;
            case MSG_PUSH_STATE_DETECT:
                detectPushState();
                break;
            }

        }
    }
}
