// Stand-in for Glide's RequestBuilder (Glide is not buildable here): load(File).into(ImageView) decodes and sets the bitmap; asFile().load(url).submit() downloads the url into the cache dir.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * into() decodes the file synchronously on the calling thread, unlike Glide, which loads
 * asynchronously; submit() starts a new thread per call that downloads the url into a cache-dir
 * temp file.
 */
public class RequestBuilder {
    private final Context mContext;
    private File mFile;
    private String mUrl;

    RequestBuilder(Context context) {
        mContext = context;
    }

    public RequestBuilder asFile() {
        return this;
    }

    public RequestBuilder load(File file) {
        mFile = file;
        return this;
    }

    public RequestBuilder load(String url) {
        mUrl = url;
        return this;
    }

    public void into(ImageView imageView) {
        imageView.setImageBitmap(BitmapFactory.decodeFile(mFile.getAbsolutePath()));
    }

    public Future<File> submit() {
        FutureTask<File> task = new FutureTask<>(() -> {
            HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
            try (InputStream in = connection.getInputStream()) {
                File file = File.createTempFile("glide", null, mContext.getCacheDir());
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return file;
            } finally {
                connection.disconnect();
            }
        });
        new Thread(task).start();
        return task;
    }
}
