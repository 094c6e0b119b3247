/*
 * Runs background work on two lazily built shared executors, one general pool and one scheduled
 * pool sized to the processor count, and keeps a small key/value store on top of them. Values go
 * either into the private SharedPreferences file "Local" or into one file per key under the files
 * directory's Json folder, named by the MD5 of the key. initAppDirs must run first, because file
 * paths are built from APP_FILES_DIR, which it sets on a pool thread before calling its listener.
 * File writes and reads are serialised on the class lock.
 */
package com.common.android.base;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.common.android.beans.CommonKeyBean;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MD5Util;
import com.common.android.utils.TLog;
import com.didiglobal.booster.instrument.ShadowExecutors;
import com.didiglobal.booster.instrument.ShadowSharedPreferences;
import com.didiglobal.booster.instrument.ShadowThread;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class BaseInternalManager {
    static String TAG = "BaseInternalManager";
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static BaseInternalManager instance;

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Pool sizes follow the processor count: with 8 processors the core size is 8 and the maximum
     * is 16.
     */
    private static final int CORE_POOL_SIZE = CPU_COUNT;
    private static final int MAXIMUM_POOL_SIZE = CORE_POOL_SIZE * 2;
    /**
     * Idle threads above the core size are released after this many seconds.
     */
    private static final int KEEP_ALIVE_SECONDS = 60;

    //线程池中等待执行的任务队列
    private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<>();

    // 线程池的线程工厂类
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        //保证原子性操作
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            // The counter is atomic, so threads created at the same time never share a number and
            // are named #1, #2 and so on in creation order.
            return new ShadowThread(r, "MoKi-Thread-Pool-thread #" + mCount.getAndIncrement(),
                    "\u200bcom.common.android.base.BaseInternalManager$1");
        }
    };

    /**
     * This factory has its own counter, so scheduled threads are numbered independently of the
     * general pool's threads.
     */
    private static final ThreadFactory sScheduledThreadFactory = new ThreadFactory() {
        //保证原子性操作
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new ShadowThread(r, "MoKi-Scheduled-Thread-Pool-thread #" + mCount.getAndIncrement(),
                    "\u200bcom.common.android.base.BaseInternalManager$2");
        }
    };

    /**
     * Created by getThreadPool on first use and reused from then on; nothing here shuts it down.
     */
    private ExecutorService cacheThreadPool = null;
    /**
     * Set once by initAppDirs; every file path is built from it, so it must be non-null before any
     * file read or write.
     */
    public static File APP_FILES_DIR = null;
    public static File App_CACHE_DIR = null;
    /**
     * Created by getScheduledThreadPool on first use.
     */
    private ScheduledExecutorService mScheduledThreadPool = null;

    /**
     * 静态工厂方法
     */
    public static BaseInternalManager getInstance() {
        // The outer test skips the lock once the instance exists, and the inner test stops two
        // threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (BaseInternalManager.class) {
                if (instance == null) {
                    instance = new BaseInternalManager();
                }
            }
        }
        return instance;
    }

    private BaseInternalManager() {
    }

    /**
     * 自定义线程池，可以自定义一些参数
     *
     * @return ThreadPoolExecutor
     */
    public synchronized ExecutorService getThreadPool() {
        // The method is synchronized on the instance, so concurrent first callers share one
        // executor.
        if (cacheThreadPool == null) {
            cacheThreadPool = new CachedThreadPoolExecutor(this,
                    CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
                    KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, sPoolWorkQueue,
                    sThreadFactory, new RejectedHandler());
        }
        return cacheThreadPool;
    }

    //拒绝任务时的异常处理
    private static class RejectedHandler implements RejectedExecutionHandler {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            // Rejected tasks are only logged and dropped: the caller gets no exception and the
            // runnable never runs.
            TLog.e(TAG, "Thread pool is over the max task...");
        }
    }

    public synchronized ScheduledExecutorService getScheduledThreadPool() {
        if (mScheduledThreadPool == null) {
            // Sized to the processor count at the first call and built with its own numbered
            // thread factory.
            mScheduledThreadPool = ShadowExecutors.newOptimizedScheduledThreadPool(
                    Runtime.getRuntime().availableProcessors() , sScheduledThreadFactory,
                    "\u200bcom.common.android.base.BaseInternalManager");
        }
        return mScheduledThreadPool;
    }

    //ejecuta el runnable en el threadpool si se llama desde el hilo principal, si no en el hilo actual
    public void runOnCurrentSubThread(Runnable runnable) {
        // A null runnable is ignored without logging.
        if (null == runnable) return;
        if(Thread.currentThread() == Looper.getMainLooper().getThread()){ //comprueba si el hilo actual es el principal
            TLog.i(TAG, "Call runOnCurrentSubThread: new thread ");
            getThreadPool().execute(runnable);
        }else {
            TLog.i(TAG, "Call runOnCurrentSubThread: origin thread = " + Thread.currentThread().getName());
            // Off the main thread the work runs synchronously, so the caller waits for it and sees
            // its effects on return.
            runnable.run();
        }
    }

    //This method will load the runnable in a sub thread
    public void runOnNewSubThread(Runnable runnable) {
        // Always queues the runnable, even when called from a worker thread, so the call returns
        // at once.
        getThreadPool().execute(runnable);
    }

    public static void saveLocalValueToSP(String key, String value) {
        Context ctx = CustomActivityManager.getInstance().getApplicationContext();
        if (ctx != null) {
            // Null or empty values are never stored, so they can't overwrite or clear an existing
            // entry; nothing is written when no application context exists either.
            if (!TextUtils.isEmpty(value)) {
                TLog.d(TAG, key + " : " + value);
                // apply() updates the in-memory preferences at once and writes them to disk
                // asynchronously.
                ShadowSharedPreferences.getSharedPreferences(ctx, "Local", Context.MODE_PRIVATE).edit().putString(key, value).apply();
            }
        }
    }

    public static void ReadLocalValueFromFile(final String key , final ReadFileListener listener) {
        // The file is read on the shared pool, so the listener is called on a pool thread, not on
        // the caller's thread.
        getInstance().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                String val = getLocalValueFromFile(key);
                // A missing file and an empty file both reach the listener as an empty string,
                // never as null.
                if (TextUtils.isEmpty(val)) {
                    val = "";
                }
                if (listener != null) {
                    listener.onReadFileContent(val);
                }
            }
        });
    }

    public static String getLocalValueFromSP(String key) {
        String result = null;
        Context ctx = CustomActivityManager.getInstance().getApplicationContext();
        if (ctx != null) {
            // Returns null both when no context exists and when the key was never stored.
            result = ShadowSharedPreferences.getSharedPreferences(ctx, "Local", Context.MODE_PRIVATE).getString(key, null);
        }
        return result;
    }

    public static String getCommonKeyExtraValueByKey(String extraKey) {
        String result = "";
        // Reads the file stored under the fixed key "common_key" synchronously on the calling
        // thread and parses it as JSON; a missing file, empty content or a null parse result
        // leaves the empty-string default.
        String local = getLocalValueFromFile("common_key");
        if (!TextUtils.isEmpty(local)) {
            final CommonKeyBean commonKeyBean = AppUtils.fromJson(local, CommonKeyBean.class);
            if (commonKeyBean != null) {
                result = commonKeyBean.getExtraDataByKey(extraKey);
            }
        }
        return result;
    }

    /**
     * Static and synchronized, so it shares the class lock with getLocalValueFromFile(Context,
     * String) and a read never runs while this method deletes and rewrites the same file.
     */
    private static synchronized void writeToFile(Context context, String key, String value) {
        TLog.i(TAG, "#### write to file on thread:" + Thread.currentThread().getName());
        // Hashing maps any key to a fixed file name, so the same key always lands on the same
        // file.
        String fileName = MD5Util.getValueEncodeByMD5(key);
        File f = new File(getJsonCachedDirPath(context), fileName);
        if (f.exists()) {
            // The old file is removed so the new value is written into a freshly created file.
            f.delete();
        }
        TLog.i(TAG, "#### write file:" + f.getAbsolutePath());
        BufferedWriter bw = null;

        try {
            f.createNewFile();
            TLog.d(TAG, "saveLocalValueToFile:" + f.getAbsolutePath());
            bw = new BufferedWriter(new FileWriter(f));
            bw.write(value);
            bw.flush();
        } catch (IOException e) {
            // I/O failures are only printed, and the caller is not told the value was not stored.
            e.printStackTrace();
        } finally {
            if (bw != null) {
                try {
                    // Closing in finally releases the file handle even when the write failed.
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void saveLocalValueToFile(final Context context, final String key, final String value) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        // Called from the main thread, the write is queued on the pool; from any other thread it
        // completes before this method returns.
        BaseInternalManager.getInstance().runOnCurrentSubThread(new Runnable() {
            @Override
            public void run() {
                writeToFile(context, key, value);
            }
        });
    }

    public static void saveLocalValueToFile(String key, String value) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        // A null context makes the directory lookup fall back to the application context.
        saveLocalValueToFile(null, key, value);
    }

    /**
     * Returns null for an empty key or a missing file; an I/O error part way through returns
     * whatever was read so far, which may be the empty string.
     */
    public static synchronized String getLocalValueFromFile(Context context, String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        // Uses the same MD5 naming as writeToFile, so a key finds the file its write created.
        String fileName = MD5Util.getValueEncodeByMD5(key);
        File f = new File(getJsonCachedDirPath(context), fileName);
        TLog.d(TAG, "getLocalValueFromFile:" + f.getAbsolutePath());
        if (f.exists()) {
            BufferedReader br = null;
            StringBuilder sb = new StringBuilder();
            try {
                br = new BufferedReader(new FileReader(f));
                int c;
                while ((c = br.read()) != -1) { // line breaks are part of the value
                    sb.append((char) c);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return sb.toString();
        } else {
            return null;
        }
    }

    public static String getLocalValueFromFile(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        return getLocalValueFromFile(null, key);
    }

    private static String getJsonCachedDirPath(Context context) {
        Context ctx = context;
        if (ctx == null) {
            // The context is only checked for null; the path itself always comes from
            // APP_FILES_DIR.
            ctx = CustomActivityManager.getInstance().getApplicationContext();
        }
        if (ctx != null) {
            StringBuffer sb = new StringBuffer(APP_FILES_DIR.getAbsolutePath());
            sb.append(File.separator).append("Json");
            File jsonCachedDir = new File(sb.toString());
            if (!jsonCachedDir.exists()) {
                // The Json directory and any missing parents are created on first use.
                jsonCachedDir.mkdirs();
                TLog.d(TAG, "getJsonCachedDirPath:" + sb);
            }
            return sb.toString();
        } else {
            return null;
        }
    }

    /**
     * Callback for ReadLocalValueFromFile, called once per read on a pool thread.
     */
    public interface ReadFileListener {
        void onReadFileContent(String content);
    }


    public static void initAppDirs(final Context context, final PrepareDirListener listener) {
        // A null context returns at once and the listener is never called.
        if (context == null) return;

        BaseInternalManager.getInstance().runOnNewSubThread(new Runnable() {
            @Override
            public void run() {
                // Each directory is set only while still null, so repeated calls keep the first
                // values.
                if (APP_FILES_DIR == null) {
                    APP_FILES_DIR = context.getFilesDir();
                }

                if (App_CACHE_DIR == null) {
                    App_CACHE_DIR = context.getCacheDir();
                }

                if (listener != null) {
                    // Fires on the pool thread after both fields are set, so file storage can be
                    // used from this point on.
                    listener.onDirPrepared();
                }
            }
        });

    }

    /**
     * Callback for initAppDirs, called after the directory fields are set.
     */
    public interface PrepareDirListener {
        void onDirPrepared();
    }
}
