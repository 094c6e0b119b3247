/*
 * Describes one promotion loaded from JSON through Gson field names, together with local counters
 * and flags that decide whether it can be picked, shown or dropped. The type field, compared in
 * lowercase against the three flags, chooses which downloaded files must exist under
 * BaseInternalManager.APP_FILES_DIR. Each file is found by the MD5 of its download URL plus the
 * URL's extension, and a positive lookup is cached per instance. isAvailableForShow needs those
 * files, isAvailableForPick does not, and isConsumed combines show state, install state and
 * download retries. getCalculatedUniqueKey hashes the loaded fields once and memoizes the result.
 */
package com.common.android.ads.platform.multiple.videonative;

import android.text.TextUtils;

import com.common.android.base.BaseInternalManager;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MD5Util;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.UUID;

public class DfpCustomPromo {

    /**
     * These values are compared with Type.toLowerCase(), so a JSON type of "Banner" or "BANNER"
     * still matches FLAG_BANNER.
     */
    public static String FLAG_BANNER = "banner",
            FLAG_SCROLLING_BANNER = "banner2",
            FLAG_VITIAL = "vitial";

    /**
     * 广告展示的顺序
     */
    @SerializedName("rank")
    private int Rank = 0;

    /**
     * 广告的总展示次数
     */
    @SerializedName("frequency")
    private int Frequency = 0;

    /**
     * Part of the calculated unique key, but isEquals does not compare it.
     */
    @SerializedName("store_id")
    private String bundleId = "";

    @SerializedName("app_name")
    private String appName = "";

    @SerializedName("icon_download_url")
    private String iconDownloadUrl = "";

    @SerializedName("video_download_url")
    private String videoDownloadUrl = "";

    @SerializedName("image_download_url")
    private String imageDownloadUrl = "";

    @SerializedName("gif_download_url")
    private String gifDownloadUrl = "";

    @SerializedName("video_click_url")
    private String videoClickUrl = "";

    @SerializedName("image_click_url")
    private String imageClickUrl = "";

    @SerializedName("gif_click_url")
    private String gifClickUrl = "";

    /**
     * 类型，vitial代表插屏，banner代表横幅
     */
    @SerializedName("type")
    private String Type = "";

    /**
     * 私有，避免外部直接访问，必须经过getCalculatedUniqueKey访问哦
     */
    private String uniqueKey = null;

    /**
     * Counts shows recorded through updateShowedCounter and is compared against Frequency unless
     * Frequency is 9999.
     */
    private int mShowedCounter = 0;

    /**
     * Raised by updateDownloadFailedCounter, and canRetryDownload compares it against RETRY_TIMES.
     */
    private int downloadFailedCounter = 0;

    private static int RETRY_TIMES = 3;

    private boolean bAppInstalled = false;
    private boolean bAssetsLoaded = false;

    /**
     * A random value generated per instance, so two promos parsed from identical JSON still have
     * different uuids, unlike getCalculatedUniqueKey.
     */
    private String uuid = UUID.randomUUID().toString();

    public String getUuid() {
        return uuid;
    }

    public int getRank() {
        return Rank;
    }

    public void setRank(int rank) {
        Rank = rank;
    }

    public int getFrequency() {
        return Frequency;
    }

    public void setFrequency(int frequency) {
        Frequency = frequency;
    }

    public String getBundleId() {
        return bundleId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public String getVideoDownloadUrl() {
        return videoDownloadUrl;
    }

    public void setVideoDownloadUrl(String videoDownloadUrl) {
        this.videoDownloadUrl = videoDownloadUrl;
    }

    public String getImageDownloadUrl() {
        return imageDownloadUrl;
    }

    public void setImageDownloadUrl(String imageDownloadUrl) {
        this.imageDownloadUrl = imageDownloadUrl;
    }

    public String getGifDownloadUrl() {
        return gifDownloadUrl;
    }

    public void setGifDownloadUrl(String gifDownloadUrl) {
        this.gifDownloadUrl = gifDownloadUrl;
    }

    public String getVideoClickUrl() {
        return videoClickUrl;
    }

    public void setVideoClickUrl(String videoClickUrl) {
        this.videoClickUrl = videoClickUrl;
    }

    public String getImageClickUrl() {
        return imageClickUrl;
    }

    public void setImageClickUrl(String imageClickUrl) {
        this.imageClickUrl = imageClickUrl;
    }

    public String getGifClickUrl() {
        return gifClickUrl;
    }

    public void setGifClickUrl(String gifClickUrl) {
        this.gifClickUrl = gifClickUrl;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        this.Type = type;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getIconDownloadUrl() {
        return iconDownloadUrl;
    }

    public void setIconDownloadUrl(String iconDownloadUrl) {
        this.iconDownloadUrl = iconDownloadUrl;
    }

    public int getShowedCounter() {
        return mShowedCounter;
    }

    public void updateShowedCounter() {
        mShowedCounter++;
    }

    /**
     * Worked example: with Frequency 2, files present and the app not installed, after two shows
     * isAvailableForShow fails on 2 < 2, so the promo is consumed. An installed app or exhausted
     * retries make it consumed even with zero shows.
     */
    public boolean isConsumed() {
        return (mShowedCounter > 0 && (!isAvailableForShow())) || isAppInstalled() || (!canRetryDownload());
    }

    public int getDownloadFailedCounter() {
        return this.downloadFailedCounter;
    }

    public void updateDownloadFailedCounter() {
        this.downloadFailedCounter += 1;
    }

    /**
     * Uses <=, so with RETRY_TIMES 3 the counter values 0 through 3 allow a retry and the fourth
     * failure returns false.
     */
    public boolean canRetryDownload() {
        return getDownloadFailedCounter() <= RETRY_TIMES;
    }

    public boolean isAppInstalled() {
        return bAppInstalled;
    }

    public void setAppInstalled(boolean bAppInstalled) {
        this.bAppInstalled = bAppInstalled;
    }

    public boolean isAssetsLoaded() {
        return bAssetsLoaded;
    }

    public void setAssetsLoaded(boolean bAssetsLoaded) {
        this.bAssetsLoaded = bAssetsLoaded;
    }

    /**
     * A frequency of exactly 9999 removes the show-count limit in isAvailableForShow and
     * isAvailableForPick.
     */
    private boolean isUnLimitedFrequency() {
        return (getFrequency() == 9999);
    }

    /**
     * 素材已经下载好，展示次数小于总展示次数（不限次数时不判断），且应用未安装
     */
    public boolean isAvailableForShow() {
        // Checks the files first, so a promo whose assets are not yet downloaded is never shown,
        // even with unlimited frequency.
        return isUnLimitedFrequency() ?
                (checkAdFilesAvailable() && (!isAppInstalled())) : ((checkAdFilesAvailable()) && (mShowedCounter < getFrequency() && (!isAppInstalled())));
    }

    /**
     * 普通可挑选的概念
     */
    public boolean isAvailableForPick() {
        // Unlike isAvailableForShow, this ignores whether files exist and instead requires
        // download retries to remain, so a promo can be picked before its assets are downloaded.
        return isUnLimitedFrequency() ?
                ((!isAppInstalled()) && canRetryDownload()) : (mShowedCounter < getFrequency() && (!isAppInstalled()) && canRetryDownload());
    }

    /**
     * Delegates to the GIF check, so the scrolling banner's image is the file from gifDownloadUrl.
     */
    public boolean isBannerImageAvailable() {
        return isBannerGifAvailable();
    }

    /**
     * Caches only a positive result: once true it is never checked again, and while false the file
     * is checked again on each call.
     */
    boolean bBannerIconExisted = false;

    /**
     * 素材文件名为下载地址的MD5值加扩展名，存放在APP_FILES_DIR目录下
     */
    public boolean isBannerIconAvailable() {
        // With no application context the method returns false without touching the cache.
        if (CustomActivityManager.getInstance().getApplicationContext() == null)
            return false;
        // For a type other than banner2 the file is not checked and the cached flag is returned,
        // which stays false unless an earlier call set it.
        if (!TextUtils.isEmpty(Type)) {
            if (Type.toLowerCase().equals(FLAG_SCROLLING_BANNER)) {
                if (!bBannerIconExisted) {
                    // The path is APP_FILES_DIR, a separator, then the MD5 of the icon URL plus
                    // the extension taken from that URL.
                    String filename = MD5Util.getValueEncodeByMD5(getIconDownloadUrl()) + AppUtils.getFileExtFromUrl(getIconDownloadUrl());
                    String filePath = BaseInternalManager.APP_FILES_DIR.getAbsolutePath() + File.separator + filename;
                    bBannerIconExisted = (new File(filePath)).exists();
                }
                return bBannerIconExisted;
            }
        }
        return bBannerIconExisted;
    }

    boolean bBannerGifExisted = false;

    /**
     * Applies to both banner and banner2, because the scrolling banner also needs this GIF file.
     */
    public boolean isBannerGifAvailable() {
        if (CustomActivityManager.getInstance().getApplicationContext() == null)
            return false;
        if (!TextUtils.isEmpty(Type)) {
            if (Type.toLowerCase().equals(FLAG_BANNER) || Type.toLowerCase().equals(FLAG_SCROLLING_BANNER)) {
                if (!bBannerGifExisted) {
                    String filename = MD5Util.getValueEncodeByMD5(getGifDownloadUrl()) + AppUtils.getFileExtFromUrl(getGifDownloadUrl());
                    String filePath = BaseInternalManager.APP_FILES_DIR.getAbsolutePath() + File.separator + filename;
                    bBannerGifExisted = (new File(filePath)).exists();
                }
                return bBannerGifExisted;
            }
        }
        return bBannerGifExisted;
    }

    boolean bVitialImageExisted = false;

    /**
     * Checks the file named from imageDownloadUrl and only for the vitial type, caching a found
     * file as the icon check does.
     */
    public boolean isVitialImageAvailable() {
        if (CustomActivityManager.getInstance().getApplicationContext() == null)
            return false;
        if (!TextUtils.isEmpty(Type)) {
            if (Type.toLowerCase().equals(FLAG_VITIAL)) {
                if (!bVitialImageExisted) {
                    String filename = MD5Util.getValueEncodeByMD5(getImageDownloadUrl()) + AppUtils.getFileExtFromUrl(getImageDownloadUrl());
                    String filePath = BaseInternalManager.APP_FILES_DIR.getAbsolutePath() + File.separator + filename;
                    bVitialImageExisted = (new File(filePath)).exists();
                }
                return bVitialImageExisted;
            }
        }
        return bVitialImageExisted;
    }

    boolean bVitialVideoExisted = false;

    /**
     * The same lookup as the image check, but for the file named from videoDownloadUrl, and again
     * only for the vitial type.
     */
    public boolean isVitialVideoAvailable() {
        if (CustomActivityManager.getInstance().getApplicationContext() == null)
            return false;
        if (!TextUtils.isEmpty(Type)) {
            if (Type.toLowerCase().equals(FLAG_VITIAL)) {
                if(!bVitialVideoExisted){
                    String filename = MD5Util.getValueEncodeByMD5(getVideoDownloadUrl()) + AppUtils.getFileExtFromUrl(getVideoDownloadUrl());
                    String filePath = BaseInternalManager.APP_FILES_DIR.getAbsolutePath() + File.separator + filename;
                    bVitialVideoExisted = (new File(filePath)).exists();
                }
                return bVitialVideoExisted;
            }
        }
        return bVitialVideoExisted;
    }

    /**
     * An interstitial needs either its image or its video, a scrolling banner needs both icon and
     * GIF, a plain banner needs only the GIF, and any other type returns false.
     */
    public boolean checkAdFilesAvailable() {
        if (TextUtils.isEmpty(Type))
            return false;
        if (CustomActivityManager.getInstance().getApplicationContext() == null)
            return false;
        if (Type.toLowerCase().equals(FLAG_BANNER)) {
            return isBannerGifAvailable();
        } else if (Type.toLowerCase().equals(FLAG_VITIAL)) {
            return isVitialImageAvailable() || isVitialVideoAvailable();
        } else if (Type.toLowerCase().equals(FLAG_SCROLLING_BANNER)) {
            //滚动banner需要icon和banner图都已下载
            return isBannerIconAvailable() && isBannerImageAvailable();
        }
        return false;
    }

    /**
     * Compares rank, frequency, the six download and click URLs and the two flags. It ignores
     * bundleId, appName, iconDownloadUrl, Type and the counters, so promos that differ only in
     * those count as equal.
     */
    public boolean isEquals(DfpCustomPromo obj) {
        if (obj == null) return false;
        boolean bIsEquals = (this.Rank == obj.getRank()) &&
                (this.Frequency == obj.getFrequency()) &&
                (this.videoDownloadUrl.equals(obj.getVideoDownloadUrl())) &&
                (this.videoClickUrl.equals(obj.getVideoClickUrl())) &&
                (this.imageDownloadUrl.equals(obj.getImageDownloadUrl())) &&
                (this.imageClickUrl.equals(obj.getImageClickUrl())) &&
                (this.gifDownloadUrl.equals(obj.getGifDownloadUrl())) &&
                (this.gifClickUrl.equals(obj.getGifClickUrl())) &&
                (this.bAppInstalled == obj.isAppInstalled()) &&
                (this.bAssetsLoaded == obj.isAssetsLoaded());
        return bIsEquals;
    }

    /**
     * 由各字段拼接后的MD5值，作为唯一键值使用
     */
    public String getCalculatedUniqueKey() {
        // Computed once on first call: setters called afterwards do not change the key. appName,
        // iconDownloadUrl and Type are not part of it.
        if (uniqueKey == null) {
            uniqueKey = MD5Util.getValueEncodeByMD5(new StringBuffer()
                    .append("bundleId=").append(bundleId).append('\'').append('\n')
                    .append(", Rank=").append(Rank).append('\n')
                    .append(", Frequency=").append(Frequency).append('\n')
                    .append(",videoDownloadUrl=").append(videoDownloadUrl).append('\'').append('\n')
                    .append(",imageDownloadUrl=").append(imageDownloadUrl).append('\'').append('\n')
                    .append(",gifDownloadUrl=").append(gifDownloadUrl).append('\'').append('\n')
                    .append(",videoClickUrl=").append(videoClickUrl).append('\'').append('\n')
                    .append(",imageClickUrl=").append(imageClickUrl).append('\'').append('\n')
                    .append(",gifClickUrl=").append(gifClickUrl).append('\'')
                    .toString());
        }
        return uniqueKey;
    }
}
