package com.xiaomi.ad.mediation.rewardvideoad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.ad.mediation.MMAdError;

/**
 * Stand-in for the Xiaomi ad SDK's loaded reward video. There is no video: showAd plays the ad to
 * its listener on the main thread as the viewer behaves. By default the viewer watches it through
 * (shown, video complete, a valid reward, closed); a test may set nextViewer to have the viewer of
 * the next show skip or close early instead. A destroyed ad plays nothing more.
 */
public class MMRewardVideoAd {

    public enum Viewer { WATCHES, SKIPS, CLOSES_EARLY }

    public static Viewer nextViewer = Viewer.WATCHES;

    private final String adUnitId;
    private RewardVideoAdInteractionListener listener;
    private boolean destroyed;

    MMRewardVideoAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setInteractionListener(RewardVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showAd(Activity activity) {
        if (destroyed) {
            throw new IllegalStateException("ad destroyed: " + adUnitId);
        }
        final Viewer viewer = nextViewer;
        nextViewer = Viewer.WATCHES;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                RewardVideoAdInteractionListener target = listener;
                if (destroyed || target == null) {
                    return;
                }
                target.onAdShown(MMRewardVideoAd.this);
                if (viewer == Viewer.WATCHES) {
                    target.onAdVideoComplete(MMRewardVideoAd.this);
                    MMAdReward reward = new MMAdReward();
                    reward.isValid = true;
                    reward.rewardCount = 1;
                    reward.rewardName = adUnitId;
                    target.onAdReward(MMRewardVideoAd.this, reward);
                } else if (viewer == Viewer.SKIPS) {
                    target.onAdVideoSkipped(MMRewardVideoAd.this);
                }
                target.onAdClosed(MMRewardVideoAd.this);
            }
        });
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }

    public interface RewardVideoAdInteractionListener {

        void onAdClicked(MMRewardVideoAd ad);

        void onAdClosed(MMRewardVideoAd ad);

        void onAdError(MMRewardVideoAd ad, MMAdError error);

        void onAdReward(MMRewardVideoAd ad, MMAdReward reward);

        void onAdShown(MMRewardVideoAd ad);

        void onAdVideoComplete(MMRewardVideoAd ad);

        void onAdVideoSkipped(MMRewardVideoAd ad);
    }
}
