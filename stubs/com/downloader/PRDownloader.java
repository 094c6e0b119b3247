// Stand-in for PRDownloader (not served by Maven Central): download(url, dir, name).build().start(listener) is a real HTTP download.
package com.downloader;

import com.downloader.request.DownloadRequestBuilder;

public class PRDownloader {
    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }
}
