/*
 * A mutable description of one item to play. Only the source is fixed at construction; every other
 * value starts as null, false or 0, except the protocol, which starts as "http". Setters store
 * their values as given without checks. The library fills in the task id later, and toString
 * prints a subset of the fields.
 */
package com.braroto.cmf;

/**
 * What an app plays: the source URL or path, and the values that describe it. The task id is
 * given by the library when playback or preload starts.
 */
public class MediaSource {

    /**
     * The only field with no setter.
     */
    private final String mSource;
    private String mOriginalUrl;
    private String mName;
    private String mType;
    private String mToken;
    private String mChannelId;
    private String mAlbumId;
    private String mVideoId;
    private String mLiveId;
    private String mStation;
    private String mAdDuration;
    private String mOther;
    /**
     * Stays "http" unless setProtocolType is called, which also accepts null.
     */
    private String mProtocolType = "http";
    private boolean mNeedEncrypt;
    private boolean mSpliced;
    private boolean mNeedOverLoadProtect;
    private boolean mNeedTransfer;
    /**
     * An int count of milliseconds, so the largest start position is about 24.8 days.
     */
    private int mPlayPosition;
    /**
     * Null until the library assigns it.
     */
    private String mTaskId;

    public MediaSource(String source) {
        mSource = source;
    }

    public String getSource() {
        return mSource;
    }

    /**
     * The URL before the app rewrote it into the source; when set, the library resolves and
     * reports this one.
     */
    public String getOriginalUrl() {
        return mOriginalUrl;
    }

    public void setOriginalUrl(String originalUrl) {
        mOriginalUrl = originalUrl;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * "vod" or "liv".
     */
    public String getType() {
        return mType;
    }

    public void setType(String type) {
        // No check is made, so values other than "vod" or "liv" are stored as given.
        mType = type;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    /**
     * Reads the mChannelId field, under the accessor names as they stand.
     */
    public String getChannleId() {
        return mChannelId;
    }

    public void setChannleId(String channelId) {
        mChannelId = channelId;
    }

    public String getAlbumId() {
        return mAlbumId;
    }

    public void setAlbumId(String albumId) {
        mAlbumId = albumId;
    }

    public String getVideoId() {
        return mVideoId;
    }

    public void setVideoId(String videoId) {
        mVideoId = videoId;
    }

    public String getLiveId() {
        return mLiveId;
    }

    public void setLiveId(String liveId) {
        mLiveId = liveId;
    }

    public String getStation() {
        return mStation;
    }

    public void setStation(String station) {
        mStation = station;
    }

    public String getAdDuration() {
        return mAdDuration;
    }

    public void setAdDuration(String adDuration) {
        mAdDuration = adDuration;
    }

    /**
     * Extra "k=v" parameters for the local channel URLs, e.g. "direct=1".
     */
    public String getOther() {
        return mOther;
    }

    public void setOther(String other) {
        mOther = other;
    }

    /**
     * "http" (the default) or "rtsp".
     */
    public String getProtocolType() {
        return mProtocolType;
    }

    public void setProtocolType(String protocolType) {
        mProtocolType = protocolType;
    }

    /**
     * Whether the URL goes through LinkShell.
     */
    public boolean needEncrypt() {
        return mNeedEncrypt;
    }

    public void setNeedEncrypt(boolean needEncrypt) {
        mNeedEncrypt = needEncrypt;
    }

    public boolean isSpliced() {
        return mSpliced;
    }

    public void setSpliced(boolean spliced) {
        mSpliced = spliced;
    }

    public boolean needOverLoadProtect() {
        return mNeedOverLoadProtect;
    }

    public void setNeedOverLoadProtect(boolean needOverLoadProtect) {
        mNeedOverLoadProtect = needOverLoadProtect;
    }

    /**
     * Whether the source plays through the local CDE channel.
     */
    public boolean needTransfer() {
        return mNeedTransfer;
    }

    public void setNeedTransfer(boolean needTransfer) {
        // ExampleActivity sets this from its "transfer" extra.
        mNeedTransfer = needTransfer;
    }

    /**
     * Start position in ms.
     */
    public int getPlayPosition() {
        return mPlayPosition;
    }

    public void setPlayPosition(int playPosition) {
        mPlayPosition = playPosition;
    }

    public String getTaskId() {
        return mTaskId;
    }

    public void setTaskId(String taskId) {
        mTaskId = taskId;
    }

    @Override
    public String toString() {
        // The token, the channel, album, video and live ids, the station and the ad duration are
        // left out of this text.
        return "MediaSource{source=" + mSource + ", originalUrl=" + mOriginalUrl + ", name=" + mName
                + ", type=" + mType + ", other=" + mOther + ", protocolType=" + mProtocolType
                + ", needEncrypt=" + mNeedEncrypt + ", spliced=" + mSpliced + ", needOverLoadProtect="
                + mNeedOverLoadProtect + ", needTransfer=" + mNeedTransfer + ", playPosition="
                + mPlayPosition + ", taskId=" + mTaskId + "}";
    }
}
