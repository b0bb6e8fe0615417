/*
 * Builds the request for WeChat automatic login, sending a stored openid, access token and refresh
 * token to the verify-login endpoint for checking. The constructor captures the tokens, login type
 * and check flag, and reads the anti-addiction switch from config once. setVisitorSwitch can
 * change the visitor flag before getUrl builds the query, which ends with the shared base
 * parameters from HttpRequest. Both callbacks wrap the server reply in a WXUserLoginResponse and
 * pass it to the optional handler.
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

public class WXUserAutoLoginRequest extends HttpRequest
{
    private static final String PATH = "/auth/wx_verify_login";
    private static final String PARAM_CHANNEL = "channel";
    private static final String PARAM_OFFERID = "offerid";
    private static final String PARAM_ACCESS_TOKEN = "atk";
    private static final String PARAM_REFRESH_TOKEN = "rtk";
    public static final String PARAM_PLATFORM_PF = "platform";// 账号类型 qq or wx
    private static final String PARAM_REG_CHANNEL = "regChannel";
    private static final String PARAM_CHECK_TOKEN = "isCheckATK";
    private static final String PARAM_LOGIN_TYPE = "loginType";// 覆盖式登陆对象，0 需要覆盖 1不需要覆盖
    private static final String PARAM_HOPE_SWITCH = "client_hope_switch";
    private static final String PARAM_VISITOR_SWITCH = "visitor_switch";
    private String mAccessToken = "";
    private String mRefreshToken = "";
    private String mOpenId = "";
    private String mRegChannel = "";
    /**
     * The -1 defaults for the check flag and login type are always replaced by the constructor.
     * mVisitorSwitch keeps -1 unless setVisitorSwitch is called, and is then sent as "-1".
     */
    private int mCheckTokenFlag = -1;
    private int mLoginType = -1;
    /**
     * Set to 1 when the anti-addiction switch reports enabled, otherwise 0.
     */
    private int mHopeSwitch;
    private int mVisitorSwitch = -1;
    private HttpResponseHandler<WXUserLoginResponse> mResponseHandler;

    public WXUserAutoLoginRequest(int loginType, String openId, String accessToken, String refreshToken,
            String regChannel, int checkTokenFlag, HttpResponseHandler<WXUserLoginResponse> responseHandler)
    {
        super(PATH);

        mOpenId = openId;
        mAccessToken = accessToken;
        mRefreshToken = refreshToken;
        mResponseHandler = responseHandler;
        mCheckTokenFlag = checkTokenFlag;
        mRegChannel = regChannel;
        // Sets the inherited reportIMEI flag, as the first-login and scan requests also do. The
        // user-info request leaves this flag untouched.
        reportIMEI = true;
        mLoginType = loginType;
        // Read once at construction, so a config change made after this point does not reach this
        // request's URL.
        mHopeSwitch = Config.isSwitchEnabled("YSDK_ANTIADDICTION_SWITCH", false) ? 1 : 0;
    }

    @Override
    public String getUrl()
    {
        YSDKSystem ysdk = YSDKSystem.getInstance();

        StringBuilder params = new StringBuilder();
        params.append("?");
        params.append(PARAM_CHANNEL).append("=").append(YSDKURLUtils.getUrlEncodeValue(ysdk.getChannelId()));
        params.append("&");
        params.append(PARAM_ACCESS_TOKEN).append("=").append(YSDKURLUtils.getUrlEncodeValue(mAccessToken));
        params.append("&");
        params.append(PARAM_OFFERID).append("=")
                .append(YSDKURLUtils.getUrlEncodeValue(YSDKSystem.getInstance().getOfferId()));
        params.append("&");
        params.append(PARAM_REFRESH_TOKEN).append("=").append(YSDKURLUtils.getUrlEncodeValue(mRefreshToken));
        params.append("&");
        params.append(PARAM_REG_CHANNEL).append("=").append(YSDKURLUtils.getUrlEncodeValue(mRegChannel));
        params.append("&");
        // The check flag and login type are plain ints, so their text is only digits and a
        // possible minus sign.
        params.append(PARAM_CHECK_TOKEN).append("=").append(mCheckTokenFlag);
        params.append("&");
        params.append(PARAM_LOGIN_TYPE).append("=").append(mLoginType);
        String firstPlatform = UserApi.getInstance().getStartPlatform().pfStr();
        // Joins the start platform's pfStr and WX's platformStr with an underscore. For example,
        // "X" and "Y" give "X_Y", which is then encoded.
        String finalPlatform = firstPlatform + "_" + ePlatform.WX.platformStr();
        Logger.d("final platform:" + finalPlatform);
        params.append("&");
        params.append(PARAM_PLATFORM_PF).append("=").append(YSDKURLUtils.getUrlEncodeValue(finalPlatform));
        params.append("&");
        params.append(PARAM_HOPE_SWITCH).append("=").append(YSDKURLUtils.getUrlEncodeValue(String.valueOf(mHopeSwitch)));
        params.append("&");
        params.append(PARAM_VISITOR_SWITCH).append("=")
                .append(YSDKURLUtils.getUrlEncodeValue(String.valueOf(mVisitorSwitch)));
        String keyString;
        try
        {
            // The result is appended directly after the visitor_switch value with no "&" added
            // here, so any delimiter the query needs at this point has to come from the returned
            // string.
            keyString = getBaseParams(ePlatform.WX, mOpenId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.e("YSDK_DOCTOR", "获取URL通用参数异常");
            // On failure all parameters built so far are discarded, and the caller gets an empty
            // string instead of a partial URL.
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

    /**
     * Takes effect only if called before getUrl, because mVisitorSwitch is read each time the URL
     * is built.
     */
    public void setVisitorSwitch(int status)
    {
        this.mVisitorSwitch = status;
    }
}
