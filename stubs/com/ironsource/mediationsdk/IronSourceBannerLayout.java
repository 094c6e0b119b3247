// Stand-in for the IronSource SDK's banner view (not served by Maven Central): holds the BannerListener that IronSource.loadBanner answers.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.sdk.BannerListener;

public class IronSourceBannerLayout extends FrameLayout {
    private BannerListener mBannerListener;

    public IronSourceBannerLayout(Activity activity) {
        super(activity);
    }

    public void setBannerListener(BannerListener listener) {
        mBannerListener = listener;
    }

    public void removeBannerListener() {
        mBannerListener = null;
    }

    BannerListener getBannerListener() {
        return mBannerListener;
    }
}
