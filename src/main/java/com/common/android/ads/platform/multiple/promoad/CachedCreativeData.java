package com.common.android.ads.platform.multiple.promoad;

import com.common.android.ads.platform.multiple.videonative.DfpCustomPromo;
import com.google.gson.annotations.SerializedName;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The promo list PromoAdCreative keeps on disk between sessions.
 */
public class CachedCreativeData {
    @SerializedName("cachedDfpCustomPromoList")
    public CopyOnWriteArrayList<DfpCustomPromo> cachedDfpCustomPromoList;
}
