/*
 * Stand-in for the CDE engine (the local streaming proxy/cache that normally runs inside the app).
 *
 * It runs a small HTTP server on 127.0.0.1:<port> and answers the local CDE URLs the library builds:
 * a play request resolves the "LinkShell URL" (url= parameter) through the scheduler into a media URL
 * and relays the media bytes to the player, counting them into a per-channel record (the silent
 * stream and an overload check only create the channel); other paths
 * report channel state, stop/pause/resume channels, proxy the support-number request, record control
 * parameters (each control answer lists them) and serve text stored with setKeyDataCache. There is
 * no real caching and no P2P.
 */
package com.letv.pp.service;

import android.content.Context;

import com.braroto.cmf.utils.Logger;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoHTTPD;

/**
 * Imitates the engine's Java entry point with a NanoHTTPD server on the loopback address, and
 * every request goes through handle, which routes by path. The constructor takes the port from the
 * port or http_port entry of an &-separated, URL-decoded parameter string, and falls back to 0 if
 * neither is present or the value does not parse. startService starts the server only when none is
 * running; if the start fails, mServer stays null, so a later call can try again. Channels stay in
 * mChannels from the first play request until a stop path or stopService runs. Setting a channel's
 * closed flag makes its CountingStream report end of stream. The getState methods read the same
 * per-channel counters and return -1 for an unknown key.
 */
public class LeService {

    private static final String TAG = "LeService";
    private static final String VERSION = "standin-1.0.0";
    private static final int TIMEOUT_MS = 5000;
    private static final String MIME_JSON = "application/json";
    private static final String MIME_M3U8 = "application/vnd.apple.mpegurl";

    private static final NanoHTTPD.Response.IStatus BAD_GATEWAY = new NanoHTTPD.Response.IStatus() {
        @Override
        public String getDescription() {
            return "502 Bad Gateway";
        }

        @Override
        public int getRequestStatus() {
            return 502;
        }
    };
    private static final Pattern FORMAT = Pattern.compile("([?&])format=[^&#]*");

    private final int mPort;
    private final String mModuleId = UUID.randomUUID().toString().replace("-", "");
    private final ConcurrentHashMap<String, Channel> mChannels = new ConcurrentHashMap<String, Channel>();
    private final Map<String, String> mCache = new ConcurrentHashMap<String, String>();
    private final Map<String, String> mControlParams = new ConcurrentHashMap<String, String>();
    private volatile Server mServer;

    /** One playback channel, keyed by the LinkShell URL. */
    private static class Channel {
        final String mediaUrl;
        final String geo;
        final String buss;
        final long durationMs;
        final long createdAt = System.currentTimeMillis();
        final AtomicLong relayed = new AtomicLong();
        volatile long totalBytes;
        volatile String group = "";
        volatile double seekPosition;
        volatile String status = "running";
        volatile boolean closed;
        private long curSecond;
        private long curSecondBytes;
        private long lastSecondBytes;

        Channel(String key, String mediaUrl, String geo, String buss, long durationMs) {
            this.mediaUrl = mediaUrl;
            this.geo = geo;
            this.buss = buss;
            this.durationMs = durationMs;
        }

        synchronized void count(long n) {
            relayed.addAndGet(n);
            long sec = System.currentTimeMillis() / 1000;
            if (sec != curSecond) {
                lastSecondBytes = sec == curSecond + 1 ? curSecondBytes : 0;
                curSecond = sec;
                curSecondBytes = 0;
            }
            curSecondBytes += n;
        }

        /** Bytes relayed during the last full second. */
        synchronized long lastSpeed() {
            long sec = System.currentTimeMillis() / 1000;
            if (sec == curSecond) {
                return lastSecondBytes;
            }
            return sec == curSecond + 1 ? curSecondBytes : 0;
        }

        long averageRate() {
            long elapsed = Math.max(1, System.currentTimeMillis() - createdAt);
            return relayed.get() * 1000 / elapsed;
        }

        double percent() {
            long total = totalBytes;
            return total > 0 ? Math.min(100.0, relayed.get() * 100.0 / total) : 0;
        }

        String qos() {
            if (buss != null) {
                for (String item : buss.split(",")) {
                    int eq = item.indexOf('=');
                    if (item.contains("qos") && eq >= 0) {
                        return item.substring(eq + 1);
                    }
                }
            }
            return "";
        }
    }

    /** Counts the relayed bytes into the channel; ends early once the channel is closed. */
    private static class CountingStream extends FilterInputStream {
        private final Channel mChannel;
        private final HttpURLConnection mConnection;

        CountingStream(InputStream in, Channel channel, HttpURLConnection connection) {
            super(in);
            mChannel = channel;
            mConnection = connection;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (mChannel.closed) {
                return -1;
            }
            int n = super.read(b, off, len);
            if (n > 0) {
                mChannel.count(n);
            }
            return n;
        }

        @Override
        public void close() throws IOException {
            try {
                super.close();
            } finally {
                mConnection.disconnect();
            }
        }
    }

    private class Server extends NanoHTTPD {
        Server(int port) {
            super("127.0.0.1", port);
        }

        @Override
        protected boolean useGzipWhenAccepted(Response r) {
            return false;
        }

        @Override
        public Response serve(IHTTPSession session) {
            try {
                return handle(session);
            } catch (Throwable t) {
                Logger.e(TAG, "serve. " + session.getUri() + " " + t);
                return json(Response.Status.INTERNAL_ERROR, "{\"errorCode\":-1}");
            }
        }
    }

    public LeService(Context context, String params) {
        Map<String, String> map = parseParams(params);
        String port = map.get("port");
        if (port == null || port.length() == 0) {
            port = map.get("http_port");
        }
        int value = 0;
        try {
            value = port == null ? 0 : Integer.parseInt(port.trim());
        } catch (NumberFormatException e) {
            Logger.w(TAG, "LeService. bad port " + port);
        }
        mPort = value;
        Logger.i(TAG, "LeService. created with port(%s)", mPort);
    }

    public synchronized void startService() {
        if (mServer != null) {
            return;
        }
        Server server = new Server(mPort);
        try {
            server.start(TIMEOUT_MS, true);
        } catch (IOException e) {
            Logger.e(TAG, "startService. " + e);
            return;
        }
        mServer = server;
        Logger.i(TAG, "startService. listening on 127.0.0.1:%s", server.getListeningPort());
    }

    public synchronized void stopService() {
        if (mServer != null) {
            mServer.stop();
            mServer = null;
        }
        for (Channel channel : mChannels.values()) {
            channel.closed = true;
        }
        mChannels.clear();
        Logger.i(TAG, "stopService. stopped");
    }

    public long getServerPort() {
        Server server = mServer;
        return server != null && server.isAlive() ? server.getListeningPort() : 0;
    }

    public String getVersionString() {
        return VERSION;
    }

    public void notifyNetworkChanged() {
        Logger.i(TAG, "notifyNetworkChanged. channels(%s)", mChannels.size());
    }

    public boolean setKeyDataCache(String key, String data) {
        if (key == null || data == null) {
            return false;
        }
        mCache.put(key, data);
        return true;
    }

    public long getStateLastReceiveSpeed(String key) {
        Channel c = channel(key);
        return c == null ? -1 : c.lastSpeed();
    }

    public long getStateUrgentReceiveSpeed(String key) {
        return getStateLastReceiveSpeed(key);
    }

    public long getStateTotalDuration(String key) {
        Channel c = channel(key);
        return c == null ? -1 : c.durationMs;
    }

    public long getStateDownloadedDuration(String key) {
        Channel c = channel(key);
        return c == null ? -1 : (long) (c.durationMs * c.percent() / 100.0);
    }

    public double getStateDownloadedPercent(String key) {
        Channel c = channel(key);
        return c == null ? -1 : c.percent();
    }

    public void setChannelSeekPosition(String key, double seconds) {
        Channel c = channel(key);
        if (c != null) {
            c.seekPosition = seconds;
        }
    }

    private Channel channel(String key) {
        return key == null ? null : mChannels.get(key);
    }

    // ---------------------------------------------------------------- serving

    private NanoHTTPD.Response handle(NanoHTTPD.IHTTPSession session) throws Exception {
        String path = session.getUri();
        Map<String, String> params = new HashMap<String, String>();
        for (Map.Entry<String, List<String>> e : session.getParameters().entrySet()) {
            if (!e.getValue().isEmpty()) {
                params.put(e.getKey(), e.getValue().get(0));
            }
        }
        String key = params.get("url");
        Channel c = channel(key);
        Logger.i(TAG, "handle. %s %s", path, key);

        if (path.startsWith("/play/stream/")) {
            return play(session, params, key);
        } else if (path.equals("/play/stop") || path.equals("/play/silent/stop")) {
            Channel removed = key == null ? null : mChannels.remove(key);
            if (removed != null) {
                removed.closed = true;
            }
            return ok();
        } else if (path.equals("/play/pause") || path.equals("/play/resume")) {
            if (c == null) {
                return notFound();
            }
            c.status = path.endsWith("pause") ? "paused" : "running";
            return ok();
        } else if (path.equals("/state/play")) {
            if (c == null) {
                return notFound();
            }
            JSONObject resource = new JSONObject().put("download_rate", c.averageRate())
                    .put("downloaded_bytes", c.relayed.get()).put("total_bytes", c.totalBytes);
            JSONObject state = new JSONObject().put("status", c.status).put("resource", resource)
                    .put("seek_position", c.seekPosition);
            return json(NanoHTTPD.Response.Status.OK, new JSONObject().put("errorCode", 0).put("state", state).toString());
        } else if (path.equals("/state/report")) {
            return c == null ? notFound() : json(NanoHTTPD.Response.Status.OK, report(c));
        } else if (path.equals("/support")) {
            try {
                return json(NanoHTTPD.Response.Status.OK, fetchText(params.get("url")));
            } catch (Exception e) {
                Logger.w(TAG, "support. " + e);
                return json(BAD_GATEWAY, "{\"errorCode\":-1}");
            }
        } else if (path.startsWith("/control/")) {
            mControlParams.putAll(params);
            Logger.i(TAG, "control. %s %s", path, params);
            return json(NanoHTTPD.Response.Status.OK, new JSONObject().put("errorCode", 0)
                    .put("params", new JSONObject(mControlParams)).toString());
        } else if (path.equals("/play/cache")) {
            String text = params.get("key") == null ? null : mCache.get(params.get("key"));
            return text == null ? notFound() : NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, MIME_M3U8, text);
        }
        return notFound();
    }

    private NanoHTTPD.Response play(NanoHTTPD.IHTTPSession session, Map<String, String> params, String key) throws Exception {
        if (key == null || key.length() == 0) {
            return json(NanoHTTPD.Response.Status.BAD_REQUEST, "{\"errorCode\":-1}");
        }
        Channel c = mChannels.get(key);
        if (c == null) {
            try {
                c = resolve(key);
            } catch (Exception e) {
                Logger.w(TAG, "play. resolve failed " + e);
                return json(BAD_GATEWAY, "{\"errorCode\":-1}");
            }
            Channel existing = mChannels.putIfAbsent(key, c);
            if (existing != null) {
                c = existing;
            }
        }
        if (params.containsKey("group")) {
            c.group = params.get("group");
        }
        if (params.containsKey("playpos")) {
            try {
                c.seekPosition = Double.parseDouble(params.get("playpos"));
            } catch (NumberFormatException ignored) {
                // keep the previous position
            }
        }
        if ("1".equals(params.get("overLoadProtect"))) {
            return ok();
        }
        // The silent stream only keeps the channel alive.
        if (session.getUri().equals("/play/stream/silent")) {
            return json(NanoHTTPD.Response.Status.OK, "{}");
        }

        HttpURLConnection conn = open(c.mediaUrl);
        int code = conn.getResponseCode();
        if (code >= 400) {
            conn.disconnect();
            NanoHTTPD.Response.Status status = NanoHTTPD.Response.Status.lookup(code);
            return json(status != null ? status : BAD_GATEWAY, "{\"errorCode\":-1}");
        }
        long length = conn.getContentLength();
        if (length >= 0) {
            c.totalBytes = length;
        }
        String mime = conn.getContentType() != null ? conn.getContentType() : "application/octet-stream";
        InputStream in = new CountingStream(conn.getInputStream(), c, conn);
        NanoHTTPD.Response response = length >= 0
                ? NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, mime, in, length)
                : NanoHTTPD.newChunkedResponse(NanoHTTPD.Response.Status.OK, mime, in);
        // One relay per connection, so a relay cut short by stop ends at once for the client.
        response.closeConnection(true);
        return response;
    }

    /** Asks the scheduler (format=1) where the media is; a non-JSON answer means LS is the media. */
    private Channel resolve(String ls) throws IOException {
        String url;
        if (FORMAT.matcher(ls).find()) {
            url = FORMAT.matcher(ls).replaceAll("$1format=1");
        } else {
            url = ls + (ls.contains("?") ? "&" : "?") + "format=1";
        }
        HttpURLConnection conn = open(url);
        try {
            int code = conn.getResponseCode();
            if (code >= 400) {
                throw new IOException("scheduler answered " + code);
            }
            InputStream in = conn.getInputStream();
            int first;
            do {
                first = in.read();
            } while (first == ' ' || first == '\n' || first == '\r' || first == '\t');
            if (first == '{') {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(first);
                copy(in, out);
                try {
                    JSONObject answer = new JSONObject(out.toString("UTF-8"));
                    String location = answer.optString("location", "");
                    if (location.length() > 0) {
                        Logger.i(TAG, "resolve. %s -> %s", ls, location);
                        return new Channel(ls, location, answer.optString("geo", ""), answer.optString("buss", ""), answer.optLong("duration", 0));
                    }
                } catch (Exception e) {
                    Logger.w(TAG, "resolve. not JSON: " + e);
                }
            }
            Logger.i(TAG, "resolve. %s is the media itself", ls);
            return new Channel(ls, ls, "", "", 0);
        } finally {
            conn.disconnect();
        }
    }

    private String report(Channel c) throws Exception {
        long port = getServerPort();
        String reportUrl = "http://127.0.0.1:" + port + "/report?cdebytes=" + c.relayed.get()
                + "&cderate=" + c.averageRate() + "&cdetotal=" + c.totalBytes
                + "&cdetime=" + (System.currentTimeMillis() - c.createdAt);
        JSONObject context = new JSONObject().put("geo", c.geo).put("qos", c.qos());
        JSONObject channel = new JSONObject().put("reportUrl", reportUrl).put("p2pGroupId", c.group).put("context", context);
        JSONObject env = new JSONObject().put("moduleId", mModuleId).put("p2pEnabled", false);
        return new JSONObject().put("channel", channel).put("enviroment", env).toString();
    }

    // ---------------------------------------------------------------- helpers

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        conn.setInstanceFollowRedirects(true);
        return conn;
    }

    private static String fetchText(String url) throws IOException {
        if (url == null || url.length() == 0) {
            throw new IOException("no url");
        }
        HttpURLConnection conn = open(url);
        try {
            if (conn.getResponseCode() >= 400) {
                throw new IOException("answered " + conn.getResponseCode());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = conn.getInputStream();
            try {
                copy(in, out);
            } finally {
                in.close();
            }
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }

    private static Map<String, String> parseParams(String params) {
        Map<String, String> map = new HashMap<String, String>();
        if (params == null) {
            return map;
        }
        for (String pair : params.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String value = pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (Exception ignored) {
                // keep the raw value
            }
            map.put(pair.substring(0, eq), value);
        }
        return map;
    }

    private static NanoHTTPD.Response json(NanoHTTPD.Response.IStatus status, String body) {
        return NanoHTTPD.newFixedLengthResponse(status, MIME_JSON, body);
    }

    private static NanoHTTPD.Response ok() {
        return json(NanoHTTPD.Response.Status.OK, "{\"errorCode\":0}");
    }

    private static NanoHTTPD.Response notFound() {
        return json(NanoHTTPD.Response.Status.NOT_FOUND, "{\"errorCode\":-1}");
    }
}
