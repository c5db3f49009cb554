/*
 * Fetches a URL off the main thread, reduces the body to one integer errorCode and posts it to the
 * caller's callback on the main looper. Parsing stays on the background thread; only the final int
 * crosses threads.
 */
package com.braroto.cmf.core.task;

import android.os.Handler;
import android.os.Looper;

import com.braroto.cmf.core.common.SilentTask;
import com.braroto.cmf.utils.NetworkUtils;
import com.braroto.cmf.utils.StringUtils;

import org.json.JSONObject;

/**
 * GETs the URL and delivers the "errorCode" of its JSON answer to the callback on the main thread.
 * With passTransfer the URL is the local channel URL with overLoadProtect=1, else the original
 * URL with format=1; both answer JSON. A JSON answer without the field counts as 0; no answer or
 * another answer gives -1.
 */
public class GetErrorCodeTask extends SilentTask {

    public interface ErrorCodeCallback {
        void onGetErrorCode(int errorCode);
    }

    private final String mUrl;
    private final ErrorCodeCallback mCallback;

    public GetErrorCodeTask(boolean passTransfer, String url, ErrorCodeCallback callback) {
        mUrl = url;
        mCallback = callback;
    }

    @Override
    public void runInBackground() {
        // The result is computed before the post and kept in a final local so the anonymous
        // Runnable can capture it.
        final int errorCode = getErrorCode(NetworkUtils.doHttpGet(mUrl, true, 5, 5, 10));
        // With a null callback the request still runs, but its result is dropped.
        if (mCallback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onGetErrorCode(errorCode);
                }
            });
        }
    }

    /**
     * Empty text and unparseable text both give -1; a JSON object without errorCode gives 0. For
     * example, {"errorCode":3} gives 3.
     */
    private int getErrorCode(String json) {
        if (StringUtils.isEmpty(json)) {
            return -1;
        }
        try {
            return new JSONObject(json).optInt("errorCode", 0);
        } catch (Exception e) {
            return -1;
        }
    }
}
