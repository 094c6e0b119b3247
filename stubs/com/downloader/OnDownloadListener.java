// Stand-in for PRDownloader's listener (not served by Maven Central): called on the main thread.
package com.downloader;

public interface OnDownloadListener {
    void onDownloadComplete();

    void onError(Error error);
}
