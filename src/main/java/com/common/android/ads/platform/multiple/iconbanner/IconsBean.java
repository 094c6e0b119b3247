/*
 * Adds no fields or methods to MoreGameBean, only a type of its own.
 */
package com.common.android.ads.platform.multiple.iconbanner;

import com.common.android.moregame.MoreGameBean;

public class IconsBean extends MoreGameBean {
}
