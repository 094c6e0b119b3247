package com.common.android.datasync;

import com.google.gson.annotations.SerializedName;

/**
 * A user's backed-up content and when it was written (ms), as stored under User/&lt;userId&gt;.
 */
public class UserProfile {
    @SerializedName("profile")
    private String profile;
    @SerializedName("timestamp")
    private Long timestamp;

    public UserProfile() {
    }

    public UserProfile(String profile, Long timestamp) {
        this.profile = profile;
        this.timestamp = timestamp;
    }

    public String getProfile() {
        return profile;
    }

    public Long getTimestamp() {
        return timestamp;
    }
}
