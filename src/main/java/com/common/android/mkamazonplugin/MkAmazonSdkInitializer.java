/*
 * Provides a lazily created singleton ad SDK initializer that answers init requests from status
 * held in its parent class. A ready SDK gets success at once, and one still starting gets a
 * progress notice. Otherwise the static sdkInited flag lets only the first request record a status
 * and start a background task that waits two seconds. startWaitingAdMediationSDKInit sets the same
 * flag, so a later init starts no task.
 */
package com.common.android.mkamazonplugin;

import android.content.Context;
import android.text.TextUtils;

import com.common.android.base.BaseInternalManager;
import com.common.android.base.MkAdSdkInitializer;
import com.common.android.base.application.BaseApplication;
import com.common.android.base.callback.SDKInitializeListener;

@Deprecated
public class MkAmazonSdkInitializer extends MkAdSdkInitializer{
    private static final String TAG = MkAmazonSdkInitializer.class.getSimpleName();

    private static MkAmazonSdkInitializer instance;

    protected static boolean sdkInited = false;

    boolean bPreCreated = false;

    public MkAmazonSdkInitializer() {}

    /**
     * The unlocked null test skips locking once the instance exists, and the locked test stops two
     * threads that both saw null from each building one.
     */
    public static MkAmazonSdkInitializer getInstance(){
        if(instance == null){
            synchronized(MkAmazonSdkInitializer.class){
                if(instance == null){
                    instance = new MkAmazonSdkInitializer();
                }
            }
        }
        return instance;
    }

    /**
     * The next getInstance call builds a fresh object, but the static sdkInited flag stays set, so
     * that object still starts no background task.
     */
    public static void destory(){
        instance = null;
    }

    @Override
    public void onPreCreated() {
        if(bPreCreated) {
            return;
        }
        bPreCreated = true;

    }

    /**
     * 开始等待聚合广告集成的SDK初始化
     * */
    @Override
    public void startWaitingAdMediationSDKInit() {
        sdkInited = true;
        onPreCreated();
    }

    /**
     * A null or empty appId throws before any listener is used; the listener is cached before the
     * initializing check, so a repeat call during startup is both stored and told it is in
     * progress.
     */
    public void init(Context context, String appId,SDKInitializeListener listener){
        if(TextUtils.isEmpty(appId)){
            throw new RuntimeException(new Throwable("Amazon-Aps sdk initialized failed, app id is necessary!!"));
        }
        if(isSdkInitialized(getSDKName())){
            if(listener != null){
                listener.onSDKInitSuccess();
            }
            return;
        }

        cacheSDKInitializeListeners(listener);

        if(isSdkInitializing(getSDKName())){
            if(listener != null){
                listener.onSDKInitializing();
            }
            return;
        }

        if(!sdkInited){
            sdkInited = true;
            initializationStatus.put(getSDKName(), 1);

            BaseInternalManager.getInstance().runOnNewSubThread(() -> {//异步初始化
                try {
                    Thread.sleep(2000l);
                    BaseApplication.runOnUiThread(() -> {
                    });
                } catch (InterruptedException e){
                    e.printStackTrace();
                    // An interrupted wait is reported as an initialization failure under this SDK
                    // name.
                    doSDKInitializeFail(getSDKName(), e.getMessage());
                }

            });
        }
    }

    /**
     * 结束等待聚合广告集成的SDK初始化
     * */
    @Override
    public void endWaitingAdMediationSDKInit() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public String getSDKName() {
        return "AMAZON-";
    }
}
