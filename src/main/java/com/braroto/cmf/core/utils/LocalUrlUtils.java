/*
 * Builds URLs that address a local service on 127.0.0.1. Most builders share buildUrl: scheme, the
 * port from setCdePort, a path, the encoded channel URL as the url= value, and then raw extra
 * parameters. getControlUrl and getPlayCacheUrl take their port as an argument and build their own
 * query. All builders are pure string work with no I/O, so they can be called from any thread once
 * the port is set.
 */
package com.braroto.cmf.core.utils;

import com.braroto.cmf.utils.HttpUtils;
import com.braroto.cmf.utils.StringUtils;

/**
 * URLs of the local CDE service on http://127.0.0.1:<port>/. Each channel is addressed by its
 * LinkShell URL, carried as the url= query value; extra "k=v" parameters follow. setCdePort gives
 * the port used by the builders without a port argument.
 */
public final class LocalUrlUtils {

    private static final String LOCAL_HOST = "127.0.0.1";

    /**
     * This field is volatile so a port set on one thread is seen by builders running on others.
     * Before setCdePort runs, the builders use the field's default.
     */
    private static volatile long sCdePort;

    private LocalUrlUtils() {
    }

    public static void setCdePort(long port) {
        sCdePort = port;
    }

    /**
     * The stream of the channel: "stream/1" is the played stream, "stream/silent" the one that only
     * keeps the channel alive.
     */
    public static String getPlayUrl(String linkShellUrl, String params) {
        return buildUrl("http", sCdePort, "play/stream/1", linkShellUrl, params);
    }

    /**
     * Same path as getPlayUrl; only the scheme differs.
     */
    public static String getRtspPlayUrl(String linkShellUrl, String params) {
        return buildUrl("rtsp", sCdePort, "play/stream/1", linkShellUrl, params);
    }

    public static String getStreamSilentUrl(String linkShellUrl, String params) {
        return buildUrl("http", sCdePort, "play/stream/silent", linkShellUrl, params);
    }

    public static String getPlayStopUrl(String linkShellUrl, String params) {
        return buildUrl("http", sCdePort, "play/stop", linkShellUrl, params);
    }

    public static String getPlayPauseUrl(String linkShellUrl, String params) {
        return buildUrl("http", sCdePort, "play/pause", linkShellUrl, params);
    }

    public static String getPlayResumeUrl(String linkShellUrl, String params) {
        return buildUrl("http", sCdePort, "play/resume", linkShellUrl, params);
    }

    /**
     * Stops the silent stream used while pushing.
     */
    public static String getSilentStopUrl(String linkShellUrl, String params) {
        return buildUrl("http", sCdePort, "play/silent/stop", linkShellUrl, params);
    }

    public static String getPlayStateUrl(String linkShellUrl, String params) {
        return buildUrl("http", sCdePort, "state/play", linkShellUrl, params);
    }

    /**
     * The channel's report data; with report set the CDE also sends its own report.
     */
    public static String getReportUrl(String linkShellUrl, boolean report) {
        // The flag maps to the literal pair report=1 or report=0, passed as the extra params.
        return buildUrl("http", sCdePort, "state/report", linkShellUrl, report ? "report=1" : "report=0");
    }

    /**
     * The CDE fetches the service number URL and answers with its JSON.
     */
    public static String getSupportUrl(String serviceNumberUrl) {
        // No extra params are passed, so the query holds only the encoded url= value.
        return buildUrl("http", sCdePort, "support", serviceNumberUrl, null);
    }

    /**
     * path is a control command with its query, e.g. "params?gslb.expect=1".
     */
    public static String getControlUrl(long port, String path) {
        // Neither the port nor path is encoded; path is appended verbatim, query included.
        return "http://" + LOCAL_HOST + ":" + port + "/control/" + path;
    }

    /**
     * Plays the text kept by the CDE under key; ext is its extension, query and suffix are extra
     * parameters.
     */
    public static String getPlayCacheUrl(long port, String key, String ext, String query, String suffix) {
        // key and ext are percent-encoded by HttpUtils, but query and suffix are appended as
        // given. A caller must therefore encode the values inside them.
        StringBuilder builder = new StringBuilder("http://").append(LOCAL_HOST).append(':').append(port)
                .append("/play/cache?key=").append(HttpUtils.getEncodedParam(key));
        if (!StringUtils.isEmpty(ext)) {
            builder.append("&ext=").append(HttpUtils.getEncodedParam(ext));
        }
        // query comes before suffix; each gets its own '&' unless it already starts with one.
        appendParams(builder, query);
        appendParams(builder, suffix);
        return builder.toString();
    }

    private static String buildUrl(String scheme, long port, String path, String url, String params) {
        StringBuilder builder = new StringBuilder(scheme).append("://").append(LOCAL_HOST).append(':')
                .append(port).append('/').append(path).append("?url=")
                .append(url == null ? "" : HttpUtils.getEncodedParam(url));
        appendParams(builder, params);
        return builder.toString();
    }

    private static void appendParams(StringBuilder builder, String params) {
        if (!StringUtils.isEmpty(params)) {
            // A leading '&' is kept and none is added, so "&a=1" and "a=1" both produce one
            // separator; empty params add nothing.
            builder.append(params.startsWith("&") ? "" : "&").append(params);
        }
    }
}
