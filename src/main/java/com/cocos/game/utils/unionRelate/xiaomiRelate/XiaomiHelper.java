/*
 * Bridges Xiaomi game-center login and the Xiaomi mediation rewarded-video SDK to the Cocos
 * JavaScript layer. Login runs miLogin on the UI thread and forwards either a JSON user record or
 * an error code through notifyXiaomiLoginResult. After privacy consent, init_after_privacy starts
 * the ad SDK and records its progress in static flags, which the show path checks. showRewardVideo
 * creates a loader and, once an ad loads, stores it in a static field and shows it at once;
 * interaction callbacks gather reward validity and send one close event per show to JavaScript.
 * All state is static and shared, and destroy resets it on the main thread.
 */
package com.cocos.game.utils.unionRelate.xiaomiRelate;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cocos.game.AppActivity;
import com.cocos.game.utils.GameUnionHelper;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.xiaomi.ad.common.util.MLog;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.internal.config.IMediationConfigInitListener;
import com.xiaomi.ad.mediation.mimonew.MIMOAdSdkConfig;
import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdReward;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdRewardVideo;
import com.xiaomi.ad.mediation.rewardvideoad.MMRewardVideoAd;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class XiaomiHelper {

    private static final String AD_TAG = "[xiaomi广告]";
    private static final long REWARD_RELOAD_DELAY_MS = 3000L;
    /**
     * Bound to the main looper, so destroy can post its reset there and clear every queued
     * callback in one call.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    private static final Map<String, RewardVideoState> REWARD_VIDEO_STATES = new HashMap<>();
    private static final Set<String> PENDING_SDK_LOADS = new LinkedHashSet<>();
    /**
     * Set only by the SDK init callbacks; the show path refuses to play an ad until onSuccess sets
     * this to true.
     */
    private static boolean adSdkInitialized = false;
    private static boolean adSdkInitializing = false;
    private static boolean adSdkInitFailed = false;
    private static boolean rewardVideoShowing = false;
    private static String lastRewardAdUnitId = "";

    /**
     * Holds the most recent loader; load callbacks compare their own loader with it to drop
     * results from a request that has been replaced.
     */
    private static MMAdRewardVideo simpleRewardVideoLoader;
    private static MMRewardVideoAd simpleRewardVideoAd;
    private static String simpleRewardVideoAdUnitId = "";
    private static boolean simpleRewardVideoLoading = false;
    private static boolean simpleRewardVideoShowing = false;
    /**
     * Per-show reward outcome: onAdReward and onAdVideoSkipped write it, and onAdClosed reads it
     * to decide between success and failure.
     */
    private static boolean simpleRewardVideoRewardValid = false;
    private static String simpleRewardVideoRewardError = "";
    /**
     * Ensures each show sends at most one close event, even when an error and a close both arrive;
     * it is reset when a new show starts.
     */
    private static boolean simpleRewardVideoCallbackNotified = false;

    private abstract static class RewardVideoState {
    }

    /**
     * Safe to call from any thread, because the reset always runs on the main thread, where the ad
     * callbacks and the show path also update these fields.
     */
    public static void destroy() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Passing null removes every pending runnable and message on this handler, not one
                // specific task.
                MAIN_HANDLER.removeCallbacksAndMessages(null);
                for (RewardVideoState state : REWARD_VIDEO_STATES.values()) {
                    NullAssert.assertNull(state);
                    destroyRewardAd(null);
                }
                REWARD_VIDEO_STATES.clear();
                PENDING_SDK_LOADS.clear();
                rewardVideoShowing = false;
                lastRewardAdUnitId = "";
                simpleRewardVideoShowing = false;
                simpleRewardVideoRewardValid = false;
                simpleRewardVideoRewardError = "";
                simpleRewardVideoCallbackNotified = false;
                System.out.println("==========>destroy入口5");
                // Runs last, so the ad object and the loader are released after the flags that
                // refer to them are cleared.
                destroySimpleRewardAd();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN_HANDLER.post(runnable);
        }
    }



    // Never reached normally: no RewardVideoState is ever created.
    private static void destroyRewardAd(RewardVideoState state) {
        throw null;
    }

    /**
     * Releases the stored ad and clears the loader, unit id and loading flag. It leaves
     * simpleRewardVideoShowing and the callback guard for the caller to reset.
     */
    private static void destroySimpleRewardAd() {
        if (simpleRewardVideoAd != null) {
            // A failing SDK destroy is only logged, so the fields below are still cleared and a
            // later load can store a new ad.
            try {
                simpleRewardVideoAd.destroy();
            } catch (Exception e) {
                System.out.println(AD_TAG + "最小验证模式: 销毁激励视频异常:" + e);
            }
        } else {
            System.out.println(AD_TAG + "为空，无需注销");
        }
        // Clearing the loader also makes any late callback from the old load fail the identity
        // check in showRewardVideo and be ignored.
        simpleRewardVideoAd = null;
        simpleRewardVideoLoader = null;
        simpleRewardVideoAdUnitId = "";
        simpleRewardVideoLoading = false;
    }

    public static void doXiaomiLogin(final boolean needSign) {
        System.out.println("===========> xiaomi 登录开始: doXiaomiLogin, needSign:" + needSign);
        final Activity activity = AppActivity.appActivity;
        // With no current activity the login is skipped silently, and JavaScript gets no result.
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MiCommplatform.getInstance().miLogin(activity, new OnLoginProcessListener() {
                    @Override
                    public void finishLoginProcess(int status, MiAccountInfo accountInfo) {
                        // Statuses -18006 and -18008 leave the switch through break without a
                        // notify call, so JavaScript receives nothing for them. -18004 and -12
                        // report a cancel with code 100, 0 reports success, and any other status
                        // reports failure with code 101.
                        switch (status) {
                            case -18006:
                            case -18008:
                                break;
                            case -18004:
                            case -12:
                                notifyXiaomiLoginResult(needSign, false, "取消登录 ", 100);
                                return;
                            case 0:
                                // Reached only on status 0, where accountInfo is read without a
                                // null check.
                                String uid = accountInfo.getUid();
                                String sessionId = accountInfo.getSessionId();
                                String nickName = accountInfo.getNikename();
                                JSONObject user = new JSONObject();
                                try {
                                    user.put("uid", uid);
                                    user.put("sessionId", sessionId);
                                    user.put("nickName", nickName);
                                } catch (JSONException e) {
                                    // A JSONException is rethrown unchecked inside the SDK
                                    // callback, so no login result is sent in that case.
                                    throw new RuntimeException(e);
                                }
                                // On success the data string is the serialized object, for example
                                // {"uid":"…","sessionId":"…","nickName":"…"}, with result code 0.
                                notifyXiaomiLoginResult(needSign, true, user.toString(), 0);
                                return;
                            default:
                                notifyXiaomiLoginResult(needSign, false, "登录失败 ", 101);
                                return;
                        }
                    }
                });
            }
        });
    }


    private static void failPendingRewardShows(String errMsg) {
        PENDING_SDK_LOADS.clear();
        for (RewardVideoState state : REWARD_VIDEO_STATES.values()) {
            NullAssert.assertNull(state);
            notifyRewardResult(null, false, errMsg);
        }
    }

    /**
     * A null error gives the fixed unknown-error text; any other error uses its toString.
     */
    private static String formatAdError(MMAdError error) {
        if (error == null) {
            return "未知错误";
        }
        return error.toString();
    }

    //小米初始化
    public static void init_before_privacy() {
        return;
    }
    //小米初始化
    public static void init_after_privacy() {
        // Needs the live activity; without one, consent is not passed on and the ad SDK stays
        // uninitialized, so every later show is refused.
        Context context = AppActivity.appActivity;
        if (context == null) {
            return;
        }
        System.out.println("===========> xiaomi 初始化开始: onUserAgreed");
        // Consent is passed to the game-center SDK before the ad SDK is initialized.
        MiCommplatform.getInstance().onUserAgreed(context);
        // The flags are set before init is called, so a callback that arrives synchronously still
        // finds them in a consistent state.
        adSdkInitializing = true;
        adSdkInitFailed = false;
        MiMoNewSdk.init(
                context.getApplicationContext(),
                "YOUR_XIAOMI_APP_ID",
                "YOUR_APP_NAME",
                new MIMOAdSdkConfig.Builder()
                        .setDebug(true).build(),
                new IMediationConfigInitListener() {
                    @Override
                    public void onFailed(int errorCode) {
                        MLog.d(AD_TAG, "小米联盟广告初始化失败,errorCode:" + errorCode);
                        adSdkInitializing = false;
                        adSdkInitialized = false;
                        adSdkInitFailed = true;
                        // Besides marking failure, this clears the queued load ids before init can
                        // be retried.
                        failPendingRewardShows("小米广告SDK初始化失败:" + errorCode);
                    }

                    @Override
                    public void onSuccess() {
                        MLog.d(AD_TAG, "小米联盟广告初始化成功");
                        adSdkInitializing = false;
                        // From here on, showSimpleRewardVideoOnUiThread passes its first check.
                        adSdkInitialized = true;
                        adSdkInitFailed = false;
                    }
                });
    }

    //小米激励视频预加载
    public static void preloadRewardVideo(Activity activity) {
        System.out.println(AD_TAG + "最小验证模式: 跳过预加载");
    }

    public static void loadRewardVideo(final Activity activity, String adUnitId) {
    }


    private static void notifySimpleRewardResult(boolean success, String adUnitId, String errMsg) {
        // A second report for the same show (for example onAdError followed by onAdClosed) is
        // dropped here, so JavaScript sees a single close event.
        if (simpleRewardVideoCallbackNotified) {
            return;
        }
        simpleRewardVideoCallbackNotified = true;
        notifyRewardEvent("close", success, adUnitId, errMsg);
    }

    private static boolean isActivityUsable(Activity activity) {
        // An activity is usable only while it is neither finishing nor destroyed.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    private static void runOnUiThread(Activity activity, Runnable runnable) {
        // Runs the task at once on the main thread; otherwise the activity queues it on its UI
        // thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Maps empty text and the JavaScript leftovers "undefined" and "null" to an empty id, in any
     * letter case and after trimming. For example, " Null " becomes "", and " 123 " becomes "123".
     */
    private static String normalizeRewardAdUnitId(String adUnitId) {
        if (TextUtils.isEmpty(adUnitId)) {
            return "";
        }
        String value = adUnitId.trim();
        if (TextUtils.isEmpty(value)
                || "undefined".equalsIgnoreCase(value)
                || "null".equalsIgnoreCase(value)) {
            return "";
        }
        return value;
    }

    private static void notifyRewardEvent(String event, boolean isEnded, String adUnitId, String errMsg) {
        try {
            JSONObject result = new JSONObject();
            result.put("event", event);
            result.put("isEnded", isEnded);
            // The numeric platform field is sent unchanged in every event.
            result.put("platform", 3);
            // The same normalized id fills both adUnitId and scene. errMsg is added only when it
            // is non-empty, so "show" events, which pass "", have no errMsg key.
            String normalizedAdUnitId = normalizeRewardAdUnitId(adUnitId);
            result.put("adUnitId", normalizedAdUnitId);
            result.put("scene", normalizedAdUnitId);
            if (!TextUtils.isEmpty(errMsg)) {
                result.put("errMsg", errMsg);
            }

            // The JSON text is embedded as an object literal. The script looks up the global root
            // across runtimes and calls the adapter callback if it exists; otherwise it only logs
            // to the console.
            final String script = "(function(){" +
                "var root=(typeof globalThis!=='undefined'&&globalThis)||" +
                "(typeof window!=='undefined'&&window)||" +
                "(typeof self!=='undefined'&&self)||this;" +
                "if(root&&root.__platformAdapterRewardVideoCallback){" +
                "root.__platformAdapterRewardVideoCallback(" + result.toString() + ");" +
                "}else if(typeof console!=='undefined'&&console.log){" +
                "console.log('[Android激励视频] native callback missing');" +
                "}" +
                "})();";
            // evalString runs on the Cocos game thread, so ad callbacks from any thread hand their
            // event over instead of calling the engine directly.
            CocosHelper.runOnGameThread(new Runnable() {
                @Override
                public void run() {
                    CocosJavascriptJavaBridge.evalString(script);
                }
            });
        } catch (Exception e) {
            System.out.println(AD_TAG + "通知JS失败:" + e);
        }
    }

    // Never reached normally: no RewardVideoState is ever created.
    private static void notifyRewardResult(RewardVideoState state, boolean isEnded, String errMsg) {
        throw null;
    }

    private static void notifyXiaomiLoginResult(boolean needSign, boolean success, String data, int code) {
        // With needSign false the result is only logged; otherwise it is forwarded through
        // GameUnionHelper.notifyOppoLoginResult with the same success flag, data and code.
        if (!needSign) {
            System.out.println("===========> xiaomi 登录完成但不回调 Cocos, success:" + success + ", resultCode:" + code);
            return;
        }
        GameUnionHelper.notifyOppoLoginResult(success, data, code);
    }

//小米激励视频展示
private static void showSimpleRewardVideoOnUiThread(final Activity activity, String adUnitId) {
    // Each refusal below sends a close event with isEnded false and leaves the stored ad
    // untouched.
    if (!adSdkInitialized) {
        notifyRewardEvent("close", false, adUnitId, "小米广告SDK未初始化完成");
        return;
    }
    if (simpleRewardVideoShowing) {
        notifyRewardEvent("close", false, adUnitId, "激励视频广告正在播放");
        return;
    }
    if (simpleRewardVideoAd == null) {
        System.out.println(AD_TAG + "最小验证模式: 激励视频未加载，无法展示:" + adUnitId);
        notifyRewardEvent("close", false, adUnitId, "激励视频未加载");
        return;
    }

    // The per-show state is reset before the listener is attached, so results from an earlier show
    // cannot leak into this one.
    simpleRewardVideoShowing = true;
    simpleRewardVideoRewardValid = false;
    simpleRewardVideoRewardError = "";
    simpleRewardVideoCallbackNotified = false;
    // The stored ad's own unit id takes precedence over the argument when it is set.
    if (!TextUtils.isEmpty(simpleRewardVideoAdUnitId)) {
        adUnitId = simpleRewardVideoAdUnitId;
    }
    final String unitId = adUnitId;
    // The listener is attached again on every show, so each show's callbacks capture that show's
    // unitId.
    simpleRewardVideoAd.setInteractionListener(new MMRewardVideoAd.RewardVideoAdInteractionListener() {
        @Override
        public void onAdClicked(MMRewardVideoAd ad) {
            System.out.println(AD_TAG + "最小验证模式: 激励视频广告点击:" + unitId);
        }

        @Override
        public void onAdClosed(MMRewardVideoAd ad) {
            // Success depends only on a valid reward callback. Without one, the error is the
            // reward or skip message recorded earlier, or else the early-close text.
            boolean success = simpleRewardVideoRewardValid;
            String errMsg = success ? "" : (TextUtils.isEmpty(simpleRewardVideoRewardError)
                ? "激励视频广告提前关闭" : simpleRewardVideoRewardError);
            System.out.println(AD_TAG + "最小验证模式: 激励视频广告关闭:" + unitId + ", rewardValid:" + success);
            notifySimpleRewardResult(success, unitId, errMsg);
            // The showing flag is cleared after the notification, and the ad is then destroyed, so
            // every show needs a fresh load.
            simpleRewardVideoShowing = false;
            System.out.println("==========>destroy入口2");
            destroySimpleRewardAd();
        }

        @Override
        public void onAdError(MMRewardVideoAd mmRewardVideoAd, MMAdError mmAdError) {
            String errMsg = "激励视频广告展示失败:" + formatAdError(mmAdError);
            System.out.println(AD_TAG + "最小验证模式: " + errMsg + ",adUnitId:" + unitId);
            notifySimpleRewardResult(false, unitId, errMsg);
            simpleRewardVideoShowing = false;
            System.out.println("==========>destroy入口3");
            destroySimpleRewardAd();
        }

        @Override
        public void onAdReward(MMRewardVideoAd ad, MMAdReward mmAdReward) {
            // A missing reward object counts as invalid but records no error, so a later close
            // falls back to the early-close text.
            simpleRewardVideoRewardValid = mmAdReward != null && mmAdReward.isValid;
            // An invalid reward with an empty errorMsg is reported by its code, for example a
            // reward error code of 5 becomes the invalid-reward text followed by ":5".
            if (!simpleRewardVideoRewardValid && mmAdReward != null) {
                simpleRewardVideoRewardError = TextUtils.isEmpty(mmAdReward.errorMsg)
                    ? "激励视频奖励无效:" + mmAdReward.errorCode
                    : mmAdReward.errorMsg;
            }
            System.out.println(AD_TAG + "最小验证模式: 激励视频奖励回调:" + unitId
                + ", valid:" + simpleRewardVideoRewardValid
                + ", rewardCount:" + (mmAdReward == null ? 0 : mmAdReward.rewardCount)
                + ", rewardName:" + (mmAdReward == null ? "" : mmAdReward.rewardName));
        }

        @Override
        public void onAdShown(MMRewardVideoAd ad) {
            System.out.println(AD_TAG + "最小验证模式: 激励视频广告展示:" + unitId);
            // Sends a "show" event with isEnded false; the final result comes only with close.
            notifyRewardEvent("show", false, unitId, "");
        }

        @Override
        public void onAdVideoComplete(MMRewardVideoAd ad) {
            System.out.println(AD_TAG + "最小验证模式: 激励视频播放完成:" + unitId);
        }

        @Override
        public void onAdVideoSkipped(MMRewardVideoAd ad) {
            // A skip overrides any earlier valid reward, so the close that follows is reported as
            // a failure with the skip message.
            simpleRewardVideoRewardValid = false;
            simpleRewardVideoRewardError = "激励视频广告已跳过";
            System.out.println(AD_TAG + "最小验证模式: 激励视频跳过:" + unitId);
        }
    });

    // If showAd throws, the failure is reported once, and the flag and the ad are released just as
    // they would be after an error callback.
    try {
        simpleRewardVideoAd.showAd(activity);
    } catch (Exception exception) {
        String errMsg = "激励视频展示异常:" + exception;
        System.out.println(AD_TAG + "最小验证模式: " + errMsg + ",adUnitId:" + adUnitId);
        notifySimpleRewardResult(false, adUnitId, errMsg);
        simpleRewardVideoShowing = false;
        System.out.println("==========>destroy入口1");
        destroySimpleRewardAd();
    }
}

//展示激励视频广告：先加载，加载成功后立即展示
public static void showRewardVideo(final Activity activity, String adUnitId) {
    // Enables deeplink support and registers the calling activity as the activity that plays the
    // reward video.
    MMAdConfig adConfig = new MMAdConfig();
    adConfig.supportDeeplink = true;
    adConfig.setRewardVideoActivity(activity);
    final String scene = "YOUR_REWARD_VIDEO_AD_UNIT_ID";
    final MMAdRewardVideo rewardVideoLoader = new MMAdRewardVideo(activity, scene);
    // The new loader replaces any earlier one, which makes callbacks still pending from the
    // earlier load stale.
    simpleRewardVideoLoader = rewardVideoLoader;
    rewardVideoLoader.onCreate();
    System.out.println(AD_TAG + "最小验证模式: 请求展示前开始加载激励视频:" + scene);
    // The listener compares the loader it captured with the stored one, so only the latest request
    // changes state or triggers a show.
    rewardVideoLoader.load(adConfig, new MMAdRewardVideo.RewardVideoAdListener() {

        @Override
        public void onRewardVideoAdLoadError(MMAdError mmAdError) {
            System.out.println(AD_TAG + "加载广告报错");
            // A stale error is ignored and sends no event, because the current request will report
            // its own outcome.
            if (simpleRewardVideoLoader != rewardVideoLoader) {
                return;
            }
            simpleRewardVideoLoading = false;
            simpleRewardVideoAd = null;
            String errMsg = "激励视频广告加载失败:" + formatAdError(mmAdError);
            System.out.println(AD_TAG + "最小验证模式: " + errMsg + ",adUnitId:" + scene);
            notifyRewardEvent("close", false, scene, errMsg);
        }

        @Override
        public void onRewardVideoAdLoaded(final MMRewardVideoAd mmRewardVideoAd) {
            System.out.println(AD_TAG + "加载广告成功");
            // A stale ad that did load is destroyed right away, so it is never stored or shown.
            if (simpleRewardVideoLoader != rewardVideoLoader) {
                if (mmRewardVideoAd != null) {
                    mmRewardVideoAd.destroy();
                }
                return;
            }
            simpleRewardVideoLoading = false;
            // A successful request with no fill is reported as a close failure, and nothing is
            // shown.
            if (mmRewardVideoAd == null) {
                System.out.println(AD_TAG + "最小验证模式: 广告请求成功，但无填充:" + scene);
                simpleRewardVideoAd = null;
                notifyRewardEvent("close", false, scene, "广告请求成功，但无填充");
                return;
            }
            // While an ad plays, the field keeps it so that its close releases it, and the new ad
            // is destroyed; the show below is then refused. An ad refused earlier is destroyed
            // before it is replaced.
            if (simpleRewardVideoShowing) {
                mmRewardVideoAd.destroy();
            } else {
                if (simpleRewardVideoAd != null) {
                    simpleRewardVideoAd.destroy();
                }
                simpleRewardVideoAd = mmRewardVideoAd;
            }
            System.out.println(AD_TAG + "最小验证模式: 展示前加载成功，立即展示:" + scene);
            // Shows directly from the load callback, once the ad is stored or refused.
            showSimpleRewardVideoOnUiThread(activity, scene);
        }
    });
    }
}
