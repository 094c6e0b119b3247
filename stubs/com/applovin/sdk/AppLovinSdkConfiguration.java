// Stand-in for the AppLovin SDK's configuration handed to its init listener (not served by Maven Central).
package com.applovin.sdk;

public interface AppLovinSdkConfiguration {
}
