package com.common.android.ads.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The banner's container, kept out of the activity once the app removed the banner.
 */
public class MkAdContainer extends FrameLayout {
    private boolean mRemoved = false;

    public MkAdContainer(Context context) {
        super(context);
    }

    public boolean isRemoved() {
        return mRemoved;
    }

    public void setRemoved(boolean removed) {
        mRemoved = removed;
    }
}
