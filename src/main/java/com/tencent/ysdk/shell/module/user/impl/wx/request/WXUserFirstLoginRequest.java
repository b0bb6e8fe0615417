/*
 * Builds the request that exchanges a WeChat authorization code for a login at the verify-code
 * endpoint. It follows the same pattern as the auto-login request. The constructor stores the code
 * and login type and samples the anti-addiction switch once, and getUrl assembles the query and
 * appends the WX base parameters. Each callback turns the reply into a WXUserLoginResponse for the
 * optional handler.
 */
package com.tencent.ysdk.shell.module.user.impl.wx.request;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.framework.config.Config;
import com.tencent.ysdk.shell.framework.request.HttpRequest;
import com.tencent.ysdk.shell.framework.request.HttpResponseHandler;
import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.shell.libware.util.SafeJSONObject;
import com.tencent.ysdk.shell.libware.util.YSDKURLUtils;
import com.tencent.ysdk.shell.module.user.UserApi;

public class WXUserFirstLoginRequest extends HttpRequest
{
    private static final String PATH = "/auth/wx_verify_code";
    private static final String PARAM_CHANNEL = "channel";
    private static final String PARAM_WX_CODE = "code";
    private static final String PARAM_OFFERID = "offerid";
    public static final String PARAM_PLATFORM_PF = "platform";// 账号类型 qq or wx
    private static final String PARAM_LOGIN_TYPE = "loginType";// 覆盖式登陆对象，0 需要覆盖 1不需要覆盖
    private static final String PARAM_HOPE_SWITCH = "client_hope_switch";
    private static final String PARAM_VISITOR_SWITCH = "visitor_switch";
    private String mGrantType = "";
    private String mWXCode = "";
    private int mLoginType = -1;
    private int mHopeSwitch;
    private HttpResponseHandler<WXUserLoginResponse> mResponseHandler;

    public WXUserFirstLoginRequest(String grantType, String code, int loginType,
            HttpResponseHandler<WXUserLoginResponse> responseHandler)
    {
        super(PATH);

        mGrantType = grantType;
        mWXCode = code;

        mResponseHandler = responseHandler;
        reportIMEI = true;
        mLoginType = loginType;
        // 1 when the anti-addiction switch reports enabled, else 0. The value is fixed at
        // construction.
        mHopeSwitch = Config.isSwitchEnabled("YSDK_ANTIADDICTION_SWITCH", false) ? 1 : 0;
    }

    @Override
    public String getUrl()
    {
        YSDKSystem ysdk = YSDKSystem.getInstance();

        StringBuilder params = new StringBuilder();
        params.append("?");
        params.append(PARAM_CHANNEL).append("=").append(ysdk.getChannelId());
        params.append("&");
        params.append(PARAM_WX_CODE).append("=").append(mWXCode);
        params.append("&");
        params.append(PARAM_OFFERID).append("=").append(YSDKSystem.getInstance().getOfferId());

        params.append("&");
        // The int login type is appended as its decimal text, so -1 is sent as "-1".
        params.append(PARAM_LOGIN_TYPE).append("=").append(mLoginType);
        String firstPlatform = UserApi.getInstance().getStartPlatform().pfStr();
        // The platform value is the start platform's pfStr, an underscore, then WX's platformStr.
        // For example, "X" and "Y" become "X_Y" before encoding.
        String finalPlatform = firstPlatform + "_" + ePlatform.WX.platformStr();
        Logger.d("final platform:" + finalPlatform);
        params.append("&");
        params.append(PARAM_PLATFORM_PF).append("=").append(YSDKURLUtils.getUrlEncodeValue(finalPlatform));
        params.append("&");
        params.append(PARAM_HOPE_SWITCH).append("=").append(YSDKURLUtils.getUrlEncodeValue(String.valueOf(mHopeSwitch)));
        String keyString;
        try
        {
            // Passes an empty openid, so in this request only the code identifies the WeChat user.
            keyString = getBaseParams(ePlatform.WX, "");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.e("YSDK_DOCTOR", "获取URL通用参数异常");
            // Returns an empty string, not a partial URL, if the base parameters cannot be built.
            return "";
        }
        params.append(keyString);

        return getBaseUrl() + params.toString();
    }

    @Override
    public void onRequestFailure(int statusCode, String data)
    {
        WXUserLoginResponse response = new WXUserLoginResponse();
        response.parseFailureResponse(statusCode, data);

        if (mResponseHandler != null)
        {
            mResponseHandler.onResponse(response);
        }
    }

    @Override
    public void onRequestSuccess(int statusCode, SafeJSONObject data)
    {
        WXUserLoginResponse response = new WXUserLoginResponse();
        response.parseSuccessResponse(statusCode, data);

        if (mResponseHandler != null)
        {
            mResponseHandler.onResponse(response);
        }
    }
}
