/*
 * Declares no methods, so implementing it adds no callbacks.
 */
package com.common.android.ads.platform.multiple.admobnative;

public interface AdmobNativeAdsListener {
}
