// Stand-in for Meta Audience Network's BuildConfig (not served by Maven Central): a release build.
package com.facebook.ads;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
