/*
 * Sends the QQ access and pay tokens held in a QQUserLoginRet to the server's login check and
 * delivers a QQUserCheckResponse to the handler. The constructor fixes the login type and reads
 * the anti-addiction switch once, so later config changes do not reach this request's URL. getUrl
 * reads the tokens, registration channel and open_id from the login result at call time, so that
 * object must be filled before the URL is built. The visitor switch stays -1 unless
 * setVisitorSwitch is called first.
 */
package com.tencent.ysdk.shell.module.user.impl.qq.request;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.framework.config.Config;
import com.tencent.ysdk.shell.framework.request.HttpRequest;
import com.tencent.ysdk.shell.framework.request.HttpResponseHandler;
import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.shell.libware.util.SafeJSONObject;
import com.tencent.ysdk.shell.libware.util.YSDKURLUtils;
import com.tencent.ysdk.shell.module.user.UserApi;
import com.tencent.ysdk.shell.module.user.impl.qq.QQUserLoginRet;

public class QQUserCheckRequest extends HttpRequest{
	private static final String PATH = "/auth/qq_verify_login";
	private static final String PARAM_CHANNEL = "channel";
	private static final String PARAM_OFFERID = "offerid";
	private static final String PARAM_ACCESSTOKEN = "atk";
	private static final String PARAM_PAYTOKEN = "ptk";
	private static final String PARAM_REG_CHANNEL = "regChannel";
	private static final String PARAM_ACCESSTOKEN_CHECK = "isCheckATK";
	private static final String PARAM_PAYTOKEN_CHECK = "isCheckPTK";
	private static final String PARAM_LOGIN_TYPE = "loginType";
	public static final String PARAM_PLATFORM_PF = "platform";
	private static final String PARAM_HOPE_SWITCH = "client_hope_switch";
	private static final String PARAM_VISITOR_SWITCH = "visitor_switch";

	/**
	 * Held by reference; getUrl reads its fields when called, and a null here would fail in
	 * getUrl.
	 */
	private QQUserLoginRet mQQUserLoginRet = null;
	private HttpResponseHandler<QQUserCheckResponse> mResponseHandler = null;
	private int mLoginType = -1;
	private int mHopeSwitch;
	private int mVisitorSwitch = -1;

	public QQUserCheckRequest(int loginType, QQUserLoginRet qqUserLoginRet, HttpResponseHandler<QQUserCheckResponse> responseHandler){
		super(PATH);
		mQQUserLoginRet = qqUserLoginRet;
		mResponseHandler = responseHandler;
		reportIMEI = true;
		mLoginType = loginType;

		// Read once here, whereas the guest request reads the same switch on each getUrl call.
		boolean force = Config.isSwitchEnabled("YSDK_ANTIADDICTION_SWITCH", false);
		if (force)
			mHopeSwitch = 1;
		else
			mHopeSwitch = 0;
	}

	@Override
	public String getUrl() {
        YSDKSystem ysdk = YSDKSystem.getInstance();

        ePlatform platform = ePlatform.QQ;

        StringBuilder str = new StringBuilder();
        str.append("?");
        str.append(PARAM_CHANNEL).append("=").
        append(YSDKURLUtils.getUrlEncodeValue(ysdk.getChannelId())).append("&");// 渠道号
        str.append(PARAM_OFFERID).append("=").
        append(YSDKURLUtils.getUrlEncodeValue(ysdk.getOfferId())).append("&");// offerId
        str.append(PARAM_ACCESSTOKEN).append("=")
        .append(YSDKURLUtils.getUrlEncodeValue(mQQUserLoginRet.access_token)).append("&");
        str.append(PARAM_PAYTOKEN).append("=")
        .append(YSDKURLUtils.getUrlEncodeValue(mQQUserLoginRet.pay_token)).append("&");
        str.append(PARAM_REG_CHANNEL).append("=")
        .append(YSDKURLUtils.getUrlEncodeValue(mQQUserLoginRet.getRegChannel()));

		// Both check flags are always sent as 1.
		str.append("&");
		str.append(PARAM_ACCESSTOKEN_CHECK).append("=").append("1");
		str.append("&");
		str.append(PARAM_PAYTOKEN_CHECK).append("=").append("1");
		str.append("&");
		// loginType is appended as a plain integer without URL encoding.
		str.append(PARAM_LOGIN_TYPE).append("=").append(mLoginType);

		String startPlatformStr = UserApi.getInstance().getStartPlatform().pfStr();
		// Unlike the start platform, which uses pfStr(), the QQ half comes from platformStr(), so
		// the two halves may use different string forms.
		String platformStr = platform.platformStr();

		String final_homePlatformStr = startPlatformStr + "_" + platformStr;
		Logger.d("final platform:" + final_homePlatformStr);
		str.append("&");//platform
		str.append(PARAM_PLATFORM_PF).append("=")
				.append(YSDKURLUtils.getUrlEncodeValue(final_homePlatformStr));

		str.append("&").append(PARAM_HOPE_SWITCH).append("=")
				.append(YSDKURLUtils.getUrlEncodeValue(String.valueOf(mHopeSwitch)));

		str.append("&").append(PARAM_VISITOR_SWITCH).append("=")
				.append(YSDKURLUtils.getUrlEncodeValue(String.valueOf(mVisitorSwitch)));

        String commonParams;
        try {
            // The open id comes from the login result; any exception here returns "" rather than a
            // partial URL.
            commonParams = getBaseParams(platform, mQQUserLoginRet.open_id);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("YSDK_DOCTOR", "获取URL通用参数异常");
            return "";
        }
        str.append(commonParams);
        String url = getBaseUrl() + str.toString();

        return url;
    }

	@Override
	public void onRequestFailure(int statusCode, String response) {
		// Each callback builds a new response, and it is delivered only when a handler was given.
		QQUserCheckResponse resp = new QQUserCheckResponse();
		resp.parseFailureResponse(statusCode, response);
		if (mResponseHandler != null) {
			mResponseHandler.onResponse(resp);
		}
	}

	@Override
	public void onRequestSuccess(int statusCode, SafeJSONObject response) {
		QQUserCheckResponse resp = new QQUserCheckResponse();
		resp.parseSuccessResponse(statusCode, response);
		if (mResponseHandler != null) {
			mResponseHandler.onResponse(resp);
		}
	}

	/**
	 * Affects only URLs built after this call.
	 */
	public void setVisitorSwitch(int flag) {
		mVisitorSwitch = flag;
	}
}
