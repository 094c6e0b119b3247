/*
 * Robolectric tests for the BannerAds singleton, reusing the heard list, listener and waitFor from
 * FullScreenAdsTest. Each test names the banner unit through the "Phone Banner" meta-data, marks
 * the singleton inited, preloads and pumps the main looper until the outcome shows. They check
 * where the view is attached, its gravity and margins after setLayout and setPosition, and hiding
 * and removal. They also check that the banner follows a registered activity as it resumes, and
 * that a unit without the IRONSOURCE- prefix reports failure and creates no view. tearDown
 * destroys the banner so no state carries over.
 */
package com.common.android.ads;

import static com.common.android.ads.FullScreenAdsTest.heard;
import static com.common.android.ads.FullScreenAdsTest.listener;
import static com.common.android.ads.FullScreenAdsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BannerAdsTest {
    private Activity mGame;
    private Bundle mMetaData;

    @Before
    public void setUp() {
        mGame = Robolectric.buildActivity(Activity.class).setup().get();
        CustomActivityManager.getInstance().setMainActivity(mGame);
        mMetaData = AppUtils.getApplicationMetaData(RuntimeEnvironment.getApplication());
        // heard is static and shared with FullScreenAdsTest, so it is emptied before each test.
        heard.clear();
    }

    @After
    public void tearDown() {
        BannerAds.onDestroy();
    }

    /**
     * The cast holds because the banner sits in the activity's content view, a FrameLayout.
     */
    private static FrameLayout.LayoutParams params(View view) {
        return (FrameLayout.LayoutParams) view.getLayoutParams();
    }

    @Test
    public void bannerShowsInTheMainActivityWhereItIsPlacedHiddenAndRemoved() throws Exception {
        mMetaData.putString("Phone Banner", "IRONSOURCE-isAppKey");
        BannerAds banner = BannerAds.getInstance();
        // Without this flag, preload sends no request.
        banner.setInited(true);
        banner.setAdsListener(listener);
        banner.setRefreshInterval(300);
        banner.setLayout(BannerAds.LAYOUT_TYPE.kLayoutTopCenter);
        banner.preload();
        waitFor(banner::isLoaded);

        banner.show();
        // Runs the work that show posted to the main looper before the view is checked.
        shadowOf(Looper.getMainLooper()).idle();
        View adView = banner.getAdView();
        assertSame(mGame.findViewById(android.R.id.content), adView.getParent());
        assertTrue(banner.isShowing());
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, params(adView).gravity);

        waitFor(() -> heard.size() >= 2); // the refresh timer requests it again
        // Both loads come from the banner, adType 1: the first load, then the timer's reload.
        assertEquals(Arrays.asList("loaded1", "loaded1"), heard.subList(0, 2));

        banner.setLayout(BannerAds.LAYOUT_TYPE.kLayoutCenterRight);
        // Expected: bottomMargin = screen height − y and leftMargin = −x; on an 800-px-high
        // screen, y = 300 gives 500, and x = 10 gives −10.
        banner.setPosition(10, 300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Gravity.RIGHT | Gravity.CENTER_VERTICAL, params(adView).gravity);
        int height = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().heightPixels;
        assertEquals(height - 300, params(adView).bottomMargin);
        assertEquals(-10, params(adView).leftMargin);

        banner.setVisible(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, adView.getVisibility());
        assertFalse(banner.isShowing());
        banner.setVisible(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(banner.isShowing());

        banner.remove();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(adView.getParent());
        assertFalse(banner.isShowing());
    }

    @Test
    public void bannerFollowsTheRegisteredActivityThatResumes() throws Exception {
        mMetaData.putString("Phone Banner", "IRONSOURCE-isAppKey");
        BannerAds banner = BannerAds.getInstance();
        banner.setInited(true);
        banner.preload();
        waitFor(banner::isLoaded);
        banner.show();
        shadowOf(Looper.getMainLooper()).idle();

        Robolectric.buildActivity(Activity.class).setup(); // not registered for the banner: it stays
        assertSame(mGame.findViewById(android.R.id.content), banner.getAdView().getParent());

        // Created and started but not resumed, so it can register before resume moves the banner
        // to it.
        ActivityController<Activity> level = Robolectric.buildActivity(Activity.class).create().start();
        AppUtils.registerContextForBanner(level.get());
        level.resume();
        assertSame(level.get().findViewById(android.R.id.content), banner.getAdView().getParent());
        // Unregistered so the extra activity holds no banner registration into later tests.
        AppUtils.unRegisterContextForBanner(level.get());
    }

    @Test
    public void failedBannerUnitReportsAndShowsNothing() throws Exception {
        // No IRONSOURCE- prefix, so the unit is DFP and its load fails.
        mMetaData.putString("Phone Banner", "/6499/example/banner");
        BannerAds banner = BannerAds.getInstance();
        banner.setInited(true);
        banner.setAdsListener(listener);
        banner.preload();
        waitFor(() -> heard.contains("failed1"));
        banner.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(banner.isLoaded());
        assertFalse(banner.isShowing());
        assertNull(banner.getAdView());
    }
}
