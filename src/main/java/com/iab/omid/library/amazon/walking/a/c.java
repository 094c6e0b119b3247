/*
 * Chains b tasks: b(task) registers this as the callback and queues the task, starting it only if
 * none is running, and each completion callback starts the next, so tasks run strictly in order.
 */
package com.iab.omid.library.amazon.walking.a;

import com.didiglobal.booster.instrument.ShadowThreadPoolExecutor;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

// Runs queued tasks one after another on a single-thread executor.
public class c implements b.a {
    private final ArrayDeque<b> c = new ArrayDeque();
    /**
     * Task now running; null means idle, which lets b(task) start work at once.
     */
    private b d = null;
    private final BlockingQueue<Runnable> a = new LinkedBlockingQueue();
    private final ThreadPoolExecutor b = new ShadowThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, this.a, "\u200bcom.iab.omid.library.amazon.walking.a.c", true);

    // Starts the next queued task, if any.
    private void a() {
        this.d = this.c.poll();
        if (this.d != null) {
            this.d.a(this.b);
        }
    }

    @Override
    public void a(b task) {
        this.d = null;
        a();
    }

    public void b(b task) {
        // Registered before queuing so the task can report completion back here.
        task.a(this);
        this.c.add(task);
        if (this.d == null) {
            a();
        }
    }
}
