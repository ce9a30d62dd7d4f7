package com.prinetro.fire233.download;

/**
 * Posted when a download is complete: the folder (ending in "/") and the name of its file.
 */
public class DownloadBaseInfo {
    public final String baseFilePath;
    public final String baseFileName;

    public DownloadBaseInfo(String baseFilePath, String baseFileName) {
        this.baseFilePath = baseFilePath;
        this.baseFileName = baseFileName;
    }
}
