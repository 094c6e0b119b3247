/*
 * Keeps one user's game-state string in a private SharedPreferences file and mirrors it to a
 * Firebase Realtime Database tree under "Android", or under "Android/ZZTest" in debug builds. The
 * singleton's constructor loads or creates a random user ID. updateContent writes the content and
 * a timestamp locally and pushes them to the User node. dataSync and dataManualRestore read the
 * User node back through readFromUserRef and overwrite local data when the server's copy wins.
 * Results reach callers through the sync, restore and manual-restore listener callbacks, which
 * Firebase invokes after the reads complete.
 */
package com.common.android.datasync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;
import com.common.android.utils.Utils;
import com.didiglobal.booster.instrument.ShadowSharedPreferences;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DataBackupHelper {
    private static final String TAG = "DataBackupHelper";
    private static DataBackupHelper instance;
    private static final String prefNameRelease = "userSys";
    private static final String prefNameTest = "userSysTest";
    /**
     * Preference keys ("t" timestamp, "v" content, "u" user ID) and a separator, all assigned in
     * the constructors; every local read and write goes through these keys.
     */
    private String tKey, vKey, uKey, mSeparator;
    private String mKey = null;
    private String mUserID = null;
    private String mFullPath = null;
    /**
     * Set false at the start of dataSync and true only when a sync path finishes, so isSynced
     * reports whether the last sync has completed.
     */
    private boolean bSynced = false;
    private String mCurrentAccount = null;
    private String mDir = null;
    private String mFileName = null;
    /**
     * Switched to the test file name in debug builds, so debug and release runs keep separate
     * local data as well as separate database subtrees.
     */
    private String prefName = prefNameRelease;

    private FirebaseDatabase mFirebaseDatabase;
    /**
     * Child nodes for account-to-user mapping, user profiles and manual-restore counters; a debug
     * build points all three at the ZZTest subtree.
     */
    private DatabaseReference mGPAccountsRef, mUserRef, mManualRestoreRef;
    private DataBackupSyncListener syncListener;
    private RestoreListener restoreListener;

    /**
     * Error codes sent to the restore listener as the "errorCode" field of a JSON string built by
     * notifyUnityRestoreFailed.
     */
    public static final String ERR_USER_ID_NULL = "0";
    public static final String ERR_USER_ID_NOT_FOUND = "1";
    public static final String ERR_USER_DATA_NOT_FOUND = "2";
    public static final String ERR_USER_DATA_WRONG = "3";
    public static final String ERR_UNKONWN = "4";
    public static final String ERR_BEYOND_RESTORE_TIMES = "5";

    public void setSyncListener(DataBackupSyncListener l) {
        syncListener = l;
    }

    public void setRestoreListener(RestoreListener l) {
        restoreListener = l;
    }

    public RestoreListener getRestoreListener() {
        return restoreListener;
    }

    private Context context;

    @Deprecated
    private DataBackupHelper(Context context) {
        this.context = context.getApplicationContext();
        mKey = context.getApplicationInfo().packageName;
        mSeparator = "&&";
        tKey = "t";
        vKey = "v";
        uKey = "u";
        mCurrentAccount = getCurrentAccount();
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference firebaseRef = mFirebaseDatabase.getReference("Android");
        // Debug builds use the "ZZTest" subtree and the test preference file, so they never read
        // or write the release nodes.
        if (!Utils.isDebug(context)) {
            mGPAccountsRef = firebaseRef.child("Accounts");
            mUserRef = firebaseRef.child("User");
            mManualRestoreRef = firebaseRef.child("ManualResotreInfo");
        } else {
            prefName = prefNameTest;
            DatabaseReference mDevelopRef = firebaseRef.child("ZZTest");
            mGPAccountsRef = mDevelopRef.child("Accounts");
            mUserRef = mDevelopRef.child("User");
            mManualRestoreRef = mDevelopRef.child("ManualResotreInfo");
        }
        // A stored ID that is empty or the text "null" counts as missing and is replaced by a
        // fresh random UUID, which is persisted under the "u" key.
        mUserID = getUserID();
        if (checkNull(mUserID)) {
            mUserID = UUID.randomUUID().toString();
            saveToSharePreferences(uKey, mUserID);
        }
        // getUserID re-reads the stored ID and also assigns mUserID, then updateUserID registers
        // it with Firebase Analytics.
        updateUserID(getUserID());
    }

    private DataBackupHelper() {
        Context appContext = CustomActivityManager.getInstance().getApplicationContext();
        mKey = appContext.getApplicationInfo().packageName;
        mSeparator = "&&";
        tKey = "t";
        vKey = "v";
        uKey = "u";
        mCurrentAccount = getCurrentAccount();
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference firebaseRef = mFirebaseDatabase.getReference("Android");
        if (!Utils.isDebug(appContext)) {
            mGPAccountsRef = firebaseRef.child("Accounts");
            mUserRef = firebaseRef.child("User");
            mManualRestoreRef = firebaseRef.child("ManualResotreInfo");
        } else {
            prefName = prefNameTest;
            DatabaseReference mDevelopRef = firebaseRef.child("ZZTest");
            mGPAccountsRef = mDevelopRef.child("Accounts");
            mUserRef = mDevelopRef.child("User");
            mManualRestoreRef = mDevelopRef.child("ManualResotreInfo");
        }
        mUserID = getUserID();
        if (checkNull(mUserID)) {
            mUserID = UUID.randomUUID().toString();
            saveToSharePreferences(uKey, mUserID);
        }
        updateUserID(getUserID());
    }

    /**
     * Treats null, "" and any casing of "null" (for example "NULL") as an absent value.
     */
    private boolean checkNull(String value) {
        if (TextUtils.isEmpty(value)) {
            return true;
        }

        return "null".equals(value.toLowerCase());
    }

    @Deprecated
    public static DataBackupHelper getInstance(Context context) {
        // Creates the instance on first call under the class lock; later calls return the same
        // object until destroy clears it.
        if (instance == null)
            synchronized (DataBackupHelper.class) {
                if (instance == null)
                    instance = new DataBackupHelper(context);
            }
        return instance;
    }

    public static DataBackupHelper getInstance() {
        if (instance == null)
            synchronized (DataBackupHelper.class) {
                if (instance == null)
                    instance = new DataBackupHelper();
            }
        return instance;
    }

    /**
     * Entry point for restoring another user's data by ID; the outcome arrives asynchronously
     * through the restore listener.
     */
    public void dataManualRestore(String userId) {
        checkManualRestoreInfo(userId);
    }

    /**
     * Passes the current restore listener, so readFromUserRef overwrites local data whenever the
     * server has a profile whose timestamp differs from the local one.
     */
    private void doManualRestore(final String userId, final ManualRestoreListener manualRestoreListener) {
        readFromUserRef(userId, null, null, restoreListener, manualRestoreListener);
    }

    /**
     * Does nothing when no restore listener is set; otherwise it reports the code as a JSON object
     * such as {"errorCode":"5"}.
     */
    private void notifyUnityRestoreFailed(String errorcode) {
        if (getRestoreListener() != null) {
            JSONObject object = new JSONObject();
            try {
                object.put("errorCode", errorcode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            getRestoreListener().onRestoreFailed(object.toString());
        }
    }

    /**
     * An empty ID fails at once with ERR_USER_ID_NOT_FOUND, and no database read is made.
     */
    private void checkManualRestoreInfo(final String userId) {
        if (TextUtils.isEmpty(userId)) {
            notifyUnityRestoreFailed(ERR_USER_ID_NOT_FOUND);
            return;
        }
        final DatabaseReference tmpInfoRef = mManualRestoreRef.child(userId);
        // addValueEventListener keeps firing on every change, so each callback removes itself once
        // it has handled the first snapshot.
        tmpInfoRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                final ManualRestroeInfo manualRestroeInfo = snapshot.getValue(ManualRestroeInfo.class);
                if (manualRestroeInfo != null) {
                    // When canRestore returns false, the restore is refused with
                    // ERR_BEYOND_RESTORE_TIMES and local data is left unchanged.
                    if (manualRestroeInfo.canRestore()) {
                        doManualRestore(userId, new ManualRestoreListener() {
                            @Override
                            public void onManualRestoreCompleted(String userId) {
                                // After a successful restore, the counter either starts a new
                                // period (time set to now, count 1) or increments the existing
                                // count, and is then written back.
                                if (manualRestroeInfo.overOneWeek()) {
                                    manualRestroeInfo.setFirstrstoretime(System.currentTimeMillis());
                                    manualRestroeInfo.setRestorecount(1);
                                } else {
                                    manualRestroeInfo.setRestorecount(manualRestroeInfo.getRestorecount() + 1);
                                }
                                tmpInfoRef.setValue(manualRestroeInfo);
                            }
                        });
                    } else {
                        notifyUnityRestoreFailed(ERR_BEYOND_RESTORE_TIMES);
                    }
                } else {
                    // With no counter record, the ID is checked against the User node first, so an
                    // unknown ID never gets a counter created for it.
                    final DatabaseReference userRef = mUserRef.child(userId);
                    userRef.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            if (snapshot.getValue() == null) {
                                notifyUnityRestoreFailed(ERR_USER_ID_NOT_FOUND);
                            } else {
                                // A first restore writes a counter of 1 before restoring and
                                // passes no manual listener, so this counter is not incremented
                                // again on completion.
                                ManualRestroeInfo manualRestroeInfo = new ManualRestroeInfo();
                                manualRestroeInfo.setFirstrstoretime(System.currentTimeMillis());
                                manualRestroeInfo.setRestorecount(1);
                                tmpInfoRef.setValue(manualRestroeInfo);
                                doManualRestore(userId, null);
                            }
                            userRef.removeEventListener(this);
                        }

                        @Override
                        public void onCancelled(DatabaseError error) {
                            notifyUnityRestoreFailed(ERR_UNKONWN);
                        }
                    });
                }
                // Runs for every branch above, so the counter node is read only once per request.
                tmpInfoRef.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                notifyUnityRestoreFailed(ERR_UNKONWN);
            }
        });
    }

    /**
     * Clears bSynced, then takes one of three paths. Without local data and without an account it
     * finishes at once. With an account it looks up the user ID mapped to that account. With local
     * data it refreshes from the stored user ID.
     */
    public void dataSync() {
        bSynced = false;
        mCurrentAccount = getCurrentAccount();
        if (!isSharePrefenceExist()) {
            // getCurrentAccount returns "NONE" here, so without local data this branch is taken
            // and the listener is told sync finished with nothing fetched.
            if ("NONE".equals(mCurrentAccount)) {
                //没有当前账号与ID信息，也无法从服务器同步
                TLog.e(TAG, "NO account & userid info, can not sync from server");
                bSynced = true;
                if (syncListener != null)
                    syncListener.onSyncFinished();
                return;
            }
            final Context context = CustomActivityManager.getInstance().getApplicationContext();
            // Account and package name are MD5-hashed before use as node keys, matching the keys
            // that updateContent writes.
            final String account = EncryptUtil.MD5(mCurrentAccount);
            final String appPkgName = EncryptUtil.MD5(context.getApplicationInfo().packageName);
            final DatabaseReference childRef = mGPAccountsRef.child(account).child(appPkgName);
            childRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    String userID = dataSnapshot.getValue(String.class);
                    // A mapped ID becomes the current user and its profile is read. Without one,
                    // sync is marked finished immediately.
                    if (!TextUtils.isEmpty(userID)) {
                        updateUserID(userID);
                        readFromUserRef(userID, null, syncListener, null, null);
                        childRef.removeEventListener(this);
                    } else {
                        TLog.i(TAG, "no gp account info,may be sync will failed ");
                        bSynced = true;
                        if (syncListener != null)
                            syncListener.onSyncFinished();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    TLog.e("", databaseError.getDetails());
                }
            });
        } else {
            //本地有完整记录，以本地同步信息为准
            updateUserID(getUserID());
            // Local data exists, so the stored ID is used and readFromUserRef decides by timestamp
            // whether the server copy replaces it.
            readFromUserRef(mUserID, null, syncListener, null, null);
        }
    }

    /**
     * Empty IDs or a missing application context leave both mUserID and the Analytics user ID
     * unchanged.
     */
    private void updateUserID(String userID) {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (!TextUtils.isEmpty(userID) && context != null) {
            mUserID = userID;
            FirebaseAnalytics.getInstance(context).setUserId(mUserID);
        }
    }

    /**
     * Shared reader for sync, restore and manual restore. The file argument is not read. An empty
     * userId returns without any callback, so listeners are never notified in that case.
     */
    private void readFromUserRef(final String userId, File f, final DataBackupSyncListener syncListener, final RestoreListener
            restoreListener, final ManualRestoreListener manualRestoreListener) {
        if (!TextUtils.isEmpty(userId)) {
            // Captured before the read, so the comparison uses the local timestamp as it was when
            // the request started; -1 means no local data.
            final Long localTime = getTimestamp();
            final DatabaseReference userRef = mUserRef.child(userId);
            userRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    UserProfile userProfile = dataSnapshot.getValue(UserProfile.class);
                    if (userProfile != null) {
                        if (!TextUtils.isEmpty(userId)) {
                            Long serverTime = userProfile.getTimestamp();
                            // a sync keeps local data that is newer than the server's (its upload failed or is pending)
                            if (!localTime.equals(serverTime) && (restoreListener != null || manualRestoreListener != null || serverTime > localTime)) {
                                // Timestamp, content and user ID are stored in that order. After a
                                // restore the restored ID becomes the stored ID, so later syncs
                                // and uploads use it.
                                saveToSharePreferences(tKey, serverTime);
                                encryptContentToLocal(userProfile.getProfile());
                                saveToSharePreferences(uKey, userId);
                                TLog.i(TAG, "local data was older than server,sync from Firebase DB ");
                                if (manualRestoreListener != null) {
                                    manualRestoreListener.onManualRestoreCompleted(userId);
                                }
                            } else {
                                TLog.i(TAG, "local data was same with or newer than server,no need to sync ");
                            }
                            // Restore success is reported whether or not the server copy replaced
                            // local data.
                            userRef.removeEventListener(this);
                            if (restoreListener != null) {
                                restoreListener.onRestoreSuccess();
                            }
                        }
                    } else {
                        userRef.removeEventListener(this);
                        if (restoreListener != null) {
                            restoreListener.onRestoreFailed("no data in server");
                        }
                    }
                    // Reached for both "profile found" and "no profile", so sync always completes
                    // once the snapshot arrives. A cancelled read never sets bSynced and never
                    // calls the sync listener.
                    bSynced = true;
                    TLog.i(TAG, "Firebase DB sync finished");
                    if (syncListener != null)
                        syncListener.onSyncFinished();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    TLog.i(TAG, "Firebase DB sync finished,but cancelled");
                    if (restoreListener != null) {
                        restoreListener.onRestoreFailed("cancelled");
                    }
                }
            });
        }
    }

    /**
     * True only after a dataSync path has finished; false while its Firebase read is outstanding.
     */
    public boolean isSynced() {
        return bSynced;
    }

    /**
     * Creates mDir and any missing parents when mDir is set; an empty or null mDir does nothing.
     */
    private void creatLocalFileDirs() {
        if (!TextUtils.isEmpty(mDir)) {
            File pathFile = new File(mDir);
            if (!pathFile.exists())
                pathFile.mkdirs();
        }
    }

    /**
     * Empty content is logged and skipped, so the previously stored "v" value stays in place.
     */
    private void encryptContentToLocal(String orginData) {
        if (TextUtils.isEmpty(orginData)) {
            TLog.e(TAG, "orginData can not be null");
            return;
        }
        saveToSharePreferences(vKey, orginData);
    }


    /**
     * As written, getCurrentAccount returns "NONE", so this returns false.
     */
    public boolean isAccountLoggedin() {
        return !"NONE".equals(getCurrentAccount());
    }

    /**
     * Opens the system add-account screen limited to Google accounts; the new-task flag is
     * required because it is started from the application context.
     */
    public void goAccountSetting() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[]{"com.google"});
        context.startActivity(intent);
    }

    /**
     * Stores the timestamp before the content, so an empty contentString still advances the
     * timestamp while the old content is kept and then uploaded.
     */
    public void updateContent(String contentString) {
        final Long timeNow = System.currentTimeMillis();
        saveToSharePreferences(tKey, timeNow);
        encryptContentToLocal(contentString);

        mCurrentAccount = getCurrentAccount();
        // Generates and stores a UUID if no usable ID exists yet, so an upload always has a node
        // to write to.
        if (checkNull(mUserID)) {
            mUserID = UUID.randomUUID().toString();
            saveToSharePreferences(uKey, mUserID);
        }
        updateUserID(getUserID());

        final Context context = CustomActivityManager.getInstance().getApplicationContext();
        //有账号与ID，都写入DB
        if (!"NONE".equals(mCurrentAccount)) {
            if (mUserID == null)
                return;
            // The account mapping stores the user ID at Accounts/md5(account)/md5(package), the
            // node dataSync reads to find the user.
            String account = EncryptUtil.MD5(mCurrentAccount);
            String appPkgName = EncryptUtil.MD5(context.getApplicationInfo().packageName);
            GPAccount gpAccount = new GPAccount(account, mUserID, appPkgName);
            mGPAccountsRef.child(gpAccount.getAccount()).child(gpAccount.getAppPkgName()).setValue(gpAccount.getUserID())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            TLog.e(TAG, "1-->onSuccess");

                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            TLog.e(TAG, "1-->" + e.getMessage());
                        }
                    });
            // The profile is built from the stored content read back through getContentValues,
            // paired with the timestamp written above, so server and local timestamps match after
            // upload.
            mUserRef.child(mUserID).setValue(new UserProfile(getContentValues(), timeNow))
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            TLog.e(TAG, "2-->onSuccess");
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            TLog.e(TAG, "2-->" + e.getMessage());
                        }
                    });

        } else if (mUserID != null) {
            // Without an account only the profile is written, with no result listeners attached.
            mUserRef.child(mUserID).setValue(new UserProfile(getContentValues(), timeNow));
        }
    }

    /**
     * Returns null when nothing is stored or the preference file cannot be opened.
     */
    public String getContentValues() {
        String contentString = null;
        try {
            contentString = getEncryptSharePreferences().getString(vKey, null);
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
        }
        return contentString;
    }

    /**
     * Returns -1 when no timestamp is stored or the file cannot be opened; readFromUserRef treats
     * -1 as older than any positive server time.
     */
    public long getTimestamp() {
        long timestamp = -1;
        try {
            timestamp = getEncryptSharePreferences().getLong(tKey, -1);
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
        }
        return timestamp;
    }

    /**
     * Local data counts as present only when a positive timestamp has been saved, which
     * updateContent and readFromUserRef both do.
     */
    public boolean isSharePrefenceExist() {
        CustomActivityManager.getInstance().getApplicationContext();
        long timestamp = -1;
        try {
            timestamp = getEncryptSharePreferences().getLong(tKey, -1);
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
        }
        return timestamp > 0;
    }

    /**
     * Also assigns mUserID, so calling it overwrites the in-memory ID with the stored one, or with
     * null if none is stored.
     */
    public String getUserID() {
        try {
            mUserID = getEncryptSharePreferences().getString(uKey, null);
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
        }
        return mUserID;
    }

    /**
     * True only when mFullPath names an existing file longer than zero bytes.
     */
    public boolean isLocalFileExist() {
        if (!TextUtils.isEmpty(mFullPath)) {
            File file = new File(mFullPath);
            if (file.exists() && file.length() > 0)
                return true;
            else {
                return false;
            }
        } else
            return false;
    }

    /**
     * Opens the private preference file named by prefName, so debug and release use different
     * files.
     */
    private SharedPreferences getEncryptSharePreferences() throws GeneralSecurityException, IOException {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        return ShadowSharedPreferences.getSharedPreferences(context, prefName, Context.MODE_PRIVATE);
    }

    /**
     * Picks the typed setter from the value's runtime class; a value of any other type is not
     * stored, although apply still runs.
     */
    private void saveToSharePreferences(String key, Object object) {
        CustomActivityManager.getInstance().getApplicationContext();
        TLog.d(TAG, "save:KEY = " + key + ",Value = " + object.toString());
        try {
            SharedPreferences.Editor prefsEditor = getEncryptSharePreferences().edit();
            // Timestamps arrive as Long and go through putLong, which getLong in getTimestamp
            // relies on.
            if (object instanceof Boolean) {
                prefsEditor.putBoolean(key, (Boolean) object);
            } else if (object instanceof Float) {
                prefsEditor.putFloat(key, (Float) object);
            } else if (object instanceof Integer) {
                prefsEditor.putInt(key, (Integer) object);
            } else if (object instanceof Long) {
                prefsEditor.putLong(key, (Long) object);
            } else if (object instanceof String) {
                prefsEditor.putString(key, (String) object);
            }
            prefsEditor.apply();
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Always returns "NONE", which the sync and upload paths treat as no account.
     */
    public String getCurrentAccount() {
        return "NONE";
    }


    /**
     * Drops the singleton and its listener and database references; the next getInstance call
     * builds a new instance and reloads the user ID.
     */
    public static void destroy() {
        if (instance != null) {
            instance.setSyncListener(null);
            instance.mFirebaseDatabase = null;
            instance.mGPAccountsRef = null;
            instance.mUserRef = null;
        }
        instance = null;
    }

}
