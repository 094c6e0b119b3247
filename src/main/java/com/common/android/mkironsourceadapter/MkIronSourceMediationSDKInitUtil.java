/*
 * Adapts the base mediation init monitor to IronSource by forwarding the start and end of a wait
 * to the IronSource initializer singleton, while the status check always sets one fixed value.
 */
package com.common.android.mkironsourceadapter;

import com.common.android.base.monitor.MkBaseMediationSDKInitUtil;

public class MkIronSourceMediationSDKInitUtil extends MkBaseMediationSDKInitUtil {

    @Override
    public void checkMediationSDKInitializerStatus() {
        setSDKInitializerStatus(2);
    }

    @Override
    public void waitingAdMediationSDKInit() {
        MkIronSourceSDKInitializer.getInstance().startWaitingAdMediationSDKInit();
    }

    @Override
    public void endWaitingAdMediationSDKInit() {
        MkIronSourceSDKInitializer.getInstance().endWaitingAdMediationSDKInit();
    }

    @Override
    public void initAdNetworkExtraBundle() {

    }


}
