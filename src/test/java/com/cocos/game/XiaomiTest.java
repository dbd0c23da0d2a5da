/*
 * Drives the Xiaomi reward-video and login paths under Robolectric and checks the callbacks that
 * reach the JS side. Each test starts the app with JsSide.start and triggers an ad through
 * AppActivity or a login through XiaomiHelper. It then reads each callback as a JSON array:
 * element 0 names the callback and element 1 holds its result. The SDKs' answers are steered
 * beforehand through MMRewardVideoAd.nextViewer and MiCommplatform.setNextLogin.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cocos.game.utils.unionRelate.xiaomiRelate.XiaomiHelper;
import com.xiaomi.ad.mediation.rewardvideoad.MMRewardVideoAd;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class XiaomiTest {

    /** The next reward-video callback as "event isEnded [errMsg]". */
    private static String reward() throws Exception {
        JSONArray callback = JsSide.next();
        assertEquals("__platformAdapterRewardVideoCallback", callback.getString(0));
        JSONObject result = callback.getJSONObject(1);
        assertEquals(3, result.getInt("platform"));
        // optString gives an empty string when errMsg is absent, and trim drops the trailing
        // space, so a watched-through ad yields "close true".
        return (result.getString("event") + " " + result.getBoolean("isEnded") + " "
                + result.optString("errMsg")).trim();
    }

    private static String login(boolean needSign, int status) throws Exception {
        // The next miLogin answers with this status and account, then falls back to a cancelled
        // login (-18004).
        MiCommplatform.getInstance().setNextLogin(status, new MiAccountInfo("u1", "s1", "小米"));
        XiaomiHelper.doXiaomiLogin(needSign);
        // pending gives null when no login callback was sent, and this helper passes that null on.
        JSONArray sent = JsSide.pending();
        if (sent == null) {
            return null;
        }
        assertEquals("__platformAdapterLoginCallback", sent.getString(0));
        return sent.getJSONObject(1).toString();
    }

    @Test
    public void rewardVideoPlaysOnceTheAdSdkIsInitialised() throws Exception {
        // As in a fresh app process: the ad SDK is not initialised yet.
        ReflectionHelpers.setStaticField(XiaomiHelper.class, "adSdkInitialized", false);
        JsSide.start();
        AppActivity.showRewardVideo("reward_1");
        assertEquals("close false 小米广告SDK未初始化完成", reward());

        XiaomiHelper.init_after_privacy();
        AppActivity.showRewardVideo("reward_1");
        assertEquals("show false", reward());
        // A watched ad sends show with isEnded false, then close with isEnded true, and nothing
        // more.
        assertEquals("close true", reward());
        assertNull(JsSide.pending());
    }

    @Test
    public void skippedOrEarlyClosedAdEndsUnrewardedWithOneClose() throws Exception {
        JsSide.start();
        XiaomiHelper.init_after_privacy();
        // nextViewer covers only the next showAd and then reverts to WATCHES, so each case sets it
        // again.
        MMRewardVideoAd.nextViewer = MMRewardVideoAd.Viewer.SKIPS;
        AppActivity.showRewardVideo("reward_1");
        assertEquals("show false", reward());
        assertEquals("close false 激励视频广告已跳过", reward());
        assertNull(JsSide.pending());

        MMRewardVideoAd.nextViewer = MMRewardVideoAd.Viewer.CLOSES_EARLY;
        AppActivity.showRewardVideo("reward_1");
        assertEquals("show false", reward());
        assertEquals("close false 激励视频广告提前关闭", reward());
        assertNull(JsSide.pending());
    }

    @Test
    public void destroyingTheActivityReleasesTheShowingAd() throws Exception {
        ActivityController<? extends AppActivity> app = JsSide.start();
        XiaomiHelper.init_after_privacy();
        AppActivity.showRewardVideo("reward_1");
        // The ad loads and starts showing; the viewer has not closed it yet.
        shadowOf(Looper.getMainLooper()).runOneTask();
        app.pause().stop().destroy();

        // A fresh activity must still get a full show and close pair, with no callback left over
        // from the destroyed ad.
        JsSide.start();
        AppActivity.showRewardVideo("reward_1");
        assertEquals("show false", reward());
        assertEquals("close true", reward());
        assertNull(JsSide.pending());
    }

    @Test
    public void loginHandsTheAccountToJs() throws Exception {
        JsSide.start();
        JSONObject result = new JSONObject(login(true, 0));
        assertTrue(result.getBoolean("success"));
        assertEquals(0, result.getInt("code"));
        // data holds the account as a JSON string inside the result, not as a nested object.
        assertEquals("{\"uid\":\"u1\",\"sessionId\":\"s1\",\"nickName\":\"小米\"}", result.getString("data"));
    }

    @Test
    public void loginFailuresMapToCodes() throws Exception {
        JsSide.start();
        // -18004 and -12 both map to code 100 and -102 maps to code 101, and the data text keeps
        // its trailing space.
        assertEquals("{\"success\":false,\"data\":\"取消登录 \",\"code\":100}", login(true, -18004));
        assertEquals("{\"success\":false,\"data\":\"取消登录 \",\"code\":100}", login(true, -12));
        assertEquals("{\"success\":false,\"data\":\"登录失败 \",\"code\":101}", login(true, -102));
        // Status -18006, and a login with needSign false, send nothing to JS.
        assertNull(login(true, -18006));
        assertNull(login(false, 0));
    }
}
