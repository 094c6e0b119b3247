/*
 * Gson-mapped settings for the ad close button, video delay and countdown timer. Helpers parse the
 * string size and alpha into numbers, falling back to -1, and look up keys in the free-form
 * extra_data map.
 */
package com.common.android.beans;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * The "common_key" settings JSON.
 */
public class CommonKeyBean {
    @SerializedName("show_fake_close_btn")
    public String showFakeCloseBtn;
    @SerializedName("video_delay_time")
    public String videoDelayTime;
    @SerializedName("show_count_down_timer")
    public String showCountDownTimer;
    @SerializedName("ad_close_btn_size")
    private String adCloseBtnSize;
    @SerializedName("ad_close_btn_alpha")
    private String adCloseBtnAlpha;
    @SerializedName("extra_data")
    private Map<String, String> extraData;

    /**
     * @return the close button's size in dp, or -1 when unset
     */
    public int getAdCloseBtnSize(Context context) {
        try {
            // The value is trimmed, so " 24 " gives 24. Null or empty values give -1, and so does
            // non-numeric text, for example "24dp" gives -1.
            return TextUtils.isEmpty(adCloseBtnSize) ? -1 : Integer.parseInt(adCloseBtnSize.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * @return the close button's alpha, or -1 when unset
     */
    public float getAdCloseBtnAlpha(Context context) {
        try {
            // For example, " 0.5 " gives 0.5f, while an empty or unparsable value gives -1f.
            return TextUtils.isEmpty(adCloseBtnAlpha) ? -1f : Float.parseFloat(adCloseBtnAlpha.trim());
        } catch (NumberFormatException e) {
            return -1f;
        }
    }

    public String getExtraDataByKey(String key) {
        String value = extraData == null ? null : extraData.get(key);
        // A missing map, a missing key or a null value all give "" rather than null.
        return value == null ? "" : value;
    }
}
