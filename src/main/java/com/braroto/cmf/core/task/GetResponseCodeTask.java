/*
 * Opens a connection to a URL off the main thread, records its HTTP status and posts that status
 * to the caller's callback on the main looper. The connection is always disconnected before the
 * post.
 */
package com.braroto.cmf.core.task;

import android.os.Handler;
import android.os.Looper;

import com.braroto.cmf.core.common.SilentTask;
import com.braroto.cmf.utils.IOUtils;
import com.braroto.cmf.utils.NetworkUtils;

import java.net.HttpURLConnection;

/**
 * GETs the URL and delivers its HTTP status to the callback on the main thread; a failed request
 * delivers -1.
 */
public class GetResponseCodeTask extends SilentTask {

    public interface ResponseCodeCallback {
        void onGetResponseCode(int responseCode);
    }

    private final String mUrl;
    private final ResponseCodeCallback mCallback;

    public GetResponseCodeTask(String url, ResponseCodeCallback callback) {
        mUrl = url;
        mCallback = callback;
    }

    @Override
    public void runInBackground() {
        // The default of -1 is what the callback sees when no status could be read.
        int code = -1;
        HttpURLConnection conn = null;
        try {
            conn = NetworkUtils.getHttpURLConnection(mUrl, 5, 5);
            code = conn.getResponseCode();
            // HttpURLConnection throws from getInputStream for statuses of 400 and above, so those
            // use getErrorStream. The matching stream is opened and closed at once without reading
            // the body.
            IOUtils.closeSilently(code < 400 ? conn.getInputStream() : conn.getErrorStream());
        } catch (Exception e) {
            // A failure after the status was read, such as opening the body stream, also ends as
            // -1, replacing the status already read.
            code = -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // The status is copied into a final local so the anonymous Runnable can capture it.
        final int responseCode = code;
        if (mCallback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onGetResponseCode(responseCode);
                }
            });
        }
    }
}
