/*
 * Gives app code three helpers that need the application context held by CustomActivityManager:
 * checking whether a package is installed, reading the cached common_key value, and opening a URL
 * through an ACTION_VIEW intent. All of them are reached through one lazily created instance.
 */
package com.common.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.common.android.base.BaseInternalManager;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;

public class InternalInterfaceManager {
    private static final String TAG = "InternalInterfaceManager";
    private static InternalInterfaceManager instance;

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static InternalInterfaceManager getInstance() {
        if (instance == null) {
            synchronized (InternalInterfaceManager.class) {
                if (instance == null) {
                    instance = new InternalInterfaceManager();
                }
            }
        }
        return instance;
    }

    public boolean checkAppInstalled(String packageName) {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        // Returns false without asking AppUtils when no application context exists yet or the
        // package name is null or empty.
        return context != null && !TextUtils.isEmpty(packageName) && AppUtils.isAvilible(context, packageName);
    }

    /**
     * @return the cached "common_key" JSON (see CommonKeyBean), or null
     */
    public String getCommonKeyValue() {
        return BaseInternalManager.getLocalValueFromFile("common_key");
    }

    public void openUrlInAPP(String url) {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Starting an activity from the application context rather than from an activity
            // requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            // Reached only when startActivity did not throw, so a failed launch leaves the
            // will-ignore-resume flag as it was.
            CustomActivityManager.getInstance().setWillIgnoreResumeFlag(true);
        } catch (Exception e) {
            // Any failure, such as no activity handling the URI, is only logged, and the caller
            // gets no result.
            TLog.e(TAG, "openUrlInAPP: " + e.getMessage());
        }
    }
}
