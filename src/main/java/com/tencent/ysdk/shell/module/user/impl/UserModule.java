/*
 * Routes login, wake-up and relation results between the game and the account back ends QQUserApi,
 * WXUserApi, GuestUserApi and FreeLoginUserApiImpl. init must run first: it builds a HandlerInUI
 * on YSDKSystem's looper 0, installs one listener per back end, and picks mLoginPlatform from the
 * QQ or WX local record. Each back-end listener maps its raw flag into one shared flag space.
 * notifyLogin, notifyRelation or notifyWakeup then post a message, so the game's UserListener is
 * called on that looper thread, or UserNativeListener when none is set. handleIntent computes
 * mWakeUpLoginType, which onResume and switchUser consume and reset to 103004.
 */
package com.tencent.ysdk.shell.module.user.impl;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.user.PersonInfo;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationListener;
import com.tencent.ysdk.module.user.UserRelationRet;
import com.tencent.ysdk.module.user.WakeupRet;
import com.tencent.ysdk.shell.framework.YSDKPlayer;
import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.framework.config.Config;
import com.tencent.ysdk.shell.framework.timertask.TaskManager;
import com.tencent.ysdk.shell.framework.verification.UserTips;
import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.shell.libware.util.YSDKTextUtils;
import com.tencent.ysdk.shell.module.Module;
import com.tencent.ysdk.shell.module.sandbox.SandboxConfig;
import com.tencent.ysdk.shell.module.sandbox.pipe.PipeSender;
import com.tencent.ysdk.shell.module.user.UserApi;
import com.tencent.ysdk.shell.module.user.UserInnerLoginListener;
import com.tencent.ysdk.shell.module.user.UserInterface;
import com.tencent.ysdk.shell.module.user.UserNativeListener;
import com.tencent.ysdk.shell.module.user.impl.freelogin.FreeLoginUserApiImpl;
import com.tencent.ysdk.shell.module.user.impl.guest.GuestUserApi;
import com.tencent.ysdk.shell.module.user.impl.qq.QQUserApi;
import com.tencent.ysdk.shell.module.user.impl.wx.WXUserApi;

import java.util.HashMap;
import java.util.Map;

/**
 * Registered as the module named "user". mLoginPlatform is written from many paths (init, login,
 * every listener, notifyLogin), so the last writer decides which back end later record lookups
 * use.
 */
public class UserModule extends Module implements UserInterface {

    public static final String LOG_TAG = "YSDK.UserModule";

    /**
     * Receives QQUserApi callbacks. A mapped flag of 0 records QQ as the login platform and
     * schedules a UserTask; any other flag removes the task named YSDKAutoLogin. notifyLogin then
     * sets mLoginPlatform again from ret.platform.
     */
    public class QQUserListenerImp implements UserListener {

        @Override
        public void OnLoginNotify(UserLoginRet ret) {
            // Mapping runs before the branch, so a raw 101001 becomes 3100 and takes the failure
            // path.
            ret.flag = mapQQUserFlag(ret.flag);
            if (ret.flag != 0) {
                TaskManager.getInstance().removeTask("YSDKAutoLogin");
            } else {
                mLoginPlatform = ePlatform.QQ;
                TaskManager.getInstance().addTask(new UserTask());
            }
            notifyLogin(ret);
        }

        @Override
        public void OnRelationNotify(UserRelationRet ret) {
            ret.flag = mapRelationRetFlag(ret.flag);
            notifyRelation(ret);
        }

        @Override
        public void OnWakeupNotify(WakeupRet ret) {
            notifyWakeup(ret);
        }

    }

    /**
     * Same flow as the QQ listener but uses mapWXUserFlag, so a raw 102001 or 102002 also counts
     * as success and sets WX.
     */
    public class WXUserListenerImp implements UserListener {

        @Override
        public void OnLoginNotify(UserLoginRet ret) {
            ret.flag = mapWXUserFlag(ret.flag);
            if (ret.flag != 0) {
                TaskManager.getInstance().removeTask("YSDKAutoLogin");
            } else {
                mLoginPlatform = ePlatform.WX;
                TaskManager.getInstance().addTask(new UserTask());
            }
            notifyLogin(ret);
        }

        @Override
        public void OnRelationNotify(UserRelationRet ret) {
            ret.flag = mapRelationRetFlag(ret.flag);
            notifyRelation(ret);
        }

        @Override
        public void OnWakeupNotify(WakeupRet ret) {
            notifyWakeup(ret);
        }

    }

    /**
     * Unlike QQ and WX, it never schedules a UserTask and removes YSDKAutoLogin on success and
     * failure alike. Only flag 0 sets Guest.
     */
    public class GuestUserListenerImp implements UserListener {

        @Override
        public void OnLoginNotify(UserLoginRet ret) {
            ret.flag = mapGuestUserFlag(ret.flag);
            if (ret.flag == 0) {
                mLoginPlatform = ePlatform.Guest;
            }
            TaskManager.getInstance().removeTask("YSDKAutoLogin");
            notifyLogin(ret);
        }

        @Override
        public void OnRelationNotify(UserRelationRet ret) {
            ret.flag = mapRelationRetFlag(ret.flag);
            notifyRelation(ret);
        }

        @Override
        public void OnWakeupNotify(WakeupRet ret) {
            notifyWakeup(ret);
        }
    }

    /**
     * Never sets mLoginPlatform itself; notifyLogin sets it from ret.platform. Any raw flag other
     * than 0 or 3100 reaches the game as 3104.
     */
    public class FreeLoginListenerImp implements UserListener {

        @Override
        public void OnLoginNotify(UserLoginRet ret) {
            ret.flag = mapFreeLoginFlag(ret.flag);
            Logger.d("YSDK_LOGIN", "UserModule#OnLoginNotify>>>flag:" + ret.flag);
            TaskManager.getInstance().removeTask("YSDKAutoLogin");
            notifyLogin(ret);

        }

        @Override
        public void OnRelationNotify(UserRelationRet ret) {
            ret.flag = mapRelationRetFlag(ret.flag);
            notifyRelation(ret);
        }

        @Override
        public void OnWakeupNotify(WakeupRet ret) {
            notifyWakeup(ret);
        }

    }

    /**
     * Message codes read by HandlerInUI; each code pairs with the obj type cast there.
     */
    private static final int MSG_NOTIFY_LOGIN = 1;
    private static final int MSG_NOTIFY_WAKEUP = 2;
    private static final int MSG_NOTIFY_RELATION = 3;

    /**
     * The game's listener. When it is null, callbacks go to UserNativeListener and autoLoginByYSDK
     * does nothing.
     */
    private UserListener mUserListener = null;
    /**
     * Created in init. The notify methods send to it, so they must not run before init.
     */
    private Handler mUiHandler = null;
    private ePlatform mLoginPlatform = ePlatform.None;
    /**
     * Set only by handleIntent from the wake-up result. checkWakeUpLoginType and
     * loginWithLaunchRecord read it.
     */
    private ePlatform mLaunchPlatform = ePlatform.None;

    /**
     * Null means not yet decided. The first handleIntent or getStartPlatform call fixes it, and
     * later calls keep that value.
     */
    private ePlatform mStartPlatForm = null;

    /**
     * Set by handleIntent and read in onResume, where only 103002 starts a launch-record login.
     * onResume and switchUser reset it to 103004.
     */
    private int mWakeUpLoginType = 103001;

    /**
     * Limits autoLoginByYSDK to at most one YSDKApi.autoLogin call per instance.
     */
    private boolean hadAutoLoginByYSDK = false;

    public UserModule() {
        this.name = "user";
    }

    /**
     * Both QQUserApi and FreeLoginUserApiImpl get every activity result. The QQ return value is
     * only logged and does not keep the free-login call from running.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (YSDKSystem.getInstance().isDev()) {
            Logger.d("YSDK_DOCTOR", data);
        }
        boolean ret = QQUserApi.getInstance().onActivityResult(requestCode, resultCode, data);
        Logger.d("YSDK_DOCTOR", "QQLogin onActivityResult:" + ret);

        boolean freeLoginRet = FreeLoginUserApiImpl.getInstance().onActivityResult(requestCode, resultCode, data);
        Logger.d("YSDK_DOCTOR", "QQLogin onActivityResult:" + freeLoginRet);
    }

    /**
     * Four conditions must all hold: not yet run, the system is initialised, auto login by YSDK is
     * enabled, and a game listener is set.
     */
    private void autoLoginByYSDK() {

        if (hadAutoLoginByYSDK) {
            return;
        }

        if (!YSDKSystem.getInstance().isInit()) {
            return;
        }

        if (!YSDKSystem.getInstance().isAutoLoginByYSDK()) {
            return;
        }
        if (null == this.mUserListener) {
            return;
        }

        Logger.d("YSDK_LOGIN", "autologinByYSDK");
        YSDKApi.autoLogin();

        // Set only after the call. Every early return leaves it false, so a later setUserListener
        // can try again.
        hadAutoLoginByYSDK = true;
    }

    @Override
    public void autoLogin() {
        // The switch counts as enabled when the config gives no value, since the default argument
        // is true. Auto login passes isAuto true.
        if (Config.isSwitchEnabled("YSDK_AUTO_LOGIN_SWITCH",true)) {
            loginWithLocalRecord(true);
        }else{
            Logger.d(LOG_TAG,"ysdk auto login has been closed!");
        }
    }

    /**
     * Compares the open_id of the stored login record with the launch record of the current login
     * platform. Only QQ and WX records are read. For Guest, or for None with a launch platform
     * set, both records stay null and the result is 103001.
     */
    private int checkWakeUpLoginType() {

        if (mLoginPlatform == ePlatform.None && mLaunchPlatform == ePlatform.None) {
            return 103001;
        }

        UserLoginRet localRet = null;
        UserLoginRet launchRet = null;

        if (mLoginPlatform == ePlatform.QQ) {
            localRet = QQUserApi.getInstance().getLoginRecord();
            launchRet = QQUserApi.getInstance().getLaunchRecord();

        } else if (mLoginPlatform == ePlatform.WX) {
            localRet = WXUserApi.getInstance().getLoginRecord();
            launchRet = WXUserApi.getInstance().getLaunchRecord();
        }

        // A record counts only if it exists and its open_id is not empty.
        boolean localVaild = (localRet != null) && !YSDKTextUtils.ckIsEmpty(localRet.open_id);
        boolean launchVaild = (launchRet != null) && !YSDKTextUtils.ckIsEmpty(launchRet.open_id);

        boolean sameUser = localVaild && launchVaild && localRet.open_id.equals(launchRet.open_id);

        Logger.d(LOG_TAG, "localVaild:" + localVaild + ";launchVaild:" + launchVaild + ";sameUser:" + sameUser);

        return getWakeUpLoginType(localVaild, launchVaild, sameUser);
    }

    /**
     * Decision table. Both valid with the same open_id gives 103002; both valid with different ids
     * gives 103003; only local gives 103004; only launch gives 103002; neither gives 103001.
     * Example: local open_id A and launch open_id B gives 103003.
     */
    private int getWakeUpLoginType(boolean localVaild, boolean launchVaild, boolean sameUser) {
        if (localVaild) {
            if (launchVaild) {
                if (sameUser) {
                    return 103002;
                }
                return 103003;
            } else {
                return 103004;
            }
        } else if (launchVaild) {
            return 103002;
        } else {
            return 103001;
        }
    }

    @Override
    public ePlatform getLaunchPlatform() {
        return mLaunchPlatform;
    }

    @Override
    public ePlatform getLoginPlatform() {

        return mLoginPlatform;
    }

    /**
     * A valid free-login record for the current platform comes before the platform back end. Each
     * branch maps the stored flag as its listener would, so a stored QQ 101002 reads back as 3100.
     */
    @Override
    public UserLoginRet getLoginRecord() {
        if (FreeLoginUserApiImpl.getInstance().isLoginInfoVaild(this.mLoginPlatform.val())) {
            UserLoginRet ret = FreeLoginUserApiImpl.getInstance().getLoginRecord();
            ret.flag = mapFreeLoginFlag(ret.flag);
            return ret;
        }
        if (this.mLoginPlatform == ePlatform.QQ) {
            UserLoginRet ret = QQUserApi.getInstance().getLoginRecord();
            ret.flag = mapQQUserFlag(ret.flag);
            return ret;
        } else if (mLoginPlatform == ePlatform.WX) {
            UserLoginRet ret = WXUserApi.getInstance().getLoginRecord();
            ret.flag = mapWXUserFlag(ret.flag);
            return ret;
        } else if (mLoginPlatform == ePlatform.Guest) {
            UserLoginRet ret = GuestUserApi.getInstance().getLoginRecord();
            ret.flag = mapGuestUserFlag(ret.flag);
            return ret;
        }

        // Reached when the platform is None: the caller gets ret 1 and flag 3100.
        Logger.d(LOG_TAG, "login platform is null");
        UserLoginRet ret = new UserLoginRet();
        ret.ret = 1;
        ret.flag = 3100;
        return ret;
    }

    /**
     * Returns the back end's API object for QQ or WX; any other platform gets null.
     */
    @Override
    public Object getPlatformObject(ePlatform platform) {
        Logger.d(LOG_TAG, "getPlatformObject:" + platform.pfStr());
        if (platform == ePlatform.QQ) {

            return QQUserApi.getInstance().getQQApi();
        } else if (platform == ePlatform.WX) {

            return WXUserApi.getInstance().getWXApi();
        } else {

            Logger.d(LOG_TAG, "bad request platformid ");
        }
        return null;
    }

    @Override
    public String getRegisterChannelId() {

        // Goes through getLoginRecord, so the channel comes from whichever record that picks,
        // including the ret 1 fallback when no platform is set.
        return getLoginRecord().getRegChannel();
    }

    @Override
    public ePlatform getStartPlatform() {
        if (null == mStartPlatForm) {
            mStartPlatForm = ePlatform.None;
        }
        return mStartPlatForm;
    }

    /**
     * QQUserApi sees the intent first; WXUserApi sees it only when QQ returns null. With no
     * intent, no extras, or neither handling it, the wake-up type becomes 103004 and no wakeup
     * notification is sent.
     */
    @Override
    public void handleIntent(Intent paramIntent) {
        Logger.d("YSDK_DOCTOR", "handleIntent");
        if ((paramIntent == null) || (paramIntent.getExtras() == null)) {
            Logger.d(LOG_TAG, "not start from special platform, local login");
            Logger.d("YSDK_LOGIN_CORE", "local login");
            if (null == mStartPlatForm) {
                mStartPlatForm = ePlatform.None;
            }
            mWakeUpLoginType = 103004;
            return;
        }

        Logger.d("YSDK_DOCTOR", paramIntent);

        WakeupRet ret = QQUserApi.getInstance().handleIntent(paramIntent);
        if (ret == null) {
            Logger.d(LOG_TAG, "qq login handle intent is null");
            ret = WXUserApi.getInstance().handleIntent(paramIntent);
        }

        if (ret == null) {
            Logger.w(LOG_TAG, "wx handleIntent ret is null");
            if (null == mStartPlatForm) {
                mStartPlatForm = ePlatform.None;
            }

            // 唤醒 QQ 没有处理
            Logger.d("YSDK_LOGIN_CORE", "qq wx not handle intent");
            mWakeUpLoginType = 103004;
            return;
        }

        Logger.d(LOG_TAG, ret.toString());
        // The launch platform comes from the result's platform value. mStartPlatForm copies it
        // only if it was not set earlier.
        mLaunchPlatform = ePlatform.getEnum(ret.platform);

        if (null == mStartPlatForm) {
            mStartPlatForm = mLaunchPlatform;
        }

        // A flag of 103004 or 103002 is kept; any other flag is recomputed from stored records.
        // notifyWakeup then maps ret.flag in place, for example 103003 to 3303. mWakeUpLoginType
        // keeps the unmapped value because loginType is a separate local.
        int loginType = (103004 == ret.flag || 103002 == ret.flag) ? ret.flag : checkWakeUpLoginType();
        ret.flag = loginType;
        notifyWakeup(ret);

        mWakeUpLoginType = loginType;
        Logger.d("YSDK_LOGIN_CORE", "login from special platform " + mLaunchPlatform.name() + " , loginType " + mWakeUpLoginType);

        Logger.d(LOG_TAG, "mWakeUpLoginType:" + mWakeUpLoginType);

    }

    /**
     * Picks the starting login platform from local records. QQ valid alone gives QQ and WX valid
     * alone gives WX. Both valid gives the larger update_timestamp, with ties going to WX. Neither
     * valid leaves None.
     */
    @Override
    public void init() {
        super.init();
        Logger.d(LOG_TAG, "UserModule init start");
        // Looper index 0 from YSDKSystem; every game callback runs on its thread.
        final Looper ysdkUiLooper = YSDKSystem.getInstance().getLooper(0);
        this.mUiHandler = new HandlerInUI(ysdkUiLooper);

        // Listeners go in before the records are read, so results arriving later land in this
        // module.
        QQUserApi.getInstance().setUserListener(new QQUserListenerImp());
        WXUserApi.getInstance().setUserListener(new WXUserListenerImp());
        GuestUserApi.getInstance().setUserListener(new GuestUserListenerImp());
        FreeLoginUserApiImpl.getInstance().setUserListener(new FreeLoginListenerImp());

        UserLoginRet qqLocalRet = QQUserApi.getInstance().getLoginRecord();
        UserLoginRet wxLocalRet = WXUserApi.getInstance().getLoginRecord();

        /**
         * 如果有一个有效的另一个为无效的情况，则直接使用有效的结果作为最终的平台结果
         */
        if (qqLocalRet.ret == 0 && wxLocalRet.ret != 0) {
            mLoginPlatform = ePlatform.QQ;
        } else if (qqLocalRet.ret != 0 && wxLocalRet.ret == 0) {
            mLoginPlatform = ePlatform.WX;
        } else if (qqLocalRet.ret == 0 && wxLocalRet.ret == 0) {
            // 比较两个记录的时间戳，使用最新的一个记录
            if (qqLocalRet.update_timestamp > wxLocalRet.update_timestamp) {
                mLoginPlatform = ePlatform.QQ;
            } else {
                mLoginPlatform = ePlatform.WX;
            }
        }
        Logger.d(LOG_TAG, "UserModule init end：" + mLoginPlatform.platformStr());
    }

    /**
     * Same as autoLogin, but with no switch check and isAuto false.
     */
    @Override
    public void localLogin() {
        loginWithLocalRecord(false);

    }

    /**
     * Order matters: both sandbox checks run before any back end is asked. Then the free-login
     * record, checked here with an extra true argument, comes before the platform's own login.
     */
    @Override
    public void login(ePlatform platform) {

        // In a sandbox, WX never logs in. Event 303 goes down the pipe with the package name, and
        // the game gets flag 5002.
        if (platform.val() == ePlatform.WX.val() && SandboxConfig.isSandboxEnv()) {
            //平台是微信，是沙箱技术，直接认为微信沙箱不支持微信登录
            Map<String, String> pkgData = new HashMap<>();
            pkgData.put("packageName", SandboxConfig.getPackageName());
            //向沙箱发送消息
            PipeSender.getInstance().sendIPCEvent(303, pkgData);
            //通知游戏微信沙箱支持返回5002错误
            notifyLoginUnSupport();
            return;
        }


        // In the sandbox, a missing free-login record for QQ ends the call. The sandbox gets event
        // 401 and the game gets flag 5001.
        if (platform.val() == ePlatform.QQ.val() && SandboxConfig.isSandboxEnv() && !FreeLoginUserApiImpl.getInstance().isLoginInfoVaild(platform.val())) {
            //通知沙箱历史登录态无效
            PipeSender.getInstance().sendIPCEvent(401, null);
            //通知游戏，历史登录态无效
            notifyNoLoginInfo();
            return;
        }

        // mLoginPlatform is set as soon as the call starts, before any result. The listener and
        // notifyLogin may replace it later.
        if (FreeLoginUserApiImpl.getInstance().isLoginInfoVaild(platform.val(), true)) {
            FreeLoginUserApiImpl.getInstance().login(platform);
            mLoginPlatform = platform;
        } else {
            if (platform == ePlatform.QQ) {
                QQUserApi.getInstance().login();
                mLoginPlatform = ePlatform.QQ;
            } else if (platform == ePlatform.WX) {
                WXUserApi.getInstance().login();
                mLoginPlatform = ePlatform.WX;
            } else if (platform == ePlatform.Guest) {
                GuestUserApi.getInstance().login();
                mLoginPlatform = ePlatform.Guest;
            } else {
                // For an unknown platform the call is only logged, and no callback reaches the
                // game.
                Logger.d(LOG_TAG, "bad platform id");
            }
        }


    }

    /**
     * Logs out every back end, whatever the current platform. Only inner login listeners get the
     * made-up result (login type 3, ret 1, flag 3100). The game's UserListener is not called, and
     * mLoginPlatform stays as it was.
     */
    @Override
    public void logout() {
        Logger.d(LOG_TAG, "logout");

        // 处理基础帐号体系的登出与内层账号的登出
        WXUserApi.getInstance().logout();
        QQUserApi.getInstance().logout();
        GuestUserApi.getInstance().logout();

        FreeLoginUserApiImpl.getInstance().logout();

        //通知内层登出
        UserLoginRet ret = new UserLoginRet();
        ret.setLoginType(3);
        ret.ret = 1;
        ret.flag = 3100;
        ret.msg = "user logout";
        notifyLoginToInnerLoginListener(ret);

    }

    /**
     * Checks run in order. 0, 102001 and 102002 give 0; 2000–2003, 3101 and 3103 pass through;
     * 102003 and 3100 give 3100; anything else gives 2004. Example: 2005 maps to 2004.
     */
    public int mapWXUserFlag(int sourceFlag) {
        int ret = sourceFlag;
        if (isSucc(sourceFlag)) {
            ret = 0;
        } else if (isReturnSourceFlag(sourceFlag)) {
            // 原样返回
        } else if (isTokenInvalid(sourceFlag)) {
            ret = 3100;
        } else {
            ret = 2004;
        }
        return ret;
    }

    /**
     * 0, 1001, 1004, 1005, 3101 and 3103 pass through; 3100, 101001 and 101002 become 3100;
     * anything else becomes 1002. Example: 1003 gives 1002.
     */
    private int mapQQUserFlag(int sourceFlag) {
        int ret = sourceFlag;

        switch (sourceFlag) {
            case 0:
            case 1001:
            case 1004:
            case 1005:
            case 3101:
            case 3103:
                ret = sourceFlag;
                break;
            case 3100:
            case 101001:
            case 101002:
                ret = 3100;
                break;
            default:
                ret = 1002;
                break;
        }

        return ret;
    }

    /**
     * Only 0, 3100, 3103 and 3101 are kept; every other flag becomes 3000.
     */
    private int mapGuestUserFlag(int sourceFlag) {

        int ret = sourceFlag;
        switch (sourceFlag) {
            case 0:
                ret = 0;
                break;
            case 3100:
                ret = 3100;
                break;
            case 3103:
                ret = 3103;
                break;
            case 3101:
                ret = 3101;
                break;
            default:
                ret = 3000;
                break;
        }

        return ret;
    }

    /**
     * Keeps 0 and 3100; every other flag becomes 3104.
     */
    private int mapFreeLoginFlag(int sourceFlag) {

        int ret = sourceFlag;
        switch (sourceFlag) {
            case 0:
                ret = 0;
                break;
            case 3100:
                ret = 3100;
                break;
            default:
                ret = 3104;
                break;
        }

        return ret;
    }

    /**
     * Turns every flag except 0 and 3201 into -1. The second log shows the mapped value. Example:
     * 3202 gives -1.
     */
    private int mapRelationRetFlag(int sourceFlag) {
        Logger.d("mapRelationRetFlag:" + sourceFlag);
        int ret = sourceFlag;
        if (ret != 0 && ret != 3201) {
            sourceFlag = -1;
        }

        Logger.d("mapRelationRetFlag:" + sourceFlag);
        return sourceFlag;
    }

    /**
     * 103002 and 103004 give 3302, 103003 gives 3303, and anything else, including 103001, gives
     * 3301. A flag that is already mapped, such as 3302, would become 3301 if mapped again.
     */
    private int mapWakeupRetFlag(int sourceFlag) {
        Logger.d("mapWakeupRetFlag:" + sourceFlag);
        int ret = -1;
        switch (sourceFlag) {
            case 103002:
            case 103004:
                ret = 3302;
                break;
            case 103003:
                ret = 3303;
                break;
            default:
                ret = 3301;
                break;
        }
        Logger.d("mapWakeupRetFlag:" + ret);
        return ret;
    }


    private boolean isReturnSourceFlag(int sourceFlag) {
        return (sourceFlag == 2000)
                || (sourceFlag == 2001)
                || (sourceFlag == 2002)
                || (sourceFlag == 2003)
                || (sourceFlag == 3101)
                || (sourceFlag == 3103);
    }


    private boolean isSucc(int sourceFlag) {
        return sourceFlag == 0
                || sourceFlag == 102001
                || sourceFlag == 102002;
    }

    private boolean isTokenInvalid(int sourceFlag) {
        return sourceFlag == 102003
                || sourceFlag == 3100;
    }


    /**
     * Runs on the handler thread and shows tips first. The game listener is preferred; otherwise
     * the native bridge is used, and an UnsatisfiedLinkError from it is caught and logged so the
     * handler thread keeps running.
     */
    @Override
    public void notifyLoginAsync(UserLoginRet ret) {

        Logger.d(LOG_TAG, "notifyLoginAsync start " + ret.toString());
        Logger.d("YSDK_DOCTOR", "OK-notifyGameLoginAsync");

        UserTips.showLoginNotifyTips();
        // 开发者设置了就直接回调，否则回调到native层
        if (null != this.mUserListener) {
            mUserListener.OnLoginNotify(ret);
            Logger.d(LOG_TAG, "mUserListener.OnLoginNotify");
        } else {
            try {
                UserNativeListener.OnLoginNotify(ret);
                Logger.d(LOG_TAG, "UserNativeListener.OnLoginNotify");
            } catch (UnsatisfiedLinkError e) {
                Logger.w("YSDK_DOCTOR", "ERROR-UserListener not set");
            }

        }

        Logger.d(LOG_TAG, "notifyLoginAsync finished");

    }

    /**
     * A null result is replaced by ret 1, flag -1, and mLoginPlatform is left alone. Otherwise
     * mLoginPlatform follows ret.platform, even for failures. The game callback is queued, while
     * inner listeners are called right away on the calling thread.
     */
    private void notifyLogin(UserLoginRet ret) {

        if (ret == null) {
            ret = new UserLoginRet();
            ret.ret = 1;
            ret.flag = -1;
            ret.msg = "notify game login ret is null";
        } else {
            mLoginPlatform = ePlatform.getEnum(ret.platform);
        }
        Logger.d("YSDK_LOGIN", "UserModule#OnLoginNotify>>>ret:" + ret.ret);
        Message msg = new Message();
        msg.what = MSG_NOTIFY_LOGIN;
        msg.obj = ret;
        this.mUiHandler.sendMessage(msg);

        // 通知内部登录监听
        notifyLoginToInnerLoginListener(ret);
    }


    /**
     * A null or empty listener list means nothing to do. Listener class names are logged only in
     * debug mode.
     */
    private void notifyLoginToInnerLoginListener(UserLoginRet ret) {
        if (UserApi.getInnerLoginListener() == null ||
                UserApi.getInnerLoginListener().size() <= 0) {
            return;
        }

        for (UserInnerLoginListener uil : UserApi.getInnerLoginListener()) {
            if (YSDKSystem.getInstance().isDebug()) {
                Logger.d(LOG_TAG, uil.getClass().toString());
            }
            uil.OnLoginNotify(ret);
        }
    }


    /**
     * Same delivery rule as notifyLoginAsync: game listener first, native bridge otherwise, with a
     * missing native method only logged.
     */
    private void notifyRelationAsync(UserRelationRet ret) {
        Logger.d("YSDK_DOCTOR", "OK-notifyGameRelationAsync");

        Logger.d(LOG_TAG, "notifyRelationAsync start " + ret.flag);
        UserTips.showRelationNotifyTips();
        if (null != this.mUserListener) {
            mUserListener.OnRelationNotify(ret);
            Logger.d(LOG_TAG, "mUserListener.OnRelationNotify");
        } else {
            try {
                UserNativeListener.OnRelationNotify(ret);
                Logger.d(LOG_TAG, "UserNativeListener.OnRelationNotify");
            } catch (UnsatisfiedLinkError e) {
                Logger.w("YSDK_DOCTOR", "ERROR-UserListener not set");
            }
        }

        Logger.d(LOG_TAG, "notifyRelationAsync finished");
    }

    /**
     * Queues the result for the game first. For a successful result with info_type 1, it then
     * stores the first person's openId, nickName and pictureMiddle in YSDKPlayer. Any exception
     * while reading that person is printed and swallowed.
     */
    private void notifyRelation(UserRelationRet ret) {
        Message msg = new Message();
        msg.what = MSG_NOTIFY_RELATION;
        msg.obj = ret;
        this.mUiHandler.sendMessage(msg);
        if (ret.ret == 0 && 1 == ret.info_type) {
            try {
                PersonInfo info = ret.persons.firstElement();
                YSDKPlayer.getInstance().setPlayerInfo(info.openId, info.nickName, info.pictureMiddle);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyWakeupAsync(WakeupRet ret) {
        Logger.d(LOG_TAG, "notifyWakeupAsync start " + ret.toString());
        UserTips.showWakeupNotifyTips();
        Logger.d("YSDK_DOCTOR", "OK-notifyWakeupAsync");

        // 开发者设置了就直接回调，否则回调到native层
        if (null != this.mUserListener) {
            mUserListener.OnWakeupNotify(ret);
            Logger.d(LOG_TAG, "mUserListener.OnWakeupNotify");
        } else {
            try {
                UserNativeListener.OnWakeupNotify(ret);
                Logger.d(LOG_TAG, "mUserListener.OnWakeupNotify");
            } catch (UnsatisfiedLinkError e) {
                Logger.w("YSDK_DOCTOR", "ERROR-UserListener not set");
            }
        }

        Logger.d(LOG_TAG, "notifyWakeupAsync finished");
    }

    /**
     * Maps the flag in place before queuing, so the object the caller passed is changed.
     */
    private void notifyWakeup(WakeupRet ret) {
        if (ret != null) {
            ret.flag = mapWakeupRetFlag(ret.flag);
        }
        Message msg = new Message();
        msg.what = MSG_NOTIFY_WAKEUP;
        msg.obj = ret;
        this.mUiHandler.sendMessage(msg);
    }

    /**
     * Turns queued messages back into typed results and calls the matching async notifier on the
     * looper thread.
     */
    public class HandlerInUI extends Handler {
        public HandlerInUI(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NOTIFY_LOGIN:
                    UserLoginRet ret = (UserLoginRet) msg.obj;
                    notifyLoginAsync(ret);
                    break;
                case MSG_NOTIFY_WAKEUP:
                    WakeupRet loginWakeUpRet = (WakeupRet) msg.obj;
                    notifyWakeupAsync(loginWakeUpRet);
                    break;
                case MSG_NOTIFY_RELATION:
                    UserRelationRet relationRet = (UserRelationRet) msg.obj;
                    notifyRelationAsync(relationRet);
                default:
                    break;
            }
        }
    }

    /**
     * Uses the wake-up type once. Only 103002 starts loginWithLaunchRecord, and the value is reset
     * to 103004 either way, so later resumes don't repeat the login.
     */
    @Override
    public void onResume(Activity activity) {


        Logger.d("YSDK_DOCTOR", "onResume:" + mWakeUpLoginType);
        Logger.d("YSDK_LOGIN_CORE", "onResume login type " + mWakeUpLoginType);
        if (mWakeUpLoginType == 103002) {

            loginWithLaunchRecord();

        }
        mWakeUpLoginType = 103004;
    }

    @Override
    public void onPause(Activity activity) {

    }

    /**
     * Storing the listener may start the one-time YSDK auto login, since that check needs a
     * listener.
     */
    @Override
    public void setUserListener(UserListener listener) {
        Logger.d("YSDK_DOCTOR", "OK-setUserListener");
        this.mUserListener = listener;
        autoLoginByYSDK();
        Logger.d(LOG_TAG, "mUserListener = " + this.mUserListener.toString());
    }

    /**
     * Always returns true. true uses the launch record and false the local record with isAuto
     * false. Either way, any pending wake-up login is cleared.
     */
    @Override
    public boolean switchUser(boolean useLaunchRecord) {

        if (useLaunchRecord) {
            loginWithLaunchRecord();
        } else {
            loginWithLocalRecord(false);
        }
        mWakeUpLoginType = 103004;
        return true;
    }

    /**
     * Only QQ and WX are served; for other platforms the call returns without touching the
     * listener.
     */
    @Override
    public void queryUserInfo(ePlatform platform, UserRelationListener listener) {
        Logger.d(LOG_TAG, "queryUserInfo");
        if (platform == ePlatform.QQ) {

            QQUserApi.getInstance().queryUserInfo(listener);
        } else if (platform == ePlatform.WX) {

            WXUserApi.getInstance().queryUserInfo(listener);
        }

    }

    /**
     * A valid free-login record for mLoginPlatform comes first; otherwise that platform's back end
     * replays its record. Guest only logs and sends nothing to the game. None reports ret 1, flag
     * 3100 through notifyLogin.
     */
    private void loginWithLocalRecord(boolean isAuto) {
        Logger.w("YSDK_DOCTOR", "loginWithLocalRecord is auto：" + isAuto);
        if (FreeLoginUserApiImpl.getInstance().isLoginInfoVaild(this.mLoginPlatform.val())) {
            FreeLoginUserApiImpl.getInstance().loginWithLocalRecord(isAuto);
        } else if (this.mLoginPlatform == ePlatform.QQ) {

            QQUserApi.getInstance().loginWithLocalRecord(isAuto);
        } else if (this.mLoginPlatform == ePlatform.WX) {

            WXUserApi.getInstance().loginWithLocalRecord(isAuto);
        } else if (mLoginPlatform == ePlatform.Guest) {
            // 上次登录的是Guest平台，不使用本地记录登录
            Logger.d("YSDK_LOGIN_GUEST", "last login platform guest");
            Logger.d("YSDK_DOCTOR", "loginWithLocalRecord，current login platform is guest");
        } else {

            UserLoginRet ret = new UserLoginRet();
            ret.ret = 1;
            ret.flag = 3100;
            ret.msg = "loginWithLocalRecord use bad login platform ";
            notifyLogin(ret);

        }
    }

    /**
     * The free-login check uses mLoginPlatform, but the fallback uses mLaunchPlatform. Only WX has
     * a launch-record login here, so a QQ launch with no free-login record gets ret 1, flag 3100.
     */
    private void loginWithLaunchRecord() {
        if (FreeLoginUserApiImpl.getInstance().isLoginInfoVaild(this.mLoginPlatform.val())) {
            FreeLoginUserApiImpl.getInstance().loginWithLaunchRecord();
        } else if (mLaunchPlatform == ePlatform.WX) {
            Logger.d("YSDK_LOGIN_CORE", "wx login with record");
            WXUserApi.getInstance().loginWithLaunchRecord();
        } else {
            UserLoginRet ret = new UserLoginRet();
            ret.ret = 1;
            ret.flag = 3100;
            notifyLogin(ret);
        }
    }

    /**
     * 沙箱环境下微信登录不支持时通知游戏
     */
    private void notifyLoginUnSupport() {
        //通知回调
        UserLoginRet ret = new UserLoginRet();
        ret.ret = 1;
        ret.flag = 5002;
        ret.msg = "wx login is not support in sandbox";
        notifyLogin(ret);
    }

    /**
     * Like notifyLoginUnSupport, it goes through notifyLogin, so inner listeners also see the
     * failure with flag 5001.
     */
    private void notifyNoLoginInfo() {
        //通知回调
        UserLoginRet ret = new UserLoginRet();
        ret.ret = 1;
        ret.flag = 5001;
        ret.msg = "sandbox login info not found";
        notifyLogin(ret);
    }
}
