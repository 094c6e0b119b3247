/*
 * Covers a spread of AppUtils helpers under Robolectric. These are JSON parsing and checks, file
 * names and extensions taken from URLs, cached file paths, meta-data read as strings, and network
 * state. It also covers opening a store link through the package manager, and picking a random
 * sub-list. Several tests change shared state such as the meta-data bundle, shadowed system
 * services, static fields and the CustomActivityManager singleton. They set or undo that state
 * inside the test itself.
 */
package com.common.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;

import com.common.android.base.BaseInternalManager;
import com.common.android.beans.CommonKeyBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void jsonHelpersReadWriteAndRejectBrokenText() {
        // The JSON key video_delay_time fills the field videoDelayTime, and toJson writes it back
        // under the same key, so the round trip gives the input text again.
        CommonKeyBean bean = AppUtils.fromJson("{\"video_delay_time\":\"3\"}", CommonKeyBean.class);
        assertEquals("3", bean.videoDelayTime);
        assertEquals("{\"video_delay_time\":\"3\"}", AppUtils.toJson(bean));
        // Truncated JSON gives null instead of an exception; isJson below rejects the same kind of
        // text.
        assertNull(AppUtils.fromJson("{\"video_delay_time\":", CommonKeyBean.class));
        assertTrue(AppUtils.isJson("{\"a\":[1,2]}"));
        assertFalse(AppUtils.isJson("{\"a\":"));
        assertFalse(AppUtils.isJson(""));
        // A missing asset gives null instead of throwing.
        assertNull(AppUtils.loadLocalJsonFromAssets(app, "missing.json"));
    }

    @Test
    public void urlFileNamesAndCachedFilePath() throws InterruptedException {
        String url = "https://cdn.example.com/promo/Banner.PNG";
        // The name is the last path segment with its case kept, while the extension below is
        // lower-cased with its dot: Banner.PNG gives ".png". A segment with no dot gives an empty
        // extension.
        assertEquals("Banner.PNG", AppUtils.getFileNameFromUrl(url));
        assertEquals(".png", AppUtils.getFileExtFromUrl(url));
        assertEquals("", AppUtils.getFileExtFromUrl("https://cdn.example.com/promo/video"));
        // APP_FILES_DIR is filled in asynchronously, so this polls for up to 100 × 20 ms = 2 s
        // before building the expected path.
        for (int i = 0; i < 100 && BaseInternalManager.APP_FILES_DIR == null; i++) Thread.sleep(20);
        // The cached path is the files directory plus the MD5 of the whole URL plus the
        // lower-cased extension.
        assertEquals(new File(BaseInternalManager.APP_FILES_DIR, MD5Util.getValueEncodeByMD5(url) + ".png").getPath(),
                AppUtils.getCachedFilePathByUrl(app, url));
    }

    @Test
    public void stringMetaDataAndNetworkState() {
        Bundle metaData = AppUtils.getApplicationMetaData(app);
        // An int stored in meta-data is read back as the string "42".
        metaData.putInt("test_app_number", 42);
        assertEquals("42", AppUtils.getStringMetaData(app, "test_app_number"));
        metaData.remove("test_app_number");
        assertNull(AppUtils.getStringMetaData(app, "test_app_number"));

        assertTrue(AppUtils.isNetworkAvailable(app));
        // With no active network info the check reports no network; Robolectric's default has one,
        // as the previous assertion shows.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(AppUtils.isNetworkAvailable(app));
    }

    @Test
    public void openAppStoreGoesToGooglePlayAndLaunchAppDetailNeedsTheStoreInstalled() throws Exception {
        // Zeroing the static mLastCallTime and clearing the ignore-resume flag gives both a known
        // start before openAppStore runs.
        Field lastCall = CheckDoubleClickOrCall.class.getDeclaredField("mLastCallTime");
        lastCall.setAccessible(true);
        lastCall.setLong(null, 0);
        CustomActivityManager.getInstance().setWillIgnoreResumeFlag(false);
        String link = "market://details?id=com.example.game";
        ResolveInfo play = new ResolveInfo();
        play.activityInfo = new ActivityInfo();
        play.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        play.activityInfo.applicationInfo = new ApplicationInfo();
        play.activityInfo.applicationInfo.packageName = "com.android.vending";
        // Registers the Play Store activity as the resolver for a VIEW intent on this market link,
        // so openAppStore finds it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), play);

        AppUtils.openAppStore(app, link);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.vending", started.getComponent().getPackageName());
        assertEquals(link, started.getDataString());
        // Opening the store also sets the ignore-resume flag on the activity manager.
        assertTrue(CustomActivityManager.getInstance().isIgnoreResume());

        // With the given store package not installed, a toast names it and no activity is started.
        AppUtils.launchAppDetail(app, link, "com.amazon.venezia");
        assertEquals("com.amazon.venezia is not installed!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        PackageInfo store = new PackageInfo();
        store.packageName = "com.amazon.venezia";
        shadowOf(app.getPackageManager()).installPackage(store);
        AppUtils.launchAppDetail(app, link, "com.amazon.venezia");
        // Once the package is installed, the intent is addressed to that store package.
        assertEquals("com.amazon.venezia", shadowOf(app).getNextStartedActivity().getPackage());
    }

    @Test
    public void randomSubListPicksDistinctItemsAndLeavesTheListAsItIs() {
        List<Integer> list = new ArrayList<>(List.of(1, 2, 3, 4, 5));
        // Three distinct items are picked from five, and the list passed in is left in its
        // original order and contents.
        List<Integer> picked = AppUtils.randomSubList(list, 3);
        assertEquals(3, new HashSet<>(picked).size());
        assertTrue(list.containsAll(picked));
        assertEquals(List.of(1, 2, 3, 4, 5), list);
        // Asking for as many items as the list holds returns each of them once.
        assertEquals(Set.of(1, 2, 3, 4, 5), new HashSet<>(AppUtils.randomSubList(list, 5))); // no more than there are
    }
}
