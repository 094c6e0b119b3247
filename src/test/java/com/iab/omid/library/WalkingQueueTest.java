/*
 * Checks that each of four ad SDKs' walking queues runs its tasks one at a time in the order they
 * were added. Three tasks go on each queue, and each task logs a start entry, sleeps and logs an
 * end entry into one shared log. The test then waits for all entries while idling Robolectric's
 * main looper. It then filters the log for each SDK and compares it with the expected strict
 * sequence.
 */
package com.iab.omid.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class WalkingQueueTest {
    /**
     * Synchronized because tasks from four queues append to it from background threads.
     */
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());

    private String work(String name) {
        log.add(name + " start");
        try {
            // The sleep between start and end means two tasks running at once on one queue would
            // interleave their entries.
            Thread.sleep(20);
        } catch (InterruptedException ignored) {
        }
        log.add(name + " end");
        return name;
    }

    @Test
    public void eachQueueRunsItsTasksOneAfterAnotherInOrder() throws InterruptedException {
        com.iab.omid.library.adcolony.walking.a.c adcolony = new com.iab.omid.library.adcolony.walking.a.c();
        com.iab.omid.library.amazon.walking.a.c amazon = new com.iab.omid.library.amazon.walking.a.c();
        com.iab.omid.library.applovin.walking.async.c applovin = new com.iab.omid.library.applovin.walking.async.c();
        com.iab.omid.library.fyber.walking.a.c fyber = new com.iab.omid.library.fyber.walking.a.c();
        for (int i = 1; i <= 3; i++) {
            String n = String.valueOf(i);
            adcolony.b(new com.iab.omid.library.adcolony.walking.a.b() {
                protected String doInBackground(Object... p) {
                    return work("adcolony" + n);
                }
            });
            amazon.b(new com.iab.omid.library.amazon.walking.a.b() {
                protected String doInBackground(Object... p) {
                    return work("amazon" + n);
                }
            });
            applovin.b(new com.iab.omid.library.applovin.walking.async.b() {
                protected String doInBackground(Object... p) {
                    return work("applovin" + n);
                }
            });
            fyber.b(new com.iab.omid.library.fyber.walking.a.b() {
                protected String doInBackground(Object... p) {
                    return work("fyber" + n);
                }
            });
        }
        // 4 queues × 3 tasks × 2 entries = 24. The loop waits up to 250 × 20 ms = 5 s and idles
        // the main looper each round, so anything the queues post to it can run.
        for (int i = 0; i < 250 && log.size() < 24; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (String lib : List.of("adcolony", "amazon", "applovin", "fyber")) {
            // Only entries within one SDK are compared, so the four queues may overlap with each
            // other. Within a queue, each end entry must come before the next start entry.
            assertEquals(List.of(lib + "1 start", lib + "1 end", lib + "2 start", lib + "2 end", lib + "3 start", lib + "3 end"),
                    log.stream().filter(s -> s.startsWith(lib)).collect(Collectors.toList()));
        }
    }
}
