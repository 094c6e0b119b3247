package com.common.android.ads.platform.multiple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.common.android.R;
import com.common.android.ads.InterstitialAds;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.multiple.videonative.DfpCustomCrossVideoInterstitialActivity;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.application.BaseApplication;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CheckDoubleClickOrCall;
import com.common.android.utils.MD5Util;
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
import java.util.Set;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PromoAdsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private HttpServer server;
    private String base;
    private byte[] png;

    @Before
    public void setUp() throws Exception {
        waitFor(() -> BaseInternalManager.APP_FILES_DIR != null);
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        png = out.toByteArray();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".png") ? png : ("video" + path).getBytes();
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, path.startsWith("/missing") ? -1 : body.length);
            if (!path.startsWith("/missing")) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        BaseApplication.isFullScreenAdShowing = false;
        InterstitialAds.getInstance().setAdsListener(new AdsListener() {
            public void onAdsLoaded(int adType) { events.add("loaded"); }
            public void onAdsFailed(int adType, String error) { events.add("failed"); }
            public void onAdsOpened(int adType) { events.add("opened"); }
            public void onAdsClosed(int adType) { events.add("closed"); }
            public void onAdsClicked(int adType) { events.add("clicked"); }
            public void onAdsRewarded(int adType) { events.add("rewarded"); }
        });
    }

    @After
    public void tearDown() {
        InterstitialAds.onDestroy();
        server.stop(0);
    }

    private String entry(String name, String storeId, int frequency) {
        return "{\"type\":\"vitial\",\"rank\":1,\"frequency\":" + frequency + ",\"store_id\":\"" + storeId + "\""
                + ",\"image_download_url\":\"" + base + "/" + name + ".png\",\"video_download_url\":\"" + base + "/" + name + ".mp4\""
                + ",\"image_click_url\":\"market://details?id=" + storeId + "\",\"video_click_url\":\"market://details?id=" + storeId + "\"}";
    }

    private void preloadPromoUnit(String key, String... entries) {
        String json = "[" + String.join(",", entries) + "]";
        BaseInternalManager.saveLocalValueToFile(key, json);
        waitFor(() -> json.equals(BaseInternalManager.getLocalValueFromFile(key)));
        AppUtils.getApplicationMetaData(app).putString("Phone Interstitial", "PROMO-" + key);
        InterstitialAds.getInstance().setInited(true);
        InterstitialAds.getInstance().preload();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File asset(String name) {
        return new File(app.getFilesDir(), MD5Util.getValueEncodeByMD5(base + "/" + name) + name.substring(name.lastIndexOf('.')));
    }

    // show() within 2 s of the last call is skipped as a double call: the tests call it faster than a user.
    private boolean show() throws Exception {
        Field last = CheckDoubleClickOrCall.class.getDeclaredField("mLastCallTime");
        last.setAccessible(true);
        last.setLong(null, 0);
        return InterstitialAds.getInstance().show();
    }

    private ActivityController<DfpCustomCrossVideoInterstitialActivity> startedPromo() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DfpCustomCrossVideoInterstitialActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DfpCustomCrossVideoInterstitialActivity.class, intent).setup();
    }

    private String playedVideo(DfpCustomCrossVideoInterstitialActivity activity) {
        VideoView video = (VideoView) ((FrameLayout) activity.findViewById(R.id.videoVideoContent)).getChildAt(0);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        return shadowOf(video).getVideoPath();
    }

    @Test
    public void promoUnitDownloadsShowsVideoThenImageAndClosesToTheNextPromo() throws Exception {
        preloadPromoUnit("promo-e2e", entry("a", "com.game.a", 1), entry("b", "com.game.b", 1),
                entry("self", app.getPackageName(), 5), entry("missing", "com.game.m", 1));
        waitFor(() -> events.contains("loaded") && asset("a.mp4").exists() && asset("b.mp4").exists());
        assertTrue(Files.readAllBytes(asset("a.mp4").toPath()).length > 0);
        assertEquals(png.length, asset("b.png").length());

        Set<String> played = new HashSet<>();
        for (int i = 1; i <= 2; i++) {
            waitFor(() -> MkMultipleInterstitials.getInstance().isLoad());
            assertTrue(show());
            ActivityController<DfpCustomCrossVideoInterstitialActivity> controller = startedPromo();
            DfpCustomCrossVideoInterstitialActivity activity = controller.get();
            played.add(playedVideo(activity));
            View close = activity.findViewById(R.id.close);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
            assertEquals(View.GONE, close.getVisibility());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(View.VISIBLE, close.getVisibility());
            close.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertEquals(View.GONE, activity.findViewById(R.id.videoAdsContainer).getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.staicAdsContainer).getVisibility());
            assertNotNull(((ImageView) activity.findViewById(R.id.imageView)).getDrawable());
            activity.findViewById(R.id.imageClose).performClick();
            assertTrue(activity.isFinishing());
            controller.pause().stop().destroy();
            assertEquals(i, Collections.frequency(events, "closed"));
        }
        assertEquals(new HashSet<>(Arrays.asList(asset("a.mp4").getPath(), asset("b.mp4").getPath())), played);
        // each promo is shown once (frequency 1); the app's own promo and the one that fails to download never are
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(MkMultipleInterstitials.getInstance().isLoad());
        }
        assertFalse(show());
        assertFalse(asset("self.mp4").exists());
        assertFalse(asset("missing.mp4").exists());
    }

    private void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
