// Stand-in for Meta Audience Network's settings (not served by Maven Central): the stand-in has no debugger to turn on.
package com.facebook.ads;

import android.content.Context;

public class AdSettings {
    public static void turnOnSDKDebugger(Context context) {
    }
}
