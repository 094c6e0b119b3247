/*
 * Builds thread pools for zam: both other methods delegate to zac, which creates a fixed-size pool
 * with expiring idle threads and wraps it so callers cannot reconfigure it.
 */
package com.google.android.gms.internal.base;

import com.didiglobal.booster.instrument.ShadowExecutors;
import com.didiglobal.booster.instrument.ShadowThreadPoolExecutor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class zao implements zam {
    private zao() {
    }

    @Override
    public final ExecutorService zaa(ThreadFactory threadFactory, int i) {
        // One thread, built by the caller's factory.
        return zac(1, threadFactory, 1);
    }

    @Override
    public final ExecutorService zab(int i, int i2) {
        // Four threads, built by the default factory.
        return zac(4, ShadowExecutors.defaultThreadFactory("\u200bcom.google.android.gms.internal.base.zao"), 2);
    }

    @Override
    public final ExecutorService zac(int i, ThreadFactory threadFactory, int i2) {
        // With an unbounded queue the pool never grows past i threads, and extra tasks wait in the
        // queue.
        ThreadPoolExecutor threadPoolExecutor = new ShadowThreadPoolExecutor(i, i, 60, TimeUnit.SECONDS, new LinkedBlockingQueue(), threadFactory, "\u200bcom.google.android.gms.internal.base.zao", true);
        // Core threads also exit after 60 idle seconds.
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        return Executors.unconfigurableExecutorService(threadPoolExecutor);
    }

    /* synthetic */ zao(zan zan) {
    }
}
