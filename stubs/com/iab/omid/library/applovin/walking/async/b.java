// Stand-in for the Open Measurement SDK's walking task as bundled by applovin (not served by Maven Central): an AsyncTask that tells its queue (c) when it is done.
package com.iab.omid.library.applovin.walking.async;

import android.os.AsyncTask;

import java.util.concurrent.ThreadPoolExecutor;

public abstract class b extends AsyncTask<Object, Void, String> {
    public interface a {
        void a(b task);
    }

    private a mListener;

    public void a(a listener) {
        mListener = listener;
    }

    public void a(ThreadPoolExecutor executor) {
        executeOnExecutor(executor);
    }

    @Override
    protected void onPostExecute(String result) {
        if (mListener != null) {
            mListener.a(this);
        }
    }
}
