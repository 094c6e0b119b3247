/*
 * Starts the AppLovin SDK with the "max" mediation provider, either by pre-initializing from the
 * main activity or through init on a worker thread. init answers at once when the base class
 * reports the SDK as initialized or initializing, and caches the listener otherwise. If the static
 * sdkInited flag is clear, it waits 500 ms, calls AdDFF's child-targeting setter and initializes
 * the SDK, with or without a configured ad unit id list. startWaitingAdMediationSDKInit sets that
 * flag and pre-initializes instead; endWaitingAdMediationSDKInit later reports success or clears
 * the flag so a later init can retry.
 */
package com.common.android.mkapplovinadapter;

import android.app.Activity;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.common.android.base.AdDFF;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.MkAdSdkInitializer;
import com.common.android.base.application.BaseApplication;
import com.common.android.base.callback.SDKInitializeListener;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;

import java.util.ArrayList;

public class MkApplovinAdSdkInitializer extends MkAdSdkInitializer {
    private static final String TAG = MkApplovinAdSdkInitializer.class.getSimpleName();

    private static MkApplovinAdSdkInitializer instance;

    protected static boolean sdkInited = false;

    /**
     * Per-instance guard, so onPreCreated calls initializeSdk at most once; destory drops the
     * instance, so a new one can pre-initialize again.
     */
    boolean bPreCreated = false;

    public MkApplovinAdSdkInitializer() {
    }

    public static MkApplovinAdSdkInitializer getInstance(){
        if(instance == null){
            synchronized(MkApplovinAdSdkInitializer.class){
                if(instance == null){
                    instance = new MkApplovinAdSdkInitializer();
                }
            }
        }
        return instance;
    }

    public static void destory(){
        instance = null;
    }

    @Override
    public void onPreCreated() {
        if(bPreCreated) {
            return;
        }
        bPreCreated = true;

        // When there is no main activity, pre-initialization is skipped but the guard stays set,
        // so a later call does not retry.
        Activity activity = CustomActivityManager.getInstance().getMainActivity();
        if(activity != null) {//预初始化
            AppLovinSdk.getInstance(activity).initializeSdk();
        }
    }

    /**
     * 开始等待聚合广告集成的SDK初始化
     * */
    @Override
    public void startWaitingAdMediationSDKInit() {
        sdkInited = true;
        onPreCreated();
    }

    public void init(Activity activity, SDKInitializeListener sdkInitializeListener){
        if(isSdkInitialized(getSDKName())){
            if(sdkInitializeListener != null){
                sdkInitializeListener.onSDKInitSuccess();
            }
            return;
        }

        cacheSDKInitializeListeners(sdkInitializeListener);

        if(isSdkInitializing(getSDKName())){
            if(sdkInitializeListener != null){
                sdkInitializeListener.onSDKInitializing();
            }
            return;
        }

        // Only the first caller starts initialization; once startWaitingAdMediationSDKInit has set
        // the flag, init just caches listeners until endWaitingAdMediationSDKInit reports success
        // or clears the flag.
        if(!sdkInited){
            sdkInited = true;
            initializationStatus.put(getSDKName(), 1);
            BaseInternalManager.getInstance().runOnNewSubThread(() -> {//异步初始化
                try {
                    Thread.sleep(500L);
                    AdDFF.getInstance().setTargetForChildrenFor3rdPartySdks();

                    // Ad unit ids grouped under the "APPLOVIN-" key are passed in the settings
                    // when present; with no map or no entry, the code falls back to the
                    // activity-only instance.
                    ArrayList<String> adUnitIds = null;
                    if(BaseApplication.groupedAdUnitIdMap != null) {
                        adUnitIds = BaseApplication.groupedAdUnitIdMap.get("APPLOVIN-");
                    }
                    if(adUnitIds != null) {
                        TLog.w("getAdsIds(from list)", adUnitIds.toString());

                        AppLovinSdkSettings settings = new AppLovinSdkSettings(activity);
                        settings.setInitializationAdUnitIds(adUnitIds);
                        AppLovinSdk appLovinSdk = AppLovinSdk.getInstance(settings, activity);
                        //set mediation provider
                        appLovinSdk.setMediationProvider("max");

                        // Both branches report success from the SDK's completion callback, not
                        // when this worker thread ends.
                        appLovinSdk.initializeSdk(config -> {
                            doSDKInitializeSuccess(getInstance().getSDKName());
                        });
                    } else {
                        AppLovinSdk appLovinSdk = AppLovinSdk.getInstance(activity);
                        //set mediation provider
                        appLovinSdk.setMediationProvider("max");

                        AppLovinSdk.initializeSdk(activity, config -> {
                            doSDKInitializeSuccess(getInstance().getSDKName());
                        });
                    }

                } catch (InterruptedException e){
                    e.printStackTrace();
                    doSDKInitializeFail(getInstance().getSDKName(), e.getMessage());
                }

            });
        }
    }

    /**
     * 结束等待聚合广告集成的SDK初始化，未初始化完成时重置状态以便再次初始化
     * */
    @Override
    public void endWaitingAdMediationSDKInit() {
        // Success is reported only if the main activity exists and its SDK instance reports
        // initialized; otherwise clearing sdkInited lets the next init call start initialization
        // itself.
        Activity activity = CustomActivityManager.getInstance().getMainActivity();
        if(activity != null && AppLovinSdk.getInstance(activity).isInitialized()) {
            getInstance().doSDKInitializeSuccess(getInstance().getSDKName());
        } else {
            sdkInited = false;
        }
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public String getSDKName() {
        return "APPLOVIN-";
    }
}
