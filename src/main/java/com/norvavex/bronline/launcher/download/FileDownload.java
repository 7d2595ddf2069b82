/*
 * The block that ParDl runs under runBlocking for one file. It fetches the file from its URL into
 * place, counting what it writes into the worker's progress, and corrects the worker's total
 * through ParDl.add where the server's length differs from the listed size. A stopped worker ends
 * it with CancellationException.
 */
package com.norvavex.bronline.launcher.download;

import com.norvavex.bronline.launcher.data.MyFile;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class FileDownload implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    private final DownloadWorker worker;
    private final MyFile file;

    public FileDownload(DownloadWorker worker, MyFile file) {
        this.worker = worker;
        this.file = file;
    }

    @Override
    public Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        try {
            download();
        } catch (IOException e) {
            throw new UncheckedIOException(e.getMessage(), e);
        }
        return Unit.INSTANCE;
    }

    private void download() throws IOException {
        if (worker.isStopped()) throw new CancellationException();
        HttpURLConnection c = (HttpURLConnection) new URL(file.url).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode() + " " + file.url);
        long length = c.getContentLengthLong();
        if (length >= 0 && length != file.size) ParDl.add(worker, length - file.size);
        file.path.getParentFile().mkdirs();
        try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file.path)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) >= 0) {
                if (worker.isStopped()) throw new CancellationException();
                out.write(buf, 0, n);
                worker.progress(n);
            }
        }
    }
}
