// Stand-in for the IronSource SDK's banner size (not served by Maven Central).
package com.ironsource.mediationsdk;

public class ISBannerSize {
    public ISBannerSize(int width, int height) {
    }
}
