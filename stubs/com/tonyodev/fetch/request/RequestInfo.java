// Stand-in for the Fetch download library, written for this project (only what the app uses).
package com.tonyodev.fetch.request;

/** Snapshot of one download's state at the moment it was read. */
public class RequestInfo {

    private final long id;
    private final int status;
    private final int progress;

    public RequestInfo(long id, int status, int progress) {
        this.id = id;
        this.status = status;
        this.progress = progress;
    }

    public long getId() {
        return id;
    }

    /** One of the Fetch.STATUS_* values. */
    public int getStatus() {
        return status;
    }

    /** 0..100; stays 0 while the size is unknown, 100 when done. */
    public int getProgress() {
        return progress;
    }
}
