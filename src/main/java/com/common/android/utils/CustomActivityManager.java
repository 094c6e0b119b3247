/*
 * Keeps process-wide activity state in one instance created on first use. That state covers weak
 * references to the main and top activities, the class name of the last paused activity, a count
 * of foreground activities, an ignore-resume flag that AppUtils sets after store launches, and the
 * list of manifest activities that are real Activity subclasses. filterAllInAppActivities fills
 * that list once on a worker thread through getActivitiesClass. resumeFromInAppActivity then
 * compares the list with lastActivityName to tell whether a resume came back from another in-app
 * screen, and until the scan finishes it falls back to isMainActivity.
 */
package com.common.android.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.common.android.base.BaseInternalManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 本类用于记录系统当前所需要的Activity及其它相关数据等。
 */

public class CustomActivityManager {
    private static final String TAG = "CustomActivityManager";

    private static CustomActivityManager customActivityManager;
    private Application mApplication;
    /**
     * The background scan replaces this list as a whole rather than filling it in place. volatile
     * makes the new reference visible to readers on other threads.
     */
    private volatile List<String> inAppActivities = new ArrayList<>();
    private String lastActivityName;
    /**
     * Weak references do not keep a finished activity alive, so get() may later return null.
     */
    private WeakReference<Activity> mainActivity;
    private WeakReference<Activity> topActivity;
    //记录当前在前台的activity数量
    private int mActivityCount = 0;
    /**
     * Never reset here on its own; it stays true until setWillIgnoreResumeFlag(false) is called.
     */
    private boolean bIgnoreResume = false;
    /**
     * Set when a scan starts and not cleared on this instance, so a scan that finds no activities
     * is not retried.
     */
    private volatile boolean isChecked = false;

    private CustomActivityManager() {

    }

    public static CustomActivityManager getInstance() {
        if (customActivityManager == null) {
            synchronized (CustomActivityManager.class) {
                // The second null check inside the lock stops two racing threads from each
                // creating an instance.
                if (customActivityManager == null) {
                    customActivityManager = new CustomActivityManager();
                }
            }
        }
        return customActivityManager;
    }

    public Activity getTopActivity() {
        return topActivity == null ? null : topActivity.get();
    }

    public void setPausedActivity(Activity act) {
        // Only the class name is stored; resumeFromInAppActivity later reads it as the screen that
        // was left.
        lastActivityName = act.getComponentName().getClassName();
        TLog.d(TAG, "Current activity is changed,pre-activity name = " + lastActivityName);
    }

    public void clearRecord() {
        lastActivityName = null;
    }

    public boolean isIgnoreResume() {
        return bIgnoreResume;
    }

    public void setWillIgnoreResumeFlag(boolean ignoreResume) {
        bIgnoreResume = ignoreResume;
    }

    public void setTopActivity(Activity activity) {
        TLog.d(TAG, "Current activity name =====> " + activity.getComponentName().getClassName());
        this.topActivity = new WeakReference<>(activity);
    }

    public void setMainActivity(Activity activity) {
        this.mainActivity = new WeakReference<>(activity);
    }

    public Activity getMainActivity() {
        return mainActivity == null ? null : mainActivity.get();
    }

    public boolean isMainActivity(Activity act) {
        return mainActivity != null && mainActivity.get() == act;
    }

    /**
     * 判断是不是从内部Activity跳回主Activity
     */
    public boolean resumeFromInAppActivity(Activity act) {
        TLog.d(TAG, "Call resumeFromInAppActivity");
        if (null == act) {
            return false;
        }
        if (inAppActivities.isEmpty()) {
            return isMainActivity(act);
        }

        TLog.d(TAG, "Call resumeFromInAppActivity: checking...");
        //从内部Activity跳回来需要满足1.内部Activity之一 2.从最近一次启动的activity跳回
        List<String> otherInAppActivities = new ArrayList<>(inAppActivities);
        List<String> resumedActivityNames = new ArrayList<>();
        TLog.d(TAG, "Call resumeFromInAppActivity: param  =====> " + act.getComponentName().getClassName());
        resumedActivityNames.add(act.getComponentName().getClassName());
        otherInAppActivities.removeAll(resumedActivityNames);
        boolean bResumedFromInApp = false;
        TLog.d(TAG, "lastActivityName  =====> " + lastActivityName);
        if (!TextUtils.isEmpty(lastActivityName) && otherInAppActivities.contains(lastActivityName)) {
            bResumedFromInApp = true;
        }
        TLog.d(TAG, "Call resumeFromInAppActivity: bResumedFromInApp =====> " + bResumedFromInApp);
        return bResumedFromInApp;
    }

    public String getLastActivityName() {
        return lastActivityName;
    }


    /**
     * 在子线程中过滤出所有的继承于Activity的Activity
     */
    public synchronized void filterAllInAppActivities(Context context) {
        // synchronized keeps two callers from both passing this check. The scan starts only when
        // no list is loaded and none has begun.
        if (inAppActivities.isEmpty() && !this.isChecked) {
            TLog.i(TAG, "filterAllInAppActivities ...");
            this.isChecked = true; // one scan at a time
            BaseInternalManager.getInstance().runOnNewSubThread(() -> {
                // The list is swapped in only when the scan ends. Until then, readers see the
                // empty list.
                this.inAppActivities = CustomActivityManager.getActivitiesClass(context, context.getPackageName());
                TLog.i(TAG, "filterAllInAppActivities finished!");
            });

        }

    }

    /**
     * 从xml中过滤出全部的Activity
     */
    public static final List<String> getActivitiesClass(Context context, String packageName) {
        // Returns an empty list when the package lookup fails. Entries whose class cannot be
        // loaded, or that do not extend Activity, are skipped.
        List<String> activities = new ArrayList<>();
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            if (packageInfo.activities != null) {
                TLog.d(TAG, "Found " + packageInfo.activities.length + " activity in the AndrodiManifest.xml");
                for (ActivityInfo ai : packageInfo.activities) {
                    Class activityClass = null;
                    try {
                        activityClass = Class.forName(ai.name);
                        if (Activity.class.isAssignableFrom(activityClass)) {
                            activities.add(ai.name);
                            TLog.d(TAG, ai.name + "...OK");
                        }
                    } catch (ClassNotFoundException ex) {
                        TLog.d(TAG, "Class Not Found:" + ai.name);
                    }
                }
                TLog.d(TAG, "Filter out, left " + activities.size() + " activity," + Arrays.toString(activities.toArray()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return activities;
    }

    public Application getApplication() {
        return mApplication;
    }

    public void setApplication(Application application) {
        mApplication = application;
    }

    public Context getApplicationContext() {
        Context c = null;
        // Tries the Application first, then the main activity, then the top activity, and returns
        // null when none is available.
        if (this.getApplication() != null) {
            c = this.getApplication().getApplicationContext();
        } else if (getMainActivity() != null) {
            c = getMainActivity().getApplicationContext();
        } else if (getTopActivity() != null) {
            c = getTopActivity().getApplicationContext();
        }
        return c;
    }

    /**
     * 前台Activity计数加一
     */
    public void addActivityCounter() {
        mActivityCount++;
        TLog.d("TActivity", "mActivityCount = " + mActivityCount);
    }

    /**
     * 前台Activity计数减一
     */
    public void releaseActivityCounter() {
        mActivityCount--;
        TLog.d("TActivity", "mActivityCount = " + mActivityCount);
    }

    /**
     * 判断是否没有Activity在前台
     */
    public boolean isAppBackground() {
        // True only at exactly zero. If releases outnumber adds, the count goes negative and this
        // returns false.
        return mActivityCount == 0;
    }

    /**
     * Clears the shared list and drops the instance, so the next getInstance builds a fresh one
     * with isChecked false and no saved activities.
     */
    public static void destroy() {
        if (customActivityManager != null) {

            customActivityManager.inAppActivities.clear();
        }
        customActivityManager = null;
    }
}
