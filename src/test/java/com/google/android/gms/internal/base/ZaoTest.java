/*
 * Checks two executor factories on zao, built with a null argument. zaa should run tasks on
 * threads made by the ThreadFactory it is given. zab(1, 0) should give a pool that runs four tasks
 * at the same time.
 */
package com.google.android.gms.internal.base;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ZaoTest {

    @Test
    public void singleExecutorUsesTheGivenFactoryAndTheDefaultOneRunsFourAtOnce() throws Exception {
        zao factory = new zao(null);
        ExecutorService single = factory.zaa(r -> new Thread(r, "gms-single"), 8);
        // The task returns its own thread's name, which must come from the supplied factory.
        String name = single.submit(() -> Thread.currentThread().getName()).get(5, TimeUnit.SECONDS);
        assertTrue(name, name.contains("gms-single"));

        ExecutorService four = factory.zab(1, 0);
        // Each task counts down and then waits until the count reaches zero, which happens only if
        // all four tasks are running at once. A pool with fewer threads would leave tasks queued,
        // and the 5 s await would return false.
        CountDownLatch together = new CountDownLatch(4);
        for (int i = 0; i < 4; i++) {
            four.execute(() -> {
                together.countDown();
                try {
                    together.await();
                } catch (InterruptedException ignored) {
                }
            });
        }
        assertTrue(together.await(5, TimeUnit.SECONDS));
    }
}
