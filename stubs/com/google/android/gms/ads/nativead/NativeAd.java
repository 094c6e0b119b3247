// Stand-in for Google Mobile Ads' native ad (not served by Maven Central): only held by AdmobNativeBean.
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {
}
