/*
 * Holds one native ad unit ID together with its listener and the loaded NativeAd, set through the
 * full constructor or the setters.
 */
package com.common.android.ads.platform.multiple.admobnative;

import com.google.android.gms.ads.nativead.NativeAd;

public class AdmobNativeBean {
    private String unitID = null;
    /**
     * Listener stays null when the object is built with the no-argument constructor and
     * setListener is never called.
     */
    private AdmobNativeAdsListener mListener;
    private NativeAd unifiedNativeAd;

    /**
     * Leaves every field null until the setters are called.
     */
    public AdmobNativeBean(){}

    public AdmobNativeBean(String unitID, AdmobNativeAdsListener listener, NativeAd unifiedNativeAd){
        this.unitID = unitID;
        this.mListener = listener;
        this.unifiedNativeAd = unifiedNativeAd;
    }

    public String getUnitID() {
        return unitID;
    }

    public void setUnitID(String unitID) {
        this.unitID = unitID;
    }

    public AdmobNativeAdsListener getListener() {
        return mListener;
    }

    public void setListener(AdmobNativeAdsListener listener) {
        this.mListener = listener;
    }

    public NativeAd getNativeAd() {
        return unifiedNativeAd;
    }

    /**
     * Stores the value that getNativeAd returns.
     */
    public void setUnifiedNativeAd(NativeAd unifiedNativeAd) {
        this.unifiedNativeAd = unifiedNativeAd;
    }
}
