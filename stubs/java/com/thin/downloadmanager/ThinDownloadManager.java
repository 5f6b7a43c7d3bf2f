// Stand-in for com.mani:ThinDownloadManager (the library is not served): downloads each added request with HttpURLConnection (so the system proxy settings apply) on a fixed pool of threads.
package com.thin.downloadmanager;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unlike the library, this manager keeps no status listener, so downloads report no progress,
 * completion or failure to the app; failures are only logged. It also offers no way to cancel,
 * query or release a download, which the library does through cancel, query and release.
 */
public class ThinDownloadManager {

    private static final String TAG = "ThinDownloadManager";
    private static final int DEFAULT_THREAD_POOL_SIZE = 3;
    private static final int TIMEOUT_MS = 20000;

    private final ThreadPoolExecutor executor;
    private final AtomicInteger lastId = new AtomicInteger();

    public ThinDownloadManager() {
        this(DEFAULT_THREAD_POOL_SIZE);
    }

    public ThinDownloadManager(int threadPoolSize) {
        executor = new ThreadPoolExecutor(threadPoolSize, threadPoolSize, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r, TAG);
                        thread.setDaemon(true);
                        return thread;
                    }
                });
        // Idle threads end, so a manager nobody releases does not keep threads forever
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Queues the download and returns its id. The file appears at the destination only once it
     * is complete; a failed download leaves nothing there.
     */
    public int add(final DownloadRequest request) {
        final int id = lastId.incrementAndGet();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    download(request);
                } catch (IOException | RuntimeException e) {
                    Log.w(TAG, "download " + id + " of " + request.getUri() + " failed", e);
                }
            }
        });
        return id;
    }

    private static void download(DownloadRequest request) throws IOException {
        File destination = new File(request.getDestinationURI().getPath());
        File dir = destination.getAbsoluteFile().getParentFile();
        dir.mkdirs();
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        File part = File.createTempFile("dl_", ".part", dir);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            if (!part.renameTo(destination))
                throw new IOException("could not move the download to " + destination);
        } finally {
            connection.disconnect();
            part.delete();
        }
    }
}
