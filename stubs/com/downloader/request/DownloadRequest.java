// Stand-in for PRDownloader's DownloadRequest (not served by Maven Central): downloads on a background thread into a temp file, renamed when complete; reports on the main thread.
package com.downloader.request;

import android.os.Handler;
import android.os.Looper;

import com.downloader.Error;
import com.downloader.OnDownloadListener;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Each start() downloads on a new thread into the target path plus ".temp", moves it over the
 * target on success, deletes it on failure, and reports on the main thread.
 */
public class DownloadRequest {
    private final String mUrl;
    private final File mFile;

    DownloadRequest(String url, String dirPath, String fileName) {
        mUrl = url;
        mFile = new File(dirPath, fileName);
    }

    public void start(OnDownloadListener listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            File temp = new File(mFile.getPath() + ".temp");
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    mFile.getParentFile().mkdirs();
                    Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } finally {
                    connection.disconnect();
                }
                Files.move(temp.toPath(), mFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                handler.post(listener::onDownloadComplete);
            } catch (Exception e) {
                temp.delete();
                handler.post(() -> listener.onError(new Error()));
            }
        }).start();
    }
}
