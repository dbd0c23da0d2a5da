package com.cocos.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import com.cocos.game.utils.WechatHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the game's JS side for the tests and the example: starts the app as Android does and reads
 * the JS callbacks that it hands the engine's bridge.
 */
public final class JsSide {

    private static final Pattern CALL = Pattern.compile("root\\.(\\w+)\\((.*?)\\);\\}");

    private JsSide() {
    }

    /**
     * Starts the manifest's launcher activity, after dropping any callback left from before.
     */
    public static ActivityController<? extends AppActivity> start() throws Exception {
        while (CocosJavascriptJavaBridge.waitForScript(0) != null) {
        }
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends AppActivity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(AppActivity.class);
        return Robolectric.buildActivity(launcher, launch).setup();
    }

    private static JSONArray parse(String script) throws Exception {
        Matcher call = CALL.matcher(script);
        if (!call.find()) {
            throw new AssertionError("not a callback: " + script);
        }
        return new JSONArray("[\"" + call.group(1) + "\"," + call.group(2) + "]");
    }

    /**
     * The next JS callback as [name, arguments...], running the main thread's due work while
     * waiting for it.
     */
    public static JSONArray next() throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            JSONArray callback = pending();
            if (callback != null) {
                return callback;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no JS callback came");
    }

    /**
     * Runs the main thread's due work and returns the callback it has sent by then, or null.
     */
    public static JSONArray pending() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String script = CocosJavascriptJavaBridge.waitForScript(0);
        return script == null ? null : parse(script);
    }

    /**
     * Answers the system picker that the app opened, as the user would: resultCode, and the chosen
     * file if any.
     */
    public static void answerPicker(Activity activity, int resultCode, File chosen) {
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent data = chosen == null ? null : new Intent().setData(Uri.fromFile(chosen));
        shadowOf(activity).receiveResult(picker, resultCode, data);
    }

    /**
     * The album's newest image row, with the cursor on it; the caller closes it.
     */
    public static Cursor newestAlbumImage(Context context) {
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, "_id DESC");
        if (cursor == null || !cursor.moveToFirst()) {
            throw new AssertionError("the album holds no image");
        }
        return cursor;
    }

    public static Uri uriOf(Cursor albumImage) {
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                albumImage.getLong(albumImage.getColumnIndexOrThrow("_id")));
    }

    /**
     * Delivers a WeChat answer as the WeChat app does: an intent carrying the answer, the WeChat
     * token and the SDK's checksum, which starts the app's entry activity.
     */
    public static void wechatAnswers(Class<? extends Activity> entry, BaseResp answer) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle extras = new Bundle();
        answer.toBundle(extras);
        extras.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = entry.getName();
        args.content = "weixin://sendresp?appid=" + WechatHelper.APP_ID;
        args.bundle = extras;
        shadowOf(app).clearNextStartedActivities();
        if (!MMessageActV2.send(app, args)) {
            throw new AssertionError("WeChat's answer was not sent");
        }
        Robolectric.buildActivity(entry, shadowOf(app).getNextStartedActivity()).setup();
    }
}
