/*
 * Holds one mediation SDK's key, its status and whether its waiting has ended. initSDK runs its
 * initialization in a fixed order through abstract steps that subclasses supply.
 */
package com.common.android.base.monitor;

/**
 * One mediation SDK watched by MkMediationSDKsMonitor; status 1: initializing, 2: initialized.
 */
public abstract class MkBaseMediationSDKInitUtil {
    private String mKey;
    /**
     * Starts at 0. initSDK sets it to 1, and only setSDKInitializerStatus changes it after that.
     */
    private int mStatus = 0;
    private boolean bFinishedWaiting = false;

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public int getInitializeStatus() {
        return mStatus;
    }

    public void setSDKInitializerStatus(int status) {
        mStatus = status;
    }

    public boolean hasFinishedWaiting() {
        return bFinishedWaiting;
    }

    public void finishWaiting() {
        bFinishedWaiting = true;
    }

    /**
     * Initializes this SDK at once, as one turn of the monitor does.
     */
    public void initSDK() {
        // The order is: extra bundle, mark as initializing, start waiting, then check the status.
        // endWaitingAdMediationSDKInit runs only if that check already reached 2 and waiting has
        // not ended. finishWaiting then keeps it from running a second time.
        initAdNetworkExtraBundle();
        setSDKInitializerStatus(1);
        waitingAdMediationSDKInit();
        checkMediationSDKInitializerStatus();
        if (getInitializeStatus() == 2 && !hasFinishedWaiting()) {
            endWaitingAdMediationSDKInit();
            finishWaiting();
        }
    }

    public abstract void initAdNetworkExtraBundle();

    public abstract void checkMediationSDKInitializerStatus();

    public abstract void waitingAdMediationSDKInit();

    public abstract void endWaitingAdMediationSDKInit();
}
