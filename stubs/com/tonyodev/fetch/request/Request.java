// Stand-in for the Fetch download library, written for this project (only what the app uses).
package com.tonyodev.fetch.request;

/** A download to start: the url and the target file new File(dirPath, fileName). */
public class Request {

    private final String url;
    private final String dirPath;
    private final String fileName;

    public Request(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public String getDirPath() {
        return dirPath;
    }

    public String getFileName() {
        return fileName;
    }
}
