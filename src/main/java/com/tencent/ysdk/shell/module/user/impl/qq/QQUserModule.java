/*
 * Drives QQ logins from request to result. login posts to the handler on looper 0, whose
 * loginAsync asks the Tencent SDK to authorise; QQAuthListener turns its JSON into a
 * QQUserLoginRet, and checkToken sends that to the server. QQLoginResponseHandler, or
 * QQLoginAntiAddictCallback when the anti-addiction rules take over, decides the outcome.
 * Stored-record logins, real-name re-checks and user info queries run on the looper 1 handler.
 * mLocalLoginRet caches the qq.db record shared by all these paths, and init must run first
 * because it creates both handlers and the Tencent instance.
 */
package com.tencent.ysdk.shell.module.user.impl.qq;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationListener;
import com.tencent.ysdk.module.user.UserRelationRet;
import com.tencent.ysdk.module.user.UserToken;
import com.tencent.ysdk.module.user.WakeupRet;
import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.framework.request.HttpResponseHandler;
import com.tencent.ysdk.shell.framework.request.YSDKServer;
import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.shell.libware.util.YSDKTextUtils;
import com.tencent.ysdk.shell.module.Module;
import com.tencent.ysdk.shell.module.antiaddiction.AntiAddictionApi;
import com.tencent.ysdk.shell.module.antiaddiction.listener.LoginAntiAddictCallBack;
import com.tencent.ysdk.shell.module.stat.StatConstants;
import com.tencent.ysdk.shell.module.stat.StatHelper;
import com.tencent.ysdk.shell.module.user.LoginReportHelper;
import com.tencent.ysdk.shell.module.user.impl.UserInnerInterface;
import com.tencent.ysdk.shell.module.user.impl.qq.db.QQUserTableModel;
import com.tencent.ysdk.shell.module.user.impl.qq.request.QQQueryUserInfoResponse;
import com.tencent.ysdk.shell.module.user.impl.qq.request.QQQureyUserInfoRequest;
import com.tencent.ysdk.shell.module.user.impl.qq.request.QQUserCheckRequest;
import com.tencent.ysdk.shell.module.user.impl.qq.request.QQUserCheckResponse;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * QQ login module. The QQ app authorises the user on the UI thread; the tokens it gives are then
 * checked by the server (QQUserCheckRequest), stored in qq.db and reported to the user module.
 * Local and timer logins check the stored tokens again; QQ tokens cannot be refreshed, so an
 * expired record fails with 3100.
 */
public class QQUserModule extends Module implements UserInnerInterface {

    public static final String LOG_TAG = "YSDK_USER_QQ";

    /**
     * Passed unchanged as the scope of every mTencent.login call.
     */
    private static final String QQ_LOGIN_SCOPE = "all";

    /**
     * The check request's and the result's login type: 0 the user's own login, 1 a local login,
     * 2 a timer login.
     */
    private static final int LOGIN_TYPE_AUTH = 0;
    private static final int LOGIN_TYPE_LOCAL = 1;
    private static final int LOGIN_TYPE_TIMER = 2;

    /**
     * Code 1 is handled only by mUiHandler, and codes 2 to 4 only by the switch in
     * dealWithHandlerInBGMsg; a code sent to the other handler is ignored.
     */
    private static final int MSG_UI_USER_QQ_AUTH_LOGIN = 1;
    private static final int MSG_BG_USER_QQ_LOCAL_LOGIN = 2;
    private static final int MSG_BG_USER_QQ_QUERY_USER = 3;
    private static final int MSG_BG_USER_QQ_REALNAME_CHECK_LOGIN = 4;

    /**
     * The extras with which the QQ app starts the game for a user it is logged in as.
     */
    public static final String EXTRA_OPEN_ID = "qq_openId";
    public static final String EXTRA_ACCESS_TOKEN = "qq_accessToken";
    public static final String EXTRA_PAY_TOKEN = "qq_payToken";

    /**
     * Stays null when no QQ app id is configured; loginAsync then fails with 1002, and logout
     * skips the SDK logout.
     */
    private Tencent mTencent;
    /**
     * The cached stored record. init fills it, saveAndNotify replaces it and logout nulls it;
     * getQQUserLoginRet reloads it from qq.db when it is null and rewrites its ret, flag and msg
     * in place.
     */
    private QQUserLoginRet mLocalLoginRet;
    /**
     * Set only by handleIntent and cleared by logout; getLaunchRecord returns null while it is
     * null.
     */
    private QQUserLoginRet mLaunchLoginRet;
    private UserListener mUserListener;
    /**
     * Both handlers are null until init, so login, loginWithLocalRecord and queryUserInfo need
     * init to have run first.
     */
    private Handler mUiHandler;
    private Handler mBgHandler;

    public QQUserModule() {
        name = "user_qq";
    }

    /**
     * One token check and how its answer ends the login.
     */
    private class LoginRequest {
        final int loginType;
        /**
         * The same object is carried into the re-check request, so results of an earlier step stay
         * on it.
         */
        final QQUserLoginRet tempRet;
        final boolean isCheckRealName;
        /**
         * Taken when the request is built, so the real-name re-check, which builds a new
         * LoginRequest, reports its own start time.
         */
        final long requestStartTime = System.currentTimeMillis();

        LoginRequest(int loginType, QQUserLoginRet tempRet, boolean isCheckRealName) {
            this.loginType = loginType;
            this.tempRet = tempRet;
            this.isCheckRealName = isCheckRealName;
        }
    }

    @Override
    public void init() {
        Logger.d(LOG_TAG, "QQUserModule init start");
        String qqAppId = YSDKSystem.getInstance().getQQAppId();
        // Without an app id mTencent stays null; this only logs the problem and init carries on.
        if (!YSDKTextUtils.ckIsEmpty(qqAppId)) {
            mTencent = Tencent.createInstance(qqAppId, YSDKSystem.getInstance().getApplicationContext());
        } else {
            Logger.e("qq appid may be null");
        }
        // The authorisation call runs through this handler rather than the caller's thread.
        mUiHandler = new Handler(YSDKSystem.getInstance().getLooper(0)) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_UI_USER_QQ_AUTH_LOGIN) {
                    loginAsync();
                }
            }
        };
        mBgHandler = new Handler(YSDKSystem.getInstance().getLooper(1)) {
            @Override
            public void handleMessage(Message msg) {
                dealWithHandlerInBGMsg(msg);
            }
        };
        // Loads and classifies the stored record once, so later calls find it cached.
        mLocalLoginRet = getQQUserLoginRet();
        Logger.d(LOG_TAG, "QQUserModule init end");
    }

    private void dealWithHandlerInBGMsg(Message msg) {
        switch (msg.what) {
            case MSG_BG_USER_QQ_LOCAL_LOGIN:
                // arg1 holds 1 for an automatic (timer) login and 0 for a local one, as set by
                // loginWithLocalRecord.
                localLoginAsync(msg.arg1 > 0);
                break;
            case MSG_BG_USER_QQ_QUERY_USER:
                queryUserInfoAsync((UserRelationListener) msg.obj);
                break;
            case MSG_BG_USER_QQ_REALNAME_CHECK_LOGIN:
                LoginRequest request = (LoginRequest) msg.obj;
                // arg1 carries the visitorSwitch from onRequestLogin. isCheckRealName is forced to
                // true so a server failure also closes the register window.
                checkToken(new LoginRequest(request.loginType, request.tempRet, true), msg.arg1);
                break;
            default:
                break;
        }
    }

    @Override
    public void setUserListener(UserListener listener) {
        Logger.d("YSDK_DOCTOR", "QQ OK-setUserListener");
        mUserListener = listener;
    }

    @Override
    public void login() {
        Logger.d("YSDK_DOCTOR", "QQ OK-login");
        // Only posts the request; the result arrives later through mUserListener.OnLoginNotify.
        mUiHandler.sendEmptyMessage(MSG_UI_USER_QQ_AUTH_LOGIN);
    }

    /**
     * Asks the QQ app to authorise the user; its answer arrives in QQAuthListener.
     */
    private void loginAsync() {
        Logger.d(LOG_TAG, "loginAsync");
        // No SDK instance: report flag 1002 to the game and a failed login request with code "1".
        if (mTencent == null) {
            notifyLoginFailure(1002, "qq appid not set", LOGIN_TYPE_AUTH);
            LoginReportHelper.reportUserLoginRequest(-1, "1", ePlatform.QQ);
            return;
        }
        int result = mTencent.login(YSDKSystem.getInstance().getActivity(), QQ_LOGIN_SCOPE, new QQAuthListener());
        // A login return value of 0 is reported as a started request; the actual outcome comes
        // through QQAuthListener.
        LoginReportHelper.reportUserLoginRequest(result == 0 ? 0 : -1, "1", ePlatform.QQ);
    }

    private class QQAuthListener implements IUiListener {
        @Override
        public void onComplete(Object response) {
            // Assumes the SDK hands back a JSONObject; any other type makes this cast throw.
            JSONObject json = (JSONObject) response;
            Logger.d(LOG_TAG, "qq auth complete: " + json);
            // Expiry is absolute seconds: with now 1000 and expires_in 7200 both tokens expire at
            // 8200. A missing expires_in gives 0, so the expiry equals now and getQQUserLoginRet
            // already treats the record as expired.
            long now = System.currentTimeMillis() / 1000;
            long expiresIn = json.optLong("expires_in");
            QQUserLoginRet ret = new QQUserLoginRet();
            ret.open_id = json.optString("openid");
            ret.access_token = json.optString("access_token");
            ret.access_token_expire = now + expiresIn;
            ret.pay_token = json.optString("pay_token");
            ret.pay_token_expire = now + expiresIn;
            // An authorised login is checked as login type 0, and -1 leaves the visitor switch
            // unset.
            checkToken(new LoginRequest(LOGIN_TYPE_AUTH, ret, false), -1);
        }

        @Override
        public void onError(UiError error) {
            // Authorisation failures go to the game as 1002 and cancellations as 1001, with no
            // stat event and no open id.
            notifyLoginFailure(1002, "qq auth error: " + error.errorCode + ";" + error.errorMessage, LOGIN_TYPE_AUTH);
        }

        @Override
        public void onCancel() {
            notifyLoginFailure(1001, "user cancel this login", LOGIN_TYPE_AUTH);
        }
    }

    /**
     * Sends the tokens to the server; visitorSwitch -1 leaves the visitor switch unset.
     */
    private void checkToken(LoginRequest request, int visitorSwitch) {
        QQUserCheckRequest httpRequest = new QQUserCheckRequest(request.loginType, request.tempRet,
                new QQLoginResponseHandler(request));
        if (visitorSwitch != -1) {
            httpRequest.setVisitorSwitch(visitorSwitch);
        }
        // The request completes asynchronously in QQLoginResponseHandler, which holds the same
        // LoginRequest.
        YSDKServer.getInstance().doRequest(httpRequest);
    }

    private class QQLoginResponseHandler implements HttpResponseHandler<QQUserCheckResponse> {
        private final LoginRequest request;

        QQLoginResponseHandler(LoginRequest request) {
            this.request = request;
        }

        @Override
        public void onResponse(QQUserCheckResponse response) {
            Logger.d(LOG_TAG, "qq check token " + response);
            if (response.ret == 0) {
                // tempRet is only updated with the server's fields after ret 0; the failure branch
                // never touches it.
                request.tempRet.parseQQLoginResponse(response);
                request.tempRet.msg = "qq login succ";
                // When the anti-addiction rules take over, QQLoginAntiAddictCallback ends the login.
                if (AntiAddictionApi.getInstance().checkAntiAddictionLoginRules(response.judgeLoginData,
                        response.visitorLoginData, new QQLoginAntiAddictCallback(request), request.isCheckRealName)) {
                    return;
                }
                // Reached only when the anti-addiction check returned false, meaning it did not
                // take over the login.
                saveAndNotify(request);
            } else {
                // A fresh result is built, so tempRet's tokens are neither reported nor saved, and
                // the stored record stays unchanged. The game sees flag 100105, while the server's
                // own flag goes into errorCode.
                QQUserLoginRet ret = new QQUserLoginRet();
                ret.ret = 1;
                ret.flag = 100105;
                ret.errorCode = response.flag;
                ret.msg = response.msg;
                // The open id is kept so the failure stat can name the user.
                ret.open_id = request.tempRet.open_id;
                notifyGameLogin(ret, request.loginType);
                reportQQLoginEvent(ret, request);
                // Only a real-name re-check closes the register window on failure; the first check
                // leaves it alone.
                if (request.isCheckRealName) {
                    AntiAddictionApi.getInstance().onRegisterWindowClose();
                }
            }
        }
    }

    private class QQLoginAntiAddictCallback implements LoginAntiAddictCallBack {
        private final LoginRequest request;

        QQLoginAntiAddictCallback(LoginRequest request) {
            this.request = request;
        }

        @Override
        public void onExecuteInstruction(AntiAddictRet ret) {
            // The instruction path still counts as a successful login, so the tokens are saved.
            saveAndNotify(request);
        }

        @Override
        public void onRequestLogin(int visitorSwitch) {
            // Posts a re-check to the background handler with visitorSwitch as arg1;
            // dealWithHandlerInBGMsg marks it as a real-name check.
            Message msg = mBgHandler.obtainMessage(MSG_BG_USER_QQ_REALNAME_CHECK_LOGIN, visitorSwitch, 0, request);
            mBgHandler.sendMessage(msg);
        }

        @Override
        public void onRegisterRealName() {
            endWithFailure(3103, "user need register realname");
        }

        @Override
        public void onVisitorLogin() {
            // A visitor login overrides whatever the server set and is saved and reported as a
            // success with flag 0.
            request.tempRet.ret = 0;
            request.tempRet.flag = 0;
            request.tempRet.msg = "visitor login";
            saveAndNotify(request);
        }

        @Override
        public void onRealNameCheckFailed() {
            endWithFailure(3101, "user not register realname");
        }

        /**
         * Not saved, so the stored record keeps its previous tokens.
         */
        private void endWithFailure(int flag, String msg) {
            request.tempRet.ret = 1;
            request.tempRet.flag = flag;
            request.tempRet.msg = msg;
            notifyGameLogin(request.tempRet, request.loginType);
            reportQQLoginEvent(request.tempRet, request);
        }
    }

    private void saveAndNotify(LoginRequest request) {
        // The cache is set before the database write, so getLoginRecord returns the new login even
        // if the save fails.
        mLocalLoginRet = request.tempRet;
        QQUserTableModel.saveUserLoginRet(request.tempRet);
        notifyGameLogin(request.tempRet, request.loginType);
        reportQQLoginEvent(request.tempRet, request);
    }

    /**
     * A failure without a server answer: the result carries no tokens or open id, and no stat
     * event is sent.
     */
    private void notifyLoginFailure(int flag, String msg, int loginType) {
        QQUserLoginRet ret = new QQUserLoginRet();
        ret.ret = 1;
        ret.flag = flag;
        ret.msg = msg;
        notifyGameLogin(ret, loginType);
    }

    private void notifyGameLogin(QQUserLoginRet ret, int loginType) {
        // Sets the login type before conversion so the game can tell a user, local or timer login
        // apart.
        ret.setLoginType(loginType);
        Logger.d("YSDK_LOGIN_QQ", "notify login ret " + ret.ret + " , flag " + ret.flag);
        // Without a listener the result is only logged and is lost.
        if (mUserListener != null) {
            mUserListener.OnLoginNotify(qqUserLoginRet2UserLoginRet(ret));
        } else {
            Logger.w(LOG_TAG, "mUserListener not set");
        }
    }

    private void reportQQLoginEvent(QQUserLoginRet ret, LoginRequest request) {
        Map<String, String> params = new HashMap<String, String>();
        // isFirst comes from the user type set from the server's first field, and errorCode is 0
        // unless the server rejected the check.
        params.put("isFirst", String.valueOf(ret.getUserType()));
        params.put("channel", YSDKSystem.getInstance().getChannelId());
        params.put("regChannel", ret.getRegChannel());
        params.put("loginPlatform", "qq");
        params.put("loginType", String.valueOf(request.loginType));
        params.put("loginResponseErrorCode", String.valueOf(ret.errorCode));
        params.put("loginIsVisitor", AntiAddictionApi.getInstance().isVisitorState() ? "1" : "0");
        // Flag 0 alone picks the success event, so a visitor login counts as a success. Only a
        // user login (type 0) is tagged as a click.
        StatHelper.reportEventData(ret.flag == 0 ? "YSDK_User_Login_Success" : "YSDK_User_Login_Fail",
                ret.flag, ret.msg, 1, ret.open_id, params, request.requestStartTime, true,
                request.loginType == LOGIN_TYPE_AUTH ? StatConstants.EventType.Click : StatConstants.EventType.Default, "");
    }

    /**
     * The stored record, classified: no record or an expired access token gives ret 1 and
     * flag 3100, a usable one ret 0 and flag 0.
     */
    private QQUserLoginRet getQQUserLoginRet() {
        if (mLocalLoginRet == null) {
            // Reads qq.db only when nothing is cached; readLastUserLoginRet never returns null, so
            // the checks below are safe to dereference.
            mLocalLoginRet = QQUserTableModel.readLastUserLoginRet();
        }
        // The record is classified afresh on every call, so a cached record turns expired once its
        // time passes.
        if (YSDKTextUtils.ckIsEmpty(mLocalLoginRet.open_id) || YSDKTextUtils.ckIsEmpty(mLocalLoginRet.access_token)) {
            mLocalLoginRet.ret = 1;
            mLocalLoginRet.flag = 3100;
            mLocalLoginRet.msg = "no qq login record";
        } else if (mLocalLoginRet.access_token_expire <= System.currentTimeMillis() / 1000) {
            mLocalLoginRet.ret = 1;
            mLocalLoginRet.flag = 3100;
            mLocalLoginRet.msg = "qq access token expired";
        } else {
            mLocalLoginRet.ret = 0;
            mLocalLoginRet.flag = 0;
            mLocalLoginRet.msg = "qq login succ";
        }
        return mLocalLoginRet;
    }

    /**
     * The access and pay tokens go out as token types 1 and 2.
     */
    private UserLoginRet qqUserLoginRet2UserLoginRet(QQUserLoginRet qqRet) {
        // A new UserLoginRet is built on every call, so adding tokens never changes the QQ record.
        UserLoginRet ret = new UserLoginRet(qqRet);
        ret.platform = ePlatform.QQ.val();
        UserToken access = new UserToken();
        access.type = 1;
        access.value = qqRet.access_token;
        access.expiration = qqRet.access_token_expire;
        ret.token.add(access);
        UserToken pay = new UserToken();
        pay.type = 2;
        pay.value = qqRet.pay_token;
        pay.expiration = qqRet.pay_token_expire;
        ret.token.add(pay);
        return ret;
    }

    @Override
    public void loginWithLocalRecord(boolean isAutoLogin) {
        Logger.d("YSDK_DOCTOR", "QQ OK-loginWithLocalRecord");
        // isAutoLogin travels as arg1 (1 or 0), since a Message holds only ints and an object.
        mBgHandler.sendMessage(mBgHandler.obtainMessage(MSG_BG_USER_QQ_LOCAL_LOGIN, isAutoLogin ? 1 : 0, 0));
    }

    /**
     * A usable stored record is checked by the server as a local (or, from the timer, a timer)
     * login; any other is reported at once as 3100.
     */
    private void localLoginAsync(boolean isAutoLogin) {
        // ret is the cached mLocalLoginRet itself, so the server's answer and the anti-addiction
        // callbacks update the cache in place.
        QQUserLoginRet ret = getQQUserLoginRet();
        int loginType = isAutoLogin ? LOGIN_TYPE_TIMER : LOGIN_TYPE_LOCAL;
        if (ret.ret == 0) {
            checkToken(new LoginRequest(loginType, ret, false), -1);
        } else {
            notifyGameLogin(ret, loginType);
        }
        // Reported as code "3" for the timer and "8" for a local login, with status 0 only when a
        // check was sent.
        LoginReportHelper.reportUserLoginRequest(ret.ret == 0 ? 0 : -1, isAutoLogin ? "3" : "8", ePlatform.QQ);
    }

    @Override
    public void loginWithLaunchRecord() {
        // Only logs; no result reaches mUserListener.
        Logger.d("YSDK_DOCTOR", "QQ not support login with launch record");
    }

    @Override
    public void loginWithMemory() {
        // Only logs; no result reaches mUserListener.
        Logger.d("YSDK_DOCTOR", "QQ not support this kind of login");
    }

    @Override
    public void logout() {
        Logger.d(LOG_TAG, "logout");
        // After the clear, the next getQQUserLoginRet reloads an empty record and reports 3100.
        int userNum = QQUserTableModel.clearUserLoginRet();
        mLocalLoginRet = null;
        mLaunchLoginRet = null;
        if (mTencent != null) {
            mTencent.logout(YSDKSystem.getInstance().getApplicationContext());
        }
        Logger.d("logoutAsync userNum:" + userNum);
    }

    @Override
    public UserLoginRet getLoginRecord() {
        // Re-classifies the stored record, so the ret and flag reflect expiry at the moment of the
        // call.
        return qqUserLoginRet2UserLoginRet(getQQUserLoginRet());
    }

    @Override
    public UserLoginRet getLaunchRecord() {
        return mLaunchLoginRet == null ? null : qqUserLoginRet2UserLoginRet(mLaunchLoginRet);
    }

    @Override
    public Object getPlatformObject() {
        return mTencent;
    }

    /**
     * The QQ stand-in answers a login through its listener, never through an activity result.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * A start by the QQ app carries the user's open id and tokens: they become the launch record,
     * and the user module compares it with the stored one (flag 0 leaves that to it).
     */
    @Override
    public WakeupRet handleIntent(Intent intent) {
        // Returns null for an intent without extras or without an open id, so such a start is not
        // treated as a QQ wake-up.
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null || YSDKTextUtils.ckIsEmpty(extras.getString(EXTRA_OPEN_ID))) {
            return null;
        }
        QQUserLoginRet launch = new QQUserLoginRet();
        launch.ret = 0;
        launch.flag = 0;
        launch.open_id = extras.getString(EXTRA_OPEN_ID);
        // Missing tokens become empty strings, not null.
        launch.access_token = extras.getString(EXTRA_ACCESS_TOKEN, "");
        launch.pay_token = extras.getString(EXTRA_PAY_TOKEN, "");
        mLaunchLoginRet = launch;

        WakeupRet ret = new WakeupRet();
        ret.ret = 0;
        ret.flag = 0;
        ret.platform = ePlatform.QQ.val();
        ret.open_id = launch.open_id;
        Logger.d(LOG_TAG, "qq wake up " + ret);
        return ret;
    }

    @Override
    public void queryUserInfo(UserRelationListener listener) {
        Logger.d(LOG_TAG, "QQ OK-queryUserInfo");
        // The listener may be null; notifyRelation then falls back to mUserListener.
        mBgHandler.sendMessage(mBgHandler.obtainMessage(MSG_BG_USER_QQ_QUERY_USER, listener));
    }

    /**
     * Results go to the given listener, or to the user module's when none was given.
     */
    private void queryUserInfoAsync(final UserRelationListener listener) {
        // Without a usable stored record, 3100 is returned at once and no server call is made.
        QQUserLoginRet loginRet = getQQUserLoginRet();
        if (loginRet.ret != 0) {
            UserRelationRet ret = new UserRelationRet();
            ret.ret = 1;
            ret.flag = 3100;
            ret.msg = "get local qq record failed";
            ret.info_type = 1;
            ret.platform = ePlatform.QQ.val();
            notifyRelation(ret, listener);
            return;
        }
        // The server is asked with the stored open id and access token.
        YSDKServer.getInstance().doRequest(new QQQureyUserInfoRequest(loginRet.open_id, loginRet.access_token,
                new HttpResponseHandler<QQQueryUserInfoResponse>() {
                    @Override
                    public void onResponse(QQQueryUserInfoResponse response) {
                        UserRelationRet ret = new UserRelationRet();
                        ret.info_type = 1;
                        ret.platform = ePlatform.QQ.val();
                        if (response.ret == 0) {
                            ret.ret = 0;
                            ret.flag = 0;
                            ret.msg = "qq query user info succ!";
                            ret.persons.add(response.info);
                        } else {
                            // The failure message is the whole response's toString, and persons
                            // stays empty.
                            ret.ret = 1;
                            ret.flag = 100105;
                            ret.msg = response.toString();
                        }
                        notifyRelation(ret, listener);
                    }
                }));
    }

    private void notifyRelation(UserRelationRet ret, UserRelationListener listener) {
        // A given listener takes precedence; when neither it nor mUserListener is set, the result
        // is dropped.
        if (listener != null) {
            listener.OnRelationNotify(ret);
        } else if (mUserListener != null) {
            mUserListener.OnRelationNotify(ret);
        }
    }

    @Override
    public void selfCheck() {
        QQUserModuleSelfCheck.checkSDKConfig();
    }
}
