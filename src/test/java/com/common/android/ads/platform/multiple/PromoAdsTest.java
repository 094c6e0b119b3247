/*
 * Drives the promo interstitial unit end to end under Robolectric. Each test stores a promo list
 * as JSON under a key and points the "Phone Interstitial" metadata at "PROMO-" plus that key. It
 * then preloads and shows the unit, and drives DfpCustomCrossVideoInterstitialActivity by
 * advancing the main looper clock. A local HTTP server, started fresh for each test, serves the
 * downloaded assets. Background work is awaited by polling: waitFor idles the main looper between
 * checks, and settle waits for BaseInternalManager's thread pool to drain. Listener callbacks are
 * recorded as names in events so tests can count them.
 */
package com.common.android.ads.platform.multiple;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.common.android.R;
import com.common.android.ads.InterstitialAds;
import com.common.android.ads.RewardedAds;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.ads.platform.multiple.promoad.PromoAdCreative;
import com.common.android.ads.platform.multiple.promoad.PromoAdCreativeManager;
import com.common.android.ads.platform.multiple.videonative.DfpCustomCrossAdBridge;
import com.common.android.ads.platform.multiple.videonative.DfpCustomCrossBean;
import com.common.android.ads.platform.multiple.videonative.DfpCustomCrossVideoInterstitialActivity;
import com.common.android.ads.platform.multiple.videonative.DfpCustomPromo;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.application.BaseApplication;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CheckDoubleClickOrCall;
import com.common.android.utils.MD5Util;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PromoAdsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Names of the listener callbacks in the order they arrive; the first test counts its "closed"
     * entries after each round.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private String base;
    private byte[] png;
    /**
     * Paths under /flaky that have already been answered once. Set.add returns true only on the
     * first add, so the first request for each such path gets a 404 and every later one a 200.
     */
    private final Set<String> flakyServed = Collections.synchronizedSet(new HashSet<>());

    @Before
    public void setUp() throws Exception {
        // Waits until the files directory has been set at least once before it is replaced below.
        waitFor(() -> BaseInternalManager.APP_FILES_DIR != null);
        BaseInternalManager.APP_FILES_DIR = app.getFilesDir(); // set once per JVM; each test's app has its own dir
        // Cleared so each test starts with no full-screen ad marked as showing.
        BaseApplication.isFullScreenAdShowing = false;
        // A 4x4 RGB image encoded as PNG is the body for every ".png" request; tests compare
        // cached image files with these bytes.
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        png = out.toByteArray();
        // Port 0 lets the system pick a free port; the chosen port is read back into base only
        // after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The body is computed even for a 404, but it is only written when the response is
            // 200.
            byte[] body = path.endsWith(".png") ? png : served(path);
            boolean missing = path.startsWith("/missing") || (path.startsWith("/flaky") && flakyServed.add(path)); // flaky: fails once
            // A length of -1 tells HttpServer the response has no body.
            exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : body.length);
            if (!missing) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        InterstitialAds.onDestroy();
        server.stop(0);
    }

    /**
     * Body for non-PNG paths, for example "/a.mp4" gives the bytes of "video of /a.mp4";
     * downloaded video files are compared with it.
     */
    private static byte[] served(String path) {
        return ("video of " + path).getBytes();
    }

    /**
     * One promo object of type "vitial". For example, entry("a", "com.game.a", 1, 2, true) gives
     * rank 1 and frequency 2, with image base/a.png and video base/a.mp4. With video false the
     * video URL is an empty string. The image click URL ends in "&img", while the video click URL
     * is the bare market URL for the store id.
     */
    private String entry(String name, String storeId, int rank, int frequency, boolean video) {
        return "{\"type\":\"vitial\",\"rank\":" + rank + ",\"frequency\":" + frequency + ",\"store_id\":\"" + storeId + "\""
                + ",\"image_download_url\":\"" + base + "/" + name + ".png\",\"video_download_url\":\"" + (video ? base + "/" + name + ".mp4" : "")
                + "\",\"image_click_url\":\"market://details?id=" + storeId + "&img\",\"video_click_url\":\"market://details?id=" + storeId + "\"}";
    }

    /**
     * Polls until the stored value reads back unchanged, so a unit started afterwards finds the
     * list.
     */
    private void saveList(String key, String... entries) {
        String json = "[" + String.join(",", entries) + "]";
        BaseInternalManager.saveLocalValueToFile(key, json);
        waitFor(() -> json.equals(BaseInternalManager.getLocalValueFromFile(key)));
    }

    private void startUnit(String key) {
        // The unit id "PROMO-" plus key makes the interstitial read the promo list saved under
        // key.
        AppUtils.getApplicationMetaData(app).putString("Phone Interstitial", "PROMO-" + key);
        InterstitialAds.getInstance().setAdsListener(new AdsListener() {
            public void onAdsLoaded(int adType) { events.add("loaded"); }
            public void onAdsFailed(int adType, String error) { events.add("failed"); }
            public void onAdsOpened(int adType) { events.add("opened"); }
            public void onAdsClosed(int adType) { events.add("closed"); }
            public void onAdsClicked(int adType) { events.add("clicked"); }
            public void onAdsRewarded(int adType) { events.add("rewarded"); }
        });
        // The unit is marked inited before preload, and the method returns only once
        // MkMultipleInterstitials reports an ad loaded.
        InterstitialAds.getInstance().setInited(true);
        InterstitialAds.getInstance().preload();
        waitFor(() -> MkMultipleInterstitials.getInstance().isLoad());
    }

    // show() within 2 s of the last call (and the store within 1 s) is skipped as a double call: tests are faster than users.
    private void forgetLastCall() throws Exception {
        Field last = CheckDoubleClickOrCall.class.getDeclaredField("mLastCallTime");
        last.setAccessible(true);
        // The target is null because the field is static; 0 makes the next call look long past the
        // last one.
        last.setLong(null, 0);
    }

    /**
     * Returns the result of show(), which the tests expect to be false once no promo is left to
     * offer.
     */
    private boolean show() throws Exception {
        forgetLastCall();
        return InterstitialAds.getInstance().show();
    }

    private Intent startedPromo() {
        // getNextStartedActivity removes the intent from the queue, so each started promo can be
        // taken only once.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DfpCustomCrossVideoInterstitialActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private String shownStoreId(Intent intent) {
        // The unique id extra keys the bean in the bridge; the bundle id returned equals the
        // store_id of the entry being shown.
        String id = intent.getStringExtra(DfpCustomCrossVideoInterstitialActivity.UNIQUE_ID_KEY);
        return DfpCustomCrossAdBridge.getInstance().getNativeBean(id).getDfpCustomPromo().getBundleId();
    }

    private String playedVideo(Activity activity) {
        // The VideoView is the first child of videoVideoContent; it must be in the started state
        // before its path is read.
        VideoView video = (VideoView) ((FrameLayout) activity.findViewById(R.id.videoVideoContent)).getChildAt(0);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        return shadowOf(video).getVideoPath();
    }

    private File asset(String name) {
        // Cached file name is the MD5 of the full URL plus the extension of name: "a.mp4" maps to
        // md5(base + "/a.mp4") + ".mp4" in the files dir. The port is part of base, so names
        // differ between tests.
        return new File(app.getFilesDir(), MD5Util.getValueEncodeByMD5(base + "/" + name) + name.substring(name.lastIndexOf('.')));
    }

    private void idleFor(long ms) {
        // Advances the main looper clock by ms and runs every task due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // the first batch download ends by picking the promo of the best rank
    private void waitForFirstPick(String key) {
        waitFor(() -> PromoAdCreativeManager.getInstance().getCurrentDfpCustomPromoByKey("PROMO-" + key) != null);
    }

    // waits until every task given to BaseInternalManager's pool has run
    private void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) BaseInternalManager.getInstance().getThreadPool();
        // Both counts come from the executor and are polled until they match.
        waitFor(() -> pool.getCompletedTaskCount() == pool.getTaskCount());
    }

    @Test
    public void promoUnitShowsVideoThenImageByRankAndFrequencyAndClosesToTheNextPromo() throws Exception {
        // An installed package whose promo must never be offered.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.game.installed";
        shadowOf(app.getPackageManager()).installPackage(installed);
        // Expected order: a (rank 1, frequency 2) twice, then b (rank 2). "self" is the app's own
        // package, "missing" fails its download with 404, and "inst" is already installed.
        saveList("promo-e2e", entry("b", "com.game.b", 2, 1, true), entry("a", "com.game.a", 1, 2, true),
                entry("self", app.getPackageName(), 1, 5, true), entry("missing", "com.game.m", 1, 1, true),
                entry("inst", "com.game.installed", 1, 1, true));
        startUnit("promo-e2e");
        waitForFirstPick("promo-e2e");

        List<String> played = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            // Each round waits for the next promo to load, because the previous close hands over
            // to it.
            waitFor(() -> MkMultipleInterstitials.getInstance().isLoad());
            assertTrue(show());
            ActivityController<DfpCustomCrossVideoInterstitialActivity> controller =
                    Robolectric.buildActivity(DfpCustomCrossVideoInterstitialActivity.class, startedPromo()).setup();
            DfpCustomCrossVideoInterstitialActivity activity = controller.get();
            played.add(playedVideo(activity));
            View close = activity.findViewById(R.id.close);
            // The close button is still hidden at 9900 ms and shows at 10000 ms.
            idleFor(9900);
            assertEquals(View.GONE, close.getVisibility());
            idleFor(100);
            assertEquals(View.VISIBLE, close.getVisibility());
            close.performClick();
            // After close, the video container hides and the static image of the same promo
            // appears; closing that image finishes the activity.
            idleFor(300);
            assertEquals(View.GONE, activity.findViewById(R.id.videoAdsContainer).getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.staicAdsContainer).getVisibility());
            assertNotNull(((ImageView) activity.findViewById(R.id.imageView)).getDrawable());
            activity.findViewById(R.id.imageClose).performClick();
            assertTrue(activity.isFinishing());
            controller.pause().stop().destroy();
            // Exactly one "closed" per round: i rounds give i closed events.
            assertEquals(i, Collections.frequency(events, "closed"));
        }
        assertEquals(Arrays.asList(asset("a.mp4").getPath(), asset("a.mp4").getPath(), asset("b.mp4").getPath()), played);
        // The cached video and image hold exactly the bytes the server sent.
        assertArrayEquals(served("/a.mp4"), Files.readAllBytes(asset("a.mp4").toPath()));
        assertArrayEquals(png, Files.readAllBytes(asset("a.png").toPath()));
        // the app's own promo, the one that fails to download and the installed app's are never offered
        settle();
        // For one second of wall time, with looper time advancing, no further promo becomes
        // loaded.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; ) {
            idleFor(100);
            assertFalse(MkMultipleInterstitials.getInstance().isLoad());
        }
        assertFalse(show());
        assertFalse(asset("self.mp4").exists());
        assertFalse(asset("missing.png").exists() || asset("missing.mp4").exists());
    }

    @Test
    public void videoClickOpensTheStoreWithTheClickUrlAfterCommonKeyCountDown() throws Exception {
        // Enables ad event logging, which is read below through FirebaseAnalytics.events.
        AdsMsg.enableAdsEvent();
        // Config read by the promo activity: a 3-second video delay with a visible countdown and a
        // fake close button.
        BaseInternalManager.saveLocalValueToFile("common_key",
                "{\"video_delay_time\":\"3\",\"show_count_down_timer\":\"true\",\"show_fake_close_btn\":\"true\"}");
        saveList("promo-click", entry("c", "com.game.c", 1, 1, true));
        startUnit("promo-click");
        assertTrue(show());
        DfpCustomCrossVideoInterstitialActivity activity =
                Robolectric.buildActivity(DfpCustomCrossVideoInterstitialActivity.class, startedPromo()).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fakeClose).getVisibility());
        idleFor(100);
        TextView countDown = activity.findViewById(R.id.txtVideoCountDownTimer);
        // After 100 ms the countdown shows "3"; after 3000 ms more it is gone and the real close
        // is visible.
        assertEquals("3", countDown.getText().toString());
        idleFor(3000);
        assertEquals(View.GONE, countDown.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.close).getVisibility());

        // Expected store URI is the video click URL plus "-" and the unit id up to its first dash:
        // "PROMO-promo-click" gives "-PROMO".
        Uri market = Uri.parse("market://details?id=com.game.c-PROMO");
        // With a resolver for this URI, the store intent is expected to target
        // com.android.vending.
        installPlayFor(market);
        forgetLastCall();
        activity.findViewById(R.id.videoAdsContainer).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(market, store.getData());
        assertEquals("com.android.vending", store.getComponent().getPackageName());
        assertTrue(events.contains("clicked"));
        // Both events must carry ads_id equal to the full unit id.
        for (String event : new String[]{"vitial_show", "moki_vitial_video_clicked"}) {
            assertTrue(event, FirebaseAnalytics.events.stream().anyMatch(e -> e.name.equals(event)
                    && "PROMO-promo-click".equals(e.params.getString("ads_id"))));
        }
        // 500 ms after the click the activity has finished.
        idleFor(500);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void imageOnlyPromoShowsItsCloseButtonAfterTheDelay() throws Exception {
        // Video false leaves the video URL empty, so only the image creative exists.
        saveList("promo-image", entry("i", "com.game.i", 1, 1, false));
        startUnit("promo-image");
        assertTrue(show());
        DfpCustomCrossVideoInterstitialActivity activity =
                Robolectric.buildActivity(DfpCustomCrossVideoInterstitialActivity.class, startedPromo()).setup().get();
        idleFor(200);
        assertEquals(View.GONE, activity.findViewById(R.id.videoAdsContainer).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.staicAdsContainer).getVisibility());
        View close = activity.findViewById(R.id.imageClose);
        // The image close stays hidden at 200 ms and is visible after 10000 ms more.
        assertEquals(View.GONE, close.getVisibility());
        idleFor(10000);
        assertEquals(View.VISIBLE, close.getVisibility());
    }

    @Test
    public void closedPromoHandsOverToTheNextAndShowCountsSurviveARestartForADay() throws Exception {
        // Two promos of equal rank, each allowed one show.
        saveList("promo-cache", entry("c", "com.game.c", 1, 1, true), entry("d", "com.game.d", 1, 1, true));
        startUnit("promo-cache");
        waitForFirstPick("promo-cache");
        assertTrue(show());
        Intent intent = startedPromo();
        String first = shownStoreId(intent);
        // Building and destroying the activity closes the promo without any click.
        Robolectric.buildActivity(DfpCustomCrossVideoInterstitialActivity.class, intent).setup().destroy();
        waitFor(() -> MkMultipleInterstitials.getInstance().isLoad()); // nothing left to download: picked from the cache
        settle(); // the show count is saved

        // After a restart the saved count keeps the first promo from being shown again, so the
        // other one is shown.
        InterstitialAds.onDestroy();
        startUnit("promo-cache");
        assertTrue(show());
        assertNotEquals(first, shownStoreId(startedPromo()));
        settle();

        // Moves the unit's "_TIME" record 25 hours back. Both promos have used their one show, so
        // this show only succeeds because the counts were reset.
        BaseInternalManager.saveLocalValueToSP("PROMO-promo-cache_TIME", "" + (System.currentTimeMillis() - 25 * 3600 * 1000L));
        InterstitialAds.onDestroy();
        startUnit("promo-cache"); // a day later the counts start again
        assertTrue(show());
    }

    @Test
    public void promoOfAnAppInstalledMeanwhileIsNoLongerShown() throws Exception {
        // Frequency 9999 keeps the promo available, so only the install can remove it.
        saveList("promo-install", entry("e", "com.game.e", 1, 9999, false));
        startUnit("promo-install");
        waitForFirstPick("promo-install");
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.game.e";
        shadowOf(app.getPackageManager()).installPackage(installed);
        long end = System.currentTimeMillis() + 15000; // the manager checks the installed apps every 10 s
        // Polls the picked promo until it reports not available, failing after 15 s.
        while (PromoAdCreativeManager.getInstance().getCurrentDfpCustomPromoByKey("PROMO-promo-install").isAvailableForShow()) {
            assertTrue("not seen installed", System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
        assertFalse(show());
    }

    @Test
    public void houseAdsOfAUnitIdWithoutDashAndAVideoNameWithoutDotShowAndOpenTheStore() throws Exception {
        // A video URL with no extension is cached under the bare MD5 of the URL; the file is
        // written directly, so no download is needed.
        String video = base + "/clip";
        File clip = new File(app.getFilesDir(), MD5Util.getValueEncodeByMD5(video));
        Files.write(clip.toPath(), served("/clip"));
        // The ad's text assets come from this map: "video_url" for the video and "target_txt" for
        // the store link.
        Map<String, String> texts = Map.of("video_url", video, "target_txt", "market://details?id=com.game.h");
        DfpCustomCrossVideoInterstitialActivity activity =
                showBridged(new DfpCustomCrossBean("house", null, (NativeCustomFormatAd) texts::get), "house");
        assertEquals(clip.getPath(), playedVideo(activity));
        // The unit id "house" has no dash, so the whole id is appended.
        Uri market = Uri.parse("market://details?id=com.game.h-house");
        installPlayFor(market);
        forgetLastCall();
        activity.findViewById(R.id.videoAdsContainer).performClick();
        assertEquals(market, shadowOf(app).getNextStartedActivity().getData());

        // a promo of the unit's own list under the same unit id
        Files.write(asset("h.png").toPath(), png);
        DfpCustomCrossBean bean = new DfpCustomCrossBean("house-promo", null, parsedPromo(entry("h", "com.game.h", 1, 1, false)));
        bean.setAdUnit("house");
        activity = showBridged(bean, "house-promo");
        idleFor(200);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.staicAdsContainer).getVisibility());
    }

    @Test
    public void failedDownloadOfAGivenPromoIsRetriedForThatPromo() throws Exception {
        // The unit is started only so its creative exists for the key; the flaky promo is not in
        // the list.
        saveList("promo-retry", entry("c", "com.game.c", 1, 1, false));
        startUnit("promo-retry");
        DfpCustomPromo flaky = parsedPromo(entry("flaky", "com.game.f", 1, 1, false));
        PromoAdCreativeManager.getInstance().getPromoAdCreativeByKey("PROMO-promo-retry").tryDownloadAssets(flaky);
        // The first request for flaky.png gets a 404, so the file can only appear after a second,
        // successful attempt.
        waitFor(() -> asset("flaky.png").exists());
    }

    @Test
    public void releasingOnePromoUnitKeepsTheOtherUnitsPromos() throws Exception {
        saveList("promo-rewarded", entry("r", "com.game.r", 1, 1, false));
        saveList("promo-interstitial", entry("i", "com.game.i", 1, 1, false));
        AppUtils.getApplicationMetaData(app).putString("Phone Rewarded", "PROMO-promo-rewarded");
        try {
            RewardedAds.getInstance().setInited(true);
            RewardedAds.getInstance().preload();
            // The rewarded unit must be preloaded before the interstitial unit is started and
            // released.
            waitFor(() -> RewardedAds.getInstance().isPreloaded());
            startUnit("promo-interstitial");
            InterstitialAds.onDestroy();
            assertNotNull(PromoAdCreativeManager.getInstance().getPromoAdCreativeByKey("PROMO-promo-rewarded"));
        } finally {
            RewardedAds.onDestroy();
            // Runs even on failure, so later tests do not find a rewarded unit id in the metadata.
            AppUtils.getApplicationMetaData(app).remove("Phone Rewarded");
        }
    }

    // a promo of rank 1 as PromoAdCreative reads it from a promo list
    private static DfpCustomPromo parsedPromo(String entry) {
        // get(1) picks the promos grouped under rank 1 and get(0) the first of them; the entries
        // passed in use rank 1.
        return PromoAdCreative.generateDfpCustomPromoInfosFromJson("[" + entry + "]").get(1).get(0);
    }

    // the promo activity as a unit starts it for a bean handed over through the bridge
    private DfpCustomCrossVideoInterstitialActivity showBridged(DfpCustomCrossBean bean, String uniqueId) {
        // The activity looks up the bean by the id passed in its UNIQUE_ID_KEY extra.
        DfpCustomCrossAdBridge.getInstance().putNativeBean(uniqueId, bean);
        return Robolectric.buildActivity(DfpCustomCrossVideoInterstitialActivity.class, new Intent(app,
                DfpCustomCrossVideoInterstitialActivity.class).putExtra(DfpCustomCrossVideoInterstitialActivity.UNIQUE_ID_KEY, uniqueId)).setup().get();
    }

    /**
     * Registers a Play store activity for ACTION_VIEW on this exact URI, so the store intent can
     * resolve to com.android.vending.
     */
    private void installPlayFor(Uri market) {
        ResolveInfo play = new ResolveInfo();
        play.activityInfo = new ActivityInfo();
        play.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        play.activityInfo.applicationInfo = new ApplicationInfo();
        play.activityInfo.applicationInfo.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, market), play);
    }

    /**
     * Polls with a 10-second wall-clock limit. Each round advances the main looper by 50 ms and
     * sleeps 20 ms of real time, so both posted UI tasks and background threads can progress.
     */
    private void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idleFor(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
