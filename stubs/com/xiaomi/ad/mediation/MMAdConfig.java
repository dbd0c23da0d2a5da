package com.xiaomi.ad.mediation;

import android.app.Activity;

/**
 * Stand-in for the Xiaomi ad SDK's request settings; only the members XiaomiHelper sets. The
 * stand-in ad plays to its listener, so it needs neither deep links nor an activity of its own.
 */
public class MMAdConfig {

    public boolean supportDeeplink;

    public void setRewardVideoActivity(Activity activity) {
    }
}
