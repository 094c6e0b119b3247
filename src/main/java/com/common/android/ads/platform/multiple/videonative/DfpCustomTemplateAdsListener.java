package com.common.android.ads.platform.multiple.videonative;

import android.os.Bundle;

public interface DfpCustomTemplateAdsListener {

    /**
     * Called when a native custom format ad is shown.
     */
    public void onCustomCrossAdsImpression(String uuid);

    /**
     * Called whenever a native custom format ad is clicked.
     */
    public void onCustomCrossAdsClick(String uuid);

    /**
     * Called whenever a native custom format ad is closed.
     */
    public void onCustomCrossAdsClose(String uuid, Bundle clickExtra);
}
