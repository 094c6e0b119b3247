/*
 * Exercises the per-network SDK initializers and the mediation monitor under Robolectric, with a
 * real activity set as the main activity. Recorder keeps every listener callback in order, so each
 * test asserts the exact sequence heard: a listener cached while an initialization is in progress
 * hears "initializing" and then the result, and one added after success hears "success" at once.
 * The monitor finds each SDK's init util through a "<NAME>InitializerClassName" meta-data entry,
 * and its pending timeout is read from the private mScheduledFuture field, which is null once the
 * monitor has finished.
 */
package com.common.android.base;

import static com.common.android.ads.FullScreenAdsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.common.android.base.callback.SDKInitializeListener;
import com.common.android.base.monitor.MkBaseMediationSDKInitUtil;
import com.common.android.base.monitor.MkMediationSDKsMonitor;
import com.common.android.mkamazonplugin.MkAmazonSdkInitializer;
import com.common.android.mkfanadapter.MkFanAdSdkInitializer;
import com.common.android.mkironsourceadapter.MkIronSourceMediationSDKInitUtil;
import com.common.android.mkironsourceadapter.MkIronSourceSDKInitializer;
import com.common.android.mkvungleplugin.MkVungleSdkInitializer;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.facebook.ads.AudienceNetworkAds;
import com.ironsource.mediationsdk.IronSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkInitializationTest {
    /**
     * Meta-data bundle from AppUtils; tests put "<NAME>InitializerClassName" entries into it
     * before asking the monitor to set up NAME.
     */
    private Bundle mMetaData;

    /**
     * Records each callback as a string in a synchronized list, since callbacks can arrive on
     * background threads while the test thread reads the list.
     */
    static class Recorder implements SDKInitializeListener {
        final List<String> heard = Collections.synchronizedList(new ArrayList<>());
        public void onSDKInitSuccess() { heard.add("success"); }
        public void onSDKInitializing() { heard.add("initializing"); }
        public void onSDKInitFailed(String error) { heard.add("failed:" + error); }
    }

    /** A mediation SDK that never finishes initializing. */
    public static class StuckSDKInitUtil extends MkBaseMediationSDKInitUtil {
        /**
         * Static because the monitor creates the util from its class name, so the test never holds
         * the instance and reads its progress here.
         */
        static int waitingTurns = 0;
        /**
         * Set when the monitor gives up waiting; the timeout test resets it to false before its
         * second round.
         */
        static boolean endedWaiting = false;
        public void initAdNetworkExtraBundle() { }
        public void checkMediationSDKInitializerStatus() { }
        /**
         * Each call marks one more turn the monitor spent waiting on this SDK.
         */
        public void waitingAdMediationSDKInit() { waitingTurns++; }
        public void endWaitingAdMediationSDKInit() { endedWaiting = true; }
    }

    @Before
    public void setUp() {
        // A real activity is needed because the initializers and IronSource.init take the main
        // activity from CustomActivityManager.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        CustomActivityManager.getInstance().setMainActivity(game);
        mMetaData = AppUtils.getApplicationMetaData(RuntimeEnvironment.getApplication());
    }

    @Test
    public void initializerAnswersEveryListenerCachedWhileInitializing() throws Exception {
        Recorder first = new Recorder(), second = new Recorder(), later = new Recorder();
        MkVungleSdkInitializer initializer = MkVungleSdkInitializer.getInstance();
        // first starts the initialization; second arrives while it is still in progress, is cached
        // and hears "initializing" right away.
        initializer.init(RuntimeEnvironment.getApplication(), "vungleAppId", first);
        initializer.init(RuntimeEnvironment.getApplication(), "vungleAppId", second);
        assertEquals(Arrays.asList("initializing"), second.heard);
        // Waits until both listeners have their final answer: first only "success", second
        // "initializing" followed by "success".
        waitFor(() -> first.heard.contains("success") && second.heard.size() == 2);
        assertEquals(Arrays.asList("success"), first.heard);
        assertEquals(Arrays.asList("initializing", "success"), second.heard);

        initializer.init(RuntimeEnvironment.getApplication(), "vungleAppId", later);
        assertEquals(Arrays.asList("success"), later.heard); // initialized: answered at once
    }

    @Test
    public void failedInitializationAnswersTheCachedListenersAndAllowsAnotherTry() {
        Recorder listener = new Recorder();
        MkAmazonSdkInitializer initializer = MkAmazonSdkInitializer.getInstance();
        initializer.init(RuntimeEnvironment.getApplication(), "amazonAppId", listener);
        // The Amazon init has not completed yet, which is what lets the failure below be injected
        // while it is still initializing.
        assertTrue(initializer.isSdkInitializing(initializer.getSDKName()));

        // Failing answers every cached listener with "failed:" plus the reason and clears both the
        // initializing and initialized flags, so a later init can start over.
        initializer.doSDKInitializeFail(initializer.getSDKName(), "timeout");
        assertEquals(Arrays.asList("failed:timeout"), listener.heard);
        assertFalse(initializer.isSdkInitializing(initializer.getSDKName()));
        assertFalse(initializer.isSdkInitialized(initializer.getSDKName()));
    }

    @Test
    public void monitorInitializesTheNamedMediationSDKsAndEndsItsTimer() throws Exception {
        // Maps the name IRONSOURCE to the IronSource init util class through meta-data.
        mMetaData.putString("IRONSOURCEInitializerClassName", MkIronSourceMediationSDKInitUtil.class.getName());
        IronSource.init(CustomActivityManager.getInstance().getMainActivity(), "isAppKey"); // as the mediation SDK does
        Recorder listener = new Recorder();
        // The listener is cached on the initializer instead of passed to an init call, so it hears
        // the result the monitor triggers.
        MkIronSourceSDKInitializer.getInstance().cacheSDKInitializeListeners(listener);
        // Completes before returning here: the listener has already heard "success", and the SDK
        // is recorded as initialized under the name "IRONSOURCE-".
        MkMediationSDKsMonitor.getInstance().initSpecifiedAdsSDK("IRONSOURCE");
        assertEquals(Arrays.asList("success"), listener.heard);
        assertTrue(MkIronSourceSDKInitializer.getInstance().isSdkInitialized("IRONSOURCE-"));

        Recorder next = new Recorder();
        MkIronSourceSDKInitializer.getInstance().cacheSDKInitializeListeners(next);
        // UNKNOWN has no meta-data entry, yet the round still ends: next hears "success" and the
        // monitor's timer field goes back to null.
        MkMediationSDKsMonitor.getInstance().setup(Arrays.asList("IRONSOURCE", "UNKNOWN"));
        waitFor(() -> next.heard.contains("success") && monitorTimer() == null);
    }

    @Test
    public void monitorForcesTheEndOfWaitingAfterItsTimeout() throws Exception {
        mMetaData.putString("STUCKInitializerClassName", StuckSDKInitUtil.class.getName());
        // STUCK never reports ready, so the monitor keeps calling waitingAdMediationSDKInit until
        // its timeout calls endWaitingAdMediationSDKInit and clears the timer; the loop allows up
        // to 250 × 100 ms = 25 s.
        MkMediationSDKsMonitor.getInstance().setup(Arrays.asList("STUCK"));
        for (int i = 0; i < 250 && monitorTimer() != null; i++) {
            Thread.sleep(100);
        }
        assertTrue(StuckSDKInitUtil.endedWaiting);
        assertTrue(StuckSDKInitUtil.waitingTurns > 0);

        StuckSDKInitUtil.endedWaiting = false; // a later round waits its own time
        MkMediationSDKsMonitor.getInstance().setup(Arrays.asList("STUCK"));
        // 1.5 s into the new round its timeout has not fired, so the second setup started a timer
        // of its own rather than reusing the finished one.
        Thread.sleep(1500);
        assertFalse(StuckSDKInitUtil.endedWaiting);
        assertNotNull(monitorTimer());
    }

    @Test
    public void fanInitializerAnswersSuccessWhenAudienceNetworkWasStartedElsewhere() throws Exception {
        AudienceNetworkAds.buildInitSettings(RuntimeEnvironment.getApplication()).initialize(); // as a mediation SDK does
        Recorder listener = new Recorder();
        // Audience Network is already initialized, so this init must still answer the listener
        // with success.
        MkFanAdSdkInitializer.getInstance().init(CustomActivityManager.getInstance().getMainActivity(), listener);
        waitFor(() -> listener.heard.contains("success"));
    }

    /**
     * Reads the monitor's private pending-timeout future by reflection; a missing field fails the
     * test as an AssertionError.
     */
    private static Object monitorTimer() {
        try {
            Field field = MkMediationSDKsMonitor.class.getDeclaredField("mScheduledFuture");
            field.setAccessible(true);
            return field.get(MkMediationSDKsMonitor.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
