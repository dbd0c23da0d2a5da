/*
 * Activity that WeChat starts with a response intent: a fresh start and a reused instance both
 * pass the intent to the WeChat API's handleIntent with this activity as handler, which calls
 * onReq or onResp, each forwarding to WechatHelper, and the activity then finishes.
 */
package com.cocos.game.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cocos.game.utils.WechatHelper;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * WeChat starts this activity with its answers (login, share, customer service). It hands them to
 * WechatHelper and finishes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent current for a reused instance.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        WechatHelper.getApi(this).handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
        WechatHelper.handleReq(req);
    }

    @Override
    public void onResp(BaseResp resp) {
        WechatHelper.handleResp(resp);
    }
}
