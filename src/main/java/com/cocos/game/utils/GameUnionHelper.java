package com.cocos.game.utils;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

import org.json.JSONObject;

/**
 * Hands the union platforms' login results to the Cocos JS side.
 */
public class GameUnionHelper {

    public static void notifyOppoLoginResult(boolean success, String data, int code) {
        try {
            JSONObject result = new JSONObject();
            result.put("success", success);
            result.put("data", data);
            result.put("code", code);

            // Called the same way as XiaomiHelper.notifyRewardEvent: the JSON as an object literal,
            // the callback looked up on globalThis, window or self.
            final String script = "(function(){" +
                "var root=(typeof globalThis!=='undefined'&&globalThis)||" +
                "(typeof window!=='undefined'&&window)||" +
                "(typeof self!=='undefined'&&self)||this;" +
                "if(root&&root.__platformAdapterLoginCallback){" +
                "root.__platformAdapterLoginCallback(" + result.toString() + ");" +
                "}else if(typeof console!=='undefined'&&console.log){" +
                "console.log('[Android登录] native callback missing');" +
                "}" +
                "})();";
            CocosHelper.runOnGameThread(new Runnable() {
                @Override
                public void run() {
                    CocosJavascriptJavaBridge.evalString(script);
                }
            });
        } catch (Exception e) {
            System.out.println("[GameUnionHelper]通知JS失败:" + e);
        }
    }
}
