/*
 * Exercises PurchaseDatabase through its public methods on a Robolectric application. The test
 * clears the singleton by reflection, opens a new database, and waits until a query returns rows.
 * It then saves, overwrites, reads back and deletes purchase rows. rows() reads every row through
 * the listener-based query into a map sorted by product id, so the map's toString gives a fixed
 * string to compare against.
 */
package com.common.android.iap_googleplay;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class PurchaseDatabaseTest {

    @Test
    public void savedItemsAreReplacedQueriedAndDeleted() throws Exception {
        // Clearing the static instance field makes getInstance build a fresh database for this
        // test's application, not reuse one left over from an earlier test in the same JVM.
        Field instance = PurchaseDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PurchaseDatabase db = PurchaseDatabase.getInstance(RuntimeEnvironment.getApplication());
        // Polls for up to 500 × 10 ms = 5 s, because rows() gives null until the database can
        // answer a query.
        for (int i = 0; i < 500 && rows(db) == null; i++) {
            Thread.sleep(10);
        }

        db.updatePurchasedItem(32, "coins", "{\"n\":1}", "d1");
        // The second save under the same product id replaces the first, so "coins" ends up holding
        // {"n":2} with d2 and no second row is added.
        db.updatePurchasedItem(32, "coins", "{\"n\":2}", "d2");
        // A null details value is stored and reads back as null, which the concatenation in rows()
        // prints as "null".
        db.updatePurchasedItem(32, "noads", "{\"n\":3}", null);
        // The TreeMap orders keys alphabetically, so "coins" comes before "noads" whatever order
        // the cursor returns them in.
        assertEquals("{coins={\"n\":2}|d2|32, noads={\"n\":3}|null|32}", rows(db).toString());

        db.deletedPurchasedItem("coins");
        assertEquals("{noads={\"n\":3}|null|32}", rows(db).toString());
        db.close();
    }

    /** @return product id -> json|details|platform, through the listener query; null while the db is not open */
    private static Map<String, String> rows(PurchaseDatabase db) {
        // A one-element array lets the anonymous listener hand its map back to this method.
        Map<String, String>[] found = new Map[1];
        db.queryAllPurchasedItems(new PurchaseDatabase.SQLiteQueryListener() {
            @Override
            public void onQuerySuccess(Cursor cursor) {
                found[0] = new TreeMap<>();
                while (cursor.moveToNext()) {
                    found[0].put(cursor.getString(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("json")) + "|"
                            + cursor.getString(cursor.getColumnIndex("details")) + "|" + cursor.getInt(cursor.getColumnIndex("platform")));
                }
                cursor.close();
            }

            @Override
            public void onQueryFailed() {
            }
        });
        // Read right after the query call; the assertions that call toString on it expect
        // onQuerySuccess to have run by then.
        return found[0];
    }
}
