/*
 * Runs tasks on a standard ThreadPoolExecutor whose threads come from the given factory wrapped
 * with a fixed name. In debug builds each submission also logs how busy the pool is.
 */
package com.common.android.base;

import com.common.android.utils.AppUtils;
import com.common.android.utils.TLog;
import com.didiglobal.booster.instrument.NamedThreadFactory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class CachedThreadPoolExecutor extends ThreadPoolExecutor {
    final BaseInternalManager manager;

    CachedThreadPoolExecutor(BaseInternalManager manager,
                             int corePoolSize,
                             int maximumPoolSize,
                             long keepAliveTime,
                             TimeUnit unit,
                             BlockingQueue workQueue,
                             ThreadFactory threadFactory,
                             RejectedExecutionHandler handler) {
        // The caller's factory is wrapped by NamedThreadFactory with a fixed name string, so every
        // pool thread is created through it.
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
                NamedThreadFactory.newInstance(threadFactory, "\u200bcom.common.android.base.BaseInternalManager$3"),
                handler);
        this.manager = manager;
    }

    @Override
    public void execute(Runnable command) {
        super.execute(command);
        if (AppUtils.isDebug()) {
            // Read after super.execute, so the new task is already running or queued; the counts
            // are only approximate, since workers change them concurrently.
            String info = "ActiveCount=" + getActiveCount() + ", PoolSize=" + getPoolSize() + ", Queue=" + getQueue().size();
            TLog.w(BaseInternalManager.TAG, info);
        }
    }
}
