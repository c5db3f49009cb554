/*
 * Stand-in for the media library maker's servers (scheduler, media store, player policy,
 * statistics reports, plugin upgrade check + download, support service number), for runs and
 * tests on this machine only. It binds 127.0.0.1 and needs nothing but JDK 17.
 *
 * Start it as a single-file program from /work/main:
 *   java stubs/server/StandInServer.java --port 8090 --media DIR --policy FILE --apks DIR \
 *        --reports FILE [--geo TEXT] [--buss TEXT] [--service-number TEXT] [--uptype N]
 * (--port 0 picks a free port). It prints "StandInServer listening on 127.0.0.1:<port>" when
 * ready and runs until killed. Tests can call StandInServer.start(...) and stop() instead.
 *
 * Endpoints: /g3/<name>, /media/<name>, /cmf/policy, /report/<kind>, /upgrade/check,
 * /upgrade/download/<file>, /support. Missing folders or files give 404 or empty answers.
 * The reports file gets "<kind> <query>" for each report, and also "policy <query>" and
 * "upgrade <query>" for each policy and upgrade check request. An upgrade's MD5 is computed from
 * its file, unless a file "<version>.apk.md5" beside it holds the one to announce.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routes every path through one handler on a loopback HttpServer with an eight-thread daemon pool,
 * dispatching by path prefix to scheduler answers, file downloads, report logging, upgrade checks
 * and the support number. The scheduler route returns JSON holding a /media location when
 * format=1, and otherwise redirects there, keeping every query parameter except format and expect.
 * Files are served only after their canonical path is confirmed to stay inside the configured
 * folder, with HEAD and single byte-range support. Reports append lines to one file under a shared
 * lock, and the volatile geo, buss, service number and uptype values can be changed after start
 * while requests run.
 */
public class StandInServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static final Pattern DIGITS = Pattern.compile("^\\d{1,18}");

    private final HttpServer server;
    private final ExecutorService executor;
    private final File mediaDir;
    private final File policyFile;
    private final File apksDir;
    private final File reportsFile;
    private final Object reportLock = new Object();
    private volatile String geo = "CN.LOCAL";
    private volatile String buss = "qos=3";
    private volatile String serviceNumber = "4000000000";
    private volatile int uptype = 0;

    private StandInServer(int port, File mediaDir, File policyFile, File apksDir, File reportsFile)
            throws IOException {
        this.mediaDir = mediaDir;
        this.policyFile = policyFile;
        this.apksDir = apksDir;
        this.reportsFile = reportsFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stand-in-http");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static StandInServer start(int port, File mediaDir, File policyFile, File apksDir,
            File reportsFile) throws IOException {
        StandInServer s = new StandInServer(port, mediaDir, policyFile, apksDir, reportsFile);
        s.server.start();
        return s;
    }

    public void setGeo(String geo) { this.geo = geo; }
    public void setBuss(String buss) { this.buss = buss; }
    public void setServiceNumber(String serviceNumber) { this.serviceNumber = serviceNumber; }
    public void setUptype(int uptype) { this.uptype = uptype; }
    public int getPort() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = 8090;
        File media = null, policy = null, apks = null, reports = null;
        String geo = null, buss = null, number = null;
        int uptype = 0;
        for (int i = 0; i + 1 < args.length; i += 2) {
            String v = args[i + 1];
            switch (args[i]) {
                case "--port": port = Integer.parseInt(v); break;
                case "--media": media = new File(v); break;
                case "--policy": policy = new File(v); break;
                case "--apks": apks = new File(v); break;
                case "--reports": reports = new File(v); break;
                case "--geo": geo = v; break;
                case "--buss": buss = v; break;
                case "--service-number": number = v; break;
                case "--uptype": uptype = Integer.parseInt(v); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        StandInServer s = start(port, media, policy, apks, reports);
        if (geo != null) s.setGeo(geo);
        if (buss != null) s.setBuss(buss);
        if (number != null) s.setServiceNumber(number);
        s.setUptype(uptype);
        System.out.println("StandInServer listening on 127.0.0.1:" + s.getPort());
        System.out.flush();
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            if (path.startsWith("/g3/")) {
                scheduler(ex, path.substring(4), query);
            } else if (path.startsWith("/media/")) {
                sendFile(ex, child(mediaDir, path.substring(7)));
            } else if (path.equals("/cmf/policy")) {
                report("policy", query == null ? "" : query);
                if (policyFile != null && policyFile.isFile()) {
                    send(ex, 200, Files.readAllBytes(policyFile.toPath()));
                } else {
                    send(ex, 404, "{}");
                }
            } else if (path.startsWith("/report/")) {
                report(path.substring(8), query == null ? "" : query);
                send(ex, 200, "{}");
            } else if (path.equals("/upgrade/check")) {
                report("upgrade", query == null ? "" : query);
                send(ex, 200, upgradeCheck(param(query, "appversion")));
            } else if (path.startsWith("/upgrade/download/")) {
                sendFile(ex, child(apksDir, path.substring(18)));
            } else if (path.equals("/support")) {
                send(ex, 200, "{\"serviceNumber\":\"" + esc(serviceNumber) + "\"}");
            } else {
                send(ex, 404, "{}");
            }
        } catch (Exception e) {
            // client went away or a file vanished; nothing else to do for a stand-in
        }
    }

    private String base() {
        return "http://127.0.0.1:" + getPort();
    }

    private void scheduler(HttpExchange ex, String name, String query) throws IOException {
        String location = base() + "/media/" + name;
        if ("1".equals(param(query, "format"))) {
            StringBuilder json = new StringBuilder("{\"location\":\"").append(esc(location))
                    .append("\",\"geo\":\"").append(esc(geo))
                    .append("\",\"buss\":\"").append(esc(buss)).append("\",\"errorCode\":0");
            String duration = param(query, "duration");
            if (duration != null && duration.matches("\\d+")) {
                json.append(",\"duration\":").append(duration);
            }
            send(ex, 200, json.append('}').toString());
            return;
        }
        StringBuilder rest = new StringBuilder();
        if (query != null) {
            for (String part : query.split("&")) {
                String key = part.split("=", 2)[0];
                if (part.isEmpty() || key.equals("format") || key.equals("expect")) continue;
                rest.append(rest.length() == 0 ? "?" : "&").append(part);
            }
        }
        ex.getResponseHeaders().set("Location", location + rest);
        send(ex, 302, "");
    }

    private void report(String kind, String query) {
        if (reportsFile == null) return;
        byte[] line = (kind + " " + query + "\n").getBytes(StandardCharsets.UTF_8);
        synchronized (reportLock) {
            File parent = reportsFile.getAbsoluteFile().getParentFile();
            if (parent != null) parent.mkdirs();
            try (FileOutputStream out = new FileOutputStream(reportsFile, true)) {
                out.write(line);
                out.flush();
            } catch (IOException e) {
                // an unwritable reports file still gets the usual answer
            }
        }
    }

    private String upgradeCheck(String appVersion) throws Exception {
        String best = null;
        File[] files = apksDir == null ? null : apksDir.listFiles();
        if (files != null) {
            for (File f : files) {
                String n = f.getName();
                if (f.isFile() && n.endsWith(".apk") && n.length() > 4) {
                    String v = n.substring(0, n.length() - 4);
                    if (best == null || compareVersions(v, best) > 0) best = v;
                }
            }
        }
        boolean noAppVersion = appVersion == null || appVersion.isEmpty() || appVersion.equals("null");
        if (best == null || (!noAppVersion && compareVersions(best, appVersion) <= 0)) {
            return "{\"code\":\"A000000\",\"data\":{\"upgrade\":0}}";
        }
        String file = best + ".apk";
        return "{\"code\":\"A000000\",\"data\":{\"upgrade\":1,\"version\":\"" + esc(best)
                + "\",\"uptype\":" + uptype + ",\"upurl\":\"" + esc(base() + "/upgrade/download/" + file)
                + "\",\"filemd5\":\"" + md5(new File(apksDir, file)) + "\"}}";
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? number(x[i]) : 0, q = i < y.length ? number(y[i]) : 0;
            if (p != q) return p < q ? -1 : 1;
        }
        return 0;
    }

    private static long number(String part) {
        Matcher m = DIGITS.matcher(part.trim());
        return m.find() ? Long.parseLong(m.group()) : 0;
    }

    private static String md5(File f) throws Exception {
        File announced = new File(f.getPath() + ".md5");
        if (announced.isFile()) {
            return new String(Files.readAllBytes(announced.toPath()), StandardCharsets.UTF_8).trim();
        }
        MessageDigest md = MessageDigest.getInstance("MD5");
        try (InputStream in = Files.newInputStream(f.toPath())) {
            byte[] buf = new byte[64 * 1024];
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : md.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** A file inside dir, or null when dir is missing or the name escapes it. */
    private static File child(File dir, String name) throws IOException {
        if (dir == null || name.isEmpty()) return null;
        File f = new File(dir, name).getCanonicalFile();
        return f.getPath().startsWith(dir.getCanonicalPath() + File.separator) ? f : null;
    }

    private void sendFile(HttpExchange ex, File f) throws IOException {
        if (f == null || !f.isFile()) {
            send(ex, 404, "{}");
            return;
        }
        long len = f.length(), from = 0, to = len - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) {            // bytes=-n: the last n bytes
                from = Math.max(0, len - Long.parseLong(m.group(2)));
            } else {
                from = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
            }
            if (from >= len || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                send(ex, 416, "");
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        String type = f.getName().endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                : "application/octet-stream";
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long count = to - from + 1;
        if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", Long.toString(count));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, count == 0 ? -1 : count);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[64 * 1024];
            while (count > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, count));
                if (n < 0) break;
                out.write(buf, 0, n);
                count -= n;
            }
        }
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        if (!body.isEmpty()) ex.getResponseHeaders().set("Content-Type", "application/json");
        send(ex, code, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        if (ex.getRequestMethod().equalsIgnoreCase("HEAD") || body.length == 0) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String param(String rawQuery, String key) {
        if (rawQuery == null) return null;
        for (String part : rawQuery.split("&")) {
            String[] kv = part.split("=", 2);
            if (kv[0].equals(key)) {
                return kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String esc(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : (s == null ? "" : s).toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.toString();
    }
}
