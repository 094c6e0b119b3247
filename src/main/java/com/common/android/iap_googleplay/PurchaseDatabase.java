/*
 * Keeps a local SQLite record of purchased products, one row per product id, behind a lazily
 * created singleton. The private helper opens the database on a background thread started through
 * BaseInternalManager. Every write and the listener-based query pass their work to
 * createOrOpenSQLiteDatabase as a callback, which runs once a writable handle is in mDb. Callbacks
 * therefore run either on the calling thread, when the handle already exists, or on a new
 * sub-thread. Writes use SQLite replace keyed on the product id, so a later write for the same id
 * replaces the whole earlier row.
 */
package com.common.android.iap_googleplay;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.common.android.base.BaseInternalManager;
import com.common.android.utils.TLog;

/**
 * 存储在google中支付的项目和支付状态数据
 * */
public class PurchaseDatabase {
    private static final String TAG = PurchaseDatabase.class.getSimpleName();

    private static final String DATABASE_NAME = "purchase.db";
    private static final int DATABASE_VERSION = 2;
    private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";

    static final String HISTORY_ORDER_ID_COL = "_id";
    static final String HISTORY_PRODUCT_ID_COL = "productId";
    static final String HISTORY_STATE_COL = "state";
    static final String HISTORY_PURCHASE_TIME_COL = "purchaseTime";
    static final String HISTORY_DEVELOPER_PAYLOAD_COL = "developerPayload";

    static final String PURCHASED_PRODUCT_ID_COL = "_id";
    static final String PURCHASED_QUANTITY_COL = "quantity";
    static final String PURCHASED_PLATFORM_COL = "platform";
    static final String PURCHASED_JSON_COL = "json";
    static final String PURCHASED_EXTRA_COL = "extra";
    static final String PURCHASED_SKU_COL = "details";

    private static final String[] HISTORY_COLUMNS = {
            HISTORY_ORDER_ID_COL, HISTORY_PRODUCT_ID_COL, HISTORY_STATE_COL,
            HISTORY_PURCHASE_TIME_COL, HISTORY_DEVELOPER_PAYLOAD_COL
    };

    /**
     * Cursor column order is id, json, platform, extra, details, which differs from the table's
     * own order, so readers should look columns up by name rather than by position.
     */
    private static final String[] PURCHASED_COLUMNS = {
            PURCHASED_PRODUCT_ID_COL, PURCHASED_JSON_COL, PURCHASED_PLATFORM_COL, PURCHASED_EXTRA_COL,
            PURCHASED_SKU_COL
    };

    private DatabaseHelper mDatabaseHelper;
    /**
     * Writable handle, null until the background open finishes; the synchronous query checks it to
     * decide whether it can run at all.
     */
    private SQLiteDatabase mDb;

    private static PurchaseDatabase instance;

    private PurchaseDatabase(Context context) {
        mDatabaseHelper = new DatabaseHelper(context);
        // Starts the background open with no callback, so later calls may already find mDb set.
        createOrOpenSQLiteDatabase(null);
    }

    /**
     * Double-checked singleton: only the first caller's context is used to build the helper, and
     * building it starts opening the database at once.
     */
    public static PurchaseDatabase getInstance(Context context) {
        if(instance == null){
            synchronized(PurchaseDatabase.class){
                if(instance == null){
                    instance = new PurchaseDatabase(context);
                }
            }
        }
        return instance;
    }

    public void close() {
        mDatabaseHelper.close();
    }

    /**
     * True while the first background open is running.
     */
    private boolean mChecking = false;

    /**
     * Runs listener once mDb holds a writable handle, choosing among three paths. While an open is
     * running, the listener gets its own sub-thread, which calls getWritableDatabase itself before
     * calling back. With no handle and no open in progress, it starts the open and calls the
     * listener on that same thread. With a handle already set, it calls the listener directly on
     * the caller's thread.
     */
    private void createOrOpenSQLiteDatabase(CreateOrOpenDatabaseListener listener) {
        if(mChecking){
            if (listener != null) {
                BaseInternalManager.getInstance().runOnNewSubThread(() -> {
                    mDb = mDatabaseHelper.getWritableDatabase();
                    listener.onSuccess();
                });
            }
        } else {
            if (mDb == null) {
                mChecking = true;
                BaseInternalManager.getInstance().runOnNewSubThread(() -> {
                    long time = System.currentTimeMillis();
                    TLog.d(TAG, "createOrOpenSQLiteDatabase:start:" + time + "ms");

                    mDb = mDatabaseHelper.getWritableDatabase();

                    if (listener != null) {
                        listener.onSuccess();
                    }

                    // Cleared only after the listener returns, so calls made from inside the
                    // callback still take the busy path.
                    mChecking = false;
                    TLog.d(TAG, "createOrOpenSQLiteDatabase:cost time:" + (System.currentTimeMillis() - time) + "ms");
                });
            } else {
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        }
    }
    /**
     * 更新对应商品id的商品数量
     */
    public void updatePurchasedItem(String productId, int quantity) {
        createOrOpenSQLiteDatabase(() -> {
            // A quantity of zero removes the product's row instead of storing a count.
            if (quantity == 0) {
                mDb.delete(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_PRODUCT_ID_COL + "=?", new String[]{productId});
            } else {
                ContentValues values = new ContentValues();
                values.put(PURCHASED_PRODUCT_ID_COL, productId);
                values.put(PURCHASED_QUANTITY_COL, quantity);
                mDb.replace(PURCHASED_ITEMS_TABLE_NAME, null /* nullColumnHack */, values);
            }
        });
    }
    /**
     * 更新对应商品id的存储数据之一：支付json
     */
    public void updatePurchasedItem(int platform, String productId, String json, String details) {
        createOrOpenSQLiteDatabase(() -> {
            ContentValues values = new ContentValues();
            values.put(PURCHASED_PLATFORM_COL, platform);
            values.put(PURCHASED_PRODUCT_ID_COL, productId);
            values.put(PURCHASED_JSON_COL, json);
            values.put(PURCHASED_SKU_COL, details);
            // Because replace deletes the row with the same productId and inserts this one, the
            // extra column ends up null after this call even if it held a value before.
            mDb.replace(PURCHASED_ITEMS_TABLE_NAME, null /* nullColumnHack */, values);
        });
    }
    /**
     * 移除对应商品id的存储数据
     */
    public void deletedPurchasedItem(String productId) {
        createOrOpenSQLiteDatabase(() -> {
            mDb.delete(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_PRODUCT_ID_COL + "=?", new String[]{productId});
        });
    }

    /**
     * Returns null when the background open has not yet set mDb; otherwise it returns a cursor
     * over every stored row, which the caller must close.
     */
    public Cursor queryAllPurchasedItems(){
        if(mDb == null){
            return null;
        } else{
            return mDb.query(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_COLUMNS, null, null, null, null, null);
        }
    }
    /**
     * 查询已存储支付成功的商品列表
     */
    public void queryAllPurchasedItems(SQLiteQueryListener listener){
        // Every open path sets mDb before calling back, so the cursor is built from a ready
        // handle; the listener receives it and is responsible for closing it.
        createOrOpenSQLiteDatabase(() -> {
            Cursor cursor = queryAllPurchasedItems();
            if(listener != null && cursor != null){
                listener.onQuerySuccess(cursor);
            }
        });
    }

    public interface SQLiteQueryListener{
        void onQuerySuccess(Cursor cursor);
        void onQueryFailed();
    }

    private class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createPurchaseTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (newVersion != DATABASE_VERSION) {
                Log.w(TAG, "Database upgrade from old: " + oldVersion + " to: " + newVersion);
                db.execSQL("DROP TABLE IF EXISTS " + PURCHASED_ITEMS_TABLE_NAME);
                createPurchaseTable(db);
            }
        }

        private void createPurchaseTable(SQLiteDatabase db){
            // Making the product id the primary key is what lets replace overwrite an existing
            // product's row instead of adding a second one.
            db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME + "(" +
                    PURCHASED_PRODUCT_ID_COL + " TEXT PRIMARY KEY, " +
                    PURCHASED_PLATFORM_COL + " INTEGER," +
                    PURCHASED_JSON_COL + " TEXT," +
                    PURCHASED_EXTRA_COL + " TEXT," +
                    PURCHASED_SKU_COL + " TEXT" +
                    " )");
        }
    }

    /**
     * Callback for createOrOpenSQLiteDatabase, invoked once mDb holds a writable handle.
     */
    interface CreateOrOpenDatabaseListener{
        void onSuccess();
    }
}
