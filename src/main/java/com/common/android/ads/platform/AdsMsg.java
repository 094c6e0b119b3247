/*
 * Holds the event names and parameter keys used for ad analytics, and sends ad events to
 * AnalyticsCenter. Every send goes through the static switch bAdsEvent, which starts false, so
 * nothing is sent until enableAdsEvent is called. The count-based helpers keep a running total per
 * ad id in concurrent maps and attach it with the milliseconds since BaseApplication.appStartTime.
 * In debug builds where Utils reports event toasts as disabled, the Bundle-based sends are logged
 * through TLog and dropped instead of being sent.
 */
package com.common.android.ads.platform;

import android.os.Bundle;
import android.text.TextUtils;

import com.common.android.analyticscenter.AnalyticsCenter;
import com.common.android.base.application.BaseApplication;
import com.common.android.utils.AppUtils;
import com.common.android.utils.TLog;
import com.common.android.utils.Utils;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AdsMsg {

    public final static String AD_ID_KEY = "ads_id";
    public final static String AD_EVENT_PLACEMENT = "ads_placement";
    public final static String ADS_NUMBER = "ads_number";
    /**
     * These suffixes are appended straight onto adsType with no separator, so adsType "banner_"
     * with AD_EVENT_REQUEST gives "banner_ads_request", while "banner" gives "bannerads_request".
     */
    public final static String AD_EVENT_REQUEST = "ads_request";
    public final static String ADS_SHOWED_TIMES = "ads_showed_times";
    public final static String AD_EVENT_LOADED = "ads_loaded";
    public final static String AD_EVENT_LOAD_FAILED = "ads_loaded_failed";
    public final static String AD_EVENT_SHOW_FAILED = "ads_show_failed";
    public final static String AD_EVENT_CLICKED = "ads_clicked";
    public final static String AD_EVENT_CLOSED = "ads_closed";
    public final static String AD_EVENT_SHOWED = "ads_showed";
    public final static String TIME_INTERVAL = "time_interval";

    public final static String BACK_TO_APP_AD_EVENT = "back_to_game_after_ads_out_app";
    public final static String AD_EVENT_SHOW_TIMEOUT = "ads_show_timeout";
    /**
     * Has the same text as AD_EVENT_CLOSED, just as AD_LOG_FROM_CLICKED matches AD_EVENT_CLICKED,
     * so values from the two groups cannot be told apart.
     */
    public final static String AD_LOG_FROM_CLOSE = "ads_closed";
    public final static String AD_LOG_FROM_CLICKED = "ads_clicked";
    public final static String AD_LOG_FROM_OPEN = "ads_opened";
    /**
     * A format template whose %d takes the seconds: String.format with 12 gives "ads_showed_12s",
     * while AD_LOG_FROM_SHOW15 is the fixed 15-second text.
     */
    public final static String AD_LOG_FROM_SHOW12 = "ads_showed_%ds";
    public final static String AD_LOG_FROM_SHOW15 = "ads_showed_15s";
    public final static String AD_LOG_TAG_BANNER = "BannerLog";
    public final static String AD_LOG_TAG_RECT = "RectLog";
    public final static String AD_LOG_TAG_INTERSTITIAL = "InterstitialLog";
    public final static String AD_LOG_TAG_REWARDED = "RewardedLog";
    public final static String AD_LOG_TAG_HOUSE_INTERSTITIAL = "HouseLog";
    public final static String AD_LOG_FROM_QUEUE = "queue_";
    public final static String AD_LOG_FROM_INIT = "initiate";
    public final static String AD_LOG_FROM_RECOVERY = "recovery";
    public final static String AD_LOG_FROM_RESUME = "resume";
    public final static String AD_SHOW_FAILED_REASON_LOAD_FAILED = "loaded_failed";
    public final static String AD_SHOW_FAILED_REASON_MULTIPLE_CALL = "multiple_call_in_short_time";
    public final static String AD_SHOW_FAILED_REASON_EXIST = "show_exist";
    public final static String AD_SHOW_FAILED_REASON_SHOW_ERR = "render_error";

    /**
     * Running totals keyed by ad id for loaded, load-failed and request events. Nothing in this
     * class clears them, so totals grow for the life of the process. ConcurrentHashMap rejects
     * null keys, so a null adId throws NullPointerException in the helpers that use these maps.
     */
    public static ConcurrentHashMap<String, Integer> LOADED_EVENT_COUNT_MAP = new ConcurrentHashMap<String, Integer>();
    public static ConcurrentHashMap<String, Integer> LOAD_FAILED_EVENT_COUNT_MAP = new ConcurrentHashMap<String, Integer>();
    public static ConcurrentHashMap<String, Integer> REQUEST_EVENT_COUNT_MAP = new ConcurrentHashMap<String, Integer>();

    public final static String AD_REWARDED = "ad_rewarded";

    /**
     * Plain static ints with no synchronization or volatile; this class only declares them, so any
     * concurrent writers must coordinate on their own.
     */
    public static int INTERSTITIAL_AD_SHOWED_COUNT = 0;
    public static int CROSS_AD_SHOWED_COUNT = 0;
    public static int REWARD_AD_SHOWED_COUNT = 0;
    public static int CALL_SHOW_INTERSTITIAL_COUNT = 0;
    public static int CALL_SHOW_REWARD_COUNT = 0;

    //失败原因
    public final static String KEY_FAILD_REASON = "failed_reason";
    //下载耗时
    public final static String KEY_DOWNLOAD_TIME = "download_time";
    //图片名称
    public final static String KEY_IMAGE_NAME = "image_name";
    //视频名称
    public final static String KEY_VIDEO_NAME = "video_name";

    public final static String KEY_VIEW_TIME = "view_time";

    public final static String IS_NEW_CREATIVE_KEY = "is_new_creative";

    //1. 下载出错；
    public static final String FAILD_REASON_1 = "download_failed";
    //2. 首次请求资源失败；
    public static final String FAILD_REASON_2 = "request_failed";
    //3. 其他；
    public static final String VIDEO_FAILD_REASON_3 = "others";

    // ----------------Image Ads----------------
    public final static String AD_EVENT_IMAGE_REQUEST = "image_request";
    public final static String AD_EVENT_IMAGE_LOADED = "image_loaded";
    public final static String AD_EVENT_IMAGE_LOAD_FAILED = "image_load_failed";
    public final static String AD_EVENT_IMAGE_SHOWED = "image_showed";
    public final static String AD_EVENT_IMAGE_CLOSED = "image_closed";
    public final static String AD_EVENT_IMAGE_CLICKED = "image_clicked";
    public final static String AD_EVENT_IMAGE_DOWNLOAD_START = "image_download_start";
    public final static String AD_EVENT_IMAGE_DOWNLOAD_SUCCESS = "image_download_success";

    // ----------------RC----------------
    public final static String RC_EVENT_COMPLETE = "rc_complete";
    public final static String RC_EVENT_TIMEOUT = "rc_timeout";
    public final static String RC_PARAM_START_TIME = "start_time";
    public final static String RC_PARAM_END_TIME = "end_time";

    // ----------------Moki Vial Ads----------------
    public final static String SUB_APP_ID_KEY = "subapp_id";
    public final static String AD_EVENT_MK_VITIAL_SHOWED = "vitial_show";
    public final static String AD_EVENT_MK_VITIAL_CREATIVE_NAME = "creative_name";
    // ----------------Moki Vial Image Ads----------------
    public final static String AD_EVENT_MK_VITIAL_IMAGE_REQUEST = "moki_vitial_image_request";
    public final static String AD_EVENT_MK_VITIAL_IMAGE_LOADED = "moki_vitial_image_loaded";
    public final static String AD_EVENT_MK_VITIAL_IMAGE_LOAD_FAILED = "moki_vitial_image_load_failed";
    public final static String AD_EVENT_MK_VITIAL_IMAGE_SHOWED = "moki_vitial_image_showed";
    public final static String AD_EVENT_MK_VITIAL_IMAGE_CLOSED = "moki_vitial_image_closed";
    public final static String AD_EVENT_MK_VITIAL_IMAGE_CLICKED = "moki_vitial_image_clicked";
    public final static String AD_EVENT_MK_VITIAL_IMAGE_DOWNLOAD_START = "moki_vitial_image_download_start";
    public final static String AD_EVENT_MK_VITIAL_IMAGE_DOWNLOAD_SUCCESS = "moki_vitial_image_download_success";

    // ----------------Moki Vial Video Ads----------------
    public final static String AD_EVENT_MK_VITIAL_VIDEO_REQUEST = "moki_vitial_video_request";
    public final static String AD_EVENT_MK_VITIAL_VIDEO_LOADED = "moki_vitial_video_loaded";
    public final static String AD_EVENT_MK_VITIAL_VIDEO_LOAD_FAILED = "moki_vitial_video_load_failed";
    public final static String AD_EVENT_MK_VITIAL_VIDEO_SHOWED = "moki_vitial_video_showed";
    public final static String AD_EVENT_MK_VITIAL_VIDEO_CLOSED = "moki_vitial_video_closed";
    public final static String AD_EVENT_MK_VITIAL_VIDEO_CLICKED = "moki_vitial_video_clicked";
    public final static String AD_EVENT_MK_VITIAL_VIDEO_DOWNLOAD_START = "moki_vitial_video_download_start";
    public final static String AD_EVENT_MK_VITIAL_VIDEO_DOWNLOAD_SUCCESS = "moki_vitial_video_download_success";

    // ----------------Moki Banner Ads 统一事件----------------
    public final static String AD_EVENT_MK_BANNER_GIF_REQUEST = "moki_banner_gif_request";
    public final static String AD_EVENT_MK_BANNER_GIF_LOADED = "moki_banner_gif_loaded";
    public final static String AD_EVENT_MK_BANNER_GIF_LOAD_FAILED = "moki_banner_gif_load_failed";
    public final static String AD_EVENT_MK_BANNER_GIF_SHOWED = "moki_banner_gif_showed";
    public final static String AD_EVENT_MK_BANNER_GIF_CLICKED = "moki_banner_gif_clicked";
    public final static String AD_EVENT_MK_BANNER_GIF_DOWNLOAD_START = "moki_banner_gif_download_start";
    public final static String AD_EVENT_MK_BANNER_GIF_DOWNLOAD_SUCCESS = "moki_banner_gif_download_success";

    public final static String AD_EVENT_MK_BANNER_IMG_REQUEST = "moki_banner_image_request";
    public final static String AD_EVENT_MK_BANNER_IMG_LOADED = "moki_banner_image_loaded";
    public final static String AD_EVENT_MK_BANNER_IMG_LOAD_FAILED = "moki_banner_image_load_failed";
    public final static String AD_EVENT_MK_BANNER_IMG_SHOWED = "moki_banner_image_showed";
    public final static String AD_EVENT_MK_BANNER_IMG_CLICKED = "moki_banner_image_clicked";
    public final static String AD_EVENT_MK_BANNER_IMG_DOWNLOAD_START = "moki_banner_image_download_start";
    public final static String AD_EVENT_MK_BANNER_IMG_DOWNLOAD_SUCCESS = "moki_banner_image_download_success";

    /**
     * Turns off every send in this class; the per-id counters below still advance, because they
     * increment before the send checks the flag.
     */
    public static void disableAdsEvent() {
        bAdsEvent = false;
    }

    public static void enableAdsEvent() {
        bAdsEvent = true;
    }

    /**
     * Passes a tag rather than a Bundle and skips the debug-mode suppression that the Bundle-based
     * variants apply.
     */
    public static void sendAdsEvent(String eventName, String adsTag) {
        if (!bAdsEvent) return;

        AnalyticsCenter.getInstace().sendAdsEvents(eventName, adsTag);
    }

    public static void sendAdsEventWithIdAndExtra(String eventName, String adId, Bundle extras) {
        if (!bAdsEvent) return;
        // In a debug build with event toasts disabled, the event is only logged with its extras
        // (or "null") and never reaches AnalyticsCenter.
        if (AppUtils.isDebug() && Utils.isDisableAdsEventToastInDebugMode()) {
            String log = "eventName = " + eventName + ", data:" + (extras == null ? "null" : extras);
            TLog.i("TAG", "AdsEventToast Disabled: " + log);
            return;
        }
        AnalyticsCenter.getInstace().sendAdsEventsWithExtra(eventName, adId, extras);
    }


    /**
     * Sink for every helper below: after the enable flag and the debug check, the name and Bundle
     * go to AnalyticsCenter.sendEvent2Firebase.
     */
    public static void sendAdsEventWithExtra(String eventName, Bundle extras) {
        if (!bAdsEvent) return;
        if (AppUtils.isDebug() && Utils.isDisableAdsEventToastInDebugMode()) {
            String log = "eventName = " + eventName + ", data:" + (extras == null ? "null" : extras);
            TLog.i("TAG", "AdsEventToast Disabled: " + log);
            return;
        }
        AnalyticsCenter.getInstace().sendEvent2Firebase(eventName, extras);
    }


    /***
     * 公用事件上传
     */
    public static void sendAdsShowStatusEvent(String eventName, String failReason, int adsNumber) {
        Bundle extras = new Bundle();
        // A null or empty reason leaves the failed_reason key out of the Bundle entirely rather
        // than sending an empty value.
        if (!TextUtils.isEmpty(failReason)) {
            extras.putString(KEY_FAILD_REASON, failReason);
        }
        extras.putInt(ADS_NUMBER, adsNumber);
        extras.putLong(TIME_INTERVAL, getTimeIntervalFromAppStart());
        sendAdsEventWithExtra(eventName, extras);
    }


    /**
     * Same payload as sendAdsShowStatusEvent plus the ad id and caller-supplied string pairs.
     */
    public static void sendAdsShowStatusEventWithExtra(String eventName, String failReason, int adsNumber, String adId, HashMap<String, String> extraMap) {
        Bundle extras = new Bundle();
        if (!TextUtils.isEmpty(failReason)) {
            extras.putString(KEY_FAILD_REASON, failReason);
        }
        extras.putInt(ADS_NUMBER, adsNumber);
        extras.putString(AD_ID_KEY, adId);
        extras.putLong(TIME_INTERVAL, getTimeIntervalFromAppStart());
        // Extra pairs are written after the standard keys, so an extraMap key of "ads_number",
        // "ads_id" or "time_interval" overwrites the standard value (as a String, replacing the
        // int or long).
        if (extraMap != null && !extraMap.isEmpty()) {
            Set<String> keys = extraMap.keySet();
            for (String k : keys) {
                extras.putString(k, extraMap.get(k));
            }
        }

        sendAdsEventWithExtra(eventName, extras);
    }

    /***
     * 统计add 投放次数
     */
    public static void sendAdPlacementEvent(String adsType, int placementCount) {
        // Unlike the counting helpers, the caller supplies the number, and the name takes an
        // explicit "_": adsType "banner" gives event "banner_ads_placement".
        Bundle extras = new Bundle();
        extras.putInt(ADS_NUMBER, placementCount);
        extras.putLong(TIME_INTERVAL, getTimeIntervalFromAppStart());
        sendAdsEventWithExtra(adsType + "_" + AD_EVENT_PLACEMENT, extras);
    }

    /***
     * 统计广告加载成功次数
     */
    public static synchronized void sendAdLoadedEvent(String adsType, String adId) {
        Bundle extras = new Bundle();
        // All three counting methods are static synchronized and so share the AdsMsg class lock,
        // making each read-increment-write atomic with respect to the others. Example: the first
        // call for id "a" finds no entry, so it counts 0 + 1 and reports ads_number 1; the next
        // call reports 2.
        int count = LOADED_EVENT_COUNT_MAP.get(adId) == null ? 0 : LOADED_EVENT_COUNT_MAP.get(adId);
        count++;
        LOADED_EVENT_COUNT_MAP.put(adId, count);
        extras.putInt(ADS_NUMBER, count);
        extras.putString(AD_ID_KEY, adId);
        extras.putLong(TIME_INTERVAL, getTimeIntervalFromAppStart());
        sendAdsEventWithExtra(adsType + AD_EVENT_LOADED, extras);
    }

    /***
     * 统计广告加载失败事件
     */
    public static synchronized void sendAdLoadFailedEvent(String adsType, String adId, Bundle extras) {
        // Uses and mutates the caller's Bundle, so extras must be non-null; unlike the loaded and
        // request helpers, no ads_id is added here, so the caller must put it in if it is wanted.
        int count = LOAD_FAILED_EVENT_COUNT_MAP.get(adId) == null ? 0 : LOAD_FAILED_EVENT_COUNT_MAP.get(adId);
        count++;
        LOAD_FAILED_EVENT_COUNT_MAP.put(adId, count);
        extras.putInt(ADS_NUMBER, count);
        extras.putLong(TIME_INTERVAL, getTimeIntervalFromAppStart());
        sendAdsEventWithExtra(adsType + AD_EVENT_LOAD_FAILED, extras);
    }


    /***
     * 统计广告请求次数
     */
    public static synchronized void sendAdRequestEvent(String adsType, String adId) {
        Bundle extras = new Bundle();
        // Same per-id counting as sendAdLoadedEvent, but on the request map, so request and loaded
        // totals for one id advance independently.
        int count = REQUEST_EVENT_COUNT_MAP.get(adId) == null ? 0 : REQUEST_EVENT_COUNT_MAP.get(adId);
        count++;
        REQUEST_EVENT_COUNT_MAP.put(adId, count);
        extras.putInt(ADS_NUMBER, count);
        extras.putString(AD_ID_KEY, adId);
        extras.putLong(TIME_INTERVAL, getTimeIntervalFromAppStart());
        sendAdsEventWithExtra(adsType + AD_EVENT_REQUEST, extras);
    }


    /**
     * Wall-clock difference in milliseconds: with appStartTime 1000 and a current time of 4500,
     * the result is 3500. Because it uses currentTimeMillis, a change to the device clock shifts
     * the value and can make it negative.
     */
    public static long getTimeIntervalFromAppStart() {
        return System.currentTimeMillis() - BaseApplication.appStartTime;
    }


    /**
     * Defaults to false, so events are dropped until enableAdsEvent runs.
     */
    private static boolean bAdsEvent = false;
}
