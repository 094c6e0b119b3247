/*
 * Holds the state of one custom-format ad entry, which is built either around a Google native
 * custom-format ad together with its ad unit id, or around a DfpCustomPromo, in each case with a
 * listener. The two three-argument constructors fill different fields. Only the ad-unit
 * constructor sets adUnit, and only the promo constructor sets dfpCustomPromo. The cached video
 * path starts null in every constructor and is filled later through setCachedVideoPath.
 */
package com.common.android.ads.platform.multiple.videonative;

import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

public class DfpCustomCrossBean {
    private String uniqueID = null;
    private DfpCustomTemplateAdsListener mListener = null;
    private NativeCustomFormatAd nativeCustomTemplateAd = null;
    /**
     * Stays null until setCachedVideoPath is called, because no constructor takes a path.
     */
    private String cachedVideoPath = null;
    private DfpCustomPromo dfpCustomPromo = null;
    private String adUnit = null;

    public DfpCustomCrossBean() {
        this.uniqueID = null;
        this.cachedVideoPath = null;
        this.adUnit = null;
    }

    /**
     * The ad unit id serves as both the unique id and the ad unit, so getUniqueID and getAdUnit
     * return the same value until a setter changes one of them.
     */
    public DfpCustomCrossBean(String adUnitId,DfpCustomTemplateAdsListener listener,NativeCustomFormatAd unifiedNativeAd){
        this.uniqueID = adUnitId;
        this.adUnit = adUnitId;
        this.mListener = listener;
        this.nativeCustomTemplateAd = unifiedNativeAd;
        this.cachedVideoPath = null;
    }

    /**
     * Leaves adUnit null and the native ad unset, so getAdUnit returns null unless setAdUnit is
     * called later.
     */
    public DfpCustomCrossBean(String uniqueID, DfpCustomTemplateAdsListener mListener, DfpCustomPromo mDfpCustomPromo) {
        this.uniqueID = uniqueID;
        this.mListener = mListener;
        this.dfpCustomPromo = mDfpCustomPromo;
        this.cachedVideoPath = null;
        this.adUnit = null;
    }

    public String getUniqueID() {
        return uniqueID;
    }

    public void setUniqueID(String uniqueID) {
        this.uniqueID = uniqueID;
    }

    public DfpCustomTemplateAdsListener getListener() {
        return mListener;
    }

    public void setListener(DfpCustomTemplateAdsListener mListener) {
        this.mListener = mListener;
    }

    public NativeCustomFormatAd getNativeCustomTemplateAd() {
        return nativeCustomTemplateAd;
    }

    /**
     * Writes the same field that getNativeCustomTemplateAd reads, even though the two accessor
     * names differ.
     */
    public void setUnifiedNativeAd(NativeCustomFormatAd unifiedNativeAd) {
        this.nativeCustomTemplateAd = unifiedNativeAd;
    }

    public String getCachedVideoPath() {
        return cachedVideoPath;
    }

    public void setCachedVideoPath(String cachedVideoPath) {
        this.cachedVideoPath = cachedVideoPath;
    }

    public DfpCustomPromo getDfpCustomPromo() {
        return dfpCustomPromo;
    }

    public void setDfpCustomPromo(DfpCustomPromo dfpCustomPromo) {
        this.dfpCustomPromo = dfpCustomPromo;
    }


    public String getAdUnit() {
        return adUnit;
    }

    public void setAdUnit(String adUnitID) {
        this.adUnit = adUnitID;
    }
}
