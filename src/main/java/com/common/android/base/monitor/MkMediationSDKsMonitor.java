/*
 * Singleton that loads ad-mediation SDK initializers by class name from the application meta-data
 * and tracks how their start-up goes. initSpecifiedAdsSDK creates and initializes them at once,
 * with no tracking. setup replaces the tracked set, marks each initializer as status 1 and starts
 * a 500 ms fixed-rate poll on the shared scheduled pool. Each tick first stops the timer if every
 * tracked initializer reports status 2. It then calls the per-initializer waiting and finish
 * hooks, or once 20 seconds of ticks have passed, cancels the timer and force-ends those not at
 * status 2.
 */
package com.common.android.base.monitor;

import android.content.Context;
import android.text.TextUtils;

import com.common.android.base.BaseInternalManager;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Setting and monitoring mediation SDKs status.
 */
public class MkMediationSDKsMonitor {
    private static final String TAG = "MkMediationSDKsMonitor";
    /**
     * volatile so that the double-checked locking in getInstance never sees a half-built instance.
     */
    private static volatile MkMediationSDKsMonitor instance;
    /**
     * Non-null while polling; startMonitorTimer schedules a new task only when this is null.
     */
    private ScheduledFuture<?> mScheduledFuture;

    private Map<String, MkBaseMediationSDKInitUtil> mMediationSDKInitializerMap = new ConcurrentHashMap<>();

    /**
     * Counts elapsed time in steps of 500 ms per tick rather than reading the clock.
     */
    private long mTimerCounter = 0;
    /**
     * 20000 ms, so a timeout comes on the 40th tick.
     */
    private static final long TIME_OUT = 20000;

    private MkMediationSDKsMonitor() {}

    public static MkMediationSDKsMonitor getInstance() {
        if (instance == null) {
            synchronized (MkMediationSDKsMonitor.class) {
                if (instance == null) {
                    instance = new MkMediationSDKsMonitor();
                }
            }
        }
        return instance;
    }

    /**
     * Instantiates the initializer class named in the meta-data for each key and initializes its SDK.
     * @param args mediation keys
     */
    public void initSpecifiedAdsSDK(String... args) {

        if (args != null) {
            Context context = CustomActivityManager.getInstance().getApplicationContext();
            if (context == null) {
                return;
            }

            for (String key : args) {
                // For a key such as "foo", the class name is read from "fooInitializerClassName".
                // Keys with no or empty meta-data are skipped.
                String className = AppUtils.getStringMetaData(context, key + "InitializerClassName");
                if (!TextUtils.isEmpty(className)) {
                    try {
                        @SuppressWarnings("rawtypes")
                        Class mediationSDKUtil = Class.forName(className);
                        // Needs an accessible no-argument constructor. Load or construction
                        // failures are printed, and the loop moves on to the next key.
                        MkBaseMediationSDKInitUtil sdkInitializer = (MkBaseMediationSDKInitUtil) mediationSDKUtil.newInstance();
                        sdkInitializer.setKey(key);
                        sdkInitializer.initSDK();
                    } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Registers an initializer for each key and starts monitoring their initialization.
     * @param adIDList mediation keys
     */
    public void setup(List<String> adIDList) {

        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            return;
        }

        // Drops earlier registrations. If a timer is still running, it keeps running and simply
        // polls the new set, because startMonitorTimer won't schedule a second one.
        mMediationSDKInitializerMap.clear();

        for (String key : adIDList) {
            String className = AppUtils.getStringMetaData(context, key + "InitializerClassName");
            if (!TextUtils.isEmpty(className)) {
                try {
                    @SuppressWarnings("rawtypes")
                    Class mediationSDKUtil = Class.forName(className);
                    MkBaseMediationSDKInitUtil sdkInitializer = (MkBaseMediationSDKInitUtil) mediationSDKUtil.newInstance();
                    sdkInitializer.setKey(key);
                    // setKey runs before the extra-bundle hook so that the hook can use the key.
                    sdkInitializer.initAdNetworkExtraBundle();
                    // 1: initialization started
                    sdkInitializer.setSDKInitializerStatus(1);
                    mMediationSDKInitializerMap.put(key, sdkInitializer);
                } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
                    e.printStackTrace();
                }
            }
        }
        // With nothing registered, no timer starts.
        if (mMediationSDKInitializerMap.size() > 0) {
            startMonitorTimer();
        }
    }

    /**
     * Polls the initializers every 500 ms until all are finished or the timeout is reached.
     */
    private void startMonitorTimer() {

        if (mScheduledFuture == null) {
            // The counter resets only when a new task is scheduled, not when setup is called again
            // on a running timer.
            mTimerCounter = 0;
            mScheduledFuture = BaseInternalManager.getInstance().getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    TLog.d(TAG, "Monitor timer is running....");
                    // If this cancels the task, the rest of the current run still goes on: the
                    // counter is increased and the status is checked once more.
                    tryEndMonitorTimer();
                    // The first run starts with no delay and brings the counter to 500, so the
                    // 40th run reaches 20000 about 19.5 s after the start.
                    mTimerCounter += 500;
                    if (isTimeout()) {
                        TLog.d(TAG, "TIME OUT....");
                        endMonitorTimer();
                        forceEndMediationSDKsInitialize();
                    } else {
                        checkMediationSDKsInitializeStatus();
                    }
                }
            }, 0, 500, TimeUnit.MILLISECONDS);
        }
    }

    // Status 1: still initializing, status 2: initialization finished
    private void checkMediationSDKsInitializeStatus() {

        for (String key : mMediationSDKInitializerMap.keySet()) {
            MkBaseMediationSDKInitUtil sdkInitializer = mMediationSDKInitializerMap.get(key);
            if (sdkInitializer == null) {
                continue;
            }
            // Lets the initializer refresh its status before it is read here. A status still at 1
            // gets the waiting hook on every tick.
            sdkInitializer.checkMediationSDKInitializerStatus();
            TLog.d(TAG, sdkInitializer.getKey() + ": check MediationSDKsInitializeStatus: " + sdkInitializer.getInitializeStatus());
            if (sdkInitializer.getInitializeStatus() == 1) {
                sdkInitializer.waitingAdMediationSDKInit();
            }
            if (sdkInitializer.getInitializeStatus() == 2) {
                // hasFinishedWaiting/finishWaiting make the end hook run only once per
                // initializer, even though status 2 is seen again on later ticks.
                if (!sdkInitializer.hasFinishedWaiting()) {
                    sdkInitializer.endWaitingAdMediationSDKInit();
                    sdkInitializer.finishWaiting();
                }
            }
        }
    }

    private void forceEndMediationSDKsInitialize() {

        for (String key : mMediationSDKInitializerMap.keySet()) {
            MkBaseMediationSDKInitUtil sdkInitializer = mMediationSDKInitializerMap.get(key);
            if (sdkInitializer == null) {
                continue;
            }
            // Calls only the end hook, without finishWaiting, for those that have not reached
            // status 2, whether they already ended or not.
            if (sdkInitializer.getInitializeStatus() != 2) {
                sdkInitializer.endWaitingAdMediationSDKInit();
                TLog.d(TAG, "Force to end forceEndMediationSDKsInitialize: " + sdkInitializer.getKey());
            }
        }
    }

    private boolean isAllMediationSDKInitialized() {

        boolean result = false;
        int count = 0;
        for (String key : mMediationSDKInitializerMap.keySet()) {

            MkBaseMediationSDKInitUtil sdkInitializer = mMediationSDKInitializerMap.get(key);
            if (sdkInitializer == null) {
                continue;
            }
            if (sdkInitializer.getInitializeStatus() == 2) {
                count++;
            }
        }
        // count > 0 means an empty map never counts as finished. With three registered and two at
        // status 2, the result is false.
        if (count > 0 && count == mMediationSDKInitializerMap.size()) {
            result = true;
        }
        return result;
    }

    private void tryEndMonitorTimer() {

        boolean isAllInitialized = isAllMediationSDKInitialized();

        TLog.d(TAG, "Try to end Monitor Timer:  All Mediation SDK Initialized ? " + isAllInitialized);

        if (isAllInitialized) {
            endMonitorTimer();
        }
    }

    private void endMonitorTimer() {

        if (mScheduledFuture != null) {
            TLog.d(TAG, "End Monitor Timer!");
            // cancel(false) doesn't interrupt a tick that is already running, which lets the
            // current run finish.
            mScheduledFuture.cancel(false);
            mScheduledFuture = null;
        }
    }

    private boolean isTimeout() {
        return mTimerCounter >= TIME_OUT;
    }
}
