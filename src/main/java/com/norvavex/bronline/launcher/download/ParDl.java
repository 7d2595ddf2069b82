/*
 * Downloads a list of files in parallel on a fixed pool of ten threads, one task per file, with
 * each task blocking its thread on a coroutine that downloads that file. The static run submits
 * every task, shuts the pool to new work, then waits in 300 ms steps, interrupting tasks and
 * throwing CancellationException if the worker reports it was stopped. All tasks share one
 * ParDlState, where a failing task leaves its throwable if none is there yet, and run rethrows
 * that error once every task has ended.
 */
package com.norvavex.bronline.launcher.download;

import com.norvavex.bronline.launcher.data.MyFile;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;

public final class ParDl implements Runnable {
    public final DownloadWorker worker;
    public final MyFile file;
    public final ParDlState state;

    public ParDl(DownloadWorker worker, MyFile f, ParDlState state) {
        this.worker=worker;
        this.file=f;
        this.state=state;
    }

    /**
     * Adds delta to the worker's running total of file sizes, so a negative delta lowers it.
     */
    public static void add(DownloadWorker worker, long delta) {
        worker.countSizeFiles += delta;
    }

    public static void run(DownloadWorker worker, List<MyFile> list) {
        try {
            ExecutorService pool=Executors.newFixedThreadPool(10);
            ParDlState st=new ParDlState();
            st.pool=pool;
            for (MyFile f : list) {
                pool.execute(new ParDl(worker,f,st));
            }
            pool.shutdown();
            // awaitTermination returns false after each timeout while tasks still run, so the stop
            // check runs about every 300 ms.
            while (!pool.awaitTermination(300, TimeUnit.MILLISECONDS)) {
                if (worker.isStopped()) {
                    pool.shutdownNow();
                    throw new CancellationException();
                }
            }

            Throwable err=st.err;
            if (err!=null) {
                // Exceptions are rethrown as they are, and other throwables such as Errors are
                // wrapped.
                if (err instanceof Exception)
                    throw (Exception)err;
                throw new RuntimeException(err);
            }
        } catch(Throwable t) {
            // Passes any throwable on unchanged, checked ones included, without wrapping it.
            throw rethrow(t);
        }
    }

    @Override
    public void run() {
        try {
            BuildersKt.runBlocking(Dispatchers.getIO(), new FileDownload(worker, file));
        } catch(Throwable e) {
            if (state.err==null) state.err=e;
        }
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
