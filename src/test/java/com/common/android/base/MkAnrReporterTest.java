package com.common.android.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.common.android.base.application.BaseApplication;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Runs the ANR watchdog for real and reads its reports from FirebaseCrashlytics.recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class MkAnrReporterTest {

    private static boolean watchDogAlive() {
        // The watchdog is recognised only by this thread name.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("|ANR-WatchDog|"));
    }

    /**
     * Reads the private list by reflection, so renaming that field breaks this test.
     */
    private static List<?> cachedErrors() {
        try {
            Field field = MkAnrReporter.class.getDeclaredField("mAnrErrorsList");
            field.setAccessible(true);
            return (List<?>) field.get(MkAnrReporter.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the main thread answer once, then waits for the next ANR that reaches Crashlytics. */
    private static String nextReportedMessage() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing first means only reports made after this point are counted.
        FirebaseCrashlytics.recorded.clear();
        // Polls for up to 150 × 100 ms = 15 s.
        for (int i = 0; i < 150 && FirebaseCrashlytics.recorded.isEmpty(); i++) Thread.sleep(100);
        assertFalse(FirebaseCrashlytics.recorded.isEmpty());
        return FirebaseCrashlytics.recorded.get(0).getMessage();
    }

    @Test
    public void frozenMainThreadIsReportedToCrashlyticsUntilTheWatchDogIsReleased() throws InterruptedException {
        assertTrue(MkAnrReporter.getInstance().isInitialized());
        assertEquals(MkAnrReporter.InitState.INITIALIZED.ordinal(), BaseApplication.checkWatchDogState());
        // the reporter is a singleton of this sandbox: a watchdog started by an earlier test class watches a looper
        // whose queue was reset since, so this test starts its own
        BaseApplication.releaseAnrWatchDog();
        BaseApplication.initAnrWatchDog(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        // while the main looper is not idled, to the watchdog the main thread is frozen: until the app says whether
        // to keep running, an ANR is kept
        for (int i = 0; i < 150 && cachedErrors().isEmpty(); i++) Thread.sleep(100);
        assertFalse(cachedErrors().isEmpty());
        // Choosing to keep running sends the kept ANRs along with the next report.
        BaseApplication.keepRunningAnrWatchDog(true);
        assertEquals("SSC Cached ANR Errors", nextReportedMessage()); // the kept ones come along
        assertNotEquals("SSC Cached ANR Errors", nextReportedMessage()); // the next ANR comes alone

        BaseApplication.releaseAnrWatchDog();
        // With the watchdog released, declining to keep running must let its thread end within
        // about 2 s.
        BaseApplication.keepRunningAnrWatchDog(false);
        for (int i = 0; i < 100 && watchDogAlive(); i++) Thread.sleep(20);
        assertFalse(watchDogAlive());
    }
}
