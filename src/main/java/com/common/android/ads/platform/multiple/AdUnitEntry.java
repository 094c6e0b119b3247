/*
 * Splits a configured ad unit string into its vendor, the whole string, and the part after the
 * vendor prefix.
 */
package com.common.android.ads.platform.multiple;

public class AdUnitEntry {
    private final AdVendor mVendor;
    private final String mAdUnitId;
    private final String mExtra;

    private AdUnitEntry(AdVendor vendor, String adUnitId, String extra) {
        mVendor = vendor;
        mAdUnitId = adUnitId;
        mExtra = extra;
    }

    /**
     * @param adUnitId the entry as configured, "PREFIX-rest" or a DFP unit id
     */
    public static AdUnitEntry createAdUnitEntry(String adUnitId) {
        // Tries each vendor except DFP in enum order. DFP is skipped because its empty prefix
        // would match anything. For example, IRONSOURCE-abc gives vendor IRONSOURCE with extra
        // abc, and a string with no known prefix is kept whole as both id and extra.
        for (AdVendor vendor : AdVendor.values()) {
            if (vendor != AdVendor.DFP && adUnitId.startsWith(vendor.getPrefix())) {
                return new AdUnitEntry(vendor, adUnitId, adUnitId.substring(vendor.getPrefix().length()));
            }
        }
        return new AdUnitEntry(AdVendor.DFP, adUnitId, adUnitId);
    }

    public AdVendor getVendor() {
        return mVendor;
    }

    public String getPrefix() {
        return mVendor.getPrefix();
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public String getExtra() {
        return mExtra;
    }
}
