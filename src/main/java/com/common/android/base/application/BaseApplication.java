/*
 * Base application class that records the start time on creation, wires up activity tracking and
 * crash/ANR reporting, and increments a session counter kept in shared preferences. It registers
 * itself as its own activity lifecycle callback: created and resumed activities become the top
 * activity, paused ones the paused activity, and started/stopped calls raise and lower a counter.
 * The watchdog methods forward to a static ReporterListener set from outside, and each does
 * nothing when none is set. Static helpers keep per-network ad extras, run work on the main thread
 * and log time elapsed since start.
 */
package com.common.android.base.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.common.android.base.BaseInternalManager;
import com.common.android.base.MkAnrReporter;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;
import com.didiglobal.booster.instrument.ShadowSharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BaseApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks{
    private static String TAG = "BaseApplication";

    public static boolean isFullScreenAdShowing = false;
    public static boolean bClickedFullScreenAd = false;
    public static ConcurrentHashMap<String, ArrayList<String>> groupedAdUnitIdMap;
    /**
     * appStartTime is set in onCreate; appSessionNum holds the counter read from and written back
     * to the "Local" preferences.
     */
    public static long appStartTime = 0, appSessionNum = 0;

    //*CrashWatchDog*//
    public interface ReporterListener {
        int OnInitState();
        void OnInitReporterSDKs(Application application);
        void OnReleaseAnrWatchDog();
        void OnKeepRunningAnrWatchDog(boolean keepRunning);
    }
    public interface ArcaReporterListener {
        void OnArcaReporter(Throwable ex);
    }

    /**
     * Stays null until setReporterListener is called, and every forwarder below checks for null
     * before calling it.
     */
    private static ReporterListener mReporterListener = null;

    public static Bundle mGameEventParamsWrapper;

    public static ReporterListener getReporterListener() {
        return mReporterListener;
    }

    public static void setReporterListener(ReporterListener listener) {
        mReporterListener = listener;
    }

    //Start AnrWatchDog Tracker
    public static void initAnrWatchDog(Application application) {
        if (null != getReporterListener()) {
            getReporterListener().OnInitReporterSDKs(application);
        }
    }
    //Release AnrWatchDog Tracker
    public static void releaseAnrWatchDog() {
        if (null != getReporterListener()) {
            getReporterListener().OnReleaseAnrWatchDog();
        }
    }
    //Tell the AnrWatchDog Tracker whether to keep running
    public static void keepRunningAnrWatchDog(boolean keepRunning) {
        if (null != getReporterListener()) {
            getReporterListener().OnKeepRunningAnrWatchDog(keepRunning);
        }
    }
    /**
     * Returns -1 when no listener is set; otherwise it returns whatever the listener reports.
     */
    public static int checkWatchDogState() {
        int init_state = -1;
        if (null != getReporterListener()) {
            init_state = getReporterListener().OnInitState();
        }
        return init_state;
    }
    //*Add ad network extra bundle*//

    private static final Map<Class<?>, Bundle> adNetworkExtraBundles = new HashMap<>();

    /**
     * The first bundle registered for a class wins, and later calls for the same class are ignored
     * rather than replacing it.
     */
    public static void addNetworkExtraBundle(Class<?> networkClass, Bundle extras) {
        if (!adNetworkExtraBundles.containsKey(networkClass)) {
            adNetworkExtraBundles.put(networkClass, extras);
        }
    }

    /**
     * Returns the field itself rather than a copy, so callers read and can change the same map.
     */
    public static Map<Class<?>, Bundle> getAdNetworkExtraBundles() {
        return adNetworkExtraBundles;
    }

    /**
     * Handler used by runOnUiThread to post to the main thread.
     */
    private static final android.os.Handler mHandler = new android.os.Handler();

    /**
     * On the main thread the action runs at once, before this method returns; from any other
     * thread it is only queued, so it may not have run when the call returns.
     */
    public static void runOnUiThread(Runnable action) {
        Thread currentThread = Thread.currentThread();
        //Only if we are not in mainLooper Thread
        if (currentThread != Looper.getMainLooper().getThread()) {
            // Posts to Main Thread
            mHandler.post(action);
        } else {
            // To run on current UiThread directly
            action.run();
        }
    }
    /**
     * Before onCreate sets appStartTime, the value is 0, so this returns the raw current epoch
     * milliseconds.
     */
    public static long getTimeIntervalFromAppStart() {
        return (System.currentTimeMillis() - appStartTime);
    }

    /**
     * A null string logs nothing. For example, an interval of 1500 ms is logged as "1.5 s".
     */
    public static void logTimelineWithInfo(String infoStr) {

        if (infoStr != null) {
            final String TAG_TIMELINE = "TimeReview";
            long time_interval = BaseApplication.getTimeIntervalFromAppStart();
            TLog.i(TAG_TIMELINE, infoStr + ", time interval = " + (time_interval*1.0F)/1000.0F +" s");
        }
    }

    @Override
    public void onCreate() {
        TLog.d(TAG, "onCreate");

        // Set before super.onCreate, so the timeline measurements include everything that follows,
        // super.onCreate among it.
        appStartTime= System.currentTimeMillis();

        super.onCreate();

        AppUtils.syncIsDebug(this);

        CustomActivityManager.getInstance().setApplication(this);
        BaseInternalManager.initAppDirs(this, null);

        registerActivityLifecycleCallbacks(this);

        CustomActivityManager.getInstance().filterAllInAppActivities(this);

        MkAnrReporter.getInstance().initReporter();

        // Has an effect only if setReporterListener was called before this point.
        initAnrWatchDog(this);

        // Set App_Session Number
        SharedPreferences localInfoPrefs;
        localInfoPrefs = ShadowSharedPreferences.getSharedPreferences(this, "Local", MODE_PRIVATE);
        // The count starts at 0 when the key is missing, so the first launch stores 1, and a
        // stored 4 becomes 5. apply() writes it asynchronously.
        appSessionNum = (localInfoPrefs.getLong("App_Session", 0) + 1L);
        localInfoPrefs.edit().putLong("App_Session", appSessionNum).apply();
    }

    @Override
    protected void attachBaseContext(Context base) {
        TLog.d(TAG, "attachBaseContext");
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext, because MultiDex.install needs the base context to
        // be attached first.
        MultiDex.install(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        TLog.d("TActivity", "onActivityCreated:"+activity);

        // Both created and resumed callbacks set the top activity, so an activity returning to the
        // foreground takes the slot back.
        CustomActivityManager.getInstance().setTopActivity(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        TLog.d("TActivity", "onActivityStarted:"+activity);

        // Paired with releaseActivityCounter in onActivityStopped, so the counter moves once up
        // and once down for each start/stop cycle.
        CustomActivityManager.getInstance().addActivityCounter();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        TLog.d("TActivity", "onActivityResumed:"+activity);

        CustomActivityManager.getInstance().setTopActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        TLog.d("TActivity", "onActivityPaused:"+activity);

        CustomActivityManager.getInstance().setPausedActivity(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        TLog.d("TActivity", "onActivityStopped:"+activity);

        CustomActivityManager.getInstance().releaseActivityCounter();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    /**
     * Reads a boolean from the application meta-data.
     * @param key meta-data key
     * @return the value, or true if the meta-data can't be read
     */
    private boolean getBooleanMeta(String key) {
        // true is kept only when an exception is thrown, for example if the meta-data can't be
        // read. A key that is present in the bundle but missing returns false from
        // Bundle.getBoolean.
        boolean result = true;
        try {
            Bundle bundle = AppUtils.getApplicationMetaData(this);
            result = bundle.getBoolean(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * @return true: ads enable,
     *         false: ads disable
     */
    public boolean isEnableAdsSDK() {

        return getBooleanMeta("mk_ads_sdk_enabled");
    }

    /**
     *
     * @return true: analytics enable
     * false: analytics disable
     */
    public boolean isEnableAnalyticsSDK() {

        // The flag is inverted: a missing key gives true (enabled), but a read failure gives false
        // because the helper's default is negated.
        return !getBooleanMeta("firebase_analytics_collection_deactivated");
    }

    /**
     *
     * @return true: crashlytics enable
     * false: crashlytics disable
     */
    public boolean isEnableCrashlyticsSDK() {

        // Unlike the ads and analytics checks, a missing key here disables crashlytics.
        return getBooleanMeta("firebase_crashlytics_collection_enabled");
    }
}
