package com.common.android.ads.platform.multiple;

/**
 * One rect ad unit of MkMultipleRects.
 */
public class MkRectAd {
}
