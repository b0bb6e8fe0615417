/*
 * Contract that each platform login module meets, so the user module can drive QQ, WeChat and
 * guest logins the same way. A module starts a login from the user, the local record, the launch
 * record or memory, and ends one with logout. It also gives out records and handles activity
 * results, wake-up intents and user-info queries.
 */
package com.tencent.ysdk.shell.module.user.impl;

import android.content.Intent;

import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationListener;
import com.tencent.ysdk.module.user.WakeupRet;

/**
 * One platform's login module (QQ, WeChat, guest) as the user module drives it.
 */
public interface UserInnerInterface {
    void setUserListener(UserListener listener);

    void login();

    void loginWithLocalRecord(boolean isAutoLogin);

    void loginWithLaunchRecord();

    void loginWithMemory();

    void logout();

    UserLoginRet getLoginRecord();

    /**
     * The record a platform app handed over at launch, or null.
     */
    UserLoginRet getLaunchRecord();

    Object getPlatformObject();

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * The wake-up this intent is for this platform, else null.
     */
    WakeupRet handleIntent(Intent intent);

    void queryUserInfo(UserRelationListener listener);
}
