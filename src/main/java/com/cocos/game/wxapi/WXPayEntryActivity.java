package com.cocos.game.wxapi;

/**
 * WeChat starts this activity with its pay answers; they are handled as in WXEntryActivity.
 */
public class WXPayEntryActivity extends WXEntryActivity {
}
