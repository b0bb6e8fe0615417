package com.tencent.ysdk.api;

import android.app.Activity;
import android.content.Intent;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.module.user.UserApi;
import com.tencent.ysdk.shell.module.user.impl.freelogin.FreeLoginUserApiImpl;
import com.tencent.ysdk.shell.module.user.impl.guest.GuestUserApi;
import com.tencent.ysdk.shell.module.user.impl.qq.QQUserApi;
import com.tencent.ysdk.shell.module.user.impl.wx.WXUserApi;

/**
 * The SDK as the game calls it, from its launch activity: init in onCreate, then the listener,
 * the intents it is started with, its lifecycle and its activity results.
 */
public class YSDKApi {

    /**
     * Sets the SDK up: its environment, the platform modules, then the user module, which reads
     * their stored records.
     */
    public static void init(Activity activity) {
        YSDKSystem.getInstance().init(activity);
        QQUserApi.init();
        WXUserApi.init();
        GuestUserApi.init();
        FreeLoginUserApiImpl.init();
        UserApi.init();
    }

    /**
     * With the config's auto-login on, this also logs in from the stored record.
     */
    public static void setUserListener(UserListener listener) {
        UserApi.getInstance().setUserListener(listener);
    }

    public static void login(ePlatform platform) {
        UserApi.getInstance().login(platform);
    }

    public static void autoLogin() {
        UserApi.getInstance().autoLogin();
    }

    public static void handleIntent(Intent intent) {
        UserApi.getInstance().handleIntent(intent);
    }

    public static void onResume(Activity activity) {
        YSDKSystem.getInstance().setActivity(activity);
        UserApi.getInstance().onResume(activity);
    }

    public static void onPause(Activity activity) {
        UserApi.getInstance().onPause(activity);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        UserApi.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
