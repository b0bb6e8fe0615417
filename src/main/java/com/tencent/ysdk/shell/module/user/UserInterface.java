/*
 * Declares the user-module operations the game calls. These cover login by platform, from the
 * local record or automatically, logout and user switching, reading login and platform details,
 * passing activity results and intents through, and querying user info. Login results go to the
 * UserListener set here.
 */
package com.tencent.ysdk.shell.module.user;

import android.content.Intent;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationListener;

/**
 * What the SDK's user module offers the game.
 */
public interface UserInterface {
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void autoLogin();

    ePlatform getLaunchPlatform();

    ePlatform getLoginPlatform();

    UserLoginRet getLoginRecord();

    Object getPlatformObject(ePlatform platform);

    String getRegisterChannelId();

    ePlatform getStartPlatform();

    void handleIntent(Intent intent);

    void localLogin();

    void login(ePlatform platform);

    void logout();

    void notifyLoginAsync(UserLoginRet ret);

    void setUserListener(UserListener listener);

    boolean switchUser(boolean useLaunchRecord);

    void queryUserInfo(ePlatform platform, UserRelationListener listener);
}
