// Stand-in for the AdColony SDK (not served by Maven Central): configuring is all there is to initializing it.
package com.adcolony.sdk;

import android.app.Activity;
import android.util.Log;

public class AdColony {
    public static void configure(Activity activity, AdColonyAppOptions options, String appId, String... zoneIds) {
        Log.d("AdColony", "configured " + appId + " with " + zoneIds.length + " zones");
    }
}
