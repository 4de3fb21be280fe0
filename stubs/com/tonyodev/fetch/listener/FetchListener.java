// Stand-in for the Fetch download library, written for this project (only what the app uses).
package com.tonyodev.fetch.listener;

/**
 * Receives download updates, always on the Android main thread.
 * status is a Fetch.STATUS_* value, error a Fetch.ERROR_* code (0 = none),
 * fileSize is -1 while the size is unknown.
 */
public interface FetchListener {
    void onUpdate(long id, int status, int progress, long downloadedBytes, long fileSize, int error);
}
