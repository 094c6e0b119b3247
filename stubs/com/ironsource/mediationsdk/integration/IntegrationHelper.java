// Stand-in for the IronSource SDK's integration checker (not served by Maven Central): the stand-in has no adapters to check.
package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.util.Log;

public class IntegrationHelper {
    /**
     * Only logs this line, unlike the real SDK, which checks and logs each adapter's integration.
     */
    public static void validateIntegration(Activity activity) {
        Log.i("IntegrationHelper", "IronSource stand-in: no mediation adapters to validate");
    }
}
