// Stand-in for PRDownloader's DownloadRequestBuilder (not served by Maven Central).
package com.downloader.request;

/**
 * Only records its arguments; build() passes them to the request.
 */
public class DownloadRequestBuilder {
    private final String mUrl;
    private final String mDirPath;
    private final String mFileName;

    public DownloadRequestBuilder(String url, String dirPath, String fileName) {
        mUrl = url;
        mDirPath = dirPath;
        mFileName = fileName;
    }

    public DownloadRequest build() {
        return new DownloadRequest(mUrl, mDirPath, mFileName);
    }
}
