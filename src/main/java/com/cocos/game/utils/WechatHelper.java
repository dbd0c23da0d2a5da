package com.cocos.game.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 微信开放平台集成助手类。
 * <p>
 * 该类是静态工具类，负责管理微信 SDK 的注册、登录、支付、分享、客服拉起，
 * 并在原生侧统一处理微信回调后，把结果回传给前端 JS 回调：
 * <ul>
 *     <li>登录：{@code __wechatLoginCallback}</li>
 *     <li>支付：{@code __wechatPayCallback}</li>
 *     <li>分享：{@code __wechatShareCallback}</li>
 * </ul>
 * </p>
 * <p>
 * 当前类还承担分享图素材的补充逻辑：
 * <ul>
 *     <li>如果前端传了 {@code thumbUrl/imageUrl}，先下载图片并压缩</li>
 *     <li>如果下载失败，则自动生成默认缩略图</li>
 * </ul>
 * </p>
 */
public final class WechatHelper {

    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    private static final String WECHAT_CONTACT_CORP_ID = "YOUR_WECHAT_CORP_ID";
    private static final String WECHAT_CONTACT_URL = "https://work.weixin.qq.com/kfid/YOUR_KF_ID";

    /**
     * 分享缩略图目标尺寸（120x120）。
     */
    private static final int THUMB_SIZE = 120;
    /**
     * 分享缩略图最大字节数（32KB）。
     */
    private static final int MAX_THUMB_BYTES = 32 * 1024;
    /**
     * 当前项目微信登录 state 的默认前缀。
     * <p>
     * 真正发起登录时会在此基础上拼一段随机串。
     * </p>
     */
    private static final String DEFAULT_LOGIN_STATE_PREFIX = "pindou_wechat_login_";

    private static IWXAPI api;
    private static Context appContext;

    /**
     * 记录本次支付对应的业务单号。
     * <p>
     * 支付回调时用这里缓存的单号补齐 JS 回调中的 {@code orderNo} 字段。
     * </p>
     */
    private static String pendingPayOrderNo = "";

    /**
     * 工具类私有构造函数，禁止实例化。
     */
    private WechatHelper() {

    }

    /**
     * 生成微信分享缩略图字节数组。
     * <p>
     * 拿到一张原始 Bitmap 后：
     * <ul>
     *     <li>先缩放到固定尺寸</li>
     *     <li>再从高质量到低质量循环压缩</li>
     *     <li>直到输出字节数不超过 {@link #MAX_THUMB_BYTES} 或质量降到下限</li>
     * </ul>
     * 原始图像会在压缩后被回收。
     * </p>
     *
     * @param source 原始图像。
     * @return 可直接塞入微信分享消息的缩略图字节数组。
     */
    private static byte[] compressThumb(Bitmap source) {
        if (source == null) {
            return null;
        }
        // 缩略图统一缩放为 THUMB_SIZE x THUMB_SIZE 像素
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(source, THUMB_SIZE, THUMB_SIZE, true);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // 从最高质量开始尝试，逐步降低质量，直到输出字节数不超过MAX_THUMB_BYTES
        int quality = 90;
        // At most six JPEG passes run, at qualities 90, 80, 70, 60, 50 and 40. If the quality-40
        // output is still over MAX_THUMB_BYTES, that output is returned anyway.
        do {
            // reset() discards the previous attempt's bytes, so the stream holds only the latest
            // pass.
            outputStream.reset();
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            quality -= 10;
        } while (outputStream.size() > MAX_THUMB_BYTES && quality >= 40);
        // createScaledBitmap can hand back the same object when the source is already THUMB_SIZE
        // square, so the scaled copy is recycled only when it is a distinct bitmap. This keeps the
        // same bitmap from being recycled twice.
        if (scaledBitmap != source && !scaledBitmap.isRecycled()) {
            scaledBitmap.recycle();
        }
        // The caller's bitmap is always consumed here. Callers must not draw or reuse the source
        // after passing it in.
        if (!source.isRecycled()) {
            source.recycle();
        }
        return outputStream.toByteArray();
    }

    /**
     * 生成默认分享缩略图。
     * <p>
     * 当远程下载失败或未传图片地址时，
     * 用项目默认品牌色绘制一张简单缩略图兜底。
     * </p>
     *
     * @return 默认缩略图字节数组。
     */
    private static byte[] createDefaultThumbData() {
        // The default image is already THUMB_SIZE square, so compressThumb reuses it unscaled and
        // recycles it once.
        Bitmap bitmap = Bitmap.createBitmap(THUMB_SIZE, THUMB_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // 设置默认背景色（金黄色）
        canvas.drawColor(Color.rgb(255, 192, 1));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(25, 23, 10));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        paint.setTextSize(40f);
        // 计算文字垂直居中的Y坐标：基线位置 = 中心点 - (上升高度 + 下降高度) / 2
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float x = THUMB_SIZE / 2f;
        // Ascent is negative and descent is positive, so this lowers the baseline to centre the
        // glyph box. For example, ascent -37 and descent 10 give y = 60 - (-27 / 2) = 73.5.
        float y = THUMB_SIZE / 2f - (metrics.ascent + metrics.descent) / 2f;
        canvas.drawText("拼豆岛", x, y, paint);
        return compressThumb(bitmap);
    }

    /**
     * 下载并压缩分享缩略图。
     * <p>
     * 这里直接使用原生 {@link HttpURLConnection} 完成下载，
     * 只接受 {@code http://} 与 {@code https://} 地址。
     * 下载失败时仅返回 {@code null}，由调用方决定是否走默认图兜底。
     * </p>
     *
     * @param thumbUrl 前端传入的缩略图地址。
     * @return 下载并压缩后的字节数组，失败时返回 {@code null}。
     */
    private static byte[] downloadThumbData(String thumbUrl) {
        if (TextUtils.isEmpty(thumbUrl)) {
            return null;
        }
        // Other schemes, such as file or relative paths, are never fetched and go straight to the
        // default thumbnail.
        if (!thumbUrl.startsWith("http://") && !thumbUrl.startsWith("https://")) {
            return null;
        }
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        try {
            connection = (HttpURLConnection) new URL(thumbUrl).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setInstanceFollowRedirects(true);
            // 获取输入流并解码为Bitmap
            inputStream = connection.getInputStream();
            // decodeStream returns null for data that is not an image. compressThumb then returns
            // null, and loadThumbData falls back to the default thumbnail.
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            return compressThumb(bitmap);
        } catch (Exception e) {
            System.out.println("[WechatHelper] download thumb failed:" + e);
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * 确保微信环境已准备完成。
     * <p>
     * 当前统一校验两件事：
     * <ul>
     *     <li>IWXAPI 实例存在</li>
     *     <li>设备已安装微信</li>
     * </ul>
     * </p>
     *
     * @param context 用于初始化微信 SDK 的上下文。
     * @param scene 当前动作场景名。
     * @return 是否可以继续执行微信能力。
     */
    private static boolean ensureReady(Context context, String scene) {
        IWXAPI wxApi = getApi(context);
        if (wxApi == null) {
            System.out.println("[WechatHelper] " + scene + " failed: api null");
            return false;
        }
        if (!wxApi.isWXAppInstalled()) {
            System.out.println("[WechatHelper] " + scene + " failed: wx not installed");
            return false;
        }
        return true;
    }

    /**
     * 把原生回调结果同步给前端 JS。
     * <p>
     * 这里不依赖固定全局对象，而是依次尝试 {@code globalThis}、
     * {@code window}、以及当前作用域 {@code this}。
     * 由调用方显式传入要回调的函数名，例如：
     * <ul>
     *     <li>{@code __wechatLoginCallback}</li>
     *     <li>{@code __wechatPayCallback}</li>
     *     <li>{@code __wechatShareCallback}</li>
     * </ul>
     * </p>
     *
     * @param callbackName   前端暴露的全局回调函数名。
     * @param callbackParams 传给前端 JS 的结果对象。
     */
    private static void evalJsCallback(String callbackName, JSONObject callbackParams) {
        // callbackName is spliced in as a JS identifier and the params as a JSON object literal.
        // If no root exposes that function, the script does nothing and no error reaches Java.
        String jsBody =
                "(function(){" +
                "var root=(typeof globalThis!=='undefined'&&globalThis)||(typeof window!=='undefined'&&window)||this;" +
                "if(root&&root." + callbackName + "){" +
                "root." + callbackName + "(" + callbackParams.toString() + ");" +
                        "}" +
                        "})();";
        // The notify methods are called from the main thread and from the share worker thread.
        // Evaluation is always moved to the game thread.
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                CocosJavascriptJavaBridge.evalString(jsBody);
            }
        });
    }

    /**
     * 获取微信 API 实例，未初始化时自动调用 {@link #init(Context)}。
     *
     * @param context 用于初始化微信 SDK 的上下文，可传 Activity 或 ApplicationContext。
     * @return 已注册的微信 API 实例；初始化失败返回 null。
     */
    public static IWXAPI getApi(Context context) {
        // With a null context, init returns early and this returns null, and ensureReady reports
        // "api null".
        if (api == null) {
            init(context);
        }
        return api;
    }

    /**
     * 处理微信发来的 onReq 事件。
     * <p>
     * 当前项目暂不处理微信发起的请求，这里只打印日志留档。
     * </p>
     *
     * @param request 微信发来的请求对象。
     */
    public static void handleReq(BaseReq request) {
        System.out.println("[WechatHelper] onReq:" + (request == null ? "null" : request.getClass().getName()));
    }

    /**
     * 处理微信返回的响应，转发结果给前端 JS。
     * <p>
     * 现阶段只区分以下三类结果：
     * <ul>
     *     <li>登录：{@link SendAuth.Resp}</li>
     *     <li>支付：响应类型为 {@link ConstantsAPI#COMMAND_PAY_BY_WX}</li>
     *     <li>分享：{@link SendMessageToWX.Resp}</li>
     * </ul>
     * </p>
     *
     * @param response 微信返回的响应对象。
     */
    public static void handleResp(BaseResp response) {
        if (response == null) {
            return;
        }
        System.out.println("[WechatHelper] onResp type:" + response.getType() + ", errCode:" +
                response.errCode + ", errStr:" + response.errStr);
        // 登录回调处理
        if (response instanceof SendAuth.Resp) {
            SendAuth.Resp authResp = (SendAuth.Resp) response;
            notifyLogin(authResp.errCode, authResp.code, authResp.state, safeErrStr(authResp));
            return;
        }
        // 支付回调处理，响应类型为 5
        if (response.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // The order number comes from the latest pay() call and is not cleared after the
            // callback. A response with no earlier pay() reports an empty orderNo.
            notifyPay(response.errCode, safeErrStr(response), pendingPayOrderNo);
            return;
        }
        // 分享回调处理
        if (response instanceof SendMessageToWX.Resp) {
            notifyShare(response.errCode, safeErrStr(response));
        }
    }

    /**
     * 初始化并注册微信 SDK。
     * <p>
     * {@link #getApi(Context)} 在实例尚未创建时会自动调用本方法。
     * </p>
     *
     * @param context 上下文，内部会转为 Application Context。
     */
    public static synchronized void init(Context context) {
        if (context == null) {
            return;
        }
        // Only the application context is kept, so no Activity is held by the static field.
        appContext = context.getApplicationContext();
        if (api == null) {
            // 创建微信API实例并注册应用ID
            api = WXAPIFactory.createWXAPI(appContext, APP_ID, true);
        }
        // registerApp runs on every init call, even when the instance already existed.
        boolean registered = api.registerApp(APP_ID);
        System.out.println("[WechatHelper] registerApp:" + registered);
    }

    /**
     * 加载分享缩略图数据。
     * <p>
     * 优先走“远程下载并压缩”，若失败则使用默认缩略图兜底。
     * </p>
     *
     * @param thumbUrl 前端传入的缩略图地址，可为空。
     * @return 可用于微信分享消息的缩略图字节数组。
     */
    private static byte[] loadThumbData(String thumbUrl) {
        byte[] data = downloadThumbData(thumbUrl);
        // A non-null but empty result also counts as a failed download.
        if (data != null && data.length > 0) {
            return data;
        }
        return createDefaultThumbData();
    }

    /**
     * 发起微信登录请求。
     * <p>
     * 内部会自动生成一个带随机后缀的 state。
     * 实际请求投递到主线程执行。
     * </p>
     *
     * @param context 当前 Activity 或 ApplicationContext，用于初始化微信 SDK。
     */
    public static void login(Context context) {
        if (!ensureReady(context, "login")) {
            // Failures raised before any request is sent use errCode -1 with an empty code and
            // state.
            notifyLogin(-1, "", "", "微信不可用");
            return;
        }
        // 生成带随机后缀的 state
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // state is the prefix plus the UUID's 32 hex digits, since the 4 hyphens of the
        // 36-character form are removed.
        req.state = DEFAULT_LOGIN_STATE_PREFIX + UUID.randomUUID().toString().replace("-", "");
        // Readiness is checked on the caller's thread, but sendReq runs later on the main looper.
        // That is why api is checked again inside the runnable.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean ok = api != null && api.sendReq(req);
                System.out.println("[WechatHelper] send login req:" + ok + ", state:" + req.state);
                if (!ok) {
                    // The generated state is still returned here, so JS can match the failure to
                    // this attempt.
                    notifyLogin(-1, "", req.state, "微信登录请求发送失败");
                }
            }
        });
    }

    /**
     * 登录结果回调 JS。
     * <p>
     * 对应前端全局函数：{@code __wechatLoginCallback}。
     * </p>
     */
    private static void notifyLogin(int errCode, String code, String state, String errStr) {
        JSONObject object = new JSONObject();
        try {
            object.put("errCode", errCode);
            // Null strings are replaced with empty ones, so JS always receives every key.
            object.put("code", code == null ? "" : code);
            object.put("state", state == null ? "" : state);
            object.put("errStr", errStr == null ? "" : errStr);
        } catch (Exception ignored) {
        }
        evalJsCallback("__wechatLoginCallback", object);
    }

    /**
     * 支付结果回调 JS。
     * <p>
     * 对应前端全局函数：{@code __wechatPayCallback}。
     * </p>
     */
    private static void notifyPay(int errCode, String errStr, String orderNo) {
        JSONObject object = new JSONObject();
        try {
            object.put("errCode", errCode);
            object.put("errStr", errStr == null ? "" : errStr);
            object.put("orderNo", orderNo == null ? "" : orderNo);
        } catch (Exception ignored) {
        }
        evalJsCallback("__wechatPayCallback", object);
    }

    /**
     * 分享结果回调 JS。
     * <p>
     * 对应前端全局函数：{@code __wechatShareCallback}。
     * </p>
     */
    private static void notifyShare(int errCode, String errStr) {
        JSONObject object = new JSONObject();
        try {
            object.put("errCode", errCode);
            object.put("errStr", errStr == null ? "" : errStr);
        } catch (Exception ignored) {
        }
        evalJsCallback("__wechatShareCallback", object);
    }

    /**
     * 拉起微信侧的客服会话。
     * <p>
     * 内部使用企微客服配置中的固定 {@code corpId/url}，
     * 并在真正发请求前校验当前微信版本是否支持打开客服聊天 API。
     * </p>
     *
     * @param context 当前 Activity 或 ApplicationContext。
     */
    public static void openCustomerService(Context context) {
        // No JS callback exists for customer service. Every failure path here only logs.
        if (!ensureReady(context, "customerService")) {
            return;
        }
        if (TextUtils.isEmpty(WECHAT_CONTACT_CORP_ID) || TextUtils.isEmpty(WECHAT_CONTACT_URL)) {
            System.out.println("[WechatHelper] customerService failed: empty corpId or url");
            return;
        }
        // 微信版本检测，低于该 API 版本时不支持打开微信客服聊天
        if (api.getWXAppSupportAPI() < Build.SUPPORT_OPEN_CUSTOMER_SERVICE_CHAT) {
            System.out.println("[WechatHelper] customerService failed: wx version not support open customer service chat");
            return;
        }
        final WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
        req.corpId = WECHAT_CONTACT_CORP_ID;
        req.url = WECHAT_CONTACT_URL;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean ok = api != null && api.sendReq(req);
                System.out.println("[WechatHelper] send customer service req:" + ok);
            }
        });
    }

    /**
     * 把前端传入的 JSON 字符串安全解析成对象。
     * <p>
     * 解析失败时返回空对象。
     * 是一个内部工具方法。
     * </p>
     *
     * @param raw 原始 JSON 文本。
     * @return 解析成功后的对象，或一个空的 {@link JSONObject}。
     */
    private static JSONObject parseJson(String raw) {
        try {
            // Null or empty input, and malformed JSON, both yield an empty object. Every later
            // lookup then falls to its default, so pay fails validation and share fails on the
            // empty link.
            if (!TextUtils.isEmpty(raw)) {
                return new JSONObject(raw);
            }
        } catch (Exception e) {
            System.out.println("[WechatHelper] parse json failed:" + e);
        }
        return new JSONObject();
    }

    /**
     * 使用前端提供的支付参数拉起微信支付。
     * <p>
     * 读取的字段（含备选字段名）：
     * <ul>
     *     <li>appId</li>
     *     <li>partnerId / mchId</li>
     *     <li>prepayId</li>
     *     <li>packageValue / package</li>
     *     <li>nonceStr</li>
     *     <li>timeStamp</li>
     *     <li>sign</li>
     *     <li>orderNo / outTradeNo（可选）</li>
     * </ul>
     * </p>
     * <p>
     * 该方法不生成支付签名，所有支付参数需由外部生成好后再传入。
     * </p>
     *
     * @param context   当前 Activity 或 ApplicationContext。
     * @param payParams 支付参数 JSON 字符串。{@link PayReq} 需要的字段会在这里逐项读取；
     */
    public static void pay(Context context, String payParams) {
        if (!ensureReady(context, "pay")) {
            notifyPay(-1, "微信不可用", "");
            return;
        }

        final JSONObject object = parseJson(payParams);
        final PayReq req = new PayReq();
        // For each field the first key present wins. For example, if appId is absent, appid is
        // read, and only then APP_ID.
        req.appId = object.optString("appId", object.optString("appid", APP_ID));
        req.partnerId = object.optString("partnerId", object.optString("partnerid", object.optString("mchId", "")));
        req.prepayId = object.optString("prepayId", object.optString("prepayid", ""));
        req.packageValue = object.optString("packageValue", object.optString("package", object.optString("packageStr", "Sign=WXPay")));
        req.nonceStr = object.optString("nonceStr", object.optString("noncestr", ""));
        req.timeStamp = object.optString("timeStamp", object.optString("timestamp", object.optString("time_stamp", "")));
        req.sign = object.optString("sign", "");
        // 通过 extData 字段携带业务单号
        final String orderNo = object.optString("orderNo", object.optString("outTradeNo", ""));
        req.extData = orderNo;

        // The order number is stored before validation, so the incomplete-parameters failure still
        // reports it to JS.
        pendingPayOrderNo = orderNo == null ? "" : orderNo;
        // 校验关键支付参数是否完整
        if (TextUtils.isEmpty(req.partnerId)
                || TextUtils.isEmpty(req.prepayId)
                || TextUtils.isEmpty(req.nonceStr)
                || TextUtils.isEmpty(req.timeStamp)
                || TextUtils.isEmpty(req.sign)) {
            notifyPay(-1, "微信支付参数不完整", pendingPayOrderNo);
            return;
        }
        // 拉起微信支付，使用Handler确保在主线程执行
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean ok = api != null && api.sendReq(req);
                // This reads the shared field when the runnable runs, not when pay() was called. A
                // second pay() call before then changes the value logged and reported here.
                System.out.println("[WechatHelper] send pay req:" + ok + ", orderNo:" + pendingPayOrderNo);
                if (!ok) {
                    notifyPay(-1, "微信支付请求发送失败", pendingPayOrderNo);
                }
            }
        });
    }

    /**
     * 安全读取微信响应对象中的错误描述。
     *
     * @param baseResp 微信回调响应对象。
     * @return 非空的 {@code errStr}，空时返回空字符串。
     */
    private static String safeErrStr(BaseResp baseResp) {
        return baseResp != null && baseResp.errStr != null ? baseResp.errStr : "";
    }

    /**
     * 把分享素材和目标场景组装成微信分享请求并异步发送。
     * <p>
     * 这里统一用 {@link Handler} 投递到主线程。
     * </p>
     *
     * @param webpageUrl 最终分享的网页地址。
     * @param title      分享标题。
     * @param desc       分享描述。
     * @param thumbData  缩略图字节数组。
     * @param scene      目标分享位置，使用微信 API 的场景定义。
     */
    private static void sendShareRequest(final String webpageUrl, final String title, final String desc,
                                         final byte[] thumbData, final int scene) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = webpageUrl;

                final WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = title;
                msg.description = desc;
                // A null or empty thumbnail leaves thumbData unset on the message.
                if (thumbData != null && thumbData.length > 0) {
                    msg.thumbData = thumbData;
                }

                final SendMessageToWX.Req req = new SendMessageToWX.Req();
                // The transaction is unique only to the millisecond of sending.
                req.transaction = "webpage" + System.currentTimeMillis();
                req.message = msg;
                req.scene = scene;

                boolean ok = api != null && api.sendReq(req);
                System.out.println("[WechatHelper] send share req:" + ok + ", scene:" + scene
                        + ", url:" + webpageUrl);
                if (!ok) {
                    notifyShare(-1, "微信分享请求发送失败");
                }
            }
        });
    }

    /**
     * 对外暴露的分享入口。
     * <p>
     * 基础入参为一个 JSON 字符串 {@code shareParams}，方便从 JS 侧直接透传。
     * 支持的字段包括：
     * <ul>
     *     <li>{@code scene}：{@code session} / {@code timeline}</li>
     *     <li>{@code title}：分享标题</li>
     *     <li>{@code content / description}：分享描述</li>
     *     <li>{@code url / webpageUrl}：分享跳转地址</li>
     *     <li>{@code thumbUrl / imageUrl}：分享缩略图地址</li>
     * </ul>
     * </p>
     * <p>
     * 当前实现是在子线程下载图片，完成后再回到主线程真正投递微信请求。
     * </p>
     *
     * @param context     当前 Activity 或 ApplicationContext。
     * @param shareParams 分享参数 JSON 字符串。
     */
    public static void shareWebpage(Context context, String shareParams) {
        if (!ensureReady(context, "share")) {
            notifyShare(-1, "微信不可用");
            return;
        }
        final JSONObject object = parseJson(shareParams);
        // 支持朋友圈和聊天两种分享场景，默认分享到聊天
        final int scene = "timeline".equals(object.optString("scene", "session"))
                ? SendMessageToWX.Req.WXSceneTimeline
                : SendMessageToWX.Req.WXSceneSession;

        final String webpageUrl = object.optString("webpageUrl", object.optString("url", ""));
        final String title = object.optString("title", "拼豆岛");
        final String content = object.optString("content", object.optString("description", ""));
        // 缩略图URL可为空，为空时使用默认缩略图
        final String thumbUrl = object.optString("thumbUrl", object.optString("imageUrl", ""));

        // The link is checked before the worker thread starts, so an empty link fails at once
        // without a download.
        if (TextUtils.isEmpty(webpageUrl)) {
            notifyShare(-1, "分享链接为空");
            return;
        }

        // Network I/O is not allowed on the Android main thread, so the download runs on its own
        // thread. The connect and read timeouts of 5 s each bound how long it can take. The WeChat
        // request is then posted back to the main looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] thumbData = loadThumbData(thumbUrl);
                sendShareRequest(webpageUrl, title, content, thumbData, scene);
            }
        }, "wechat-share-thumb").start();
    }
}
