/*
 * Runs the guest login flow. login() posts a message to a handler on a YSDK looper, which sends a
 * login request keyed by the stored guest record's open id and registration channel. The response
 * handler either completes the login directly or hands control to the anti-addiction rules. Those
 * rule callbacks may send a second, real-name-checking request, report a failure, or save the
 * result and report success. Saved results are cached in mLocalLoginRet and written to the guest
 * table, converted to a UserLoginRet with a pay token for the game listener, and reported as a
 * stat event. logout clears both the table and the cache.
 */
package com.tencent.ysdk.shell.module.user.impl.guest;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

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
import com.tencent.ysdk.shell.module.Module;
import com.tencent.ysdk.shell.module.antiaddiction.AntiAddictionApi;
import com.tencent.ysdk.shell.module.antiaddiction.listener.LoginAntiAddictCallBack;
import com.tencent.ysdk.shell.module.stat.StatConstants;
import com.tencent.ysdk.shell.module.stat.StatHelper;
import com.tencent.ysdk.shell.module.user.LoginReportHelper;
import com.tencent.ysdk.shell.module.user.impl.UserInnerInterface;
import com.tencent.ysdk.shell.module.user.impl.guest.db.GuestUserTableModel;
import com.tencent.ysdk.shell.module.user.impl.guest.request.GuestUserLoginRequest;
import com.tencent.ysdk.shell.module.user.impl.guest.request.GuestUserLoginResponse;

import java.util.HashMap;
import java.util.Map;

public class GuestUserModule extends Module implements UserInnerInterface {

    public static final String LOG_TAG = "YSDK_USER_GUEST";

    /**
     * Message codes for HandlerInUI: 1 starts a plain guest login, and 2 starts a login that
     * carries a visitor switch in arg1 and the parsed result in obj.
     */
    private static final int MSG_UI_USER_GUEST_LOGIN = 1;
    private static final int MSG_UI_USER_GUEST_REALNAME_LOGIN = 2;

    private static final String EVENT_GUEST_LOCAL_LOGIN = "YSDK_User_Login_LocalLogin_GUEST";
    private static final String STAT_LOGIN_PLATFORM_GUEST = "guest";

    /**
     * Lazily loaded cache of the last guest record; null means the next getGuestLoginRet reads the
     * table again.
     */
    private GuestUserLoginRet mLocalLoginRet = null;

    private UserListener mUserListener;
    private Handler mUiHandler;

    @Override
    public void setUserListener(UserListener userListener) {
        Logger.d("YSDK_DOCTOR", "Guest OK-setUserListener");
        mUserListener = userListener;
    }

    @Override
    public void loginWithLaunchRecord() {
        Logger.d("YSDK_DOCTOR", "Guest OK-loginWithLaunchRecord");
    }

    /**
     * Returns a new record on every call, with the guest platform set by its constructor.
     */
    @Override
    public UserLoginRet getLaunchRecord() {
        return new GuestUserLoginRet();
    }

    @Override
    public void loginWithLocalRecord(boolean showLoginPage) {
        Logger.d("YSDK_DOCTOR", "Guest OK-loginWithLocalRecord");
    }

    @Override
    public void loginWithMemory() {
        Logger.d("YSDK_DOCTOR", "Guest WX not support this kind of login");
    }

    @Override
    public Object getPlatformObject() {
        return 7;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void init() {
        super.init();
        Logger.d(LOG_TAG, "GuestUserModule init start");
        // The handler is created here, so init must run before login() or any response callback
        // posts to it.
        mUiHandler = new HandlerInUI(YSDKSystem.getInstance()
                .getLooper(0));
        Logger.d(LOG_TAG, "GuestUserModule init end");

    }

    @Override
    public void login() {
        Logger.d("YSDK_DOCTOR", "Guest OK-login");
        Message msg = new Message();
        msg.what = MSG_UI_USER_GUEST_LOGIN;
        // Posting rather than calling loginAsync directly moves the request onto the handler's
        // looper thread.
        mUiHandler.sendMessage(msg);
    }

    @Override
    public void logout() {
        Logger.d(LOG_TAG, "Guest OK-logout");
        // Clearing the table and the cache together ensures getGuestLoginRet cannot return the
        // logged-out record from either source.
        int result = GuestUserTableModel.clearUserLoginRet();
        mLocalLoginRet = null;
        Logger.d("logoutAsync userNum:" + result);
    }

    @Override
    public WakeupRet handleIntent(Intent intent) {
        Logger.d("YSDK_DOCTOR", "Guest OK-handleIntent");
        return null;
    }

    @Override
    public void queryUserInfo(UserRelationListener listener) {
        Logger.d("YSDK_DOCTOR", "Guest OK-queryUserInfo");
        // No request is made: a fixed failure result (ret 1, flag 3201) is built and delivered on
        // every call.
        UserRelationRet userRelationRet = new UserRelationRet();
        userRelationRet.info_type = 1;
        userRelationRet.platform = ePlatform.Guest.val();
        userRelationRet.ret = 1;
        userRelationRet.flag = 3201;
        if (listener != null) {
            Logger.d("notify relation to :" + listener.toString());
            listener.OnRelationNotify(userRelationRet);
        } else {
            // Without a caller-supplied listener the result falls back to the game listener, so
            // setUserListener must have been called first.
            mUserListener.OnRelationNotify(userRelationRet);
        }
    }

    @Override
    public UserLoginRet getLoginRecord() {
        Logger.d("YSDK_DOCTOR", "Guest OK-getLoginRecord");
        GuestUserLoginRet guestUserLoginRet = getGuestLoginRet();
        return guestUserLoginRet2UserLoginRet(guestUserLoginRet);
    }

    /**
     * Converts a guest record into the base result type handed to the game. The platform is always
     * set to guest, and the pay token travels as a UserToken of type 5 in the token list, added
     * only when a record exists.
     */
    private UserLoginRet guestUserLoginRet2UserLoginRet(GuestUserLoginRet guestUserLoginRet) {
        Logger.d(LOG_TAG, "GuestUserLoginRet2UserLoginRet");
        UserLoginRet userLoginRet = new UserLoginRet(guestUserLoginRet);
        userLoginRet.platform = ePlatform.Guest.val();
        if(guestUserLoginRet!=null){
            UserToken userToken = new UserToken();
            userToken.type = 5;
            userToken.value = guestUserLoginRet.pay_token;
            userLoginRet.token.add(userToken);
        }
        return userLoginRet;
    }

    private void loginAsync() {
        Logger.d("YSDK_DOCTOR", "Guest OK-loginAsync");
        Logger.d("YSDK_LOGIN_GUEST", "request guest login");
        // Request start time in whole seconds, later used as the stat event time; for example,
        // 12345678 ms becomes 12345.
        long now = System.currentTimeMillis() / 1000;
        // false marks this as the first request, and that value reaches the anti-addiction check
        // as mIsCheckRealName.
        GuestUserCheckResponesHandler loginHandler = new GuestUserCheckResponesHandler(now, false);
        GuestUserLoginRet oldRet = getGuestLoginRet();
        // The request reuses the open id and registration channel of the cached record, or of the
        // stored one if nothing is cached yet.
        GuestUserLoginRequest loginRequest = new GuestUserLoginRequest(oldRet.open_id, oldRet.getRegChannel(), loginHandler);
        YSDKServer.getInstance().doRequest(loginRequest);
        LoginReportHelper.reportUserLoginRequest(0,"1",ePlatform.Guest);

    }

    /**
     * Second login request, sent once the anti-addiction rules ask for it. ret is only checked for
     * null, the open id and channel again come from the stored record, and visitorSwitch is
     * forwarded to the request.
     */
    private void verifyRealnameLoginAsync(GuestUserLoginRet ret, int visitorSwitch) {
        if (ret != null) {
            long now = System.currentTimeMillis() / 1000;
            GuestUserCheckResponesHandler loginHandler = new GuestUserCheckResponesHandler(now, true);
            GuestUserLoginRet oldRet = getGuestLoginRet();
            GuestUserLoginRequest loginRequest = new GuestUserLoginRequest(oldRet.open_id, oldRet.getRegChannel(), loginHandler);
            loginRequest.setVisitorSwitch(visitorSwitch);
            YSDKServer.getInstance().doRequest(loginRequest);
        }
    }

    /**
     * Returns the cached record, reading the latest one from the guest table only when the cache
     * is empty.
     */
    private GuestUserLoginRet getGuestLoginRet() {
        Logger.d(LOG_TAG, "getGuestLoginRet");
        if (mLocalLoginRet == null) {
            mLocalLoginRet = readLastGuestUserLoginRetFormDB();
        }
        return mLocalLoginRet;
    }

    private void reportGuestLoginEvent(GuestUserLoginRet ret, long now) {
        Logger.d("reportGuestLogin");
        Map<String,String> customParam = new HashMap<String,String>();
        // Parameters are collected inside try, so an exception part-way still lets the event be
        // reported with whatever was gathered before it.
        try {
            //这里是必须要上报的参数
            //是否新用户
            customParam.put("isFirst", String.valueOf(ret.getUserType()));
            //所属渠道
            customParam.put("channel", YSDKSystem.getInstance().getChannelId());
            //注册渠道
            customParam.put("regChannel", ret.getRegChannel());
            //offerid
            customParam.put("offerid", YSDKSystem.getInstance().getOfferId());
            //登陆的平台账号类型
            customParam.put("loginPlatform", STAT_LOGIN_PLATFORM_GUEST);
            customParam.put("loginType", "6");
            //登陆结果
            customParam.put("loginErrorCode", String.valueOf(ret.flag));
            //登陆response错误码
            customParam.put("loginResponseErrorCode", String.valueOf(ret.errorCode));
            //登陆时的游玩状态
            customParam.put("loginIsVisitor", AntiAddictionApi.getInstance().isVisitorState() ? "1" : "0");
            Logger.d("loginIsVisitor" + (AntiAddictionApi.getInstance().isVisitorState() ? "1" : "0"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Flag 0 selects the success event and any other flag the failure event; for example, a
        // server rejection carrying flag 100105 is reported as YSDK_User_Login_Fail.
        int flag = ret.flag;
        if (flag == 0) {
            StatHelper.reportEventData(
                    "YSDK_User_Login_Success",
                    flag,
                    ret.msg,
                    7,
                    ret.open_id,
                    customParam,
                    now,
                    true,
                    StatConstants.EventType.Click,
                    "");
        } else {
            StatHelper.reportEventData(
                    "YSDK_User_Login_Fail",
                    flag,
                    ret.msg,
                    7,
                    ret.open_id,
                    customParam,
                    now,
                    true,
                    StatConstants.EventType.Click,
                    "");
        }
    }


    private GuestUserLoginRet readLastGuestUserLoginRetFormDB() {
        Logger.d(LOG_TAG, "read Last GuestUserLoginRet Form DB");
        return GuestUserTableModel.readLastUserLoginRet();
    }

    private boolean saveGuestLoginRetToDB(GuestUserLoginRet loginRet) {
        Logger.d(LOG_TAG, "save saveGuestLoginRetToDB To DB");
        // The cache is updated before the write, so it holds the new record even if the save
        // returns false.
        mLocalLoginRet = loginRet;
        return GuestUserTableModel.saveUserLoginRet(loginRet);
    }

    private void notifyGameLogin(GuestUserLoginRet ret) {
        // A null record is replaced with a failure result, so the listener still receives a
        // notification.
        if (ret == null) {
            ret = new GuestUserLoginRet();
            ret.ret = 1;
            ret.flag = 3000;
            ret.msg = "notify game login ret is null";
        }
        ret.setLoginType(0);
        if (mUserListener != null && ret != null) {

            Logger.d("YSDK_LOGIN_GUEST", "login notify ret " + ret.ret + " , flag " + ret.flag);
            UserLoginRet userLoginRet = guestUserLoginRet2UserLoginRet(ret);
            mUserListener.OnLoginNotify(userLoginRet);
        }
    }

    /**
     * Runs on the YSDK looper obtained in init. Both kinds of request start from here, so they are
     * sent on that looper's thread in the order they were posted.
     */
    public class HandlerInUI extends Handler {
        public HandlerInUI(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UI_USER_GUEST_LOGIN:
                    Logger.d(LOG_TAG, "loginAsync");
                    loginAsync();
                    break;
                case MSG_UI_USER_GUEST_REALNAME_LOGIN:
                    // A message of kind 2 without a GuestUserLoginRet in obj is dropped without
                    // sending anything.
                    if (msg.obj instanceof GuestUserLoginRet) {
                        verifyRealnameLoginAsync((GuestUserLoginRet) msg.obj, msg.arg1);
                    }
                    break;
            }
        }
    }

    /**
     * Handles the response to either kind of request. The start time stamps the stat event, and
     * the real-name flag goes to the anti-addiction check and decides whether a failure closes its
     * register window.
     */
    public class GuestUserCheckResponesHandler implements HttpResponseHandler<GuestUserLoginResponse> {
        private long mRequestStartTime = 0;
        private boolean mIsCheckRealName = false;

        public GuestUserCheckResponesHandler(long starttime, boolean isCheckRealName) {
            this.mRequestStartTime = starttime;
            this.mIsCheckRealName = isCheckRealName;
        }

        @Override
        public void onResponse(GuestUserLoginResponse response) {
            Logger.d("YSDK_LOGIN_GUEST", "check token ret " + response.ret + " , flag " + response.flag);
            // ret 0 means the server accepted the guest; the parsed result then passes through the
            // anti-addiction rules before the game is told.
            if (response.ret == 0) {
                final GuestUserLoginRet loginRet = new GuestUserLoginRet();
                loginRet.parseGuestLoginResponse(response);

                // When the anti-addiction rules take over, the callbacks finish the login
                if (AntiAddictionApi.getInstance().checkAntiAddictionLoginRules(response.getJudgeLoginData(), response.getVisitorLoginData(),
                        new LoginAntiAddictCallBack() {
                            @Override
                            public void onRequestLogin(int visitorSwitch) {
                                // Re-enters through the handler, so the second request, with the
                                // given visitor switch, is sent from the looper thread.
                                Message msg = new Message();
                                msg.what = MSG_UI_USER_GUEST_REALNAME_LOGIN;
                                msg.arg1 = visitorSwitch;
                                msg.obj = loginRet;
                                mUiHandler.sendMessage(msg);
                            }

                            @Override
                            public void onRegisterRealName() {
                                // Real-name registration is required: the result becomes failure
                                // 3103 and is not saved, so the cache keeps its earlier record.
                                loginRet.ret = 1;
                                loginRet.flag = 3103;
                                loginRet.msg = "user need register realname";
                                notifyGameLogin(loginRet);
                                reportGuestLoginEvent(loginRet, mRequestStartTime);
                            }

                            @Override
                            public void onExecuteInstruction(AntiAddictRet antiAddictRet) {
                                // The server result is saved and sent unchanged, just as on the
                                // path where no rule intervenes.
                                saveGuestLoginRetToDB(loginRet);
                                notifyGameLogin(loginRet);
                                reportGuestLoginEvent(loginRet, mRequestStartTime);
                            }

                            @Override
                            public void onVisitorLogin() {
                                // Visitor play is accepted as a success and is saved like a normal
                                // login.
                                loginRet.ret = 0;
                                loginRet.flag = 0;
                                loginRet.msg = "visitor login";
                                saveGuestLoginRetToDB(loginRet);
                                notifyGameLogin(loginRet);
                                reportGuestLoginEvent(loginRet, mRequestStartTime);
                            }

                            @Override
                            public void onRealNameCheckFailed() {
                                // Failure 3101 is not saved, in the same way as 3103.
                                loginRet.ret = 1;
                                loginRet.flag = 3101;
                                loginRet.msg = "user not register realname";
                                notifyGameLogin(loginRet);
                                reportGuestLoginEvent(loginRet, mRequestStartTime);
                            }
                        }, mIsCheckRealName))
                    return;

                // Saving before notifying means getLoginRecord, if called from inside the
                // listener, already sees the new record.
                saveGuestLoginRetToDB(loginRet);
                notifyGameLogin(loginRet);
                reportGuestLoginEvent(loginRet, mRequestStartTime);

            } else {
                // On server rejection the game sees ret 1 and flag 100105, and the server's own
                // flag is kept in errorCode. For example, a response flag of -5 is reported as
                // loginErrorCode 100105 and loginResponseErrorCode -5.
                GuestUserLoginRet ret = new GuestUserLoginRet();
                ret.ret = 1;
                ret.flag = 100105;
                ret.errorCode = response.flag;
                ret.msg = response.msg;
                notifyGameLogin(ret);
                reportGuestLoginEvent(ret, mRequestStartTime);
                // Only a real-name request (mIsCheckRealName true) closes the anti-addiction
                // register window here; a first request leaves the window as it is.
                if (mIsCheckRealName)
                    AntiAddictionApi.getInstance().onRegisterWindowClose();
            }
        }
    }

}
