/*
 * Shared by one run's download tasks: their pool and a recorded error.
 */
package com.norvavex.bronline.launcher.download;

import java.util.concurrent.ExecutorService;

public final class ParDlState {
    public ExecutorService pool;
    /**
     * Volatile so the calling thread sees an error set by a pool thread.
     */
    public volatile Throwable err;
}
