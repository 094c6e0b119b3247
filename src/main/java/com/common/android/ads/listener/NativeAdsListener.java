/*
 * An interface with no methods; implementing it requires no code.
 */
package com.common.android.ads.listener;

public interface NativeAdsListener {
}
