/*
 * Starts the AdColony SDK once per process, collecting every zone id passed to init into a static
 * list and handing them all to AdColony.configure. init answers at once when the base class
 * reports the SDK as initialized or initializing. Otherwise, on the first call, it records a
 * status and configures the SDK on the UI thread after a 2 second wait on a worker thread.
 * startWaitingAdMediationSDKInit sets the shared sdkInited flag so init no longer starts its own
 * configuration, and endWaitingAdMediationSDKInit then reports success.
 */
package com.common.android.mkadcolonyadapter;

import android.app.Activity;
import android.text.TextUtils;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.MkAdSdkInitializer;
import com.common.android.base.application.BaseApplication;
import com.common.android.base.callback.SDKInitializeListener;
import com.common.android.utils.TLog;

import java.util.ArrayList;
import java.util.List;

public class MkAdcolonyAdSdkInitializer extends MkAdSdkInitializer {
    private static final String TAG = MkAdcolonyAdSdkInitializer.class.getSimpleName();

    private static MkAdcolonyAdSdkInitializer instance;

    protected static boolean sdkInited = false;

    /**
     * Zone ids from every init call, without duplicates; read only when the delayed configure
     * runs, so ids added during the wait are still included.
     */
    static final List<String> zoneids = new ArrayList<String>();

    public MkAdcolonyAdSdkInitializer() {}

    public static MkAdcolonyAdSdkInitializer getInstance(){
        if(instance == null){
            synchronized(MkAdcolonyAdSdkInitializer.class){
                if(instance == null){
                    instance = new MkAdcolonyAdSdkInitializer();
                }
            }
        }
        return instance;
    }

    public static void destory(){
        if(instance != null){
            instance = null;
        }
    }

    @Override
    public void onPreCreated() {

    }

    /**
     * 开始等待聚合广告集成的SDK初始化
     * */
    @Override
    public void startWaitingAdMediationSDKInit() {
        sdkInited = true;
    }

    /**
     * appId must be non-empty, or a RuntimeException is thrown. The zone id is recorded before any
     * early return, so init with "z1" followed within 2 seconds by init with "z2" configures with
     * both.
     */
    public void init(Activity activity, String appId, String zoneid, SDKInitializeListener listener){
        if(TextUtils.isEmpty(appId)) {
            throw new RuntimeException("Adcolony Ads SDK initialize need app id");
        }

        if (!zoneids.contains(zoneid)) {
            zoneids.add(zoneid);
        }

        if(isSdkInitialized(getSDKName())){
            if(listener != null){
                listener.onSDKInitSuccess();
            }
            return;
        }

        // The listener is cached before the in-progress check, so it is kept even when this call
        // returns early.
        cacheSDKInitializeListeners(listener);

        if(isSdkInitializing(getSDKName())){
            if(listener != null){
                listener.onSDKInitializing();
            }
            return;
        }

        // sdkInited is static and is also set by startWaitingAdMediationSDKInit, so only the first
        // of the two to run starts configuration.
        if(!sdkInited){
            sdkInited = true;
            initializationStatus.put(getSDKName(), 1);
            BaseInternalManager.getInstance().runOnNewSubThread(() -> {//异步初始化
                try {
                    Thread.sleep(2000l);
                    BaseApplication.runOnUiThread(() -> {
                        AdColonyAppOptions appOptions = new AdColonyAppOptions();
                        String[] zoneIdArray = new String[zoneids.size()];
                        TLog.d(TAG, "Ad zone ids size : " + zoneids.size());

                        AdColony.configure(activity, appOptions, appId, zoneids.toArray(zoneIdArray) );
                        getInstance().doSDKInitializeSuccess(getInstance().getSDKName());
                    });
                } catch (InterruptedException e){
                    e.printStackTrace();
                    getInstance().doSDKInitializeFail(getInstance().getSDKName(), e.getMessage());
                }

            });
        }
    }

    /**
     * 结束等待聚合广告集成的SDK初始化
     * */
    @Override
    public void endWaitingAdMediationSDKInit() {
        getInstance().doSDKInitializeSuccess(getInstance().getSDKName());
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public String getSDKName() {
        return "ADCOLONY-";
    }
}
