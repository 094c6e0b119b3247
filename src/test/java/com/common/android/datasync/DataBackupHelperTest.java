/*
 * Tests DataBackupHelper against a Firebase Realtime Database under Robolectric: profile uploads,
 * syncing against newer or older server content, and manual restores with their weekly limit. Data
 * lives under "Android/ZZTest" in debug builds and under "Android" otherwise, with local state in
 * the matching userSysTest or userSys preferences. Database callbacks are delivered on the main
 * looper, so each step is followed by idle() before asserting. heard records sync and restore
 * callbacks in order, with each failure stored as its error JSON.
 */
package com.common.android.datasync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.common.android.utils.Utils;
import com.didiglobal.booster.instrument.ShadowSharedPreferences;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DataBackupHelperTest {
    private final List<String> heard = new ArrayList<>();
    private DatabaseReference base;
    private DataBackupHelper helper;

    @Before
    public void setUp() {
        Context ctx = RuntimeEnvironment.getApplication();
        boolean debug = Utils.isDebug(ctx);
        // Clears local preferences and the whole Android tree, then recreates the helper
        // singleton, so each test starts with no user id, content or restore history.
        ShadowSharedPreferences.getSharedPreferences(ctx, debug ? "userSysTest" : "userSys", 0).edit().clear().commit();
        FirebaseDatabase.getInstance().getReference("Android").setValue(null);
        idle();
        base = FirebaseDatabase.getInstance().getReference(debug ? "Android/ZZTest" : "Android");
        DataBackupHelper.destroy();
        helper = DataBackupHelper.getInstance();
        helper.setSyncListener(() -> heard.add("synced"));
        helper.setRestoreListener(new RestoreListener() {
            @Override
            public void onRestoreSuccess() {
                heard.add("success");
            }

            @Override
            public void onRestoreFailed(String error) {
                heard.add(error);
            }
        });
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads a value once: the listener removes itself after the first onDataChange, and idle()
     * delivers that event before returning; if no event arrives the result is null.
     */
    private static <T> T read(DatabaseReference ref, Class<T> type) {
        AtomicReference<T> value = new AtomicReference<>();
        ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value.set(snapshot.getValue(type));
                ref.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value.get();
    }

    @Test
    public void updateContentWritesProfileAndTimestampUnderUserId() {
        helper.updateContent("{\"level\":3}");
        UserProfile stored = read(base.child("User").child(helper.getUserID()), UserProfile.class);
        assertEquals("{\"level\":3}", stored.getProfile());
        assertEquals(Long.valueOf(helper.getTimestamp()), stored.getTimestamp());
        // Uploading also sets the analytics user id to the helper's user id.
        assertEquals(helper.getUserID(), FirebaseAnalytics.userId);
    }

    @Test
    public void dataSyncBringsNewerServerContentIntoLocalPreferences() {
        helper.dataSync();
        assertEquals("no local record and no account: finished at once", List.of("synced"), heard);

        helper.updateContent("old");
        // The server copy is made 1000 ms newer than the local timestamp, so sync must take both
        // the server content and its timestamp.
        long newer = helper.getTimestamp() + 1000;
        base.child("User").child(helper.getUserID()).setValue(new UserProfile("new", newer));
        helper.dataSync();
        idle();
        assertEquals("new", helper.getContentValues());
        assertEquals(newer, helper.getTimestamp());
        assertEquals(List.of("synced", "synced"), heard);

        helper.updateContent("mine"); // its upload did not reach the server, which still has older content
        // Server content 1000 ms older than the local copy must not overwrite the local value.
        base.child("User").child(helper.getUserID()).setValue(new UserProfile("older", helper.getTimestamp() - 1000));
        helper.dataSync();
        idle();
        assertEquals("mine", helper.getContentValues());
    }

    @Test
    public void manualRestoreOfKnownIdSucceedsAndOfUnknownIdFails() {
        base.child("User").child("u1").setValue(new UserProfile("saved", 5L));
        helper.dataManualRestore("u1");
        idle();
        helper.dataManualRestore("nobody");
        idle();
        // Restoring an id with no stored profile reports errorCode 1 and leaves the content and
        // user id from the earlier successful restore.
        assertEquals(List.of("success", "{\"errorCode\":\"1\"}"), heard);
        assertEquals("saved", helper.getContentValues());
        assertEquals("u1", helper.getUserID());
        // One successful restore records a count of 1 under ManualResotreInfo/u1; the failed
        // restore of another id does not touch it.
        assertEquals(1, read(base.child("ManualResotreInfo").child("u1"), ManualRestroeInfo.class).getRestorecount());
    }

    @Test
    public void fourthRestoreWithinAWeekIsRefusedAndAWeekLaterCountsAgain() {
        // Four restores in a row: the first three succeed and the fourth is refused with errorCode
        // 5, so the content stays at p3.
        for (int i = 1; i <= 4; i++) {
            base.child("User").child("u1").setValue(new UserProfile("p" + i, (long) i));
            helper.dataManualRestore("u1");
            idle();
        }
        assertEquals(List.of("success", "success", "success", "{\"errorCode\":\"5\"}"), heard);
        assertEquals("p3", helper.getContentValues());

        DatabaseReference info = base.child("ManualResotreInfo").child("u1");
        // The stored time is set 8 × 24 × 3600 × 1000 = 691,200,000 ms back, more than a week, so
        // the next restore is allowed and the count starts over at 1.
        info.setValue(new ManualRestroeInfo(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L, 3));
        helper.dataManualRestore("u1");
        idle();
        assertEquals("p4", helper.getContentValues());
        assertEquals(1, read(info, ManualRestroeInfo.class).getRestorecount());
        assertEquals("success", heard.get(4));
    }
}
