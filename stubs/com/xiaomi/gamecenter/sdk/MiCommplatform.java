package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

/**
 * Stand-in for the Xiaomi game-center SDK's entry point, which no registry serves; only the members
 * XiaomiHelper calls. Xiaomi's sign-in service is not rebuilt: miLogin answers, on the main thread,
 * with the status and account that a test or the example handed to setNextLogin beforehand, and
 * with a cancelled login (-18004) when none was handed.
 */
public class MiCommplatform {

    private static final int LOGIN_CANCELLED = -18004;

    private static final MiCommplatform INSTANCE = new MiCommplatform();

    private boolean userAgreed;
    private int nextLoginStatus = LOGIN_CANCELLED;
    private MiAccountInfo nextLoginAccount;

    public static MiCommplatform getInstance() {
        return INSTANCE;
    }

    public void onUserAgreed(Context context) {
        userAgreed = true;
    }

    /**
     * Hands the answer of the next miLogin: what the user and Xiaomi's service would decide.
     */
    public void setNextLogin(int status, MiAccountInfo account) {
        nextLoginStatus = status;
        nextLoginAccount = account;
    }

    public void miLogin(Activity activity, final OnLoginProcessListener listener) {
        final int status = nextLoginStatus;
        final MiAccountInfo account = nextLoginAccount;
        nextLoginStatus = LOGIN_CANCELLED;
        nextLoginAccount = null;
        System.out.println("[MiCommplatform] miLogin, userAgreed:" + userAgreed + ", status:" + status);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.finishLoginProcess(status, account);
            }
        });
    }
}
