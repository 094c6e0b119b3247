/*
 * Runs a single shared icon banner. It reads the banner JSON stored under "custom_icon_banner" and
 * turns it into an IconsBean, then fetches the button image and every app icon into files in the
 * app files directory. download() starts one worker thread per image, and each result comes back
 * through onSuccess or onFail. These fill iconsReultBean and fire onAdsLoaded once a button path
 * and one path per app are present. Callers then read the file paths, send impression and click
 * analytics by app index, and open the clicked app's store page. mLoadType decides whether stored
 * paths are returned as they are (local) or only while the file exists (remote).
 */
package com.common.android.ads.platform.multiple.iconbanner;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.common.android.InternalInterfaceManager;
import com.common.android.analyticscenter.AnalyticsManager;
import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.application.BaseApplication;
import com.common.android.moregame.AppsBean;
import com.common.android.moregame.ImageLoadListener;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MD5Util;
import com.common.android.utils.TLog;
import com.common.android.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IconsBannerHelper implements ImageLoadListener {
    private static final String TAG = "IconBanner";

    public static final String ICON_BANNER_EVENT_IMPRESSION = "icon_banner_impression";
    public static final String ICON_BANNER_EVENT_CLICK = "icon_banner_click";
    public static final String ICON_BANNER_EVENT_SHOW = "icon_banner_show";

    public static final String MORE_GAME_EVENT_PARAM_ICON = "icon";
    public static final String MORE_GAME_EVENT_PARAM_STORE_ID = "store_id";
    public static final String MORE_GAME_EVENT_PARAM_SHOW = "show";

    /**
     * Created lazily by getInstance and cleared by destroy or destory, so the next getInstance
     * builds a fresh helper with the context passed at that time.
     */
    protected static IconsBannerHelper           instance; // 单例
    protected Context mContext = null;
    private String extMoreGameUrl = null;

    private static final String extMoreGameReferrer = "&referrer=utm_source%3Diconbanner%26utm_medium%3D";
    private static final String extMoreGameCampaign = "%26utm_campaign%3D";

    public static final int LOAD_LOCAL = 1;
    public static final int LOAD_REMOTE = 2;
    /**
     * Starts as LOAD_REMOTE and becomes LOAD_LOCAL only in parseWithLocal. In local mode the path
     * getters skip the file-existence check.
     */
    private int mLoadType = LOAD_REMOTE;
    /**
     * Parsed banner config; apps gives the order used as the index for icons, analytics and
     * clicks.
     */
    protected IconsBean mIconsBean = null;

    // iconbanner 获得的渠道，主要是sdkversion中 渠道判断
    protected static int mPlatform = 32;

    private UnityMessageListener unityMessageListener;
    private String gameObjName;

    public static final String TAG_APP = "app";
    public static final String TAG_BTN_IMG = "btn_img";
    public static final String TAG_SECONDARY_BTN_IMG = "secondary_btn_img";
    public static final String TAG_DEFAULT_APP_ICON = "default_app_icon";
    //moregame图片路径
    private File dirFile = null;

    /**
     * 结果信息
     */
    protected IconsReultBean iconsReultBean = new IconsReultBean();
    private final String MOREGAME_PICTURE_CONFIG = "MOREGAME_PICTURE_CONFIG";
    private final String JSON = "json";
    private SharedPreferences sharedPreferences = null;

    private IconsBannerListener mIconsBannerListener;

    private String mUrl = null;
    public static final String KEY_LAST_MOREGAME_JSON = "LastMoreGameJson";

    private boolean bBackFromGP = false;

    /**
     * An Activity is swapped for its application context, so the long-lived singleton does not
     * keep the Activity it was created from. Any other context is stored unchanged.
     */
    protected IconsBannerHelper(Context context) {
        if (context instanceof Activity) {
            mContext = context.getApplicationContext();
        } else {
            mContext = context;
        }
        dirFile = BaseInternalManager.APP_FILES_DIR;
    }

    /**
     * Double-checked locking: only the first call's context is used, and later calls return the
     * same object whatever context they pass.
     */
    public static IconsBannerHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (IconsBannerHelper.class) {
                if (instance == null) {
                    instance = new IconsBannerHelper(context);
                }
            }
        }
        return instance;
    }

    public IconsReultBean getIconsReultBean() {
        return iconsReultBean;
    }

    public IconsBannerListener getIconsBannerListener() {
        return mIconsBannerListener;
    }

    public void setIconsBannerListener(IconsBannerListener mIconsBannerListener) {
        this.mIconsBannerListener = mIconsBannerListener;
    }

    public static int getPlatform() {
        return mPlatform;
    }

    public static void setPlatform(int platform) {
        mPlatform = platform;
    }

    public boolean isBackFromGP() {
        return bBackFromGP;
    }

    public void setBackFromGP(boolean backFromGP) {
        bBackFromGP = backFromGP;
    }

    /**
     * index must be a valid position in mIconsBean.apps. The app at that position is reported as
     * an impression, and nothing is sent while the app list is missing or empty.
     */
    public void moreGameIconChanged(int index) {
        if (mIconsBean != null && mIconsBean.apps != null && !mIconsBean.apps.isEmpty()) {
            sendIconBannerEvent(ICON_BANNER_EVENT_IMPRESSION, mIconsBean.apps.get(index));
        }
    }

    /**
     * Impression and click events carry the app's icon name and bundle id. A show event, or any
     * other name, is sent with an empty map.
     */
    private void sendIconBannerEvent(String event, AppsBean app) {
        Map<String, String> map = new HashMap<String, String>();
        if (ICON_BANNER_EVENT_IMPRESSION.equals(event) || ICON_BANNER_EVENT_CLICK.equals(event)) {
            map.put(MORE_GAME_EVENT_PARAM_ICON, app.icon_name);
            map.put(MORE_GAME_EVENT_PARAM_STORE_ID, app.bundle_id);
        } else if (ICON_BANNER_EVENT_SHOW.equals(event)) {

        }
        // 此处直接调用事件注册
        AnalyticsManager.getInstance().sendEventByMap(event, map);
    }

    /**
     * Sends the click event, then builds a referrer suffix from this package name and the app's
     * icon_name. For package "p" and icon_name "n" it appends
     * "&referrer=utm_source%3Diconbanner%26utm_medium%3Dp%26utm_campaign%3Dn" to both store URLs.
     * An empty icon_name is only logged; the URL is still built with it.
     */
    public void clickedIconWithIndexInfo(int position) {
        if (mIconsBean != null && mIconsBean.apps != null && !mIconsBean.apps.isEmpty()) {
            AppsBean app = mIconsBean.apps.get(position);
            //send event
            sendIconBannerEvent(ICON_BANNER_EVENT_CLICK, app);
            extMoreGameUrl = extMoreGameReferrer + mContext.getPackageName() + extMoreGameCampaign + app.icon_name;
            TLog.d(TAG, "More game ext = " + extMoreGameUrl);
            if (TextUtils.isEmpty(app.icon_name)) {
                Log.e(TAG, "icon index = " + position + " icon_name is null");
            }
            String marketUrl = "market://details?id=" + app.bundle_id + extMoreGameUrl;
            TLog.d(TAG, "Clicked TO Martket, url = " + marketUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
            PackageManager manager = mContext.getPackageManager();
            // Lists every activity that can handle the market URL and looks for one whose package
            // is com.android.vending.
            List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);
            boolean haveInstalledGooglePlay = false;
            for (ResolveInfo info : infos) {
                if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                    ActivityInfo activityInfo = info.activityInfo;
                    ComponentName cn = new ComponentName(activityInfo.applicationInfo.packageName,
                            activityInfo.name);
                    // NEW_TASK is needed because mContext is an application context, which cannot
                    // start an activity without it. Setting the component pins the intent to the
                    // store app found above.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setComponent(cn);
                    // Marks the coming pause and resume as one to ignore before control leaves the
                    // app.
                    CustomActivityManager.getInstance().setWillIgnoreResumeFlag(true);
                    mContext.startActivity(intent);
                    haveInstalledGooglePlay = true;
                    break;
                }
            }
            // When no resolver from that package is found, the same details page opens over https
            // through the in-app URL opener.
            if (!haveInstalledGooglePlay) {
                String browserUrl = "https://play.google.com/store/apps/details?id=" +
                        app.bundle_id + extMoreGameUrl;
                TLog.d(TAG, "Clicked TO Browser, url = " + browserUrl);
                InternalInterfaceManager.getInstance().openUrlInAPP(browserUrl);
            }
        }
    }


    /**
     * Loading counts as complete only when a button path is set and there is one icon path per
     * app. For example, 3 apps with 2 icons stored still returns false. mIconsBean must already be
     * set.
     */
    private boolean isFinishedIconDownload() {
        if (iconsReultBean == null) {
            return false;
        }
        boolean finished = true;
        if (TextUtils.isEmpty(iconsReultBean.buttonImagePath) ||
                iconsReultBean.IconsPath == null ||
                iconsReultBean.IconsPath.isEmpty() ||
                iconsReultBean.IconsPath.size() != mIconsBean.apps.size()) {
            finished = false;
        }
        return finished;
    }

    /**
     * Builds the result from stored JSON without downloading. A value starting with "http" is
     * mapped to the cache file name that downloads use, and any other value is kept as it is. An
     * empty value only reports a failure to the listener.
     */
    private void parseWithLocal(String value) {
        if (!TextUtils.isEmpty(value)) {
            mIconsBean = AppUtils.fromJson(value, IconsBean.class);
            iconsReultBean = new IconsReultBean();
            // Set before the paths are filled, so the getters return these paths without checking
            // that the files exist.
            mLoadType = LOAD_LOCAL;
            if (mIconsBean.btn_img.startsWith("http")) {
                iconsReultBean.buttonImagePath = parseUrlToFilePath(mIconsBean.btn_img);
            } else {
                iconsReultBean.buttonImagePath = mIconsBean.btn_img;
            }
            // Indexes match the apps list, so the completeness check passes whenever btn_img is
            // non-empty.
            iconsReultBean.IconsPath.clear();
            for (int i = 0; i < mIconsBean.apps.size(); i++) {
                AppsBean app = mIconsBean.apps.get(i);
                if (app.icon.startsWith("http")) {
                    iconsReultBean.IconsPath.put(i, parseUrlToFilePath(app.icon));
                } else {
                    iconsReultBean.IconsPath.put(i, app.icon);
                }
            }
            if (isFinishedIconDownload()) {
                notifyUpdateUI();
                if (getIconsBannerListener() != null) {
                    getIconsBannerListener().onAdsLoaded();
                }
            }
        } else if (getIconsBannerListener() != null) {
            getIconsBannerListener().onAdsLoadFailed("custom_icon_banner is empty");
        }
    }

    /**
     * Each image is fetched on its own thread with this helper as listener, the button with index
     * -1 and each app icon with its list position. Completion is detected in onSuccess. Without
     * stored JSON it falls back to exceptionNotify.
     */
    public void download() {
        String moregameJson = BaseInternalManager.getLocalValueFromFile("custom_icon_banner");
        if (!TextUtils.isEmpty(moregameJson)) {
            mIconsBean = AppUtils.fromJson(moregameJson, IconsBean.class);
            iconsReultBean = new IconsReultBean();

            downLoadImage(mContext, mIconsBean.btn_img, TAG_BTN_IMG, -1, this);
            for (int i = 0; i < mIconsBean.apps.size(); i++) {
                downLoadImage(mContext, mIconsBean.apps.get(i).icon, TAG_APP, i, this);
            }
        } else {
            exceptionNotify();
        }
    }

    /**
     * 通过Glide 获取图片... 此方法下载成功之后回是一个确定的图片
     * download Image
     *
     * @param context
     * @param imgUrl
     * @param where
     * @param index
     * @param listener
     */
    private void downLoadImage(final Context context, final String imgUrl, final String where,
                               final int index, final ImageLoadListener listener) {
        // Runs off the calling thread because the Glide call below blocks until the file is ready.
        BaseInternalManager.getInstance().runOnNewSubThread(() -> {
            String filePath = parseUrlToFilePath(imgUrl);
            File file = new File(filePath);
            // A cached file is reused only if its header matches its extension. Otherwise it is
            // deleted and fetched again, so a file saved without a known extension is downloaded
            // every time.
            if (file.exists()) {//already download exit
                //check image file
                boolean isPicFormatRight = isPicFormatRight(file.getAbsolutePath());
                if (isPicFormatRight) {
                    listener.onSuccess(where, index, file);
                    TLog.e(TAG, "file already exists:" + file.getAbsolutePath());
                    return;
                } else {
                    TLog.e(TAG, "file is alreday existed,maybe not a picture or the suffix is wrong!!");
                    file.delete();
                }
            }
            try {
                //  通过Glide 获取图片... 此方法下载成功之后回是一个确定的图片.
                File toFile = Glide.with(context).asFile().load(imgUrl).submit().get();
                boolean copied = Utils.copyFile(toFile, file);
                if (copied && listener != null) {
                    listener.onSuccess(where, index, file);
                    TLog.e(TAG, "download success:" + file.getAbsolutePath());
                } else if (listener != null) {
                    listener.onFail(new IOException("copy failed: " + file.getAbsolutePath()));
                }
            } catch (Exception e) {
                if (listener != null) {
                    TLog.e(TAG, "download failed:" + e.getMessage());
                    listener.onFail(e);
                }
            }
        });

    }

    /**
     * Matches only the start of the suffix, so query text after the extension is dropped.
     * ".PNG?v=2" gives ".png", and ".webp" gives "".
     */
    private String getExt(String ext) {
        if (TextUtils.isEmpty(ext)) {
            return "";
        }
        String lowerCase = ext.toLowerCase();
        if (lowerCase.startsWith(".png")) {
            return ".png";
        }
        if (lowerCase.startsWith(".jpeg")) {
            return ".jpeg";
        }
        if (lowerCase.startsWith(".jpg")) {
            return ".jpg";
        }
        return "";
    }

    /**
     * 对应下载 此filePath 同一个图片只存在一个文件名..
     *
     * @param urlPath
     * @return
     */
    private String parseUrlToFilePath(final String urlPath) {
        if (!TextUtils.isEmpty(urlPath) && dirFile != null) {
            if (!dirFile.exists()) {
                // Creates the cache directory on first use, so the copy in downLoadImage has a
                // parent folder.
                dirFile.mkdirs();
            }
            String md5Name = MD5Util.getValueEncodeByMD5(urlPath);
            int dotIndex = urlPath.lastIndexOf('.');
            String filePath = "";
            if (dotIndex != -1) {
                String suffix = urlPath.substring(dotIndex);//取得后缀名称
                String ext = getExt(suffix);
                filePath = dirFile.getAbsolutePath() + File.separator + md5Name + ext;
            } else {
                //如果文件路径中没有该后缀名称，则不进行匹配
                filePath = dirFile.getAbsolutePath() + File.separator + md5Name;
            }
            return filePath;
        }
        return null;
    }


    /**
     * Only posts a log line to the UI thread; no view is touched here.
     */
    private void notifyUpdateUI() {
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TLog.d(TAG, "IconDowloaded 下载完成");
            }
        });
    }

    /**
     * get icons path
     *
     * @return
     */
    public ArrayList<String> getIconsPath() {
        TLog.d(TAG, "getIconsPath is call ");
        ArrayList<String> iconsPaths = new ArrayList<String>();
        if (iconsReultBean.IconsPath != null) {
            if (iconsReultBean.IconsPath.size() > 0) {
                iconsPaths = new ArrayList<String>();
                for (int i = 0; i < iconsReultBean.IconsPath.size(); i++) {
                    String path = iconsReultBean.IconsPath.get(i);
                    if (!TextUtils.isEmpty(path)) {
                        if (mLoadType == LOAD_LOCAL) {
                            iconsPaths.add(path);
                        } else if (new File(path).exists()) {
                            iconsPaths.add(path);
                        }
                    }
                }
            }
        }
        TLog.i(TAG, "IconsPaths:" + iconsPaths);
        return iconsPaths;
    }

    /**
     * get  button image path
     *
     * @return
     */
    public String getButtonImagePath() {
        String path = iconsReultBean.buttonImagePath;
        TLog.d(TAG, "getButtonImagePath is called , value: " + path);
        if (!TextUtils.isEmpty(path)) {
            if (mLoadType == LOAD_LOCAL) {
                return path;
            } else if (new File(path).exists()) {
                return path;
            }
        }
        return "";
    }

    @Deprecated
    public String getDefaultAppIconPath() {

        String path = iconsReultBean.defaultAppIconPath;
        TLog.d(TAG, "getDefaultAppIconPath is called , value: " + path);
        if (!TextUtils.isEmpty(path)) {
            if (mLoadType == LOAD_LOCAL) {
                return path;
            } else if (new File(path).exists()) {
                return path;
            }
        }
        return "";
    }

    public UnityMessageListener getUnityMessageListener() {
        return unityMessageListener;
    }

    public void setUnityMessageListener(UnityMessageListener unityMessageListener) {
        this.unityMessageListener = unityMessageListener;
    }

    public String getGameObjName() {
        return gameObjName;
    }

    public void setGameObjName(String gameObjName) {
        this.gameObjName = gameObjName;
    }

    /**
     * Joins the icon paths with commas, so ["a","b"] gives "a,b" and no paths gives "".
     */
    public String getIconsPathForUntiy3D() {
        ArrayList<String> iconsPaths = getIconsPath();
        String pathUntity = "";
        if (iconsPaths != null && !iconsPaths.isEmpty()) {
            for (String path :
                    iconsPaths) {
                pathUntity += path + ",";
            }
            if (pathUntity.endsWith(",")) {
                pathUntity = pathUntity.substring(0, pathUntity.lastIndexOf(","));
            }
        }
        return pathUntity;
    }

    /**
     * 获取圆角
     *
     * @param bitmap
     * @return
     */
    public Bitmap getRoundRectBitmap(Bitmap bitmap, int radius) {
        try {
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF rectF = new RectF(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(Color.BLACK);
            canvas.drawRoundRect(rectF, radius, radius, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), rect, paint);
            return output;
        } catch (Exception e) {
            e.printStackTrace();
            return bitmap;
        }
    }

    public static final String TYPE_BMP = "bmp";//bmp/dib

    public static final String TYPE_PNG = "png";//PNG（LZ77派生算法）

    public static final String TYPE_JPG = "jpg";//jpg

    public static final String TYPE_GIF = "gif";//GIF (LZW (GIF)算法)

    public static final String TYPE_UNKNOWN = "unknown";

    /**
     * to judge type wtih byte *
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder();
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * to judge picture type <br>
     * 根据16进制文件头判断
     *
     * @param fileInputStream
     * @return
     */
    public static String getPicType(FileInputStream fileInputStream) {
        String picType = "unknown";
        byte[] header = new byte[4];
        try {
            fileInputStream.read(header, 0, header.length);
            String headerHex = bytesToHexString(header).toUpperCase();
            if (headerHex.contains("FFD8FF")) {
                picType = TYPE_JPG;
            } else if (headerHex.contains("89504E47")) {
                picType = TYPE_PNG;
            } else if (headerHex.contains("47494638")) {
                picType = TYPE_GIF;
            } else if (headerHex.contains("424D")) {
                picType = TYPE_BMP;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return picType;
    }

    /**
     * 判断图片是否是给的路径的图片..
     *
     * @param apsolutePath
     * @return
     */
    public static boolean isPicFormatRight(String apsolutePath) {
        FileInputStream fis;
        try {
            fis = new FileInputStream(new File(apsolutePath));
            String picType = getPicType(fis);
            if (picType == null || picType.equals(TYPE_UNKNOWN)) {
                return false;
            }
            return apsolutePath.endsWith(picType) || (TYPE_JPG.equals(picType) && apsolutePath.endsWith(".jpeg"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void destroy() {
        instance = null;
    }

    @Override
    public synchronized void onSuccess(String where, int index, File file) {
        String path = file.getAbsolutePath();
        if (where.equals(TAG_BTN_IMG)) {
            iconsReultBean.buttonImagePath = path;
        }
        if (where.equals(TAG_DEFAULT_APP_ICON)) {
            iconsReultBean.defaultAppIconPath = path;
        }
        if (where.equals(TAG_SECONDARY_BTN_IMG)) {
            iconsReultBean.smallButtonImagePath = path;
        }
        if (where.equals(TAG_APP)) {
            if (iconsReultBean.IconsPath == null) {
                iconsReultBean.IconsPath = new ConcurrentHashMap<>();
            }
            iconsReultBean.IconsPath.put(index, path);
        }
        // Runs on the callback that completes the set, which may be the button or any icon. The
        // serialized config is only logged here.
        if (isFinishedIconDownload()) {
            notifyUpdateUI();
            Gson gson = new GsonBuilder().create();
            String json = gson.toJson(mIconsBean);
            TLog.i(TAG, "UPDATE LAST JSON = " + json);
            if (getIconsBannerListener() != null) {
                getIconsBannerListener().onAdsLoaded();
            }
        }
    }

    @Override
    public void onFail(Exception e) {
        if (getIconsBannerListener() != null) {
            getIconsBannerListener().onAdsLoadFailed(e.getMessage());
        }
    }

    /**
     * Non-zero only while exceptionNotify is parsing.
     */
    private int mExceptionIndex = 0;

    /**
     * The counter returns to zero when parsing ends. It therefore blocks only a nested call made
     * during parseWithLocal, and each separate call parses the stored value again.
     */
    private void exceptionNotify() {
        synchronized (this) {//第一次进要解析，保证只执行一次
            if (mExceptionIndex == 0) {
                mExceptionIndex++;
                String value = BaseInternalManager.getLocalValueFromFile("custom_icon_banner");
                parseWithLocal(value);
                mExceptionIndex--;
            }
        }
    }

    public static void destory() {
        instance = null;
    }

    /**
     * Implemented by callers to learn when every image path is ready, or why a load failed.
     */
    public interface IconsBannerListener {

        void onAdsLoaded();

        void onAdsLoadFailed(String errorMessage);
    }
}
