/*
 * Groups static helpers used across the app: JSON conversion with Gson, string and manifest
 * meta-data lookups, screen-size and dp conversions, connectivity checks, opening an app-store
 * page, reading an asset file and picking random list items. State lives in static fields shared
 * by every caller: a debug flag set on demand, the cached ApplicationInfo with its meta-data
 * Bundle, and two lists of registered contexts created when first needed. syncIsDebug must run
 * before isDebug can return true. The store-opening paths tell CustomActivityManager to ignore the
 * next resume. Helpers that look up the application context through CustomActivityManager return
 * empty results until it has one.
 */
package com.common.android.utils;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.common.android.base.BaseInternalManager;
import com.common.android.base.application.BaseApplication;
import com.didiglobal.booster.instrument.ShadowToast;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import me.drakeet.support.toast.ToastCompat;

public class AppUtils {
    /**
     * Null until syncIsDebug runs. syncIsDebug only writes while the field is null, so after that
     * the value stays fixed for the process.
     */
    private static Boolean isDebug;
    private static ApplicationInfo applicationInfo;
    /**
     * Bundle taken from applicationInfo.metaData. It stays null when the manifest declares no
     * meta-data, and then every getter asks the package manager again.
     */
    private static Bundle applicationMetaData;
    /**
     * Created on first registration and compared with equals, so each context is held at most
     * once. The list keeps strong references until the matching unRegister call.
     */
    private static List<Context> contextForBannerList;
    private static List<Context> contextForRectList;
    private static String TAG = "AppUtils";


    /**
     * Returns false while the flag is unset, so callers see release behaviour until syncIsDebug
     * has run.
     */
    public static boolean isDebug() {
        return isDebug != null && isDebug;
    }

    public static void syncIsDebug(Context context) {
        if (isDebug == null) {
            // Example: flags with FLAG_DEBUGGABLE set give true, while a null ApplicationInfo
            // gives false without reading flags.
            isDebug = context.getApplicationInfo() != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
    }

    public static String toJson(Object obj) {
        // The empty-string default is what callers get if Gson throws while serialising.
        String jsonStr = "";
        try {
            Gson gson = new Gson();
            jsonStr = gson.toJson(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonStr;
    }

    /**
     * Returns null when parsing fails. On failure it also posts a toast showing the bad input to
     * the UI thread, shown only in debug builds and only when an application context is known.
     */
    public static <T> T fromJson(String jsonStr, Class<T> tClass) {
        T obj = null;
        try {
            Gson gson = new Gson();
            obj = gson.fromJson(jsonStr, tClass);
        } catch (Exception e) {
            e.printStackTrace();
            BaseApplication.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Context context = CustomActivityManager.getInstance().getApplicationContext();
                    if (context != null && AppUtils.isDebug()) {
                        ShadowToast.show(ToastCompat.makeText(context, "json字符串格式可能不对哦:" + jsonStr, Toast.LENGTH_SHORT));
                    }
                }
            });
        }
        return obj;
    }

    public static boolean isJson(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        boolean bJson = false;
        try {
            JsonParser parser = new JsonParser();
            // Any input JsonParser accepts counts, including a bare number. A parse exception
            // yields false, as does null or empty input.
            bJson = parser.parse(str) != null;
        } catch (Exception e) {
            bJson = false;
        }
        return bJson;
    }

    /**
     * Returns an empty string when no application context is known yet.
     */
    public static String getString(int resId) {
        String value = "";
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            value = context.getString(resId);
        }
        return value;
    }

    /**
     * 从url地址获取文件名
     *
     * @param url
     * @return 返回文件名，带后缀
     */
    public static String getFileNameFromUrl(String url) {
        String fileName = "";
        if (!TextUtils.isEmpty(url)) {
            fileName = url.substring(url.lastIndexOf("/") + 1);
        }
        return fileName;
    }

    /**
     * 从url地址获取文件后缀
     *
     * @param url
     * @return 返回文件后缀, 包括"." 如：.jpg
     */
    public static String getFileExtFromUrl(String url) {
        String fileExt = "";
        String fileName = getFileNameFromUrl(url);
        if (!TextUtils.isEmpty(fileName)) {
            int dotIndex = fileName.lastIndexOf(".");
            if (dotIndex >= 0) {
                // The query is cut off only after the last dot is found. For "b.JPG?v=1" this
                // gives ".JPG", which the return lowercases to ".jpg". A name with no dot gives
                // "".
                fileExt = fileName.substring(dotIndex).split("\\?")[0];
            }
        }
        TLog.d("TAG", "getFileExtFromUrl :" + "url = " + url + ",ext = " + fileExt);
        return fileExt.toLowerCase();
    }

    /**
     * Builds the path APP_FILES_DIR/<MD5Util.getValueEncodeByMD5(url)><extension> and returns null
     * for an empty url.
     */
    public static String getCachedFilePathByUrl(Context context, String url) {
        String fileCachePath = BaseInternalManager.APP_FILES_DIR.getAbsolutePath();
        String cachedFilePath = null;
        if (!TextUtils.isEmpty(url)) {
            String fileExt = getFileExtFromUrl(url);
            // The extension from getFileExtFromUrl is appended after the encoded url, so a ".jpg"
            // url maps to a cached name ending in ".jpg".
            String fileName = MD5Util.getValueEncodeByMD5(url) + fileExt;
            cachedFilePath = fileCachePath + File.separator + fileName;
        }
        return cachedFilePath;

    }

    public static boolean isTablet(Context context) {
        // Masks out the size bits of screenLayout. LARGE and XLARGE both count as a tablet,
        // because the size constants rise with screen size.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static ApplicationInfo getApplicationInfo(Context context) {
        // Initialises both caches when either is missing. An app with no meta-data keeps
        // applicationMetaData null, so the package manager is queried on every call.
        if (null == applicationInfo || null == applicationMetaData) {
            try {
                //Get application info
                initApplicationInfo(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return applicationInfo;
    }

    public static Bundle getApplicationMetaData(Context context) {
        if (null == applicationInfo || null == applicationMetaData) {
            try {
                //Get application meta data
                initApplicationInfo(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return applicationMetaData;
    }

    private static void initApplicationInfo(Context context) {
        if (null == applicationInfo || null == applicationMetaData) {
            try {
                // GET_META_DATA is needed, or metaData would not be filled in on the returned
                // ApplicationInfo.
                applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                applicationMetaData = applicationInfo.metaData;
            } catch (Exception e) {
                // Failures are only printed, so both fields keep their old values and the getters
                // may return null.
                e.printStackTrace();
            }
        }
    }

    public static String getStringMetaData(Context context, String key) {
        String value = null;
        if (null == applicationInfo || null == applicationMetaData) {
            try {
                //Get application meta data
                initApplicationInfo(context);
                // If metaData is still null after initialisation, get throws NullPointerException,
                // and the catch turns that into a null result.
                Object obj = applicationMetaData.get(key);
                value = obj != null ? obj.toString() : null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Object obj = applicationMetaData.get(key);
            // Non-string values are converted with toString. For example, an integer 5 gives "5",
            // and a missing key gives null.
            value = obj != null ? obj.toString() : null;
        }
        return value;
    }


    /**
     * 获取屏幕密度
     */
    public static float getDensity(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.density;
    }


    /**
     * 针对平板，获取展示banner合适的尺寸，宽度不小于728dp时使用leaderboard尺寸
     */
    public static int[] getAdjustBannerSize4Tablet(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        // Width comes from the context's metrics, but convertPixelsToDp divides by the system
        // density. Example: 1600 px at density 2.0 is 800 dp, so 728x90 is returned. 1200 px at
        // 2.0 is 600 dp and gives 320x50.
        float dp = convertPixelsToDp(width);
        Log.d("AdsTools", "dp = " + dp);
        if (dp >= 728) {
            return new int[]{728, 90};//leaderboard
        }

        return new int[]{320, 50};
    }

    /**
     * 检测设备尺寸是否合适显示多矩形
     *
     * @param context
     * @param nRects
     * @return
     */
    public static boolean isDeviceFit4MultipleRects(Context context, int nRects) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        float dp = convertPixelsToDp(width);
        Log.d("AdsTools", "dp = " + dp);
        // Each rectangle is given 300 dp and the width must be strictly greater. Two rects need
        // over 600 dp, so exactly 600 dp returns false.
        if (dp > nRects * 300) {
            return true;
        }
        return false;
    }

    /**
     * This method converts pixel to dp according to the device's
     * DisplayMetrics.
     */
    public static float convertPixelsToDp(float pixel) {
        // Resources.getSystem() supplies the density, so no Context is needed. Example: 320 px at
        // density 2.0 gives 160 dp.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        float dp = pixel / metrics.density;
        return dp;

    }

    /**
     * This method converts dp to pixel according to the device's
     * DisplayMetrics.
     */
    public static float convertDpToPixel(float dp) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        float px = dp * metrics.density;
        return px;
    }

    public static void registerContextForBanner(Context context) {

        // Null is ignored and duplicates are dropped by the contains check.
        if (null != context) {
            if (null == contextForBannerList) {
                contextForBannerList = new ArrayList<Context>();
            }
            if (!contextForBannerList.contains(context)) {
                Log.d(TAG, "++ => registerContextForBanner,context = " + context);
                contextForBannerList.add(context);
            }
        }
    }

    public static void unRegisterContextForBanner(Context context) {

        // Does nothing if the list was never created or the context was never registered.
        if (null != context) {
            if (null != contextForBannerList && contextForBannerList.contains(context)) {
                Log.d(TAG, "-- => unRegisterContextForBanner,context = " + context);
                contextForBannerList.remove(context);
            }
        }
    }

    public static boolean isContextRegisteredForBanner(Context context) {
        // False for a null context or before any banner registration has created the list.
        if (null != contextForBannerList && null != context) {
            return contextForBannerList.contains(context);
        }
        return false;
    }

    /**
     * Same rules as the banner registration, but kept in a separate list, so a context can be
     * registered for both.
     */
    public static void registerContextForRect(Context context) {
        if (null != context) {
            if (null == contextForRectList) {
                contextForRectList = new ArrayList<Context>();
            }
            if (!contextForRectList.contains(context)) {
                Log.d(TAG, "++ => registerContextForRect,context = " + context);
                contextForRectList.add(context);
            }
        }
    }

    public static void unRegisterContextForRect(Context context) {
        if (null != context) {
            if (null != contextForRectList && contextForRectList.contains(context)) {
                Log.d(TAG, "-- => unRegisterContextForRect,context = " + context);
                contextForRectList.remove(context);
            }
        }
    }

    public static boolean isContextRegisteredForRect(Context context) {
        if ((null != contextForRectList) && (null != context)) {
            return contextForRectList.contains(context);
        }
        return false;
    }


    public static boolean isNetworkAvailable(Context context) {
        if (null != context) {
            // getActiveNetworkInfo needs the ACCESS_NETWORK_STATE permission. The result is true
            // only when an active network exists and reports itself available.
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isAvailable();

        }
        return false;
    }

    private static void openGooglePlay(Context context, String uriString) {
        // Returns at once, opening nothing, when isFastDoubleClickOrCall(1000) reports a repeat
        // call.
        if (CheckDoubleClickOrCall.isFastDoubleClickOrCall(1000)) {
            return;
        }
        boolean marketFound = false;
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
        // find all applications able to handle our intent
        final PackageManager manager = context.getPackageManager();
        // Looks through the activities that can view the uri for one in the com.android.vending
        // package. Only the first match is tried, because both the success path and the failure
        // path break out.
        List<ResolveInfo> list = manager.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : list) {
            if (resolveInfo.activityInfo.applicationInfo.packageName
                    .equals("com.android.vending")) {
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                ComponentName name = new ComponentName(activityInfo.applicationInfo.packageName,
                        activityInfo.name);
                // make sure it does NOT open in the stack of your activity
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // task reparenting if needed
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // if the Google Play was already open in a search result
                //  this make sure it still go to the app page you requested
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // this make sure only the Google Play app is allowed to
                // intercept the intent
                intent.setComponent(name);
                try {
                    context.startActivity(intent);
                    marketFound = true;
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached when startActivity threw. marketFound stays false, so the not-installed
                // toast still shows.
                break;
            }
        }

        if (!marketFound) {
            final Toast toast = ToastCompat.makeText(context, "Google Play store is not installed!!!", Toast.LENGTH_SHORT);
            ShadowToast.show(toast);
        }
        // Set whether or not a store activity was started.
        CustomActivityManager.getInstance().setWillIgnoreResumeFlag(true);
    }

    /**
     * Leaves the choice of handler to the system. Only ActivityNotFoundException is caught, and
     * the ignore-resume flag is set only after startActivity returns.
     */
    private static void openAmazonAppStore(Context mContext, String link) {

        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            CustomActivityManager.getInstance().setWillIgnoreResumeFlag(true);
        } catch (ActivityNotFoundException anfe) {
            final Toast toast = ToastCompat.makeText(mContext, "Amazon App Store is not installed!!!", Toast.LENGTH_SHORT);
            ShadowToast.show(toast);
        }
    }

    public static void openAppStore(Context mContext, String link) {

        if (TextUtils.isEmpty(link) || null == mContext) {
            return;
        }
        // getStoreCode returns 32 as shown, which selects openGooglePlay. Codes 33 and 45 choose
        // the other branches.
        int storeCode = getStoreCode(mContext);

        if (storeCode == 32) {
            openGooglePlay(mContext, link);
        } else if (storeCode == 33) {
            openAmazonAppStore(mContext, link);
        } else {
            // For other codes, the store package comes from PlatformCode and is passed to
            // launchAppDetail, which checks that the package is installed before launching.
            String marketPackage = PlatformCode.getAppStorePkgName(mContext);

            //商店包名以"|"分隔，已安装第一个时优先使用第一个，否则使用第二个
            if (storeCode == 45) {
                String[] pkgs = marketPackage.split("\\|");
                if (isAvilible(mContext, pkgs[0])) {
                    marketPackage = pkgs[0];
                } else {
                    marketPackage = pkgs[1];
                }
            }

            launchAppDetail(mContext, link, marketPackage);
        }


    }


    public static int getStoreCode(Context context) {
        int storeType = 32;

        return storeType;
    }

    public static boolean isTestAds(Context context){
        return false;

    }

    public static void saveTestAdsInfo(Context context,String key,String value){
    }

    /**
     * 检测设备是否安装了指定的应用程序
     *
     * @param context
     * @param packageName
     * @return
     */
    public static boolean isAvilible(Context context, String packageName) {
        // Collects every installed package name and tests membership with equals. On newer Android
        // versions the visible list depends on the app's package-visibility declarations.
        final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
        List<String> pName = new ArrayList<String>();// 用于存储所有已安装程序的包名
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                pName.add(pn);
            }
        }
        return pName.contains(packageName);// 判断pName中是否有目标程序的包名，有TRUE，没有FALSE
    }

    public static void launchAppDetail(final Context mContext, String link, String marketPkg) {
        try {
            if (TextUtils.isEmpty(link)) {
                return;
            }

            //避免空intent,提前检测已安装的Market
            if (!AppUtils.isAvilible(mContext, marketPkg)) {
                BaseApplication.runOnUiThread(new Runnable() { // 在主线程中弹窗
                    public void run() {
                        final Toast toast = ToastCompat.makeText(mContext, marketPkg + " is not installed!", Toast.LENGTH_SHORT);
                        ShadowToast.show(toast);
                    }
                });
                return;
            }

            Uri uri = Uri.parse(link);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Restricting the intent to marketPkg keeps other apps that can view the link from
            // handling it.
            if (!TextUtils.isEmpty(marketPkg)) intent.setPackage(marketPkg);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            // Reached only when startActivity returned without throwing, so the ignore-resume flag
            // follows a real launch.
            CustomActivityManager.getInstance().setWillIgnoreResumeFlag(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the asset into one buffer sized by available() and decodes it as UTF-8. An IOException
     * gives null.
     */
    public static String loadLocalJsonFromAssets(Context context, String fileName) {
        String json = null;
        try {
            InputStream is = context.getAssets().open(fileName);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();
            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }


    /**
     * Draws up to sliceCount distinct positions, without replacement, from a copy of the list.
     * Example: 5 items with sliceCount 3 give 3 items in random order, and sliceCount 8 stops
     * after all 5. A null list gives the immutable empty list, and a negative sliceCount makes the
     * ArrayList constructor throw IllegalArgumentException.
     */
    public static <E> List<E> randomSubList(List<E> list, int sliceCount) {

        List<E> picked = Collections.emptyList();
        if (null != list) {
            list = new ArrayList<E>(list); // the caller's list stays as it is
            picked = new ArrayList<E>(sliceCount);
            Random random = new Random();
            for (int i = 0; i < sliceCount && !list.isEmpty(); i++) {
                int nIndex = random.nextInt(list.size());
                picked.add(list.get(nIndex));
                // Removing the drawn index means each position is picked at most once, though
                // equal elements at different positions can both appear.
                list.remove(nIndex);
            }
        }

        return picked;
    }

}
