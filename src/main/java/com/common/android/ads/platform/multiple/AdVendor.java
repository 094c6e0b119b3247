package com.common.android.ads.platform.multiple;

/**
 * An ad unit entry "PREFIX-rest" names its vendor by its prefix; no known prefix means DFP.
 * pluginClassName is the adapter created by class name, null where this code has none.
 */
public enum AdVendor {
    DFP("", null),
    DFP_CUSTOM_PROMO("PROMO-", null),
    IRONSOURCE("IRONSOURCE-", "com.common.android.mkironsourceadapter.MkIronSourcePlugin");

    private final String mPrefix;
    private final String mPluginClassName;

    AdVendor(String prefix, String pluginClassName) {
        mPrefix = prefix;
        mPluginClassName = pluginClassName;
    }

    public String getPrefix() {
        return mPrefix;
    }

    public String getPluginClassName() {
        return mPluginClassName;
    }
}
