// Stand-in for the Mintegral (MBridge) SDK's entry point (not served by Maven Central).
package com.mbridge.msdk.out;

import com.mbridge.msdk.MBridgeSDK;

public class MBridgeSDKFactory {
    private static final MBridgeSDK sSDK = new MBridgeSDK();

    public static MBridgeSDK getMBridgeSDK() {
        return sSDK;
    }
}
