/*
 * Keeps a per-creative pool of promo ad entries, merges each new JSON list with the copy saved on
 * disk, chooses which entries to show, and downloads their image, GIF and video files.
 * initDataFromJson must run first: it sets the storage key and creates the listener list, the rank
 * map and a main-looper handler, then processData fills the rank map, the flat cached list that is
 * written back to disk, and the pre-cached list. updatePreloadAds then works on a worker thread:
 * it fills a preload list of at most three entries in rising rank order and downloads their files
 * one entry after another, each completion starting the next. Several results reach only
 * PromoAdStateListener objects whose ad marker equals the last trigger given to
 * checkCurrentPromoAdIsChanged, while others reach every listener. Retry and batch-count messages
 * go through the handler until release clears it.
 */
package com.common.android.ads.platform.multiple.promoad;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.common.android.InternalInterfaceManager;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.ads.platform.multiple.videonative.DfpCustomPromo;
import com.common.android.base.BaseInternalManager;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MD5Util;
import com.common.android.utils.TLog;
import com.common.android.utils.Utils;
import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PromoAdCreative {
    private String TAG = "PromoAdCreative";

    /**
     * File kinds returned by getFileTypeFromUrl; any other extension maps to -1, which none of the
     * download switches handle.
     */
    private static final int FILE_IMG = 1;
    private static final int FILE_VIDEO = 2;
    private static final int FILE_GIF = 3;

    /**
     * Message codes read by the handler built in initHandler; MSG_RETRY re-runs the download for
     * the current entry, MSG_RETRY_OBJ and MSG_BATCH_PRELOAD for the entry carried in msg.obj.
     */
    private static final int MSG_RETRY = 1000;
    private static final int MSG_UPDATE = 1001;
    private static final int MSG_RETRY_OBJ = 1002;
    private static final int MSG_ASSET_LOADED = 1003;
    private static final int MSG_ASSET_LOAD_FAILED = 1004;

    private static final int MSG_BATCH_PRELOAD = 1005;

    /**
     * Upper bound on mPreloadList; cachePreloadAdsList and loopProcessPreloadAdsList stop adding
     * at this size, and checkIfCanRemoveFromFullPreloadList only acts when the list holds exactly
     * this many.
     */
    private static final int MAX_PRELOAD_COUNT = 3;

    /**
     * Entries grouped by their rank value; lower ranks are tried first wherever ranks are sorted.
     * Created in initDataFromJson, so it is null until that method runs with non-empty JSON.
     */
    private ConcurrentHashMap<Integer, List<DfpCustomPromo>> mDfpCustomPromoMap;
    /**
     * Flat, de-duplicated list of every accepted entry; saveSerializationJson writes this list to
     * disk, and processData reads it back as the old data on a later run.
     */
    private CopyOnWriteArrayList<DfpCustomPromo> cachedDfpCustomPromoList = null;

    /**
     * Set from the creative id; used as the file key for the serialized JSON and, with "_TIME"
     * appended, as the shared-preference key for the last refresh time.
     */
    private String mUUID;

    /**
     * Ascending copy of the rank map's keys, rebuilt by reSortRankKeyList;
     * pickAvailableDfpCustomPromoByRank uses it to jump over gaps between ranks.
     */
    private ArrayList<Integer> mRankList = null;
    private Gson mGson = null;

    //preload prepare
    private CopyOnWriteArrayList<DfpCustomPromo> mPreloadList = new CopyOnWriteArrayList<>();
    /**
     * Entries whose files are expected to be on disk; pickAvailableFromPreCachedAdsList picks the
     * entry to show from this list, and updateCachedList replaces items in it by unique key.
     */
    private CopyOnWriteArrayList<DfpCustomPromo> mAssetsPreCachedList = new CopyOnWriteArrayList<>();

    /**
     * Entry handed to listeners as the one to show; the batch flow sets it from the pre-cached
     * list, and the deprecated single-entry flow downloads its assets.
     */
    private DfpCustomPromo mCurrentDfpCustomPromo;
    private Handler mPromoAdHandler;
    private String mAdType;
    private String mAdCreativeId;
    /**
     * Marker from the last checkCurrentPromoAdIsChanged call; download callbacks go only to
     * listeners whose getAdMarker equals it, so none of them are sent while it is null.
     */
    private String mTrigger;

    /**
     * Counts non-vital saves skipped by cacheJsonInfoToDisk; reset to zero whenever a save is
     * scheduled.
     */
    int showedCounter = 0;
    private boolean bSorted = false;

    private CopyOnWriteArrayList<PromoAdStateListener> mPromoAdStateListeners;

    public DfpCustomPromo getCurrentDfpCustomPromo() {
        return mCurrentDfpCustomPromo;
    }

    /**
     * False whenever no current entry has been chosen yet; otherwise the answer comes from the
     * entry's own isAvailableForShow.
     */
    public boolean isAvailable() {
        if (mCurrentDfpCustomPromo != null) {
            return mCurrentDfpCustomPromo.isAvailableForShow();
        } else {
            return false;
        }
    }

    /**
     * Reads the timestamp written by updateCachedTime; with no stored value the data counts as
     * fresh, so a first run is handled by the empty-old-JSON test in processData instead.
     */
    public boolean isExpired() {
        String func = "check expired";
        boolean expired = false;
        String value = BaseInternalManager.getLocalValueFromSP(mUUID + "_TIME");
        if (!TextUtils.isEmpty(value)) {
            long cachedTimeInMills = Long.parseLong(value);
            // Whole hours since the last refresh, truncated: 25 h 30 min gives 25 and counts as
            // expired, while 23 h 59 min gives 23 and does not.
            long span = (System.currentTimeMillis() - cachedTimeInMills) / 1000 / 3600;
            TLog.i(TAG, func + ": delta =  " + span + " hour(s)");
            if (span >= 24) {
                expired = true;
            } else {
                expired = false;
            }
        }
        return expired;
    }

    /**
     * Stamps the current time; only the full-refresh path in processData calls it, so the 24-hour
     * window is measured from the last time the old data was discarded.
     */
    public void updateCachedTime() {
        BaseInternalManager.saveLocalValueToSP(mUUID + "_TIME", "" + System.currentTimeMillis());
    }

    /**
     * Stores the serialized list under mUUID, the same key initDataFromJson reads back as the old
     * JSON.
     */
    public void updateCachedJson(String json) {
        BaseInternalManager.saveLocalValueToFile(mUUID, json);
    }

    /**
     * Builds the rank map and cached list from the server JSON, either from scratch or by merging
     * with the previously saved list, then rebuilds the sorted rank keys and the pre-cached list.
     */
    private void processData(String oldJson, String newJson, String adType) {
        // Full refresh when the saved data is over 24 hours old or there is none; in that case old
        // entries are ignored entirely and the new list replaces them.
        if (isExpired() || TextUtils.isEmpty(oldJson)) {
            //adapter new data (from web)
            //1.expired all data.
            //2.save json
            TLog.i(TAG, adType + "--> new data:" + newJson);
            JsonParser parser = new JsonParser();
            try {
                JsonArray array = parser.parse(newJson).getAsJsonArray();
                Gson gson = new Gson();
                DfpCustomPromo dfpCustomPromo;
                long parseStart = System.currentTimeMillis();
                // Each array element is turned into an entry, tagged with its installed state, and
                // added both to its rank bucket and to the flat cached list, skipping duplicates
                // by equals.
                for (JsonElement item : array) {
                    dfpCustomPromo = gson.fromJson(item, DfpCustomPromo.class);
                    // Entries that advertise the host app itself are dropped before they reach any
                    // list.
                    if (checkIsSelfAppBundleId(dfpCustomPromo.getBundleId())) {
                        //务必不显示自身的app广告
                        continue;
                    }

                    dfpCustomPromo.setAppInstalled(InternalInterfaceManager.getInstance().checkAppInstalled(dfpCustomPromo.getBundleId()));
                    // The bucket is fetched or created and put back after each entry, so the first
                    // entry of a rank creates that key in the map.
                    List<DfpCustomPromo> dataList = mDfpCustomPromoMap.get(dfpCustomPromo.getRank());
                    if (dataList == null) {
                        dataList = new ArrayList<>();
                    }
                    if (!dataList.contains(dfpCustomPromo)) {
                        dataList.add(dfpCustomPromo);
                    }
                    mDfpCustomPromoMap.put(dfpCustomPromo.getRank(), dataList);

                    if (cachedDfpCustomPromoList == null) {
                        cachedDfpCustomPromoList = new CopyOnWriteArrayList<>();
                    }
                    if (!cachedDfpCustomPromoList.contains(dfpCustomPromo)) {
                        cachedDfpCustomPromoList.add(dfpCustomPromo);
                    }
                }
                long parseEnd = System.currentTimeMillis();
                TLog.i(TAG, "Promo ads json, parse json (loop json array) total cost:" + (parseEnd - parseStart) + " ms");
                long saveStart = System.currentTimeMillis();
                // The time is stamped before the list is saved; both run only when the whole array
                // parsed without an exception.
                updateCachedTime();
                saveSerializationJson();
                long saveEnd = System.currentTimeMillis();
                TLog.i(TAG, "Promo ads json, save json cost:" + (saveEnd - saveStart) + " ms");
            } catch (Exception e) {
                TLog.e(TAG, e.getMessage());
            }
        } else {
            // Merge path: the saved data is still within 24 hours, so the saved entries are
            // compared with the new ones instead of being dropped.
            if (!TextUtils.isEmpty(oldJson)) {
                TLog.i(TAG, "数据在24小时有效期内，开始相关处理逻辑--->>>");
                CopyOnWriteArrayList<DfpCustomPromo> oldDataList = new CopyOnWriteArrayList<>();
                CopyOnWriteArrayList<DfpCustomPromo> newDataList = new CopyOnWriteArrayList<>();

                if (cachedDfpCustomPromoList == null) {
                    cachedDfpCustomPromoList = new CopyOnWriteArrayList<>();
                }

                System.out.println(adType + "--> cached data:" + oldJson);
                CachedCreativeData cachedCreativeData = null;
                try {
                    initGsonBuilder();
                    // The saved JSON is the CachedCreativeData wrapper written by
                    // saveSerializationJson, not the raw server array.
                    cachedCreativeData = mGson.fromJson(oldJson, CachedCreativeData.class);
                    if (cachedCreativeData != null) {
                        oldDataList.addAll(cachedCreativeData.cachedDfpCustomPromoList);
                    }
                } catch (Exception e) {
                    TLog.e(TAG, e.getMessage());
                }


                // The new array is parsed into a separate list so that it can be compared by key
                // with the saved entries before anything reaches the map.
                try {
                    JsonParser parser = new JsonParser();
                    JsonArray array = parser.parse(newJson).getAsJsonArray();
                    Gson gson = new Gson();
                    DfpCustomPromo dfpCustomPromo;
                    List<DfpCustomPromo> datalist = new ArrayList<>();
                    for (JsonElement item : array) {
                        dfpCustomPromo = gson.fromJson(item, DfpCustomPromo.class);
                        if (checkIsSelfAppBundleId(dfpCustomPromo.getBundleId())) {
                            //务必不显示自身的app广告
                            continue;
                        }
                        dfpCustomPromo.setAppInstalled(InternalInterfaceManager.getInstance().checkAppInstalled(dfpCustomPromo.getBundleId()));
                        // Duplicates within the new array are removed by equals, keeping the first
                        // occurrence.
                        if (!datalist.contains(dfpCustomPromo)) {
                            datalist.add(dfpCustomPromo);
                        }
                    }
                    newDataList.addAll(datalist);
                } catch (Exception e) {
                    TLog.e(TAG, e.getMessage());
                }

                // Each list is reduced to its distinct unique keys in list order, and each key
                // list to one MD5 digest, so a change in membership or in order counts as
                // different data.
                List<String> oldKeyList = getKeyListFromDataList(oldDataList);
                List<String> newKeyList = getKeyListFromDataList(newDataList);
                String oldMixedKey = getAppendedKey(oldKeyList);
                TLog.i(TAG, "oldMixedKey:" + oldMixedKey);
                String newMixedKey = getAppendedKey(newKeyList);
                TLog.i(TAG, "newMixedKey:" + newMixedKey);

                // If either digest comes back empty, nothing is merged, the map is left as it was,
                // and the file is not rewritten.
                if (!TextUtils.isEmpty(oldMixedKey) && !TextUtils.isEmpty(newMixedKey)) {
                    boolean update = false;
                    if (!oldMixedKey.equals(newMixedKey)) {
                        // Intersection, then union with the new-only keys. Example: old keys [A,
                        // B, C] and new keys [B, C, D] give [B, C], then [B, C, D]; A drops out.
                        List<String> mixList = mixList(oldKeyList, newKeyList);
                        List<String> unionList = unionListWithoutRepeat(mixList, newKeyList);
                        if (unionList != null && !unionList.isEmpty()) {
                            for (String uniqueKey : unionList) {
                                // For keys present in both lists the saved object wins, so any
                                // state stored with it survives the refresh; only keys new to the
                                // server come from the new list.
                                DfpCustomPromo dfpCustomPromo = getItemFromListByKey(oldDataList, uniqueKey);
                                if (dfpCustomPromo == null) {
                                    dfpCustomPromo = getItemFromListByKey(newDataList, uniqueKey);
                                }
                                if (dfpCustomPromo == null) {
                                    continue;
                                }
                                cachedDfpCustomPromoList.add(dfpCustomPromo);
                            }
                        }
                        update = true;
                    }
                    // Same key set and order as before, so the saved entries are used unchanged.
                    if (!update) {  //恢复旧的处理方式
                        cachedDfpCustomPromoList.addAll(cachedCreativeData.cachedDfpCustomPromoList);
                    }

                    // The rank map is rebuilt from the merged cached list, so a rank value changed
                    // on the server only takes effect for entries whose object came from the new
                    // list.
                    for (int i = 0; i < cachedDfpCustomPromoList.size(); i++) {
                        DfpCustomPromo dfpCustomPromo = cachedDfpCustomPromoList.get(i);
                        if (dfpCustomPromo == null) {
                            continue;
                        }
                        List<DfpCustomPromo> dataList = mDfpCustomPromoMap.get(dfpCustomPromo.getRank());
                        if (dataList == null) {
                            dataList = new ArrayList<>();
                        }
                        if (!dataList.contains(dfpCustomPromo)) {
                            dataList.add(dfpCustomPromo);
                        }
                        mDfpCustomPromoMap.put(dfpCustomPromo.getRank(), dataList);
                    }

                    // The file is rewritten only when the key set changed; the refresh time is not
                    // touched on this path.
                    if (update) {
                        TLog.i(TAG, "To Update CacheJson");
                        saveSerializationJson();
                    }
                }
            }
        }
        TLog.i(TAG, "mDfpCustomPromoMap size = " + mDfpCustomPromoMap.size());
        // Both steps run after either path, including one that ended in a parse error, so the rank
        // list and pre-cached list always reflect whatever reached the map.
        reSortRankKeyList();
        initAssetsPreCachedList();
    }

    /**
     * Entry point for the creative: does nothing for empty JSON, otherwise sets ids and lazily
     * creates the shared collections and handler, then loads the saved JSON and merges it with the
     * new data.
     */
    public void initDataFromJson(String adType, String json, String creativeId) {
        // Returning here leaves the listener list and rank map unset, so methods that use them
        // directly need a prior call with non-empty JSON.
        if (TextUtils.isEmpty(json)) {
            return;
        }

        if (!TextUtils.isEmpty(creativeId)) {
            mAdCreativeId = creativeId;
        }

        if (!TextUtils.isEmpty(creativeId)) {
            // mUUID only changes for a non-empty creative id; with an empty id an earlier key, if
            // any, stays in use.
            mUUID = creativeId;
        }
        mAdType = adType;
        TAG += "_id:" + creativeId;
        if (mPromoAdStateListeners == null) {
            mPromoAdStateListeners = new CopyOnWriteArrayList<>();
        }

        if (mDfpCustomPromoMap == null) {
            mDfpCustomPromoMap = new ConcurrentHashMap<>();
        }

        if (mRankList == null) {
            mRankList = new ArrayList<>();
        }

        // The handler must exist before downloads start, since retry and batch-count messages are
        // posted to it.
        initHandler();

        // Old data is read from the file written by updateCachedJson under the same key.
        String oldMixedJson = BaseInternalManager.getLocalValueFromFile(mUUID);
        processData(oldMixedJson, json, adType);
    }

    private void initGsonBuilder() {
        if (mGson == null) {
            GsonBuilder builder = new GsonBuilder();
            mGson = builder.create();
        }
    }

    /**
     * Wraps the current cached list in CachedCreativeData so that processData can read it back
     * with mGson.
     */
    private void saveSerializationJson() {
        initGsonBuilder();
        CachedCreativeData cachedCreativeData = new CachedCreativeData();
        cachedCreativeData.cachedDfpCustomPromoList = cachedDfpCustomPromoList;
        String serializationJson = mGson.toJson(cachedCreativeData);
        updateCachedJson(serializationJson);
    }

    private boolean isKeyContainedInList(List<String> keyList, String searchKey) {
        if (keyList != null) {
            return keyList.contains(searchKey);
        }
        return false;
    }

    /**
     * Keeps the first occurrence of each unique key in list order; an empty or null list gives an
     * empty key list.
     */
    private List<String> getKeyListFromDataList(List<DfpCustomPromo> dataList) {
        List<String> keyList = new ArrayList<>();
        if (dataList != null && !dataList.isEmpty()) {
            for (DfpCustomPromo data : dataList) {
                String uniqueKey = data.getCalculatedUniqueKey();
                if (!keyList.contains(uniqueKey)) {
                    keyList.add(uniqueKey);
                }
            }
        }
        return keyList;
    }

    /**
     * Keys are concatenated in list order before hashing, so [A, B] and [B, A] give different
     * digests.
     */
    private String getAppendedKey(List<String> keyList) {
        StringBuilder builder = new StringBuilder();
        if (keyList != null) {
            for (String key : keyList) {
                builder.append(key);
            }
        }
        return MD5Util.getValueEncodeByMD5(builder.toString());
    }

    /**
     * Returns the elements of list1 that also occur in list2, in list1 order; neither input is
     * modified because copies are used.
     */
    public List<String> mixList(List<String> list1, List<String> list2) {
        List<String> intersectList = new ArrayList<>(list1);
        List<String> arrayList2 = new ArrayList<>(list2);

        intersectList.retainAll(arrayList2);
        return intersectList;
    }

    /**
     * Plain concatenation, so keys present in both lists appear twice.
     */
    public List<String> unionList(List<String> list1, List<String> list2) {
        List<String> unionList = new ArrayList<>(list1);
        List<String> arrayList2 = new ArrayList<>(list2);

        unionList.addAll(arrayList2);
        return unionList;
    }

    /**
     * list1 in its order, followed by the elements of list2 not found in list1. Example: [B, C]
     * and [B, C, D] give [B, C, D].
     */
    public List<String> unionListWithoutRepeat(List<String> list1, List<String> list2) {
        List<String> unionList = new ArrayList<>(list1);
        List<String> arrayList2 = new ArrayList<>(list2);
        arrayList2.removeAll(unionList);

        unionList.addAll(arrayList2);
        return unionList;
    }

    /**
     * First entry whose unique key matches, or null when none does or the list is empty.
     */
    private DfpCustomPromo getItemFromListByKey(List<DfpCustomPromo> dataList, String key) {
        if (dataList != null && !dataList.isEmpty()) {
            for (DfpCustomPromo item : dataList) {
                if (item.getCalculatedUniqueKey().equals(key)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Replaces the matching entry by unique key in both the pre-cached and the cached lists, or
     * appends it, then may persist the cached list.
     */
    public void updateCachedList(DfpCustomPromo data) {
        updateList(mAssetsPreCachedList, data);
        updateList(cachedDfpCustomPromoList, data);
        cacheJsonInfoToDisk(data, false);
    }

    /**
     * Vital entries and forced saves are written at once; other entries are written only on every
     * sixth call.
     */
    public void cacheJsonInfoToDisk(DfpCustomPromo data, boolean mustSave) {
        if (data == null) {
            return;
        }
        boolean bSave = false;
        if (DfpCustomPromo.FLAG_VITIAL.equals(data.getType()) || mustSave) {
            showedCounter = 0;
            bSave = true;
        } else {
            // Post-increment: calls one to five see values 0 to 4 and skip; the sixth sees 5,
            // schedules a save and resets the counter.
            if (showedCounter++ == 5) {
                showedCounter = 0;
                bSave = true;
            }
        }
        if (bSave) {
            // Serialization and file writing run on the shared thread pool, so the caller does not
            // wait for disk I/O.
            BaseInternalManager.getInstance().getThreadPool().execute(() -> saveSerializationJson());
        }
    }

    /**
     * Linear search by unique key; a match is replaced in place, otherwise the entry is appended.
     */
    private void updateList(CopyOnWriteArrayList<DfpCustomPromo> list, DfpCustomPromo data) {
        int index = -1;
        for (int i = 0; i < list.size(); i++) {
            DfpCustomPromo item = list.get(i);
            if (item.getCalculatedUniqueKey().equals(data.getCalculatedUniqueKey())) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            list.set(index, data);
        } else {
            list.add(data);
        }
    }

    /**
     * Ignores null and already-registered listeners; the listener list is created in
     * initDataFromJson, so registration must come after that call.
     */
    public void addPromoAdStateListener(PromoAdStateListener listener) {
        if (listener != null && !mPromoAdStateListeners.contains(listener)) {
            mPromoAdStateListeners.add(listener);
        }
    }

    /**
     * True once the rank map holds at least one rank.
     */
    private boolean isInited() {
        if (mDfpCustomPromoMap != null && mDfpCustomPromoMap.size() > 0) {
            return true;
        }
        return false;
    }

    private void initHandler() {
        if (mPromoAdHandler == null) {
            // Bound to the main looper, so message handling, including the retries started from
            // it, begins on the main thread.
            mPromoAdHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_RETRY:
                            tryDownloadAssets();
                            break;

                        case MSG_RETRY_OBJ:
                            DfpCustomPromo obj = (DfpCustomPromo) msg.obj;
                            tryDownloadAssets(obj);
                            break;
                        // Loaded and failed results both count toward the batch; when the counter
                        // reaches maxBatchDownloadCounter both counters reset and the batch
                        // listener is told the batch finished.
                        case MSG_ASSET_LOADED:
                        case MSG_ASSET_LOAD_FAILED:
                            downloadCounter++;
                            if (downloadCounter >= maxBatchDownloadCounter) {
                                downloadCounter = 0;
                                maxBatchDownloadCounter = 0;
                                if (mBatchPreloadAssetsListener != null) {
                                    mBatchPreloadAssetsListener.onBatchPreloadFinished();
                                }
                            }
                            break;
                        // Starts the single-entry download for the entry carried in the message.
                        case MSG_BATCH_PRELOAD:
                            TLog.i(TAG, "-------MSG_BATCH_PRELOAD-------");
                            DfpCustomPromo batchPromo = (DfpCustomPromo) msg.obj;
                            tryDownloadAssets(batchPromo);
                            break;
                        case MSG_UPDATE:

                    }
                }
            };
        }
    }

    /**
     * Rechecks each entry's package; only entries not yet marked installed are updated, so the
     * flag is never cleared here.
     */
    public void updateAppInstalledState() {
        if (mDfpCustomPromoMap != null && !mDfpCustomPromoMap.isEmpty()) {
            for (Integer rank : mDfpCustomPromoMap.keySet()) {
                List<DfpCustomPromo> dataList = mDfpCustomPromoMap.get(rank);
                if (dataList == null || dataList.isEmpty()) {
                    continue;
                }
                for (DfpCustomPromo dfpCustomPromo : dataList) {
                    String bundleId = dfpCustomPromo.getBundleId();
                    if (TextUtils.isEmpty(bundleId)) {
                        continue;
                    }
                    boolean bAppInstalled = InternalInterfaceManager.getInstance().checkAppInstalled(bundleId);
                    if (!dfpCustomPromo.isAppInstalled()) {
                        dfpCustomPromo.setAppInstalled(bAppInstalled);
                        // A newly installed app is written back to the pre-cached and cached
                        // lists, and the manager is asked to refresh this creative with the
                        // current trigger.
                        if (bAppInstalled) {    //检测到安装了，notify要求刷新一下
                            updateCachedList(dfpCustomPromo);
                            PromoAdCreativeManager.getInstance().notifyUpdatePromoAdCreativeByKey(mUUID, mTrigger);
                        }
                    }
                }
            }
        }
    }

    /**
     * Linear search over every rank for a matching uuid; entries with an empty uuid, or an empty
     * search value, never match.
     */
    private DfpCustomPromo getDfpCustomPromoByUUId(String uuid) {
        if (mDfpCustomPromoMap != null && !mDfpCustomPromoMap.isEmpty()) {
            for (Integer rank : mDfpCustomPromoMap.keySet()) {
                List<DfpCustomPromo> dataList = mDfpCustomPromoMap.get(rank);
                if (dataList == null || dataList.isEmpty()) {
                    continue;
                }
                for (DfpCustomPromo dfpCustomPromo : dataList) {
                    String itemUuid = dfpCustomPromo.getUuid();
                    if (TextUtils.isEmpty(itemUuid) || TextUtils.isEmpty(uuid)) {
                        continue;
                    }
                    if (itemUuid.equals(uuid)) {
                        return dfpCustomPromo;
                    }
                }
            }
        }
        return null;
    }

    @Deprecated
    private void changeCurrentPromoAd() {
        if (mCurrentDfpCustomPromo != null) {
            mCurrentDfpCustomPromo = pickAvailableDfpCustomPromoByRank(mCurrentDfpCustomPromo.getRank());
            if (mCurrentDfpCustomPromo == null) {
                TLog.i(TAG, "递归查找没有找到可用的 DfpCustomPromo, 已没有可用显示的广告");
            }
        } else {
            TLog.i(TAG, "正在尝试调用pickAvailableDfpCustomPromo()获取可用对象");
            mCurrentDfpCustomPromo = pickAvailableDfpCustomPromo();
        }
        if (mCurrentDfpCustomPromo != null) {
            tryDownloadAssets();
        }
    }

    /**
     * Counts entries that still have download attempts left and whose files are not all present.
     */
    private int calculateDownloadCount(List<DfpCustomPromo> preloadList) {
        int count = 0;
        for (int i = 0; i < preloadList.size(); i++) {
            if (preloadList.get(i).canRetryDownload() && !preloadList.get(i).checkAdFilesAvailable()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Same test as calculateDownloadCount, but returns the matching entries in preload-list order.
     */
    private List<DfpCustomPromo> calculateDownloadList(List<DfpCustomPromo> preloadList) {
        List<DfpCustomPromo> downloadList = new ArrayList<>();

        for (int i = 0; i < preloadList.size(); i++) {
            DfpCustomPromo item = preloadList.get(i);
            if (item.canRetryDownload() && !item.checkAdFilesAvailable()) {
                TLog.i(TAG, "Batch to load item:" + item + ",rank = " + item.getRank() + ",frequency = " + item.getFrequency());
                downloadList.add(item);
            }
        }

        return downloadList;
    }

    /**
     * Runs the preload refresh on a new sub thread and returns false right away, before any work
     * is done.
     */
    public boolean updatePreloadAds() {
        BaseInternalManager.getInstance().runOnNewSubThread(() -> {
            TLog.e(TAG, "CALL updatePreloadAds() on thread:" + Thread.currentThread().getName());
            // First fills mPreloadList, then downloads what it lacks; the finish callback only
            // resets the batch counters.
            cachePreloadAdsList(list -> tryBatchDownloadAssets(list, () -> {
                TLog.i(TAG, "onBatchPreloadFinished------");
                downloadCounter = 0;
                maxBatchDownloadCounter = 0;
            }));
        });

        return false;
    }

    /**
     * Records the marker used to filter download callbacks, then starts a preload refresh.
     */
    public void checkCurrentPromoAdIsChanged(String mark) {
        mTrigger = mark;
        updatePreloadAds();
    }

    /**
     * Same test as isAvailable: false with no current entry, else the entry's own answer.
     */
    public boolean isAdAssetsAvailable() {
        if (mCurrentDfpCustomPromo != null) {
            return mCurrentDfpCustomPromo.isAvailableForShow();
        }
        return false;
    }

    /**
     * Groups a raw server array by rank without touching this instance; unlike processData it
     * keeps entries for the host app and lets parse errors propagate to the caller.
     */
    public static ConcurrentHashMap<Integer, List<DfpCustomPromo>> generateDfpCustomPromoInfosFromJson(String json) {
        ConcurrentHashMap<Integer, List<DfpCustomPromo>> tempMap = new ConcurrentHashMap<>();
        if (TextUtils.isEmpty(json)) {
            return tempMap;
        }
        JsonParser parser = new JsonParser();
        // getAsJsonArray throws an IllegalStateException when the JSON is not an array.
        JsonArray array = parser.parse(json).getAsJsonArray();
        Gson gson = new Gson();
        DfpCustomPromo dfpCustomPromo;
        for (JsonElement item : array) {
            dfpCustomPromo = gson.fromJson(item, DfpCustomPromo.class);
            dfpCustomPromo.setAppInstalled(InternalInterfaceManager.getInstance().checkAppInstalled(dfpCustomPromo.getBundleId()));
            List<DfpCustomPromo> datalist = tempMap.get(dfpCustomPromo.getRank());
            if (datalist == null) {
                datalist = new ArrayList<>();
            }
            if (!datalist.contains(dfpCustomPromo)) {
                datalist.add(dfpCustomPromo);
            }
            tempMap.put(dfpCustomPromo.getRank(), datalist);
        }
        return tempMap;
    }

    /**
     * Replaces the entry with the same bundle id inside the entry's own rank bucket and tells
     * every listener; nothing happens when that rank has no bucket or no match.
     */
    public synchronized void updateCache(DfpCustomPromo dfpCustomPromo) {
        if (mDfpCustomPromoMap == null || dfpCustomPromo == null) {
            return;
        }
        int rank = dfpCustomPromo.getRank();
        List<DfpCustomPromo> datalist = mDfpCustomPromoMap.get(rank);
        if (datalist == null) {
            return;
        }
        for (int i = 0; i < datalist.size(); i++) {
            DfpCustomPromo cacheItem = datalist.get(i);
            // Only the first match is replaced, and the loop stops there.
            if (cacheItem.getBundleId().equals(dfpCustomPromo.getBundleId())) {
                datalist.set(i, dfpCustomPromo);
                for (PromoAdStateListener listener : mPromoAdStateListeners) {
                    if (listener != null) {
                        listener.onCurrentPromoAdUpdated(dfpCustomPromo, mAdType);
                    }
                }
                break;
            }
        }
    }

    /**
     * Smallest rank key greater than the given one, or -1 when none is. Example: keys {1, 3, 7}
     * and rank 3 give 7.
     */
    public int getNextRank(int rank) {
        ArrayList<Integer> rankList = new ArrayList<>(mDfpCustomPromoMap.keySet());
        Collections.sort(rankList, new Comparator<Integer>() {
            @Override
            public int compare(Integer r1, Integer r2) {
                return r1 > r2 ? 1 : -1;
            }
        });

        for (int i = 0; i < rankList.size(); i++) {
            int next = rankList.get(i);
            if (next > rank) {
                return next;
            }
        }

        return -1;
    }

    /**
     * Compares against the host app's package name; with no context or an empty id it answers
     * false.
     */
    private boolean checkIsSelfAppBundleId(String bundleId) {
        Context ctx = CustomActivityManager.getInstance().getApplicationContext();
        if (ctx == null) {
            return false;
        }
        if (TextUtils.isEmpty(bundleId)) {
            return false;
        }
        String selfBundleId = ctx.getApplicationInfo().packageName;
        return bundleId.equals(selfBundleId);
    }

    /**
     * Chooses at random among pickable entries of the given rank, skipping the bundle ids passed
     * in, and when none qualify tries the next rank in mRankList; a rank absent from the map
     * returns null.
     */
    public DfpCustomPromo pickAvailableDfpCustomPromoByRank(int rank, String... bundleIds) {
        //如果Rank比较大，在指定的Rank级别没有可以用的顶替时，就会往下拾取
        if (mDfpCustomPromoMap == null) {
            return null;
        }
        if (!mDfpCustomPromoMap.containsKey(rank)) {
            return null;
        }

        TLog.i(TAG, "===>>>Pick Available DfpCustomPromo in level:" + rank);
        List<DfpCustomPromo> dataList = mDfpCustomPromoMap.get(rank);
        if (dataList != null) {
            List<DfpCustomPromo> availableList = new ArrayList<>();
            for (int i = 0; i < dataList.size(); i++) {
                DfpCustomPromo dfpCustomPromo = dataList.get(i);
                if (dfpCustomPromo == null) {
                    continue;
                }
                // The varargs act as an exclusion list; entries whose bundle id is in it are never
                // picked at any rank.
                if (bundleIds != null) {
                    List<String> blacklist = Arrays.asList(bundleIds);
                    if (blacklist.contains(dfpCustomPromo.getBundleId())) {
                        continue;
                    }
                }
                if (dfpCustomPromo.isAvailableForPick()) {
                    availableList.add(dfpCustomPromo);
                }
            }
            // Each pickable entry at the rank has the same chance of being chosen.
            if (!availableList.isEmpty()) {
                Random random = new Random();
                int index = random.nextInt(availableList.size());
                DfpCustomPromo dfpCustomPromo = availableList.get(index);
                TLog.i(TAG, "     ===>>>Picked [SUCCESSFULLY] in level: " + rank);
                return dfpCustomPromo;
            } else {
                TLog.e(TAG, "     ===>>>Picked [FAILED] in level: " + rank);
            }
        }
        //递归
        int recurRank = rank + 1;
        TLog.i(TAG, "递归开始,index = " + recurRank);
        // Moves to the next rank that exists. Example: mRankList [1, 2, 5] and nothing at 2: rank
        // 3 is absent, so the scan from 3 to 5 finds 5 and the search continues there; if 5 fails
        // too, rank 6 is not in the map and the result is null.
        if (mRankList != null && !mRankList.isEmpty()) {
            ConcurrentHashMap<Integer, Integer> tmpTable = new ConcurrentHashMap<>();
            for (Integer item : mRankList) {
                tmpTable.put(item, item);
            }
            Integer existingRank = tmpTable.get(recurRank);  //如果存在
            int maxInServerIndex = mRankList.get(mRankList.size() - 1);
            if (existingRank == null) {
                for (int i = recurRank; i <= maxInServerIndex; i++) {
                    Integer value = tmpTable.get(i); //这里有可能接口返回的rank有断层
                    if (value == null) {
                        continue;
                    }
                    if (recurRank == value) {
                        continue;
                    } else {
                        recurRank = value;
                        TLog.i(TAG, "递归index递增没有找到，直接跳到下一个index = " + recurRank);
                        break;
                    }
                }
            }
        }
        // Each recursive call either finds an entry, reaches a rank not in the map, or moves to a
        // higher rank.
        return pickAvailableDfpCustomPromoByRank(recurRank, bundleIds);
    }

    /**
     * Draws a random entry; if it cannot be shown it is removed from the given list and the draw
     * repeats, ending with null once the list is empty. The caller's list is changed.
     */
    public DfpCustomPromo findItemToShow(List<DfpCustomPromo> preloadedList) {
        if (preloadedList == null || preloadedList.isEmpty()) {
            return null;
        }
        Random random = new Random();
        int index = random.nextInt(preloadedList.size());
        DfpCustomPromo dfpCustomPromo = preloadedList.get(index);
        if (dfpCustomPromo != null) {
            TLog.i(TAG, "     ===>>> try to pickAvailableFromPreloadAdsList For next show: in level: " + dfpCustomPromo.getRank()
                    + ", index = " + index + ", showed times = " + dfpCustomPromo.getShowedCounter() + ",frequency = " + dfpCustomPromo.getFrequency());
            if (dfpCustomPromo.isAvailableForShow()) {
                TLog.i(TAG, "     ===>>> pickAvailableFromPreloadAdsList For next show: [SUCCESSFULLY] in level: " + dfpCustomPromo.getRank()
                        + ", index = " + index + ", showed times = " + dfpCustomPromo.getShowedCounter() + ",frequency = " + dfpCustomPromo.getFrequency() + ",random item =" + dfpCustomPromo);
                return dfpCustomPromo;
            } else {    //不可用，移除，重新挑一个
                // Removal shrinks the list, which is what ends the recursion when nothing is
                // showable.
                preloadedList.remove(dfpCustomPromo);
            }
        }
        return findItemToShow(preloadedList);
    }

    /**
     * Groups the pre-cached entries by rank and returns a showable entry from the lowest rank that
     * has one, telling every listener about it.
     */
    public DfpCustomPromo pickAvailableFromPreCachedAdsList(String tag) {
        TLog.e(TAG, "pickAvailableFromPreCachedAdsList:" + tag);
        if (!mAssetsPreCachedList.isEmpty()) {
            // The grouping lists are fresh copies, so the removals done by findItemToShow do not
            // touch mAssetsPreCachedList.
            ConcurrentHashMap<Integer, List<DfpCustomPromo>> tmpMap = new ConcurrentHashMap<>();
            //按rank分组
            for (int i = 0; i < mAssetsPreCachedList.size(); i++) {
                DfpCustomPromo dfpCustomPromo = mAssetsPreCachedList.get(i);
                TLog.i(TAG, "mAssetsPreCachedList item = " + dfpCustomPromo);
                Integer rank = dfpCustomPromo.getRank();
                if (!tmpMap.containsKey(rank)) {
                    List<DfpCustomPromo> dataList = new ArrayList<>();
                    dataList.add(dfpCustomPromo);
                    tmpMap.put(rank, dataList);
                } else {
                    tmpMap.get(rank).add(dfpCustomPromo);
                }
            }
            if (!tmpMap.isEmpty()) {
                List<Integer> rankList = new ArrayList<>(tmpMap.keySet());
                Collections.sort(rankList, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer r1, Integer r2) {
                        return r1 > r2 ? 1 : -1;
                    }
                });

                // Ranks are tried in ascending order; a rank whose entries are all unshowable
                // falls through to the next one.
                for (int i = 0; i < rankList.size(); i++) {
                    Integer rank = rankList.get(i);
                    List<DfpCustomPromo> dataList = tmpMap.get(rank);
                    if (dataList == null) {
                        continue;
                    }
                    DfpCustomPromo dfpCustomPromo = findItemToShow(dataList);
                    if (dfpCustomPromo != null) {
                        for (PromoAdStateListener listener : mPromoAdStateListeners) {
                            if (listener != null) {
                                listener.onCurrentPromoAdUpdated(dfpCustomPromo, mAdType);
                            }
                        }
                        return dfpCustomPromo;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Rebuilds mRankList in ascending order from the rank map keys; processData calls it after
     * every load.
     */
    private void reSortRankKeyList() {
        if (mDfpCustomPromoMap == null) {
            return;
        }
        mRankList = new ArrayList<>(mDfpCustomPromoMap.keySet());
        Collections.sort(mRankList, new Comparator<Integer>() {
            @Override
            public int compare(Integer r1, Integer r2) {
                return r1 > r2 ? 1 : -1;
            }
        });
    }

    /**
     * Adds every showable entry, by ascending rank, to the pre-cached list unless an equal entry
     * (by isEquals) is already there.
     */
    private void initAssetsPreCachedList() {
        if (mDfpCustomPromoMap == null) {
            return;
        }
        for (int i = 0; i < mRankList.size(); i++) {
            int rank = mRankList.get(i);
            List<DfpCustomPromo> dataList = mDfpCustomPromoMap.get(rank);
            if (dataList == null) {
                continue;
            }
            for (int j = 0; j < dataList.size(); j++) {
                DfpCustomPromo dfpCustomPromo = dataList.get(j);
                if (dfpCustomPromo == null) {
                    continue;
                }
                if (dfpCustomPromo.isAvailableForShow()) {
                    if (!isContained(mAssetsPreCachedList, dfpCustomPromo)) {
                        mAssetsPreCachedList.add(dfpCustomPromo);
                    }
                }
            }
        }
    }

    /**
     * Uses isEquals rather than equals; a null item never counts as contained.
     */
    private boolean isContained(List<DfpCustomPromo> dataList, DfpCustomPromo dataItem) {
        for (int i = 0; i < dataList.size(); i++) {
            DfpCustomPromo item = dataList.get(i);
            if (dataItem != null && item.isEquals(dataItem)) {
                return true;
            }
        }
        return false;
    }

    /**
     * When the preload list is full, frees one slot: first choice is an entry whose files are
     * present and that has been shown at least once, otherwise the oldest entry at index 0.
     * Returns true whenever it removes one.
     */
    private synchronized boolean checkIfCanRemoveFromFullPreloadList() {
        boolean bRemoved = false;
        if (mPreloadList != null && mPreloadList.size() == MAX_PRELOAD_COUNT) {
            for (int i = 0; i < MAX_PRELOAD_COUNT; i++) {
                DfpCustomPromo item = mPreloadList.get(i);
                if (item.checkAdFilesAvailable() && item.getShowedCounter() > 0) {
                    bRemoved = true;
                    mPreloadList.remove(i);
                    break;
                }
            }
            if (!bRemoved) {
                // Fallback when no entry qualifies, so a full list always loses one entry here.
                mPreloadList.remove(0); //只能移除第一位
                return true;
            }
            return bRemoved;
        }
        return false;
    }

    /**
     * Drops unshowable entries from the preload list, then frees a slot if it is still full.
     */
    private void refreshPreloadList() {
        if (mPreloadList != null && !mPreloadList.isEmpty()) {
            //只保留可显示的项，放入临时列表
            CopyOnWriteArrayList<DfpCustomPromo> tmpList = new CopyOnWriteArrayList<>();
            for (int i = 0; i < mPreloadList.size(); i++) {
                DfpCustomPromo preloadItem = mPreloadList.get(i);
                TLog.i(TAG, "mPreloadList, preloadItem = " + preloadItem);
                if (preloadItem.isAvailableForShow()) {
                    tmpList.add(preloadItem);
                }
            }
            TLog.i(TAG, "----cachePreloadAdsList--tmpList size=" + tmpList.size());
            // If no entry is showable the old list is kept as it was rather than emptied.
            if (tmpList.size() > 0) {
                mPreloadList = tmpList;
            }
            try {
                // Any exception from the trimming step is caught here and the refresh continues.
                checkIfCanRemoveFromFullPreloadList();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Fills mPreloadList up to MAX_PRELOAD_COUNT, walking ranks from lowest to highest, then hands
     * the list to the listener.
     */
    private void cachePreloadAdsList(MkPreloadAssetsListener listener) {
        TLog.i(TAG, "---------cachePreloadAdsList----");

        refreshPreloadList();

        TLog.i(TAG, "----cachePreloadAdsList--mPreloadList size=" + mPreloadList.size());

        List<Integer> rankList = new ArrayList<>(new TreeSet<>(mDfpCustomPromoMap.keySet())); // in rank order on every call
        if (!bSorted) {
            Collections.sort(rankList, new Comparator<Integer>() {
                @Override
                public int compare(Integer r1, Integer r2) {
                    return r1 > r2 ? 1 : -1;
                }
            });
            bSorted = true;
        }

        // Stops as soon as the list is full, so higher ranks are reached only when lower ones
        // cannot fill it.
        for (int i = 0; i < rankList.size() && mPreloadList.size() < MAX_PRELOAD_COUNT; i++) {
            int rank = rankList.get(i);
            List<DfpCustomPromo> dataList = mDfpCustomPromoMap.get(rank);
            if (dataList == null) {
                continue;
            }
            //同级下,移除frequency = showed count
            List<DfpCustomPromo> tmpList = new ArrayList<>();
            for (int j = 0; j < dataList.size(); j++) {
                DfpCustomPromo dfpCustomPromo = dataList.get(j);
                if (dfpCustomPromo == null) {
                    continue;
                }
                // Only pickable entries of this rank go into the fresh candidate list given to
                // loopProcessPreloadAdsList, so its removals do not affect the map.
                if (dfpCustomPromo.isAvailableForPick()) {
                    tmpList.add(dfpCustomPromo);
                }
            }

            if (!tmpList.isEmpty()) {
                loopProcessPreloadAdsList(tmpList, rank);
            }
        }

        // The listener gets the live mPreloadList, not a copy.
        if (listener != null) {
            listener.onPreloadAssets(mPreloadList);
        }
    }

    /**
     * Draws up to maxSize random elements without repeating a position, removing each from the
     * caller's list. Example: 5 items and maxSize 3 return 3 and leave 2 behind.
     */
    public static <E> List<E> randomSubList(List<E> original, int maxSize) {
        if (original == null || original.isEmpty()) {
            return Collections.emptyList();
        }

        int total_size = original.size();
        maxSize = Math.min(total_size, maxSize);

        List<E> subList = new ArrayList<>(maxSize);
        Random rand = new Random();
        for (int i = 0; i < maxSize; ++i) {
            int index = rand.nextInt(original.size());
            subList.add(original.get(index));
            original.remove(index);
        }
        return subList;

    }

    /**
     * Returns the index of the first threshold that is at least rateKey, provided rateKey is not
     * below the previous one, otherwise 0. Example: [0.2, 0.6, 1.0] and 0.5 give 1.
     */
    private int getRateIndex(List<Float> initRates, float rateKey) {
        for (int i = 0; i < initRates.size(); i++) {
            if (rateKey > initRates.get(i).floatValue()) {
                continue;
            } else {
                if (rateKey >= ((i > 0) ? initRates.get(i - 1).floatValue() : 0.0f)) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Adds the entry when it appears fewer times than its frequency and its files are not all
     * present; the same object may therefore occupy several slots.
     */
    private boolean checkItemAddToPreloadList(DfpCustomPromo dfpCustomPromo) {
        if (mPreloadList == null) {
            mPreloadList = new CopyOnWriteArrayList<>();
        }

        boolean bAdd = false;
        int count = 0;
        for (int i = 0; i < mPreloadList.size(); i++) {
            DfpCustomPromo item = mPreloadList.get(i);
            // Counting is by reference, so only this exact object is counted, not equal copies.
            if (item == dfpCustomPromo) {
                count++;
            }
        }

        if (count < dfpCustomPromo.getFrequency() && !dfpCustomPromo.checkAdFilesAvailable()) {
            bAdd = true;
            mPreloadList.add(dfpCustomPromo);
        }
        return bAdd;
    }

    /**
     * Fills free preload slots from one rank's candidates by random draws, dropping candidates
     * that cannot be added, and repeats while slots remain and unshown frequency exceeds them.
     */
    private void loopProcessPreloadAdsList(List<DfpCustomPromo> srcList, int rank) {
        TLog.d(TAG, "loopProcessPreloadAdsList: rank:" + rank);
        if (srcList == null || srcList.isEmpty()) {
            return;
        }

        TLog.i(TAG, "loopProcessPreloadAdsList, rank" + rank + " srcList size =" + srcList.size());
        int totalFrequency = 0;
        int totalShowedCounter = 0;

        for (int i = 0; i < srcList.size(); i++) {
            totalFrequency += srcList.get(i).getFrequency();
            totalShowedCounter += srcList.get(i).getShowedCounter();
        }

        // Draws are capped by free slots and by the summed frequency. Example: one slot taken and
        // two candidates with frequency 2 and 1 give min(2, 3) = 2 draws.
        int loopTimes = Math.min(MAX_PRELOAD_COUNT - mPreloadList.size(), totalFrequency);
        if (loopTimes > 0) {
            TLog.i(TAG, "loopProcessPreloadAdsList, loopTimes = " + loopTimes);
            // The shuffle is followed by a random index anyway, so each draw is random either way.
            Collections.shuffle(srcList);
            for (int i = 0; i < loopTimes; i++) {
                if (mPreloadList.size() < MAX_PRELOAD_COUNT && !srcList.isEmpty()) {
                    Random random = new Random();
                    int index = random.nextInt(srcList.size());
                    DfpCustomPromo randomItem = srcList.get(index);
                    TLog.i(TAG, "loopProcessPreloadAdsList, randomItem  = " + randomItem);
                    // A candidate that cannot be added is removed, so later draws and the
                    // recursion see fewer candidates and the loop cannot stall on it.
                    if (!checkItemAddToPreloadList(randomItem)) {
                        srcList.remove(randomItem);
                    } else {
                        //检测预加载的资源是否存在数组加入
                        if (!isContained(mAssetsPreCachedList, randomItem)) {
                            // Added entries are also placed in the pre-cached list so that they
                            // can be picked once their files arrive.
                            mAssetsPreCachedList.add(randomItem);
                        }
                    }
                }
            }
        } else {
            TLog.w(TAG, "loopProcessPreloadAdsList, rank" + rank + " mPreloadList is full，skip！");
            return;
        }

        TLog.i(TAG, "loopProcessPreloadAdsList, mPreloadList size = " + mPreloadList.size());
        int remain = MAX_PRELOAD_COUNT - mPreloadList.size();
        // Recurse only if slots remain and fewer slots than the unshown frequency are left.
        // Example: 1 free slot, frequency 3 and 1 shown give 1 < 2, so it recurses; an emptied
        // candidate list ends it at the top.
        if (remain > 0 && remain < totalFrequency - totalShowedCounter) {   //还有空位可递归
            loopProcessPreloadAdsList(srcList, rank); //递归
        } else {
            TLog.w(TAG, "loopProcessPreloadAdsList, rank" + rank + " 跳出递归");
        }
    }

    /**
     * Scans ranks upward and returns a random pickable entry from the first rank that has any, or
     * null when none do.
     */
    public DfpCustomPromo pickAvailableDfpCustomPromo() {
        if (mDfpCustomPromoMap == null) {
            return null;
        }
        ArrayList<Integer> rankList = new ArrayList<>(mDfpCustomPromoMap.keySet());
        Collections.sort(rankList, new Comparator<Integer>() {
            @Override
            public int compare(Integer r1, Integer r2) {
                return r1 > r2 ? 1 : -1;
            }
        });

        for (int i = 0; i < rankList.size(); i++) {
            int rank = rankList.get(i);
            List<DfpCustomPromo> dataList = mDfpCustomPromoMap.get(rank);
            if (dataList != null) {
                List<DfpCustomPromo> availableList = new ArrayList<>();
                boolean noneAvailable = true;
                for (int j = 0; j < dataList.size(); j++) {
                    DfpCustomPromo dfpCustomPromo = dataList.get(j);
                    if (dfpCustomPromo == null) {
                        continue;
                    }
                    if (dfpCustomPromo.isAvailableForPick()) {
                        availableList.add(dfpCustomPromo);
                        noneAvailable = false;
                    }
                }

                if (!noneAvailable && !availableList.isEmpty()) {
                    Random random = new Random();
                    int index = random.nextInt(availableList.size());
                    DfpCustomPromo dfpCustomPromo = availableList.get(index);
                    TLog.i(TAG, "     ===>>>Picked [SUCCESSFULLY] in level: " + rank);
                    return dfpCustomPromo;
                } else {
                    TLog.e(TAG, "     ===>>>Picked [FAILED] in level: " + rank);
                }
            }
        }
        return null;
    }

    /**
     * Downloads one asset into the app files directory under the MD5 of its URL plus the URL's
     * extension, reusing an existing non-empty file, then reports the outcome through the
     * callback.
     */
    private synchronized void downloadPromoAdFileAssetFromUrl(String adType, String downloadUrl, MkPromoAdsFileDownloadCallback downloadCallback) {
        Context appContext = CustomActivityManager.getInstance().getApplicationContext();
        if (appContext == null) {
            return;
        }
        String filesPath = BaseInternalManager.APP_FILES_DIR.getAbsolutePath();
        if (TextUtils.isEmpty(downloadUrl)) {
            // An empty URL reports failure so that a chained second download or the next entry
            // still runs.
            if (downloadCallback != null) downloadCallback.onComplete(false, false); // let the chain go on to the next asset
            return;
        }
        // Hashing the URL gives each asset a stable local name, so a later call with the same URL
        // finds the file.
        String md5Name = MD5Util.getValueEncodeByMD5(downloadUrl);
        String fileExt = AppUtils.getFileExtFromUrl(downloadUrl);
        String dest = md5Name + fileExt;
        String localPath = filesPath + File.separator + dest;
        File file = new File(localPath);

        // A zero-length file is treated as a broken earlier download and deleted so that it is
        // fetched again.
        if (file != null && file.exists() && file.length() == 0) {
            Log.e(TAG, "File is empty, deleted");
            file.delete();
        }
        String realName = AppUtils.getFileNameFromUrl(downloadUrl);
        int fileType = getFileTypeFromUrl(downloadUrl);
        // An existing file reports success with isCached set, and no download or analytics event
        // is started.
        if (file.exists()) {
            if (downloadCallback != null) {
                downloadCallback.onComplete(true, true);
            }
            return;
        }
        TLog.d(TAG, "File downloading,url:" + downloadUrl);
        long downloadStart = System.currentTimeMillis();
        // The lock on this method covers only the setup and the start call; the listener methods
        // below run later and are not synchronized.
        PRDownloader.download(downloadUrl, filesPath, dest).build().start(new OnDownloadListener() {

            @Override
            public void onDownloadComplete() {
                switch (fileType) {
                    case FILE_VIDEO:
                        //burying
                        Bundle videoBundle = new Bundle();
                        videoBundle.putString("ads_id", mAdCreativeId);
                        videoBundle.putString("video_name", realName);
                        long videoEnd = System.currentTimeMillis();
                        // Whole seconds from truncated timestamps. Example: start 10,900 ms and
                        // end 12,100 ms give 12 − 10 = 2, though 1.2 s passed.
                        videoBundle.putString("download_time", "" + (videoEnd / 1000 - (downloadStart / 1000)));

                        AdsMsg.sendAdsEventWithExtra("moki_vitial_video_download_success", videoBundle);
                        break;

                    case FILE_IMG:
                        // Only images are checked after download; a file that does not decode as a
                        // bitmap is deleted and reported as a failure.
                        if (!Utils.isValidBitmap(localPath)) {
                            //不是有效的图片资源
                            new File(localPath).delete();
                            if (downloadCallback != null) {
                                downloadCallback.onComplete(false, false);
                            }
                            return;
                        } else {
                            //burying
                            Bundle imageBundle = new Bundle();
                            imageBundle.putString("ads_id", mAdCreativeId);
                            imageBundle.putString("image_name", realName);
                            long imageEnd = System.currentTimeMillis();
                            // Fractional seconds: 1,200 ms elapsed gives "1.2".
                            imageBundle.putString("download_time", "" + (imageEnd - downloadStart) / 1000.0f);
                            AdsMsg.sendAdsEventWithExtra(DfpCustomPromo.FLAG_VITIAL.equals(adType) ? "moki_vitial_image_download_success" : "moki_banner_image_download_success", imageBundle);
                        }
                        break;

                    case FILE_GIF:
                        //burying
                        Bundle gifBundle = new Bundle();
                        gifBundle.putString("ads_id", mAdCreativeId);
                        gifBundle.putString("image_name", realName);
                        long gifEnd = System.currentTimeMillis();
                        gifBundle.putString("download_time", "" + (gifEnd - downloadStart) / 1000.0f);
                        AdsMsg.sendAdsEventWithExtra("moki_banner_gif_download_success", gifBundle);
                        break;
                }
                TLog.d(TAG, "file is downloaded,url:" + downloadUrl);
                if (downloadCallback != null) {
                    // Video, GIF and unknown file types all report plain success here.
                    downloadCallback.onComplete(true, false);
                }
            }

            @Override
            public void onError(com.downloader.Error error) {
                if (downloadCallback != null) {
                    downloadCallback.onComplete(false, false);
                }
            }
        });

        // The start event is sent right after start returns; its id depends on the file type and
        // ad type, and some combinations leave it empty.
        Bundle bundle = new Bundle();
        bundle.putString("ads_id", mAdCreativeId);
        String eventId = "";
        switch (fileType) {
            case FILE_IMG:
                bundle.putString("image_name", realName);
                eventId = DfpCustomPromo.FLAG_VITIAL.equals(adType) ? "moki_vitial_image_download_start" : "moki_banner_image_download_start";
                break;

            case FILE_VIDEO:
                bundle.putString("video_name", realName);
                eventId = DfpCustomPromo.FLAG_VITIAL.equals(adType) ? "moki_vitial_video_download_start" : "";
                break;

            case FILE_GIF:
                bundle.putString("image_name", realName);
                eventId = DfpCustomPromo.FLAG_VITIAL.equals(adType) ? "" : "moki_banner_gif_download_start";
                break;
        }
        AdsMsg.sendAdsEventWithExtra(eventId, bundle);
    }

    /**
     * Matches the extension case-insensitively: .mp4 is video, .png, .jpg and .jpeg are images,
     * .gif is GIF, anything else or a missing URL gives -1.
     */
    private int getFileTypeFromUrl(String downloadUrl) {
        if (TextUtils.isEmpty(downloadUrl)) {
            return -1;
        }
        String fileExt = AppUtils.getFileExtFromUrl(downloadUrl);
        if (TextUtils.isEmpty(fileExt)) {
            return -1;
        }
        if (".mp4".equals(fileExt.toLowerCase())) {
            return FILE_VIDEO;
        } else if (".png".equals(fileExt.toLowerCase())
                || ".jpg".equals(fileExt.toLowerCase())
                || ".jpeg".equals(fileExt.toLowerCase())) {
            return FILE_IMG;
        } else if (".gif".equals(fileExt.toLowerCase())) {
            return FILE_GIF;
        }
        return -1;
    }

    @Deprecated
    public void tryDownloadAssets() {
        if (mCurrentDfpCustomPromo == null) {
            return;
        }
        String tag = mCurrentDfpCustomPromo.getType() + ": " + "Level-" + mCurrentDfpCustomPromo.getRank()
                + ":" + mCurrentDfpCustomPromo.getBundleId() + "[" + mCurrentDfpCustomPromo.getUuid() + "]";
        // Already loaded entries are reported with the cached flag set, only to listeners matching
        // the trigger.
        if (mCurrentDfpCustomPromo.isAssetsLoaded()) {
            TLog.i(TAG, tag + " 广告资源已经下载。");
            for (PromoAdStateListener listener : mPromoAdStateListeners) {
                if (listener != null) {
                    if (mTrigger != null && mTrigger.equals(listener.getAdMarker())) {
                        listener.onPromoAdAssetDownloaded(mCurrentDfpCustomPromo, mAdType, true);
                    }
                }
            }
            return;
        }
        // Out of retries: a new preload refresh is started instead of another attempt.
        if (!mCurrentDfpCustomPromo.canRetryDownload()) {
            TLog.e(TAG, tag + " 广告资源下载重试次数已经超过3次。" + "return");
            checkCurrentPromoAdIsChanged(mTrigger);
            return;
        }

        // Banners need only the GIF; failure means a retry.
        if (DfpCustomPromo.FLAG_BANNER.equals(mCurrentDfpCustomPromo.getType())) {
            BaseInternalManager.getInstance().runOnNewSubThread(() -> {
                String gifUrl = mCurrentDfpCustomPromo.getGifDownloadUrl();
                downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_BANNER, gifUrl, new MkPromoAdsFileDownloadCallback() {

                    @Override
                    public void onComplete(boolean isSuccess, boolean isCached) {
                        retryDownloadAssets(!isSuccess ? true : false);
                    }
                });
            });
        } else if (DfpCustomPromo.FLAG_SCROLLING_BANNER.equals(mCurrentDfpCustomPromo.getType())) {
            // Scrolling banners load the icon and then the scrolling image, on the calling thread
            // rather than a new sub thread.
            String iconUrl = mCurrentDfpCustomPromo.getIconDownloadUrl();
            String scrollImgUrl = mCurrentDfpCustomPromo.getGifDownloadUrl();
            downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_SCROLLING_BANNER, iconUrl, new MkPromoAdsFileDownloadCallback() {

                @Override
                public void onComplete(boolean bImg, boolean isCached) {
                    downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_SCROLLING_BANNER, scrollImgUrl, new MkPromoAdsFileDownloadCallback() {

                        @Override
                        public void onComplete(boolean isSuccess, boolean isCached) {
                            // A retry follows only when both downloads failed; if either succeeds
                            // the entry is treated as loaded.
                            retryDownloadAssets(!bImg && !isSuccess);
                        }
                    });
                }
            });

        } else {
            BaseInternalManager.getInstance().runOnNewSubThread(() -> {
                String videoUrl = mCurrentDfpCustomPromo.getVideoDownloadUrl();
                String imgUrl = mCurrentDfpCustomPromo.getImageDownloadUrl();
                downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_VITIAL, imgUrl, new MkPromoAdsFileDownloadCallback() {

                    @Override
                    public void onComplete(boolean bImgSuccess, boolean isCached) {
                        downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_VITIAL, videoUrl, new MkPromoAdsFileDownloadCallback() {

                            @Override
                            public void onComplete(boolean isSuccess, boolean isCached) {
                                // Same rule as the scrolling banner: image success or video
                                // success alone is enough to count as loaded.
                                retryDownloadAssets(!bImgSuccess && !isSuccess);
                            }
                        });
                    }
                });
            });
        }
    }

    @Deprecated
    private void retryDownloadAssets(boolean bNeedRetry) {
        if (mCurrentDfpCustomPromo != null) {
            String tag = mCurrentDfpCustomPromo.getType() + ": " + "Level-" + mCurrentDfpCustomPromo.getRank()
                    + ":" + mCurrentDfpCustomPromo.getBundleId() + "[" + mCurrentDfpCustomPromo.getUuid() + "]";
            if (bNeedRetry) {   //需要重试
                mCurrentDfpCustomPromo.updateDownloadFailedCounter();
                mCurrentDfpCustomPromo.setAssetsLoaded(false);
                if (mPromoAdHandler != null) {
                    Message message = mPromoAdHandler.obtainMessage();
                    message.what = MSG_RETRY;
                    mPromoAdHandler.sendMessage(message);
                }
                TLog.i(TAG, tag + " 广告资源下载失败，重试:" + mCurrentDfpCustomPromo.getDownloadFailedCounter());
            } else {    //下载成功
                // A counter of zero means the first attempt worked; otherwise it gives the number
                // of failed attempts before this success.
                int failedCount = mCurrentDfpCustomPromo.getDownloadFailedCounter();
                String attachSuffix = (failedCount == 0) ? " --->>广告资源在第1次请求下载成功。" : " --->>广告资源在第" + failedCount + "次重试请求下载成功。";
                TLog.i(TAG, tag + attachSuffix);
                mCurrentDfpCustomPromo.setAssetsLoaded(true);
                if (mCurrentDfpCustomPromo != null) {
                    for (PromoAdStateListener listener : mPromoAdStateListeners) {
                        TLog.w(TAG, "PromoAdStateListener ,mTrigger : " + mTrigger + ", listener =" + listener);
                        if (listener != null) {
                            if (mTrigger != null && mTrigger.equals(listener.getAdMarker())) {
                                listener.onPromoAdAssetDownloaded(mCurrentDfpCustomPromo, mAdType, false);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Downloads, one after another, the preload entries that still need files; on the first call
     * it also reports already showable entries, and when nothing needs downloading it picks and
     * announces a current entry.
     */
    public void tryBatchDownloadAssets(List<DfpCustomPromo> mPreloadList, MkBatchPreloadAssetsListener listener) {
        downloadCounter = 0;
        List<DfpCustomPromo> downloadList = calculateDownloadList(mPreloadList);
        mBatchPreloadAssetsListener = listener;
        // The first session announces every showable preload entry as loaded from cache to
        // listeners matching the trigger.
        if (bNewSession) {
            for (int i = 0; i < mPreloadList.size(); i++) {
                DfpCustomPromo item = mPreloadList.get(i);
                if (item.isAvailableForShow()) {
                    for (PromoAdStateListener stateListener : mPromoAdStateListeners) {
                        if (stateListener != null) {
                            if (mTrigger != null && mTrigger.equals(stateListener.getAdMarker())) {
                                TLog.i(TAG, "call loaded callback");
                                stateListener.onPromoAdAssetDownloaded(item, mAdType, true);
                            }
                        }
                    }
                }
            }
        }
        // Downloads start with index 0; each completion moves to the next index via
        // checkNextDownloadTurn.
        if (!downloadList.isEmpty()) {
            TLog.i(TAG, "Batch to download " + downloadList.size() + " objects");
            downloadAssetsByTurn(downloadList, 0);
        } else {
            TLog.w(TAG, "Batch to download is not need! mPreloadList size = " + mPreloadList.size());
            // An existing current entry is kept; only a missing one is replaced from the
            // pre-cached list.
            if (mCurrentDfpCustomPromo == null) {
                mCurrentDfpCustomPromo = pickAvailableFromPreCachedAdsList("Batch to download is not need");
            }
            if (!bNewSession) {
                if (mCurrentDfpCustomPromo != null && mCurrentDfpCustomPromo.isAvailableForShow()) {
                    for (PromoAdStateListener stateListener : mPromoAdStateListeners) {
                        if (stateListener != null) {
                            if (mTrigger != null && mTrigger.equals(stateListener.getAdMarker())) {
                                stateListener.onPromoAdAssetDownloaded(mCurrentDfpCustomPromo, mAdType, true);
                            }
                        }
                        // This update goes to every listener, whatever its marker, but only after
                        // the first session.
                        if (stateListener != null) {
                            stateListener.onCurrentPromoAdUpdated(mCurrentDfpCustomPromo, mAdType);
                        }
                    }
                }
            }
        }
        // Cleared after the first call, whatever happened, so the first-session announcement
        // happens once per instance.
        bNewSession = false;
    }

    /**
     * True until the first tryBatchDownloadAssets call completes.
     */
    private boolean bNewSession = true;
    private int downloadCounter = 0;
    /**
     * Target count for handler-side batch completion; downloadCounter is compared against it on
     * every loaded or failed message.
     */
    private int maxBatchDownloadCounter = 0;
    private MkBatchPreloadAssetsListener mBatchPreloadAssetsListener = null;

    /**
     * Told when a batch of downloads has finished.
     */
    private interface MkBatchPreloadAssetsListener {
        void onBatchPreloadFinished();
    }

    /**
     * Receives the preload list once cachePreloadAdsList has filled it.
     */
    private interface MkPreloadAssetsListener {
        void onPreloadAssets(List<DfpCustomPromo> preloadList);
    }

    /**
     * Handles the end of one entry's downloads: marks it loaded on success and tells matching
     * listeners, then either starts the next entry or, after the last one, ends the batch and
     * picks a new current entry.
     */
    private void checkNextDownloadTurn(List<DfpCustomPromo> preloadList, int index, boolean isSuccess) {
        DfpCustomPromo dfpCustomPromo = preloadList.get(index);
        if (dfpCustomPromo == null) {
            return;
        }
        if (isSuccess) {
            dfpCustomPromo.setAssetsLoaded(true);
            for (PromoAdStateListener listener : mPromoAdStateListeners) {
                if (listener != null) {
                    if (mTrigger != null && mTrigger.equals(listener.getAdMarker())) {
                        listener.onPromoAdAssetDownloaded(dfpCustomPromo, mAdType, false);
                    }
                }
            }
        }
        // After the last entry the current entry is chosen again from the pre-cached list and
        // announced to every listener.
        if (index == preloadList.size() - 1) {
            if (mBatchPreloadAssetsListener != null) {
                mBatchPreloadAssetsListener.onBatchPreloadFinished();
            }

            mCurrentDfpCustomPromo = pickAvailableFromPreCachedAdsList("Batch pre load");
            if (mCurrentDfpCustomPromo != null) {
                for (PromoAdStateListener listener : mPromoAdStateListeners) {
                    if (listener != null) {
                        listener.onCurrentPromoAdUpdated(mCurrentDfpCustomPromo, mAdType);
                    }
                }
            }
        } else {
            // Advancing only from inside the callback keeps entries downloading one at a time.
            downloadAssetsByTurn(preloadList, index + 1);
        }
    }

    /**
     * Starts the download of entry i by ad type, each on a new sub thread; every completion hands
     * the list and index to checkNextDownloadTurn. A null entry stops the chain.
     */
    public void downloadAssetsByTurn(List<DfpCustomPromo> preloadList, int i) {
        DfpCustomPromo dfpCustomPromo = preloadList.get(i);
        if (dfpCustomPromo == null) {
            return;
        }

        BaseInternalManager.getInstance().runOnNewSubThread(() -> {

        });

        // Banners fetch only their GIF.
        if (DfpCustomPromo.FLAG_BANNER.equals(dfpCustomPromo.getType())) {
            TLog.i(TAG, "Call runOnCurrentSubThread: fuck thread = " + Thread.currentThread().getName());
            BaseInternalManager.getInstance().runOnNewSubThread(() -> {
                String gifUrl = dfpCustomPromo.getGifDownloadUrl();
                downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_BANNER, gifUrl, new MkPromoAdsFileDownloadCallback() {

                    @Override
                    public void onComplete(boolean isSuccess, boolean isCached) {
                        checkNextDownloadTurn(preloadList, i, isSuccess);
                    }
                });
            });
        } else if (DfpCustomPromo.FLAG_SCROLLING_BANNER.equals(dfpCustomPromo.getType())) {
            BaseInternalManager.getInstance().runOnNewSubThread(() -> {
                String iconUrl = dfpCustomPromo.getIconDownloadUrl();
                String scrollImgUrl = dfpCustomPromo.getGifDownloadUrl();
                TLog.i(TAG, "Call runOnCurrentSubThread: fuck2 thread = " + Thread.currentThread().getName());
                downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_SCROLLING_BANNER, iconUrl, new MkPromoAdsFileDownloadCallback() {

                    @Override
                    public void onComplete(boolean bImg, boolean isCached) {
                        downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_SCROLLING_BANNER, scrollImgUrl, new MkPromoAdsFileDownloadCallback() {

                            @Override
                            public void onComplete(boolean isSuccess, boolean isCached) {
                                // Two assets are fetched in order, but the success passed on is
                                // that of the scrolling image alone.
                                checkNextDownloadTurn(preloadList, i, isSuccess);
                            }
                        });
                    }
                });
            });
        } else {
            BaseInternalManager.getInstance().runOnNewSubThread(() -> {
                String videoUrl = dfpCustomPromo.getVideoDownloadUrl();
                String imgUrl = dfpCustomPromo.getImageDownloadUrl();
                downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_VITIAL, imgUrl, new MkPromoAdsFileDownloadCallback() {

                    @Override
                    public void onComplete(boolean bImgSuccess, boolean isCached) {
                        downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_VITIAL, videoUrl, new MkPromoAdsFileDownloadCallback() {

                            @Override
                            public void onComplete(boolean isSuccess, boolean isCached) {
                                // As with scrolling banners, only the video's result decides
                                // whether the entry is marked loaded.
                                checkNextDownloadTurn(preloadList, i, isSuccess);
                            }
                        });
                    }
                });
            });
        }

    }

    /**
     * Single-entry flow for a given entry: reports an already loaded entry, counts an
     * out-of-retries entry as a failed batch item, otherwise downloads by ad type and passes the
     * result to checkRetryDownloadAssets.
     */
    public void tryDownloadAssets(DfpCustomPromo dfpCustomPromo) {
        if (dfpCustomPromo == null) {
            return;
        }
        String tag = dfpCustomPromo.getType() + ": " + "Level-" + dfpCustomPromo.getRank()
                + ":" + dfpCustomPromo.getBundleId() + "[" + dfpCustomPromo.getUuid() + "]";
        if (dfpCustomPromo.isAssetsLoaded()) {
            TLog.i(TAG, tag + " 广告资源已经下载。");
            for (PromoAdStateListener listener : mPromoAdStateListeners) {
                if (listener != null) {
                    if (mTrigger != null && mTrigger.equals(listener.getAdMarker())) {
                        listener.onPromoAdAssetDownloaded(dfpCustomPromo, mAdType, true);
                    }
                }
            }
            return;
        }
        // No attempts left: MSG_ASSET_LOAD_FAILED lets the handler count this entry toward batch
        // completion.
        if (!dfpCustomPromo.canRetryDownload()) {
            TLog.e(TAG, tag + " 广告资源下载重试次数已经超过3次。" + "return");
            if (mPromoAdHandler != null) {
                Message message = mPromoAdHandler.obtainMessage();
                message.what = MSG_ASSET_LOAD_FAILED;
                mPromoAdHandler.sendMessage(message);
            }
            return;
        }
        // Banner success depends only on the GIF download.
        if (DfpCustomPromo.FLAG_BANNER.equals(dfpCustomPromo.getType())) {
            BaseInternalManager.getInstance().runOnNewSubThread(() -> {
                String gifUrl = dfpCustomPromo.getGifDownloadUrl();
                downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_BANNER, gifUrl, new MkPromoAdsFileDownloadCallback() {

                    @Override
                    public void onComplete(boolean isSuccess, boolean isCached) {
                        checkRetryDownloadAssets(dfpCustomPromo, !isSuccess ? true : false);
                    }
                });
            });
        } else if (DfpCustomPromo.FLAG_SCROLLING_BANNER.equals(dfpCustomPromo.getType())) {
            // The scrolling-banner downloads start on the calling thread; a retry is requested
            // only when both assets failed.
            String iconUrl = dfpCustomPromo.getIconDownloadUrl();
            String scrollImgUrl = dfpCustomPromo.getGifDownloadUrl();
            downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_SCROLLING_BANNER, iconUrl, new MkPromoAdsFileDownloadCallback() {

                @Override
                public void onComplete(boolean bImg, boolean isCached) {
                    downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_SCROLLING_BANNER, scrollImgUrl, new MkPromoAdsFileDownloadCallback() {

                        @Override
                        public void onComplete(boolean isSuccess, boolean isCached) {
                            checkRetryDownloadAssets(dfpCustomPromo, !bImg && !isSuccess);
                        }
                    });
                }
            });

        } else {
            BaseInternalManager.getInstance().runOnNewSubThread(() -> {
                String videoUrl = dfpCustomPromo.getVideoDownloadUrl();
                String imgUrl = dfpCustomPromo.getImageDownloadUrl();
                downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_VITIAL, imgUrl, new MkPromoAdsFileDownloadCallback() {

                    @Override
                    public void onComplete(boolean bImgSuccess, boolean isCached) {
                        downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_VITIAL, videoUrl, new MkPromoAdsFileDownloadCallback() {

                            @Override
                            public void onComplete(boolean isSuccess, boolean isCached) {
                                checkRetryDownloadAssets(dfpCustomPromo, !bImgSuccess && !isSuccess);
                            }
                        });
                    }
                });
            });
        }
    }

    /**
     * On failure bumps the entry's failure counter and posts it back as MSG_RETRY_OBJ for another
     * attempt; on success posts MSG_ASSET_LOADED for the batch count, marks it loaded and tells
     * matching listeners.
     */
    private void checkRetryDownloadAssets(DfpCustomPromo dfpCustomPromo, boolean bNeedRetry) {
        if (dfpCustomPromo != null) {
            String tag = dfpCustomPromo.getType() + ": " + "Level-" + dfpCustomPromo.getRank()
                    + ":" + dfpCustomPromo.getBundleId() + "[" + dfpCustomPromo.getUuid() + "]";
            // Retries loop through the handler until canRetryDownload turns false, which then ends
            // in MSG_ASSET_LOAD_FAILED in tryDownloadAssets.
            if (bNeedRetry) {   //需要重试
                dfpCustomPromo.updateDownloadFailedCounter();
                dfpCustomPromo.setAssetsLoaded(false);
                if (mPromoAdHandler != null) {
                    Message message = mPromoAdHandler.obtainMessage();
                    message.what = MSG_RETRY_OBJ;
                    message.obj = dfpCustomPromo;
                    mPromoAdHandler.sendMessage(message);
                }
                TLog.i(TAG, tag + " 广告资源下载失败，重试:" + dfpCustomPromo.getDownloadFailedCounter());
            } else {    //下载成功
                int failedCount = dfpCustomPromo.getDownloadFailedCounter();
                String attachSuffix = (failedCount == 0) ? " --->>广告资源在第1次请求下载成功。" : " --->>广告资源在第" + failedCount + "次重试请求下载成功。";
                TLog.i(TAG, tag + attachSuffix);

                // The loaded message is posted before the entry is marked loaded, so the handler's
                // batch count and the flag change are not ordered with each other.
                if (mPromoAdHandler != null) {
                    Message message = mPromoAdHandler.obtainMessage();
                    message.what = MSG_ASSET_LOADED;
                    message.obj = dfpCustomPromo;
                    mPromoAdHandler.sendMessage(message);
                }
                dfpCustomPromo.setAssetsLoaded(true);
                if (dfpCustomPromo != null) {
                    for (PromoAdStateListener listener : mPromoAdStateListeners) {
                        if (listener != null) {
                            if (mTrigger != null && mTrigger.equals(listener.getAdMarker())) {
                                listener.onPromoAdAssetDownloaded(dfpCustomPromo, mAdType, false);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Drops every pending handler message and the handler itself; later retry and batch messages
     * are skipped, since each post checks for null, until initDataFromJson creates a new handler.
     */
    public void release() {
        if (mPromoAdHandler != null) {
            mPromoAdHandler.removeCallbacksAndMessages(null);
        }
        mPromoAdHandler = null;
    }

    /**
     * isCached is true only when the file already existed and no download took place.
     */
    private interface MkPromoAdsFileDownloadCallback {
        void onComplete(boolean isSuccess, boolean isCached);
    }

}
