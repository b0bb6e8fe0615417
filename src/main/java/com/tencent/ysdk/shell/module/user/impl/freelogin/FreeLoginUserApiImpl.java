/*
 * Keeps at most one login record handed over by a host app and answers logins with it.
 * onActivityResult builds the record from the extras, and isLoginInfoVaild decides whether it can
 * serve a platform. The login methods send the record, tagged with a login type, to the listener,
 * and logout drops it. init replaces the shared instance and getInstance makes one lazily; the
 * methods that touch the record are synchronized on the instance.
 */
package com.tencent.ysdk.shell.module.user.impl.freelogin;

import android.app.Activity;
import android.content.Intent;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserToken;
import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.shell.libware.util.YSDKTextUtils;

/**
 * Free login: a host that already logged the user in hands the login record over through an
 * activity result (extras free_login_platform, free_login_open_id, free_login_token). While the
 * record is valid for the platform asked about, logins use it instead of the platform's own.
 */
public class FreeLoginUserApiImpl {

    private static final String LOG_TAG = "YSDK_FREE_LOGIN";

    public static final String EXTRA_PLATFORM = "free_login_platform";
    public static final String EXTRA_OPEN_ID = "free_login_open_id";
    public static final String EXTRA_TOKEN = "free_login_token";

    private static FreeLoginUserApiImpl sInstance;

    /**
     * Null until a host result arrives, and null again after logout or init.
     */
    private UserLoginRet mRecord;
    /**
     * Set and read without the lock; while it is null, the login methods deliver nothing.
     */
    private UserListener mUserListener;

    /**
     * Starts without a record.
     */
    public static synchronized void init() {
        sInstance = new FreeLoginUserApiImpl();
    }

    public static synchronized FreeLoginUserApiImpl getInstance() {
        if (sInstance == null) {
            sInstance = new FreeLoginUserApiImpl();
        }
        return sInstance;
    }

    public void setUserListener(UserListener listener) {
        mUserListener = listener;
    }

    /**
     * Keeps the record an OK result hands over; returns whether there was one.
     */
    public synchronized boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result that carries an open id counts. A missing token still makes a record,
        // which isLoginInfoVaild then rejects.
        if (resultCode != Activity.RESULT_OK || data == null || !data.hasExtra(EXTRA_OPEN_ID)) {
            return false;
        }
        UserLoginRet ret = new UserLoginRet();
        ret.ret = 0;
        ret.flag = 0;
        ret.msg = "free login";
        // A missing platform extra becomes ePlatform.None's number.
        ret.platform = data.getIntExtra(EXTRA_PLATFORM, ePlatform.None.val());
        ret.open_id = data.getStringExtra(EXTRA_OPEN_ID);
        UserToken token = new UserToken();
        // Token type 3 for a WeChat record and 1 for any other, e.g. a QQ record gets type 1.
        token.type = ret.platform == ePlatform.WX.val() ? 3 : 1;
        token.value = data.getStringExtra(EXTRA_TOKEN);
        ret.token.add(token);
        // Replaces any earlier record, whatever its platform.
        mRecord = ret;
        Logger.d(LOG_TAG, "record handed over: " + ret);
        return true;
    }

    public boolean isLoginInfoVaild(int platform) {
        return isLoginInfoVaild(platform, false);
    }

    /**
     * Valid when there is a record of this platform with an open id and a token; with log the
     * reason of an invalid one is logged.
     */
    public synchronized boolean isLoginInfoVaild(int platform, boolean log) {
        String reason = null;
        if (mRecord == null) {
            reason = "no record";
        } else if (mRecord.platform != platform) {
            reason = "record of platform " + mRecord.platform;
        } else if (YSDKTextUtils.ckIsEmpty(mRecord.open_id) || mRecord.token.isEmpty()
                || YSDKTextUtils.ckIsEmpty(mRecord.token.firstElement().value)) {
            reason = "record without open id or token";
        }
        // The reason is worked out either way; log only decides whether it is written.
        if (log && reason != null) {
            Logger.d(LOG_TAG, "no free login for " + platform + ": " + reason);
        }
        return reason == null;
    }

    /**
     * A copy of the record; a failure with flag 3100 when there is none.
     */
    public synchronized UserLoginRet getLoginRecord() {
        if (mRecord == null) {
            UserLoginRet ret = new UserLoginRet();
            // The no-record failure that every login method passes to the listener when nothing
            // has been handed over.
            ret.flag = 3100;
            ret.msg = "no free login record";
            return ret;
        }
        // A new object, so the setLoginType in notifyLogin works on it and not on mRecord itself.
        return new UserLoginRet(mRecord);
    }

    public void login(ePlatform platform) {
        // Login type 0, the same as loginWithLaunchRecord, whichever platform is passed in.
        notifyLogin(0);
    }

    public void loginWithLocalRecord(boolean isAutoLogin) {
        // Login type 2 for an automatic login from the record, 1 for one the user started.
        notifyLogin(isAutoLogin ? 2 : 1);
    }

    public void loginWithLaunchRecord() {
        notifyLogin(0);
    }

    private void notifyLogin(int loginType) {
        // getLoginRecord always returns a new object, the failure one when there is no record, so
        // the listener hears a result either way.
        UserLoginRet ret = getLoginRecord();
        ret.setLoginType(loginType);
        // Read without the lock; a null listener drops the result.
        if (mUserListener != null) {
            mUserListener.OnLoginNotify(ret);
        }
    }

    public synchronized void logout() {
        // After this, validity checks fail with "no record" and logins report flag 3100; the
        // listener stays set.
        mRecord = null;
    }
}
