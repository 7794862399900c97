/*
 * Immutable pair of a file path and an rn string; FtpWatcher.addFile creates one per queued
 * upload.
 */
package com.lorrilia.adapters;

public class UploadFile {

    private final String file;

    private final String rn;

    public UploadFile(String file, String rn) {
        this.file = file;
        this.rn = rn;
    }

    public String getFile() {
        return file;
    }

    public String getRn() {
        return rn;
    }
}
