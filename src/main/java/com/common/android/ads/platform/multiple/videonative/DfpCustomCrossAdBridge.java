/*
 * Passes DfpCustomCrossBean objects between components by a string id, through a lazily created
 * singleton map.
 */
package com.common.android.ads.platform.multiple.videonative;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands a house ad to DfpCustomCrossVideoInterstitialActivity by its unique id.
 */
public class DfpCustomCrossAdBridge {
    private static DfpCustomCrossAdBridge instance;
    private final ConcurrentHashMap<String, DfpCustomCrossBean> mNativeBeans = new ConcurrentHashMap<>();

    public static DfpCustomCrossAdBridge getInstance() {
        if (instance == null) {
            synchronized (DfpCustomCrossAdBridge.class) {
                if (instance == null) {
                    instance = new DfpCustomCrossAdBridge();
                }
            }
        }
        return instance;
    }

    public void putNativeBean(String uniqueID, DfpCustomCrossBean bean) {
        // A second put with the same id replaces the earlier bean. This class never removes
        // entries, and ConcurrentHashMap rejects a null id or bean.
        mNativeBeans.put(uniqueID, bean);
    }

    public DfpCustomCrossBean getNativeBean(String uniqueID) {
        // Returns null for an id that was never put.
        return mNativeBeans.get(uniqueID);
    }
}
