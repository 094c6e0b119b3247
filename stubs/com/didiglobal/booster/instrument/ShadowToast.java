// Stand-in for booster-android-instrument-toast (not served by Maven Central): shows the toast.
package com.didiglobal.booster.instrument;

import android.widget.Toast;

public class ShadowToast {
    public static void show(Toast toast) {
        toast.show();
    }
}
