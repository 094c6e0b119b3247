// Stand-in for androidx.appcompat's AppCompatActivity (an AAR with resources and a tree of AARs this Maven build cannot compile): a plain Activity.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
