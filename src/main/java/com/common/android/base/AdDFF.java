/*
 * Decides whether the app is child-directed from the boolean meta-data "DesignForFamily" and turns
 * that into a 0/1 tag. When the tag is 1, it sets IronSource's child-directed and do-not-sell
 * meta-data. One lazily created instance serves all callers.
 */
package com.common.android.base;

import android.content.Context;
import android.os.Bundle;

import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.ironsource.mediationsdk.IronSource;

/**
 * Designed for Families: read from the app's meta-data "DesignForFamily".
 */
public class AdDFF {
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE = 0;
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE = 1;

    private static AdDFF instance;

    public static AdDFF getInstance() {
        if (instance == null) {
            synchronized (AdDFF.class) {
                if (instance == null) {
                    instance = new AdDFF();
                }
            }
        }
        return instance;
    }

    public boolean isDesignForFamily() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        // With no application context or no meta-data, the flag counts as false, so the app is
        // treated as not child-directed and the tag is 0.
        Bundle metaData = context == null ? null : AppUtils.getApplicationMetaData(context);
        return metaData != null && metaData.getBoolean("DesignForFamily");
    }

    public int getTagForChildDirectedTreatment() {
        return isDesignForFamily() ? TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE : TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE;
    }

    /**
     * Tells the mediated ad networks that the app is directed at children.
     */
    public void setTargetForChildrenFor3rdPartySdks() {
        // When the tag is 0, no IronSource meta-data is set here at all.
        if (getTagForChildDirectedTreatment() == TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE) {
            IronSource.setMetaData("is_child_directed", "true");
            IronSource.setMetaData("do_not_sell", "true");
        }
    }
}
