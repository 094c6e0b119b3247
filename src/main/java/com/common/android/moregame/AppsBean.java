/*
 * One app entry mapped by Gson from the JSON fields icon, icon_name and bundle_id.
 */
package com.common.android.moregame;

import com.google.gson.annotations.SerializedName;

public class AppsBean {
    @SerializedName("icon")
    public String icon;

    @SerializedName("icon_name")
    public String icon_name;

    @SerializedName("bundle_id")
    public String bundle_id;
}
