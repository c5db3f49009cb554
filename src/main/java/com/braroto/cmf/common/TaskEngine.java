/*
 * A lazily created singleton that wraps a cached thread pool. submit drops null or cancelled
 * tasks. shutdown first detaches this engine from the singleton, then stops its pool, so the next
 * getInstance creates a fresh engine.
 */
package com.braroto.cmf.common;

import com.braroto.cmf.core.common.IEngine;
import com.braroto.cmf.core.common.ITask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs submitted tasks on pooled background threads, never on the caller's thread.
 */
public class TaskEngine implements IEngine {

    private static TaskEngine sInstance;

    /**
     * The cached pool creates threads as needed and reuses idle ones, with no upper limit.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    private TaskEngine() {
    }

    public static synchronized TaskEngine getInstance() {
        if (sInstance == null) {
            sInstance = new TaskEngine();
        }
        return sInstance;
    }

    @Override
    public void submit(ITask task) {
        // Cancellation is checked only here; a task cancelled after submission is still handed to
        // the pool.
        if (task != null && !task.isCanceled()) {
            mExecutor.execute(task);
        }
    }

    /**
     * Lets running tasks finish and refuses new ones; a later getInstance starts a new engine.
     */
    @Override
    public void shutdown() {
        // This locks the same class lock as the synchronized getInstance, so getInstance cannot
        // return this engine once it has been detached.
        synchronized (TaskEngine.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
        // After this, submit on a reference still held to this engine is refused by the executor.
        mExecutor.shutdown();
    }
}
