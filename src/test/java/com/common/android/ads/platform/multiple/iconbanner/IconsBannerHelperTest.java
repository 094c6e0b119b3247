/*
 * Exercises IconsBannerHelper against a local HTTP server that serves a PNG button and PNG or JPEG
 * icons at fixed paths. Tests store the banner config JSON under "custom_icon_banner" and call
 * download(). They then wait for the listener either to count a load or to record a failure
 * message. The helper singleton is destroyed before and after each test, so every test works on a
 * fresh instance.
 */
package com.common.android.ads.platform.multiple.iconbanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.common.android.base.BaseInternalManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class IconsBannerHelperTest {
    private HttpServer server;
    private String base;
    private IconsBannerHelper helper;
    /**
     * Number of onAdsLoaded calls; tests reset it before a second download.
     */
    private final AtomicInteger loaded = new AtomicInteger();
    /**
     * Last failure message; null means no failure has been reported since it was last cleared.
     */
    private final AtomicReference<String> failed = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        waitFor(() -> BaseInternalManager.APP_FILES_DIR != null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only these four paths have handlers; HttpServer answers any other path, such as
        // /missing.png, with 404.
        serve("/btn.png", image("png"));
        serve("/a.png", image("png"));
        serve("/b.jpeg", image("jpg"));
        serve("/c.jpg", image("jpg"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Destroyed first so getInstance builds a new helper with no state left from an earlier
        // test.
        IconsBannerHelper.destory();
        helper = IconsBannerHelper.getInstance(RuntimeEnvironment.getApplication());
        helper.setIconsBannerListener(new IconsBannerHelper.IconsBannerListener() {
            public void onAdsLoaded() { loaded.incrementAndGet(); }
            public void onAdsLoadFailed(String errorMessage) { failed.set(errorMessage); }
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
        IconsBannerHelper.destory();
    }

    @Test
    public void downloadLoadsButtonAndIconsThenReusesCachedFiles() throws Exception {
        String[] icons = {"/a.png", "/b.jpeg", "/c.jpg"};
        cacheJson("/btn.png", icons);
        helper.download();
        waitFor(() -> loaded.get() > 0);

        List<String> paths = helper.getIconsPath();
        // One cached path per icon, in config order, each holding the bytes served for that URL.
        assertEquals(3, paths.size());
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(served(icons[i]), Files.readAllBytes(new File(paths.get(i)).toPath()));
        }
        assertArrayEquals(served("/btn.png"), Files.readAllBytes(new File(helper.getButtonImagePath()).toPath()));
        // The Unity string is the same paths joined with commas.
        assertEquals(String.join(",", paths), helper.getIconsPathForUntiy3D());

        server.stop(0); // files already downloaded and checked by header are used as they are
        loaded.set(0);
        helper.download();
        waitFor(() -> loaded.get() > 0);
        // The second load reuses the same cached files.
        assertEquals(paths, helper.getIconsPath());
    }

    @Test
    public void missingConfigOrBrokenUrlFailsTheLoad() throws Exception {
        // An empty config must fail the load.
        BaseInternalManager.saveLocalValueToFile("custom_icon_banner", "");
        waitFor(() -> "".equals(BaseInternalManager.getLocalValueFromFile("custom_icon_banner")));
        helper.download();
        waitFor(() -> failed.get() != null);

        failed.set(null);
        // An icon URL with no handler returns 404 and fails the load; loaded stays 0 in both
        // cases.
        cacheJson("/btn.png", "/missing.png");
        helper.download();
        waitFor(() -> failed.get() != null);
        assertEquals(0, loaded.get());
    }

    @Test
    public void clickOpensGooglePlayOrTheBrowserWithReferrer() throws Exception {
        cacheJson("/btn.png", "/a.png", "/b.jpeg");
        helper.download();
        waitFor(() -> loaded.get() > 0);
        Application app = RuntimeEnvironment.getApplication();
        // Referrer added to store links: utm_source=iconbanner, utm_medium is the app package and
        // utm_campaign the icon name, URL-encoded. Index 1 gives Game1.
        String referrer = "&referrer=utm_source%3Diconbanner%26utm_medium%3D" + app.getPackageName() + "%26utm_campaign%3DGame1";

        // With no resolver for the market URI, the click opens the https Play page for com.game1.
        helper.clickedIconWithIndexInfo(1);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.game1" + referrer), browser.getData());

        ResolveInfo play = new ResolveInfo();
        play.activityInfo = new ActivityInfo();
        play.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        play.activityInfo.applicationInfo = new ApplicationInfo();
        play.activityInfo.applicationInfo.packageName = "com.android.vending";
        Uri market = Uri.parse("market://details?id=com.game1" + referrer);
        // Once a Play store activity resolves the market URI, the same click opens it in
        // com.android.vending.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, market), play);
        helper.clickedIconWithIndexInfo(1);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(market, store.getData());
        assertEquals("com.android.vending", store.getComponent().getPackageName());
    }

    @Test
    public void pictureTypeComesFromTheHeaderAndMustMatchTheName() throws Exception {
        // The header must match the extension: JPEG bytes pass as .jpg or .jpeg, PNG bytes named
        // .jpg fail, and HTML named .png fails.
        assertTrue(IconsBannerHelper.isPicFormatRight(write("a.png", image("png"))));
        assertTrue(IconsBannerHelper.isPicFormatRight(write("b.jpg", image("jpg"))));
        assertTrue(IconsBannerHelper.isPicFormatRight(write("c.jpeg", image("jpg"))));
        assertFalse(IconsBannerHelper.isPicFormatRight(write("d.jpg", image("png"))));
        assertFalse(IconsBannerHelper.isPicFormatRight(write("e.png", "<html>".getBytes())));
    }

    /**
     * Builds {"btn_img": base + button, "apps": [...]}, where icon i gets icon_name "Game" + i and
     * bundle_id "com.game" + i, counting from 0. The method then waits until the stored value
     * reads back.
     */
    private void cacheJson(String button, String... icons) throws Exception {
        StringBuilder apps = new StringBuilder();
        for (int i = 0; i < icons.length; i++) {
            apps.append(i == 0 ? "" : ",").append("{\"icon\":\"").append(base).append(icons[i])
                    .append("\",\"icon_name\":\"Game").append(i).append("\",\"bundle_id\":\"com.game").append(i).append("\"}");
        }
        String json = "{\"btn_img\":\"" + base + button + "\",\"apps\":[" + apps + "]}";
        BaseInternalManager.saveLocalValueToFile("custom_icon_banner", json);
        waitFor(() -> json.equals(BaseInternalManager.getLocalValueFromFile("custom_icon_banner")));
    }

    private void serve(String path, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    /**
     * Re-encodes the same 4x4 image as the server sends for that path, for comparison with the
     * downloaded file.
     */
    private static byte[] served(String path) throws Exception {
        return image(path.endsWith(".png") ? "png" : "jpg");
    }

    private static byte[] image(String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    /**
     * Writes into the cache dir and returns the absolute path for isPicFormatRight.
     */
    private static String write(String name, byte[] bytes) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file.getAbsolutePath();
    }

    /**
     * Up to 200 rounds of idling the main looper and sleeping 50 ms, about 10 s, then asserts the
     * condition once more.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
