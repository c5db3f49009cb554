/*
 * Fire-and-forget GET run as a background task. The return value of doHttpGet is discarded, so
 * neither the body nor a failure reaches anyone.
 */
package com.braroto.cmf.core.task;

import com.braroto.cmf.core.common.SilentTask;
import com.braroto.cmf.utils.NetworkUtils;

/**
 * Sends one GET to the URL and ignores the answer.
 */
public class BackgroundTask extends SilentTask {

    private final String mUrl;

    public BackgroundTask(String url) {
        mUrl = url;
    }

    @Override
    public void runInBackground() {
        NetworkUtils.doHttpGet(mUrl, false, 5, 5, 0);
    }
}
