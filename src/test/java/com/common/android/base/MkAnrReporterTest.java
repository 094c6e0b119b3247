package com.common.android.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.common.android.base.application.BaseApplication;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MkAnrReporterTest {

    private static boolean watchDogAlive() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("|ANR-WatchDog|"));
    }

    @Test
    public void frozenMainThreadIsReportedToCrashlyticsUntilTheWatchDogIsReleased() throws InterruptedException {
        assertTrue(MkAnrReporter.getInstance().isInitialized());
        assertEquals(MkAnrReporter.InitState.INITIALIZED.ordinal(), BaseApplication.checkWatchDogState());
        BaseApplication.keepRunningAnrWatchDog(true);
        shadowOf(Looper.getMainLooper()).idle();
        FirebaseCrashlytics.recorded.clear();
        // the main looper is not idled from here on: to the watchdog the main thread is frozen
        for (int i = 0; i < 150 && FirebaseCrashlytics.recorded.isEmpty(); i++) Thread.sleep(100);
        assertFalse(FirebaseCrashlytics.recorded.isEmpty());

        BaseApplication.releaseAnrWatchDog();
        BaseApplication.keepRunningAnrWatchDog(false);
        for (int i = 0; i < 100 && watchDogAlive(); i++) Thread.sleep(20);
        assertFalse(watchDogAlive());
    }
}
