package com.xiaomi.ad.mediation.rewardvideoad;

/**
 * Stand-in for the Xiaomi ad SDK's reward, as handed to onAdReward.
 */
public class MMAdReward {

    public boolean isValid;
    public int errorCode;
    public String errorMsg;
    public int rewardCount;
    public String rewardName;
}
