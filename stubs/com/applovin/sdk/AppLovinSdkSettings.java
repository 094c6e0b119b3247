// Stand-in for the AppLovin SDK's settings (not served by Maven Central): the stand-in has no ad units to pre-load.
package com.applovin.sdk;

import android.content.Context;

import java.util.List;

public class AppLovinSdkSettings {
    public AppLovinSdkSettings(Context context) {
    }

    public void setInitializationAdUnitIds(List<String> adUnitIds) {
    }
}
