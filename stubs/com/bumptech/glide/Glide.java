// Stand-in for Glide (an AAR with resources and a tree of AARs this Maven build cannot compile): loads a File into an ImageView, or downloads a url to a file.
package com.bumptech.glide;

import android.content.Context;

public class Glide {
    public static RequestBuilder with(Context context) {
        return new RequestBuilder(context);
    }
}
