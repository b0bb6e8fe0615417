/*
 * Owns one platform login module and passes each user call to it unchanged. The type bound
 * requires the module to be both a Module, for init and selfCheck, and a UserInnerInterface, for
 * the login calls. initModule is the only place the module's init runs; the forwarding methods
 * never call it.
 */
package com.tencent.ysdk.shell.module.user.impl;

import android.content.Intent;

import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationListener;
import com.tencent.ysdk.module.user.WakeupRet;
import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.module.Module;

/**
 * What QQUserApi, WXUserApi and GuestUserApi share: each holds its platform's module and passes
 * the user module's calls on to it.
 */
public class UserInnerApi<M extends Module & UserInnerInterface> {

    /**
     * Final and set once by the constructor, so every forwarded call reaches the same module.
     */
    protected final M mModule;

    protected UserInnerApi(M module) {
        mModule = module;
    }

    /**
     * Sets the module up; in debug mode it also checks its configuration.
     */
    protected void initModule() {
        mModule.init();
        // selfCheck only logs configuration problems, so it runs after init and only when the SDK
        // is in debug mode.
        if (YSDKSystem.getInstance().isDebug()) {
            mModule.selfCheck();
        }
    }

    public void setUserListener(UserListener listener) {
        mModule.setUserListener(listener);
    }

    public void login() {
        mModule.login();
    }

    public void loginWithLocalRecord(boolean isAutoLogin) {
        mModule.loginWithLocalRecord(isAutoLogin);
    }

    public void loginWithLaunchRecord() {
        mModule.loginWithLaunchRecord();
    }

    public void logout() {
        mModule.logout();
    }

    public UserLoginRet getLoginRecord() {
        return mModule.getLoginRecord();
    }

    public UserLoginRet getLaunchRecord() {
        return mModule.getLaunchRecord();
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return mModule.onActivityResult(requestCode, resultCode, data);
    }

    public WakeupRet handleIntent(Intent intent) {
        return mModule.handleIntent(intent);
    }

    public void queryUserInfo(UserRelationListener listener) {
        mModule.queryUserInfo(listener);
    }
}
