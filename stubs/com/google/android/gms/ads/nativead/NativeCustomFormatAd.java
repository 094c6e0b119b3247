// Stand-in for Google Mobile Ads' custom native format ad (not served by Maven Central): its text assets by name.
package com.google.android.gms.ads.nativead;

public interface NativeCustomFormatAd {
    CharSequence getText(String assetName);
}
