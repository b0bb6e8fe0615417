package com.tencent.ysdk.shell.framework.verification;

import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.libware.file.Logger;

/**
 * Hints for the game's developers, logged in debug mode only.
 */
public class UserTips {

    private static final String TAG = "YSDK_TIPS";

    private static void tip(String text) {
        if (YSDKSystem.getInstance().isDebug()) {
            Logger.d(TAG, text);
        }
    }

    public static void showLoginNotifyTips() {
        tip("login result sent to UserListener.OnLoginNotify: handle it on every start, a failure asks the user to log in");
    }

    public static void showRelationNotifyTips() {
        tip("user info sent to UserListener.OnRelationNotify");
    }

    public static void showWakeupNotifyTips() {
        tip("wake-up sent to UserListener.OnWakeupNotify: 3302 logs in with the launch record, 3303 asks which account to use");
    }

    public static void showWXLoginTips() {
        tip("WeChat login: the launch activity must be singleTask and pass new intents to YSDKApi.handleIntent");
    }
}
