/*
 * Verifies what BaseApplication does when Robolectric boots it: it raises the App_Session counter
 * in the "Local" preferences and mirrors it in appSessionNum, starts the ANR watchdog, registers
 * the application with CustomActivityManager and points APP_FILES_DIR at the app's files
 * directory. Calling onCreate again acts as the next launch, which must raise the count by exactly
 * one.
 */
package com.common.android.base.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.common.android.base.BaseInternalManager;
import com.common.android.base.MkAnrReporter;
import com.common.android.utils.CustomActivityManager;
import com.didiglobal.booster.instrument.ShadowSharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {

    @Test
    public void bootCountsSessionsStartsWatchDogAndPreparesDirs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences local = ShadowSharedPreferences.getSharedPreferences(app, "Local", Context.MODE_PRIVATE);
        long session = local.getLong("App_Session", 0);
        assertTrue(session >= 1);
        assertEquals(session, BaseApplication.appSessionNum);
        assertEquals(MkAnrReporter.InitState.INITIALIZED.ordinal(), BaseApplication.checkWatchDogState());
        assertSame(app, CustomActivityManager.getInstance().getApplication());
        // APP_FILES_DIR can still be null right after boot, so wait up to 100 × 20 ms = 2 s before
        // comparing it.
        for (int i = 0; i < 100 && BaseInternalManager.APP_FILES_DIR == null; i++) {
            Thread.sleep(20);
        }
        assertEquals(app.getFilesDir().getName(), BaseInternalManager.APP_FILES_DIR.getName());

        // With session at 1 after boot, this second onCreate must leave 2 both in preferences and
        // in appSessionNum.
        app.onCreate(); // the next start of the app
        assertEquals(session + 1, local.getLong("App_Session", 0));
        assertEquals(session + 1, BaseApplication.appSessionNum);
    }
}
