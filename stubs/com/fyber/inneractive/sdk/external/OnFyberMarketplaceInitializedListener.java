// Stand-in for the Fyber Marketplace SDK's init listener (not served by Maven Central).
package com.fyber.inneractive.sdk.external;

public interface OnFyberMarketplaceInitializedListener {
    enum FyberInitStatus {
        SUCCESSFULLY
    }

    void onFyberMarketplaceInitialized(FyberInitStatus status);
}
