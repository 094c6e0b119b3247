// Stand-in for the Mintegral (MBridge) SDK's init listener (not served by Maven Central).
package com.mbridge.msdk.out;

public interface SDKInitStatusListener {
    void onInitSuccess();

    void onInitFail(String errorMessage);
}
