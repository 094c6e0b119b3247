package com.common.android.example;

import android.app.Activity;

import com.common.android.base.BaseInternalManager;
import com.common.android.base.MkAnrReporter;
import com.common.android.base.application.BaseApplication;
import com.common.android.utils.CustomActivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the SDK in Robolectric as a game would: Robolectric boots BaseApplication from the manifest,
 * the game's main activity is created and handed to CustomActivityManager. Run it with README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // setup() drives the activity through create, start and resume before it is handed to
        // CustomActivityManager.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        CustomActivityManager.getInstance().setMainActivity(game);
        // Waits up to 100 × 20 ms = 2 s for the background setup. Until it finishes, the dirs
        // print as null.
        for (int i = 0; i < 100 && BaseInternalManager.APP_FILES_DIR == null; i++) {
            Thread.sleep(20);
        }
        System.out.println("application:    " + CustomActivityManager.getInstance().getApplication());
        System.out.println("main activity:  " + CustomActivityManager.getInstance().getMainActivity());
        System.out.println("session number: " + BaseApplication.appSessionNum);
        // checkWatchDogState returns an ordinal of MkAnrReporter.InitState, which is turned back
        // into its name here.
        System.out.println("watchdog state: " + MkAnrReporter.InitState.values()[BaseApplication.checkWatchDogState()]);
        System.out.println("app files dir:  " + BaseInternalManager.APP_FILES_DIR);
        System.out.println("app cache dir:  " + BaseInternalManager.App_CACHE_DIR);
    }
}
