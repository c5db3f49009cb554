/*
 * Keeps a cached network type and offers network identity and plain HTTP helpers. detectNetwork
 * maps the active connection, or a missing ACCESS_NETWORK_STATE grant, to one of the NETWORK_TYPE
 * codes in a volatile field. Every other type getter only reads that field and never asks the
 * system, so until detectNetwork has run they all report NONE. getIP and the MAC getters walk the
 * network interfaces and return "" on any failure. The byte pool backs
 * PoolingByteArrayOutputStream, so growing buffers are reused instead of being allocated each
 * time.
 */
package com.braroto.cmf.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Network state and plain HTTP helpers. detectNetwork(Context) reads the connectivity state once;
 * the getters without a context answer from that reading.
 */
public final class NetworkUtils {

    /**
     * These codes are stored in sNetworkType. getNetworkName turns each into a short name and
     * reads any other value as "none".
     */
    public static final int NETWORK_TYPE_NONE = 0;
    public static final int NETWORK_TYPE_WIFI = 1;
    public static final int NETWORK_TYPE_MOBILE = 2;
    public static final int NETWORK_TYPE_ETHERNET = 3;
    public static final int NETWORK_TYPE_UNKNOWN = 4;
    public static final int NETWORK_TYPE_NO_PERMISSION = 5;

    /**
     * Shared by all users. No buffer above 64 * 1024 = 65536 bytes is kept, and the pooled total
     * never exceeds that either.
     */
    public static final ByteArrayPool sByteArrayPool = new ByteArrayPool(64 * 1024);

    /**
     * Volatile, so a value that detectNetwork writes on one thread is seen by the getters on other
     * threads without locking.
     */
    private static volatile int sNetworkType = NETWORK_TYPE_NONE;

    private NetworkUtils() {
    }

    public static void detectNetwork(Context context) {
        // Checked first, so a missing grant gets its own code and the system service is never
        // asked.
        if (PermissionsChecker.lacksPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
            sNetworkType = NETWORK_TYPE_NO_PERMISSION;
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A missing manager, no active network, or a network that is not yet connected all give
        // NONE, so hasNetwork stays false while a connection comes up.
        if (info == null || !info.isConnected()) {
            sNetworkType = NETWORK_TYPE_NONE;
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            sNetworkType = NETWORK_TYPE_WIFI;
        } else if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
            sNetworkType = NETWORK_TYPE_ETHERNET;
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            sNetworkType = NETWORK_TYPE_MOBILE;
        } else {
            // Any other connected transport, such as Bluetooth or VPN, lands here and still counts
            // for hasNetwork.
            sNetworkType = NETWORK_TYPE_UNKNOWN;
        }
    }

    public static int getNetworkType() {
        return sNetworkType;
    }

    public static String getNetworkName() {
        switch (sNetworkType) {
            case NETWORK_TYPE_WIFI:
                return "wifi";
            case NETWORK_TYPE_MOBILE:
                return "mobile";
            case NETWORK_TYPE_ETHERNET:
                return "ethernet";
            case NETWORK_TYPE_UNKNOWN:
                return "unknown";
            case NETWORK_TYPE_NO_PERMISSION:
                return "nopermission";
            default:
                return "none";
        }
    }

    public static boolean isMobileNetwork() {
        return sNetworkType == NETWORK_TYPE_MOBILE;
    }

    public static boolean isEthernetNetwork() {
        return sNetworkType == NETWORK_TYPE_ETHERNET;
    }

    public static boolean unknownNetwork() {
        return sNetworkType == NETWORK_TYPE_UNKNOWN;
    }

    public static boolean noPermissionNetwork() {
        return sNetworkType == NETWORK_TYPE_NO_PERMISSION;
    }

    /**
     * Connected, or unknown because the state cannot be read for lack of permission.
     */
    public static boolean hasNetwork() {
        // Only NONE counts as no network, so UNKNOWN and NO_PERMISSION both answer true.
        return sNetworkType != NETWORK_TYPE_NONE;
    }

    /**
     * No network: reports are not sent then.
     */
    public static boolean abnormalNetwork() {
        return !hasNetwork();
    }

    /**
     * The first IPv4 address of an interface that is up and not loopback, or "".
     */
    public static String getIP() {
        try {
            // Interfaces and their addresses are scanned in the order the system lists them. IPv6
            // addresses are passed over, and the first IPv4 address ends the search.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Logger.w(e.toString());
        }
        return "";
    }

    public static String getEthMac() {
        return getEthMac(":");
    }

    public static String getEthMac(String separator) {
        return getMac("eth0", separator);
    }

    public static String getWlanMac() {
        return getWlanMac(":");
    }

    public static String getWlanMac(String separator) {
        return getMac("wlan0", separator);
    }

    /**
     * A missing interface, a missing hardware address or any exception gives "".
     */
    private static String getMac(String interfaceName, String separator) {
        try {
            NetworkInterface ni = NetworkInterface.getByName(interfaceName);
            byte[] address = ni == null ? null : ni.getHardwareAddress();
            if (address != null) {
                StringBuilder builder = new StringBuilder();
                for (byte b : address) {
                    if (builder.length() > 0) {
                        builder.append(separator);
                    }
                    // Each byte is masked to 0..255 and written as two lower-case hex digits, so
                    // -1 becomes "ff". A six-byte address with ":" gives 17 characters.
                    builder.append(String.format("%02x", b & 0xff));
                }
                return builder.toString();
            }
        } catch (Exception e) {
            Logger.w(e.toString());
        }
        return "";
    }

    /**
     * Opens a GET connection; the timeouts are in seconds.
     */
    public static HttpURLConnection getHttpURLConnection(String url, int connectTimeout, int readTimeout)
            throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Seconds become milliseconds, and 0 keeps HttpURLConnection's meaning of no timeout.
        conn.setConnectTimeout(connectTimeout * 1000);
        conn.setReadTimeout(readTimeout * 1000);
        conn.setRequestMethod("GET");
        return conn;
    }

    /**
     * A blocking GET. connectTimeout and readTimeout are in seconds; maxReadTime limits, in
     * seconds, the time spent reading the body (0: no limit). Returns the body when readBody is
     * set, else "" once the server answered 200; null on any failure or another status.
     */
    public static String doHttpGet(String url, boolean readBody, int connectTimeout, int readTimeout,
            int maxReadTime) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = getHttpURLConnection(url, connectTimeout, readTimeout);
            // getResponseCode sends the request. Any status other than 200, other 2xx codes
            // included, gives null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            if (!readBody) {
                return "";
            }
            in = conn.getInputStream();
            // The product is taken as a long so that a large maxReadTime cannot overflow an int; 5
            // gives a deadline 5000 ms from now. Long.MAX_VALUE means the check below never fires.
            long deadline = maxReadTime > 0 ? System.currentTimeMillis() + maxReadTime * 1000L : Long.MAX_VALUE;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                // The deadline is checked only after a read returns. A single blocked read is
                // therefore limited by readTimeout and not by maxReadTime, and on a timeout the
                // part already read is thrown away.
                if (System.currentTimeMillis() > deadline) {
                    Logger.w("read body of %s timed out", url);
                    return null;
                }
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Logger.w("http get %s failed. %s", url, e.toString());
            return null;
        } finally {
            // Runs on every return path, the early ones too, so the stream and the connection are
            // always released.
            IOUtils.closeSilently(in);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Keeps returned buffers for reuse, up to a total size.
     */
    public static class ByteArrayPool {
        private final List<byte[]> mBuffers = new ArrayList<byte[]>();
        private final int mSizeLimit;
        /**
         * The sum of the lengths of the buffers held now; after each returnBuf it is no greater
         * than mSizeLimit.
         */
        private int mCurrentSize;

        public ByteArrayPool(int sizeLimit) {
            mSizeLimit = sizeLimit;
        }

        /**
         * First fit, not best fit: the first free buffer at least len long is handed out, so it
         * may be longer than asked. Only when none fits is a new array made, and that one is not
         * counted until it is returned.
         */
        public synchronized byte[] getBuf(int len) {
            for (int i = 0; i < mBuffers.size(); i++) {
                byte[] buf = mBuffers.get(i);
                if (buf.length >= len) {
                    mCurrentSize -= buf.length;
                    mBuffers.remove(i);
                    return buf;
                }
            }
            return new byte[len];
        }

        public synchronized void returnBuf(byte[] buf) {
            // A buffer longer than the whole limit could never be kept, so it is left to the
            // garbage collector.
            if (buf == null || buf.length > mSizeLimit) {
                return;
            }
            mBuffers.add(buf);
            mCurrentSize += buf.length;
            // The oldest buffers go first until the total fits. With a limit of 65536 and 32768 +
            // 16384 held, returning 32768 makes 81920, so the first 32768 is dropped, leaving
            // 49152.
            while (mCurrentSize > mSizeLimit) {
                mCurrentSize -= mBuffers.remove(0).length;
            }
        }
    }

    /**
     * A ByteArrayOutputStream whose growing buffer comes from, and goes back to, a pool.
     */
    public static class PoolingByteArrayOutputStream extends ByteArrayOutputStream {
        private final ByteArrayPool mPool;

        public PoolingByteArrayOutputStream(ByteArrayPool pool) {
            mPool = pool;
            // Replaces the array made by the superclass constructor with a pooled one of at least
            // 256 bytes.
            buf = mPool.getBuf(256);
        }

        @Override
        public synchronized void write(byte[] buffer, int offset, int len) {
            // Growing here first means super.write always finds room and never makes an array of
            // its own outside the pool.
            ensureCapacity(count + len);
            super.write(buffer, offset, len);
        }

        @Override
        public synchronized void write(int oneByte) {
            ensureCapacity(count + 1);
            super.write(oneByte);
        }

        @Override
        public void close() throws IOException {
            // The data goes back to the pool with the array, so the content must be taken out
            // before close. Later writes grow again from an empty array through ensureCapacity.
            mPool.returnBuf(buf);
            buf = new byte[0];
            super.close();
        }

        private void ensureCapacity(int size) {
            if (size > buf.length) {
                // Growth at least doubles. With 256 bytes, count 200 and a write of 100, size is
                // 300, and max(300, 512) = 512 is asked for. Only the first count bytes are copied
                // before the old array goes back to the pool.
                byte[] newBuf = mPool.getBuf(Math.max(size, buf.length * 2));
                System.arraycopy(buf, 0, newBuf, 0, count);
                mPool.returnBuf(buf);
                buf = newBuf;
            }
        }
    }
}
