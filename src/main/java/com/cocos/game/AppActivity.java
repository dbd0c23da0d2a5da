/*
 * Launcher activity that stores its newest instance in a static field and forwards lifecycle
 * events to the helpers: creation initialises the image and WeChat helpers with it, activity and
 * permission results go to the image helper, and destruction calls XiaomiHelper.destroy. The
 * static WeChat and reward-video entries all read that field, so they need onCreate to have run
 * first.
 */
package com.cocos.game;

import android.content.Intent;
import android.os.Bundle;

import com.cocos.game.utils.CreatePaperNativeHelper;
import com.cocos.game.utils.WechatHelper;
import com.cocos.game.utils.unionRelate.xiaomiRelate.XiaomiHelper;
import com.cocos.lib.CocosActivity;

/**
 * The launcher activity. It hands the helpers the activity, its results and its end, and gives the
 * game's JS a static entry for each helper method that needs the activity.
 */
public class AppActivity extends CocosActivity {

    /**
     * Null until the first onCreate, then the most recently created instance; nothing here clears
     * it.
     */
    public static AppActivity appActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appActivity = this;
        CreatePaperNativeHelper.init(this);
        WechatHelper.init(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CreatePaperNativeHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request code and grant results are passed on; CreatePaperTest calls this
        // directly to simulate a denied storage permission.
        CreatePaperNativeHelper.handleRequestPermissionsResult(requestCode, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        XiaomiHelper.destroy();
    }

    public static void wechatLogin() {
        WechatHelper.login(appActivity);
    }

    public static void wechatPay(String payParams) {
        WechatHelper.pay(appActivity, payParams);
    }

    public static void wechatShare(String shareParams) {
        WechatHelper.shareWebpage(appActivity, shareParams);
    }

    public static void wechatOpenCustomerService() {
        WechatHelper.openCustomerService(appActivity);
    }

    public static void showRewardVideo(String adUnitId) {
        XiaomiHelper.showRewardVideo(appActivity, adUnitId);
    }
}
