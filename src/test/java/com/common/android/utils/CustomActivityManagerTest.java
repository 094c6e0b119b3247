/*
 * Tracks activity lifecycle events through CustomActivityManager on Robolectric activities. The
 * test resets the singleton, gives it the application and has it read the in-app activity classes
 * declared for the package. It then checks the top activity, the last activity name, whether a
 * resume came back from an in-app activity, and whether the app is in the background. These checks
 * follow a sequence of lifecycle steps: open the main activity, start the in-app activity over it,
 * return to the main activity, then stop everything.
 */
package com.common.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.common.android.ads.platform.multiple.videonative.DfpCustomCrossVideoInterstitialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomActivityManagerTest {

    @Test
    public void tracksActivitiesAndTellsAResumeFromAnInAppActivity() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // destroy drops the singleton so getInstance starts from empty tracking state.
        CustomActivityManager.destroy();
        CustomActivityManager manager = CustomActivityManager.getInstance();
        manager.setApplication(app);
        manager.filterAllInAppActivities(app);
        String promo = DfpCustomCrossVideoInterstitialActivity.class.getName();
        // Only DfpCustomCrossVideoInterstitialActivity is in the in-app list read for this
        // package.
        assertEquals(List.of(promo), CustomActivityManager.getActivitiesClass(app, app.getPackageName()));

        ActivityController<Activity> main = Robolectric.buildActivity(Activity.class).setup();
        manager.setMainActivity(main.get());
        assertSame(main.get(), manager.getTopActivity());
        assertFalse(manager.isAppBackground());
        main.pause().resume();
        // once the in-app list is read, coming back from the main activity itself is no in-app resume
        for (int i = 0; i < 100 && manager.resumeFromInAppActivity(main.get()); i++) Thread.sleep(20);
        assertFalse(manager.resumeFromInAppActivity(main.get()));

        // The order follows a return from one screen to another: the main activity pauses, the
        // in-app activity starts, then it pauses, the main activity resumes, and the in-app
        // activity stops last.
        main.pause();
        ActivityController<DfpCustomCrossVideoInterstitialActivity> inApp =
                Robolectric.buildActivity(DfpCustomCrossVideoInterstitialActivity.class).setup();
        assertSame(inApp.get(), manager.getTopActivity());
        inApp.pause();
        main.resume();
        inApp.stop();
        assertEquals(promo, manager.getLastActivityName());
        // The last activity before this resume was in the in-app list, so the resume counts as one
        // from an in-app activity.
        assertTrue(manager.resumeFromInAppActivity(main.get()));
        assertSame(main.get(), manager.getTopActivity());

        main.pause().stop();
        // With the main activity stopped and no other activity started, the app reports being in
        // the background.
        assertTrue(manager.isAppBackground());
    }
}
