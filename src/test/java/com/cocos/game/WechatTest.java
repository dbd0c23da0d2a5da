/*
 * Robolectric tests for the WeChat bridge. installWechat registers a com.tencent.mm package that
 * the SDK accepts as WeChat; each test calls an AppActivity static entry, sentToWechat picks up
 * the request intent the SDK sends to that package, and JsSide.wechatAnswers replies by launching
 * the entry activity, whose handler passes the response through WechatHelper to a JS callback.
 * Without installWechat the SDK finds no WeChat, which the last test checks.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.cocos.game.wxapi.WXEntryActivity;
import com.cocos.game.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WechatTest {

    /**
     * orderNo is no WeChat pay field yet comes back in the pay callback; dropping sign makes the
     * set incomplete.
     */
    private static final String PAY = "{\"partnerId\":\"p1\",\"prepayId\":\"w1\",\"nonceStr\":\"n1\","
            + "\"timeStamp\":\"1700000000\",\"sign\":\"s1\",\"orderNo\":\"order-7\"}";

    private Application app;

    @Before
    public void takeApp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** Stands in for an installed WeChat app that supports the given open API level. */
    private void installWechat(int supportApi) throws Exception {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // The signature is read from the SDK's own class by reflection, so the registered package
        // passes the SDK's signature check.
        wechat.signatures = new Signature[] {
                new Signature(ReflectionHelpers.<String>getStaticField(
                        Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE"))};
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = "com.tencent.mm";
        wechat.applicationInfo.metaData = new Bundle();
        // The SDK reads WeChat's supported API level from this metadata;
        // customerServiceNeedsANewEnoughWechat varies it.
        wechat.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", supportApi);
        wechat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        shadowOf(app.getPackageManager()).installPackage(wechat);
    }

    /** The extras of the request that the app sends WeChat next. */
    private Bundle sentToWechat() throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            // Each poll runs the main looper; a JS callback arriving before any request, such as a
            // WeChat-unavailable reply, fails at once instead of after the 20 s wait.
            assertNull(JsSide.pending());
            Intent sent = shadowOf(app).getNextStartedActivity();
            if (sent != null) {
                assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
                return sent.getExtras();
            }
            Thread.sleep(20);
        }
        throw new AssertionError("nothing was sent to WeChat");
    }

    @Test
    public void loginAnswerReachesJs() throws Exception {
        installWechat(0);
        JsSide.start();
        AppActivity.wechatLogin();
        Bundle request = sentToWechat();
        assertEquals("snsapi_userinfo", request.getString("_wxapi_sendauth_req_scope"));
        String state = request.getString("_wxapi_sendauth_req_state");
        // The state is the prefix followed by 32 lowercase hex digits.
        assertTrue(state, state.matches("pindou_wechat_login_[0-9a-f]{32}"));

        SendAuth.Resp answer = new SendAuth.Resp();
        answer.code = "code-1";
        // The state sent comes back unchanged, and the unset errStr arrives in the callback as an
        // empty string.
        answer.state = state;
        JsSide.wechatAnswers(WXEntryActivity.class, answer);
        JSONObject result = JsSide.next().getJSONObject(1);
        assertEquals("{\"errCode\":0,\"code\":\"code-1\",\"state\":\"" + state + "\",\"errStr\":\"\"}",
                result.toString());
    }

    @Test
    public void payAnswerReachesJsWithTheOrderNo() throws Exception {
        installWechat(0);
        JsSide.start();
        AppActivity.wechatPay(PAY);
        // The prepay id reaches WeChat; the answer through WXPayEntryActivity then yields errCode
        // 0 with orderNo order-7 from the original parameters.
        assertEquals("w1", sentToWechat().getString("_wxapi_payreq_prepayid"));

        PayResp answer = new PayResp();
        answer.prepayId = "w1";
        JsSide.wechatAnswers(WXPayEntryActivity.class, answer);
        assertEquals("[\"__wechatPayCallback\",{\"errCode\":0,\"errStr\":\"\",\"orderNo\":\"order-7\"}]",
                JsSide.next().toString());
    }

    @Test
    public void payReadsAlternateKeysAndRefusesIncompleteParameters() throws Exception {
        installWechat(0);
        JsSide.start();
        // Alternate keys: appid and package go to their fields, mchId to partnerid, prepayid,
        // noncestr and time_stamp to theirs, and outTradeNo to extdata, as the joined string below
        // traces.
        AppActivity.wechatPay("{\"appid\":\"wx2\",\"mchId\":\"p2\",\"prepayid\":\"w2\",\"package\":\"pk\","
                + "\"noncestr\":\"n2\",\"time_stamp\":\"17\",\"sign\":\"s2\",\"outTradeNo\":\"order-8\"}");
        Bundle request = sentToWechat();
        assertEquals("wx2 p2 w2 pk n2 17 s2 order-8", String.join(" ",
                request.getString("_wxapi_payreq_appid"), request.getString("_wxapi_payreq_partnerid"),
                request.getString("_wxapi_payreq_prepayid"), request.getString("_wxapi_payreq_packagevalue"),
                request.getString("_wxapi_payreq_noncestr"), request.getString("_wxapi_payreq_timestamp"),
                request.getString("_wxapi_payreq_sign"), request.getString("_wxapi_payreq_extdata")));

        // Without sign nothing is sent; the callback answers errCode -1 at once and still carries
        // the order number.
        AppActivity.wechatPay(PAY.replace("\"sign\":\"s1\",", ""));
        assertEquals("[\"__wechatPayCallback\",{\"errCode\":-1,\"errStr\":\"微信支付参数不完整\",\"orderNo\":\"order-7\"}]",
                JsSide.next().toString());
    }

    @Test
    public void shareAnswerReachesJs() throws Exception {
        installWechat(0);
        JsSide.start();
        AppActivity.wechatShare("{\"scene\":\"timeline\",\"title\":\"t\"}");
        // With no url the share fails before anything is sent.
        assertEquals("[\"__wechatShareCallback\",{\"errCode\":-1,\"errStr\":\"分享链接为空\"}]", JsSide.next().toString());

        // The thumbnail can't be fetched from a closed local port: the drawn one goes instead.
        AppActivity.wechatShare("{\"scene\":\"timeline\",\"url\":\"https://example.com/p\","
                + "\"imageUrl\":\"http://127.0.0.1:9/thumb.png\"}");
        Bundle request = sentToWechat();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, request.getInt("_wxapi_sendmessagetowx_req_scene"));
        byte[] thumb = request.getByteArray("_wxobject_thumbdata");
        // The thumbnail is non-empty and at most 32 KiB.
        assertTrue(thumb.length > 0 && thumb.length <= 32 * 1024);

        JsSide.wechatAnswers(WXEntryActivity.class, new SendMessageToWX.Resp());
        assertEquals("[\"__wechatShareCallback\",{\"errCode\":0,\"errStr\":\"\"}]", JsSide.next().toString());
    }

    /** Stands in for WeChat's provider, which takes the customer-service request as a query. */
    public static class WechatProvider extends ContentProvider {

        /**
         * Last query seen, as method name then arguments; the test resets it to null before use.
         */
        static String request;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The last path segment is the method name the SDK calls on the provider.
            request = uri.getLastPathSegment() + " " + String.join(" ", args);
            return null;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void customerServiceNeedsANewEnoughWechat() throws Exception {
        // Registers the provider under the authority that the SDK queries to open customer
        // service.
        Robolectric.setupContentProvider(WechatProvider.class, "com.tencent.mm.sdk.comm.provider");
        WechatProvider.request = null;
        installWechat(671090489);
        JsSide.start();
        AppActivity.wechatOpenCustomerService();
        assertNull(JsSide.pending());
        assertNull(WechatProvider.request);

        // At 671090489 neither a query nor a JS callback followed; one level higher, the query
        // goes through.
        installWechat(671090490);
        AppActivity.wechatOpenCustomerService();
        assertNull(JsSide.pending());
        // Arguments in order: the helper's configured app id, corp id and customer-service URL.
        assertEquals("openCustomerServiceChat YOUR_WECHAT_APP_ID YOUR_WECHAT_CORP_ID "
                + "https://work.weixin.qq.com/kfid/YOUR_KF_ID", WechatProvider.request);
    }

    @Test
    public void withoutWechatEachRequestAnswersMinusOne() throws Exception {
        JsSide.start();
        AppActivity.wechatLogin();
        assertEquals("[\"__wechatLoginCallback\",{\"errCode\":-1,\"code\":\"\",\"state\":\"\",\"errStr\":\"微信不可用\"}]",
                JsSide.next().toString());
        AppActivity.wechatPay(PAY);
        // Unlike the incomplete-parameter case, orderNo is empty here even though PAY carries one.
        assertEquals("[\"__wechatPayCallback\",{\"errCode\":-1,\"errStr\":\"微信不可用\",\"orderNo\":\"\"}]",
                JsSide.next().toString());
        AppActivity.wechatShare("{\"url\":\"https://example.com/p\"}");
        assertEquals("[\"__wechatShareCallback\",{\"errCode\":-1,\"errStr\":\"微信不可用\"}]", JsSide.next().toString());
    }
}
