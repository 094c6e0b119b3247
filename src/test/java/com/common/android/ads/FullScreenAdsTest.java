/*
 * Robolectric tests for the InterstitialAds and RewardedAds singletons, driving full-screen units
 * through the IronSource adapter. The static listener records every callback as its name plus the
 * adType, 4 for interstitials and 5 for rewarded, so a test can assert the whole ordered sequence;
 * waitFor pumps the main looper until a condition holds. Each test names its units through
 * meta-data or remote config, marks the singleton inited, preloads, waits out the 2 s show window
 * and shows. Static IronSource switches steer availability and skipping, and setUp and tearDown
 * reset the shared flags, the record and the singletons.
 */
package com.common.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.application.BaseApplication;
import com.common.android.base.monitor.MkMediationSDKsMonitor;
import com.common.android.mkironsourceadapter.MkIronSourceMediationSDKInitUtil;
import com.common.android.mkironsourceadapter.MkIronSourceSDKInitializer;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ironsource.mediationsdk.IronSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FullScreenAdsTest {
    /** What the app heard, e.g. "loaded4", "rewarded5". */
    static final List<String> heard = new ArrayList<>();
    /**
     * Callbacks are recorded as strings so assertions can compare ordered sequences; it is static
     * so BannerAdsTest can reuse it.
     */
    static final AdsListener listener = new AdsListener() {
        public void onAdsLoaded(int adType) { heard.add("loaded" + adType); }
        public void onAdsFailed(int adType, String error) { heard.add("failed" + adType); }
        public void onAdsOpened(int adType) { heard.add("opened" + adType); }
        public void onAdsClosed(int adType) { heard.add("closed" + adType); }
        public void onAdsClicked(int adType) { heard.add("clicked" + adType); }
        public void onAdsRewarded(int adType) { heard.add("rewarded" + adType); }
    };
    private Bundle mMetaData;

    /** Runs the main looper, 100 ms of its clock a turn, until cond holds (at most 20 s). */
    public static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // Up to 200 turns of 100 ms looper time, 20 s in all; the real 50 ms sleep lets work on
        // other threads progress between turns.
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // Fails with everything heard so far, which shows where the sequence went wrong.
        assertTrue("heard " + heard, cond.getAsBoolean());
    }

    /** show() calls within 2 s of the last one are refused: let any earlier one age. */
    public static void waitOutDoubleCallWindow() throws InterruptedException {
        // 2100 ms leaves 100 ms of margin past the 2 s window.
        Thread.sleep(2100);
    }

    @Before
    public void setUp() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        CustomActivityManager.getInstance().setMainActivity(game);
        mMetaData = AppUtils.getApplicationMetaData(RuntimeEnvironment.getApplication());
        heard.clear();
        // isFullScreenAdShowing is global and one test sets it, so it is cleared before and after
        // each test.
        BaseApplication.isFullScreenAdShowing = false;
    }

    @After
    public void tearDown() {
        InterstitialAds.onDestroy();
        RewardedAds.onDestroy();
        IronSource.userSkipsRewardedVideo = false;
        BaseApplication.isFullScreenAdShowing = false;
        // Ads events are switched off again, since one test enables them and others expect none.
        AdsMsg.disableAdsEvent();
    }

    @Test
    public void interstitialLoadsThroughIronSourceShowsOnceAndReloadsAfterClose() throws Exception {
        // Three entries: a DFP unit with no adapter, then an IronSource unit and its duplicate.
        mMetaData.putString("Phone Interstitial", "/6499/example/interstitial, IRONSOURCE-isAppKey, IRONSOURCE-isAppKey");
        FirebaseAnalytics.events.clear();
        InterstitialAds ads = InterstitialAds.getInstance();
        ads.setAdsListener(listener);
        ads.preload();
        // Two seconds of looper time with no callback show that an uninited preload requests
        // nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(heard.isEmpty()); // not inited: no request
        ads.setInited(true);
        ads.preload();
        waitFor(() -> heard.contains("loaded4"));
        assertEquals(Arrays.asList("failed4", "loaded4"), heard); // the DFP unit has no adapter; the duplicate is skipped
        assertTrue(ads.isPreloaded());
        assertTrue(FirebaseAnalytics.events.isEmpty()); // ads events are off until enabled

        // From here on, FirebaseAnalytics.events records the ads events.
        AdsMsg.enableAdsEvent();
        waitOutDoubleCallWindow();
        heard.clear();
        assertTrue(ads.show()); // passing the unloaded DFP unit
        assertFalse(ads.show()); // a second call within 2 s is refused
        waitFor(() -> heard.contains("loaded4"));
        // The unit is requested again after closing, so loaded4 follows closed4.
        assertEquals(Arrays.asList("opened4", "closed4", "loaded4"), heard);
        assertTrue(FirebaseAnalytics.events.stream().anyMatch(e -> e.name.equals("interstitial_ads_showed")));
    }

    /**
     * The mediation side reports IronSource started before IronSource itself is, so the first load
     * fails; once IronSource.init runs, preloading again loads and shows.
     */
    @Test
    public void failedIronSourceLoadIsHeardAndTheUnitLoadsAgainOnceIronSourceStarts() throws Exception {
        IronSource.reset(); // IronSource itself not started yet, while the mediation reports it initialized
        mMetaData.putString("IRONSOURCEInitializerClassName", MkIronSourceMediationSDKInitUtil.class.getName());
        MkMediationSDKsMonitor.getInstance().setup(Arrays.asList("IRONSOURCE"));
        // The state is keyed by the IRONSOURCE- prefix that the unit entries use.
        waitFor(() -> MkIronSourceSDKInitializer.getInstance().isSdkInitialized("IRONSOURCE-"));
        mMetaData.putString("Phone Interstitial", "IRONSOURCE-lvlKey2");
        InterstitialAds ads = InterstitialAds.getInstance();
        ads.setAdsListener(listener);
        ads.setInited(true);
        ads.preload();
        waitFor(() -> heard.contains("failed4"));

        IronSource.init(CustomActivityManager.getInstance().getMainActivity(), "lvlKey2"); // as the mediation SDK does
        // After the failure, a new preload is accepted and now loads.
        ads.preload();
        waitFor(() -> heard.contains("loaded4"));
        waitOutDoubleCallWindow();
        heard.clear();
        assertTrue(ads.show());
        waitFor(() -> heard.contains("closed4"));
        // Only the first two entries are checked, since the reload after closing may already have
        // been heard.
        assertEquals(Arrays.asList("opened4", "closed4"), heard.subList(0, 2));
    }

    /**
     * A DFP-only unit never loads, so show is refused until a full-screen ad is marked showing.
     */
    @Test
    public void showIsHeldWhileAFullScreenAdIsShowingOrNothingIsLoaded() throws Exception {
        mMetaData.putString("Phone Interstitial", "/6499/example/interstitial");
        InterstitialAds ads = InterstitialAds.getInstance();
        ads.setInited(true);
        ads.setAdsListener(listener);
        ads.preload();
        waitFor(() -> heard.contains("failed4"));
        waitOutDoubleCallWindow();
        assertFalse(ads.show()); // nothing loaded

        BaseApplication.isFullScreenAdShowing = true;
        waitOutDoubleCallWindow();
        assertTrue(ads.show()); // taken as shown, but nothing opens over the showing ad
        shadowOf(Looper.getMainLooper()).idle();
        // Only the first load failure was heard: the accepted show opened nothing.
        assertEquals(Arrays.asList("failed4"), heard);
    }

    /**
     * The same unit is shown twice: watched to the end it rewards, skipped it only opens and
     * closes.
     */
    @Test
    public void rewardedVideoRewardsOnlyWhenWatchedToTheEnd() throws Exception {
        mMetaData.putString("Phone Rewarded", "IRONSOURCE-isAppKey");
        RewardedAds ads = RewardedAds.getInstance();
        ads.setInited(true);
        ads.setAdsListener(listener);
        ads.preload();
        waitFor(ads::isPreloaded);

        waitOutDoubleCallWindow();
        heard.clear();
        assertTrue(ads.show());
        waitFor(() -> heard.contains("loaded5"));
        // The reward is heard between the open and the close, and the unit reloads afterwards.
        assertEquals(Arrays.asList("opened5", "rewarded5", "closed5", "loaded5"), heard);

        // From now on the user skips the video, so no rewarded5 is expected.
        IronSource.userSkipsRewardedVideo = true;
        waitOutDoubleCallWindow();
        heard.clear();
        assertTrue(ads.show());
        waitFor(() -> heard.contains("loaded5"));
        assertEquals(Arrays.asList("opened5", "closed5", "loaded5"), heard);
    }

    /**
     * With no rewarded video, show refuses rather than falling back to the loaded interstitial,
     * and an accepted show whose video vanishes before the main thread shows it is heard as a
     * failure.
     */
    @Test
    public void rewardedShowWithNoVideoLeftShowsNoInterstitialAndAShowThatFailsIsHeard() throws Exception {
        mMetaData.putString("Phone Interstitial", "IRONSOURCE-isAppKey");
        mMetaData.putString("Phone Rewarded", "IRONSOURCE-isAppKey");
        InterstitialAds interstitials = InterstitialAds.getInstance();
        RewardedAds rewarded = RewardedAds.getInstance();
        interstitials.setInited(true);
        interstitials.setAdsListener(listener);
        interstitials.preload();
        rewarded.setInited(true);
        rewarded.setAdsListener(listener);
        rewarded.preload();
        waitFor(() -> interstitials.isPreloaded() && rewarded.isPreloaded());

        setRewardedVideoAvailable(false); // IronSource has no video left, its interstitial is ready
        waitOutDoubleCallWindow();
        heard.clear();
        assertFalse(rewarded.show());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Nothing is heard: neither singleton opened an ad.
        assertEquals(Arrays.asList(), heard);
        // The interstitial was not used in place of the video.
        assertTrue(interstitials.isPreloaded());

        setRewardedVideoAvailable(true);
        rewarded.preload();
        waitFor(rewarded::isPreloaded);
        waitOutDoubleCallWindow();
        AtomicBoolean shown = new AtomicBoolean();
        Thread game = new Thread(() -> shown.set(rewarded.show())); // the game's thread: IronSource shows on the main thread
        game.start();
        game.join();
        assertTrue(shown.get());
        setRewardedVideoAvailable(false); // gone before the main thread shows it
        waitFor(() -> heard.contains("failed5"));
        setRewardedVideoAvailable(true); // the next video is loaded, for the tests that follow
    }

    private static void setRewardedVideoAvailable(boolean available) throws ReflectiveOperationException {
        // The flag is a private static field, so reflection sets it with a null receiver.
        Field field = IronSource.class.getDeclaredField("sRewardedVideoAvailable");
        field.setAccessible(true);
        field.setBoolean(null, available);
    }

    /**
     * The rewarded unit comes only from saved remote config; it fails, and the queue timer
     * requests it again about 15 s later.
     */
    @Test
    public void remoteConfigUnitsAreRequestedAgainByTheQueueTimer() throws Exception {
        // Saving needs the app files directory, which may not be set yet when the test starts.
        waitFor(() -> BaseInternalManager.APP_FILES_DIR != null);
        // Removed so that the remote config is the only source of the rewarded unit.
        mMetaData.remove("Phone Rewarded");
        BaseInternalManager.saveLocalValueToFile(AdsManager.REMOTE_CONFIG_KEY, "{\"phone_rewarded\":\"/6499/example/rewarded\"}");
        try {
            waitFor(() -> AdsManager.getInstance().getRemoteConfig() != null); // written on a pool thread
            RewardedAds ads = RewardedAds.getInstance();
            ads.setInited(true);
            ads.setAdsListener(listener);
            ads.preload();
            waitFor(() -> heard.contains("failed5"));
            Thread.sleep(15500); // the queue timer's turn
            // Exactly two failures: the first preload and one timer retry.
            waitFor(() -> heard.size() == 2);
            assertEquals(Arrays.asList("failed5", "failed5"), heard);
        } finally {
            // Clearing the saved config and waiting for the manager to drop it keeps later tests
            // on meta-data units.
            BaseInternalManager.saveLocalValueToFile(AdsManager.REMOTE_CONFIG_KEY, "");
            waitFor(() -> AdsManager.getInstance().getRemoteConfig() == null);
        }
    }
}
