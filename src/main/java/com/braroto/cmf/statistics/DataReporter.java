/*
 * Turns a map of report fields into a GET URL under the report host and sends it on one worker
 * thread. The URL is fixed on the caller's thread, and only the network call is queued. The
 * singleton is guarded by the class lock, and close detaches it so the next getInstance builds a
 * fresh reporter with its own thread.
 */
package com.braroto.cmf.statistics;

import com.braroto.cmf.utils.DomainHelper;
import com.braroto.cmf.utils.HttpUtils;
import com.braroto.cmf.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends each report as a GET to the report URL of DomainHelper followed by its kind ("play",
 * "heartbeat", "error" or "action") and the fields as query values (a null value is sent empty).
 * Reports leave on a thread of their own, in the order they were given.
 */
public final class DataReporter {

    private static final String KIND_PLAYER_ACTION = "play";
    private static final String KIND_CMF_HEARTBEAT = "heartbeat";
    private static final String KIND_CMF_ERROR = "error";
    private static final String KIND_CMF_ACTION = "action";

    /**
     * Read and written only under the DataReporter class lock, through the synchronized static
     * methods and the block in close.
     */
    private static DataReporter sInstance;

    /**
     * A single worker thread sends queued reports one at a time in submission order.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private DataReporter() {
    }

    public static synchronized void init() {
        if (sInstance == null) {
            sInstance = new DataReporter();
        }
    }

    public static synchronized DataReporter getInstance() {
        // After close has cleared the instance, this creates a new reporter.
        init();
        return sInstance;
    }

    /**
     * Sends what is queued, then stops; a later getInstance starts a new reporter.
     */
    public void close() {
        synchronized (DataReporter.class) {
            // The instance is cleared only if it is still this reporter, so closing an older
            // reporter leaves a newer one in place.
            if (sInstance == this) {
                sInstance = null;
            }
        }
        // shutdown lets the queued reports run but rejects new tasks. A report on this object
        // after close throws RejectedExecutionException from execute.
        mExecutor.shutdown();
    }

    public void reportPlayerAction(HashMap<String, String> data) {
        report(KIND_PLAYER_ACTION, data);
    }

    public void reportCmfHeartbeat(HashMap<String, String> data) {
        report(KIND_CMF_HEARTBEAT, data);
    }

    public void reportCmfError(HashMap<String, String> data) {
        report(KIND_CMF_ERROR, data);
    }

    public void reportCmfAction(HashMap<String, String> data) {
        report(KIND_CMF_ACTION, data);
    }

    private void report(String kind, Map<String, String> data) {
        // The URL is built here, before queuing, so later changes to the caller's map do not
        // affect what is sent. For example, kind "error" with {err=5} gives <report
        // url>error?err=5. Pairs follow the map's iteration order, which for a HashMap is not
        // insertion order.
        StringBuilder url = new StringBuilder(DomainHelper.getInstance().getReportUrl()).append(kind).append('?');
        boolean first = true;
        for (Map.Entry<String, String> entry : data.entrySet()) {
            // The first flag keeps a separator from following the '?'; an empty map leaves the URL
            // ending in '?'.
            if (!first) {
                url.append('&');
            }
            first = false;
            url.append(HttpUtils.getEncodedParam(entry.getKey())).append('=')
                    .append(entry.getValue() == null ? "" : HttpUtils.getEncodedParam(entry.getValue()));
        }
        final String reportUrl = url.toString();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                NetworkUtils.doHttpGet(reportUrl, false, 5, 5, 0);
            }
        });
    }
}
