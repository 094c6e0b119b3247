/*
 * Callback attached to a promo creative to report current-ad changes and asset download results,
 * each tagged with an ad type.
 */
package com.common.android.ads.platform.multiple.promoad;

import com.common.android.ads.platform.multiple.videonative.DfpCustomPromo;

public interface PromoAdStateListener {
    String getAdMarker();
    void onCurrentPromoAdUpdated(DfpCustomPromo dfpCustomPromo,String adType);
    void onPromoAdAssetDownloaded(DfpCustomPromo dfpCustomPromo,String adType,boolean isSuccess);
}
