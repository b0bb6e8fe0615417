/*
 * Stand-in for the QQ sign-in SDK (com.tencent.tauth), which is not available here: only what
 * this app calls. Its login answers as the QQ app would for the one account signed in on this
 * device: the open id is made from the app id, fresh tokens from the open id, the scope and a
 * counter.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Tencent {

    /**
     * How long the tokens it gives stay valid, in seconds (90 days).
     */
    public static final long TOKEN_LIFETIME = 90L * 24 * 3600;

    private static int sLogins = 0;

    private final String mAppId;
    private String mAccessToken;

    private Tencent(String appId) {
        mAppId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /**
     * Answers on the UI thread through the listener: onComplete with openid, access_token,
     * pay_token and expires_in; without an activity to return to, onError. Returns 0 when the
     * login started.
     */
    public int login(Activity activity, String scope, final IUiListener listener) {
        Handler ui = new Handler(Looper.getMainLooper());
        if (activity == null) {
            ui.post(() -> listener.onError(new UiError(-1, "no activity to log in from", null)));
            return -1;
        }
        final JSONObject answer = new JSONObject();
        try {
            String openId = hex("qq-account:" + mAppId);
            mAccessToken = hex(openId + ":" + scope + ":access:" + (++sLogins) + ":" + System.nanoTime());
            answer.put("ret", 0);
            answer.put("openid", openId);
            answer.put("access_token", mAccessToken);
            answer.put("pay_token", hex(mAccessToken + ":pay"));
            answer.put("expires_in", TOKEN_LIFETIME);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        ui.post(() -> listener.onComplete(answer));
        return 0;
    }

    public void logout(Context context) {
        mAccessToken = null;
    }

    static String hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032X", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
