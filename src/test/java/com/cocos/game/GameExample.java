package com.cocos.game;

import android.app.Activity;
import android.database.Cursor;

import com.cocos.game.utils.CreatePaperNativeHelper;
import com.cocos.game.utils.unionRelate.xiaomiRelate.XiaomiHelper;
import com.cocos.game.wxapi.WXEntryActivity;
import com.cocos.game.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: launches the app as Android does and plays the game's JS side once, with the input
 * given on the command line (see the README). Every JS callback the app sends is printed as [JS].
 * It is no test of its own: the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    private static String input(String name) {
        String value = System.getProperty(name);
        if (value == null) {
            throw new IllegalArgumentException("missing -D" + name + "=...");
        }
        return value;
    }

    @Test
    public void play() throws Exception {
        ActivityController<? extends AppActivity> app = JsSide.start();
        AppActivity activity = app.get();

        // Bead pattern: the user picks the image, JS converts it and saves the result to the album.
        CreatePaperNativeHelper.openImagePicker();
        JsSide.answerPicker(activity, Activity.RESULT_OK, new File(input("image")).getAbsoluteFile());
        JsSide.next();
        CreatePaperNativeHelper.convertSelectedImage(input("options"));
        JsSide.next();
        CreatePaperNativeHelper.saveLastResult(input("fileName"));
        if (JsSide.next().getBoolean(1)) {
            try (Cursor saved = JsSide.newestAlbumImage(activity);
                    InputStream png = activity.getContentResolver().openInputStream(JsSide.uriOf(saved))) {
                Files.copy(png, Paths.get(input("out")), StandardCopyOption.REPLACE_EXISTING);
                System.out.println("album PNG copied to " + input("out"));
            }
        }

        // WeChat: no WeChat app is installed here, so each request answers "微信不可用". Then
        // WeChat's answers are delivered to the entry activities as the WeChat app would.
        AppActivity.wechatLogin();
        JsSide.next();
        AppActivity.wechatPay(input("payParams"));
        JsSide.next();
        AppActivity.wechatShare(input("shareParams"));
        JsSide.next();
        AppActivity.wechatOpenCustomerService();
        SendAuth.Resp login = new SendAuth.Resp();
        login.code = "example-code";
        login.state = "pindou_wechat_login_example";
        JsSide.wechatAnswers(WXEntryActivity.class, login);
        JsSide.next();
        JsSide.wechatAnswers(WXPayEntryActivity.class, new PayResp());
        JsSide.next();
        JsSide.wechatAnswers(WXEntryActivity.class, new SendMessageToWX.Resp());
        JsSide.next();

        // Xiaomi: init once the user accepts the privacy policy, log in (the sign-in stand-in
        // answers with the status and account given), show a reward video, and release the ad
        // state when the activity is destroyed.
        XiaomiHelper.init_after_privacy();
        MiCommplatform.getInstance().setNextLogin(Integer.parseInt(input("loginStatus")),
                new MiAccountInfo(input("uid"), input("sessionId"), input("nickName")));
        XiaomiHelper.doXiaomiLogin(true);
        JsSide.next();
        AppActivity.showRewardVideo("reward_example");
        JsSide.next();
        JsSide.next();
        app.pause().stop().destroy();
    }
}
