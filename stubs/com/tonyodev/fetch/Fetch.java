// Stand-in for the Fetch download library, written for this project (only what the app uses).
package com.tonyodev.fetch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tonyodev.fetch.listener.FetchListener;
import com.tonyodev.fetch.request.Request;
import com.tonyodev.fetch.request.RequestInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Small HTTP(S) download engine. Every instance shares one process-wide engine, so all
 * instances see the same downloads and listeners. State lives in memory only: nothing
 * survives a process restart. Ids are unique across runs (never below the current time
 * in milliseconds).
 *
 * Downloads run on worker threads, at most the concurrency limit at once (default 1);
 * the others wait at STATUS_QUEUED in enqueue order. Listener calls are posted to the
 * Android main thread: on every status change and, while receiving, when the integer
 * progress changes or at least every 200 ms.
 *
 * Error codes passed to onUpdate with STATUS_ERROR:
 *    0  no error
 * -101  connection dropped / I/O error while receiving the body (transient)
 * -102  target file or directory cannot be created or written (permanent)
 * -103  bad URL, its host name cannot be resolved, or nothing listens there (refused) (permanent)
 * -104  connection reset or lost while connecting (transient)
 * -105  connect or read timed out (transient)
 * -106  unexpected internal failure (permanent)
 * -110  server error: HTTP 5xx, 408 or 429 (transient)
 * -111  any other non-2xx HTTP response, e.g. 404 or another 4xx (permanent)
 */
public class Fetch {

    public static final int STATUS_QUEUED = 900;
    public static final int STATUS_DOWNLOADING = 901;
    public static final int STATUS_PAUSED = 902;
    public static final int STATUS_DONE = 903;
    public static final int STATUS_ERROR = 904;

    public static final int ERROR_NONE = 0;
    public static final int ERROR_IO = -101;
    public static final int ERROR_FILE = -102;
    public static final int ERROR_BAD_URL = -103;
    public static final int ERROR_CONNECT = -104;
    public static final int ERROR_TIMEOUT = -105;
    public static final int ERROR_UNEXPECTED = -106;
    public static final int ERROR_SERVER = -110;
    public static final int ERROR_HTTP = -111;

    private static final int TIMEOUT_MS = 15000;
    private static final long UPDATE_INTERVAL_MS = 200;

    // Process-wide engine state, all guarded by LOCK.
    private static final Object LOCK = new Object();
    private static final Map<Long, Job> JOBS = new LinkedHashMap<>();
    private static final List<FetchListener> LISTENERS = new ArrayList<>();
    private static int limit = 1;
    private static long lastId = 0;

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "download-worker");
        t.setDaemon(true);
        return t;
    });

    /** Mutable state of one download. token changes whenever its current worker must stop. */
    private static class Job {
        final long id;
        final String url;
        final File file;
        int status = STATUS_QUEUED;
        int progress;
        long downloaded;
        long total = -1;
        int error;
        int token;
        long lastUpdate;

        Job(long id, Request request) {
            this.id = id;
            this.url = request.getUrl();
            this.file = new File(request.getDirPath(), request.getFileName());
        }

        RequestInfo info() {
            return new RequestInfo(id, status, progress);
        }
    }

    /** Listeners added through this instance, which release removes. */
    private final List<FetchListener> added = new ArrayList<>();

    private Fetch() {
    }

    public static Fetch newInstance(Context context) {
        // The context is ignored here, though Fetch needs it to reach its download service.
        return new Fetch();
    }

    /** Queues a download; returns its id, or -1 if the url is not http(s) or a path part is empty. */
    public long enqueue(Request request) {
        if (request == null || isEmpty(request.getDirPath()) || isEmpty(request.getFileName())) {
            return -1;
        }
        try {
            String protocol = new URL(request.getUrl()).getProtocol();
            if (!protocol.equals("http") && !protocol.equals("https")) {
                return -1;
            }
        } catch (MalformedURLException | NullPointerException e) {
            return -1;
        }
        synchronized (LOCK) {
            long id = Math.max(lastId + 1, System.currentTimeMillis());
            lastId = id;
            Job job = new Job(id, request);
            JOBS.put(id, job);
            post(job);
            schedule();
            return id;
        }
    }

    public RequestInfo get(long id) {
        synchronized (LOCK) {
            Job job = JOBS.get(id);
            return job == null ? null : job.info();
        }
    }

    public List<RequestInfo> getByStatus(int status) {
        List<RequestInfo> result = new ArrayList<>();
        synchronized (LOCK) {
            for (Job job : JOBS.values()) {
                if (job.status == status) {
                    result.add(job.info());
                }
            }
        }
        return result;
    }

    public void addFetchListener(FetchListener listener) {
        synchronized (LOCK) {
            LISTENERS.add(listener);
            added.add(listener);
        }
    }

    public void removeFetchListener(FetchListener listener) {
        synchronized (LOCK) {
            LISTENERS.remove(listener);
            added.remove(listener);
        }
    }

    /** Lets this instance go: its listeners are removed; the shared engine and its downloads go on. */
    public void release() {
        synchronized (LOCK) {
            LISTENERS.removeAll(added);
            added.clear();
        }
    }

    public void setConcurrentDownloadsLimit(int max) {
        synchronized (LOCK) {
            limit = Math.max(1, max);
            schedule();
        }
    }

    /** Stops a queued or running download, keeping the bytes already written. */
    public void pause(long id) {
        synchronized (LOCK) {
            Job job = JOBS.get(id);
            if (job != null && (job.status == STATUS_QUEUED || job.status == STATUS_DOWNLOADING)) {
                job.token++;
                job.status = STATUS_PAUSED;
                post(job);
                schedule();
            }
        }
    }

    /** Queues a paused download again; it continues from the bytes on disk. */
    public void resume(long id) {
        requeue(id, STATUS_PAUSED);
    }

    /** Queues a failed download again; it continues from the bytes on disk. */
    public void retry(long id) {
        requeue(id, STATUS_ERROR);
    }

    /** Stops the download, deletes its file and forgets it; no more callbacks for this id. */
    public void remove(long id) {
        synchronized (LOCK) {
            Job job = JOBS.remove(id);
            if (job != null) {
                job.token++;
                job.file.delete();
                schedule();
            }
        }
    }

    private static void requeue(long id, int fromStatus) {
        synchronized (LOCK) {
            Job job = JOBS.get(id);
            if (job != null && job.status == fromStatus) {
                job.status = STATUS_QUEUED;
                job.error = ERROR_NONE;
                post(job);
                schedule();
            }
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** Starts queued jobs while free slots remain. Caller holds LOCK. */
    private static void schedule() {
        int running = 0;
        for (Job job : JOBS.values()) {
            if (job.status == STATUS_DOWNLOADING) {
                running++;
            }
        }
        for (Job job : JOBS.values()) {
            if (running >= limit) {
                break;
            }
            if (job.status == STATUS_QUEUED) {
                running++;
                job.status = STATUS_DOWNLOADING;
                final int token = ++job.token;
                post(job);
                EXECUTOR.execute(() -> work(job, token));
            }
        }
    }

    /** Posts the job's current state to every listener on the main thread. Caller holds LOCK. */
    private static void post(Job job) {
        final long id = job.id;
        final int status = job.status;
        final int progress = job.progress;
        final long downloaded = job.downloaded;
        final long total = job.total;
        final int error = job.error;
        job.lastUpdate = System.currentTimeMillis();
        new Handler(Looper.getMainLooper()).post(() -> {
            List<FetchListener> listeners;
            synchronized (LOCK) {
                if (!JOBS.containsKey(id)) {
                    return; // removed meanwhile
                }
                listeners = new ArrayList<>(LISTENERS);
            }
            for (FetchListener listener : listeners) {
                listener.onUpdate(id, status, progress, downloaded, total, error);
            }
        });
    }

    private static int progressOf(long downloaded, long total) {
        return total > 0 ? (int) Math.min(100, downloaded * 100 / total) : 0;
    }

    /** Worker body: downloads, then records the outcome unless the job was paused or removed. */
    private static void work(Job job, int token) {
        int error;
        try {
            error = download(job, token);
        } catch (RuntimeException e) {
            error = ERROR_UNEXPECTED;
        }
        synchronized (LOCK) {
            if (job.token != token) {
                return; // paused or removed; someone else owns the job now
            }
            if (error == ERROR_NONE) {
                job.status = STATUS_DONE;
                job.progress = 100;
                if (job.total < 0) {
                    job.total = job.downloaded;
                }
            } else {
                job.status = STATUS_ERROR;
                job.error = error;
            }
            post(job);
            schedule();
        }
    }

    /** Returns an error code, or ERROR_NONE when finished or when told to stop. */
    private static int download(Job job, int token) {
        long offset;
        synchronized (LOCK) {
            if (job.token != token) {
                return ERROR_NONE;
            }
            offset = job.file.isFile() ? job.file.length() : 0;
        }
        HttpURLConnection conn = null;
        FileOutputStream out = null;
        try {
            int code;
            try {
                conn = open(job.url, offset);
                code = conn.getResponseCode();
                if (code == 416 && offset > 0) {
                    // Nothing left past our bytes (or the file changed): fetch the whole file again.
                    conn.disconnect();
                    offset = 0;
                    conn = open(job.url, 0);
                    code = conn.getResponseCode();
                }
            } catch (SocketTimeoutException e) {
                return ERROR_TIMEOUT;
            } catch (MalformedURLException | UnknownHostException | ConnectException | IllegalArgumentException e) {
                return ERROR_BAD_URL;
            } catch (IOException e) {
                return ERROR_CONNECT;
            }
            if (code >= 500 || code == 408 || code == 429) {
                return ERROR_SERVER;
            }
            if (code < 200 || code >= 300) {
                return ERROR_HTTP;
            }
            boolean append = code == 206 && offset > 0; // on 200 the server sent the whole file
            if (!append) {
                offset = 0;
            }
            long length = conn.getContentLengthLong();
            InputStream in;
            try {
                in = conn.getInputStream();
            } catch (IOException e) {
                return receiveError(e);
            }
            synchronized (LOCK) {
                if (job.token != token) {
                    return ERROR_NONE;
                }
                try {
                    job.file.getParentFile().mkdirs();
                    out = new FileOutputStream(job.file, append);
                } catch (IOException | SecurityException e) {
                    return ERROR_FILE;
                }
                job.downloaded = offset;
                job.total = length >= 0 ? offset + length : -1;
                job.progress = progressOf(job.downloaded, job.total);
            }
            byte[] buffer = new byte[8192];
            while (true) {
                int n;
                try {
                    n = in.read(buffer);
                } catch (IOException e) {
                    return receiveError(e);
                }
                synchronized (LOCK) {
                    if (job.token != token) {
                        return ERROR_NONE; // paused or removed: stop without touching the file
                    }
                    if (n < 0) {
                        return job.total >= 0 && job.downloaded < job.total ? ERROR_IO : ERROR_NONE;
                    }
                    try {
                        out.write(buffer, 0, n);
                    } catch (IOException e) {
                        return ERROR_FILE;
                    }
                    job.downloaded += n;
                    int progress = progressOf(job.downloaded, job.total);
                    if (progress != job.progress
                            || System.currentTimeMillis() - job.lastUpdate >= UPDATE_INTERVAL_MS) {
                        job.progress = progress;
                        post(job);
                    }
                }
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                    // bytes were written unbuffered; nothing to recover
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** A failure while receiving the body: a timeout, or else a dropped connection. */
    private static int receiveError(IOException e) {
        return e instanceof SocketTimeoutException ? ERROR_TIMEOUT : ERROR_IO;
    }

    private static HttpURLConnection open(String url, long offset) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        if (offset > 0) {
            conn.setRequestProperty("Range", "bytes=" + offset + "-");
        }
        return conn;
    }
}
