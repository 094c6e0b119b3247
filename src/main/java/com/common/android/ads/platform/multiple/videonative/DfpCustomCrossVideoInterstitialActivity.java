/*
 * Shows a full-screen cross-promotion interstitial for one cached ad, playing a locally stored
 * video, showing a locally stored image, or the video followed by the image. onCreate looks up the
 * ad bean by the unique ID from the intent and inflates the layout into the content view. It then
 * hands either a NativeCustomFormatAd or a DfpCustomPromo to one of two parallel
 * attachAdsToCurrentActivity overloads, which wire close buttons, app-store click-through,
 * playback and analytics events. Close buttons appear only after a delay delivered to MyHandler as
 * message 80001, and an ad click finishes the screen through message 80003. The shared fields
 * startTime and resumeCounter feed the view times reported in click and close events, and
 * onDestroy notifies the bean's listener and releases the video, handler and timer.
 */
package com.common.android.ads.platform.multiple.videonative;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.common.android.InternalInterfaceManager;
import com.common.android.R;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.base.AdDFF;
import com.common.android.base.application.BaseApplication;
import com.common.android.beans.CommonKeyBean;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MD5Util;
import com.common.android.utils.TLog;
import com.didiglobal.booster.instrument.ShadowToast;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

import me.drakeet.support.toast.ToastCompat;

/**
 * Expects the intent to carry UNIQUE_ID_KEY, and DfpCustomCrossAdBridge must already hold a bean
 * for that ID, or the activity reports an error and finishes.
 */
public class DfpCustomCrossVideoInterstitialActivity extends AppCompatActivity {

    private static final String TAG = "HouseLog";

    /**
     * The intent value under this key goes into mUniqueID and is the lookup key for the bean; it
     * is not the ad unit ID sent in events.
     */
    public static final String UNIQUE_ID_KEY = "UNIT_ID";
    public static final String AD_EVENT_PREFIX_KEY = "AD_EVENT_PREFIX";
    public static final String AD_PLACEMENT_NUM_KEY = "AD_PLACEMENT_NUM_KEY";
    /**
     * Filled from bean.getAdUnit(), then sent as "ads_id" in every event and used to build the
     * package suffix appended to click URLs.
     */
    private String mAdUnitID = null;
    private String mAdEventPrefix = "";
    private int mAdPlacementNum = 0;

    private DfpCustomCrossBean bean = null;
    /**
     * Set to true once a video or image file path has been handed to the player or image loader.
     */
    private boolean mAdsShowed = false;
    /**
     * Playback position in milliseconds, captured in onPause; it stays -1 until the first pause,
     * and onResume seeks only when the value is above 0.
     */
    private int currentViewTime = -1;
    /**
     * Each replay adds the position reached before seeking back to 0.
     */
    private int totalViewTime = 0;
    /**
     * Wall-clock milliseconds at which the current creative started; while it is 0, both view-time
     * getters return -1.
     */
    private long startTime = 0;
    /**
     * A value of 2 or more makes every reported view time empty; hiding the video container resets
     * it to 0.
     */
    private int resumeCounter = 0;//onResume times

    private String videoName = "";
    private String imageName = "";

    private ImageView videoCloseBtn = null;
    private ImageView imageCloseBtn = null;
    /**
     * Shown or hidden only on the video path, according to the showFakeCloseBtn flag in the common
     * key JSON.
     */
    private ImageView fakeCloseBtn = null;
    /**
     * Created lazily in delayShowCloseBtn; clickAdsCausedClose schedules nothing while it is null,
     * and onDestroy clears its queue and nulls it.
     */
    private MyHandler handler = null;

    /**
     * The activity's android.R.id.content view; its children are replaced by the inflated layout
     * instead of calling setContentView.
     */
    private ViewGroup adViewContainer;
    private FrameLayout tmpAdsContainer;
    private FrameLayout videoAdsContainer;
    private FrameLayout imageAdsContainer;
    private ImageView imageView;
    private TextView label;
    private TextView txtVideoCountDownTimer;
    private TextView txtImgCountDownTimer;
    private VideoView videoview;
    /**
     * Set when an ad click schedules closing; onPause then clears the activity records, and
     * onDestroy reports it to the listener as "clickClose".
     */
    private boolean bDirectlyClose = false;
    /**
     * Set in onPause; the seek-complete listener restarts playback only while this is true, then
     * clears it.
     */
    private boolean isVideoPaused = false;
    /**
     * Decided in attachAdsToCurrentActivity; it chooses whether the video close button switches to
     * the image and which close events are sent.
     */
    private boolean bImageAvailable = false;
    private boolean bVideoAvailable = false;
    /**
     * Only one countdown runs at a time; starting a new one cancels the previous one.
     */
    private CountDownTimer mCountDownTimer;
    private String mUniqueID = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All three extras are read before validation, so a missing prefix is normalised to ""
        // just below.
        mUniqueID = getIntent().getStringExtra(UNIQUE_ID_KEY);
        mAdEventPrefix = getIntent().getStringExtra(AD_EVENT_PREFIX_KEY);
        mAdPlacementNum = getIntent().getIntExtra(AD_PLACEMENT_NUM_KEY, 0);
        if (TextUtils.isEmpty(mAdEventPrefix)) {
            mAdEventPrefix = "";
        }

        // Without an ID no bean can be looked up, so the error path reports "mUnitID_null" and the
        // activity finishes 300 ms later.
        if (TextUtils.isEmpty(mUniqueID)) {
            finishWithError("mUnitID_null");
            return;
        }

        // The bridge is keyed by the unique ID; a null bean ends in the else branch with
        // "NativeBean_null".
        bean = DfpCustomCrossAdBridge.getInstance().getNativeBean(mUniqueID);
        if (bean != null) {
            mAdUnitID = bean.getAdUnit();
            adViewContainer = findViewById(android.R.id.content);
            //初始化布局等参数
            tmpAdsContainer = (FrameLayout) getLayoutInflater().inflate(R.layout.layout_video_native_interstitial, null);
            imageAdsContainer = tmpAdsContainer.findViewById(R.id.staicAdsContainer);
            videoAdsContainer = tmpAdsContainer.findViewById(R.id.videoAdsContainer);
            txtVideoCountDownTimer = tmpAdsContainer.findViewById(R.id.txtVideoCountDownTimer);
            txtImgCountDownTimer = tmpAdsContainer.findViewById(R.id.txtImgCountDownTimer);
            // Clears whatever the content view holds so that the inflated layout is its only
            // child; every later findViewById resolves inside it.
            adViewContainer.removeAllViews();
            adViewContainer.addView(tmpAdsContainer);

            //添加自定义视频广告
            if (bean.getNativeCustomTemplateAd() != null) {
                attachAdsToCurrentActivity(bean.getNativeCustomTemplateAd());
            } else {
                attachAdsToCurrentActivity(bean.getDfpCustomPromo());
            }

            //发送广告展示事件
            sendVitialShowedEvent();

        } else {
            finishWithError("NativeBean_null");//未取到广告数据，结束并做标识记录
        }

    }

    /**
     * Must run after an attach overload, because it reads bVideoAvailable and the creative names
     * set there; if attach bailed out early, both names are still "" and an empty creative_name is
     * sent.
     */
    private void sendVitialShowedEvent() {
        Bundle bundle = new Bundle();
        bundle.putString("ads_id", mAdUnitID);
        if (bVideoAvailable) {
            bundle.putString("creative_name", videoName);
        } else {
            bundle.putString("creative_name", imageName);
        }
        AdsMsg.sendAdsEventWithExtra("vitial_show", bundle);
    }

    /**
     * Reports the reason under "cv_ads_show_exception", then clears the full-screen flag and
     * finishes after 300 ms. The delay is posted to a fresh main-looper Handler, so onDestroy's
     * cleanup of MyHandler does not cancel it. Callers must return right after calling this,
     * because setup would otherwise continue during the delay.
     */
    private void finishWithError(String reason) {
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(reason)) bundle.putString("reason", reason);
        AdsMsg.sendAdsEventWithExtra("cv_ads_show_exception", bundle);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                BaseApplication.isFullScreenAdShowing = false;//广告展示错误时，释放标志位
                finish();
            }
        }, 300);
    }

    /**
     * Marks the close as click-caused, then posts message 80003 after 500 ms so the click event
     * and app-store launch go out before finish. Because attach calls delayShowCloseBtn first, the
     * handler normally exists by the time a click arrives.
     */
    private void clickAdsCausedClose() {
        //为了统计Close页面时，同时Click
        bDirectlyClose = true;
        if (handler != null)
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TLog.d("House", "sned Constants.MSG_VIDEO_ADS_WINDOW_CLOSE");
                    handler.sendEmptyMessage(80003);//close window
                }
            }, 500);
    }

    /**
     * Returns everything after the last "/", query included; for "a/b/ad.mp4?v=2" it gives
     * "ad.mp4?v=2". Without a slash, lastIndexOf gives -1, so the +1 returns the whole string.
     */
    private String getCustomCrossAdFileName(String playUrl) {
        String name = "";
        if (!TextUtils.isEmpty(playUrl)) {
            name = playUrl.substring(playUrl.lastIndexOf("/") + 1);
        }
        TLog.d(TAG, "getCustomCrossAdFileName = " + name);
        return name;
    }

    /**
     * Takes the text from the last dot of the file name, drops anything from "?" onward and
     * lowercases the result; "ad.MP4?v=2" becomes ".mp4". A name with no dot yields "".
     */
    private String getCustomCrossAdFileExt(String playUrl) {
        String ext = "";
        String name = getCustomCrossAdFileName(playUrl);
        if (!TextUtils.isEmpty(name) && name.lastIndexOf(".") >= 0) {
            ext = name.substring(name.lastIndexOf(".")).split("\\?")[0];
        }
        TLog.d(TAG, "getCustomCrossAdFileExt = " + ext);

        return ext.toLowerCase();
    }

    private String getClickTargetUrl(NativeCustomFormatAd nativeAd, int index) {
        String finTargetUrl = null;

        if (nativeAd != null && nativeAd.getText("target_txt") != null) {
            String str = nativeAd.getText("target_txt").toString();

            if (!TextUtils.isEmpty(str)) {

                int marketIndex = str.indexOf("market://");
                if (marketIndex != -1) {
                    String urlStr = str.substring(marketIndex);
                    if (!TextUtils.isEmpty(urlStr)) {
                        String[] targetUrlArr = urlStr.split("\n");

                        if (targetUrlArr.length > 0) {
                            if (index < targetUrlArr.length) {
                                finTargetUrl = targetUrlArr[index];

                                //拼接挂量包名
                                if (!TextUtils.isEmpty(finTargetUrl)) {
                                    TLog.d(TAG, "getClickTargetUrl: by index = " + index + " original url=" + finTargetUrl);
                                    if (!TextUtils.isEmpty(mAdUnitID)) {
                                        // With a limit of 2 the split keeps only the text before
                                        // the first hyphen; for "/123/com.x.y-abc" the head is
                                        // "/123/com.x.y", the slice after the last "/" is
                                        // "com.x.y", and the URL gains "-com.x.y".
                                        String unitIdHead = mAdUnitID.split("-", 2)[0];
                                        if (!TextUtils.isEmpty(unitIdHead)) {
                                            String pkgNameSlice = unitIdHead.substring(unitIdHead.lastIndexOf("/") + 1);
                                            if (!TextUtils.isEmpty(pkgNameSlice)) {
                                                finTargetUrl = finTargetUrl + "-" + pkgNameSlice;
                                            }
                                        }
                                    }
                                }
                                TLog.d(TAG, "getClickTargetUrl: by index = " + index + " url=" + finTargetUrl);
                            }

                        }
                    }
                }

            }
        }
        return finTargetUrl;
    }

    /**
     * The cached file is named as the MD5 of the URL plus its lowercased extension, inside
     * getFilesDir(); the method returns true only if that file already exists. The playback path
     * below is built with the same naming, so the two must stay in step.
     */
    private boolean isVideoAvailable(NativeCustomFormatAd nativeAd) {
        if (nativeAd != null && nativeAd.getText("video_url") != null) {
            String playUrl = nativeAd.getText("video_url").toString();
            if (TextUtils.isEmpty(playUrl))
                return false;

            String fileName = MD5Util.getValueEncodeByMD5(playUrl) + getCustomCrossAdFileExt(playUrl);
            String adsFileLocalPath = getFilesDir().getAbsolutePath() + File.separator + fileName;

            File videoFile = new File(adsFileLocalPath);
            if (videoFile.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same naming rule as the video check, applied to the "image_url" asset; returns false for a
     * missing or empty URL as well as for a file that has not been cached.
     */
    private boolean isImageAvailable(NativeCustomFormatAd nativeAd) {
        if (nativeAd != null && nativeAd.getText("image_url") != null) {
            String playUrl = nativeAd.getText("image_url").toString();
            if (TextUtils.isEmpty(playUrl))
                return false;
            //检查图片是否已缓存到本地
            String fileName = MD5Util.getValueEncodeByMD5(playUrl) + getCustomCrossAdFileExt(playUrl);
            String adsFileLocalPath = getFilesDir().getAbsolutePath() + File.separator + fileName;

            File imageFile = new File(adsFileLocalPath);
            if (imageFile.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses the common key JSON on each call; only a showFakeCloseBtn value equal to "true" in
     * any letter case shows the button, and anything else, including missing config, sets it to
     * GONE.
     */
    private void checkShowFakeCloseBtnOrNot() {
        boolean bShowCloseBtn = false;

        String str = InternalInterfaceManager.getInstance().getCommonKeyValue();
        if (!TextUtils.isEmpty(str)) {
            CommonKeyBean commonKeyBean = AppUtils.fromJson(str, CommonKeyBean.class);
            if (commonKeyBean != null) {
                if (!TextUtils.isEmpty(commonKeyBean.showFakeCloseBtn)) {
                    bShowCloseBtn = "true".equals(commonKeyBean.showFakeCloseBtn.toLowerCase());
                }
            }
        }
        TLog.i(TAG, "show_fake_close_btn = " + bShowCloseBtn);

        if (tmpAdsContainer != null) {
            fakeCloseBtn = tmpAdsContainer.findViewById(R.id.fakeClose);
            fakeCloseBtn.setVisibility(bShowCloseBtn ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Shows a per-second countdown in place of the plain delay, ticking every 50 ms. Flag 4 uses
     * the image label and any other flag uses the video label. When the timer finishes it hides
     * the label and sends the same 80001 message that the non-countdown path posts.
     */
    private void startCountDownTimer(final int adFlag, long millisInFuture) {

        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }

        final TextView countDownLabel = adFlag == 4 ? txtImgCountDownTimer : txtVideoCountDownTimer;

        mCountDownTimer = new CountDownTimer(millisInFuture, 50) {
            //每50ms回调onTick方法
            @Override
            public void onTick(long millisUntilFinished) {
                if (null != countDownLabel) {
                    DecimalFormat decimalFormat = new DecimalFormat("#");
                    // Integer division plus one means the label never reads 0: 4500 ms left shows
                    // 5, 3999 shows 4, and 999 shows 1.
                    long count = millisUntilFinished / 1000 + 1;
                    String countText = decimalFormat.format(count);
                    countDownLabel.setText(countText);
                    if (countDownLabel.getVisibility() == View.GONE) {
                        countDownLabel.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFinish() {
                if (null != countDownLabel) {
                    countDownLabel.setVisibility(View.GONE);
                }
                TLog.d("House", "send MSG_VIDEO_ADS_SHOW_CLOSE");
                // The handler is always created in delayShowCloseBtn before this timer is started,
                // and onDestroy cancels the timer along with the handler.
                Message msg = handler.obtainMessage();
                msg.what = 80001;//show close btn
                msg.obj = adFlag;
                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Works out how long the close button stays hidden: 10000 ms by default, 4500 ms for
     * designed-for-family apps, or the config's videoDelayTime in seconds. It then either posts
     * 80001 after that delay or starts the visible countdown. It is called with flag 3 at the
     * start of both attach overloads, and again with flag 4 for image-only ads.
     */
    private void delayShowCloseBtn(final int adFlag) {
        //默认不显示close按钮，延时后显示出来
        long defaultDelayTime = 10000;

        String str = InternalInterfaceManager.getInstance().getCommonKeyValue();
        if (AdDFF.getInstance().isDesignForFamily()) {
            defaultDelayTime = 4500;
        }

        boolean showCountDownTimer = false;
        // Creating the handler here, at the very start of attach, is what lets the click listeners
        // and the countdown rely on it later.
        if (handler == null)
            handler = new MyHandler(this);

        if (!TextUtils.isEmpty(str)) {
            CommonKeyBean commonKeyBean = AppUtils.fromJson(str, CommonKeyBean.class);
            if (commonKeyBean != null) {
                // A value of "-1" keeps the default. "2.5" becomes 2500 ms, and a value that
                // cannot be parsed is logged and leaves the previous default in place.
                if (!TextUtils.isEmpty(commonKeyBean.videoDelayTime) && !"-1".equals(commonKeyBean.videoDelayTime)) {
                    try {
                        defaultDelayTime = (long) (Float.parseFloat(commonKeyBean.videoDelayTime) * 1000f);
                    } catch (Exception e) {
                        TLog.e(TAG, e.getMessage());
                    }
                    // Catches negative config values; "-2" would give -2000 ms and is replaced
                    // with 4500.
                    if (defaultDelayTime < 0) {
                        defaultDelayTime = 4500;
                    }
                }

                if (!TextUtils.isEmpty(commonKeyBean.showCountDownTimer)) {
                    showCountDownTimer = "true".equalsIgnoreCase(commonKeyBean.showCountDownTimer);
                }
            }
        }

        if (!showCountDownTimer) {
            handler.postDelayed(() -> {
                TLog.d("House", "sned MSG_VIDEO_ADS_SHOW_CLOSE");
                Message msg = handler.obtainMessage();
                msg.what = 80001;//show close btn
                msg.obj = adFlag;
                handler.sendMessage(msg);
            }, defaultDelayTime);
        } else {
            startCountDownTimer(adFlag, defaultDelayTime);
        }
    }

    /**
     * Applies the configured alpha and size to a close button. Size defaults to 30 dp on tablets
     * and 25 dp on phones, and config overrides it unless the config returns -1. Alpha falls back
     * to 0.6 when the config gives -1 or is absent. The size is applied only when the button sits
     * in a FrameLayout.
     */
    private void resetCloseBtnStyle(ImageView closeBtn) {
        if (closeBtn == null) return;

        String str = InternalInterfaceManager.getInstance().getCommonKeyValue();

        //get close btn size.

        FrameLayout.LayoutParams layoutParams = null;
        if (closeBtn.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            layoutParams = (FrameLayout.LayoutParams) closeBtn.getLayoutParams();
            TLog.i(TAG, "close btn size1 =" + layoutParams.width + "," + layoutParams.height);
        }
        float close_btn_size = AppUtils.isTablet(this) ? AppUtils.convertDpToPixel(30) : AppUtils.convertDpToPixel(25);
        float close_btn_alpha = -1f;

        if (!TextUtils.isEmpty(str)) {
            CommonKeyBean commonKeyBean = AppUtils.fromJson(str, CommonKeyBean.class);
            if (commonKeyBean != null) {
                int ad_close_btn_size = commonKeyBean.getAdCloseBtnSize(this);
                if (ad_close_btn_size != -1)
                    close_btn_size = AppUtils.convertDpToPixel(ad_close_btn_size);
                close_btn_alpha = commonKeyBean.getAdCloseBtnAlpha(this);
            }
        }

        // -1 doubles as the "not configured" value, both from the initial value and from
        // getAdCloseBtnAlpha.
        if (close_btn_alpha == -1f) close_btn_alpha = 0.6f;
        closeBtn.setAlpha(close_btn_alpha);

        if (layoutParams != null) {
            layoutParams.width = (int) close_btn_size;
            layoutParams.height = (int) close_btn_size;
            closeBtn.setLayoutParams(layoutParams);
        }
        TLog.i(TAG, "close btn size2 =" + layoutParams.width + "," + layoutParams.height);
    }

    /**
     * Flag 3 reveals the video close button and flag 4 the image one, each also hiding its own
     * countdown label. Both buttons are then restyled; resetCloseBtnStyle skips a null button.
     */
    private void showCloseBtn(final int adFlag) {

        if (adFlag == 3) {
            if (videoCloseBtn != null) {
                TLog.d("House", "videoCloseBtn is not null");
                videoCloseBtn.setVisibility(View.VISIBLE);
            }

            if (txtVideoCountDownTimer != null && txtVideoCountDownTimer.getVisibility() == View.VISIBLE) {
                txtVideoCountDownTimer.setVisibility(View.GONE);
            }
        }

        if (adFlag == 4) {
            if (imageCloseBtn != null) {
                TLog.d("House", "imageCloseBtn is not null");
                imageCloseBtn.setVisibility(View.VISIBLE);
            }

            if (txtImgCountDownTimer != null && txtImgCountDownTimer.getVisibility() == View.VISIBLE) {
                txtImgCountDownTimer.setVisibility(View.GONE);
            }
        }

        //reset close btn style here：alpha ,size
        resetCloseBtnStyle(videoCloseBtn);
        resetCloseBtnStyle(imageCloseBtn);
    }

    //ad flag: 3 = video, 4 = image
    private void attachAdsToCurrentActivity(DfpCustomPromo dfpCustomPromo) {
        // Runs before the null check so that the handler exists and a close button is scheduled
        // even if setup continues; on a null promo the error path reports "nativeAd_null".
        delayShowCloseBtn(3);
        if (dfpCustomPromo == null) {
            finishWithError("nativeAd_null");
            return;
        }
        // Both flags come from the promo object itself rather than from a file check made here,
        // and are set before checkAdFilesAvailable so that the events sent on failure still see
        // them.
        bImageAvailable = dfpCustomPromo.isVitialImageAvailable();
        bVideoAvailable = dfpCustomPromo.isVitialVideoAvailable();

        // When the promo reports no usable files, the activity finishes with
        // "Video_And_Image_Null" before any impression is reported.
        if (!dfpCustomPromo.checkAdFilesAvailable()) {
            finishWithError("Video_And_Image_Null");
            return;
        }

        //此广告成功加载
        if (null != bean && null != bean.getListener()) {
            // The impression is reported as soon as the files are known to be available, before
            // any container becomes visible.
            bean.getListener().onCustomCrossAdsImpression(mAdUnitID);
        }

        //拼接挂量包名
        String pkgNameSuffix = "";
        // The package suffix is computed once here and captured by both click listeners. The
        // NativeCustomFormatAd path builds the same suffix inside getClickTargetUrl instead.
        if (!TextUtils.isEmpty(mAdUnitID)) {
            String unitIdHead = mAdUnitID.split("-", 2)[0];
            if (!TextUtils.isEmpty(unitIdHead)) {
                String pkgNameSlice = unitIdHead.substring(unitIdHead.lastIndexOf("/") + 1);
                if (!TextUtils.isEmpty(pkgNameSlice)) {
                    pkgNameSuffix = "-" + pkgNameSlice;
                }
            }
        }
        final String clickUrlSuffix = pkgNameSuffix;

        if (adViewContainer != null) {
            if (bVideoAvailable) {//此处都作为video  view关闭的唯一标记
                checkShowFakeCloseBtnOrNot();
                String downloadUrl = dfpCustomPromo.getVideoDownloadUrl();
                videoName = getCustomCrossAdFileName(downloadUrl);
                videoCloseBtn = tmpAdsContainer.findViewById(R.id.close);//控制关闭按钮的显示
                // When an image is available, tapping close on the video switches to the image
                // instead of finishing; otherwise it sends the video close event and finishes.
                videoCloseBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (bImageAvailable) {
                            showImageAdViewWithAnimation();
                        } else {
                            directlyCloseEvent(3);//直接关闭，可关闭按钮。
                            finish();
                        }
                    }
                });

                videoAdsContainer.setOnClickListener(new View.OnClickListener() {//视频跳转逻辑
                    @Override
                    public void onClick(View v) {
                        videoAdsContainer.setClickable(false);//防止重复点击
                        // The promo click URL is used as is, plus the package suffix; an empty URL
                        // shows a "no target url" toast and leaves the container unclickable.
                        String finClickUrl = dfpCustomPromo.getVideoClickUrl();

                        if (!TextUtils.isEmpty(finClickUrl)) {
                            //拼接挂量包名
                            finClickUrl = finClickUrl + clickUrlSuffix;

                            TLog.i(TAG, "target Url :" + finClickUrl);

                            AppUtils.openAppStore(getApplicationContext(), finClickUrl);
                            //此视频点击事件
                            if (null != bean && null != bean.getListener()) {
                                bean.getListener().onCustomCrossAdsClick(mAdUnitID);
                            }


                            Bundle bundle = new Bundle();
                            bundle.putString("ads_id", mAdUnitID);
                            bundle.putString("video_name", videoName);

                            String value = "";
                            // A result of -1 (resumed twice or more, or never started) leaves
                            // "view_time" as an empty string. The value is read twice, so the
                            // logged total and the sent value come from separate calls.
                            long showedTime = getValidVideoViewTime();
                            if (showedTime != -1) {
                                value = value + getValidVideoViewTime();
                            }
                            if (!TextUtils.isEmpty(value)) {
                                TLog.d(TAG, "Valid View time = " + value + "s");
                            } else
                                TLog.d(TAG, "InValid View time , Video resumed more times");
                            bundle.putString("view_time", value);
                            AdsMsg.sendAdsEventWithExtra("moki_vitial_video_clicked", bundle);

                            //为了统计Close页面时，同时Click
                            clickAdsCausedClose();

                        } else {
                            ShadowToast.show(ToastCompat.makeText(DfpCustomCrossVideoInterstitialActivity.this, "no target url", Toast.LENGTH_SHORT));
                        }

                    }
                });
                // The VideoView is built in code with the application context and added to
                // videoVideoContent, which releaseVideoView later empties.
                videoview = new VideoView(getApplicationContext());

                FrameLayout.LayoutParams vvLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                // Phones get a 30 dp top margin and tablets none, with the video centred and
                // filling the frame.
                if (AppUtils.isTablet(this)) {
                    vvLayoutParams.topMargin = 0;
                } else {
                    vvLayoutParams.topMargin = (int) AppUtils.convertDpToPixel(30);
                }
                videoview.setLayoutParams(vvLayoutParams);
                FrameLayout videoFrameLayout = findViewById(R.id.videoVideoContent);
                videoFrameLayout.addView(videoview);

                String adsFileLocalPath = getFilesDir().getAbsolutePath();
                if (!TextUtils.isEmpty(downloadUrl)) {
                    mAdsShowed = true;
                    // The path must match the one checked by the availability logic: MD5 of the
                    // download URL plus its extension, inside getFilesDir().
                    String fileName = MD5Util.getValueEncodeByMD5(downloadUrl) + getCustomCrossAdFileExt(downloadUrl);
                    String videoPath = adsFileLocalPath + File.separator + fileName;
                    videoview.setVideoPath(videoPath);
                    videoview.start();
                    // Video view time is measured from the call to start, not from when the player
                    // is prepared.
                    startTime = System.currentTimeMillis();

                    // The seek-complete listener makes the seekTo issued in onResume restart
                    // playback only after the seek finishes, and only when onPause had paused the
                    // video.
                    videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            //监听SeekOver
                            mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                                @Override
                                public void onSeekComplete(MediaPlayer mp) {
                                    //seek结束再Start
                                    if (isVideoPaused) {
                                        videoview.start();
                                        isVideoPaused = false;
                                    }
                                }
                            });
                        }
                    });
                    // The video loops until it is closed; each completion seeks back to 0 through
                    // replay.
                    videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            replay();
                        }
                    });

                    // Returning true marks the error as handled, so VideoView shows no error
                    // dialog and does not call the completion listener; the screen stays up with
                    // the close button still scheduled.
                    videoview.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            return true;
                        }
                    });

                    // Makes the video container visible and sends "moki_vitial_video_showed", plus
                    // the debug label in debug builds.
                    hideOrShowAdView(3, View.VISIBLE, videoAdsContainer);
                }
            }

            // The image is prepared even when a video is shown, so it is ready as soon as the
            // video is closed.
            if (bImageAvailable) {
                String downloadUrl = dfpCustomPromo.getImageDownloadUrl();
                imageName = getCustomCrossAdFileName(downloadUrl);
                imageCloseBtn = tmpAdsContainer.findViewById(R.id.imageClose);//控制关闭按钮的显示
                imageCloseBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends the image close event with its view time, then finishes.
                        directlyCloseEvent(4);//直接关闭，可关闭按钮。

                        finish();
                    }
                });

                imageAdsContainer.setOnClickListener(new View.OnClickListener() {//图片跳转逻辑
                    @Override
                    public void onClick(View v) {
                        imageAdsContainer.setClickable(false);//防止重复点击

                        // Same click flow as the video: app store, listener click callback,
                        // "moki_vitial_image_clicked" with view time, then the delayed close.
                        String finClickUrl = dfpCustomPromo.getImageClickUrl();

                        if (!TextUtils.isEmpty(finClickUrl)) {
                            //拼接挂量包名
                            finClickUrl = finClickUrl + clickUrlSuffix;

                            TLog.i(TAG, "target Url :" + finClickUrl);

                            AppUtils.openAppStore(getApplicationContext(), finClickUrl);
                            //此图片点击事件
                            if (null != bean && null != bean.getListener()) {
                                bean.getListener().onCustomCrossAdsClick(mAdUnitID);
                            }


                            Bundle bundle = new Bundle();
                            bundle.putString("ads_id", mAdUnitID);
                            bundle.putString("image_name", imageName);

                            String value = "";
                            if (getValidImageViewTime() != -1) {
                                value = value + getValidImageViewTime();
                            }

                            if (!TextUtils.isEmpty(value)) {
                                TLog.d(TAG, "Valid View time = " + value + "s");
                            } else
                                TLog.d(TAG, "InValid View time , Image resumed more times");
                            bundle.putString("view_time", value);
                            AdsMsg.sendAdsEventWithExtra("moki_vitial_image_clicked", bundle);


                            //为了统计Close页面时，同时Click
                            clickAdsCausedClose();

                        } else {
                            ShadowToast.show(ToastCompat.makeText(DfpCustomCrossVideoInterstitialActivity.this, "no target url", Toast.LENGTH_SHORT));
                        }

                    }
                });
                imageView = findViewById(R.id.imageView);
                String adsFileLocalPath = getFilesDir().getAbsolutePath();

                if (!TextUtils.isEmpty(downloadUrl)) {
                    mAdsShowed = true;
                    String url_ext = getCustomCrossAdFileExt(downloadUrl);
                    String fileName = MD5Util.getValueEncodeByMD5(downloadUrl) + url_ext;
                    String imagePath = adsFileLocalPath + File.separator + fileName;
                    // When both creatives exist, this overwrites the start time the video set just
                    // before. hideOrShowAdView resets it again when the image container is shown.
                    startTime = System.currentTimeMillis();

                    // Glide loads the cached file straight into the image view; the container
                    // stays hidden until showImageAdViewWithAnimation.
                    Glide.with(this).load(new File(imagePath)).into(imageView);

                    // With no video, the image is shown at once, and its own delayed close button
                    // is scheduled inside showImageAdViewWithAnimation.
                    if (!bVideoAvailable) {
                        //仅有图片的情况，直接显示图片广告，并且不包含视频展开过程
                        showImageAdViewWithAnimation();
                    }
                }
            }

        }

    }

    private void attachAdsToCurrentActivity(NativeCustomFormatAd nativeAd) {
        // As in the promo overload, the close-button delay and the handler are set up before the
        // null check.
        delayShowCloseBtn(3);
        if (nativeAd == null) {
            finishWithError("nativeAd_null");
            return;
        }
        // Both flags come from whether the cached files exist on disk, so a failed or unfinished
        // download counts as unavailable.
        bImageAvailable = isImageAvailable(nativeAd);
        bVideoAvailable = isVideoAvailable(nativeAd);

        if (!bVideoAvailable && !bImageAvailable) {
            finishWithError("Video_And_Image_Null");
            return;
        }

        //此广告成功加载
        if (null != bean && null != bean.getListener()) {
            bean.getListener().onCustomCrossAdsImpression(mAdUnitID);
        }

        if (adViewContainer != null) {
            if (bVideoAvailable) {//此处都作为video  view关闭的唯一标记

                // Checks the cached video file again right before use; if it is gone, the activity
                // finishes with "Video_Null".
                if (!isVideoAvailable(nativeAd)) {
                    finishWithError("Video_Null");
                    return;
                }
                checkShowFakeCloseBtnOrNot();

                // Safe to dereference here, because isVideoAvailable has just confirmed that
                // "video_url" is non-null and non-empty.
                String playUrl = nativeAd.getText("video_url").toString();
                videoName = getCustomCrossAdFileName(playUrl);
                videoCloseBtn = tmpAdsContainer.findViewById(R.id.close);//控制关闭按钮的显示
                videoCloseBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (bImageAvailable) {
                            showImageAdViewWithAnimation();
                        } else {
                            directlyCloseEvent(3);//直接关闭，可关闭按钮。
                            finish();
                        }
                    }
                });

                videoAdsContainer.setOnClickListener(new View.OnClickListener() {//视频跳转逻辑
                    @Override
                    public void onClick(View v) {
                        videoAdsContainer.setClickable(false);//防止重复点击
                        String clickUrl = getClickTargetUrl(nativeAd, 0);

                        if (!TextUtils.isEmpty(clickUrl)) {
                            AppUtils.openAppStore(getApplicationContext(), clickUrl);
                            //此视频点击事件
                            if (null != bean && null != bean.getListener()) {
                                bean.getListener().onCustomCrossAdsClick(mAdUnitID);
                            }


                            Bundle bundle = new Bundle();
                            bundle.putString("ads_id", mAdUnitID);
                            bundle.putString("video_name", videoName);

                            String value = "";
                            long showedTime = getValidVideoViewTime();
                            if (showedTime != -1) {
                                value = value + getValidVideoViewTime();

                            }
                            if (!TextUtils.isEmpty(value)) {
                                TLog.d(TAG, "Valid View time = " + value + "s");
                            } else
                                TLog.d(TAG, "InValid View time , Video resumed more times");
                            bundle.putString("view_time", value);
                            AdsMsg.sendAdsEventWithExtra("moki_vitial_video_clicked", bundle);

                            //为了统计Close页面时，同时Click
                            clickAdsCausedClose();

                        } else {
                            ShadowToast.show(ToastCompat.makeText(DfpCustomCrossVideoInterstitialActivity.this, "no target url", Toast.LENGTH_SHORT));
                        }

                    }
                });
                // The video setup below follows the same steps as the promo overload: margin, path
                // naming, looping, seek-resume and swallowed errors.
                videoview = new VideoView(getApplicationContext());

                FrameLayout.LayoutParams vvLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                if (AppUtils.isTablet(this)) {
                    vvLayoutParams.topMargin = 0;
                } else {
                    vvLayoutParams.topMargin = (int) AppUtils.convertDpToPixel(30);
                }
                videoview.setLayoutParams(vvLayoutParams);
                FrameLayout videoFrameLayout = findViewById(R.id.videoVideoContent);
                videoFrameLayout.addView(videoview);

                String adsFileLocalPath = getFilesDir().getAbsolutePath();
                if (!TextUtils.isEmpty(playUrl)) {
                    mAdsShowed = true;
                    String fileName = MD5Util.getValueEncodeByMD5(playUrl) + getCustomCrossAdFileExt(playUrl);
                    String videoPath = adsFileLocalPath + File.separator + fileName;
                    videoview.setVideoPath(videoPath);
                    videoview.start();
                    startTime = System.currentTimeMillis();

                    videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            //监听SeekOver
                            mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                                @Override
                                public void onSeekComplete(MediaPlayer mp) {
                                    //seek结束再Start
                                    if (isVideoPaused) {
                                        videoview.start();
                                        isVideoPaused = false;
                                    }
                                }
                            });
                        }
                    });
                    videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            replay();
                        }
                    });

                    videoview.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            return true;
                        }
                    });

                    hideOrShowAdView(3, View.VISIBLE, videoAdsContainer);
                }
            }

            if (bImageAvailable) {
                // Same re-check as for the video; a missing cached image ends with "Image_Null"
                // even when a video is already playing.
                if (!isImageAvailable(nativeAd)) {
                    finishWithError("Image_Null");
                    return;
                }
                String imageUrl = nativeAd.getText("image_url").toString();
                imageName = getCustomCrossAdFileName(imageUrl);
                imageCloseBtn = tmpAdsContainer.findViewById(R.id.imageClose);//控制关闭按钮的显示
                imageCloseBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        directlyCloseEvent(4);//直接关闭，可关闭按钮。

                        finish();
                    }
                });

                imageAdsContainer.setOnClickListener(new View.OnClickListener() {//图片跳转逻辑
                    @Override
                    public void onClick(View v) {
                        imageAdsContainer.setClickable(false);//防止重复点击
                        // Index 1 picks the second newline-separated line of the target text; if
                        // the text has only one line the result is null and a toast is shown.
                        String clickUrl = getClickTargetUrl(nativeAd, 1);

                        if (!TextUtils.isEmpty(clickUrl)) {
                            AppUtils.openAppStore(getApplicationContext(), clickUrl);

                            //此图片点击事件
                            if (null != bean && null != bean.getListener()) {
                                bean.getListener().onCustomCrossAdsClick(mAdUnitID);
                            }


                            Bundle bundle = new Bundle();
                            bundle.putString("ads_id", mAdUnitID);
                            bundle.putString("image_name", imageName);

                            String value = "";
                            if (getValidImageViewTime() != -1) {
                                value = value + getValidImageViewTime();
                            }

                            if (!TextUtils.isEmpty(value)) {
                                TLog.d(TAG, "Valid View time = " + value + "s");
                            } else
                                TLog.d(TAG, "InValid View time , Image resumed more times");
                            bundle.putString("view_time", value);
                            AdsMsg.sendAdsEventWithExtra("moki_vitial_image_clicked", bundle);


                            //为了统计Close页面时，同时Click
                            clickAdsCausedClose();

                        } else {
                            ShadowToast.show(ToastCompat.makeText(DfpCustomCrossVideoInterstitialActivity.this, "no target url", Toast.LENGTH_SHORT));
                        }

                    }
                });
                // The image is loaded now, but shown only by showImageAdViewWithAnimation, either
                // at once (image only) or when the video is closed.
                imageView = findViewById(R.id.imageView);
                String adsFileLocalPath = getFilesDir().getAbsolutePath();

                if (!TextUtils.isEmpty(imageUrl)) {
                    mAdsShowed = true;
                    String url_ext = getCustomCrossAdFileExt(imageUrl);
                    String fileName = MD5Util.getValueEncodeByMD5(imageUrl) + url_ext;
                    String imagePath = adsFileLocalPath + File.separator + fileName;
                    startTime = System.currentTimeMillis();

                    Glide.with(this).load(new File(imagePath)).into(imageView);

                    if (!bVideoAvailable) {
                        //仅有图片的情况，直接显示图片广告，并且不包含视频展开过程
                        showImageAdViewWithAnimation();
                    }
                }
            }

        }

    }

    /**
     * Hides the video container right away, which sends the video close event. After 100 ms it
     * shows the image container (sending the image shown event and resetting startTime), releases
     * the video and slides the image up from one container height below over 200 ms.
     */
    private void showImageAdViewWithAnimation() {
        //先隐藏videoAdsContainer，100ms后显示imageAdsContainer并播放展开动画
        hideOrShowAdView(3, View.GONE, videoAdsContainer);
        TranslateAnimation ctrlAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0f);
        ctrlAnimation.setDuration(200);
        imageAdsContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideOrShowAdView(4, View.VISIBLE, imageAdsContainer);

                // Only the image-only case hides the image close button and schedules a fresh
                // delay with flag 4; after a video, the image's close button is left as it is.
                if (!bVideoAvailable) {
                    imageCloseBtn.setVisibility(View.GONE);//仅有图片的情况，默认不显示广告close按钮
                    delayShowCloseBtn(4);
                }
                // The video is released only after the image is visible, so the screen never shows
                // an empty frame between the two.
                releaseVideoView();
                imageAdsContainer.startAnimation(ctrlAnimation);
            }
        }, 100);

    }

    //flag: 1, 2 = no event, 3 = video, 4 = image
    private void hideOrShowAdView(int flag, int visibility, View container) {
        // The visibility change always happens; the events that follow depend on the flag and on
        // the matching availability field.
        if (container == null) return;

        container.setVisibility(visibility);
        switch (flag) {
            case 1:
            case 2:
            case 4:
                // Showing the image resets startTime so that image view time counts from this
                // moment; hiding it reports the seconds since then as "view_time".
                if (bImageAvailable) {
                    if (visibility == View.VISIBLE) {
                        startTime = System.currentTimeMillis();
                        Bundle bundle = new Bundle();
                        bundle.putString("ads_id", mAdUnitID);
                        bundle.putString("image_name", imageName);
                        AdsMsg.sendAdsEventWithExtra("moki_vitial_image_showed", bundle);

                        showFileNameForTest(imageName);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("ads_id", mAdUnitID);
                        bundle.putString("image_name", imageName);

                        String value = "";
                        if (getValidImageViewTime() != -1) {
                            value = value + getValidImageViewTime();
                        }

                        if (!TextUtils.isEmpty(value)) {
                            TLog.d(TAG, "Image View time = " + value + "s");
                        } else
                            TLog.d(TAG, "InValid View time , Image resumed more times");
                        bundle.putString("view_time", value);
                        AdsMsg.sendAdsEventWithExtra("moki_vitial_image_closed", bundle);
                    }
                }
                break;
            case 3:
                // Unlike the image case, showing the video does not reset startTime; hiding it
                // sends the closed event and resets resumeCounter to 0.
                if (bVideoAvailable) {
                    if (visibility == View.VISIBLE) {
                        Bundle bundle = new Bundle();
                        bundle.putString("ads_id", mAdUnitID);
                        bundle.putString("video_name", videoName);
                        AdsMsg.sendAdsEventWithExtra("moki_vitial_video_showed", bundle);

                        showFileNameForTest(videoName);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("ads_id", mAdUnitID);
                        bundle.putString("video_name", videoName);

                        String value = "";
                        long showedTime = getValidVideoViewTime();
                        if (showedTime != -1) {
                            value = value + getValidVideoViewTime();
                        }
                        if (!TextUtils.isEmpty(value)) {
                            TLog.d(TAG, "Valid View time = " + value + "s");
                        } else
                            TLog.d(TAG, "InValid View time , Video resumed more times");
                        bundle.putString("view_time", value);
                        AdsMsg.sendAdsEventWithExtra("moki_vitial_video_closed", bundle);
                        resumeCounter = 0;//reset zero .
                    }
                }
                break;
        }
    }

    private void removeAdview() {
    }

    //flag: 1, 2, 4 = image, 3 = video
    private void directlyCloseEvent(int flag) {
        // Sends the close event for a close tap or back press without touching visibility; the
        // caller finishes the activity. View time is empty whenever the getters return -1.
        switch (flag) {
            case 3:

                Bundle bundle = new Bundle();
                bundle.putString("ads_id", mAdUnitID);
                bundle.putString("video_name", videoName);

                String value = "";
                long showedTime = getValidVideoViewTime();
                if (showedTime != -1) {
                    value = value + getValidVideoViewTime();
                }

                if (!TextUtils.isEmpty(value)) {
                    TLog.d(TAG, "Valid View time = " + value + "s");
                } else
                    TLog.d(TAG, "InValid View time , Video resumed more times");
                bundle.putString("view_time", value);
                AdsMsg.sendAdsEventWithExtra("moki_vitial_video_closed", bundle);
                break;
            case 1:
            case 2:
            case 4:
                Bundle imageBundle = new Bundle();
                imageBundle.putString("ads_id", mAdUnitID);
                imageBundle.putString("image_name", imageName);

                String imageViewTime = "";
                if (getValidImageViewTime() != -1) {
                    imageViewTime = imageViewTime + getValidImageViewTime();
                }

                if (!TextUtils.isEmpty(imageViewTime)) {
                    TLog.d(TAG, "Image View time = " + imageViewTime + "s");
                } else
                    TLog.d(TAG, "InValid View time , Image resumed more times");
                imageBundle.putString("view_time", imageViewTime);
                AdsMsg.sendAdsEventWithExtra("moki_vitial_image_closed", imageBundle);
                break;
        }
    }

    /**
     * Back is ignored until a close button is available; super is called only on the paths that
     * really close, hence the lint suppression.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onBackPressed() {
        // While the video is showing with its close button visible, back behaves like the close
        // button: it switches to the image if there is one, or else finishes and sends the video
        // close event.
        if (videoAdsContainer != null && videoAdsContainer.getVisibility() == View.VISIBLE &&
                videoCloseBtn != null && videoCloseBtn.getVisibility() == View.VISIBLE) {
            if (bImageAvailable) {
                showImageAdViewWithAnimation();
            } else {
                super.onBackPressed();
                directlyCloseEvent(3);
            }
            return;
        }

        // Back finishes the screen only once the image container is visible; before the image
        // appears it does nothing.
        if (bImageAvailable) {
            if (imageAdsContainer != null && imageAdsContainer.getVisibility() == View.VISIBLE) {
                super.onBackPressed();
                directlyCloseEvent(4);
            }

        }
    }

    @Override
    protected void onResume() {
        // Each resume, the first included, increments the counter, so one background round trip
        // already reaches 2 and empties every later view time.
        super.onResume();
        resumeCounter++;

        // Seeks back to the position saved in onPause; the seek-complete listener restarts
        // playback once the seek lands.
        if (currentViewTime > 0 && videoview != null) {
            TLog.d(TAG, "Seek to " + (currentViewTime / 1000) + "s");
            videoview.seekTo(currentViewTime);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the position and sets isVideoPaused so that the next resume can seek and restart.
        if (videoview != null) {
            currentViewTime = videoview.getCurrentPosition();
            videoview.pause();
            isVideoPaused = true;
        }

        // Activity records are cleared only when an ad click caused the close, as the app store is
        // being opened.
        if (bDirectlyClose) {
            //ad clicked, clear all activity records
            CustomActivityManager.getInstance().clearRecord();
        }

    }

    @Override
    protected void onDestroy() {
        // The listener always hears about the close, with "clickClose" true only when an ad click
        // triggered it.
        if (null != bean && null != bean.getListener()) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("clickClose", bDirectlyClose);
            bean.getListener().onCustomCrossAdsClose(mAdUnitID, bundle);
        }

        releaseVideoView();

        if (adViewContainer != null) {
            adViewContainer.removeAllViews();
        }

        // Clearing the queue drops any pending 80001 or 80003 messages and delayed runnables, so
        // none of them run against a destroyed activity.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }

        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Audio and input-method services are taken from the application context, so those
        // managers hold that context rather than this activity.
        Context context = new ContextWrapper(newBase) {
            @Override
            public Object getSystemService(String name) {
                if (AUDIO_SERVICE.equals(name) || INPUT_METHOD_SERVICE.equals(name)) {
                    return getApplicationContext().getSystemService(name);
                }
                return super.getSystemService(name);
            }
        };
        super.attachBaseContext(context);

    }

    /**
     * Safe to call twice: showImageAdViewWithAnimation and onDestroy may both call it, and the
     * null check makes the second call do nothing. It suspends playback, drops the listeners and
     * empties the parent frame before clearing the field.
     */
    private void releaseVideoView() {
        if (videoview != null) {
            videoview.suspend();
            videoview.setOnErrorListener(null);
            videoview.setOnPreparedListener(null);
            videoview.setOnCompletionListener(null);
            ((FrameLayout) videoview.getParent()).removeAllViews();
            videoview = null;
        }
    }

    /**
     * Returns whole seconds since startTime, truncated: 2999 ms gives 2. It returns -1 when the
     * screen was resumed twice or more, or when nothing has started.
     */
    private long getValidVideoViewTime() {
        //resumed two or more times, view time is invalid
        if (resumeCounter >= 2 || startTime == 0) {
            return -1;
        }
        long timeDiff = System.currentTimeMillis() - startTime;
        long currentShowedSeconds = timeDiff / 1000;//seconds

        TLog.d(TAG, "video view total time = " + currentShowedSeconds + "s");
        return currentShowedSeconds;
    }

    private void replay() {
        if (videoview != null) {
            TLog.d(TAG, "Video replayed!");
            // At completion the position is about the clip's length, so this adds one full play to
            // the total before seeking back to 0.
            totalViewTime += videoview.getCurrentPosition();
            videoview.seekTo(0);
            videoview.start();
        }
    }

    /**
     * Uses the same formula and the same shared startTime as the video getter; which creative it
     * measures depends on who last reset startTime.
     */
    private long getValidImageViewTime() {
        //resumed two or more times, view time is invalid
        if (resumeCounter >= 2 || startTime == 0) {
            return -1;
        }

        long timeDiff = System.currentTimeMillis() - startTime;
        long currentShowedSeconds = timeDiff / 1000;//seconds

        TLog.d(TAG, "Image view total time = " + currentShowedSeconds + "s");
        return currentShowedSeconds;
    }


    /**
     * Only in debug builds does it show the creative name, with promo frequency, showed count and
     * rank when the bean has a promo, in the label. The name is padded with "=" up to 40
     * characters for the log line, and the padding is removed again before the text goes to the
     * label.
     */
    private void showFileNameForTest(String playName) {
        if (AppUtils.isDebug()) {
            label = findViewById(R.id.label);
            label.setVisibility(View.VISIBLE);

            if (bean.getDfpCustomPromo() != null) {
                int count = 40 - playName.length();
                for (int i = 0; i < count; i++)
                    playName += "=";

                playName = playName + "\n Frequency:" + bean.getDfpCustomPromo().getFrequency()
                        + "\n showed count:" + bean.getDfpCustomPromo().getShowedCounter() + "\n rank:" + bean.getDfpCustomPromo().getRank();

            }
            TLog.e(TAG, "Promo Vitial:" + playName.replace("\n", ","));

            label.setText(playName.replace("=", ""));
        }
    }

    /**
     * Static, and holding the activity only through a WeakReference, so delayed messages do not
     * keep a finished activity alive. Message 80001 shows the close button for the flag in obj,
     * and 80003 finishes the activity.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<DfpCustomCrossVideoInterstitialActivity> mActivity;

        /**
         * The no-argument Handler constructor binds to the current thread's looper; it is built
         * from delayShowCloseBtn, which runs during onCreate on the main thread.
         */
        public MyHandler(DfpCustomCrossVideoInterstitialActivity activity) {
            mActivity = new WeakReference<DfpCustomCrossVideoInterstitialActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DfpCustomCrossVideoInterstitialActivity activity = mActivity.get();
            // Messages that arrive after the activity has been collected are dropped without
            // effect.
            if (null != activity) {

                if (msg.what == 80001) {//show close btn
                    TLog.d("House", "received MSG_VIDEO_ADS_SHOW_CLOSE");
                    activity.showCloseBtn((Integer) msg.obj);
                } else if (msg.what == 80003) {//close window
                    activity.finish();
                }
            }
        }
    }
}
