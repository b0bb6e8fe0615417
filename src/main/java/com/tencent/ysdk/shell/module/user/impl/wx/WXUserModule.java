/*
 * Runs the WX login flavour of the user module. It starts an auth request through IWXAPI, or a QR
 * activity when the WX app is missing, and turns callback intents into a pending launch record. It
 * checks or refreshes stored tokens with the server and passes each outcome to the game listener
 * and to StatHelper. The auth login is posted to a handler on looper 0 and every other flow to one
 * on looper 1, so init must run first. Server replies reach WXLoginResponseHandler, which may
 * defer to the anti-addiction layer before the record is saved to the database and mLocalLoginRet.
 */
package com.tencent.ysdk.shell.module.user.impl.wx;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.module.user.PersonInfo;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationListener;
import com.tencent.ysdk.module.user.UserRelationRet;
import com.tencent.ysdk.module.user.UserToken;
import com.tencent.ysdk.module.user.WakeupRet;
import com.tencent.ysdk.module.user.impl.wx.qrcode.QRActivity;
import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.framework.request.HttpResponseHandler;
import com.tencent.ysdk.shell.framework.request.YSDKServer;
import com.tencent.ysdk.shell.framework.timertask.BaseTask;
import com.tencent.ysdk.shell.framework.timertask.TaskManager;
import com.tencent.ysdk.shell.framework.verification.UserTips;
import com.tencent.ysdk.shell.libware.device.DeviceUtils;
import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.shell.libware.util.CommonUtils;
import com.tencent.ysdk.shell.libware.util.YSDKTextUtils;
import com.tencent.ysdk.shell.module.Module;
import com.tencent.ysdk.shell.module.antiaddiction.AntiAddictionApi;
import com.tencent.ysdk.shell.module.antiaddiction.listener.LoginAntiAddictCallBack;
import com.tencent.ysdk.shell.module.stat.StatConstants.EventType;
import com.tencent.ysdk.shell.module.stat.StatHelper;
import com.tencent.ysdk.shell.module.user.LoginReportHelper;
import com.tencent.ysdk.shell.module.user.impl.UserInnerInterface;
import com.tencent.ysdk.shell.module.user.impl.UserInnerPersonInfo;
import com.tencent.ysdk.shell.module.user.impl.wx.db.WXUserTableModel;
import com.tencent.ysdk.shell.module.user.impl.wx.request.WXUserAutoLoginRequest;
import com.tencent.ysdk.shell.module.user.impl.wx.request.WXUserFirstLoginRequest;
import com.tencent.ysdk.shell.module.user.impl.wx.request.WXUserInfoRequest;
import com.tencent.ysdk.shell.module.user.impl.wx.request.WXUserInfoResponse;
import com.tencent.ysdk.shell.module.user.impl.wx.request.WXUserLoginResponse;

import java.util.HashMap;
import java.util.Map;

public class WXUserModule extends Module implements UserInnerInterface {

	/* internal static field */
	private static final int LOGIN_FLAG_NOT_CHECK_ATK = 0;
	/**
	 * Last argument of WXUserAutoLoginRequest. This value (1) goes with local, timer and real-name
	 * token checks. Launcher token checks and every refresh pass LOGIN_FLAG_NOT_CHECK_ATK (0).
	 */
	private static final int LOGIN_FLAG_CHECK_ATK = 1;

	/**
	 * Scope string placed in the SendAuth request that loginAsync builds.
	 */
	private static final String WX_LOGIN_SCOPE = "snsapi_userinfo,snsapi_friend,snsapi_message";

	public static final String LOG_TAG = "YSDK_USER_WX";

	/**
	 * Safety margins in seconds that getWXUserLoginRet adds to the current time. A refresh token
	 * counts as expired once it has less than 86400 s (one day) left, and an access token once it
	 * has less than 1800 s (half an hour) left.
	 */
	private static final int DEFAULT_WX_REFRESH_TOKEN_BUFFER = 60 * 60 * 24;
	private static final int DEFAULT_WX_ACCESS_TOKEN_BUFFER = 60 * 30;
	public static final int DEFAULT_WX_ACCESS_TOKEN_EXPIRATION = 7200;
	public static final int DEFAULT_WX_REFRESH_TOKEN_EXPIRATION = 2592000;
	public static final String WX_LOGIN_TRANSACTION = "YSDKAuthLogin";

	private static final String STAT_LOGIN_PLATFORM_WX = "wx";

	/* login event */
	private static final String STAT_EVENT_NAME_FRIST_LOGIN = "YSDK_User_Login_FirstLogin_WX";
	private static final String STAT_EVENT_NAME_LOCAL_LOGIN = "YSDK_User_Login_LocalLogin_WX";
	private static final String STAT_EVENT_NAME_LAUNCHER_LOGIN = "YSDK_User_Login_LauncherLogin_WX";
	private static final String STAT_EVENT_NAME_TIMER_LOGIN = "YSDK_User_Login_TimerLogin_WX";
	private static final String STAT_EVENT_NAME_QUERY_USER = "YSDK_User_UserInfo_WX";
	public static final String STAT_EVENT_NAME_FRIST_SCAN_LOGIN = "YSDK_User_Login_FirstScanLogin_WX";

	/**
	 * The first code is handled by HandlerInUI, the others by HandlerInBG through
	 * dealWithHandlerInBGMsg.
	 */
	public static final int MSG_UI_USER_WX_AUTH_LOGIN = 1;
	public static final int MSG_BG_USER_WX_LOCAL_LOGIN = 2;
	public static final int MSG_BG_USER_WX_LAUNCH_LOGIN = 3;
	public static final int MSG_BG_USER_WX_QUERY_USER = 4;
	public static final int MSG_BG_USER_WX_REALNAME_CHECK_LOGIN = 5;


	/**
	 * Report settings for one ticket: the event name, the loginType code written into the report
	 * params, and the stats event type.
	 */
	public static class LoginEventParams {
		public LoginEventParams(String eventName, String loginType, EventType eventType) {
			this.loginEventName = eventName;
			this.loginType = loginType;
			this.loginEventType = eventType;
		}

		private String loginEventName;
		private String loginType;
		private EventType loginEventType;
	}

	/**
	 * Maps each LoginRequest ticket to its report settings. Auth login is the only Click event.
	 * loginType is "1" for auth and scan, "2" for local (rewritten to "7" or "8" when reported),
	 * "4" for launcher and "3" for timer tickets. A ticket missing here is reported with the
	 * first-login event and type "0".
	 */
	private static final Map<Integer, LoginEventParams> sLoginEventParamsMap = new HashMap<Integer, LoginEventParams>();
	static {
		sLoginEventParamsMap.put(LoginRequest.REQUEST_TICKET_WX_AUTH_LOGIN, new LoginEventParams(STAT_EVENT_NAME_FRIST_LOGIN, "1", EventType.Click));
		sLoginEventParamsMap.put(LoginRequest.REQUEST_TICKET_WX_SCAN_LOGIN , new LoginEventParams(STAT_EVENT_NAME_FRIST_SCAN_LOGIN , "1", EventType.Default));

		sLoginEventParamsMap.put(LoginRequest.REQUEST_TICKET_WX_LOCAL_TOKEN_CHECK, new LoginEventParams(STAT_EVENT_NAME_LOCAL_LOGIN, "2", EventType.Default));
		sLoginEventParamsMap.put(LoginRequest.REQUEST_TICKET_WX_LOCAL_TOKEN_REFRESH, new LoginEventParams(STAT_EVENT_NAME_LOCAL_LOGIN, "2", EventType.Default));
		sLoginEventParamsMap.put(LoginRequest.REQUEST_TICKET_WX_LOCAL_LOGIN, new LoginEventParams(STAT_EVENT_NAME_LOCAL_LOGIN, "2", EventType.Default));

		sLoginEventParamsMap.put(LoginRequest.REQUEST_TICKET_WX_LAUNCHER_CODE_LOGIN, new LoginEventParams(STAT_EVENT_NAME_LAUNCHER_LOGIN, "4", EventType.Default));
		sLoginEventParamsMap.put(LoginRequest.REQUEST_TICKET_WX_LAUNCHER_TOKEN_CHECK, new LoginEventParams(STAT_EVENT_NAME_LAUNCHER_LOGIN, "4", EventType.Default));
		sLoginEventParamsMap.put(LoginRequest.REQUEST_TICKET_WX_LAUNCHER_BAD_LOGIN, new LoginEventParams(STAT_EVENT_NAME_LAUNCHER_LOGIN, "4", EventType.Default));

		sLoginEventParamsMap.put(LoginRequest.REQUEST_TICKET_WX_AUTO_TOKEN_CHECK, new LoginEventParams(STAT_EVENT_NAME_TIMER_LOGIN, "3", EventType.Default));
		sLoginEventParamsMap.put(LoginRequest.REQUEST_TICKET_WX_AUTO_TOKEN_REFRESH, new LoginEventParams(STAT_EVENT_NAME_TIMER_LOGIN, "3", EventType.Default));
		sLoginEventParamsMap.put(LoginRequest.REQUEST_TICKET_WX_AUTO_LOGIN, new LoginEventParams(STAT_EVENT_NAME_TIMER_LOGIN, "3", EventType.Default));
	}

	/* internal field */
	private IWXAPI mWXAPI = null;

	/**
	 * Cached copy of the last stored login record. It is filled lazily from the database by
	 * getWXUserLoginRet, replaced by saveWXUserLoginRetToDB and cleared by logout.
	 * getWXUserLoginRet rewrites its ret, flag and msg on every call.
	 */
	private WXUserLoginRet mLocalLoginRet = null;

	/**
	 * Pending result of a callback intent, built by the handle*Intent methods and used once by
	 * launchLoginAsync, which sets it back to null; logout clears it too.
	 */
	private WXUserLoginRet mLaunchLoginRet = null;
	/**
	 * True when mLaunchLoginRet came from the auth callback and false after a QR callback; it
	 * chooses between the auth ticket and a launcher ticket in launchLoginAsync. The onReq path
	 * leaves it unchanged.
	 */
	private boolean mLaunchLoginRetIsFromAuthLogin = false;

	/**
	 * Epoch seconds of the last refresh sent by refreshWXToken; the start value 0 lets the first
	 * refresh through.
	 */
	private long mLastRefreshTime = 0;

	/**
	 * Receives every login and relation result; while it is null, results are only logged.
	 */
	public UserListener mWXUserListener;
	/**
	 * Both handlers are created in init on looper 0 and looper 1, so every entry point that posts
	 * a message needs init to have run.
	 */
	private Handler mUiHandler;
	private Handler mBgHandler;

	public WXUserModule() {
		name = "user_wx";
	}

	/**
	 * State carried by one login round trip into WXLoginResponseHandler and
	 * WxLoginAntiAddictCallback. The ticket chooses the report event and the login type, and
	 * tempRet is the record that is updated, saved and passed to the game.
	 */
	public class LoginRequest {
		public static final int REQUEST_TICKET_WX_AUTH_LOGIN = 1;
		public static final int REQUEST_TICKET_WX_LOCAL_TOKEN_CHECK = 2;
		public static final int REQUEST_TICKET_WX_LOCAL_TOKEN_REFRESH = 3;
		public static final int REQUEST_TICKET_WX_LAUNCHER_CODE_LOGIN = 6;
		public static final int REQUEST_TICKET_WX_LOCAL_LOGIN = 5;
		public static final int REQUEST_TICKET_WX_LAUNCHER_TOKEN_CHECK = 7;
		public static final int REQUEST_TICKET_WX_LAUNCHER_BAD_LOGIN = 8;
		public static final int REQUEST_TICKET_WX_AUTO_TOKEN_CHECK = 9;
		public static final int REQUEST_TICKET_WX_AUTO_TOKEN_REFRESH = 10;
		public static final int REQUEST_TICKET_WX_AUTO_LOGIN = 11;
		public static final int REQUEST_TICKET_WX_SCAN_LOGIN = 12;

		public long requestStartTime; // 请求的开始时间，用于上报
		public String scope = "";
		public String regChannel = "";
		public String permission = "";
		public WXUserLoginRet tempRet; // 登录请求接口进行时，保存一些不确定的登录信息如code，并在登录成功时，重新合并一份WXUserLoginRet
		public int ticket; // 登录的类型，取值见 REQUEST_TICKET_* 常量
		public boolean isCheckRealName; // 登录是否要实名校验
		/**
		 * Defaults: an empty tempRet, ticket 0, which is not in sLoginEventParamsMap and so is
		 * reported with the fallback settings, and no real-name check.
		 */
		public LoginRequest() {
			tempRet = new WXUserLoginRet();
			ticket = 0;
			isCheckRealName = false;
		}
	}

	/**
	 * State of one user-info query, handed to WXUserInfoResponseHandler. The private tickets label
	 * the outcome in reportUserInfoEvent: remote success or failure, local cache hit or miss, or
	 * no usable login record.
	 */
	public static class RelationRequest {

		private static final int REQUEST_TICKET_WX_USER_REMOTE_SUCC = 0;
		private static final int REQUEST_TICKET_WX_USER_LOCAL_SUCC = 1;
		private static final int REQUEST_TICKET_WX_USER_LOCAL_BAD = 2;
		private static final int REQUEST_TICKET_WX_USER_LOGIN_BAD = 3;
		private static final int REQUEST_TICKET_WX_USER_REMOTE_BAD = 4;

		public long requestStartTime = 0;
		public String openId = "";
		public UserRelationListener listener = null;
	}

	/**
	 * Looks up the ticket's report settings and replaces loginType "2" with "7" when YSDKSystem
	 * reports auto login, "8" otherwise. It then fills the params and reports. A caller-supplied
	 * map is filled in place. Example: ticket 5 (REQUEST_TICKET_WX_LOCAL_LOGIN) maps to type "2",
	 * so with auto login off the report carries loginType "8".
	 */
	public void reportWXLoginEvent(int requestTicket, WXUserLoginRet retdata, final Map<String, String> params_wxlogin,
								   long lastTotalTime, boolean isenableTime) {

		LoginEventParams loginEventParams = sLoginEventParamsMap.containsKey(requestTicket) ? sLoginEventParamsMap.get(requestTicket) : null;
		if (loginEventParams == null) {
			loginEventParams = new LoginEventParams(STAT_EVENT_NAME_FRIST_LOGIN, "0", EventType.Default);
		}

		String loginType = loginEventParams.loginType;
		if ("2".equals(loginType)) {
			Logger.d(LOG_TAG, "auto login");
			loginType = YSDKSystem.getInstance().isAutoLoginByYSDK() ? "7" : "8";		// auto login
		}

		Map<String, String> params = null;
		if (params_wxlogin == null) {
			params = new HashMap<String, String>();
		} else {
			params = params_wxlogin;
		}
		fillReportEventParams(requestTicket, retdata, loginType, params);
		reportWxLoginEvent(retdata, lastTotalTime, isenableTime, loginEventParams.loginEventType, params);
	}

	/**
	 * The event name depends only on retdata.flag: 0 gives the success event, any other value the
	 * failure event.
	 */
	public void reportWxLoginEvent(WXUserLoginRet retdata,
								   long lastTotalTime, boolean isenableTime, EventType eventType, Map<String, String> params) {

		if (retdata.flag == 0) {
			StatHelper
					.reportEventData("YSDK_User_Login_Success",
							retdata.flag, retdata.msg,
							2, retdata.open_id,
							params, lastTotalTime, isenableTime,
							eventType, "");
		} else {
			StatHelper
					.reportEventData("YSDK_User_Login_Fail",
							retdata.flag, retdata.msg,
							2, retdata.open_id,
							params, lastTotalTime, isenableTime,
							eventType, "");
		}
	}

	/**
	 * All keys are written inside one try block, so if a lookup throws, the error is logged and
	 * the keys after it are missing from the map. loginErrorCode takes retdata.flag and
	 * loginResponseErrorCode takes retdata.errorCode.
	 */
	public void fillReportEventParams(int requestTicket, WXUserLoginRet retdata,
									  String loginType, Map<String, String> params) {
		try {
			params.put("ticket", "" + requestTicket);
			params.put("isFirst",
					String.valueOf(retdata.getUserType()));

			params.put("channel",
					YSDKSystem.getInstance().getChannelId());
			params.put("regChannel", retdata.getRegChannel());
			params.put("offerid", YSDKSystem.getInstance().getOfferId());

			params.put("loginPlatform", STAT_LOGIN_PLATFORM_WX);
			params.put("loginType", loginType);

			params.put("loginErrorCode", String.valueOf(retdata.flag));
			params.put("loginResponseErrorCode", String.valueOf(retdata.errorCode));

            params.put("loginIsVisitor", AntiAddictionApi.getInstance().isVisitorState() ? "1" : "0");
            Logger.d("loginIsVisitor" + (AntiAddictionApi.getInstance().isVisitorState() ? "1" : "0"));
		} catch (Exception e) {
            Logger.e(LOG_TAG, e);
        }
	}

	/**
	 * Adds the ticket to the given map, or to a new one when null, then reports the user-info
	 * event. Every caller passes null params and the current time as startTime.
	 */
	private void reportUserInfoEvent(int requestTicket, int flag, String msg,
			String openid, final Map<String, String> params, long startTime) {
		Map<String, String> tempParams = null;

		if (params != null) {
			tempParams = params;
		} else {
			tempParams = new HashMap<String, String>();
		}

		tempParams.put("ticket", "" + requestTicket);

		StatHelper.reportApiEventWithDeviceInfo(STAT_EVENT_NAME_QUERY_USER,
				flag, msg, 2, openid, tempParams,
				startTime, true);

	}

	/**
	 * Runs on the background looper and dispatches every flow except the auth login. For a local
	 * login, arg1 greater than 0 means auto login was asked for, which takes autoLoginAsync and
	 * its timer tickets instead of localLoginAsync. A real-name message without a WXUserLoginRet
	 * in obj is dropped.
	 */
	public void dealWithHandlerInBGMsg(Message msg) {
		switch (msg.what) {
		case MSG_BG_USER_WX_LAUNCH_LOGIN:
			launchLoginAsync();
			break;
		case MSG_BG_USER_WX_LOCAL_LOGIN:
			if (msg.arg1 > 0) {
				Logger.w(LOG_TAG, "localLoginAsync is auto!!!");
				autoLoginAsync();
			} else {
				Logger.w(LOG_TAG, "localLoginAsync is not auto!!!");
				localLoginAsync();
			}
			break;
		case MSG_BG_USER_WX_QUERY_USER:
			// A null or non-listener obj still runs the query; the result then goes to the game
			// listener through notifyGameRelation.
			if (msg.obj != null && msg.obj instanceof UserRelationListener) {
				UserRelationListener listener = (UserRelationListener) msg.obj;
				queryUserInfoAsync(listener);
			} else {
				Logger.w(LOG_TAG, "queryUserInfoAsync listener is null");
				queryUserInfoAsync(null);
			}
			break;
		case MSG_BG_USER_WX_REALNAME_CHECK_LOGIN:
			Logger.d("YSDK_LOGIN_GUEST", "wx guest login");
			if (msg.obj instanceof WXUserLoginRet) {
				WXUserLoginRet retdata = (WXUserLoginRet)msg.obj;
				verifyRealnameLoginAsync(retdata, msg.arg1);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Turns a user-info reply into a UserRelationRet with info_type 1. A reply with ret 0 but no
	 * userInfo fails with flag 3201. Four server flags fall back to the person cached in the
	 * database. That fallback fails with 100105 when the cached entry is absent or has no openId.
	 * Any other failure gives 100105 with the reply text as msg.
	 */
	private void dealWithWXUserInfoResponse(WXUserInfoResponse response, RelationRequest request) {
		Logger.d(LOG_TAG, response.toString());
		UserRelationRet ret = new UserRelationRet();

		ret.info_type = 1;
		ret.platform = ePlatform.WX.val();

		if (0 == response.ret) {
			UserInnerPersonInfo info = response.userInfo;
			if (null != info) {
				ret.ret = 0;
				ret.flag = 0;
				ret.msg = "wx query user info succ!";
				ret.persons.add(info);
				reportUserInfoEvent(RelationRequest.REQUEST_TICKET_WX_USER_REMOTE_SUCC, ret.flag, ret.msg, request.openId, null, System.currentTimeMillis());
			} else {
				ret.ret = 1;
				ret.flag = 3201;
				ret.msg = response.toString();
				reportUserInfoEvent(RelationRequest.REQUEST_TICKET_WX_USER_REMOTE_BAD, ret.flag, ret.msg, request.openId, null, System.currentTimeMillis());
			}
		} else {
			// token 过期去查询本地缓存
			if (100000 == response.flag
					|| 100101 == response.flag
					|| 100102 == response.flag
					|| -65 == response.flag) {

				// Looked up by the openId taken from the login record when the query was sent, not
				// from the reply.
				PersonInfo localInfo = WXUserTableModel.readPersonInfoByOpenId(request.openId);
				if (null == localInfo || YSDKTextUtils.ckIsEmpty(localInfo.openId)) {
					ret.ret = 1;
					ret.flag = 100105;
					ret.msg = "wx query user info from local cache failed!" + response.toString();
					reportUserInfoEvent(RelationRequest.REQUEST_TICKET_WX_USER_LOCAL_BAD, ret.flag, ret.msg, request.openId, null, System.currentTimeMillis());
				} else {
					ret.ret = 0;
					ret.flag = 0;
					ret.msg = "wx query user info succ from local cache!";
					ret.persons.add(localInfo);
					reportUserInfoEvent(RelationRequest.REQUEST_TICKET_WX_USER_LOCAL_SUCC, ret.flag, ret.msg, request.openId, null, System.currentTimeMillis());
				}
			} else {
				ret.ret = 1;
				ret.flag = 100105;
				ret.msg = response.toString();
				reportUserInfoEvent(RelationRequest.REQUEST_TICKET_WX_USER_REMOTE_BAD, ret.flag, ret.msg, request.openId, null, System.currentTimeMillis());
			}
		}

		// A listener passed to queryUserInfo takes precedence over the game listener.
		if (null != request.listener) {
			Logger.d("notify relation to :" + request.listener.toString());
			request.listener.OnRelationNotify(ret);
		} else {
			notifyGameRelation(ret);
		}
	}

	/**
	 * Builds the pending launch record from a QR callback. wx_code and wx_openId become the
	 * record's code and open_id, empty when missing, and a non-zero errCode becomes ret 1 with
	 * flag 2004. The returned WakeupRet has ret 0 and flag 103002 whatever errCode was; the login
	 * itself runs later in launchLoginAsync.
	 */
	private WakeupRet handleOnQrcodeIntent(int errCode, String errStr, Bundle extras) {
		Logger.d(LOG_TAG, "onQrcode");
		mLaunchLoginRetIsFromAuthLogin = false;
		String code = extras.getString("wx_code");
		String openid = extras.getString("wx_openId");
		WakeupRet ret = new WakeupRet();

		ret.ret = 0;
		ret.platform = ePlatform.WX.val();
		ret.open_id = openid != null ? openid : "";
		ret.flag = 103002;

		WXUserLoginRet retdata = new WXUserLoginRet();
		retdata.open_id = openid != null ? openid : "";
		retdata.wx_code = code != null ? code : "";

		retdata.flag = errCode;
		retdata.ret = errCode;
		if (errCode == 0) {
			Logger.d(LOG_TAG, "wc onQrcode,code:" + code);
			retdata.ret = 0;
			retdata.flag = 0;
			retdata.msg = "wc onQrcode,code:" + code;
		} else {
			retdata.ret = 1;
			retdata.flag = 2004;
			retdata.msg = "wc onQrcode error,code:" + code
					+ ";errCode: " + errCode
					+ ";errMsg: " + errStr;
			Logger.d(LOG_TAG, retdata.msg);
		}
		mLaunchLoginRet = retdata;
		return ret;
	}

	private IWXAPI getIWXAPI() {
		return mWXAPI;
	}

	/**
	 * Reads the stored record on first use, then classifies it against the buffers. A refresh
	 * token inside its one-day margin gives ret 1, flag 3100; an access token inside its half-hour
	 * margin gives ret 1, flag 102002; otherwise ret 0, flag 0. Example: now 1000000 s, access
	 * expiry 1001000, refresh expiry 2000000. The refresh test 1086400 > 2000000 fails and the
	 * access test 1001800 > 1001000 holds, so the flag is 102002 and callers refresh.
	 */
	private WXUserLoginRet getWXUserLoginRet() {
		Logger.d(LOG_TAG, "getWXUserLoginRet");

		if (null == mLocalLoginRet) {
			mLocalLoginRet = readLastWXUserLoginRetFormDB();
		}
		
		long access_token_true_expire = System.currentTimeMillis() / 1000 + DEFAULT_WX_ACCESS_TOKEN_BUFFER;
		long refresh_token_true_expire = System.currentTimeMillis() / 1000 + DEFAULT_WX_REFRESH_TOKEN_BUFFER;

		// The refresh test comes first, so a record with both tokens stale reports 3100, not
		// 102002, and is never sent to refresh. An empty refresh_token gives the same flag with a
		// no-record message.
		if (refresh_token_true_expire > mLocalLoginRet.refresh_token_expire) {
			if (!YSDKTextUtils.ckIsEmpty(mLocalLoginRet.refresh_token)) {
				Logger.d(LOG_TAG, "UserLoginRet flag：102003;wx refresh token expired！");
				mLocalLoginRet.ret = 1;
				mLocalLoginRet.flag = 3100;
				mLocalLoginRet.msg = "wx refresh token expired!";
			} else {
				Logger.d(LOG_TAG, "UserLoginRet flag：3100;get login ret failed, on login recrod in db! ");
				mLocalLoginRet.ret = 1;
				mLocalLoginRet.flag = 3100;
				mLocalLoginRet.msg = "get login ret failed, on login recrod in db!";
			}
		} else if (access_token_true_expire > mLocalLoginRet.access_token_expire) {
			mLocalLoginRet.ret = 1;
			mLocalLoginRet.flag = 102002;
			mLocalLoginRet.msg = "wx access token expired！";
		} else {
			mLocalLoginRet.ret = 0;
			mLocalLoginRet.flag = 0;
			mLocalLoginRet.msg = "wx login succ！";
		}
		return mLocalLoginRet;
	}
	
	/**
	 * Builds the pending launch record from the auth callback and marks it as auth. ERR_OK gives
	 * ret 0 and flag 0. User cancel gives 2002, auth denied 2003, unsupported 2001 and any other
	 * code 2004, each with ret 1. As on the QR path, the returned WakeupRet has ret 0 and flag
	 * 103002.
	 */
	private WakeupRet handleLoginIntent(int errCode, String errStr, Bundle extras) {
		Logger.d(LOG_TAG, "handleLoginIntent errCode: " + errCode);
		mLaunchLoginRetIsFromAuthLogin = true;
		String openid = extras.getString("wx_openId");
		String code = extras.getString("wx_code");
		WakeupRet ret = new WakeupRet();
		
		ret.ret = 0;
		ret.platform = ePlatform.WX.val();
		ret.open_id = openid != null ? openid : "";
		ret.flag = 103002;
		
		WXUserLoginRet retdata = new WXUserLoginRet();
		retdata.open_id = openid != null ? openid : "";
		retdata.wx_code = code != null ? code : "";
		
		switch (errCode) {
            case BaseResp.ErrCode.ERR_OK:
                retdata.ret = 0;
                retdata.flag = 0;
                retdata.msg = "wc code:" + code;
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                retdata.ret = 1;
                retdata.flag = 2002;
                retdata.msg = "user cancle this login:"
                        + ";errCode: " + errCode
                        + ";errMsg: " + errStr;
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                retdata.ret = 1;
                retdata.flag = 2003;
                retdata.msg = "user deny this login:"
                        + ";errCode: " + errCode
                        + ";errMsg: " + errStr;
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                retdata.ret = 1;
                retdata.flag = 2001;
                retdata.msg = "login api unsupport:"
                        + ";errCode: " + errCode
                        + ";errMsg: " + errStr;
                break;
            default:
                retdata.ret = 1;
                retdata.flag = 2004;
                retdata.msg = "login failed:"
					+ ";errCode: " + errCode
					+ ";errMsg: " + errStr;
			break;
		}
		mLaunchLoginRet = retdata;
		return ret;
	}
	
	/**
	 * Handles a request coming from the WX app rather than a login reply. The WakeupRet flag is
	 * the raw errCode. Media tag, messageExt, country and lang are copied only when non-empty,
	 * while ext_info gets every extra. The pending record holds open_id but no code or tokens, so
	 * a later launchLoginAsync takes its no-code branch and sends the record to the game with ret
	 * 1.
	 */
	private WakeupRet handleOnReqIntent(int errCode, String errStr, Bundle extras) {
		Logger.d(LOG_TAG, "handleOnReqIntent errCode: " + errCode);
		WakeupRet ret = new WakeupRet();

		ret.ret = 0;
		ret.platform = ePlatform.WX.val();
		ret.flag = errCode;
		String openid = extras.getString("wx_openId");
		ret.open_id = openid != null ? openid : "";
		WXUserLoginRet retdata = new WXUserLoginRet();
		retdata.open_id = openid != null ? openid : "";

		if (errCode == 0) {
			Logger.d(LOG_TAG, "wc onQrcode,code:" + errCode);
			retdata.ret = 0;
			retdata.flag = 0;
			retdata.msg = "wc onQrcode,code:" + errStr;
		} else {
			retdata.ret = 1;
			retdata.flag = 2004;
			retdata.msg = "wc onQrcode error, errCode: " + errCode
					+ ";errMsg: " + errStr;
			Logger.d(LOG_TAG, retdata.msg);
		}
		
		// 处理留存参数
		String mediaTageName = extras.getString("wx_mediaTagName");
		if (!YSDKTextUtils.ckIsEmpty(mediaTageName)) {
			Logger.d(LOG_TAG, "handleWXCallback mediaTagName : " + mediaTageName);
			ret.media_tag_name = mediaTageName;
		} else {
			Logger.d(LOG_TAG, "handleWXCallback mediaTagName null or empty");
		}
		
		// 处理透传参数
		String messageExt = extras.getString("messageExt");
		if (!YSDKTextUtils.ckIsEmpty(messageExt)) {
			Logger.d(LOG_TAG, "handleWXCallback messageExt : " + messageExt);
			ret.message_ext = messageExt;
		}
		String country = extras.getString("country");
		if(!YSDKTextUtils.ckIsEmpty(country)) {
			Logger.d(LOG_TAG, "handleWXCallback country : " + country);
			ret.country = country;
		}
		String lang = extras.getString("lang");
		if(!YSDKTextUtils.ckIsEmpty(lang)) {
			Logger.d(LOG_TAG, "handleWXCallback lang : " + lang);
			ret.lang = lang;
		}
		ret.ext_info = CommonUtils.bundleToVector(extras);
		
		mLaunchLoginRet = retdata;
		return ret;
	}
	
	
	/**
	 * Consumes mLaunchLoginRet in one of four ways. With both tokens it sends a token check
	 * (ticket 7, access-token check off). With only a code it sends a first-login request, ticket
	 * 1 after an auth callback or 6 after a QR one. With neither it sends the record to the game
	 * as a failure, and with no record it sends a new failed record. The field is cleared at the
	 * end of every branch.
	 */
	private void launchLoginAsync() {
		Logger.d(LOG_TAG, "launchLoginAsync");
		Logger.d("YSDK_LOGIN_WX", "wx launch login");
		if (mLaunchLoginRet != null 
				&& !YSDKTextUtils.ckIsEmpty(mLaunchLoginRet.access_token)
				&& !YSDKTextUtils.ckIsEmpty(mLaunchLoginRet.refresh_token)) {
			Logger.d(LOG_TAG, "REQUEST_TICKET_WAKEUP_TOKEN_LOGIN");
			Logger.d("YSDK_LOGIN_WX", "wx check token");
				
			LoginRequest request = new LoginRequest();
			request.tempRet = mLaunchLoginRet;
			request.requestStartTime = System.currentTimeMillis();
			request.ticket = LoginRequest.REQUEST_TICKET_WX_LAUNCHER_TOKEN_CHECK;
			WXLoginResponseHandler handler = new WXLoginResponseHandler(request);
			
			WXUserAutoLoginRequest httpRequest = new WXUserAutoLoginRequest(
					request.ticket,
					mLaunchLoginRet.open_id, 
					mLaunchLoginRet.access_token,
					mLaunchLoginRet.refresh_token, 
					mLaunchLoginRet.getRegChannel(),
					LOGIN_FLAG_NOT_CHECK_ATK, 
					handler);
			YSDKServer.getInstance().doRequest(httpRequest);
		} else if (mLaunchLoginRet != null 
				&& !YSDKTextUtils.ckIsEmpty(mLaunchLoginRet.wx_code)) {
			Logger.d(LOG_TAG, "REQUEST_TICKET_WAKEUP_CODE_LOGIN");
			Logger.d("YSDK_LOGIN_WX", "wx check first token");

			LoginRequest request = new LoginRequest();
			request.requestStartTime = System.currentTimeMillis();
			if (mLaunchLoginRetIsFromAuthLogin) {
				request.ticket = LoginRequest.REQUEST_TICKET_WX_AUTH_LOGIN;
			} else {
				request.ticket = LoginRequest.REQUEST_TICKET_WX_LAUNCHER_CODE_LOGIN;
			}
			request.tempRet = mLaunchLoginRet;
			WXLoginResponseHandler handler = new WXLoginResponseHandler(request);

			WXUserFirstLoginRequest httpRequest = new WXUserFirstLoginRequest(
					"",
					mLaunchLoginRet.wx_code, 
					request.ticket,
					handler);

			YSDKServer.getInstance().doRequest(httpRequest);
		} else if (mLaunchLoginRet != null) {
			Logger.d(LOG_TAG, "wx login failed");
			// Keeps the flag the intent handler set, for example 2002 after a cancel, and only
			// forces ret to 1.
			mLaunchLoginRet.ret = 1;
			mLaunchLoginRet.platform = ePlatform.WX.val();

			int requestTicket;
			if (mLaunchLoginRetIsFromAuthLogin) {
				requestTicket = LoginRequest.REQUEST_TICKET_WX_AUTH_LOGIN;
			} else {
				requestTicket = LoginRequest.REQUEST_TICKET_WX_LAUNCHER_BAD_LOGIN;
			}

			notifyGameLogin(mLaunchLoginRet, requestTicket);
			reportWXLoginEvent(requestTicket, mLaunchLoginRet, null,
					System.currentTimeMillis(), true);
		} else {
			Logger.d(LOG_TAG, "wake up login failed, token is not good!");
			WXUserLoginRet wxLoginRet = new WXUserLoginRet();
			wxLoginRet.ret = 1;
			wxLoginRet.platform = ePlatform.WX.val();
			wxLoginRet.msg = "wake up login failed, token is not good!";
			int requestTicket;
			if (mLaunchLoginRetIsFromAuthLogin) {
				requestTicket = LoginRequest.REQUEST_TICKET_WX_AUTH_LOGIN;
			} else {
				requestTicket = LoginRequest.REQUEST_TICKET_WX_LAUNCHER_BAD_LOGIN;
			}
			notifyGameLogin(wxLoginRet, requestTicket);
			reportWXLoginEvent(requestTicket, wxLoginRet, null,
					System.currentTimeMillis(), true);
		}
		// Only the field is cleared; a request sent above keeps its own reference in
		// request.tempRet. A second call without a new callback takes the last branch.
		mLaunchLoginRet = null;
	}

	/**
	 * Runs on the UI looper. An installed app gets a SendAuth request, and only a false sendReq
	 * ends the attempt here, with flag 2004. A missing app is reported as a scan-login event with
	 * flag 2000 before the QR activity opens. The request report uses type "1", or "5" inside
	 * scanLogin.
	 */
	private void loginAsync() {
		Logger.d(LOG_TAG, "loginAsync");
		UserTips.showWXLoginTips();
		int check_status = checkWXEnv();
		WXUserLoginRet ret = new WXUserLoginRet();
		ret.platform=ePlatform.WX.val();
		Logger.d(LOG_TAG, "code :"+check_status);
		switch (check_status) {

	    case 0:
	        final SendAuth.Req req = new SendAuth.Req();
	        req.scope = WX_LOGIN_SCOPE;
	        req.state = "none";
	        req.transaction = WX_LOGIN_TRANSACTION;
			Logger.d(LOG_TAG, "wexin sendReq");
	        // On a true return nothing is sent to the game here; the reply is handled when it
	        // comes back through handleIntent.
	        boolean success = mWXAPI.sendReq(req);
			Logger.d(LOG_TAG, "lauchWXPlatForm wx SendReqRet: " + success);
			Logger.d("YSDK_LOGIN_WX", "wx sendReq " + success);
	        if (!success) {
	            ret.ret = 1;
	            ret.flag = 2004;
	            ret.msg = "Weixin login fail, sendReq false";
	            notifyGameLogin(ret, LoginRequest.REQUEST_TICKET_WX_AUTH_LOGIN);
				reportWXLoginEvent(LoginRequest.REQUEST_TICKET_WX_AUTH_LOGIN, ret, null,
						System.currentTimeMillis(), true);
	        }
	        LoginReportHelper.reportUserLoginRequest(success ? 0 : -1,
	        										 "1", ePlatform.WX);
	        break;
	    case 2000:
			Logger.d("YSDK_LOGIN_WX", "wx not install");
			Logger.d(LOG_TAG, "WX NotInstall Enter QRCode");
	    	// ret stays at its default on this path and the game is not notified; only the report
	    	// and the QR activity follow.
	    	ret.flag = 2000;
			ret.msg = "Weixin NOT Installed";
			reportWXLoginEvent(LoginRequest.REQUEST_TICKET_WX_SCAN_LOGIN, ret, null,
					System.currentTimeMillis(), true);
			scanLogin();
	        break;
	    case 2001:
			Logger.d("YSDK_LOGIN_WX", "wx not supportApi");
	    	ret.ret = 1;
			ret.flag = 2001;
			ret.msg = "Weixin API NOT Support";
			notifyGameLogin(ret, LoginRequest.REQUEST_TICKET_WX_AUTH_LOGIN);
			reportWXLoginEvent(LoginRequest.REQUEST_TICKET_WX_AUTH_LOGIN, ret, null,
					System.currentTimeMillis(), true);
        	LoginReportHelper.reportUserLoginRequest(-1, "1", ePlatform.WX);
	        break;
	    }
	}

	private void scanLogin() {
		Logger.d(LOG_TAG, "lauchQRCodeActivity ");
		Logger.d("YSDK_LOGIN_WX", "wx scanLogin");
		QRActivity.enterActivity(YSDKSystem.getInstance().getActivity());
		LoginReportHelper.reportUserLoginRequest(0, "5", ePlatform.WX);
	}

	/**
	 * Returns 2000 when the WX app is not installed and 0 otherwise; mWXAPI must have been created
	 * in init.
	 */
	private int checkWXEnv() {
		Logger.d(LOG_TAG, "checkWXEnv");
		if (!mWXAPI.isWXAppInstalled()) {
			Logger.d("weixin not install");
			return 2000;
		}
		return 0;
	}

	private WXUserLoginRet readLastWXUserLoginRetFormDB() {
		Logger.d(LOG_TAG, "read Last WXUserLoginRet Form DB");
		return  WXUserTableModel.readLastUserLoginRet();
	}
	
	/**
	 * Updates the in-memory cache before writing, so later getWXUserLoginRet calls see the new
	 * record without rereading the database.
	 */
	private void saveWXUserLoginRetToDB(WXUserLoginRet retdata) {
		Logger.d(LOG_TAG, "save WXUserLoginRet To DB");
		mLocalLoginRet = retdata;
		WXUserTableModel.saveUserLoginRet(mLocalLoginRet);
	}
	
	/**
	 * Starts a login from the stored record with local tickets. A valid record is verified by the
	 * server (ticket 2, access-token check on). An access token inside its margin goes to
	 * refreshWXToken (ticket 3). Anything else, such as an expired refresh token, goes to the game
	 * at once with flag 3100. The request report's type is "7" or "8" by YSDKSystem's auto-login
	 * setting.
	 */
	public void localLoginAsync() {
		Logger.d(LOG_TAG, "localLoginAsync");
		WXUserLoginRet retdata = getWXUserLoginRet();
		int resultCode;
		if (retdata != null && retdata.ret == 0) {
			Logger.d("YSDK_LOGIN_WX", "wx local login async");
			Logger.d(LOG_TAG, "REQUEST_TICKET_CHECK_TOKEN");
			LoginRequest request = new LoginRequest();
			request.requestStartTime = System.currentTimeMillis();
			request.ticket = LoginRequest.REQUEST_TICKET_WX_LOCAL_TOKEN_CHECK;
			request.tempRet = retdata;
			WXLoginResponseHandler handler = new WXLoginResponseHandler(request);
			
			WXUserAutoLoginRequest httpRequest = new WXUserAutoLoginRequest(
					request.ticket,
					retdata.open_id, 
					retdata.access_token,
					retdata.refresh_token,
					retdata.getRegChannel(),
					LOGIN_FLAG_CHECK_ATK, 
					handler);
			YSDKServer.getInstance().doRequest(httpRequest);
			resultCode = 0;
			
		} else if(retdata != null 
				&& 102002 == retdata.flag) {
			// 每次请求刷新都要判断时间是否相隔60秒以上，如果不足60秒直接拒绝
			refreshWXToken(LoginRequest.REQUEST_TICKET_WX_LOCAL_TOKEN_REFRESH, retdata);
			resultCode = -1;
		} else {
			Logger.d("YSDK_LOGIN_WX", "wx local login async fail");
			WXUserLoginRet ret = new WXUserLoginRet();
			ret.platform = ePlatform.WX.val();
			ret.ret = 1;
			ret.flag = 3100;
			ret.msg = "wx local token invalid";
			notifyGameLogin(ret, LoginRequest.REQUEST_TICKET_WX_LOCAL_LOGIN);
			reportWXLoginEvent(LoginRequest.REQUEST_TICKET_WX_LOCAL_LOGIN, ret, null,
					System.currentTimeMillis(), true);
			resultCode = -1;
		}
		boolean is_auto_login = (YSDKSystem.getInstance().isAutoLoginByYSDK());
		LoginReportHelper.reportUserLoginRequest(resultCode, is_auto_login ? "7" : "8", ePlatform.WX);
	}

	/**
	 * False only for the three timer tickets 9, 10 and 11, which handleSuccResponse saves and
	 * reports before the anti-addiction check; true for every other ticket.
	 */
	private boolean isNotRefreshToken(LoginRequest request) {
		return ((request.ticket != LoginRequest.REQUEST_TICKET_WX_AUTO_TOKEN_CHECK)
				&& (request.ticket != LoginRequest.REQUEST_TICKET_WX_AUTO_TOKEN_REFRESH)
				&& (request.ticket != LoginRequest.REQUEST_TICKET_WX_AUTO_LOGIN));
	}
	
	/**
	 * Finishes a login whose anti-addiction check took over in handleSuccResponse. Instruction and
	 * visitor outcomes save the record and notify success. Registration needed (3103) and failed
	 * real-name check (3101) notify failure without saving. A login request posts the real-name
	 * message so verifyRealnameLoginAsync resends the token check.
	 */
	public class WxLoginAntiAddictCallback implements LoginAntiAddictCallBack {
		private LoginRequest request;
		
		public WxLoginAntiAddictCallback(LoginRequest request) {
			this.request = request;
		}
		
		@Override
		public void onExecuteInstruction(AntiAddictRet antiRet) {
			saveWXUserLoginRetToDB(request.tempRet);
			notifyGameLogin(request.tempRet, request.ticket);
			reportWXLoginEvent(request.ticket, request.tempRet, null, request.requestStartTime, true);
		}

		@Override
		public void onRequestLogin(int state) {
			Message msg = new Message();
			msg.what = MSG_BG_USER_WX_REALNAME_CHECK_LOGIN;
			msg.arg1 = state;
			msg.obj = request.tempRet;
			mBgHandler.sendMessage(msg);

		}

		@Override
		public void onRegisterRealName() {
			WXUserLoginRet retdata = request.tempRet;
			retdata.ret = 1;
			retdata.flag = 3103;
			retdata.msg = "user need register realname";
			notifyGameLogin(retdata, request.ticket);
			reportWXLoginEvent(request.ticket, retdata, null, request.requestStartTime, true);
		}

		@Override
		public void onVisitorLogin() {
			WXUserLoginRet retdata = request.tempRet;
			retdata.ret = 0;
			retdata.flag = 0;
			retdata.msg = "visitor login";
			saveWXUserLoginRetToDB(retdata);
			notifyGameLogin(request.tempRet, request.ticket);
			reportWXLoginEvent(request.ticket, request.tempRet, null, request.requestStartTime, true);
		}

		@Override
		public void onRealNameCheckFailed() {
			WXUserLoginRet retdata = request.tempRet;
			retdata.ret = 1;
			retdata.flag = 3101;
			retdata.msg = "user not register realname";
			notifyGameLogin(retdata, request.ticket);
			reportWXLoginEvent(request.ticket, retdata, null, request.requestStartTime, true);
		}
		
	}

	/**
	 * Receives the server reply for one LoginRequest. Every reply is first reported in detail; ret
	 * 0 then goes to handleSuccResponse and anything else to handleHadRegisterRealNameResponse.
	 */
	public class WXLoginResponseHandler implements HttpResponseHandler<WXUserLoginResponse> {

		private LoginRequest request;
		
		public WXLoginResponseHandler(LoginRequest request) {
			this.request = request;
		}

		// 定时登录遇到票据失效时让自动登录任务提前执行并返回 true，否则通知游戏登录失败
		private boolean handleHadRegisterRealNameResponse(WXUserLoginResponse response) {
			if ((LoginRequest.REQUEST_TICKET_WX_AUTO_TOKEN_CHECK == request.ticket ||
					LoginRequest.REQUEST_TICKET_WX_AUTO_TOKEN_REFRESH == request.ticket)
					&& ((100000 == response.flag)
					|| (100101 == response.flag)
					|| (100102 == response.flag)
					|| (-65 == response.flag))) {
                // Nothing reaches the game on this path; if no task is registered under that name,
                // the reply ends here.
                BaseTask task = TaskManager.getInstance().getTaskByName("YSDKAutoLogin");
                if (task != null) {
                    task.letTaskRunEarly();
                }
				return true;
			} else {
				// errorCode keeps the server flag while flag becomes 100105, and the report is
				// sent before the game is notified.
				WXUserLoginRet retdata = new WXUserLoginRet();
				retdata.ret = 1;
				retdata.flag = 100105;
				retdata.errorCode = response.flag;
				retdata.msg = response.msg;
				retdata.open_id = response.openid;
				reportWXLoginEvent(request.ticket, retdata, null, request.requestStartTime, true);
				notifyGameLogin(retdata, request.ticket);
				return false;
			}
		}

		/**
		 * Reports the raw reply with the record's text, login type and the seconds left on each
		 * token at reply time. A negative value means the stored expiry had passed. Example:
		 * access_token_expire 1001000 and now 1000400 give 600. Any exception is logged and never
		 * stops the reply handling.
		 */
		private void reportWxLoginDetailInfo(WXUserLoginResponse response) {
			try {
				Map<String, String> actionMap = new HashMap<String, String>();
				actionMap.put("wx_login_request", request.tempRet.toString());
				actionMap.put("wx_login_response_errcode", String.valueOf(response.flag));
				actionMap.put("loginType", String.valueOf(request.tempRet.getLoginType()));
				long now = System.currentTimeMillis() / 1000;
				actionMap.put("wx_login_atk_expire_second", String.valueOf(request.tempRet.access_token_expire - now));
				actionMap.put("wx_login_rtk_expire_second", String.valueOf(request.tempRet.refresh_token_expire - now));
				LoginEventParams loginEventParams = sLoginEventParamsMap.containsKey(request.ticket) ? sLoginEventParamsMap.get(request.ticket) : null;
				if (loginEventParams == null) {
					loginEventParams = new LoginEventParams(STAT_EVENT_NAME_FRIST_LOGIN, "0", EventType.Default);
				}
				StatHelper
						.reportEventData("YSDK_Wx_Login_Response",
								response.flag, response.msg,
								2, response.openid,
								actionMap, request.requestStartTime, true,
								loginEventParams.loginEventType, "");

			} catch (Exception e) {
                Logger.e(LOG_TAG, e);
            }
		}

		/**
		 * Merges the reply into tempRet, then lets the anti-addiction rules decide. When
		 * checkAntiAddictionLoginRules returns true, WxLoginAntiAddictCallback finishes the login
		 * and nothing more happens here. Otherwise the record is saved, reported and sent to the
		 * game. Because timer tickets are stored before the check, their new tokens are kept even
		 * when the check takes over.
		 */
		private void handleSuccResponse(WXUserLoginResponse response) {
			// 更新登录信息
			request.tempRet.parseWXLoginResponse(response);
			
			// 定时刷票时先记录到本地并上报
			if (!isNotRefreshToken(request)) {
				saveWXUserLoginRetToDB(request.tempRet);
				reportWXLoginEvent(request.ticket, request.tempRet, null,
						request.requestStartTime, true);
			}
			
			if (AntiAddictionApi.getInstance().checkAntiAddictionLoginRules(
					response.judgeLoginData, 
					response.visitorLoginData, 
					new WxLoginAntiAddictCallback(request),
                    request.isCheckRealName)) {
				return;
			}

			// A timer check or refresh was saved and reported above already.
			if (isNotRefreshToken(request)) {
				saveWXUserLoginRetToDB(request.tempRet);
				reportWXLoginEvent(request.ticket, request.tempRet, null,
						request.requestStartTime, true);
			}
			notifyGameLogin(request.tempRet, request.ticket);
		}

		/**
		 * A failed reply not handed to the timer task closes the real-name window when the request
		 * came from verifyRealnameLoginAsync, after the failure has been sent to the game.
		 */
		@Override
		public void onResponse(WXUserLoginResponse response) {
			Logger.d(LOG_TAG, "loginType:" + request.ticket);
			Logger.d(LOG_TAG, response.toString());
			reportWxLoginDetailInfo(response);
			Logger.d("YSDK_LOGIN_WX", "wx check token " + response.ret + " , flag " + response.flag);
			if (0 == response.ret) {
				handleSuccResponse(response);
			} else if (!handleHadRegisterRealNameResponse(response)){
				if (request.isCheckRealName) {
					AntiAddictionApi.getInstance().onRegisterWindowClose();
				}
			}
		}
	};

	/**
	 * Same three-way decision as localLoginAsync on the cached record, but with timer tickets 9,
	 * 10 and 11. Replies therefore carry login type 2, and failures with any of four server flags
	 * go to the YSDKAutoLogin task instead of the game. The request report always uses type "3".
	 */
	public void autoLoginAsync() {
		Logger.d(LOG_TAG, "autoLoginAsync");
		WXUserLoginRet retdata = getWXUserLoginRet();
		int resultCode;
		if (retdata != null && retdata.ret == 0) {
			Logger.d("YSDK_LOGIN_WX", "local auto login");
			Logger.d(LOG_TAG, "REQUEST_TICKET_AUTO_LOGIN");
			LoginRequest request = new LoginRequest();
			request.requestStartTime = System.currentTimeMillis();
			request.ticket = LoginRequest.REQUEST_TICKET_WX_AUTO_TOKEN_CHECK;
			request.tempRet = retdata;
			WXLoginResponseHandler handler = new WXLoginResponseHandler(request);

			WXUserAutoLoginRequest httpRequest = new WXUserAutoLoginRequest(
					request.ticket, 
					retdata.open_id,
					retdata.access_token, 
					retdata.refresh_token, 
					retdata.getRegChannel(),
					LOGIN_FLAG_CHECK_ATK,
					handler);
			YSDKServer.getInstance().doRequest(httpRequest);
			resultCode = 0;
		} else if (retdata != null 
				&& 102002 == retdata.flag) {
			refreshWXToken(LoginRequest.REQUEST_TICKET_WX_AUTO_TOKEN_REFRESH, retdata);
			resultCode = -1;
		} else {
			Logger.d("YSDK_LOGIN_WX", "local auto login fail");
			WXUserLoginRet ret = new WXUserLoginRet();
			ret.platform = ePlatform.WX.val();
			ret.ret = 1;
			ret.flag = 3100;
			ret.msg = "wx local token invalid";
			notifyGameLogin(ret, LoginRequest.REQUEST_TICKET_WX_AUTO_LOGIN);
			reportWXLoginEvent(LoginRequest.REQUEST_TICKET_WX_AUTO_LOGIN, ret, null,
					System.currentTimeMillis(), true);
			resultCode = -1;
		}
		LoginReportHelper.reportUserLoginRequest(resultCode, "3", ePlatform.WX);
	}

	/**
	 * Sends a refresh through the auto-login request with the access-token check off, at most once
	 * per 60 seconds across all callers. Example: a refresh at second 1000 blocks calls until
	 * second 1060. A call at 1030 returns without a request and without notifying anyone. The
	 * timestamp is stored before sending, so a failed request still blocks the next minute.
	 */
	private void refreshWXToken(int requestTicket, WXUserLoginRet tempret) {
		Logger.d(LOG_TAG, "refreshWXToken");
		if ((System.currentTimeMillis() / 1000 - mLastRefreshTime) < 60) {
			Logger.d(LOG_TAG, "a refreshWXToken send less than one minute, this one is abandoned");
			return;
		} 
		mLastRefreshTime = System.currentTimeMillis() / 1000;
		LoginRequest request = new LoginRequest();
		request.requestStartTime = System.currentTimeMillis();
		request.ticket = requestTicket;
		request.tempRet = tempret;
		WXLoginResponseHandler handler = new WXLoginResponseHandler(request);

		WXUserAutoLoginRequest httpRequest = new WXUserAutoLoginRequest(
				request.ticket,
				tempret.open_id, 
				tempret.access_token,
				tempret.refresh_token,
				tempret.getRegChannel(),
				LOGIN_FLAG_NOT_CHECK_ATK, 
				handler);
		YSDKServer.getInstance().doRequest(httpRequest);
	}
	
	/**
	 * Queries the remote profile only when the cached record is currently valid (ret 0). An access
	 * token inside its margin already counts as invalid here and fails with flag 3100 instead of
	 * being refreshed. The failure goes to the given listener or, when it is null, to the game
	 * listener.
	 */
	private void queryUserInfoAsync(UserRelationListener listener) {
		Logger.d(LOG_TAG, "queryUserInfoAsync");
		RelationRequest request = new RelationRequest();
		request.requestStartTime = System.currentTimeMillis();
		request.listener = listener;
		WXUserLoginRet loginRet = getWXUserLoginRet();
		if (loginRet.ret == 0) {
			request.openId = loginRet.open_id;

			WXUserInfoResponseHandler handler = new WXUserInfoResponseHandler(request);
			WXUserInfoRequest httpRequest = new WXUserInfoRequest(loginRet.open_id, loginRet.access_token, handler);
			YSDKServer.getInstance().doRequest(httpRequest);
		} else {
			Logger.d(LOG_TAG, "get local wechat record failed");
			UserRelationRet ret = new UserRelationRet();
			ret.ret = 1;
			ret.flag = 3100;
			ret.msg = "get local wechat record failed";
			ret.info_type = 1;
			ret.platform = ePlatform.WX.val();
			
			if (null != listener) {
				Logger.d("notify relation to :" + listener.toString());
				listener.OnRelationNotify(ret);
			} else {
				notifyGameRelation(ret);
			}
			
			reportUserInfoEvent(RelationRequest.REQUEST_TICKET_WX_USER_LOGIN_BAD, 
					ret.flag, ret.msg, loginRet.open_id, null, System.currentTimeMillis());
		}
	}

	/**
	 * A null result is replaced by a failure with flag -1, so a set listener receives an object
	 * rather than null.
	 */
	private void notifyGameRelation(UserRelationRet retdata) {
		if (null == retdata) {
			retdata = new UserRelationRet();
			retdata.ret = 1;
			retdata.flag = -1;
			retdata.msg = "notify game relation ret is null";
		}
		Logger.d(LOG_TAG, "notifyGameRelation:" + retdata.toString());
		if (mWXUserListener != null && retdata != null) {
			mWXUserListener.OnRelationNotify(retdata);
			Logger.d(LOG_TAG, "mWXUserListener.OnRelationNotify");
		} else {
			Logger.w(LOG_TAG, "mWXUserListener not set");
		}
	}

	/**
	 * Stamps the login type from the ticket before converting and delivering: 0 for auth and
	 * launcher tickets, 1 for local tickets, 2 for timer tickets. The scan ticket matches none and
	 * leaves the type unchanged. A null record becomes a failure with flag 2004.
	 */
	public void notifyGameLogin(WXUserLoginRet retdata, int ticket) {
		if (null == retdata) {
			retdata = new WXUserLoginRet();
			retdata.ret = 1;
			retdata.flag = 2004;
			retdata.msg = "notify game login ret is null";
		}

		if (isLoginTypeAuth(ticket)) {
			retdata.setLoginType(0);
		} else if (isLoginTypeAuto(ticket)) {
			retdata.setLoginType(1);
		} else if (isLoginTypeTimer(ticket)) {
		    retdata.setLoginType(2);
        }
		Logger.d(LOG_TAG, "notifyGameLogin:" + retdata.toString());
		if (mWXUserListener != null) {
            Logger.d("YSDK_LOGIN_WX", "notify login ret " + retdata.ret + " , flag " + retdata.flag);
			UserLoginRet ret=wxUserLoginRet2UserLoginRet(retdata);
			mWXUserListener.OnLoginNotify(ret);
			Logger.d(LOG_TAG, "mWXUserListener.OnLoginNotify");
		} else {
			Logger.w(LOG_TAG, "mWXUserListener not set");
		}
	}

	/**
	 * Copies the record into a UserLoginRet with two tokens: type 3 holds the access token and
	 * type 4 the refresh token, each with its expiry. A record flagged 102002 is delivered with
	 * flag 3102 and starts a local refresh of mLocalLoginRet. Both getLoginRecord and
	 * notifyGameLogin can therefore send a request, limited by refreshWXToken's 60-second rule.
	 */
	private UserLoginRet wxUserLoginRet2UserLoginRet(WXUserLoginRet retdata) {
		Logger.d(LOG_TAG, "WXUserLoginRet2UserLoginRet");
		UserLoginRet ret=new UserLoginRet(retdata);
		ret.platform=ePlatform.WX.val();
		if(retdata!=null){
			UserToken token=new UserToken();
			token.type=3;
			token.value=retdata.access_token;
			token.expiration=retdata.access_token_expire;
			ret.token.add(token);
			UserToken refresh_token=new UserToken();
			refresh_token.type=4;
			refresh_token.value=retdata.refresh_token;
			refresh_token.expiration=retdata.refresh_token_expire;
			ret.token.add(refresh_token);
			if (102002 == retdata.flag) {
			    Logger.d(LOG_TAG, "getWXUserLoginRet, access token expired, ysdk auto refresh");
				ret.flag=3102;
				ret.msg=retdata.msg+"ysdk Login_CheckingToken now";
				refreshWXToken(LoginRequest.REQUEST_TICKET_WX_LOCAL_TOKEN_REFRESH, mLocalLoginRet);
			}
		}
		return ret;
	}

	/**
	 * Only the auth login runs on the UI looper; every other entry point posts to the background
	 * handler.
	 */
	@Override
	public void login() {
		Logger.d("YSDK_DOCTOR", "WX OK-login");
		Message msg = new Message();
		msg.what = MSG_UI_USER_WX_AUTH_LOGIN;
		mUiHandler.sendMessage(msg);
	}
	
	/**
	 * arg1 carries isAutoLogin as 1 or 0 for dealWithHandlerInBGMsg.
	 */
	@Override
	public void loginWithLocalRecord(boolean isAutoLogin) {
		Logger.d("YSDK_DOCTOR", "WX OK-loginWithLocalRecord");
		Message msg = new Message();
		msg.what = MSG_BG_USER_WX_LOCAL_LOGIN;
		msg.arg1 = isAutoLogin ? 1 : 0;
		mBgHandler.sendMessage(msg);
	}
	
	@Override
	public void loginWithLaunchRecord() {
		Logger.d("YSDK_DOCTOR", "WX OK-loginWithLaunchRecord");
		Message msg = new Message();
		msg.what = MSG_BG_USER_WX_LAUNCH_LOGIN;
		mBgHandler.sendMessage(msg);
	}
	
	@Override
	public void loginWithMemory() {
		Logger.d("YSDK_DOCTOR", "WX not support this kind of login");
	}
	
	/**
	 * Clears the stored records and both in-memory records; the listener, the refresh time and the
	 * launch-source flag are kept.
	 */
	@Override
	public void logout() {
		Logger.d(LOG_TAG, "logout");
		int userNum = WXUserTableModel.clearUserLoginRet();
		mLocalLoginRet = null;
		mLaunchLoginRet = null;
		Logger.d("logoutAsync userNum:" + userNum);
	}
	
	/**
	 * The listener travels in msg.obj; null is allowed and sends the answer to the game listener.
	 */
	@Override
	public void queryUserInfo(UserRelationListener listener) {
		Logger.d(LOG_TAG, "WX OK-queryUserInfo");
		Message msg = mBgHandler.obtainMessage(MSG_BG_USER_WX_QUERY_USER);
		msg.obj = listener;
		mBgHandler.sendMessage(msg);
	}
	
	/**
	 * Creates the SDK object only when an app id is configured, then the two handlers, and finally
	 * loads and classifies the stored record so mLocalLoginRet is filled before any login. Without
	 * an app id, mWXAPI stays null.
	 */
	@Override
	public void init() {
		Logger.d(LOG_TAG, "WXUserModule init start");
		String wxAppid = YSDKSystem.getInstance().getWXAppId();
		if (!YSDKTextUtils.ckIsEmpty(wxAppid)) {
			mWXAPI = WXAPIFactory.createWXAPI(YSDKSystem.getInstance().getApplicationContext(), wxAppid);
			mWXAPI.registerApp(wxAppid);
		} else {
			Logger.e("appid may be null");
		}
		Logger.d(LOG_TAG, "WeixinSDKVersionName: android 5.1.6");
		Logger.d(LOG_TAG, "WeixinSDKVersionCode: 620824064");
		Logger.d(LOG_TAG, "WeixinClient: " + YSDKSystem.getInstance().getPlatformAppVersion(ePlatform.WX));
		
		Looper mainLooper = YSDKSystem.getInstance().getLooper(0);
		mUiHandler = new HandlerInUI(mainLooper);
		
		Looper bgLooper = YSDKSystem.getInstance().getLooper(1);
		mBgHandler = new HandlerInBG(bgLooper);
		
		mLocalLoginRet = getWXUserLoginRet();
		
		Logger.d(LOG_TAG, "WXUserModule init start");
	}

	@Override
	public void setUserListener(UserListener listener) {
		Logger.d("YSDK_DOCTOR", "WX OK-setUserListener");
		mWXUserListener = listener;
	}

	/**
	 * Runs on the caller's thread and reclassifies the cached record against the current time. The
	 * conversion may start a refresh when the access token is near expiry.
	 */
	@Override
	public UserLoginRet getLoginRecord() {
		Logger.d(LOG_TAG, "WX OK-getLoginRecord");
		WXUserLoginRet wxret=getWXUserLoginRet();
		return wxUserLoginRet2UserLoginRet(wxret);
	}

	/**
	 * Returns the pending callback record, which is null once launchLoginAsync or logout has run.
	 */
	@Override
	public UserLoginRet getLaunchRecord() {
		return mLaunchLoginRet;
	}
	
	@Override
	public Object getPlatformObject() {
		return mWXAPI;
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * Copies the extras into a new Bundle and returns null when the intent or its extras are
	 * missing or no wx_callback key is present. If copying throws, the stack trace is printed and
	 * the method goes on with whatever the bundle holds. Each recognised branch replaces
	 * mLaunchLoginRet.
	 */
	@Override
	public WakeupRet handleIntent(Intent intent) {
		//处理从微信跳转回来的情况
		Logger.d("YSDK_DOCTOR", "WX handleIntent");
		Bundle extras = new Bundle();
		try {
			if (intent != null && intent.getExtras() != null) {
				extras.putAll(intent.getExtras());
			} else {
				Logger.w(LOG_TAG, "WX handleIntent Bundle EMPTY");
				Logger.d("YSDK_LOGIN_WX", "wx handleIntent intent or extras null");
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (extras.containsKey("wx_callback")) {
			String wx_callback = extras.getString("wx_callback");
			String wx_transaction = extras.getString("wx_transaction");
			// Bundle.getInt gives 0 when wx_errCode is absent, and each handler below treats 0 as
			// success.
			int errcode = extras.getInt("wx_errCode");
			String wx_errstr = extras.getString("wx_errStr");
			Logger.d(LOG_TAG, "handleWXCallback flag: " + errcode);
			Logger.d(LOG_TAG, "handleWXCallback wxCallbackFlag: " + wx_callback);
			Logger.d(LOG_TAG, "handleWXCallback transaction: " + wx_transaction);
			// "onReq" is tested before the transaction. Only a response whose transaction equals
			// WX_LOGIN_TRANSACTION, which loginAsync put in the auth request, counts as a login,
			// and so does the code QRActivity hands over as "onQrcode". Other callbacks return null.
			if ("onReq".equals(wx_callback)) {
				WakeupRet ret = handleOnReqIntent(errcode, wx_errstr, extras);
				Logger.d("YSDK_LOGIN_WX", "wx handleIntent " + ret.ret);
				return ret;
			} else if (WX_LOGIN_TRANSACTION.equals(wx_transaction)) {
				return handleLoginIntent(errcode, wx_errstr, extras);
			} else if ("onQrcode".equals(wx_callback)) {
				return handleOnQrcodeIntent(errcode, wx_errstr, extras);
			}
		}
		return null;
	}

	@Override
	public void selfCheck() {
		WXUserModuleSelfCheck.checkSDKConfig();
	}

	/**
	 * Handles only MSG_UI_USER_WX_AUTH_LOGIN; other codes are ignored.
	 */
	public class HandlerInUI extends Handler {

		public HandlerInUI(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_UI_USER_WX_AUTH_LOGIN:
					Logger.d(LOG_TAG, "loginAsync");
					loginAsync();
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Forwards every message to dealWithHandlerInBGMsg.
	 */
	public class HandlerInBG extends Handler {

		public HandlerInBG(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message msg) {
			dealWithHandlerInBGMsg(msg);
		}
	}

	/**
	 * Binds one RelationRequest to its reply so the openId and listener are still there when the
	 * asynchronous answer arrives.
	 */
	public class WXUserInfoResponseHandler
			implements HttpResponseHandler<WXUserInfoResponse> {
		
		private RelationRequest request;

		public WXUserInfoResponseHandler(RelationRequest request) {
			this.request = request;
		}

		@Override
		public void onResponse(WXUserInfoResponse response) {
			dealWithWXUserInfoResponse(response, request);
		}
	}

	/**
	 * Tickets 1, 6, 7 and 8. Together with the next two methods this decides the type set in
	 * notifyGameLogin, and the scan ticket 12 is in none of the three.
	 */
	public boolean isLoginTypeAuth(int ticket) {
		return ticket == LoginRequest.REQUEST_TICKET_WX_AUTH_LOGIN ||
				ticket == LoginRequest.REQUEST_TICKET_WX_LAUNCHER_CODE_LOGIN ||
				ticket == LoginRequest.REQUEST_TICKET_WX_LAUNCHER_TOKEN_CHECK ||
				ticket == LoginRequest.REQUEST_TICKET_WX_LAUNCHER_BAD_LOGIN;
	}

	/**
	 * Tickets 5, 2 and 3, the flow started by localLoginAsync.
	 */
	public boolean isLoginTypeAuto(int ticket) {
		return ticket == LoginRequest.REQUEST_TICKET_WX_LOCAL_LOGIN ||
				ticket == LoginRequest.REQUEST_TICKET_WX_LOCAL_TOKEN_CHECK ||
				ticket == LoginRequest.REQUEST_TICKET_WX_LOCAL_TOKEN_REFRESH;
	}

	/**
	 * Tickets 11, 9 and 10, the flow started by autoLoginAsync.
	 */
	public boolean isLoginTypeTimer(int ticket) {
		return ticket == LoginRequest.REQUEST_TICKET_WX_AUTO_LOGIN ||
                ticket == LoginRequest.REQUEST_TICKET_WX_AUTO_TOKEN_CHECK ||
                ticket == LoginRequest.REQUEST_TICKET_WX_AUTO_TOKEN_REFRESH;
	}
	
	/**
	 * Resends the token check for a record the anti-addiction layer asked to log in again, with
	 * real-name checking on and the visitor switch set to the state it gave. It uses the
	 * local-check ticket, so the reply is treated as a local login. A null record does nothing.
	 */
	private void verifyRealnameLoginAsync(WXUserLoginRet retdata,
			int guestLogin) {
		if (null != retdata) {
		    Logger.d("YSDK_LOGIN_GUEST", "wx guest login visitorSwitch " + guestLogin + " , qId " + TextUtils.isEmpty(DeviceUtils.getQImei()));
			LoginRequest request = new LoginRequest();
			request.requestStartTime = System.currentTimeMillis();
			request.ticket = LoginRequest.REQUEST_TICKET_WX_LOCAL_TOKEN_CHECK;
			request.tempRet = retdata;
			request.isCheckRealName = true;
			WXLoginResponseHandler handler = new WXLoginResponseHandler(request);

			WXUserAutoLoginRequest httpRequest = new WXUserAutoLoginRequest(request.ticket, retdata.open_id,
					retdata.access_token, retdata.refresh_token, retdata.getRegChannel(),
					LOGIN_FLAG_CHECK_ATK, handler);
			httpRequest.setVisitorSwitch(guestLogin);
			YSDKServer.getInstance().doRequest(httpRequest);
		}
	}


}
