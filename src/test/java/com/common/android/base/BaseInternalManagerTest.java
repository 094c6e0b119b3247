/*
 * Checks BaseInternalManager under Robolectric: tasks handed to its sub-thread runner and its
 * scheduled pool run off the test thread, nested sub-thread work stays on the outer worker, and
 * values saved to shared preferences or to files read back. Several saves finish in the
 * background, so each test polls with short sleeps until the expected value appears rather than
 * asserting at once. Setup waits for APP_FILES_DIR, the directory under which file values are
 * stored.
 */
package com.common.android.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.common.android.utils.MD5Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BaseInternalManagerTest {

    /**
     * Polls up to 100 times at 20 ms, about 2 s in all, because APP_FILES_DIR can still be null
     * when a test begins.
     */
    @Before
    public void waitForAppDirs() throws InterruptedException {
        for (int i = 0; i < 100 && BaseInternalManager.APP_FILES_DIR == null; i++) Thread.sleep(20);
    }

    /**
     * Waits up to 250 × 20 ms = 5 s for the map to hold count entries; on timeout it returns
     * quietly and the asserts that follow report the failure.
     */
    private static void waitUntil(Map<String, ?> values, int count) throws InterruptedException {
        for (int i = 0; i < 250 && values.size() < count; i++) Thread.sleep(20);
    }

    @Test
    public void poolsRunOffTheMainThreadAndSubThreadWorkStaysOnItsThread() throws InterruptedException {
        BaseInternalManager manager = BaseInternalManager.getInstance();
        Map<String, Thread> ran = new ConcurrentHashMap<>();
        // The inner call is made from inside the outer task, so finding the same Thread under
        // "outer" and "inner" shows nested sub-thread work runs on the calling worker instead of
        // moving to another thread.
        manager.runOnCurrentSubThread(() -> {
            ran.put("outer", Thread.currentThread());
            manager.runOnCurrentSubThread(() -> ran.put("inner", Thread.currentThread()));
        });
        // A countdown scheduled 10 ms ahead checks that the scheduled pool runs delayed tasks;
        // await fails the test after 5 s.
        CountDownLatch scheduled = new CountDownLatch(1);
        manager.getScheduledThreadPool().schedule(scheduled::countDown, 10, TimeUnit.MILLISECONDS);
        assertTrue(scheduled.await(5, TimeUnit.SECONDS));
        waitUntil(ran, 2);
        assertNotSame(Thread.currentThread(), ran.get("outer"));
        assertSame(ran.get("outer"), ran.get("inner"));
    }

    @Test
    public void localValuesRoundTripThroughPreferencesAndFiles() throws InterruptedException {
        BaseInternalManager.saveLocalValueToSP("sp_key", "v1");
        // Saving an empty string must leave the earlier value in place: the read below expects
        // "v1", not "".
        BaseInternalManager.saveLocalValueToSP("sp_key", "");
        assertEquals("v1", BaseInternalManager.getLocalValueFromSP("sp_key"));

        BaseInternalManager.saveLocalValueToFile("file_key", "{\"a\":1}");
        // The file save completes in the background, so the read is retried until it returns the
        // JSON or 5 s pass.
        for (int i = 0; i < 250 && !"{\"a\":1}".equals(BaseInternalManager.getLocalValueFromFile("file_key")); i++) Thread.sleep(20);
        Map<String, String> read = new ConcurrentHashMap<>();
        BaseInternalManager.ReadLocalValueFromFile("file_key", value -> read.put("file_key", value));
        // A key that was never saved reaches the callback as "", not null; ConcurrentHashMap
        // rejects null values, and the empty string also lets waitUntil reach its count of 2.
        BaseInternalManager.ReadLocalValueFromFile("no_such_key", value -> read.put("no_such_key", value));
        waitUntil(read, 2);
        assertEquals("{\"a\":1}", read.get("file_key"));
        assertEquals("", read.get("no_such_key"));
    }

    @Test
    public void commonKeyExtraValueComesFromTheSavedCommonKeyJson() throws InterruptedException {
        // getCommonKeyExtraValueByKey reads entries of extra_data from the JSON saved under
        // common_key; the loop waits until the background save makes promo_rate visible.
        BaseInternalManager.saveLocalValueToFile("common_key", "{\"extra_data\":{\"promo_rate\":\"0.5\"}}");
        for (int i = 0; i < 250 && BaseInternalManager.getCommonKeyExtraValueByKey("promo_rate").isEmpty(); i++) Thread.sleep(20);
        assertEquals("0.5", BaseInternalManager.getCommonKeyExtraValueByKey("promo_rate"));
        assertEquals("", BaseInternalManager.getCommonKeyExtraValueByKey("missing"));
        // File values live at APP_FILES_DIR/Json/<MD5 of the key>; deleting this one keeps
        // common_key from carrying into later tests in the same sandbox.
        new File(BaseInternalManager.APP_FILES_DIR, "Json/" + MD5Util.getValueEncodeByMD5("common_key")).delete();
    }
}
